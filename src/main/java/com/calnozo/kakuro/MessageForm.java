package com.calnozo.kakuro;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * A one-shot message screen. It returns to the screen that was current when it was created, or
 * quits the application if there was none.
 */
class MessageForm extends Form implements CommandListener {

	    /** 应用引用。 */
	    private XnX app;
	    /** 显示此提示前的前一个显示；用它恢复状态。 */
	    private Displayable returnScreen;

	    MessageForm(XnX xnx) {
	        super(null);

	        app = xnx;
	        // When no screen was current, this is null and the form offers Quit.
	        returnScreen = app.display.getCurrent();
	    }

	    /**
	     * 设置关闭提示后要返回的显示对象。
	     */
	    void setReturnScreen(Displayable screen) {
	        returnScreen = screen;
	    }

	    /**
	     * 显示消息，并在 delay 毫秒后自动关闭
	     */
	    void showMessageFor(String title, String text, final long delay) {
	        showMessage(title, text);

	        // dismiss it automatically after some time
	        Thread th = new Thread() {
	            public void run() {
	                try {
	                    // An interrupt just ends the wait early and dismisses at once.
	                    sleep(delay);
	                }
	                catch (InterruptedException e) {
	                    // ignore
	                }
	                dismiss();
	            }
	        };
	        th.start();
	    }

	    /**
	     * 消息提示窗显示
	     */
	    void showMessage(String title, String text) {
	        setTitle(title);
	        append(new StringItem(null, text));
	        addCommand(new Command((returnScreen == null)? "Quit" : "Dismiss",
	            Command.BACK, 0));
	        setCommandListener(this);

	        app.display.setCurrent(this);
	    }

	    /**
	     * 任意命令都关闭消息提示窗
	     */
	    public void commandAction(Command c, Displayable d) {
	        dismiss();
	    }

	    /**
	     * 关闭消息提示窗后，返回前一个窗口；没有前一个窗口时退出应用。
	     */
	    void dismiss() {
	        // This only acts while the form is still shown, so a manual close followed by the
	        // auto-dismiss thread switches screens only once.
	        if (app.display.getCurrent() == this) {
	            setTitle(app.appName);  // restore in case it was changed

	            if (returnScreen != null)
	                app.display.setCurrent(returnScreen);
	            else
	                app.quit();
	        }
	    }
}
