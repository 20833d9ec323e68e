package com.calnozo.kakuro;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts XnX in MicroEmulator's Headless emulator, in this JVM, and drives it the way the phone
 * does: keys and commands are delivered on the emulator's event thread.
 */
class Phone
{
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

	XnX app;

	/** Starts the MIDlet; fileStore keeps the record store on disk under user.home. */
	static Phone start (boolean fileStore)
	{
		Headless.main (fileStore
			? new String[] { "--rms", "file", "--appclassloader", "system", "com.calnozo.kakuro.XnX" }
			: new String[] { "--appclassloader", "system", "com.calnozo.kakuro.XnX" });
		Phone phone = new Phone ();
		phone.app = (XnX) MIDletBridge.getCurrentMIDlet ();
		return phone;
	}

	/** Removes the record stores that earlier file-store starts left. */
	static void wipeFileStore ()
	{
		wipe (new File (System.getProperty ("user.home")));
	}

	private static void wipe (File file)
	{
		File[] children = file.listFiles ();
		if (children != null)
			for (File child : children)
				wipe (child);
		file.delete ();
	}

	/** Starts a fresh copy and answers "Later" on "Reg. details", which leads to the start screen. */
	static Phone startAtMenu ()
	{
		Phone phone = start (false);
		phone.screen ("Reg. details");
		phone.command ("Later");
		phone.await ("start screen", () -> phone.onCanvas (phone.app.menuScreen));
		return phone;
	}

	boolean running ()
	{
		return MIDletBridge.getCurrentMIDlet () == app;
	}

	Displayable current ()
	{
		return app.display.getCurrent ();
	}

	boolean onCanvas (GameScreen screen)
	{
		return current () == app.gameCanvas && app.gameCanvas.screen == screen;
	}

	void await (String what, Callable<Boolean> condition)
	{
		long end = System.currentTimeMillis () + 15000;
		try
		{
			while (!condition.call ())
			{
				if (System.currentTimeMillis () > end)
					fail ("timed out waiting for " + what);
				Thread.sleep (20);
			}
		}
		catch (Exception exc)
		{
			throw new AssertionError (exc);
		}
	}

	/** Waits until the current screen has this title and returns it. */
	Displayable screen (String title)
	{
		await ("screen " + title, () -> current () != null && title.equals (current ().getTitle ()));
		return current ();
	}

	/** Runs the action on the emulator's event thread and waits for it. */
	void onPhone (Runnable action)
	{
		final Throwable[] failure = new Throwable[1];
		post (() -> {
			try
			{
				action.run ();
			}
			catch (Throwable exc)
			{
				failure[0] = exc;
			}
		});
		if (failure[0] != null)
			throw new AssertionError (failure[0]);
		// let the screen change that the action asked for take place
		if (running ())
			post (() -> {});
	}

	private void post (Runnable action)
	{
		final CountDownLatch done = new CountDownLatch (1);
		app.display.callSerially (() -> {
			action.run ();
			done.countDown ();
		});
		try
		{
			assertTrue ("event thread stalled", done.await (15, TimeUnit.SECONDS));
		}
		catch (InterruptedException exc)
		{
			throw new AssertionError (exc);
		}
	}

	void key (int... keys)
	{
		for (int key : keys)
			onPhone (() -> app.gameCanvas.keyPressed (key));
	}

	/** Answers the current screen's command with this label through its own listener. */
	void command (String label)
	{
		Displayable screen = current ();
		Command command = null;
		try
		{
			Method commands = Displayable.class.getDeclaredMethod ("getCommands");
			commands.setAccessible (true);
			for (Object each : (Vector<?>) commands.invoke (screen))
				if (((Command) each).getLabel ().equals (label))
					command = (Command) each;
			if (command == null)
				fail ("no command " + label + " on " + screen.getTitle ());
			final Command chosen = command;
			final CommandListener target = listener (screen);
			onPhone (() -> target.commandAction (chosen, screen));
		}
		catch (ReflectiveOperationException exc)
		{
			throw new AssertionError (exc);
		}
	}

	/** Selects the row of the current list that starts with this text and presses FIRE. */
	void select (String row)
	{
		List list = focus (row);
		onPhone (() -> listener (list).commandAction (List.SELECT_COMMAND, list));
	}

	/** Moves the current list's selection to the row that starts with this text. */
	List focus (String row)
	{
		List list = (List) current ();
		int index = rowOf (list, row);
		assertTrue ("no row " + row, index >= 0);
		onPhone (() -> list.setSelectedIndex (index, true));
		return list;
	}

	private static int rowOf (List list, String row)
	{
		int index = -1;
		for (int i = 0; i < list.size (); i++)
			if (list.getString (i).startsWith (row))
				index = i;
		return index;
	}

	static CommandListener listener (Displayable screen)
	{
		try
		{
			Method listener = Displayable.class.getDeclaredMethod ("getCommandListener");
			listener.setAccessible (true);
			return (CommandListener) listener.invoke (screen);
		}
		catch (ReflectiveOperationException exc)
		{
			throw new AssertionError (exc);
		}
	}

	/**
	 * Picks a command of the canvas: the left soft key's list row, or its single command. A state
	 * change on a solver thread installs its commands a moment later, so the list is asked again,
	 * also when the key met the list while it was being rebuilt.
	 */
	void menu (String label)
	{
		await ("command " + label, () -> {
			try
			{
				key (LEFT_SOFT);
			}
			catch (AssertionError rebuilt)
			{
				return false;
			}
			if (!(current () instanceof List))
				return true;
			if (rowOf ((List) current (), label) >= 0)
			{
				select (label);
				return true;
			}
			command ("Back");
			return false;
		});
	}

	/** The text of a message or registration form. */
	String text ()
	{
		Form form = (Form) current ();
		StringBuilder text = new StringBuilder ();
		for (int i = 0; i < form.size (); i++)
			if (form.get (i) instanceof StringItem)
				text.append (((StringItem) form.get (i)).getText ());
		return text.toString ();
	}

	void type (int field, String text)
	{
		Displayable screen = current ();
		onPhone (() -> {
			if (screen instanceof TextBox)
				((TextBox) screen).setString (text);
			else
				((TextField) ((Form) screen).get (field)).setString (text);
		});
	}

	/** Types the digits that solve the current puzzle, from the generator that made it. */
	void solve ()
	{
		PuzzleController game = app.game;
		int[] solution = new PuzzleGenerator ().generate (app.gridSize, app.lastGridSize, game.puzzleId).values;
		int cells = solution.length;
		for (int i = 0; i < cells && game.state == 1; i++)
		{
			key (javax.microedition.lcdui.Canvas.KEY_NUM0 + solution[app.commandScreen.cursor]);
			if (game.state == 1)
				key (javax.microedition.lcdui.Canvas.KEY_POUND);
		}
	}
}
