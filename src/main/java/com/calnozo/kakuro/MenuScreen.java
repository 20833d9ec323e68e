/*
 * Draws the start screen, with the optional logo on top and, below it, either two lines naming the
 * licensee or a single "UNREGISTERED" line, in the largest font that fits the screen. attach loads
 * the logo and calls layoutText, which fills the position fields that paint reads, so attach has
 * to run before the first paint. Soft commands from show and key presses resolved through keyMap
 * both end in handleCommand. handleCommand starts the puzzle controller in a chosen state or opens
 * settings, scores or info screens. showScores is static so it can be called without a menu
 * instance.
 */
package com.calnozo.kakuro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Start screen showing the optional logo and the registration line. show installs the menu
 * commands.
 */
class MenuScreen extends GameScreen
{
	/**
	 * Ordered from largest to smallest, because layoutText steps forward through this array from a
	 * start index until the text fits.
	 */
	private static final int[] fontSizes = new int [] { Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL };
	
	/**
	 * paint and layoutText treat null as "no logo", so the text block then takes the whole height.
	 */
	private Image logo = null; // optional image
	/**
	 * font, lineHeight and the position fields are set by layoutText and only read by paint.
	 */
	private Font font;
	private int lineHeight;
	private int logoY;
	private int infoX;
	private int infoY;
	private int centerX;
	
	/*
	 * Keys mapped for this screen: key code, game action (-30000 for none), command id.
	 */
	
	private static final int[][] keyMap = new int [][]
	{
		{ -8, -30000, 0 },
		{ Canvas.KEY_NUM5, Canvas.FIRE, 10 },
		{ Canvas.KEY_NUM4, Canvas.GAME_C, 12 },
		{ Canvas.KEY_NUM6, Canvas.GAME_D, 11 },
		{ Canvas.KEY_NUM7, Canvas.GAME_B, 22 },
		{ Canvas.KEY_NUM8, Canvas.GAME_A, 21 },
		{ Canvas.KEY_NUM9, -30000, 32 },
	};
	
	MenuScreen (XnX game)
	{
		super (game);
	}
	
	/**
	 * When super.attach fails, this returns before the logo and layout are prepared.
	 */
	boolean attach ()
	{
		if (!super.attach())
			return false;
			
		// Commands are shown only on screens taller than 80 pixels.
		showCommands = super.game.height > 80;
		textColor = 0x7F00;
				
		logo = new PngImageLoader ().loadImage ("screenlogo");
		layoutText ();
		return true;
	}
	
	private void layoutText ()
	{
		// prepare text
		
		int msgWidth = 120;
		int logoHeight = 0;
		
		if (logo != null)
			logoHeight = logo.getHeight () + 2;
		
		// Registered copies start at index 2, the smallest size, so the loop below runs exactly
		// once for them.
		int fontIndex = super.game.registered ? 2 : 0; // for registered: start at the smallest font
		
		int fontScale;
		int infoHeight;
		
		// Stops at the first font whose logo-plus-text height fits, or after the smallest font.
		// Example: a 50-pixel logo (52 with gap) and a 22-pixel large font give 74, which fits an
		// 80-pixel screen on the first pass. If even the smallest font does not fit, fontScale
		// stays above the height and the gap below goes negative.
		do
		{
			font = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSizes [fontIndex++]);
			lineHeight = font.getHeight ();
			
			if (super.game.registered) // 2 lines of text with a 1 pixel gap
				infoHeight = 2 * lineHeight + 1;
			else
				infoHeight = lineHeight;
				
			fontScale = logoHeight + infoHeight;
		}
		while (fontIndex < fontSizes.length && fontScale > super.game.height);
		
		// find out location of the 2 panes (logo + text)
		int logoGap = (super.game.height - fontScale) >> 1;
		// Centers the logo and text block vertically. For example, a height of 160 with fontScale
		// 74 gives logoY 43 and, with a 52-pixel logo, infoY 95.
		logoY = logoGap;
		infoY = logoY + logoHeight;
		
		// "Licensed to" sits at the left edge of a 120-pixel column centered on the screen. A
		// width of 176 gives infoX 28, and screens narrower than 120 start it at 0.
		infoX = super.game.width - msgWidth;
		
		if (infoX < 0)
			infoX = 0;
		else
			infoX >>= 1;
		
