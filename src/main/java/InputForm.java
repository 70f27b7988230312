/*
 * Shows a single text field with Cancel and OK commands and acts as its own command listener.
 * Callers read the outcome from result and, after OK, from text, since commandAction only records
 * them and does not switch the display.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Text entry form
 */
public final class InputForm extends Form implements CommandListener {

	public TextField textField = null;
	/**
	 * Stays -1 until a command arrives, then holds Command.CANCEL or Command.OK.
	 */
	public int result = -1;
	public String text = null;

	public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
	public static final Command okCommand = new Command("OK", Command.OK, 0);

	public InputForm(Display display, MainScreen screen, String title, String initialText, int maxLength, int constraints) {
		super(title);
		// Only constraints 1 gives a numeric field; any other value accepts any text.
		if (constraints == 1) {
			this.textField = new TextField("", initialText, maxLength, TextField.NUMERIC);
		} else {
			this.textField = new TextField("", initialText, maxLength, TextField.ANY);
		}

		this.textField.setMaxSize(maxLength);

		this.append(textField);
		this.addCommand(cancelCommand);
		this.addCommand(okCommand);

		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		switch (command.getCommandType()) {
		case Command.CANCEL:
			this.result = Command.CANCEL;
			break;

		case Command.OK:
			this.text = this.textField.getString();
			// Trimming makes whitespace-only input, such as three spaces, count as empty.
			this.text = this.text.trim();
			this.result = Command.OK;
			if (this.text.length() != 0) {
				return;
			}
			// empty input counts as a cancel
			this.result = Command.CANCEL;
			break;
		}
	}

}
