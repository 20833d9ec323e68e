package com.calnozo.kakuro;

/**
 * Simple interface to implement various conditions for 2 ints.
 */
interface PairTest
{
	/**
	 * Returns whether the pair a, b meets the implemented condition.
	 */
	boolean test (int a, int b);
}
