/*
 * Numeric text box for choosing a puzzle by code. It is prefilled with app.puzzleCode, or left
 * empty when that is negative. Accept parses the entry and, for values 1 to 999999, stores it as
 * the controller's puzzleId and enters the generate state. Cancel returns to the start screen.
 */
package com.calnozo.kakuro;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/*
 * Puzzle number input dialog.
 */
class PuzzleCodeBox implements CommandListener
{
	XnX app;
	TextBox box;

	PuzzleCodeBox (XnX app)
	{
		this.app = app;

		int code = this.app.puzzleCode;
		String text = code >= 0 ? String.valueOf (code) : "";
				
		// A 6-character limit lets the box hold at most 999999, the top of the accepted range.
		box = new TextBox ("Puzzle code:", text, 6, TextField.NUMERIC);
		box.addCommand (new Command ("Cancel", Command.CANCEL, 0));
		box.addCommand (new Command ("Accept", Command.OK, 1));
		box.setCommandListener (this);
	}

	void show ()
	{
		app.display.setCurrent (box);
	}

	public void commandAction (Command command, Displayable screen)
	{
		switch (command.getCommandType())
		{
		case Command.CANCEL:
			app.showStart ();
			break;

		case Command.OK:
			try
			{
				int selection = Integer.valueOf (box.getString ()).intValue ();

				// Zero, an empty field or any other unparsable entry leaves the box on screen with
				// no message.
				if (selection >= 1 && selection < 1000000)
				{
					app.game.puzzleId = selection;
					app.game.enterState (PuzzleController.GS_GENERATE);
				}
			}
			catch (NumberFormatException exc)
			{
				// ignore
			}
			break;

		default:
			break;
		}
	}
}
