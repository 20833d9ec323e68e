package com.calnozo.kakuro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The puzzle grid: cell values, revealed flags, and row/column/diagonal
 * sums. Includes serialization to/from byte arrays and sum validation.
 */
class Grid {
  int width, height, cellCount;
  /** cell values */
  int[] values;
  /** revealed flags */
  boolean[] revealed;
  /**
   * sums: the puzzle's target sums; currentSums: the sums of the current
   * values. Index 0: one sum per group of height consecutive cells (width
   * entries). Index 1: one sum per cell offset within such a group (height
   * entries). Index 2: the two diagonals; 0 starts at cell 0, 1 starts at
   * cell height - 1.
   */
  int[][] sums, currentSums;

  static final byte[] EMPTY = { 0, 0 };

  /** Create grid with width and height containing a zero-valued board. */
  Grid(int width, int height) {
    this.width = width;
    this.height = height;
    cellCount = width * height;
    values = new int[cellCount];
    revealed = new boolean[cellCount];
    sums = new int[3][];
    sums[0] = new int[width];
    sums[1] = new int[height];
    sums[2] = new int[2];
    currentSums = new int[3][];
    currentSums[0] = new int[width];
    currentSums[1] = new int[height];
    currentSums[2] = new int[2];
  }

  /** Resets the contents of this grid.
   * @param sum the value with which all row/column/diagonal sums will be initialized. */
  void reset(int sum) {
    int i, j, sz;
    for (i = 0; i < cellCount; i++)
      values[i] = 0;
    for (i = 0; i < cellCount; i++)
      revealed[i] = false;
    // Only the target sums are reset. currentSums keep describing the old values until setCell,
    // setSum or a recompute runs.
    for (i = 0; i < 3; i++)
      for (j = 0, sz = currentSums[i].length; j < sz; j++)
        sums[i][j] = sum;
  }
  
  /** Masks the values by their revealed state, replacing unrevealed values with 0. 
   * @return (a modified copy of) the values array. */
  int[] getRevealedValues() {
	int[] arr = new int[cellCount];
	for (int i = 0; i < cellCount; i++)
	  arr[i] = revealed[i] ? values[i] : 0;
	return arr;
  }

  /**
   * Copies the given array into the values if the lengths are equal. Recomputes the sums.
   */
  void setValues(int[] vals) {
    int sz = values.length;
    if (sz == vals.length)
      for (int i = 0; i < sz; i++)
        values[i] = vals[i];
    recomputeSums();
  }

  void clearUnrevealed() {
	for (int i = 0, sz = revealed.length; i < sz; i++)
	  if (!revealed[i])
		values[i] = 0;
	recomputeSums();
  }
  
  /** Checks whether every sum is within theoretical limits */
  boolean hasValidRange() {
	// A line of height digits from 1 to 9 sums to between 1*height and 9*height. For height 5 that
	// is 5 to 45.
	int y, min = 1*height, max = 9*height, maxLen = 3;

	for (int i = 0; i < maxLen; i++)
	  for (int j = 0, sz = currentSums[i].length; j < sz; j++)
		if ((y = sums[i][j]) < min || y > max)
		  return false;
	return true;
  }

  /**
   * Sets one cell value and updates the current sums of the lines through it.
   */
  void setCell(int pos, int val) {
    // Cells are stored in groups of height. With height 4, pos 9 is group c = 2, offset r = 1.
    int c = pos / height, r = pos % height;
    values[pos] = val;
    currentSums[0][c] = sumLine(pos - r, 1, height);
    currentSums[1][r] = sumLine(r, height, width);
    if (c == r)
      currentSums[2][0] = sumLine(0, height + 1, width);
    // The anti-diagonal starts at height - 1 and steps by height - 1. With height 4 it visits 3,
    // 6, 9, 12.
    if (c + r == height - 1)
      currentSums[2][1] = sumLine(height - 1, height - 1, width);
  }

