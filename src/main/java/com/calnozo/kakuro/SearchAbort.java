package com.calnozo.kakuro;

/**
 * Thrown by Solver to end a search: the solution limit was reached or the listener asked to stop.
 */
class SearchAbort extends Exception
{
}
