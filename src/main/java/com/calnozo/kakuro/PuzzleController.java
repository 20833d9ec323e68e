package com.calnozo.kakuro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Controls the puzzle's state changes, cell editing, saving and restoring, and best results.
 * It is also the Solver's progress callback (PairTest).
 */
class PuzzleController implements PairTest {

	    /** State: no game in progress. */
	    static final int GS_NONE = 0;
	    /** State: playing, the timer runs. */
	    static final int GS_PLAY = 1;
	    /** State: the player has completed the board. */
	    static final int GS_DONE = 3;
	    /** State: showing the solutions the solver found. */
	    static final int GS_SOLVED = 4;
	    /** State: the time limit was exceeded. */
	    static final int GS_TIMEOUT = 6;
	    /** State: editing a custom puzzle. */
	    static final int GS_EDIT = 11;
	    /** State: a background thread is solving or testing. */
	    static final int GS_TESTING = 21;
	    /** State: the user cancelled the background solve. */
	    static final int GS_CANCELED = 22;

	    /** enterState request: generate a new random puzzle. */
	    static final int GS_START = 0;
	    /** enterState request: enter a puzzle code. */
	    static final int GS_IMPORT = 1;
	    /** enterState request: restore the saved game. */
	    static final int GS_RESTORE = 2;
	    /** enterState request: define a custom puzzle. */
	    static final int GS_DEFINE = 3;
	    /** enterState request: generate the board for the current puzzle code. */
	    static final int GS_GENERATE = 4;
	    /** enterState request: start play on the current board. */
	    private static final int GS_PLAY_START = 5;

	    /** When cellKind() returns this type, its index is an index into board.values. */
	    private static final int VALUE_TYPE = 3;

	    /** Interval between the Solver's progress reports (milliseconds). */
	    private static final long OPERATION_SLICE = 500L;

	    /** Time limit of each setting 0-7 (seconds; Integer.MAX_VALUE means none). */
	    private static final int timeLimits[] = {
	        120, 300, 600, 1200, 1800, 2700, 3600, Integer.MAX_VALUE };

	    /** The application (settings, results). */
	    private XnX app;
	    /** The board screen for play and viewing. */
	    private CommandPanel ui;
	    /** Seconds timer; runs in the PLAY state. */
	    private Timer timer;

	    /** Current state (one of the GS_* state constants). */
	    int state;
	    /** Generator code of the current puzzle; -1 for a custom puzzle. */
	    int puzzleId;

	    /** Smallest line sum, gridSize * 1. */
	    private int minSum;
	    /** Largest line sum, gridSize * 9. */
	    private int maxSum;
	    /** Time limit of the current setting, in seconds. */
	    private int timeLimit;
	    /** Seconds shown at the last timer tick (refreshes the display). */
	    int lastElapsed;
	    /** System time (milliseconds) when the timer last started. */
	    long startTime;
	    /** Seconds counted before the timer last started. */
	    int elapsedBase;

	    /** Whether this game may enter the best results. */
	    private boolean canRecord;
	    /** Place of the last game's record; -1 when it is not in the table. */
	    int recordIndex;

	    /** The current board. */
	    Grid board;
	    /** All solutions the solving thread found. */
	    private Vector solutions;
	    /** Index of the selected solution in the list. */
	    int solutionIndex;

	    /**
	     * Bound to the application that asks for it.
	     */
	    PuzzleController(XnX xnx) {
	        this.app = xnx;
	    }

