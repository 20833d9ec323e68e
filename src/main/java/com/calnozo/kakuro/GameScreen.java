package com.calnozo.kakuro;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Abstract superclass of an application screen shown on the GameCanvas.
 */
abstract class GameScreen {
	protected XnX game;
	protected Display display;
	protected GameCanvas canvas;
	protected boolean showCommands;
	protected int textColor;

	GameScreen(XnX game) {
		this.game = game;
	}

	/**
	 * attach must run before repaint, flushRepaints or show, because canvas stays null until
	 * then.
	 */
	boolean attach() {
		display = game.display;
		canvas = game.gameCanvas;
		return true;
	}
	
	public void repaint() {
		canvas.repaint();
	}

	public void flushRepaints() {
		canvas.serviceRepaints();
	}

	abstract void handleKeyCode(int keyCode, int eventType);
	abstract void handleCommand(int command);
	abstract void paint(Graphics g);

	/** Hands this screen's text colour, showCommands flag and itself to the canvas, which shows it. */
	public void show() {
		canvas.setTextColor(textColor);
		canvas.setShowCommands(showCommands);
		canvas.setScreen(this);
	}

}
