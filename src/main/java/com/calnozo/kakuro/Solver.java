package com.calnozo.kakuro;

import java.util.Vector;

/**
 * Backtracking solver where cells of one column are contiguous (index = column*height + row) and 0
 * marks an empty cell. Each node narrows every empty cell to a digit range from the line sums,
 * then branches on the cell with the narrowest range.
 */
class Solver
{
	// Puzzle information
	private Grid puzzle;
	private int width;
	private int height;
	private int cellCount;
	private int clues[][];
	private PairTest listener;
	private long reportInterval;
	private long nextReportTime;
	// Solutions search information
	private Vector solutions;
	private int branchCache[][]; // Memory cache to save rebuilding array each time
	private int minValues[]; // Cache for valid digit range of each cell in branchCache
	private int maxValues[];
	private int solutionCount;
	private int nodeCount; // Count of nodes visited so far in puzzle solution search
	private int limit;
	private boolean changed;

	Solver()
	{
		setReporting(0,null);
	}

	/**
	 * Call this before setPuzzle or a search entry point, because setPuzzle derives the first
	 * report time from the listener set here.
	 */
	void setReporting(long interval, PairTest aListener)
	{
		reportInterval = interval;
		listener = aListener;
	}

	Vector findAllSolutions(Grid aPuzzle, int aLimit)
	{
		setPuzzle(aPuzzle);
		limit = aLimit;
		solutions = new Vector();
		int visibleCells[] = puzzle.getRevealedValues();
		try
		{
			search(0,visibleCells);
		}
		catch(SearchAbort ex) {}
		return solutions;
	}

	int countSolutions(Grid aPuzzle, int aLimit)
	{
		setPuzzle(aPuzzle);
		limit = aLimit;
		solutions = null;
		try
		{
			search(0,puzzle.getRevealedValues());
		}
		catch(SearchAbort ex) {}
		return solutionCount;
	}

	void findBestSolution(Grid aPuzzle)
	{
		// Breadth first search over sets of extra revealed cells, looking for the
		// set that leaves the fewest solutions
		short bestSet[] = new short[0];
		System.gc();
		// The queue is capped at one entry per 64 bytes of free memory, and past that cap no
		// further child sets are queued.
		long maxCandidates = Runtime.getRuntime().freeMemory()>>6;
		Vector candidates = new Vector((int)maxCandidates,0);
		setPuzzle(aPuzzle);
		int trialValues[] = new int[cellCount];
		for (int i=0; i<cellCount; i++)
			trialValues[i] = puzzle.revealed[i]? puzzle.values[i] : 0;
		// Each search aborts once solutionCount reaches limit, so a candidate is only counted up
		// to the best count so far, starting at 3.
		limit = 3;
		solutions = null;
		candidates.addElement(bestSet);
		searchPartialSolutions:
		while (candidates.size()>0)
		{
			if ( (listener!=null) && (System.currentTimeMillis()>=nextReportTime) )
			{
				if (!listener.test(nodeCount,limit))
					break searchPartialSolutions;
				nextReportTime += reportInterval;
			}
			short currentSet[] = (short[])candidates.elementAt(0);
			candidates.removeElementAt(0);
			int currentSetLength = currentSet.length;
			for (int i=0; i<currentSetLength; i++)
			{
				int j = currentSet[i];
				trialValues[j] = puzzle.values[j];
			}
			// nodeCount is not reset, so progress reports accumulate over all candidates.
			solutionCount = 0;
			try
			{
				search(0,trialValues);
			}
			catch(SearchAbort ex) {}
			// Only a strictly smaller count wins, so the first set dequeued with that count is
			// kept. A count of 1 means a unique puzzle and ends the search.
			if (solutionCount<limit)
			{
				limit = solutionCount;
				bestSet = currentSet;
				if (limit==1)
					break searchPartialSolutions;
			}
			// Children extend the current set by one still-hidden cell, so sets are dequeued in
			// order of size.
			for (int i=0; (i<cellCount) && (candidates.size()<maxCandidates); i++)
				if (trialValues[i]==0)
				{
					short childSet[] = new short[currentSetLength+1];
					int j;
					for (j=0; j<currentSetLength; j++)
						childSet[j] = currentSet[j];
					childSet[j] = (short)i;
					candidates.addElement(childSet);
					childSet = null;
				}
			// trialValues is shared by every queued set, so this set's cells must be cleared
			// before the next one is dequeued.
			for (int i=0; i<currentSetLength; i++)
				trialValues[currentSet[i]] = 0;
			currentSet = null;
		}
		// Mark winning cell(s) as visible
		int bestSetLength = bestSet.length;
		for (int i=0; i<bestSetLength; i++)
		{
			short currentCell = bestSet[i];
			puzzle.revealed[currentCell] = true;
		}
	}