	    /**
	   * Enters a state and does the setup or start it needs.
	   */
	  boolean enterState(int newState) {
	        // Both request values and states are plain ints, so values such as 3 mean different
	        // things in newState and in state.
	        state = GS_NONE;  // prevent intermediate updates while initializing
	        lastElapsed = 0;
	        ui = app.commandScreen;
	        // For gridSize 4 the range is 4 to 36.
	        minSum = 1 * app.gridSize;
	        maxSum = 9 * app.gridSize;

	        // Cases fall through on purpose. START picks a random code and goes on to GENERATE.
	        // GENERATE goes on to PLAY_START unless a single solution thread began; that thread calls
	        // enterState(GS_PLAY_START) when it finishes.
	        switch (newState) {
	        case GS_START:
	            puzzleId = Util.randomCode();
	            canRecord = true;
	            // proceed to generate
	        case GS_GENERATE:
	            if (generateBoard())
	                return true;  // single solution thread starts the game later
	            // proceed to start
	        case GS_PLAY_START:
	            ui.cursor = -1;
	            elapsedBase = 0;
	            state = GS_PLAY;
	            break;
	        case GS_IMPORT:
	            canRecord = false;
	            new PuzzleCodeBox(app).show();
	            return true;
	        case GS_RESTORE:
	            // On success, state comes from the saved record. elapsedBase is not zeroed here,
	            // so a restored game keeps its saved time.
	            if (Util.loadState(this) && board != null)
	                break;
	            return false;
	        case GS_DEFINE:
	            canRecord = false;
	            ui.cursor = 1;
	            board = new Grid(app.gridSize, app.lastGridSize);
	            // The shift binds looser than the addition, so this is the midpoint of the two
	            // sums; for example, 5 and 45 give 25.
	            board.reset((app.keypadMode == 0)? 0 : minSum + maxSum >> 1);
	            state = GS_EDIT;
	            break;
	        default:
	            break;
	        }
	        solutions = null;
	        recordIndex = -1;

	        // Only the PLAY state starts a timer; edit and restore into other states leave it
	        // stopped.
	        if (state == GS_PLAY)
	            startPlay();

	        ui.setMode(state);
	        ui.show();
	        return true;
	    }

	    /**
	     * Cycles the value of a board cell.
	     */
	    void changeCell(int ix, int dir) {
	        int type;
	        int index;
	        int oldVal;
	        int newVal;
	        int[] pos;
	        final int MIN_VAL = 0;
	        final int MAX_VAL = 9;

	        // In play, ix indexes board.values directly. Otherwise cellKind maps it to a type and
	        // index.
	        if (state == GS_PLAY)
	            applyCell(ix, wrapValue(board.values[ix], dir, MIN_VAL, MAX_VAL));
	        else {
	            pos = ui.cellKind(ix);
	            type = pos[0];
	            index = pos[1];
	            if (type == VALUE_TYPE)
	                oldVal = board.values[index];  // 0-9

	            else
	                oldVal = board.sums[type][index];  // 1-9*H
	            newVal = (type == VALUE_TYPE)?
	                wrapValue(oldVal, dir, MIN_VAL, MAX_VAL) : wrapValue(oldVal, dir, minSum, maxSum);
	            setBoardCell(type, index, newVal);
	        }
	    }

	    /**
	     * Adds dir to oldVal, wrapping within [minVal, maxVal].
	     */
	    int wrapValue(int oldVal, int dir, int minVal, int maxVal) {
	        // Only one step is wrapped, not taken modulo. 9+1 in [0,9] gives 0 and 0-1 gives 9,
	        // but 8+3 gives 0, not 1.
	        int newVal = oldVal + dir;

	        if (newVal > maxVal)
	            newVal = minVal;
	        if (newVal < minVal)
	            newVal = maxVal;
	        return newVal;
	    }

	    /**
	     * Writes a digit directly; while a sum is edited, the digit is appended to it.
	     */
	    void addCellValue(int ix, int val) {
	        int type;
	        int index;
	        int oldVal;
	        int newVal;
	        int[] pos;

	        if (state == GS_PLAY)
	            applyCell(ix, val);
	        else {
	            pos = ui.cellKind(ix);
	            type = pos[0];
	            index = pos[1];
	            if (type == VALUE_TYPE)
	                newVal = val;
	            else {
	                oldVal = board.sums[type][index];
	                // Typed digits build a number. A sum of 3 followed by 7 gives 37. If that
	                // exceeds maxSum (say 36), only the last digit, 7, is kept.
	                newVal = oldVal * 10 + val;
	                if (newVal > maxSum)
	                    newVal %= 10;
	            }
	            setBoardCell(type, index, newVal);
	        }
	    }

	    /**
	     * Writes a digit into a board cell; once all sums match, ends the game and records it.
	     */
	    void applyCell(int ix, int val) {
	        board.setCell(ix, val);

	        if (puzzleId >= 0)
	            app.puzzleCode = puzzleId;
	        if (board.sumsMatch()) {
	            // This must come before insertRecord, because stopping the timer is what stores
	            // the final time in elapsedBase.
	            changeState(GS_DONE);  // stop timer and save elapsed time
	            if (canRecord && puzzleId >= 0) {
	                recordIndex = insertRecord();
	                if (recordIndex >= 0)
	                    MenuScreen.showScores(app, recordIndex);
	            }
	        }
	        else
	            ui.repaint();
	    }

