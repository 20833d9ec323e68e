/*
 * Drives a running XnX MIDlet through Phone for each user-facing job: start and registration, the
 * start-screen menu and hot keys, new, coded and entered puzzles, play, pause, postpone, test,
 * solve, time limit, settings, results, help and exit. Each test starts its own emulator, sends
 * key codes and command labels on the event thread, and polls with await for screens or controller
 * states that other threads set later. Tests whose data must outlast a restart wipe the file
 * store, start with fileStore true, then start a second Phone and check what it reloaded. Several
 * checks rebuild the board from a fresh PuzzleGenerator run on the same id, relying on the
 * generator giving the same grid for the same arguments.
 */
package com.calnozo.kakuro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test for each job of the program, driven through the running MIDlet. */
public class JobsTest
{
	/**
	 * Base code of the digit keys; K0 + n is the key code for digit n, so each hot key below is
	 * written as an offset from it.
	 */
	private static final int K0 = Canvas.KEY_NUM0;

	@Test
	public void job01StartShowsRegistrationThenStartScreen () throws Exception
	{
		// Starts with the in-memory record store, so no saved registration or settings exist and
		// the registration form comes first.
		Phone phone = Phone.start (false);
		assertTrue ("credits check passed", phone.running ());
		phone.screen ("Reg. details");
		assertFalse (phone.app.registered);
		phone.command ("Later");
		// The canvas can be current before its screen switches, so the test polls until the canvas
		// holds the start screen instead of checking once.
		phone.await ("start screen", () -> phone.onCanvas (phone.app.menuScreen));
		// "Later" saved the settings record
		RecordStore store = RecordStore.openRecordStore ("xnxdb", false);
		// Record 1 must be exactly as long as a fresh serialization of the settings, which shows
		// that "Later" wrote the current settings.
		assertEquals (phone.app.serializeSettings ().length, store.getRecord (1).length);
		store.closeRecordStore ();
		// On the start screen the left soft key opens the menu list, whose eight rows run from New
		// Puzzle to About.
		phone.key (Phone.LEFT_SOFT);
		List menu = (List) phone.current ();
		assertEquals (8, menu.size ());
		assertEquals ("New Puzzle", menu.getString (0));
		assertEquals ("About", menu.getString (7));
	}

	@Test
	public void job02RegisterChecksNameAndCodeAndStaysUnregistered ()
	{
		// The file store is wiped so that the second start below can only read what this test
		// saves.
		Phone.wipeFileStore ();
		Phone phone = Phone.start (true);
		phone.screen ("Reg. details");
		// Field 0 is the user name and field 1 the code; a three-letter name is refused before the
		// code is looked at.
		phone.type (0, "bob");
		phone.command ("Register");
		phone.screen ("Error");
		assertEquals ("User name is too short", phone.text ());
		phone.command ("Dismiss");
		phone.type (0, "john smith");
		phone.type (1, "ABCDEFGHIJKL");
		phone.command ("Register");
		phone.screen ("Error");
		assertEquals ("Invalid code", phone.text ());
		// The name has already been stored in capitalized form, even though the code was refused.
		assertEquals ("John Smith", phone.app.userName);
		phone.command ("Dismiss");
		// passes the format check, but was not issued for this name
		phone.type (1, "abaacaadaa2a");
		phone.command ("Register");
		// The thanks text is awaited because the outcome of Register reaches the form a moment
		// after the command returns.
		phone.await ("thanks", () -> phone.text ().startsWith ("User name, and  registration code have been recorded."));
		phone.command ("Quit");
		assertFalse (phone.running ());

		// The second start reads back the saved name and the code in upper case, yet the copy
		// still reports unregistered.
		Phone again = Phone.start (true);
		again.screen ("Reg. details");
		assertFalse (again.app.registered);
		assertEquals ("John Smith", again.app.userName);
		assertEquals ("ABAACAADAA2A", again.app.registrationCode);
	}

