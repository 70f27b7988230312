/**
 * Wraps one mutable int that callers share and update in place.
 */
public final class Counter {

        public int value;

}