	    /**
	     * While editing, writes a cell value or a target sum.
	     */
	    void setBoardCell(int type, int index, int newVal) {
	        if (type == VALUE_TYPE) {
	            board.setCell(index, newVal);
	            board.revealed[index] = (newVal != 0);  // only non-empty values are clues
	        }
	        else
	            board.setSum(type, index, newVal);
	        ui.repaint();
	    }

	    /**
	     * Solver progress callback: shows the search counts; returns false once the user cancels.
	     */
	    public boolean test(int combinations, int solutionCount) {
	        // This is called on the solver thread. Returning false asks the solver to stop. The
	        // first call switches to TESTING, which also stops a running game timer.
	        if (state == GS_CANCELED)
	            return false;  // signal user cancel

	        if (state != GS_TESTING)
	            changeState(GS_TESTING);
	        ui.combinations = combinations;
	        ui.solutionCount = solutionCount;
	        ui.repaint();
	        ui.flushRepaints();
	        return true;
	    }

	    /**
	     * Builds a new board for play; returns true if the single solution thread was started.
	     */
	    boolean generateBoard() {
	        board = new PuzzleGenerator().generate(app.gridSize, app.lastGridSize, puzzleId);
	        // With a single solution, the clues come from the solver on a background thread.
	        // Returning true tells enterState not to start play yet.
	        if (app.singleSolution) {
	            findSingleSolution();
	            return true;  // use solved constraints as clues
	        }
	        board.clearUnrevealed();
	        return false;
	    }

	    /**
	     * Finds the single solution of the current board and starts play when done.
	     */
	    void findSingleSolution() {
	        ui.message = "Single soltn ...";
	        changeState(GS_TESTING);  // investigating
	        ui.show();
	        new Thread() {
	            @Override
	            public void run() {
	                 Solver solver = new Solver();
	                solver.setReporting(OPERATION_SLICE, PuzzleController.this);
	                solver.findBestSolution(board);  // update clues
	                board.clearUnrevealed();
	                enterState(GS_PLAY_START);
	            }
	        }.start();
	    }

	    /**
	     * Finds all solutions of the current board and picks the one closest to the entries.
	     */
	    void solvePuzzle() {
	        // A negative puzzleId marks a custom puzzle.
	        if (! app.registered && puzzleId < 0)
	        {
	            Util.showMessage(app, "Sorry", "Solve works for a custom puzzle only with a registered copy!");
	            return;
	        }

	        new Thread() {          // perform solving on a background thread
	            @Override
	            public void run() {
	                // This is captured before the first progress callback switches the state to
	                // TESTING, so a failed solve returns to where it started.
	                int oldState = state;

	                Solver solver = new Solver();
	                solver.setReporting(OPERATION_SLICE, PuzzleController.this);
	                ui.message = "Solving ...";
	                solutions = solver.findAllSolutions(board, app.solveLimit);

	                final int count = solutionCount();
	                if (count <= 0) {
	                    changeState(oldState);
	                    return;
	                }
	                // Read before selectSolution writes a solution into the board.
	                final int[] oldValues = board.values;

	                // find the solution closest to the current board
	                long minCost = diffCost(((int[]) solutions.elementAt(0)), oldValues);
	                int minIndex = 0;
	                // The strict < keeps the lowest index when costs tie.
	                for (int i = 1; i < count; i++) {
	                    long cost = diffCost(((int[]) solutions.elementAt(i)), oldValues);
	                    if(cost < minCost) {
	                        minCost = cost;
	                        minIndex = i;
	                    }
	                }
	                selectSolution(minIndex);
	                changeState(GS_SOLVED);
	            }
	        }.start();
	    }

	    /**
	     * Counts the solutions of the current board and shows the count.
	     */
	    void testPuzzle() {
	        if (state != GS_PLAY)
	            return;

	        new Thread() {           
	            @Override
	            public void run() {
	                Solver solver = new Solver();
	                solver.setReporting(OPERATION_SLICE, PuzzleController.this);
	                ui.message = "Testing ...";
	                final int limit = app.testLimit;
	                // Counting stops at limit+1 so that exceeding the limit can be detected. With
	                // limit 5, a count of 6 shows "5+ solutions".
	                int count = solver.countSolutions(board, limit + 1);

	                String msg = null;
	                switch (count) {
	                case 0:
	                    msg = "NO solutions";
	                    break;
	                case 1:
	                    msg = "1 solution";
	                    break;
	                default:
	                    msg = String.valueOf(Math.min(count, limit));
	                    if (count > limit)
	                        msg += '+';
	                    msg += " solutions";
	                    break;
	                }
	                Util.showMessage(app, "Puzzle Test", msg);
	                changeState(GS_PLAY);
	            }
	        }.start();
	    }