	@Test
	public void job03MenuListAndHotKeys ()
	{
		Phone phone = Phone.startAtMenu ();
		// The Hot keys row opens the same screen as the 9 key; Dismiss returns to the list and
		// Back to the start screen.
		phone.menu ("Hot keys");
		phone.screen ("Hot Keys");
		phone.command ("Dismiss");
		phone.await ("menu list", () -> phone.current () instanceof List);
		phone.command ("Back");
		phone.await ("start screen", () -> phone.onCanvas (phone.app.menuScreen));

		// Each hot key is checked against the screen it opens: 9 shows hot keys, 7 shows best
		// results (Sorry while none exist), 8 shows settings, and 6 asks for a puzzle code.
		phone.key (K0 + 9);
		phone.screen ("Hot Keys");
		phone.command ("Dismiss");
		phone.key (K0 + 7);
		phone.screen ("Sorry");
		phone.command ("Dismiss");
		phone.key (K0 + 8);
		phone.screen ("Settings");
		phone.command ("Done");
		phone.key (K0 + 6);
		phone.screen ("Puzzle code:");
		phone.command ("Cancel");
		// Key 4 opens the editor, state 11, and key 5 starts a puzzle in play, state 1; each is
		// left through the Quit row of the left soft key menu.
		phone.key (K0 + 4);
		assertEquals (11, phone.app.game.state);
		phone.menu ("Quit");
		phone.key (K0 + 5);
		assertEquals (1, phone.app.game.state);
		phone.menu ("Quit");
		// Clear on the start screen ends the MIDlet, so the emulator's current MIDlet is no longer
		// this app.
		phone.key (Phone.CLEAR);
		assertFalse ("Clear exits", phone.running ());
	}

	@Test
	public void job04NewPuzzle ()
	{
		Phone phone = Phone.startAtMenu ();
		phone.key (K0 + 5);
		PuzzleController game = phone.app.game;
		assertEquals (1, game.state);
		// A generated id must lie in 1 to 999999, and the default board must reveal exactly one
		// clue in every row and column.
		assertTrue (game.puzzleId >= 1 && game.puzzleId <= 999999);
		assertOneCluePerLine (game.board);
		// Waiting for at least one shown second proves that the play timer is running.
		phone.await ("timer", () -> game.lastElapsed >= 1);
		phone.menu ("Quit");

		// "Sngl soltn" On: the solver reveals clues until one solution is left
		phone.key (K0 + 8);
		phone.focus ("Sngl soltn");
		phone.command ("Next");
		phone.command ("Done");
		phone.key (K0 + 5);
		PuzzleController single = phone.app.game;
		// The single-solution board is awaited in play state, not assumed, before it is read.
		phone.await ("single solution", () -> single.state == 1);
		Grid board = single.board;
		// The plain generator run on the same id gives the clues that a default puzzle shows; each
		// of them must still be revealed here, perhaps with more, and the solver, asked for at
		// most 2 solutions, must find exactly 1.
		Grid plain = new PuzzleGenerator ().generate (4, 4, single.puzzleId);
		for (int i = 0; i < 16; i++)
			assertTrue (!plain.revealed[i] || board.revealed[i]);
		assertEquals (1, new Solver ().countSolutions (board, 2));
	}

	/**
	 * Counts revealed cells per line of a square board, indexing cell (row, column) as row * size
	 * + column, so row 1, column 2 of a 4 by 4 board is cell 6; every row and column must hold one
	 * clue. Height serves as the size, so this assumes width equals height.
	 */
	static void assertOneCluePerLine (Grid board)
	{
		int size = board.height;
		for (int line = 0; line < size; line++)
		{
			int inRow = 0, inColumn = 0;
			for (int i = 0; i < size; i++)
			{
				inRow += board.revealed[line * size + i] ? 1 : 0;
				inColumn += board.revealed[i * size + line] ? 1 : 0;
			}
			assertEquals ("clues in row " + line, 1, inRow);
			assertEquals ("clues in column " + line, 1, inColumn);
		}
	}

	@Test
	public void job05SelectPuzzleByCode ()
	{
		Phone phone = Phone.startAtMenu ();
		phone.key (K0 + 6);
		phone.screen ("Puzzle code:");
		phone.type (0, "0");
		phone.command ("Accept");
		phone.type (0, "");
		phone.command ("Accept");
		assertEquals ("Puzzle code:", phone.current ().getTitle ());
		phone.type (0, "4242");
		phone.command ("Accept");
		Grid board = phone.app.game.board;
		assertEquals (1, phone.app.game.state);
		assertEquals (4242, phone.app.game.puzzleId);
		Grid made = new PuzzleGenerator ().generate (4, 4, 4242);
		made.clearUnrevealed ();
		assertArrayEquals (made.values, board.values);
		assertArrayEquals (made.revealed, board.revealed);
	}

