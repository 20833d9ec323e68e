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
 * 控制谜题状态转换、单元格编辑、谜题的保存/恢复与成绩记录。
 * 它同时作为 Solver 的进度回调 (PairTest)。
 */
class PuzzleController implements PairTest {

	    /** 状态：没有进行中的游戏。 */
	    private static final int GS_NONE = 0;
	    /** 状态：游戏中，计时器运行。 */
	    private static final int GS_PLAY = 1;
	    /** 状态：玩家已完成局面。 */
	    private static final int GS_DONE = 3;
	    /** 状态：显示求解得到的解。 */
	    private static final int GS_SOLVED = 4;
	    /** 状态：超过时间限制。 */
	    private static final int GS_TIMEOUT = 6;
	    /** 状态：编辑自定义谜题。 */
	    private static final int GS_EDIT = 11;
	    /** 状态：后台线程正在求解或测试。 */
	    private static final int GS_TESTING = 21;
	    /** 状态：用户取消了后台求解。 */
	    private static final int GS_CANCELED = 22;

	    /** enterState 请求：随机生成新谜题。 */
	    private static final int GS_START = 0;
	    /** enterState 请求：输入谜题码。 */
	    private static final int GS_IMPORT = 1;
	    /** enterState 请求：恢复保存的游戏。 */
	    private static final int GS_RESTORE = 2;
	    /** enterState 请求：定义自定义谜题。 */
	    private static final int GS_DEFINE = 3;
	    /** enterState 请求：按当前谜题码生成局面。 */
	    private static final int GS_GENERATE = 4;
	    /** enterState 请求：以当前局面开始游戏。 */
	    private static final int GS_PLAY_START = 5;

	    /** cellKind() 返回此行号时，列号是 board.values 的下标。 */
	    private static final int TARGETS_ROW = 3;

	    /** Solver 报告进度的间隔（毫秒）。 */
	    private static final long OPERATION_SLICE = 500L;

	    /** 限时设置 0‑7 对应的时间上限（秒；Integer.MAX_VALUE 即不限时）。 */
	    private static final int timeLimits[] = {
	        120, 300, 600, 1200, 1800, 2700, 3600, (int) Integer.MAX_VALUE };

	    /** 应用（设置、成绩）。 */
	    private XnX app;
	    /** 主要玩法/查看的命令面板。 */
	    private CommandPanel ui;
	    /** 单调秒计时器；在 PLAY 模式下运行。 */
	    private Timer timer;

	    /** 当前阶段（GS_* 状态常量之一）。 */
	    int state;
	    /** 当前谜题的生成器码；自定义谜题为 -1。 */
	    int puzzleId;

	    /** 最小行/列总和 gridSize * 1。 */
	    private int minSum;
	    /** 最大行/列总和 gridSize * 9。 */
	    private int maxSum;
	    /** 当前限时设置的时间上限，单位为秒。 */
	    private int timeLimit;
	    /** 上一次计时器节拍显示的秒数（定时刷新）。 */
	    int lastElapsed;
	    /** 计时器最近一次启动时的系统时间（毫秒）。 */
	    long startTime;
	    /** 计时器最近一次启动前已累计的秒数。 */
	    int elapsedBase;

	    /** 本局是否可以记入成绩榜。 */
	    private boolean canRecord;
	    /** 最近一局记录的插入位置；-1 为不在榜内。 */
	    int recordIndex;

	    /** 当前局面网格。 */
	    Grid board;
	    /** 求解线程算得的全部解。 */
	    private Vector solutions;
	    /** 当前所选解在列表里的下标。 */
	    int solutionIndex;

	    /**
	     * 绑定到请求它的应用。
	     */
	    PuzzleController(XnX xnx) {
	        this.app = xnx;
	    }

	    /**
	   * 转入某个阶段，并做好那边所需的设置或启动。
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
	        // GENERATE goes on to PLAY_START unless a hint thread was started; that thread calls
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
	            PuzzleCodeBox pcb=new PuzzleCodeBox(app);
	            pcb.show();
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
	     * 循环改变局面上单元格的值。
	     */
	    void changeCell(int ix, int dir) {
	        int row;
	        int col;
	        int oldVal;
	        int newVal;
	        int[] pos;
	        final int MIN_VAL = 0;
	        final int MAX_VAL = 9;

	        // In play, ix indexes board.values directly. Otherwise cellKind maps it to a row and
	        // column.
	        if (state == GS_PLAY)
	            applyCell(ix, wrapValue(board.values[ix], dir, MIN_VAL, MAX_VAL));
	        else {
	            pos = ui.cellKind(ix);
	            row = pos[0];
	            col = pos[1];
	            if (row == TARGETS_ROW)
	                oldVal = board.values[col];  // 0-9

	            else
	                oldVal = board.sums[row][col];  // 1-9*H
	            newVal = (row == TARGETS_ROW)?
	                wrapValue(oldVal, dir, MIN_VAL, MAX_VAL) : wrapValue(oldVal, dir, minSum, maxSum);
	            setBoardCell(row, col, newVal);
	        }
	    }

