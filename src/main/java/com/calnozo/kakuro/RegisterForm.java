/*
 * Form where the user enters a name and a registration code. Register normalizes the name,
 * requires at least 6 characters, and accepts the code only if decodeCode can parse it. It then
 * saves and shows a thank-you note. Pairing the code with the name happens in checkRegistration,
 * which Util.loadGame calls when saved data is read, so registration takes effect only after a
 * restart. Later saves the settings and returns to the start screen.
 */
package com.calnozo.kakuro;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

class RegisterForm extends Form implements CommandListener
{
	XnX app;

	RegisterForm (XnX app)
	{
		super ("Reg. details");
		this.app = app;
		
		append (new TextField ("User name: ", app.userName, 30, 0));
		append (new TextField ("Code: ", app.registrationCode, 12, 0));
		append (new StringItem (null, "The product can be purchased from:\nwww. handango. com\nsoftwaremarket. nokia. com"));
		
		addCommand (new Command ("Later", Command.CANCEL, 0));
		addCommand (new Command ("Register", Command.OK, 1));
		setCommandListener (this);
	}

	public void show ()
	{
		app.display.setCurrent (this);
	}

	public void commandAction (Command command, Displayable screen)
	{
		String error = null;
		
		// Priority 1 identifies Register; every other command, Later included, goes to the else
		// branch.
		if (command.getPriority() == 1)
		{
			// read user name
			String text = normalize (((TextField) get (0)).getString().trim());
			
			if (text.length () < 6)
				error = "User name is too short";
			else
			{
				// The name is stored before the code is checked, so it stays set even when the
				// code is rejected.
				app.userName = text;
				
				// read reg. code
				text = ((TextField) get (1)).getString().trim().toUpperCase();
				
				// Only the length, the alphabet and the two checksums are verified here, not
				// whether the code matches the name.
				if (decodeCode (text) != null)
				{
					app.registrationCode = text;
					Util.saveGame (app);
					showThanks ();
				}
				else
					error = "Invalid code";
			}
			
			if (error != null)
				Util.showMessage (app, "Error", error);			
		}
		else
		{
			Util.saveGame (app);
			app.showStart ();
		}
	}
	
	private void showThanks ()
	{
		MessageForm form = new MessageForm (app);
		form.setReturnScreen (null);
		form.showMessage (app.appName, "User name, and  registration code have been recorded." +
			"\nTo activate your registration details, you need to quit, and restart the application." +
			"\nThank you for purchasing X#X. Enjoy!");
	}

	/* Make sure the string has no sequences of two upper case letters */

	static String normalize (String line)
	{
		// Lowercases the string, then uppercases each lowercase letter that does not follow
		// another lowercase letter. Example: "jOHN smith" becomes "John Smith", and "a1b" becomes
		// "A1B".
		line = line.toLowerCase();
		int count = line.length ();
		char[] text = new char [count];
		boolean aux = false;

		for (int i = 0; i < count; i++)
		{
			char next = line.charAt (i);
			boolean current = Character.isLowerCase (next);
			
			if (current & !aux)
				next = Character.toUpperCase (next);
				
			aux = current;
			text [i] = next;
		}

		return new String (text);
	}

	/* Registration code validation. */

	static boolean checkRegistration (XnX app)
	{
		int[] aux = decodeCode (app.registrationCode);
		
		if (aux != null)
			return checkName (app.userName.toUpperCase(), aux [0], aux [1]);
		else
			return false;
	}

	// decoding the reg. code

	private static int letterValue (char c)
	{
		// Maps a 32-symbol alphabet to 5-bit values: letters in either case give 0 to 25, and
		// digits '2' to '7' give 26 to 31 ('2' is 26, '7' is 31). Anything else returns -1, which
		// makes decodeCode reject the code.
		if (c >= 'A' && c <= 'Z')
			return c - 'A';
			
		if (c >= 'a' && c <= 'z')
			return c - 'a';
			
		if (c >= '2' && c <= '7')
			return 'Z' - 'A' + 1 + c - '2';
			
		return -1;
	}

	/* Returns NULL in case of error, or the values decoded from the 8-letter and the 4-letter parts */

	static int[] decodeCode (String code)
	{
		// Exactly 12 characters are needed, so spaces or separators make the code invalid.
		if (code.length () != 12)
			return null;
			
		// split into 2 separate buffers
		char[] text8 = new char [8];
		char[] text4 = new char [4];
		short len8 = 0;
		short len4 = 0;
			
		for (short j = 0; j < 12; j++)
		{
			char c = code.charAt (j);
			
			// Positions 1, 4, 7 and 10 go to text4; the other eight go to text8 in order.
			if (j % 3 == 1)
				text4 [len4++] = c;
			else
				text8 [len8++] = c;
		}

		// every 2nd of 3 letters forms the 4-letter part; the first 3 of them carry 15 bits
		
		short dec4 = 0;
		int sum4 = 0;
		
		// Going backwards, text4[2] is shifted in first, so dec4 = v2<<10 | v1<<5 | v0. text4[3]
		// only feeds the checksum, and the four values must sum to a multiple of 32.
		for (short j = 3; j >= 0; j--)
		{
			int value = letterValue (text4 [j]); 
			
			if (value < 0)
				return null;
				
			sum4 += value;
			
			if (j < 3)
				dec4 = (short)((dec4 << 5) | value);
		}

		if ((sum4 & 0x1F) != 0) // incorrect checksum of the 4-letter part
			return null;
		
		// the remaining 8 letters; the first 7 of them carry the main value
		
		int dec8 = 0;
		int sum8 = 0;

		// The same scheme as above: text8[7] only feeds the checksum, and text8[6] is shifted in
		// first, so it ends in the highest bits of dec8.
		for (short j = 7; j >= 0; j--)
		{
			int value = letterValue (text8 [j]);
			
			if (value < 0)
				return null;
				
			sum8 += value;
			
			if (j < 7)
			{
				// bit 2 of the 7th letter is the top bit of the 4-letter value
				
				if (j == 6 && (value & 4) != 0)
				{
					// Setting bit 15 makes the short negative, so result[1] comes back
					// sign-extended as a negative int.
					dec4 = (short)(dec4 | 0x8000);
					value = value & 3;
				}
				
				dec8 = (dec8 << 5) | value;
			}
		}

		// The eight values must also sum to a multiple of 32.
		if ((sum8 & 0x1F) != 0)
			return null;
			
		int[] result = new int [2];
		result [0] = dec8;
		result [1] = dec4;
		return result;
	}

	/**
	 * Seeds java.util.Random from two 16-bit keys built from dec4, where key8 is its bitwise
	 * complement. It folds each character into a running sum, then compares that sum with dec8.
	 * Names shorter than 6 characters always fail.
	 */
	static boolean checkName (String name, int dec8, int dec4)
	{
		int len = name.length();
		
		if (len < 6)
			return false;
			
		int key8 = ((dec4 & 0xFFFF) ^ 0xFFFF) & 0xFFFF;
		int key4 = dec4;
		long seed = ((((long)key4) << 16) | key8) ^ 0x58235830;
		seed = seed << 32;
		seed |= ((((long)key8) << 16) | key4) ^ 0x30303031;
		Random random = new Random (seed);
		
		int sum = 0;
		
		for (int i = 0; i < len; i++)
		{
			char c = name.charAt (i);
			// Rotates sum left by 2 bits, adds the character, and then XORs in the next random
			// int.
			sum = ((sum << 2) | ((sum >>> 30) & 3)) + c;
			sum = sum ^ random.nextInt ();
		}
		
		return dec8 == sum;
	}
}