	/** Walks the editor's cursor with # and types the clues and, by sum type, the last given sum. */
	static void edit (Phone phone, int[] clues, String... sums)
	{
		CommandPanel panel = phone.app.commandScreen;
		// Runs 26 steps, each typing at the cursor and then pressing # to move it on.
		for (int step = 0; step < 26; step++)
		{
			// A first entry of 3 marks a cell, and the second entry is that cell's index into
			// clues; any other first entry is a sum kind that indexes sums, with the last sum
			// given standing for every higher kind. With sums "4", "20", kind 0 gets 4 while kinds
			// 1 and 2 get 20.
			int[] kind = panel.cellKind (panel.cursor);
			if (kind[0] != 3)
				for (char digit : sums[Math.min (kind[0], sums.length - 1)].toCharArray ())
					phone.key (K0 + digit - '0');
			else
				phone.key (K0 + clues[kind[1]]);
			phone.key (Canvas.KEY_POUND);
		}
	}

	@Test
	public void job06EnterPuzzle ()
	{
		Phone phone = Phone.startAtMenu ();
		phone.key (K0 + 4);
		PuzzleController game = phone.app.game;
		assertEquals (11, game.state);
		// The right soft key asks for the entered puzzle to be checked; with the sums left
		// untouched it is refused by the 4 to 36 range check.
		phone.key (Phone.RIGHT_SOFT);
		phone.screen ("Error");
		assertEquals ("All target sums must be between 4 and 36", phone.text ());
		phone.command ("Dismiss");

		int[] clues = new int[16];
		// Cells 0, 1 and 2 form the start of the first row; three 9s already make 27, past that
		// row's sum of 20, so no solution can exist.
		clues[0] = clues[1] = clues[2] = 9;
		edit (phone, clues, "20");
		phone.key (Phone.RIGHT_SOFT);
		phone.screen ("Error");
		assertEquals ("The puzzle you entered has no solutions", phone.text ());
		phone.command ("Dismiss");
		// After each error the controller goes back to editing, state 11, which is awaited because
		// the check finishes off the event thread.
		phone.await ("editing", () -> game.state == 11);

		// group sums of 4 leave only 1s, which miss the other sums of 20
		edit (phone, new int[16], "4", "20");
		phone.key (Phone.RIGHT_SOFT);
		phone.screen ("Error");
		assertEquals ("The puzzle you entered has no solutions", phone.text ());
		phone.command ("Dismiss");
		phone.await ("editing", () -> game.state == 11);

		// With cell 2 cleared, the two 9s make 18 of 20 and the puzzle is solvable. Play starts
		// with id -1, keeps the 9 in cell 1 as a clue, and leaves cell 2 unrevealed.
		clues[2] = 0;
		edit (phone, clues, "20");
		phone.key (Phone.RIGHT_SOFT);
		phone.await ("play", () -> game.state == 1);
		assertEquals (-1, game.puzzleId);
		assertEquals (9, game.board.values[1]);
		assertTrue (game.board.revealed[1]);
		assertFalse (game.board.revealed[2]);
	}

	@Test
	public void job07PlayToTheEndRecordsTheTime ()
	{
		Phone phone = Phone.startAtMenu ();
		phone.key (K0 + 5);
		PuzzleController game = phone.app.game;
		// The cursor starts on an unrevealed cell; typing 7 stores 7 there, and # moves the cursor
		// to another cell.
		int first = phone.app.commandScreen.cursor;
		assertFalse (game.board.revealed[first]);
		phone.key (K0 + 7);
		assertEquals (7, game.board.values[first]);
		phone.key (Canvas.KEY_POUND);
		assertTrue (phone.app.commandScreen.cursor != first);

		// Paints the board into an off-screen image once for each hint mode 0 to 2, so every hint
		// drawing path runs at least once.
		Image image = Image.createImage (phone.app.width, phone.app.height);
		for (int hints = 0; hints < 3; hints++)
		{
			phone.app.hintMode = hints;
			phone.app.commandScreen.paint (image.getGraphics ());
		}
		// Phone.solve types the generator's solution until play ends; state 3 follows, and the
		// single record holds the elapsed base as its score.
		phone.solve ();
		assertEquals (3, game.state);
		phone.screen ("You're # 1 !");
		assertEquals (1, phone.app.scoreCount);
		assertEquals (game.elapsedBase, phone.app.scores[0].score);
	}

