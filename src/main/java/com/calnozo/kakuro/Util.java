package com.calnozo.kakuro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

class Util
{
	/**
	 * Return a random code from 1 to 999999.
	 */

	static int randomCode ()
	{
		// Same range that PuzzleCodeBox accepts.
		return randomInt (new Random (), 1, 1000000);
	}

	/**
	 * Return a random value from MIN (inclusive) to MAX (exclusive).
	 */

	static int randomInt (Random random, int min, int max)
	{
		// Scales the unsigned 32-bit value into [min, max); max must exceed min. For (1, 1000000),
		// nextInt() == -1 gives 4294967295 * 999999 / 2^32 + 1 = 999999.
		return (int)(((random.nextInt () & 0xFFFFFFFFL) * (max - min)) / 0x100000000L + min);
	}

	/**
	 * Show an alert message.
	 */

	static void showMessage (XnX app, String title, String text)
	{
		new MessageForm (app).showMessageFor (title, text, 5376L);
	}

	/**
	 * Display error and continue in the same state.
	 */

	static void showError (XnX app, String text)
	{
		MessageForm form = new MessageForm (app);
		form.setReturnScreen (null);
		form.showMessage ("Error", text);
	}

	/**
	 * Show info.
	 */

	static void showInfo (XnX app, String title, String message)
	{
		new MessageForm (app).showMessage (title, message);
	}

	/**
	 * Date-to-text conversion.
	 */

