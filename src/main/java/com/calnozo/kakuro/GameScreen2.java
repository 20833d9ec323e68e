/*
 * Base for option screens shown as an implicit List, with one row per ChoiceOption showing its
 * describe() text. Commands are dispatched by priority: 0 and 21 advance the selected option, 22
 * steps it back and 1 calls onBack, and the row text is rewritten after each change.
 */
package com.calnozo.kakuro;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

abstract class GameScreen2 implements CommandListener {
	protected XnX game;
	protected List list;
	protected Vector options;
	protected Vector commands;
	protected String title;

	GameScreen2(XnX game, String title) {
		this.game = game;
		this.title = title;
		options = new Vector();
		commands = new Vector();
	}

	public void addOption(ChoiceOption option) {
		options.addElement(option);
	}

	public void addCommand(Command command) {
		commands.addElement(command);
	}

	public void show() {
		// Row n is options element n, so list positions serve as option indices. show must run
		// before setIndex or moveSelection, which write to list.
		list = new List(title, List.IMPLICIT);
		int count = options.size();
		for (int n = 0; n < count; n++) {
			ChoiceOption option = (ChoiceOption) options.elementAt(n);
			list.append(option.describe(), null);
		}
		count = commands.size();
		for (int n = 0; n < count; n++) {
			Command command = (Command) commands.elementAt(n);
			list.addCommand(command);
		}
		list.setCommandListener(this);
		game.display.setCurrent(list);
	}

	public void commandAction(Command command, Displayable displayable) {
		switch (command.getPriority()) {
		case 0:
		case 21:
			// increment selection
			moveSelection((List) displayable, 1);
			break;
		case 1:
			// return to parent
			onBack();
			break;
		case 22:
			// decrement selection
			moveSelection((List) displayable, -1);
			break;
		}
	}

	protected void moveSelection(List list, int diff) {
		int index = list.getSelectedIndex();
		ChoiceOption option = (ChoiceOption) options.elementAt(index);
		// The selected row must exist; getSelectedIndex returns -1 on an empty list.
		option.advance(diff);
		list.set(index, option.describe(), null);
	}

	protected abstract void onBack();

	protected int getIndex(int itemIndex) {
		ChoiceOption option = (ChoiceOption) options.elementAt(itemIndex);
		return option.index;
	}

	protected void setIndex(int itemIndex, int index) {
		ChoiceOption option = (ChoiceOption) options.elementAt(itemIndex);
		option.index = index;
		list.set(itemIndex, option.describe(), null);
	}
}