	    /**
	     * Checks by a trial solve whether the entered custom puzzle is valid (solvable).
	     */
	    void checkPuzzle() {
	        if (state != GS_EDIT)
	            return;
	        if (! board.hasValidRange()) {
	            final int min = 1 * board.height;
	            final int max = 9 * board.height;
	            Util.showMessage(app, "Error",
	                "All target sums must be between " + min + " and " + max);
	            return;
	        }

	        new Thread() {           // perform testing on a background thread
	            @Override
	            public void run() {
	                boolean hasSolution;

	               Solver solver = new Solver();
	                solver.setReporting(OPERATION_SLICE, PuzzleController.this);
	                ui.message = "Testing ...";
	                // A limit of 1 stops at the first solution, because only existence matters
	                // here.
	                hasSolution = 0 < solver.countSolutions(board, 1);

	                if (hasSolution) {
	                    puzzleId = -1;  // disallow recording records
	                    enterState(GS_PLAY_START);
	                }
	                else {
	                    Util.showMessage(app, "Error", "The puzzle you entered has no solutions");
	                    changeState(GS_EDIT);
	                }
	            }
	        }.start();
	    }

	    /**
	     * Computes how much a solution differs from the current board.
	     */
	    long diffCost(int[] solution, int[] values) {
	        // A changed cell costs 100000 plus its distance, so the fewest changed cells win and
	        // total distance breaks ties. For example, two cells off by 1 cost 200002, while one
	        // cell off by 8 costs 100008.
	        int cost = 0;
	        final int count = solution.length;
	        for (int i = 0; i < count; i++) {
	            int diff = solution[i] - values[i];
	            if (diff != 0)
	                cost += 100000;  // disfavor changing any cells
	            cost += Math.abs(diff);
	        }
	        return cost;
	    }

	    /**
	     * Returns the number of solutions found.
	     */
	    int solutionCount() {
	        return (solutions == null)? 0 : solutions.size();
	    }

	    /**
	     * Selects the solution to show as the current board.
	     */
	    void selectSolution(int ix) {
	        board.setValues((int[]) solutions.elementAt(ix));
	        solutionIndex = ix;
	    }

	    /**
	     * Switches to the next (previous) solution.
	     */
	    void cycleSolution(int dir) {
	        final int count = solutionCount();
	        if (count > 0) {
	            // Adding count keeps the operand non-negative for dir -1: index 0 of 3 gives
	            // (0+3-1)%3 = 2.
	            selectSolution((solutionIndex + count + dir) % count);
	            ui.repaint();
	        }
	    }

	    /**
	     * Pauses the timer during play.
	     */
	    void pauseGame() {
	        if (state == GS_PLAY) {
	            stopTimer();
	        }
	    }

	    /**
	     * Continues the game.
	     */
	    void resumeGame() {
	        if (state == GS_PLAY) {
	            startTimer();
	        }
	    }

	    /**
	     * Starts timing: sets up the time and creates the timer.
	     */
	    void startPlay() {
	        // app.timeLimit must be 0-7. The last entry effectively never times out.
	        timeLimit = timeLimits[app.timeLimit];
	        // The first refresh then happens only once the shown second changes.
	        lastElapsed = elapsedBase;
	        startTimer();
	    }

	    /**
	     * Changes state; stops the timer on leaving play and starts it again on coming back.
	     */
	    void changeState(int newState) {
	        if (newState != state) {
	            if (state == GS_PLAY)
	                stopTimer();
	            ui.setMode(newState);
	            state = newState;
	            if (state == GS_PLAY)
	                startTimer();
	        }
	    }

	    /**
	     * Stops the timer and adds up the seconds played.
	     */
	    void stopTimer() {
	        if (timer != null) {
	            timer.cancel();
	            timer = null;
	            // elapsedTime() reads the old elapsedBase and startTime, so it must run before the
	            // next startTimer. The null check keeps a second stop from adding the time twice.
	            elapsedBase = elapsedTime();
	        }
	    }