	@Test
	public void job08PauseStopsTheTimerUntilBack () throws Exception
	{
		Phone phone = Phone.startAtMenu ();
		phone.key (K0 + 5);
		PuzzleController game = phone.app.game;
		phone.key (Phone.RIGHT_SOFT);
		// The right soft key during play opens the Pause list of six rows.
		List pause = (List) phone.screen ("Pause");
		assertEquals (6, pause.size ());
		assertEquals ("Keypad: Value", pause.getString (0));
		// While paused, both the shown time and the stored base stay still. After Back the base is
		// unchanged and only the shown time moves on.
		int shown = game.lastElapsed, stopped = game.elapsedBase;
		Thread.sleep (1200);
		assertEquals (shown, game.lastElapsed);
		phone.command ("Back");
		assertEquals (stopped, game.elapsedBase);
		phone.await ("timer goes on", () -> game.lastElapsed > stopped);
		assertEquals (1, game.state);

		phone.key (Phone.RIGHT_SOFT);
		phone.screen ("Pause");
		phone.command ("Quit");
		phone.await ("start screen", () -> phone.onCanvas (phone.app.menuScreen));
		// Quitting from pause saves no game, so loadState into a fresh controller reports nothing
		// to restore.
		assertFalse ("nothing to restore", Util.loadState (new PuzzleController (phone.app)));
	}

	@Test
	public void job09PostponeAndRestore ()
	{
		Phone.wipeFileStore ();
		Phone phone = Phone.start (true);
		phone.screen ("Reg. details");
		phone.command ("Later");
		phone.key (K0 + 5);
		PuzzleController game = phone.app.game;
		// Types 3 and moves the cursor twice so that the restored values and cursor differ from a
		// fresh start; 65 seconds are added so the restored time can be told apart.
		phone.key (K0 + 3, Canvas.KEY_POUND, Canvas.KEY_POUND);
		game.elapsedBase += 65;
		// Postpone saves the game and ends the MIDlet. The next file-store start goes straight to
		// the board after Later, with the same id, values, elapsed base and cursor.
		phone.menu ("Postpone");
		assertFalse (phone.running ());
		int[] values = game.board.values.clone ();
		int cursor = phone.app.commandScreen.cursor;

		Phone again = Phone.start (true);
		again.screen ("Reg. details");
		again.command ("Later");
		again.await ("board", () -> again.onCanvas (again.app.commandScreen));
		PuzzleController restored = again.app.game;
		assertEquals (1, restored.state);
		assertEquals (game.puzzleId, restored.puzzleId);
		assertArrayEquals (values, restored.board.values);
		assertEquals (game.elapsedBase, restored.elapsedBase);
		assertEquals (cursor, again.app.commandScreen.cursor);
	}

	@Test
	public void job10TestCountsSolutions ()
	{
		Phone phone = Phone.startAtMenu ();
		phone.key (K0 + 8);
		// Two Next presses on the Size row change the board size that the coded puzzle below is
		// opened on.
		phone.focus ("Size");
		phone.command ("Next");
		phone.command ("Next");
		phone.command ("Done");
		// a 6 by 6 puzzle that takes the solver long enough to show its progress
		phone.key (K0 + 6);
		phone.type (0, "848");
		phone.command ("Accept");
		PuzzleController game = phone.app.game;
		// entries that miss a group's sum do not change the puzzle's count
		for (int i = 0; i < 5; i++)
			phone.key (K0 + 1, Canvas.KEY_POUND);
		// Test enters state 21 while counting; the result reads "20+ solutions" because the count
		// stops at its limit. Dismiss then resumes play, and the shown time moves past the stored
		// base.
		phone.menu ("Test");
		phone.await ("progress", () -> game.state == 21);
		phone.screen ("Puzzle Test");
		assertEquals ("20+ solutions", phone.text ());
		phone.command ("Dismiss");
		int stopped = game.elapsedBase;
		phone.await ("timer goes on", () -> game.state == 1 && game.lastElapsed > stopped);
	}

