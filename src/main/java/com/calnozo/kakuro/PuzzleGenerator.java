package com.calnozo.kakuro;

import java.util.Random;
import java.util.Vector;

class PuzzleGenerator {
	int width, height, cellCount;
	Random random;
	Grid grid;
	Vector pool;
	
	Grid generate(int width, int height, int seed) {
		this.width = width;
		this.height = height;
		cellCount = width*height;
		grid = new Grid(width, height);
		// The seed is copied into the high bits and kept in the low 16 bits, so the same seed
		// always yields the same puzzle. For example, seed 3 becomes 196611.
		random = new Random((((long) seed)<< 16) | seed);

		fillValues();
		carveClues();

		random = null;
		return grid;
	}

	/** Fill grid with random 1-9 values; build row/column/diagonal sums */
	private void fillValues() {
		int i, j, idx, diag, antiDiag, maxPos, sum;
		diag = antiDiag = 0;
		maxPos = height - 1;

		for (j = 0; j < height; j++)
			grid.sums[1][j] = 0;

		// idx equals i * height + j. sums[0] collects each group of height cells, and sums[1]
		// collects each offset j.
		for (i = idx = 0; i < width; i++) {
			for (sum = 0, j = 0; j < height; j++, idx++) {
				int rnd = Util.randomInt(random, 1, 10); // random digit 1..9
				grid.values[idx] = rnd;
				sum += rnd;
				grid.sums[1][j] += rnd;
				if (i == j)
					diag += rnd;
				if (i + j == maxPos)
					antiDiag += rnd;
			}
			grid.sums[0][i] = sum;
		}
		grid.sums[2][0] = diag;
		grid.sums[2][1] = antiDiag;
	}
	
	/**
	 * Picks the revealed cells, one per row and column: first one on the main
	 * diagonal, then one on a multiple of height - 1, then the rest at random.
	 */
	private void carveClues() {
		int i, remaining, step, pos, idx, diagStep, diagLen;
		int[] selPool;
		Integer v;

		pool = new Vector(cellCount);

		for (i = 0; i < cellCount; i++) {
			grid.revealed[i] = false;

			// Each cell enters the pool (height - 1) >> 1 times: twice for height 5, once for
			// height 3 or 4, and not at all for height 2 or less.
			for (diagStep = (height - 1)>>1; --diagStep >= 0;)
				pool.addElement(new Integer(i));
		}
		// Cells are stored as column * height + row, so a step of height + 1 walks the main
		// diagonal: 0, h+1, 2(h+1) and so on.
		step = 1 + height;
		pos = step*Util.randomInt(random, 0, width);
		revealCell(pos);
		if (height < 6)
			for (i = 0; i < cellCount; i += step)
				pool.removeElement(new Integer(i));
		diagStep = height - 1;
		idx = pool.size();
		selPool = new int[idx];
		// Cell (c+1)(height-1) is the anti-diagonal cell of column c. The filter keeps those
		// cells, plus cell 0 if it is still in the pool.
		for (diagLen = i = 0; i < idx; i++)
			if (0 == ((v = (Integer) pool.elementAt(i)).intValue() % diagStep))
				selPool[diagLen++] = v.intValue();
		// With no such cell left (possible on a 3 by 3 board), the random picks below place it.
		v = null;
		if (diagLen > 0)
			revealCell(selPool[Util.randomInt(random, 0, diagLen)]);
		if (height < 6)
			for (i = diagStep; i < cellCount; i += diagStep)
				pool.removeElement(new Integer(i));
		// Each reveal removes every copy of the chosen cell, so the pool shrinks and the loop
		// ends.
		while (0 < (remaining = pool.size()))
			revealCell(
				((Integer) pool.elementAt(Util.randomInt(random, 0, remaining)))
					.intValue());
		pool = null;
	}

	/** Reveals a cell and removes it and the cells of its row and column from the pool. */
	private void revealCell(int pos) {
		int colStart, rowStart, rowEnd;
		grid.revealed[pos] = true;
		Integer v = new Integer(pos);
		for (; pool.removeElement(v););
		for (colStart = pos % height; colStart < cellCount; colStart += height)
			if (colStart != pos)
				for (; pool.removeElement(new Integer(colStart)););
		pos -= pos % height;
		for (rowStart = pos, rowEnd = rowStart + height; rowStart < rowEnd;
			rowStart++)
			for (; pool.removeElement(new Integer(rowStart)););
	}

}
