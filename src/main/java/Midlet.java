/*
 * Hands startApp to the superclass's tryNBuy_123456, while startApp_123456 builds one MainScreen
 * on first use, reuses it afterwards, and makes it current.
 */
import com.movaya.M123456;

import javax.microedition.lcdui.Display;

public class Midlet extends M123456 {
    private MainScreen screen;
    
    public void constructor_123456() {
    }
    
    public void startApp_123456() {
        if (screen == null) {
            screen = new MainScreen(this);
        }
        
        Display.getDisplay(this).setCurrent(screen);
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    public void pauseApp() {
    }

    protected final void startApp() {
        super.tryNBuy_123456();
    }
}
