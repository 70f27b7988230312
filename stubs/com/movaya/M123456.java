/*
 * Stand-in for the try-and-buy billing wrapper that Midlet extends. The real wrapper is a
 * billing service and is not rebuilt here. This one always answers "not bought": it shows the
 * player that the game is not bought, offers Exit, and never starts the game. Nothing in the
 * program can mark the game as bought; only code among the tests may set it.
 */
package com.movaya;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public abstract class M123456 extends MIDlet implements CommandListener {

	private static boolean bought = false;

	protected M123456() {
		constructor_123456();
	}

	public abstract void constructor_123456();

	public abstract void startApp_123456();

	protected final void tryNBuy_123456() {
		if (bought) {
			startApp_123456();
			return;
		}
		Form form = new Form("Not bought");
		form.append("This game has not been bought.");
		form.addCommand(new Command("Exit", Command.EXIT, 0));
		form.setCommandListener(this);
		Display.getDisplay(this).setCurrent(form);
	}

	public void commandAction(Command command, Displayable displayable) {
		notifyDestroyed();
	}
}