	void setPuzzle(Grid aPuzzle)
	{
		puzzle = aPuzzle;
		width = puzzle.width;
		height = puzzle.height;
		cellCount = width*height;
		clues = puzzle.sums;
		minValues = new int[cellCount];
		maxValues = new int[cellCount];
		branchCache = new int[cellCount][];
		solutionCount = 0;
		nodeCount = 0;
		for (int i=0; i<cellCount; i++)
			branchCache[i] = null;
		nextReportTime = (listener==null)? Long.MAX_VALUE : System.currentTimeMillis()+reportInterval;
	}

	private void search(int level, int current[]) throws SearchAbort
	{
		// Find first empty cell with fewest possible digits
		int branchCell = -1;
		// Each recursion level reuses one array. Depth never exceeds cellCount because every level
		// fixes one more empty cell.
		int currentValues[] = branchCache[level];
		if (currentValues==null)
			branchCache[level] = currentValues = new int[cellCount];
		nodeCount++;
		// The next report time advances by the interval rather than from now, so a slow stretch
		// can trigger several reports in a row.
		if ( (listener!=null) && (System.currentTimeMillis()>=nextReportTime) )
		{
			if (!listener.test(nodeCount,solutionCount))
				throw new SearchAbort();
			nextReportTime += reportInterval;
		}
		// Initialize stats fields
		for (int i=0; i<cellCount; i++)
		{
			currentValues[i] = current[i];
			minValues[i] = 1;
			maxValues[i] = 9;
		}
		int lowest = Integer.MAX_VALUE;
		try
		{
			do
			{
				changed = false;
				// Diagonals carry sums as well as columns and rows. The loop repeats because
				// filling a line's last cell can complete another line.
				propagateLine(currentValues,0,height+1,width,clues[2][0]);
				propagateLine(currentValues,height-1,height-1,width,clues[2][1]);
				for (int i=0; i<width; i++)
					propagateLine(currentValues,i*height,1,height,clues[0][i]);
				for (int i=0; i<height; i++)
					propagateLine(currentValues,i,height,width,clues[1][i]);
			}
			while (changed);
		}
		catch(Contradiction ex)
		{
			return;
		}
		for (int i=0; i<cellCount; i++)
			if (currentValues[i]==0)
			{
				int min = minValues[i];
				int max = maxValues[i];
				if (min>max)
					return;
				if (min==max)
				{
					currentValues[i] = min;
					changed = true;
				}
				else
					if (max-min<lowest)
					{
						lowest = max-min;
						branchCell = i;
					}
			}
		// Cells fixed by their ranges alone have not been checked against the line sums yet, so
		// one more level checks them before a solution is recorded
		if ((branchCell<0) && changed)
			search(level+1,currentValues);
		// No undecided cell left: record a solution
		else if (branchCell<0)
		{
			if (solutions!=null)
				solutions.addElement(currentValues);
			solutionCount++;
			// The recorded array may be kept in solutions, so the slot is dropped and the next
			// node at this level allocates a fresh one.
			if (solutionCount<limit)
				branchCache[level] = null;
			else
				throw new SearchAbort();
		}
		else
		{
			// Range is read before recursing, which overwrites the shared min/max arrays
			int minDigit = minValues[branchCell];
			int maxDigit = maxValues[branchCell];
			for (int digit=minDigit; digit<=maxDigit; digit++)
			{
				currentValues[branchCell] = digit;
				search(level+1,currentValues);
			} // end for each digit in valid range
		}
		return;
	}

	/**
	 * Narrows each empty cell's range on one line (start index, stride step) against lineSum. With
	 * lineSum 12, known 3 and two empty cells, 9 remains, so each cell gets 1..8.
	 */
	private void propagateLine(int values[], int start, int step, int lineLength, int lineSum) throws Contradiction
	{
		int unassignedCount = 0;
		int unassignedCell[] = null;
		int knownSum = 0;
		// Collect unassigned cells and sum of assigned ones
		unassignedCell = new int[lineLength];
		for (int i=0,j=start; i<lineLength; i++,j+=step)
		{
			int value = values[j];
			if (value==0)
				unassignedCell[unassignedCount++] = j;
			else
				knownSum += value;
		}
		int unassignedSum = lineSum-knownSum;
		// Handle lines with all cells assigned
		if (unassignedCount==0)
		{
			if (unassignedSum!=0)
				throw new Contradiction();
			unassignedCell = null;
			return;
		}
		// For each remaining cell
		int minRemainingSum = unassignedSum-(unassignedCount-1)*9; // Sum if others all 9
		int maxRemainingSum = unassignedSum-(unassignedCount-1)*1; // Sum if others all 1
		int uniqueCell = 0;
		for (int i=0; i<unassignedCount; i++)
		{
			int cell = unassignedCell[i];
			uniqueCell = cell;
			maxValues[cell] = Math.min(maxRemainingSum,maxValues[cell]);
			minValues[cell] = Math.max(minRemainingSum,minValues[cell]);
			if (maxValues[cell]<minValues[cell])
				throw new Contradiction();
		}
		// The range check above already forced unassignedSum into 1..9, so the filled value is a
		// valid digit.
		if (unassignedCount==1)
		{
			// Fill unique missing value if one remaining
			values[uniqueCell] = unassignedSum;
			changed = true;
		}
	}

}