		centerX = super.game.width >> 1;
	}

	/**
	 * Set the command list for the menu.
	 */

	public void show ()
	{
		// Command ids here match the cases of handleCommand.
		canvas.clearCommands ();
		// These ids are the same values as the third column of keyMap and the cases of
		// handleCommand.
		canvas.addCommand (0, "Exit");
		
		canvas.addCommand (10, "New Puzzle");
		canvas.addCommand (11, "Select Puzzle");
		canvas.addCommand (12, "Enter Puzzle");
		
		canvas.addCommand (21, "Settings");
		canvas.addCommand (22, "Best Results");
		
		canvas.addCommand (31, "Rules");
		canvas.addCommand (32, "Hot keys");
		canvas.addCommand (33, "About");
		
		super.show ();
	}

	/**
	 * Paint the interface.
	 */
	
	void paint (Graphics g)
	{
		g.setColor (0xFFFFFF);
		g.fillRect (0, 0, super.game.width, super.game.height);
		
		if (logo != null)
			g.drawImage (logo, super.game.width >> 1, logoY, Graphics.HCENTER | Graphics.TOP);
		
		g.setFont (font);
		
		if (super.game.registered)
		{
			g.setColor (0x00407F);
			g.drawString ("Licensed to", infoX, infoY, Graphics.LEFT | Graphics.TOP);
			g.setColor (0x407F00);
			// The second line sits one line height plus the 1-pixel gap below the first, matching
			// the infoHeight counted in layoutText.
			g.drawString (super.game.userName, centerX, infoY + lineHeight + 1,
				Graphics.HCENTER | Graphics.TOP);
		}
		else
		{
			g.setColor (0x7F4000);
			g.drawString ("UNREGISTERED", centerX, infoY, Graphics.HCENTER | Graphics.TOP);
		}
	}
	
	/**
	 * Raw key codes are matched first, so the digit keys take priority. Only when no code matches
	 * is the key turned into a game action. A key matching neither is ignored.
	 */
	void handleKeyCode (int keyCode, int gameCode)
	{
		// find appropriate action code
		int length = keyMap.length;
		
		for (int i = 0; i < length; i++)
		{
			if (keyMap [i][0] == keyCode)
			{
				handleCommand (keyMap [i][2]);
				return;
			}
		}
		
		// The gameCode argument is discarded and recomputed from the canvas.
		gameCode = canvas.getGameAction (keyCode);

		for (int i = 0; i < length; i++)
		{
			if (keyMap [i][1] == gameCode)
			{
				handleCommand (keyMap [i][2]);
				return;
			}
		}
	}
	
	/**
	 * Command processing.
	 */
	
	void handleCommand (int actionId)
	{
		// Ids with no case here, such as an unmatched action, do nothing.
		switch (actionId)
		{
		case 0: // Exit
			super.game.quit ();
			break;

		case 10: // New Puzzle
			super.game.startGame (PuzzleController.GS_START);
			break;
			
		case 11: // Select Puzzle
			super.game.startGame (PuzzleController.GS_IMPORT);
			break;
			
		case 12: // Enter Puzzle
			super.game.startGame (PuzzleController.GS_DEFINE);
			break;
			
		case 21: // Settings
			new SettingsForm (super.game, false).show ();
			break;
		
		case 22: // Best Results
		
			// An index of -1 selects the plain "Best results" title instead of a placement.
			MenuScreen.showScores (super.game, -1);
			break;
		
		case 31: // Rules
			Util.showInfo (super.game, "Information",
				"You need to fill each empty spot with a digit from 1 to 9 so that all sums match. Sums are given for each row, column and both diagonals.\nTable size is 4x4 by default, but the application allows selecting a different size fom 3x3 as long as it fits the screen.\nThe application can find up to 500 solutions of the puzzle. You can enter your own puzzle, or start a specific puzzle by code.\nFor the detailed description (including solving algorithm) see the application manual available from xnx. acmepuzzles.example");
			break;
			
		case 32: // Hot keys
			Util.showInfo (super.game, "Hot Keys",
				"[4] - Enter puzzle\n[5] - New  puzzle\n[6] - Select puzzle\n[7] - Best results\n[8] - Settings\n[9] - Hot keys");
			break;
			
		case 33: // About
			Util.showInfo (super.game, "About",
				"2003, Acme Puzzles\nBy J. Doe\nEmail: info@ acmepuzzles.example\nSite: xnx. acmepuzzles.example\nMore games: www. acmepuzzles.example");
			break;
		}
	}
	
	/**
	 * Lists the first app.scoreCount entries, one per line as "rank. date time", in a message
	 * form. With no scores it shows a "Sorry" notice instead. A newScoreIndex of 0 or more names
	 * the new placement, counted from 1, in the title.
	 */
	static void showScores (XnX app, int newScoreIndex)
	{
		int count = app.scoreCount;
		String title;
		String message;

		if (count == 0)
		{
			title = "Sorry";
			message = "No results recorded";
		}
		else
		{
			// Example: newScoreIndex 0 gives the title "You're # 1 !".
			title = newScoreIndex < 0 ? "Best results" : "You're # " + (newScoreIndex + 1) + " !";
			message = "";

			for (int i = 0; i < count; i++)
			{
				ScoreEntry entry = app.scores[i];
				// entry.score is a number of seconds; formatTime renders it as m:ss or h:mm:ss.
				message += String.valueOf(i + 1) + ". " + Util.formatDate(entry.date) + ' ' +
				Util.formatTime(entry.score) + '\n';
			}
		}

		new MessageForm (app).showMessage (title, message);
	}
}
