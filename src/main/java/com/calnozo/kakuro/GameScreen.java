package com.calnozo.kakuro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Abstract superclass of an application screen shown on the GameCanvas.
 */
abstract class GameScreen {
	protected XnX game;
	protected Display display;
	protected GameCanvas canvas;
	protected boolean active;
	protected int screenId;

	GameScreen(XnX game) {
		this.game = game;
	}

	/**
	 * attach must run before repaint2, flushRepaints or detach, because canvas stays null until
	 * then.
	 */
	boolean attach() {
		display = game.display;
		canvas = game.gameCanvas;
		return true;
	}
	
	public void repaint2() {
		((Canvas) canvas).repaint();
	}

	public void flushRepaints() {
		((Canvas) canvas).serviceRepaints();
	}

	abstract void handlePointer(int x, int y);
	abstract void handleKey(int action);
	abstract void paint(Graphics g);

	/** Hands this screen's id, active flag and itself to the canvas. */
	public void detach() {
		canvas.setTextColor(screenId);
		canvas.setShowCommands(active);
		canvas.setScreen(this);
	}

}