	    /**
	     * Starts the timer: every 0.9 seconds it checks the time played against the limit.
	     */
	    void startTimer() {
	        // Each start measures from now, and elapsedBase carries the time from earlier runs.
	        startTime = System.currentTimeMillis();
	        timer = new Timer();
	        TimerTask timerTask = new TimerTask() {
	            public void run() {
	                // This runs on the timer thread, so the state may have left PLAY since the
	                // task was scheduled.
	                if (state == GS_PLAY) {
	                    int elapsed = elapsedTime();
	                    if (elapsed != lastElapsed) {
	                        lastElapsed = elapsed;
	                        if (elapsed >= timeLimit)
	                            changeState(GS_TIMEOUT);
	                        else
	                            ui.repaint();
	                    }
	                }
	            }
	        };
	        // The 900 ms period is shorter than a second, so no displayed second is skipped.
	        timer.schedule(timerTask,
	            900L, 900L);
	    }

	    /**
	     * Measures the seconds played so far.
	     */
	    int elapsedTime() {
	        long now = System.currentTimeMillis();
	        // Integer division drops partial seconds: 2999 ms counts as 2.
	        return elapsedBase + (int) ((now - startTime) / 1000);
	    }

	    /**
	     * Pauses timing, saves the progress and opens the settings form.
	     */
	    void showMenu() {
	        stopTimer();
	        Util.saveState(this);
	        new SettingsForm(app, true).show();
	    }

	    /**
	     * Abandons the current game and starts over.
	     */
	    void resetGame() {
	        stopTimer();
	        // A saved GS_NONE makes the next restoreState return false.
	        state = GS_NONE;    // avoid saving previous state
	        Util.saveState(this);
	        app.showStart();
	    }

	    /**
	     * Saves the current game and quits the application.
	     */
	    void returnToMenu() {
	        stopTimer();
	        Util.saveState(this);
	        app.quit();
	    }

	     /** Cancels the current solving thread. */
	    void abortSolve() {
	        if (state == GS_TESTING)
	            changeState(GS_CANCELED);
	    }

	    /**
	     * Serializes the game, to keep the progress of an unfinished game.
	     */
	    byte[] serialize() throws IOException {
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        DataOutputStream out = new DataOutputStream(bos);

	        // The field order and widths must match restoreState: byte, int, int, short, boolean.
	        // writeByte keeps the low 8 bits, which holds every state up to 22.
	        out.writeByte(state);
	        out.writeInt(elapsedBase);
	        out.writeInt(puzzleId);
	        out.writeShort(ui.cursor);
	        out.writeBoolean(canRecord);

	        return bos.toByteArray();
	    }

	    /**
	     * Restores the game state from the record; returns false when no game was saved.
	     */
	    boolean restoreState(byte[] record) throws IOException {
	        ByteArrayInputStream bis = new ByteArrayInputStream(record);
	        DataInputStream in = new DataInputStream(bis);

	        state = in.readByte();
	        // Only the state byte is read for GS_NONE; the remaining fields are ignored.
	        if (state == GS_NONE)  // no previous state
	            return false;
	        else {
	            elapsedBase = in.readInt();
	            puzzleId = in.readInt();
	            ui.cursor = in.readShort();
	            canRecord = in.readBoolean();
	            return true;
	        }
	    }

	    /**
	     * Finds the place of this game's time in the best results; -1 when it does not qualify.
	     */
	    int findRecordSlot() {
	        final int count = app.scoreCount;
	        ScoreEntry[] scores = app.scores;

	        int i;
	        for (i = 0; i < count; i++) {
	            // Lower time ranks higher. The strict < places an equal time after existing
	            // entries with the same score.
	            if (elapsedBase < scores[i].score)
	                break;
	        }
	        // The board holds at most 10 entries, so slot 10 and beyond do not qualify.
	        if (i >= 10)
	            i = -1;
	        return i;
	    }

	    /**
	     * Inserts this game's time into the best results.
	     */
	    int  insertRecord() {
	        int i = findRecordSlot();
	        if (i < 0)
	            return i;

	        ScoreEntry[] scores = app.scores;
	        int count = app.scoreCount;
	        // The list grows until it holds 10 entries. Once full, the shift below drops the last
	        // entry.
	        if (count < 10) {
	            scores[count] = new ScoreEntry();
	            app.scoreCount = ++count;  // record count

	        }
	        // Copying runs bottom-up so no entry is overwritten before it moves. Fields are copied
	        // rather than the entry objects.
	        for (int j = count - 1; j > i; j--) {  // move records down one slot
	            scores[j].score = scores[j - 1].score;
	            scores[j].date = scores[j - 1].date;
	        }
	        scores[i].score = elapsedBase;// insert record

	        scores[i].date = System.currentTimeMillis();
	        Util.saveScores(app);
	        return i;
	    }
}
