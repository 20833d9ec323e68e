package com.calnozo.kakuro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. Holds the screens, the persistent settings and the top-score table for the
 * current grid size.
 */
public class XnX extends MIDlet
{
	PuzzleController game;
	
	// UI items
	MenuScreen menuScreen;
	CommandPanel commandScreen;
	GameCanvas gameCanvas;
	
	Display display = Display.getDisplay (this);
	
	// miscellaneous info
	String appName;
	int maxSize;
	int height; // screen height
	int width; // screen width
	boolean colorDisplay;
	boolean paused; // application suspended (can be resumed)
	boolean registered;
	boolean validated; // game state loaded
	
	int scoreCount; // number of current top scores
	ScoreEntry[] scores; // top scores for the current grid size
	
	// persistent settings

	String userName;
	String registrationCode;
	int gridSize; // board size
	int lastGridSize; // last used grid size
	int puzzleCode; // current puzzle code
	int keypadMode;
	int hintMode;
	int solveLimit;
	int testLimit;
	int timeLimit;
	boolean singleSolution;
	boolean highlightDiagonals;

	public XnX ()
	{
		gameCanvas = new GameCanvas (this);
		menuScreen = new MenuScreen (this);
		commandScreen = new CommandPanel (this);
		
		// obtain various info about display capabilities and apply defaults
		
		scores = new ScoreEntry [10]; 
		width = gameCanvas.getWidth ();
		height = gameCanvas.getHeight ();
		appName = getAppProperty ("MIDlet-Name");
		
		colorDisplay = display.isColor ();
		paused = false;
		registered = false;
		userName = "";
		registrationCode = "";
		puzzleCode = -1;
		gridSize = 4;
		lastGridSize = 4;		
		
		// Screens narrower than 120 pixels start in navigation mode (1), others in value mode (0).
		keypadMode = width < 120 ? 1 : 0;
		hintMode = 1;
		highlightDiagonals = false;
		solveLimit = 20;
		testLimit = 20;
		singleSolution = false;
		timeLimit = 0;
		scoreCount = 0;
	}

	public void startApp ()
	{
		// startApp runs both at first start and after pauseApp. The paused flag tells the two
		// apart.
		if (!GameConstants.checkCredits ())
		{
			notifyDestroyed ();
			return;
		}
		
		// On resume nothing is reloaded; only the running game continues.
		if (paused)
		{
			if (game != null)
				game.resumeGame ();
				
			paused = false;
			return;
		}

		// initial startup - load saved data
		validated = Util.loadGame (this);
		// Scores are loaded after settings because the scores record is chosen by gridSize, which
		// loadGame may change.
		Util.loadScores (this);
		
		menuScreen.attach ();
		commandScreen.attach ();
		
		// Unregistered copies see the registration form first. Its "Later" command leads to
		// showStart.
		if (!registered)
			new RegisterForm (this).show ();
		else
			showStart ();
	}
	
	void showStart ()
	{
		game = null;
		
		// validated is true only when a saved game was read. A fresh controller is then asked to
		// enter state 2.
		validated = validated && startGame (PuzzleController.GS_RESTORE);
			
		if (validated)
		{
			// saved game is now loaded; it is not restored again
			validated = false;
		}
		else
			menuScreen.show();
	}
	
	boolean startGame (int requestedState)
	{
		if (game == null)
			game = new PuzzleController (this);
			
		// When the command screen is unavailable this returns false without entering the state,
		// though the controller is still created.
		return commandScreen.initBoard () && game.enterState (requestedState);
	}

	/**
	 * Save the settings and quit.
	 */
	public void quit ()
	{
		Util.saveGame (this);
		notifyDestroyed ();
	}

	public void pauseApp ()
	{
		if (game != null)
			game.pauseGame();
			
		paused = true;
	}

	public void destroyApp (boolean unconditional)
	{
		// empty
	}
	
	// serialization
	
	byte[] serializeSettings () throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
		DataOutputStream out = new DataOutputStream (bytes);
		
		// This layout must match restoreSettings field by field. Byte fields hold -128..127;
		// the solve and test limits reach 500, so they use shorts.
		out.writeByte ((byte) gridSize);
		out.writeByte ((byte) lastGridSize);
		out.writeInt (puzzleCode);
		out.writeByte ((byte) keypadMode);
		out.writeByte ((byte) hintMode);
		out.writeShort ((short) solveLimit);
		out.writeShort ((short) testLimit);
		out.writeBoolean (singleSolution);
		out.writeBoolean (highlightDiagonals);
		out.writeInt (timeLimit);
		
		return bytes.toByteArray ();
	}
	
	void restoreSettings (byte[] data) throws IOException
	{
		// With no saved record the constructor defaults stay in place.
		if (data == null)
			return;
			
		DataInputStream in = new DataInputStream (new ByteArrayInputStream (data));
		
		gridSize = in.readByte ();
		lastGridSize = in.readByte ();
		puzzleCode = in.readInt ();
		keypadMode = in.readByte ();
		hintMode = in.readByte ();
		solveLimit = in.readShort ();
		testLimit = in.readShort ();
		singleSolution = in.readBoolean ();
		highlightDiagonals = in.readBoolean ();
		timeLimit = in.readInt ();
	}
}