  /** Sets the given sum for the given type to the given value and recomputes the matching current sum. */
  void setSum(int type, int pos, int val) {
    sums[type][pos] = val;
    switch (type) {
    case 0:
      currentSums[type][pos] = sumLine(height * pos, 1, height);
      break;
    case 1:
      currentSums[type][pos] = sumLine(pos, height, width);
      break;
    default:
      // For type 2, any pos other than 0 selects the anti-diagonal.
      currentSums[type][pos] = (0 == pos) ? sumLine(0, height + 1, width)
          : sumLine(height - 1, height - 1, width);
    }
  }
  
  /**
   * Checks whether sums match specified values.
   */
  boolean sumsMatch() {
    for (int i = 0; i < 3; i++)
      for (int j = 0, k = currentSums[i].length; j < k; j++)
        if (currentSums[i][j] != sums[i][j])
          return false;
    return true;
  }
  
  private void recomputeSums() {
    int i, pos;
    for (i = pos = 0; i < width; i++) {
      currentSums[0][i] = sumLine(pos, 1, height);
      pos += height;
    }
    for (i = 0; i < height; i++)
      currentSums[1][i] = sumLine(i, height, width);
    // The main diagonal steps by height + 1. With height 4 it visits 0, 5, 10, 15. Both diagonals
    // read width cells.
    currentSums[2][0] = sumLine(0, height + 1, width);
    currentSums[2][1] = sumLine(height - 1, height - 1, width);
  }

  int sumLine(int pos, int step, int maxLen) {
    int sum = 0;
    for (int i = 0; i < maxLen; i++, pos += step)
      sum += values[pos];
    return sum;
  }

  /**
   * Reads a grid from a sequence of bytes: the dimensions, the cells, then the
   * sums as shorts. Returns null if the width byte is zero.
   */
  static Grid fromBytes(byte[] bytes) throws IOException {
    int idx, i, j;
    DataInputStream ds = new DataInputStream(new ByteArrayInputStream(bytes));
    Grid grid;
    // A zero width byte marks an empty grid, which matches EMPTY from toBytes, so a null grid
    // round-trips to null.
    if (0 == (idx = ds.readByte()))
      return null;
    grid = new Grid(idx, ds.readByte());
    for (i = 0, j = grid.cellCount; i < j; i++) {
      // readByte is signed. Cell values from 1 to 9 fit, and sums written as shorts must stay
      // within -32768 to 32767.
      grid.values[i] = ds.readByte();
      grid.revealed[i] = ds.readBoolean();
    }
    for (i = 0, j = 3; i < j; i++)
      for (int k = 0, sz = grid.currentSums[i].length; k < sz; k++)
        grid.sums[i][k] = ds.readShort();
    // currentSums are not stored, so they are rebuilt from the loaded values.
    grid.recomputeSums(); 
    return grid;
  }

  /** Serializes a grid; a null grid gives EMPTY. */
  static byte[] toBytes(Grid g) throws IOException {
	  // Every null grid gets the same shared EMPTY array.
	  return (g == null) ? EMPTY: g.serialize();
  }
  
  /** Sequence of bytes corresponding to the dimensions, cell values and all sums (short format). */
  byte[] serialize() throws IOException {
    int i, j, k;
    ByteArrayOutputStream bs = new ByteArrayOutputStream();
    DataOutputStream ds = new DataOutputStream(bs);
    // Only the low 8 bits are written, and fromBytes reads them back as signed bytes.
    ds.writeByte(width);
    ds.writeByte(height);
    for (i = 0; i < cellCount; i++) {
      ds.writeByte(values[i]);
      ds.writeBoolean(revealed[i]);
    }
    for (i = 0; i < 3; i++)
      for (j = 0, k = currentSums[i].length; j < k; j++)
        ds.writeShort(sums[i][j]);
    return bs.toByteArray();
  }

}
