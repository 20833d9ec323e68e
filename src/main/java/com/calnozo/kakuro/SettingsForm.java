/*
 * Options screen used in two modes. In settings mode it adds the grid-size option (only when
 * maxSize exceeds 3) and the single-solution option. In pause mode it drops both and adds Quit.
 * The constructor loads current XnX values into ChoiceOptions, and onBack reads them back by
 * position in the same order. onBack then resumes play in pause mode and shows the game canvas.
 * Priorities 11 and 50 are handled here; all others go to GameScreen2.
 */
package com.calnozo.kakuro;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/*
 * Screen with user settings.
 */
class SettingsForm extends GameScreen2
{
	/**
	 * Tells onBack whether option 0 is the grid size or the single-solution flag.
	 */
	boolean hasSizeOption;
	boolean pauseMode;

	/**
	 * The order of options added here must match the order onBack reads them.
	 */
	SettingsForm (XnX game, boolean pause)
	{
		super (game, pause ? "Pause" : "Settings");
		pauseMode = pause;
		String[] labels = GameConstants.optionNames;
		hasSizeOption = false;
		
		super.addCommand (new Command (pauseMode ? "Back" : "Done", Command.BACK, 1));
		super.addCommand (new Command ("Next", Command.SCREEN, 21));
		super.addCommand (new Command ("Previous", Command.SCREEN, 22));
		
		if (!pauseMode)
		{
			super.addCommand (new Command ("Help", Command.SCREEN, 50));
			
			if (game.maxSize > 3)
			{
				super.addOption (new ChoiceOption (labels[0], 3, 1, game.maxSize, game.gridSize));
				hasSizeOption = true;
			}

			super.addOption (new ChoiceOption (labels[1], GameConstants.onOffLabels, game.singleSolution));
		}
		else
			super.addCommand (new Command ("Quit", Command.SCREEN, 11));

		super.addOption (new ChoiceOption (labels[2], GameConstants.navigationModes, game.keypadMode));
		super.addOption (new ChoiceOption (labels[3], GameConstants.hintModes, game.hintMode));
		super.addOption (new ChoiceOption (labels[4], GameConstants.onOffLabels, game.highlightDiagonals));
		super.addOption (new ChoiceOption (labels[5], 20, 20, 500, game.solveLimit));
		super.addOption (new ChoiceOption (labels[6], 20, 20, 500, game.testLimit));
		super.addOption (new ChoiceOption (labels[7], GameConstants.timeLimitLabels, game.timeLimit));
	}

	public void commandAction (Command command, Displayable screen)
	{
		int priority = command.getPriority ();
		
		switch (priority)
		{
		// In pause mode Quit resets the game through the controller.
		case 11: // Quit

			if (pauseMode)
				super.game.game.resetGame ();
			else
				super.game.showStart ();
			break;
			
		case 50: // Help
		
			Util.showInfo (super.game, "Settings", 
				"FIRE or Next - increase current item value\nPrevious - reduce current item value\n" +
				"Done - return to main screen\nSettings are discussed in the manual.");
		
			break;

		default:
			super.commandAction (command, screen);
			break;
		}
	}

	protected void onBack ()
	{
		int index = 0;
		
		if (!pauseMode)
		{
			if (hasSizeOption)
			{
				// Scores are kept per grid size, so a size change reloads the list for the new
				// size.
				int newSize = getIndex (index++);
				
				if (newSize != super.game.gridSize)
				{
					super.game.gridSize = newSize;
					super.game.lastGridSize = newSize;
					Util.loadScores (super.game);
				}
			}
			
			super.game.singleSolution = getIndex (index++) != 0;
		}
		
		super.game.keypadMode = getIndex (index++);
		super.game.hintMode = getIndex (index++);
		super.game.highlightDiagonals = getIndex (index++) != 0;
		super.game.solveLimit = getIndex (index++);
		super.game.testLimit = getIndex (index++);
		
		// The time limit is always the last option read.
		int timeLimit = getIndex (index);
		
		// Every other setting has already been written to game before this check.
		if (super.game.registered || timeLimit == 0)
			super.game.timeLimit = timeLimit;
		else
		{
			// unregistered: prevent setting a timer
			setIndex (index, 0);
			Util.showMessage (super.game, "Sorry", "Time limit can be modified only with a registered copy!");
			// Returning here skips startPlay and the canvas switch, so the form stays open with
			// the time limit reset to 0.
			return; // preserve the screen
		}
		
		// A paused game resumes before its canvas is shown again.
		if (pauseMode)
			super.game.game.startPlay ();
			
		super.game.display.setCurrent (game.gameCanvas);
	}
}