	@Test
	public void job11SolveShowsTheNearestSolutionAndCycles ()
	{
		Phone phone = Phone.startAtMenu ();
		phone.key (K0 + 5);
		PuzzleController game = phone.app.game;
		phone.key (K0 + 9);
		int[] entries = game.board.values.clone ();
		// Up to 20 solutions are listed first, with the typed 9 in place. Solve must report the
		// same count and show a solution whose diffCost to the player's entries is no greater than
		// that of any other.
		java.util.Vector all = new Solver ().findAllSolutions (game.board, 20);
		phone.menu ("Solve");
		phone.await ("solutions", () -> game.state == 4);
		assertEquals (all.size (), game.solutionCount ());
		long best = game.diffCost (game.board.values, entries);
		for (Object solution : all)
			assertTrue (best <= game.diffCost ((int[]) solution, entries));
		int index = game.solutionIndex;
		// With more than one solution, Next advances the index modulo the count and * steps back
		// to where it was.
		if (all.size () > 1)
		{
			phone.menu ("Next");
			assertEquals ((index + 1) % all.size (), game.solutionIndex);
			phone.key (Canvas.KEY_STAR);
			assertEquals (index, game.solutionIndex);
		}
		// The right soft key on the solutions view returns to the start screen.
		phone.key (Phone.RIGHT_SOFT);
		phone.await ("start screen", () -> phone.onCanvas (phone.app.menuScreen));

		// a custom puzzle on an unregistered copy
		phone.key (K0 + 4);
		// With every sum 20 and no clues the entered puzzle is accepted, but Solve on it is
		// refused while the copy is unregistered.
		edit (phone, new int[16], "20");
		phone.key (Phone.RIGHT_SOFT);
		// the checking thread sets the play commands before it places the cursor
		phone.await ("play", () -> phone.app.game.state == 1 && phone.app.commandScreen.cursor >= 0);
		phone.menu ("Solve");
		phone.screen ("Sorry");
		assertEquals ("Solve works for a custom puzzle only with a registered copy!", phone.text ());
	}

	@Test
	public void job12TimeLimitExpiresAndStaysOnUnregisteredCopy ()
	{
		Phone phone = Phone.startAtMenu ();
		phone.key (K0 + 8);
		phone.focus ("Time limit");
		phone.command ("Next");
		phone.command ("Done");
		// An unregistered copy cannot change Time limit: the value stays 0 and the settings row
		// still reads 2min.
		phone.screen ("Sorry");
		assertEquals ("Time limit can be modified only with a registered copy!", phone.text ());
		assertEquals (0, phone.app.timeLimit);
		phone.command ("Dismiss");
		assertEquals ("the settings stay", "Time limit: 2min", ((List) phone.screen ("Settings")).getString (7));
		phone.command ("Done");

		phone.key (K0 + 5);
		PuzzleController game = phone.app.game;
		// An elapsed base of 119 leaves one second of the 120-second limit, so the game soon
		// reaches the expired state 6; the left soft key then shows solutions, state 4.
		game.elapsedBase = 119;
		phone.await ("expired", () -> game.state == 6);
		phone.key (Phone.LEFT_SOFT);
		phone.await ("solve after expiry", () -> game.state == 4);
	}

	@Test
	public void job13SettingsApply ()
	{
		Phone phone = Phone.startAtMenu ();
		XnX app = phone.app;
		// a result kept for size 5 only
		app.gridSize = 5;
		app.scoreCount = 1;
		app.scores[0] = new ScoreEntry ();
		app.scores[0].score = 42;
		Util.saveScores (app);
		app.gridSize = 4;
		Util.loadScores (app);
		assertEquals (0, app.scoreCount);

		phone.key (K0 + 8);
		List list = (List) phone.screen ("Settings");
		assertEquals ("Size: 4", list.getString (0));
		// The settings changes are: Size Next to 5, Keypad Previous to 1, Max solve Previous to
		// 500, and selecting Max test, which steps it to 40.
		phone.focus ("Size");
		phone.command ("Next");
		phone.focus ("Keypad");
		phone.command ("Previous");
		phone.focus ("Max solve");
		phone.command ("Previous");
		phone.select ("Max test");
		assertEquals ("Max test: 40", list.getString (6));
		phone.command ("Help");
		phone.screen ("Settings");
		// Help opens a separate screen that is also titled Settings, not the list itself.
		assertTrue (phone.current () != list);
		phone.command ("Dismiss");
		phone.command ("Done");
		phone.await ("start screen", () -> phone.onCanvas (app.menuScreen));
		assertEquals (5, app.gridSize);
		assertEquals (5, app.lastGridSize);
		assertEquals (1, app.keypadMode);
		assertEquals (500, app.solveLimit);
		assertEquals (40, app.testLimit);
		// Done with size 5 loads that size's scores, which brings back the saved result of 42.
		assertEquals (1, app.scoreCount);
		assertEquals (42, app.scores[0].score);
	}