	    /**
	     * 在 [minVal, maxVal] 内按 dir 循环加减。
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
	     * 直接填入某个数字；编辑总和时把数字追加为多位数。
	     */
	    void addCellValue(int ix, int val) {
	        int row;
	        int col;
	        int oldVal;
	        int newVal;
	        int[] pos;

	        if (state == GS_PLAY)
	            applyCell(ix, val);
	        else {
	            pos = ui.cellKind(ix);
	            row = pos[0];
	            col = pos[1];
	            if (row == TARGETS_ROW)
	                newVal = val;
	            else {
	                oldVal = board.sums[row][col];
	                // Typed digits build a number. A sum of 3 followed by 7 gives 37. If that
	                // exceeds maxSum (say 36), only the last digit, 7, is kept.
	                newVal = oldVal * 10 + val;
	                if (newVal > maxSum)
	                    newVal %= 10;
	            }
	            setBoardCell(row, col, newVal);
	        }
	    }

	    /**
	     * 把一个数字写进局面单元格；所有总和都吻合后结束本局并记录成绩。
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
	     * 编辑时写入单元格的值或目标总和。
	     */
	    void setBoardCell(int row, int col, int newVal) {
	        if (row == TARGETS_ROW) {
	            board.setCell(col, newVal);
	            board.revealed[col] = (newVal != 0);  // only non-empty values are clues
	        }
	        else
	            board.setSum(row, col, newVal);
	        ui.repaint();
	    }

	    /**
	     * Solver 的进度回调：显示当前试探的位置；用户取消后返回 false。
	     */
	    public boolean test(int line, int column) {
	        // This is called on the solver thread. Returning false asks the solver to stop. The
	        // first call switches to TESTING, which also stops a running game timer.
	        if (state == GS_CANCELED)
	            return false;  // signal user cancel

	        if (state != GS_TESTING)
	            changeState(GS_TESTING);
	        ui.combinations = line;
	        ui.solutionCount = column;
	        ui.repaint();
	        ui.flushRepaints();
	        return true;
	    }

	    /**
	     * 构建用于游戏的新局面；若已启动唯一解线程则返回 true。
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
	     * 为当前局面找出唯一解，完成后开始游戏。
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
	     * 求出当前局面的所有解，并选出与当前填写最接近的一个。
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
	     * 统计当前局面的解数并显示。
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
	     * 通过试解看自定义谜题的拟定是否合法（可解）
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
	     * 计算某个解与当前局面的差异代价。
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
	     * 返回已求得的解的个数
	     */
	    int solutionCount() {
	        return (solutions == null)? 0 : solutions.size();
	    }

	    /**
	     * 选择要作为当前局面的解
	     */
	    void selectSolution(int ix) {
	        board.setValues((int[]) solutions.elementAt(ix));
	        solutionIndex = ix;
	    }

	    /**
	     * 切换到下（上）一个解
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
	     * 游戏中暂停计时器
	     */
	    void pauseGame() {
	        if (state == GS_PLAY) {
	            stopTimer();
	        }
	    }

	    /**
	     * 继续游戏
	     */
	    void resumeGame() {
	        if (state == GS_PLAY) {
	            startTimer();
	        }
	    }

	    /**
	     * 开始计时，初始化时间和创建计时器.
	     */
	    void startPlay() {
	        // app.timeLimit must be 0-7. The last entry effectively never times out.
	        timeLimit = timeLimits[app.timeLimit];
	        // The first refresh then happens only once the shown second changes.
	        lastElapsed = elapsedBase;
	        startTimer();
	    }

	    /**
	     * 切换状态；离开游戏状态时停止计时器，回到游戏状态时重新启动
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
	     * 停止计时器并累计已用秒数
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
	     * 启动计时器：每 0.9 秒检查一次已用秒数，超过时间上限则转为超时，否则刷新显示。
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
	     * 测量已累计的游戏秒数 ;
	     */
	    int elapsedTime() {
	        long now = System.currentTimeMillis();
	        // Integer division drops partial seconds: 2999 ms counts as 2.
	        return elapsedBase + (int) ((now - startTime) / 1000);
	    }

	    /**
	     * 暂停计时、保存进度并打开设置表单。
	     */
	    void showMenu() {
	        stopTimer();
	        Util.saveState(this);
	        new SettingsForm(app, true).show();
	    }

	    /**
	     * 中止当前游戏，重新开始。
	     */
	    void resetGame() {
	        stopTimer();
	        // A saved GS_NONE makes the next restoreState return false.
	        state = GS_NONE;    // avoid saving previous state
	        Util.saveState(this);
	        app.showStart();
	    }

	    /**
	     * 保存当前游戏并退出应用。
	     */
	    void returnToMenu() {
	        stopTimer();
	        Util.saveState(this);
	        app.quit();
	    }

	     /** 取消当前求解线程。 */
	    void abortSolve() {
	        if (state == GS_TESTING)
	            changeState(GS_CANCELED);
	    }

	    /**
	     * 把游戏序列化，以持久化尚未结束的游戏进度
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
	     * 从记录中恢复游戏状态；没有保存的游戏时返回 false.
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
	     * 找出本局用时在成绩榜中的位置；不在榜内返回 -1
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
	     * 保存到成绩集；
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
