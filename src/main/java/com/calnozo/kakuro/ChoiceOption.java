/*
 * Holds a labelled setting whose value is an index stepped between minIndex and maxIndex, shown as
 * a label from labels, as the bare number when labels is null, or as fixed text that also freezes
 * it.
 */
package com.calnozo.kakuro;

class ChoiceOption
{
	String label;
	String labels[];
	String text; // Fixed text, overrides labels[index] if non-null
	int minIndex;
	int maxIndex;
	int index;
	int step;

	ChoiceOption(String aLabel, String aLabels[], boolean initialState)
	{
		this(aLabel,aLabels,2,initialState?1:0);
	}

	ChoiceOption(String aLabel, String aLabels[], int initialIndex)
	{
		this(aLabel,aLabels,aLabels.length,initialIndex);
	}

	ChoiceOption(String aLabel, String aLabels[], int limit, int initialIndex)
	{
		label = aLabel;
		labels = aLabels;
		minIndex = 0;
		step = 1;
		// The maximum is inclusive, so a limit of 3 allows indices 0 to 2.
		maxIndex = limit-1;
		index = initialIndex;
		text = null;
	}

	ChoiceOption(String aLabel, int initialValue, int aStep, int limit, int initialIndex)
	{
		label = aLabel;
		labels = null;
		minIndex = initialValue;
		step = aStep;
		// In numeric form the limit itself is the inclusive maximum.
		maxIndex = limit;
		index = initialIndex;
		text = null;
	}

	void advance(int amount)
	{
		if (text==null)
		{
			index += amount*step;
			// Overshoot jumps to the opposite end rather than wrapping by remainder: with range 0
			// to 2, index 2 advanced by 1 becomes 3, then 0.
			if (index>maxIndex) // Wrap around high -> low
				index = minIndex;
			if (index<minIndex) // Wrap around low -> high
				index = maxIndex;
		}
	}

	String describe()
	{
		String currentValue = text;
		if (currentValue==null)
			currentValue = (labels==null)? String.valueOf(index) : labels[index];
		return label+": "+currentValue;
	}

}
