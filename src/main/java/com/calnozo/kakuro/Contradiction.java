package com.calnozo.kakuro;

/**
 * Thrown by Solver when a line's known cells cannot meet its sum.
 */
class Contradiction extends Exception
{
}