	static String formatDate (long time)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime (new Date (time));
		// The year uses two digits, so 2005 shows as "05". MONTH is 0-based, indexing monthNames.
		int year = calendar.get (Calendar.YEAR) % 100;
        String text = (year < 10 ? "0" : "") + String.valueOf (year);
		return String.valueOf (calendar.get (Calendar.DATE)) + "-" + 
			GameConstants.monthNames [calendar.get (Calendar.MONTH)] + "-" + text;
	}

	/**
	 * Time-to-text conversion.
	 */

	static String formatTime (int secondsTotal)
	{
		// Hours appear only when nonzero, unpadded: 3725 gives "1:02:05" and 65 gives "01:05".
		String text = "";
		int minutesTotal = secondsTotal / 60;
		int seconds = secondsTotal % 60;
		int hours = minutesTotal / 60;
		int minutes = minutesTotal % 60;

		if (hours > 0)
			text += String.valueOf (hours) + ':';

		text += padNumber (minutes, '0') + ':' + padNumber (seconds, '0');
		return text;
	}

	static String padNumber (int number, char padding)
	{
		String text = String.valueOf (number);
		return number < 10 ? padding + text : text;
	}

	/**
	 * Save current state of the application to a persistent storage.
	 */

	static void saveGame (XnX app)
	{
		RecordStore file = null;

		try
		{
			// Records in "xnxdb": 1 settings, 2 name and code, 3 controller state, 4 board.
			file = RecordStore.openRecordStore ("xnxdb", true);
			byte[] data = app.serializeSettings ();
			writeRecord (file, 1, data);

			// Name and code are joined by a zero character and every byte is XORed with 0x66.
			// loadGame applies the same XOR and splits at the zero.
			data = (app.userName + '\0' + app.registrationCode).getBytes ();
			
			for (int i = 0, n = data.length; i < n; i++)
				data[i] = (byte) ((int) data[i] ^ 0x66);
				
			writeRecord (file, 2, data);
			file.closeRecordStore ();
		}
		catch (Exception exc)
		{
			// ignored on purpose
			close (file);
		}
	}

	/**
	 * Save current top results.
	 */

	static void saveScores (XnX app)
	{
		RecordStore file = null;

		try
		{
			file = RecordStore.openRecordStore ("xnxsc", true);

			if (file == null)
				return;

			ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
			DataOutputStream out = new DataOutputStream (bytes);
			int count = app.scoreCount;
			out.writeByte ((byte) app.gridSize);
			out.writeByte ((byte) count);
			out.writeInt (0); // reserved

			for (int i = 0; i < count; i++)
			{
				ScoreEntry score = app.scores [i];
				out.writeInt (score.score);
				out.writeInt (0); // reserved
				out.writeLong (score.date);
			}

			// Each grid size has its own record: size 3 uses record 1, size 4 record 2.
			writeRecord (file, app.gridSize - 2, bytes.toByteArray ());
			file.closeRecordStore ();
		}
		catch (Exception exc)
		{
			// ignored on purpose
			close (file);
		}
	}

	/**
	 * Save game state.
	 */

	static void saveState (PuzzleController controller)
	{
		RecordStore file = null;

		try
		{
			file = RecordStore.openRecordStore ("xnxdb", true);
			writeRecord (file, 3, controller.serialize ());
			// In state 0 the board is written as null.
			writeRecord (file, 4, Grid.toBytes (controller.state == PuzzleController.GS_NONE ? null
				: controller.board));
			file.closeRecordStore ();
		}
		catch (Exception exc)
		{
			// ignored on purpose
			close (file);
		}
	}

	/**
	 * Write a record, adding empty records until the id exists.
	 */

	static void writeRecord (RecordStore file, int recordId, byte[] data) throws RecordStoreException
	{
		// Record ids are issued in sequence, so empty records are added until recordId exists.
		// setRecord then replaces its contents.
		while (file.getNextRecordID () <= recordId)
			file.addRecord (null, 0, 0);
		
		file.setRecord (recordId, data, 0, data.length);
	}

	/**
	 * Close a record store that an exception left open.
	 */

	static void close (RecordStore file)
	{
		try
		{
			if (file != null)
				file.closeRecordStore ();
		}
		catch (Exception exc)
		{
			// ignored on purpose
		}
	}

	/**
	 * Load saved game settings.
	 * @return
	 *    Boolean TRUE if the saved data was read, else FALSE.
	 */

	static boolean loadGame (XnX app)
	{
		RecordStore file = null;
		boolean success = false;

		try
		{
			// With no store, RecordStoreNotFoundException leaves the defaults and success false.
			file = RecordStore.openRecordStore ("xnxdb", false);

			if (file == null)
				return false;

			byte[] data;
			data = file.getRecord (1);
			app.restoreSettings (data);

			data = file.getRecord (2);
			
			if (data != null)
			{
				int len = data.length;
				int sepIndex = -1;
				
				for (int i = 0; i < len; i++)
				{
					data [i] = (byte) ((int) data [i] ^ 0x66);
					
					// The last zero byte is taken as the separator. Without one, name and code
					// keep their defaults.
					if (data [i] == '\0')
						sepIndex = i;
				}
				
				if (sepIndex >= 0)
				{
					app.userName = new String (data, 0, sepIndex);
					sepIndex++; // skip separator
					app.registrationCode = new String (data, sepIndex, len - sepIndex);
				}
			}
			
			file.closeRecordStore ();
			success = true;
		}
		catch (RecordStoreNotFoundException exc)
		{
			// ignore on purpose
		}
		catch (Exception exc)
		{
			// ignored on purpose
			close (file);
		}

		// Runs even when loading fails. An empty code fails decodeCode, so registered becomes
		// false.
		app.registered = RegisterForm.checkRegistration (app);
		return success;
	}

	/**
	 * Load saved scores.
	 */

	static void loadScores (XnX app)
	{
		RecordStore file = null;
		DataInputStream in = null;
		byte[] data = null;
		byte count = 0;

		try
		{
			file = RecordStore.openRecordStore ("xnxsc", false);

			if (file != null)
			{
				data = file.getRecord (app.gridSize - 2);
				file.closeRecordStore ();
			}

			if (data != null)
			{
				in = new DataInputStream (new ByteArrayInputStream (data));
				
				// A size byte that differs from gridSize leaves count at 0, giving an empty table.
				if (in.readByte() == app.gridSize) // grid size check
				{
					count = in.readByte ();
					in.readInt (); // reserved
				}
			}
		}
		catch (Exception exc)
		{
			// ignore
			close (file);
		}

		int i = 0;
		app.scoreCount = 0;
		
		try
		{
			// When count is 0 the stream may be null, but the loop never reads from it.
			while (i < count)
			{
				ScoreEntry score = new ScoreEntry ();
				app.scores [i++] = score;
				score.score = in.readInt ();
				in.readInt (); // reserved
				score.date = in.readLong ();
			}
		}
		catch (Exception exc)
		{
			// read failed: the counter includes the entry being read
		}

		app.scoreCount = i;
		
		// Slots past scoreCount are set to null so entries from another grid size do not remain.
		for(int j = i, size = app.scores.length; j < size; j++)
			app.scores [j] = null;
	}

	/**
	 * Load game.
	 */

	static boolean loadState (PuzzleController controller)
	{
		RecordStore file = null;
		
		try
		{
			file = RecordStore.openRecordStore ("xnxdb", false);
			boolean status = controller.restoreState (file.getRecord (3));

			// The board is read only when the controller state was restored.
			if (status)			
				controller.board = Grid.fromBytes (file.getRecord (4));
			
			file.closeRecordStore ();
			return status;
		}
		catch (Exception exc)
		{
			// state loading failed: ignored on purpose
			close (file);
		}

		return false;
	}
}
