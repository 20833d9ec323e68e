/*
 * Draws and drives the puzzle screen: a grid of value cells with a sum column and a hint column to
 * its right, a header row for the puzzle label and status image, and a row of column sums with
 * their hints and the timer below. attach loads the images and finds the largest square grid the
 * screen can hold. initBoard sizes the layout for the chosen grid, and setMode then fixes the
 * cursor geometry and soft key commands for each controller state. Key presses move a
 * one-dimensional cursor over that geometry or change cells through the controller, and paint
 * redraws everything from the controller's board.
 */
package com.calnozo.kakuro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class CommandPanel extends GameScreen {

	/**
	 * Indexed by cell value 1-10; slot 0 stays null so a zero value draws nothing. The largest of
	 * these images sets cellWidth and cellHeight.
	 */
	private Image[] hiddenCells;
	private Image[] revealedCells;
	/**
	 * Only slots 0-10 exist, here and in cornerSumImages, so any text drawn with these arrays may
	 * hold only digits and spaces.
	 */
	private Image[] sumImages;
	private Image[] cornerSumImages;
	/**
	 * Slots 0-9 hold digit glyphs, 10 the glyph drawText uses for a space, and 11-14 the glyphs it
	 * picks for '-', '+', ':' and '/'.
	 */
	private Image[] digits;
	private Image[] digitMasks;
	private Image highlight;
	private Image diagonal;
	private Image statusImage; // solved or expired image, or null
	private Image customImage;
	private Image enterImage;
	private Image expiredImage;
	private Image solvedImage;

	private int cellWidth; // width of cell images
	private int cellHeight; // height of cell images
	private int centerOffsetX; // offset of a centred cell image
	private int sumOffsetY; // vertical offset of sum digits
	private int textOffsetX; // horizontal offset of sum digits
	private int valueOffsetX; // horizontal offset of value digits
	private int textOffsetY; // vertical offset of value digits
	private int digitWidth; // width of digit images
	private int digitHeight; // height of digit images

	private int lineColor;

	private int cellSize; // width of a column
	private int rowHeight; // height of a row
	private int lastRowHeight; // height of the last row
	private int boardX; // left of the grid, horizontally centred
	private int boardY; // top of the grid, vertically centred
	private int totalHeight; // total height of the grid block
	private int totalWidth; // total width of the grid block
	private int rows; // number of rows
	private int cols; // number of columns
	private int cellCount; // number of cell squares (= rows * cols)

	private int extraRows; // rows + 1 or rows
	private int stride; // (cols + 1) or (cols)
	private int navTotal; // number of elements that can be navigated
	private int navSize; // number of positions the cursor cycles through
	private int defaultCommand;

	/**
	 * -1 means no selection. In play it equals the board cell index; in edit it counts rows of
	 * stride cols + 1, which include the sum positions.
	 */
	int cursor; // index of 1d array of cursor position.

	String message; // title shown while processing
	int combinations; // shown while processing
	int solutionCount; // shown while processing

	private PuzzleController controller;

	/**
	 * Recolor tables handed to the loader per image family; the same "digits" image is loaded once
	 * with digitRecolor and once with digitMaskRecolor to give two glyph sets.
	 */
	private static final int[][] revealedRecolor = { { 0xffff, 0x400000 } };
	private static final int[][] sumRecolor = { { 0x700000, 0 },
			{ 0xffff, 0 } };
	private static final int[][] cornerRecolor = { { 0x700000, 0x700070 },
			{ 0xffff, 0x400040 } };
	private static final int[][] hiddenRecolor = { { 0x700000, 0x70 },
			{ 0xffff, 0xffffff } };
	private static final int[][] digitRecolor = { { 0x7000, 0x6000 } };
	private static final int[][] digitMaskRecolor = { { 0x7000, 0 } };

	CommandPanel(XnX game) {
		super(game);
	}

	/**
	 * Probes square grids from 3x3 upward with fitsLayout, records the largest that fits as the
	 * game's maximum and lowers the stored grid sizes to it. Returns false if an image is missing
	 * or not even 3x3 fits.
	 */
	boolean attach() {
		if (!super.attach()) {// sets game dimensions
			return false;
		}
		showCommands = (super.game.height > 80);
		textColor = 0xffff00;
		lineColor = (super.game.colorDisplay) ? 0x80c0c0 : 0x7f7f7f;
		if (!loadImages()) {
			return false;
		}
		// determine rowSize
		int rows = 3;
		// Stops at the first size that fails or at 12, which is never probed. For example, if 3
		// through 7 fit and 8 fails, rows ends at 8 and the maximum becomes 7; if all sizes up to
		// 11 fit, the maximum is 11.
		while ((rows < 12) && fitsLayout(rows, rows)) {
			rows += 1;
		}
		if (rows <= 3) {
			Util.showError(super.game, "Screen size is insufficient");
			return false;
		}
		rows -= 1;
		super.game.maxSize = rows;
		super.game.gridSize = Math.min(super.game.gridSize, rows);
		super.game.lastGridSize = Math.min(super.game.lastGridSize, rows);
		// The layout fields now hold whatever the last probe left, so initBoard must run
		// fitsLayout again for the real grid before anything is painted.
		return true;
	}

	/**
	 * Takes rows from gridSize and cols from lastGridSize, clears the cursor and recomputes every
	 * layout field. It returns false when that grid does not fit, and setMode relies on the rows,
	 * cols and cellCount set here.
	 */
	boolean initBoard() {
		controller = super.game.game;
		rows = super.game.gridSize;
		cols = super.game.lastGridSize;
		cellCount = rows * cols;
		cursor = -1;
		return fitsLayout(rows, cols);
	}

	// init all images - with recolored versions for sums etc.
	boolean loadImages() {
		PngImageLoader loader = new PngImageLoader();
		hiddenCells = new Image[11];
		revealedCells = new Image[11];
		sumImages = new Image[11];
		cornerSumImages = new Image[11];
		highlight = loader.loadRecoloredImage("highlight",
				null);
		diagonal = loader.loadRecoloredImage("diagonal", null);
		enterImage = loader.loadImage("txtenter");
		customImage = loader.loadImage("txtcustom");
		solvedImage = loader.loadImage("txtsolved");
		expiredImage = loader.loadImage("txtexpired");
		if (highlight == null || diagonal == null || enterImage == null
				|| customImage == null || solvedImage == null
				|| expiredImage == null) {
			return false;
		}
		// load images for values, numbers
		int offset = "smpcl".length();
		// offset is 5, so both glyph arrays get 15 slots: ten digits plus five symbols.
		digits = new Image[10 + offset];
		digitMasks = new Image[10 + offset];
		cellWidth = 0;
		cellHeight = 0;
		digitWidth = 0;
		digitHeight = 0;
		// Eleven passes: n 0-9 use the digit as the image suffix and n 10 uses "s", and each pass
		// fills slot n of the sum, corner, cell and glyph arrays.
		for (int n = 0; n < 10 + 1; n++) {
			String text = (n >= 10) ? "s" : String
					.valueOf(n);
			String code = "digitb" + text;
			Image img = loader.loadRecoloredImage(code, sumRecolor);
			sumImages[n] = img;
			img = loader.loadRecoloredImage(null, cornerRecolor);
			cornerSumImages[n] = img;
			// Cell images exist only for values 1-10, and their maximum size feeds fitsLayout's
			// row height and column width.
			if (n > 0) {
				img = loader.loadRecoloredImage(null, hiddenRecolor);
				if (img == null) {
					return false;
				}
				cellWidth = Math.max(cellWidth, img.getWidth());
				cellHeight = Math.max(cellHeight, img.getHeight());
				hiddenCells[n] = img;
				img = loader.loadRecoloredImage(null, revealedRecolor);
				if (img == null) {
					return false;
				}
				revealedCells[n] = img;
			} else {
				hiddenCells[n] = null;
				revealedCells[n] = null;
			}
			code = "digits" + text;
			img = loader.loadRecoloredImage(code, digitRecolor);
			if (img == null) {
				return false;
			}
			digits[n] = img;
			digitWidth = Math.max(digitWidth, img.getWidth());
			digitHeight = Math.max(digitHeight, img.getHeight());
			// digits are used for hint values, and digitMasks for the puzzle number and the timer.
			img = loader.loadRecoloredImage(code, digitMaskRecolor);
			if (img == null) {
				return false;
			}
			digitMasks[n] = img;
		}
		// Starts at 1 because slot 10 was filled by the loop above; characters 1-4 of the key
		// string fill slots 11-14.
		for (int n = 1; n < offset; n++) {
			char ch = "smpcl".charAt(n);
			String code = "digits" + ch;
			Image img = loader.loadRecoloredImage(code, null);
			if (img == null) {
				return false;
			}
			digits[n + 10] = img;
			img = loader.loadRecoloredImage(null, null);
			digitMasks[n + 10] = img;
		}
		return true;
	}

	/**
	 * Sets every layout field for a rows x cols grid, even when it returns false. The height is
	 * rows + 2 full rows (header, grid rows, sum row) plus a shorter last band of digit height.
	 * The width is cols + 2 columns (grid, sum and hint) plus one pixel.
	 */
	private boolean fitsLayout(int rows, int cols) {
		// calculate row heights
		sumOffsetY = 2;
		int rowOffset = 3; // adjusts row heights
		// Tries a padding of 3, then 1. Example: cellHeight 12, digitHeight 8 and 5 rows give 15*7
		// + 11 + 2 = 118 at padding 3; on a 110-pixel screen it falls back to 13*7 + 9 + 1 = 101.
		while (rowOffset >= 1) {
			rowHeight = cellHeight + rowOffset;
			lastRowHeight = digitHeight + rowOffset;
			totalHeight = rowHeight * (rows + 2) + lastRowHeight
					+ Math.min(rowOffset, 2);
			if (totalHeight <= super.game.height) {
				break;
			}
			rowOffset -= 2;
		}
		if (totalHeight > super.game.height) {
			return false;
		}
		// calculate column widths
		int minCellWidth = cellWidth * 2 + 1;
		// A column must fit either two cell-image widths or three value digits, each with 1-pixel
		// gaps, plus 6 pixels of border.
		int minValueWidth = digitWidth * 3 + 2;
		cellSize = 6 + Math.max(minCellWidth, minValueWidth);
		int borderSpace = 6;
		// Shrinks columns by 2 pixels at most twice. Example: cellWidth 10 and digitWidth 6 give
		// max(21, 20) + 6 = 27, so 5 columns need 27*7 + 1 = 190 pixels; a 176-pixel screen then
		// tries 25, giving 176, which fits.
		while (borderSpace >= 2) {
			totalWidth = cellSize * (cols + 2) + 1;
			if (totalWidth <= super.game.width) {
				break;
			}
			cellSize -= 2;
			borderSpace -= 2;
		}
		if (totalWidth > super.game.width) {
			return false;
		}
		// Each offset centres its content by halving the spare space, plus one pixel to clear the
		// grid line.
		textOffsetY = ((rowHeight - digitHeight) >> 1) + 1;
		centerOffsetX = ((cellSize - cellWidth) >> 1) + 1;
		textOffsetX = ((cellSize - minCellWidth) >> 1) + 1;
		valueOffsetX = ((cellSize - minValueWidth) >> 1) + 1;
		boardX = (super.game.width - totalWidth) / 2;
		boardY = (super.game.height - totalHeight) / 2;
		return true;
	}

	// steps the cursor until a selectable position is reached
	void moveCursor(int direction) {
		int increment = (direction > 0) ? 1 : -1;
		int index = cursor;
		for (;;) {
			// Adding navSize keeps the sum non-negative for steps up to navSize, so moves wrap. In
			// a 4x4 play grid, moving up (-4) from cell 1 gives (1 + 16 - 4) % 16 = 13, and a
			// start from -1 with step 1 gives 0.
			index = (index + navSize + direction) % navSize;
			// In play only unrevealed cells can hold the cursor; otherwise any position except the
			// empty type 4 squares can, and the same step repeats to hop over the rest. In a 4x4
			// edit grid (stride 5, navSize 30), moving down from 18 lands on 23, a column sum;
			// moving down again skips 28 and wraps to 3.
			if (controller.state == PuzzleController.GS_PLAY) {
				if (!controller.board.revealed[index]) {
					break;
				}
			} else if (cellKind(index)[0] != 4) {
				break;
			}
		}
		cursor = index;
		canvas.repaint();
	}

	void adjustCell(int direction) {
		controller.changeCell(cursor, direction);
	}

	// maps a cursor position to { type, index }
	int[] cellKind(int cell) {
		// Types are 0 row sum, 1 column sum, 2 corner sum, 3 value cell and 4 empty. With stride
		// cols + 1 the last column holds row sums, row rows holds column sums and corner 0, and
		// row rows + 1 holds only corner 1. With stride cols every index is a value cell.
		int row = cell / stride;
		int col = cell % stride;
		int type = 0, index = 0;
		if (row < rows) {
			if (col < cols) {
				// value
				type = 3;
				index = row * cols + col;
			} else {
				// row sum
				type = 0;
				index = row;
			}
		} else if (row == rows) {
			if (col < cols) {
				// col sum
				type = 1;
				index = col;
			} else { // corner sq
				type = 2;
				index = 0;
			}
		} else if (col == cols) { // corner sq
			type = 2;
			index = 1;
		} else { // empty
			type = 4;
			// -10 never equals a cursor value, which is always -1 or higher.
			index = -10;
		}
		return new int[] { type, index };
	}

	// maps { type, index } to a cursor position
	int cellIndex(int aType, int aIndex) {
		// Inverts cellKind for the edit geometry. Corner 1 maps to the last column of row rows +
		// 1, even though drawCells paints it in the header row. In play the cursor is the board
		// index itself, and -10 keeps sums from ever matching it.
		if (controller.state == PuzzleController.GS_EDIT) {
			int index = -10;
			switch (aType) {
			case 0:
				index = (aIndex + 1) * stride - 1;
				break;
			case 1:
				index = rows * stride + aIndex;
				break;
			case 3:
				int row = aIndex / cols;
				int col = aIndex % cols;
				index = row * stride + col;
				break;
			default:
				index = stride * (rows + aIndex + 1) - 1;
			}
			return index;
		}
		// normal play
		return (aType == 3) ? aIndex : -10;
	}

	/**
	 * Clears to a dark background, then shows either the solver counters or the board. drawGrid's
	 * white fill would cover anything drawn before it, so the status and the cells come after it.
	 */
	synchronized void paint(Graphics g) {
		g.setColor(0x00002000);
		g.fillRect(0, 0, super.game.width, super.game.height);
		if ((controller.state == PuzzleController.GS_TESTING)
				|| (controller.state == PuzzleController.GS_CANCELED)) {
			// show counts
			drawInfo(g);
		} else {
			drawGrid(g);
			drawStatus(g);
			drawCells(g);
		}
	}

	/**
	 * Shows message at the top and the two counts as lines centred vertically; setMode zeroes the
	 * counts when testing starts.
	 */
	private void drawInfo(Graphics g) {
		Font font = Font.getDefaultFont();
		int textHeight = font.getHeight();
		g.setFont(font);
		g.setColor(0x00ffff);
		g.drawString(message, super.game.width >> 1, 2, Graphics.HCENTER
				| Graphics.TOP);
		g.setColor(0x00ffff00);
		int y = (super.game.height - 2 * textHeight - 1) >> 1;
		g.drawString("Combnatns: " + combinations, 8, y, Graphics.LEFT
				| Graphics.TOP);
		g.drawString("Solutions: " + solutionCount, 8, y + textHeight + 1,
				Graphics.LEFT | Graphics.TOP);
	}

	// draw the grid block, with solid background
	private void drawGrid(Graphics g) {
		// draw background
		g.setColor(0xffffff);
		g.fillRect(boardX - 2, boardY - 2, totalWidth + 4, totalHeight + 4);
		g.setColor(lineColor);
		// draw horizontal grid lines
		int lines = rows + 3;
		int xstart = boardX;
		int y1 = boardY;
		int xend = boardX + totalWidth - 1;
		for (int h = 0; h <= lines; h++) {
			g.drawLine(xstart, y1, xend, y1);
			if (h == 1 || h == lines - 2) {
				y1 += 1;
				g.drawLine(xstart, y1, xend, y1);
			}
			y1 += (h >= lines - 1) ? lastRowHeight : rowHeight;
		}
		// draw vertical grid lines
		lines = cols + 2;
		int x1 = boardX;
		// Interior grid lines start below the header so it forms one band. The line between the
		// sum and hint columns stops above the last band to leave room for the timer, and the
		// grid's right edge is doubled.
		for (int h = 0; h <= lines; h++) {
			int ystart = boardY;
			int yend = boardY + totalHeight - 1;
			if (h > 0 && h < lines - 2) {
				ystart += rowHeight;
			} else if (h == lines - 1) {
				yend -= lastRowHeight;
			}
			g.drawLine(x1, ystart, x1, yend);
			if (h == lines - 2) {
				x1 += 1;
				g.drawLine(x1, ystart, x1, yend);
			}
			x1 += cellSize;
		}
	}

	/**
	 * The header's left side shows the Enter label in edit, the custom label for a negative puzzle
	 * id, or otherwise the id in glyphs; the solved or expired image sits right-aligned at the
	 * grid's right edge.
	 */
	private void drawStatus(Graphics g) {
		int x = boardX + textOffsetX + 2;
		int y = boardY + textOffsetY;
		int id = controller.puzzleId;
		if (controller.state == PuzzleController.GS_EDIT) {
			// show text - "Enter"
			g.drawImage(enterImage, x, y, Graphics.TOP | Graphics.LEFT);
		} else if (id < 0) {
			g.drawImage(customImage, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			drawText(g, digitMasks, String.valueOf(id), x, y);
		}
		// status image - "solved/expired"
		if (statusImage != null) {
			x = boardX + cellSize * cols - 2;
			g.drawImage(statusImage, x, y, Graphics.TOP | Graphics.RIGHT);
		}
		// second status area contains timer
		String text = "";
		// The timer area spans the sum and hint columns of the last band. When solved it shows the
		// 1-based solution position, so solutionIndex 0 of 3 gives "1/3"; in edit it stays empty.
		if (controller.state == PuzzleController.GS_SOLVED) {
			int index = controller.solutionIndex + 1;
			text = String.valueOf(index) + '/' + controller.solutionCount();
		} else {
			if (controller.state != PuzzleController.GS_EDIT) {
				text = Util.formatTime(controller.lastElapsed);
			}
		}
		if (text.length() > 0) {
			// Centring assumes every glyph is digitWidth wide.
			int width = 2 * cellSize + 1;
			int center = boardX + cellSize * cols + ((width - text.length()
					* digitWidth) >> 1);
			y = boardY + rowHeight * (rows + 2) + textOffsetY + 1;
			drawText(g, digitMasks, text, center, y);
		}
	}

	// called after grid, status
	private void drawCells(Graphics g) {
		// The +1 skips the doubled line below the header.
		int y = boardY + rowHeight + 1;
		// horizontal sums and dig cells
		Grid grid = controller.board;
		int i = 0;
		for (int row = 0; row < rows; row++) {
			int x = boardX;
			for (int col = 0; col < cols; col++) {
				int val = grid.values[i];
				int cx = x + (cellSize >> 1) + 1;
				int cy = y + (rowHeight >> 1);
				// When the option is on, marks the main diagonal (row == col) and the
				// anti-diagonal (row + col == cols - 1); the highlight and the value are drawn
				// over it.
				if ((super.game.highlightDiagonals) && ((row == col) || (row + col) == (cols - 1))) {
					g.drawImage(diagonal, cx, cy, Graphics.VCENTER
							| Graphics.HCENTER);
				}
				if (cellIndex(3, i) == cursor) { // 3 for dig
					g.drawImage(highlight, cx, cy, Graphics.VCENTER
							| Graphics.HCENTER);
				}
				Image img;
				// grid.values must stay within 0-10; 0 picks the null slot and draws nothing.
				if (grid.revealed[i]) {
					img = revealedCells[val];
				} else {
					img = hiddenCells[val];
				}
				if (img != null) {
					g.drawImage(img, cx, cy, Graphics.VCENTER
							| Graphics.HCENTER);
				}
				i += 1;
				x = x + cellSize;
			}
			// draw row sum
			int rowSum = grid.sums[0][row];
			// After the inner loop x is the grid's right edge, so the sum goes in the first extra
			// column and its hint in the next.
			drawSum(g, sumImages, 0, row, rowSum, x + 1,
					y);
			// draw value after row sum
			rowSum = grid.currentSums[0][row];
			drawValue(g, rowSum,
					grid.sums[0][row],
					x + cellSize, y);
			y = y + rowHeight;
		}
		// Corner sum 1 is drawn in the header row, above the sum column.
		int x = boardX + cellSize * cols + 1;
		int top = boardY;
		int sum = grid.sums[2][1];
		drawSum(g, cornerSumImages, 2, 1, sum,
				x, top);
		sum = grid.currentSums[2][1];
		drawValue(g, sum,
				grid.sums[2][1],
				x + cellSize, top);
		// diagonal and column sums
		x = boardX;
		// The +2 skips both doubled lines; the column hints are shifted down by ofy so they sit
		// below their sums.
		y = boardY + rowHeight * (rows + 1) + 2;
		int ofy = (lastRowHeight + rowHeight) >> 1;
		for (int col = 0; col < cols; col++) {
			int colSum = grid.sums[1][col];
			drawSum(g, sumImages, 1, col, colSum, x,
					y);
			colSum = grid.currentSums[1][col];
			drawValue(g, colSum,
					grid.sums[1][col], x, y + ofy);
			x = x + cellSize;
		}
		// Corner sum 0 follows the column sums in the sum column, with its hint in the hint
		// column.
		int colSum = grid.sums[2][0];
		drawSum(g, cornerSumImages, 2, 0, colSum, x, y);
		colSum = grid.currentSums[2][0];
		drawValue(g, colSum,
				grid.sums[2][0], x + cellSize, y);
	}

	/**
	 * Paints the highlight at the slot's corner when the cursor is on this sum, then the sum
	 * padded by Util.padNumber.
	 */
	private void drawSum(Graphics g, Image[] images, int type,
			int index, int number, int x, int y) {
		x += textOffsetX;
		y += sumOffsetY;
		if (cellIndex(type, index) == cursor) {
			g.drawImage(highlight, x - textOffsetX + 1, y - sumOffsetY
					+ 1, Graphics.TOP | Graphics.LEFT);
		}
		drawText(g, images, Util.padNumber(number, ' '), x, y);
	}

	private void drawValue(Graphics g, int currentSum, int targetSum,
			int x, int y) {
		// hintMode 0 hides hints. 1 shows entered minus target with an explicit sign; any other
		// value shows the entered sum. Example: target 17, entered 12 gives " -5".
		if (super.game.hintMode == 0) {
			return;
		}
		String text;
		int diff = 0;
		if (super.game.hintMode == 1) {
			diff = currentSum - targetSum;
			text = String.valueOf(diff);
			if (diff > 0) {
				text = "+" + text;
			}
		} else {
			text = String.valueOf(currentSum);
		}
		// Left-pads to three characters so the hints line up; longer text is not cut.
		while (text.length() < 3) {
			text = ' ' + text;
		}
		y += textOffsetY;
		drawText(g, digits, text, x + valueOffsetX, y);
	}

	/**
	 * Draws each glyph at its own width plus a 1-pixel gap. Digits map to slots 0-9, and space,
	 * '-', '+', ':' and '/' map to slots 10-14; any other character falls back to 10, and the
	 * array must cover every slot the text reaches.
	 */
	private void drawText(Graphics g, Image[] images, String text, int x,
			int y) {
		int len = text.length();
		int diff = 0;
		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);
			int index = 0;
			if ((ch >= '0') && (ch <= '9')) {
				index = ch - '0';
			} else {
				index = " -+:/".indexOf(ch);
				if (index < 0) {
					index = 0;
				}
				index += 10;
			}
			Image img = images[index];
			g.drawImage(img, x + diff, y, Graphics.TOP | Graphics.LEFT);
			diff += img.getWidth() + 1;
		}
	}

	/**
	 * Play and edit take value and cursor keys, the solved state steps through solutions, and
	 * other states ignore keys.
	 */
	void handleKeyCode(int key, int eventType) {
		int action = canvas.getGameAction(key);
		switch (controller.state) {
		case PuzzleController.GS_PLAY:
			handleValueKey(key, action);
			break;
		case PuzzleController.GS_SOLVED:
			handleNavigation(key, action);
			break;
		case PuzzleController.GS_EDIT:
			handleValueKey(key, action);
			break;
		}
	}

	/**
	 * Game actions are checked first; only keys whose action is not LEFT, RIGHT or FIRE reach the
	 * raw checks, where -8 and * go back and # goes forward.
	 */
	void handleNavigation(int key, int action) {
		switch (action) {
		case Canvas.LEFT:
			controller.cycleSolution(-1);
			return;
		case Canvas.RIGHT:
		case Canvas.FIRE:
			controller.cycleSolution(1);
			return;
		default:
			switch (key) {
			case -8:
			case Canvas.KEY_STAR:
				controller.cycleSolution(-1);
				return;
			case Canvas.KEY_POUND:
				controller.cycleSolution(1);
				return;
			}
		}
	}

	/**
	 * Raw key codes are tested before game actions, so in keypadMode 0 a digit key always enters
	 * that digit even if the device also maps it to a direction.
	 */
	void handleValueKey(int key, int action) {
		if (super.game.keypadMode == 0) {
			switch (key) {
			case Canvas.KEY_POUND:
				moveCursor(1);
				return;
			case Canvas.KEY_STAR:
				moveCursor(-1);
				return;
			default:
				if ((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9)) {
					controller.addCellValue(cursor, key
							- Canvas.KEY_NUM0);
					return;
				}
				break; // for special key.
			}
		} else {
			switch (key) {
			case Canvas.KEY_POUND:
				adjustCell(1);
				return;
			case Canvas.KEY_STAR:
				adjustCell(-1);
				return;
			}
			// direct selection
			switch (key) {
			// Keys 2 and 8 move a row through stride, 4 and 6 one position, and 1, 3, 7 and 9
			// diagonally; moveCursor wraps and skips as usual.
			case Canvas.KEY_NUM2:
				moveCursor(-stride);
				return;
			case Canvas.KEY_NUM4:
				moveCursor(-1);
				return;
			case Canvas.KEY_NUM8:
				moveCursor(stride);
				return;
			case Canvas.KEY_NUM6:
				moveCursor(1);
				return;
			case Canvas.KEY_NUM1:
				moveCursor(-stride - 1);
				return;
			case Canvas.KEY_NUM3:
				moveCursor(-stride + 1);
				return;
			case Canvas.KEY_NUM7:
				moveCursor(stride - 1);
				return;
			case Canvas.KEY_NUM9:
				moveCursor(stride + 1);
				return;
			}
		}
		// clear key
		if (key == -8) {
			adjustCell(-1);
			return;
		}
		// Reached by keys neither mode took, such as 0 and 5 in navigation mode.
		switch (action) {
		case Canvas.UP:
			moveCursor(-stride);
			return;
		case Canvas.LEFT:
			moveCursor(-1);
			return;
		case Canvas.DOWN:
			moveCursor(stride);
			return;
		case Canvas.RIGHT:
			moveCursor(1);
			return;
		case Canvas.FIRE:
			adjustCell(1);
			return;
		}
	}

	void setMode(int state) {
		// Commands and the status image are rebuilt for every state. A type 0 command becomes the
		// right soft key and comes back as command 0, which handleCommand maps to defaultCommand.
		canvas.clearCommands();
		statusImage = null;
		switch (state) {
		case PuzzleController.GS_PLAY:
			// Play uses the bare board geometry so the cursor equals the board index; with no
			// cursor set, it lands on the first unrevealed cell from 0.
			extraRows = rows;
			stride = cols;
			navTotal = navSize = cellCount;
			defaultCommand = 14;
			canvas.addCommand(0, "Pause");
			canvas.addCommand(12, "Postpone");
			canvas.addCommand(11, "Test");
			canvas.addCommand(10, "Solve");
			canvas.addCommand(15, "Quit");
			canvas.addCommand(16, "Help");
			if (cursor < 0) {
				moveCursor(1);
			}
			break;
		case PuzzleController.GS_DONE:
			// Finished states drop the cursor so no highlight is drawn; stride and navSize keep
			// their previous values.
			cursor = -1;
			statusImage = solvedImage;
			defaultCommand = 15;
			canvas.addCommand(0, "Quit");
			if (!super.game.singleSolution) {
				canvas.addCommand(10, "More");
			}
			break;
		case PuzzleController.GS_SOLVED:
			cursor = -1;
			defaultCommand = 15;
			canvas.addCommand(0, "Quit");
			if (controller.solutionCount() > 1) {
				canvas.addCommand(21, "Next");
				canvas.addCommand(22, "Previous");
			}
			break;
		case PuzzleController.GS_TIMEOUT:
			cursor = -1;
			statusImage = expiredImage;
			defaultCommand = 15;
			canvas.addCommand(0, "Quit");
			canvas.addCommand(10, "Solve");
			break;
		case PuzzleController.GS_EDIT:
			// Edit adds a sum column and two extra rows, giving navSize = (rows + 2) * (cols + 1),
			// 30 for 4x4, while navTotal covers only the first rows + 1 rows (25).
			extraRows = rows + 1;
			stride = cols + 1;
			navTotal = cellCount + rows + cols + 1;
			navSize = navTotal + cols + 1;
			defaultCommand = 51;
			canvas.addCommand(0, "Done");
			canvas.addCommand(12, "Postpone");
			canvas.addCommand(15, "Quit");
			canvas.addCommand(16, "Help");
			break;
		case PuzzleController.GS_TESTING:
			combinations = 0;
			solutionCount = 0;
			defaultCommand = 13;
			canvas.addCommand(0, "Cancel");
			break;
		default:
			// -1 matches no case in handleCommand.
			cursor = -1;
			defaultCommand = -1;
		}
		canvas.repaint();
	}

	/**
	 * The right soft key runs the state's default: 14 showMenu in play, 15 resetGame once the game
	 * has ended, 51 checkPuzzle in edit and 13 abortSolve while testing.
	 */
	void handleCommand(int command) {
		// 0 is the right soft key
		if (command == 0) {
			command = defaultCommand;
		}
		switch (command) {
		case 10:
			controller.solvePuzzle();
			break;
		case 11:
			controller.testPuzzle();
			break;
		case 12:
			controller.returnToMenu();
			break;
		case 13:
			controller.abortSolve();
			break;
		case 14:
			controller.showMenu();
			break;
		case 15:
			controller.resetGame();
			break;
		case 16:
			// The help text follows keypadMode, matching the two key layouts in handleValueKey.
			if (super.game.keypadMode == 0) {
				Util.showInfo(super.game, "Value mode", "Arrows"
						+ " - change selection" + "\n1 to 9"
						+ " - enter digit" + "\n0"
						+ " - enter 0, or clear" + "\nFIRE"
						+ " - increase current cell value" + "\nCLEAR"
						+ " - reduce current cell value"
						+ "\n#"
						+ " - select next cell" + "\n*"
						+ " - select previous cell");
			} else {
				Util.showInfo(super.game, "Navig mode", "Arrows or 1 to 9"
						+ " - change selection (1, 3, 7, 9 to move diagonally)"
						+ "\nFIRE"
						+ " - increase current cell value"
						+ "\nCLEAR"
						+ " - reduce current cell value\n");
			}
			break;
		case 21:
			controller.cycleSolution(1);
			break;
		case 22:
			controller.cycleSolution(-1);
			break;
		case 51:
			controller.checkPuzzle();
			break;
		}
	}
}