	@Test
	public void job14BestResults ()
	{
		Phone phone = Phone.startAtMenu ();
		phone.key (K0 + 7);
		phone.screen ("Sorry");
		assertEquals ("No results recorded", phone.text ());
		phone.command ("Dismiss");

		// Two records of 61 and 62 seconds, dated 0 and 400 days later, are listed in order,
		// numbered from 1, with the date followed by the time as minutes and seconds.
		phone.app.scoreCount = 2;
		for (int i = 0; i < 2; i++)
		{
			phone.app.scores[i] = new ScoreEntry ();
			phone.app.scores[i].score = 61 + i;
		}
		phone.app.scores[0].date = 0;
		phone.app.scores[1].date = 1000L * 3600 * 24 * 400;
		phone.key (K0 + 7);
		phone.screen ("Best results");
		assertEquals ("1. " + Util.formatDate (0) + " 01:01\n2. " + Util.formatDate (phone.app.scores[1].date) + " 01:02\n",
			phone.text ());
	}

	@Test
	public void job15RulesHotKeysAbout ()
	{
		Phone phone = Phone.startAtMenu ();
		// Each pair is a menu row and the title of the screen it opens.
		String[][] screens = { { "Rules", "Information" }, { "Hot keys", "Hot Keys" }, { "About", "About" } };
		for (String[] each : screens)
		{
			phone.menu (each[0]);
			phone.screen (each[1]);
			phone.command ("Dismiss");
			phone.await ("back from " + each[1], () -> phone.current () instanceof List);
			phone.command ("Back");
		}
		phone.await ("start screen", () -> phone.onCanvas (phone.app.menuScreen));
	}

	@Test
	public void job16HelpForValueAndNavigationMode ()
	{
		Phone phone = Phone.startAtMenu ();
		phone.key (K0 + 5);
		// Help during play opens the page for the current keypad mode: Value mode for 0 and Navig
		// mode for 1.
		phone.menu ("Help");
		phone.screen ("Value mode");
		phone.command ("Dismiss");
		phone.app.keypadMode = 1;
		phone.menu ("Help");
		phone.screen ("Navig mode");
	}

	@Test
	public void job17MoreAfterSolvingThenQuit ()
	{
		Phone phone = Phone.startAtMenu ();
		phone.key (K0 + 5);
		PuzzleController game = phone.app.game;
		// After the solution is typed, More lists solutions and Quit returns to the start screen,
		// which clears the app's game.
		phone.solve ();
		phone.screen ("You're # 1 !");
		phone.command ("Dismiss");
		phone.await ("board", () -> phone.onCanvas (phone.app.commandScreen));
		phone.key (Phone.LEFT_SOFT); // More
		phone.await ("other solutions", () -> game.state == 4);
		assertTrue (game.solutionCount () >= 1);
		phone.key (Phone.RIGHT_SOFT); // Quit
		phone.await ("start screen", () -> phone.onCanvas (phone.app.menuScreen));
		assertEquals (null, phone.app.game);
	}

	@Test
	public void job18PhonePauseAndResume () throws Exception
	{
		Phone phone = Phone.startAtMenu ();
		phone.key (K0 + 5);
		PuzzleController game = phone.app.game;
		Grid board = game.board;
		// pauseApp and startApp are the MIDlet lifecycle calls, run on the event thread. The timer
		// stops and resumes across them, while the game, its board and the canvas stay the same
		// objects.
		phone.onPhone (phone.app::pauseApp);
		int shown = game.lastElapsed, stopped = game.elapsedBase;
		Thread.sleep (1200);
		assertEquals (shown, game.lastElapsed);
		assertEquals (stopped, game.elapsedBase);
		phone.onPhone (phone.app::startApp);
		phone.await ("timer goes on", () -> game.lastElapsed > stopped);
		assertSame (game, phone.app.game);
		assertSame (board, game.board);
		assertSame (phone.app.gameCanvas, phone.current ());
	}

	@Test
	public void job19ExitKeepsSettings ()
	{
		Phone.wipeFileStore ();
		Phone phone = Phone.start (true);
		phone.screen ("Reg. details");
		phone.command ("Later");
		phone.key (K0 + 8);
		phone.screen ("Settings");
		// Keypad and Hints are each advanced once, then the right soft key on the start screen
		// exits; the next start must read both values back from the file store.
		phone.focus ("Keypad");
		phone.command ("Next");
		phone.focus ("Hints");
		phone.command ("Next");
		phone.command ("Done");
		phone.key (Phone.RIGHT_SOFT);
		assertFalse (phone.running ());

		Phone again = Phone.start (true);
		assertNotSame (phone.app, again.app);
		again.screen ("Reg. details");
		assertEquals (1, again.app.keypadMode);
		assertEquals (2, again.app.hintMode);
	}
}
