package com.calnozo.kakuro;

/**
 * Record for current top scores.
 */

class ScoreEntry
{
	/**
	 * Time in seconds.
	 */
	int score;
	
	/**
	 * Time of the result in milliseconds, as formatDate takes it.
	 */
	long date;
}
