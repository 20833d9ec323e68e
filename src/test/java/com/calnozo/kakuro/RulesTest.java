/*
 * Checks the units the jobs rest on: solver counting and limits, grid running sums, ranges and
 * byte form, generator repeatability and clue layout, registration code checks, Util formatting,
 * random ranges and per-size scores, ChoiceOption wrapping, and the controller's value wrapping,
 * change cost, record table and sum editor. Tests that need an XnX instance start one through
 * Phone.startAtMenu and write to its record store.
 */
package com.calnozo.kakuro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest
{
	@Test
	public void solverFindsContradictionsStopsAtItsLimitAndNarrowsToOneSolution ()
	{
		// On a 3 by 3 grid with every sum 15, revealed 9s in cells 0 and 1 would need a third
		// digit of 15 - 18 = -3, so the solver counts 0.
		Grid line = new Grid (3, 3);
		line.reset (15);
		line.setCell (0, 9);
		line.setCell (1, 9);
		line.revealed[0] = line.revealed[1] = true;
		assertEquals ("9 + 9 leaves no digit for a sum of 15", 0, new Solver ().countSolutions (line, 5));

		Grid open = new Grid (4, 4);
		open.reset (20);
		// An open 4 by 4 grid with every sum 20 has at least 7 solutions, so counting stops at the
		// limit of 7 and listing stops at 3.
		assertEquals (7, new Solver ().countSolutions (open, 7));
		assertEquals (3, new Solver ().findAllSolutions (open, 3).size ());

		// findBestSolution reveals extra clues on a generated puzzle; after the rest are cleared
		// exactly one solution remains, and it equals the generator's values.
		Grid puzzle = new PuzzleGenerator ().generate (4, 4, 77);
		int[] solution = puzzle.values.clone ();
		new Solver ().findBestSolution (puzzle);
		puzzle.clearUnrevealed ();
		assertEquals (1, new Solver ().countSolutions (puzzle, 3));
		assertArrayEquals (solution, (int[]) new Solver ().findAllSolutions (puzzle, 3).elementAt (0));
	}

	@Test
	public void gridKeepsSumsMatchesRangesAndRoundTrips () throws Exception
	{
		Grid grid = new Grid (4, 4);
		grid.setCell (9, 7); // group 2, offset 1
		grid.setCell (5, 3); // main diagonal
		grid.setCell (6, 2); // anti-diagonal
		// Cell 9 sits at row 2, column 1, so row 2 sums to 7, column 1 to 7 + 3 = 10 with cell 5,
		// the main diagonal to 3, and the anti-diagonal to 2 + 7 = 9 with cell 6.
		assertEquals (7, grid.currentSums[0][2]);
		assertEquals (10, grid.currentSums[1][1]);
		assertEquals (3, grid.currentSums[2][0]);
		assertEquals (9, grid.currentSums[2][1]);
		// setSum sets only targets; the current sums remain the totals of the cell values.
		grid.setSum (0, 1, 4);
		grid.setSum (2, 1, 9);
		assertEquals (5, grid.currentSums[0][1]);
		assertEquals (9, grid.currentSums[2][1]);

		Grid full = new PuzzleGenerator ().generate (4, 4, 5);
		// A generated grid set from its own values meets every sum and range. value % 9 + 1 keeps
		// cell 0 a digit from 1 to 9 but always changes it, so some sum fails.
		full.setValues (full.values.clone ());
		assertTrue (full.sumsMatch ());
		assertTrue (full.hasValidRange ());
		full.setCell (0, full.values[0] % 9 + 1);
		assertFalse (full.sumsMatch ());

		// Targets of 20 are in range, while 37 and 3 fall outside 4 to 36.
		grid.reset (20);
		assertTrue (grid.hasValidRange ());
		grid.setSum (2, 1, 37);
		assertFalse (grid.hasValidRange ());
		grid.setSum (2, 1, 3);
		assertFalse (grid.hasValidRange ());

		// A byte round trip keeps values, clues, targets and current sums, and null maps back to
		// null.
		Grid back = Grid.fromBytes (Grid.toBytes (full));
		assertArrayEquals (full.values, back.values);
		assertArrayEquals (full.revealed, back.revealed);
		assertArrayEquals (full.sums[2], back.sums[2]);
		assertArrayEquals (full.currentSums[0], back.currentSums[0]);
		assertNull (Grid.fromBytes (Grid.toBytes (null)));
	}

	@Test
	public void generatorIsRepeatableWithOneCluePerLineAndMatchingSums ()
	{
		// The same seed gives the same grid, and the next seed gives different values.
		Grid one = new PuzzleGenerator ().generate (4, 4, 31337);
		Grid two = new PuzzleGenerator ().generate (4, 4, 31337);
		assertArrayEquals (one.values, two.values);
		assertArrayEquals (one.revealed, two.revealed);
		assertFalse (java.util.Arrays.equals (one.values, new PuzzleGenerator ().generate (4, 4, 31338).values));
		// Size runs 4, 6, 7, skipping 5. For each of 30 seeds every line holds one clue, and the
		// stored targets equal the sums of the solution values.
		for (int size = 4; size <= 7; size += size == 4 ? 2 : 1)
			for (int seed = 1; seed <= 30; seed++)
			{
				Grid grid = new PuzzleGenerator ().generate (size, size, seed);
				JobsTest.assertOneCluePerLine (grid);
				int[][] sums = { grid.sums[0].clone (), grid.sums[1].clone (), grid.sums[2].clone () };
				grid.setValues (grid.values.clone ());
				assertArrayEquals (sums, grid.currentSums);
			}
		// a 3 by 3 board whose first clue leaves no anti-diagonal cell to pick
		JobsTest.assertOneCluePerLine (new PuzzleGenerator ().generate (3, 3, 3));
	}

	@Test
	public void registrationNormalizesNamesAndRefusesMalformedCodes ()
	{
		// As the example shows, the letter after a space, hyphen or apostrophe is capitalized and
		// the rest lowered.
		assertEquals ("Mary-Ann O'Neil", RegisterForm.normalize ("mARY-ANN o'neil"));
		// Each assertion message names the ground on which that code is refused.
		assertNull ("length", RegisterForm.decodeCode ("ABAACAADAA2"));
		assertNull ("letter", RegisterForm.decodeCode ("ABAACAADAA8A"));
		assertNull ("4-letter checksum", RegisterForm.decodeCode ("ABAACAADAA3A"));
		assertNull ("8-letter checksum", RegisterForm.decodeCode ("BBAACAADAA2A"));
		int[] decoded = RegisterForm.decodeCode ("abaacaadaa2a");
		assertNotNull (decoded);
		// The code is well-formed, yet checkName rejects it for the name JOHN.
		assertEquals ((3 << 10) | (2 << 5) | 1, decoded[1]);
		assertFalse (RegisterForm.checkName ("JOHN", decoded[0], decoded[1]));
	}

	@Test
	public void utilFormatsDrawsAndKeepsScoresPerSize () throws Exception
	{
		// Minutes and seconds are padded to two digits, and hours appear only when present: 3725
		// seconds is 1 hour, 2 minutes and 5 seconds.
		assertEquals ("01:05", Util.formatTime (65));
		assertEquals ("1:02:05", Util.formatTime (3725));
		long date = new GregorianCalendar (2005, Calendar.MARCH, 7, 12, 0).getTimeInMillis ();
		assertEquals ("7-Mar-05", Util.formatDate (date));

		// The stub returns -1 on its first nextInt and 0 afterwards; randomInt maps these to the
		// ends of the range, 999999 and 1.
		Random extremes = new Random ()
		{
			int next;

			public int nextInt ()
			{
				return next++ == 0 ? -1 : 0;
			}
		};
		assertEquals (999999, Util.randomInt (extremes, 1, 1000000));
		assertEquals (1, Util.randomInt (extremes, 1, 1000000));

		XnX app = Phone.startAtMenu ().app;
		// Scores of 30 and 40 are saved for sizes 3 and 4; loading size 5 finds none, while sizes
		// 4 and 3 each get back their own score.
		for (int size = 3; size <= 4; size++)
		{
			app.gridSize = size;
			app.scoreCount = 1;
			app.scores[0] = new ScoreEntry ();
			app.scores[0].score = 10 * size;
			Util.saveScores (app);
		}
		for (int size = 5; size >= 3; size--)
		{
			app.gridSize = size;
			Util.loadScores (app);
			assertEquals ("size " + size, size == 5 ? 0 : 1, app.scoreCount);
			if (size < 5)
				assertEquals (10 * size, app.scores[0].score);
		}
	}

	@Test
	public void choiceOptionWrapsBothWays ()
	{
		// Starting at index 2, which reads Sums, one step forward wraps to Off and one step back
		// returns to Sums.
		ChoiceOption labels = new ChoiceOption ("Hints", GameConstants.hintModes, 2);
		labels.advance (1);
		assertEquals ("Hints: Off", labels.describe ());
		labels.advance (-1);
		assertEquals ("Hints: Sums", labels.describe ());
		// Starting at 480, one step reaches 500, the next wraps to 20, and a step back returns to
		// 500.
		ChoiceOption number = new ChoiceOption ("Max test", 20, 20, 500, 480);
		number.advance (1);
		assertEquals (500, number.index);
		number.advance (1);
		assertEquals (20, number.index);
		number.advance (-1);
		assertEquals (500, number.index);
	}

	@Test
	public void controllerWrapsTypesSumsPrefersFewerChangesAndKeepsTenRecords ()
	{
		Phone phone = Phone.startAtMenu ();
		PuzzleController game = new PuzzleController (phone.app);
		// Moving past either end of 0 to 9 lands on the other end rather than wrapping by
		// remainder, so 8 + 3 gives 0, not 1.
		assertEquals (0, game.wrapValue (9, 1, 0, 9));
		assertEquals (9, game.wrapValue (0, -1, 0, 9));
		assertEquals (0, game.wrapValue (8, 3, 0, 9));
		int[] solution = { 1, 2, 3 };
		// One changed entry costs less than two changes, even when the single change is larger: 1
		// to 9 against two steps of one.
		assertTrue (game.diffCost (solution, new int[] { 9, 2, 3 }) < game.diffCost (solution, new int[] { 2, 3, 3 }));

		// Each slot is where that time lands in the best-first table, so 40 goes to slot 1 between
		// 30 and 50. Once ten are kept, 95 is refused with -1, and 10 takes slot 0 and drops the
		// slowest, 90, which leaves 80 last.
		int[] times = { 50, 30, 40, 90, 80, 70, 60, 55, 65, 75 };
		int[] slots = { 0, 0, 1, 3, 3, 3, 3, 3, 5, 7 };
		for (int i = 0; i < times.length; i++)
		{
			game.elapsedBase = times[i];
			assertEquals (slots[i], game.insertRecord ());
		}
		game.elapsedBase = 95;
		assertEquals (-1, game.insertRecord ());
		game.elapsedBase = 10;
		assertEquals (0, game.insertRecord ());
		assertEquals (10, phone.app.scoreCount);
		assertEquals (10, phone.app.scores[0].score);
		assertEquals (80, phone.app.scores[9].score);

		// the editor: typed digits build a sum, and past maxSum only the last digit stays
		phone.key (Canvas.KEY_NUM4);
		PuzzleController editor = phone.app.game;
		// Three # presses put the editor cursor on a kind 0 sum. Typing 3 then 7 would make 37,
		// past 36, so only the 7 stays.
		phone.key (Canvas.KEY_POUND, Canvas.KEY_POUND, Canvas.KEY_POUND);
		assertEquals (0, phone.app.commandScreen.cellKind (phone.app.commandScreen.cursor)[0]);
		phone.key (Canvas.KEY_NUM3, Canvas.KEY_NUM7);
		assertEquals (7, editor.board.sums[0][0]);
		phone.key (Canvas.KEY_NUM3);
		assertEquals ("73 is past 36", 3, editor.board.sums[0][0]);
		phone.menu ("Quit");

		// in navigation mode the editor starts every sum at the middle of its range
		phone.app.keypadMode = 1;
		phone.key (Canvas.KEY_NUM4);
		Grid board = phone.app.game.board;
		assertEquals (20, board.sums[0][0]);
		assertEquals (20, board.sums[2][1]);
		// The three 6 presses and FIRE leave the first sum of group 0 at 21, one above its
		// starting value of 20.
		phone.key (Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6, phone.app.gameCanvas.getKeyCode (Canvas.FIRE));
		assertEquals (21, board.sums[0][0]);
	}

	@Test
	public void pngLoaderRecoloursThePaletteAndMissesQuietly ()
	{
		Phone.startAtMenu ();
		PngImageLoader loader = new PngImageLoader ();
		// The pair maps the palette colour 0x700000 to 0x123456, so the recoloured top-left pixel
		// reads the new colour, while a plain load keeps the old one. A missing resource gives
		// null without throwing.
		Image image = loader.loadRecoloredImage ("digitb1", new int[][] { { 0x700000, 0x123456 } });
		int[] pixel = new int[1];
		image.getRGB (pixel, 0, 1, 0, 0, 1, 1);
		assertEquals (0x123456, pixel[0] & 0xFFFFFF);
		assertEquals (7, image.getWidth ());
		loader.loadImage ("digitb1").getRGB (pixel, 0, 1, 0, 0, 1, 1);
		assertEquals (0x700000, pixel[0] & 0xFFFFFF);
		assertNull (loader.loadImage ("screenlogo"));
	}
}
