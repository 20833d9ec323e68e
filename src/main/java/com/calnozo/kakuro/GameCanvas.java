/*
 * Hosts the active GameScreen on one full-screen canvas, passing painting and keys to it and
 * drawing soft key labels along the bottom. Screens register commands through clearCommands and
 * addCommand. The left soft key runs the only menu command or opens a List of them, and the right
 * soft key runs the type 0 command; both paths end in screen.handleCommand with the command's
 * priority.
 */
package com.calnozo.kakuro;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * Full-screen canvas that draws its own soft key labels. A screen's command type is carried as the
 * command priority and handed back to handleCommand.
 */
class GameCanvas extends FullCanvas implements CommandListener {
	GameScreen screen;
	private XnX game;
	private Display display;
	private Vector menuCommands;
	private Command rightCommand;
	private List commandList;
	private Font font;
	/**
	 * Set by screens; when false, no labels are drawn.
	 */
	private boolean showCommands;
	private int lineHeight;
	private int textColor;

	GameCanvas(XnX midlet) {
		game = midlet;
		screen = null;
		menuCommands = new Vector();
		rightCommand = null;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = font.getHeight() + 1;
	}

	void clearCommands() {
		menuCommands.removeAllElements();
		rightCommand = null;
	}

	// called by GameScreen to add commands
	void addCommand(int type, String text) {
		// Only one type 0 command is kept, so a later one replaces it; other types are appended in
		// call order, which becomes the menu order.
		if (type == 0) {
			rightCommand = new Command(text, Command.CANCEL, type);
		} else {
			Command command = new Command(text, Command.SCREEN, type);
			menuCommands.addElement(command);
		}
	}

	void setTextColor(int color) {
		textColor = color;
	}

	// called when screen is changed
	void setScreen(GameScreen activeScreen) {
		screen = activeScreen;
		// setScreen must run before the menu is used, since showCommandList and commandAction
		// switch views through this Display.
		display = game.display;
		display.setCurrent(this);
		repaint();
	}

	void setShowCommands(boolean value) {
		showCommands = value;
	}

	private void runCommand(Command command) {
		if (command != null) {
			screen.handleCommand(command.getPriority());
		}
	}

	/**
	 * The list is rebuilt each time it opens and its row n is menuCommands element n, so the
	 * commands must not change while it is shown. Its Back command runs nothing and only returns
	 * to the canvas.
	 */
	private void showCommandList() {
		commandList = new List(game.appName, List.IMPLICIT);
		Command cmd = new Command("Back", Command.BACK, 0);
		commandList.addCommand(cmd);
		int count = menuCommands.size();
		for (int i = 0; i < count; i++) {
			cmd = (Command) menuCommands.elementAt(i);
			commandList.append(cmd.getLabel(), null);
		}
		commandList.setCommandListener(this);
		display.setCurrent(commandList);
	}

	public void paint(Graphics g) {
		screen.paint(g);
		if (showCommands) {
			drawCommands(g);
		}
	}

	private void drawCommands(Graphics g) {
		String text = null;
		int count = menuCommands.size();
		g.setColor(textColor);
		g.setFont(font);
		if (count == 1) {
			text = ((Command) menuCommands.elementAt(0)).getLabel();
		} else if (count > 1) {
			text = "Menu";
		}
		// Labels sit on the bottom line: the single command or Menu on the left, the type 0 label
		// on the right.
		int y = game.height - lineHeight;
		if (text != null) {
			g.drawString(text, 0, y, Graphics.TOP | Graphics.LEFT);
		}
		if (rightCommand != null) {
			text = rightCommand.getLabel();
			g.drawString(text, game.width, y, Graphics.TOP | Graphics.RIGHT);
		}
	}

	public void keyPressed(int key) {
		// left soft key
		if (key == -6) {
			int count = menuCommands.size();
			if (count == 1) {
				runCommand((Command) menuCommands.elementAt(0));
			} else if (count > 1) {
				// switch to the command list
				showCommandList();
			}
		} else if (key == -7) {
			// right soft key
			runCommand(rightCommand);
		} else {
			screen.handleKeyCode(key, 0);
		}
	}

	/**
	 * Repeats go straight to the screen with event type 1, so soft keys are not repeated.
	 */
	public void keyRepeated(int key) {
		screen.handleKeyCode(key, 1);
	}

	// handling menu screen commands.
	public void commandAction(Command c, Displayable d) {
		// Every list command first returns to the canvas, and only a row selection then runs a
		// command.
		display.setCurrent(this);
		if (c == List.SELECT_COMMAND) {
			int index = commandList.getSelectedIndex();
			Command command = (Command) menuCommands.elementAt(index);
			runCommand(command);
		}
	}

}
