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

	    /** The application. */
	    private XnX app;
	    /** The screen that was current before this message; shown again afterwards. */
	    private Displayable returnScreen;

	    MessageForm(XnX xnx) {
	        super(null);

	        app = xnx;
	        // When no screen was current, this is null and the form offers Quit.
	        returnScreen = app.display.getCurrent();
	    }

	    /**
	     * Sets the screen to return to when the message is closed.
	     */
	    void setReturnScreen(Displayable screen) {
	        returnScreen = screen;
	    }

	    /**
	     * Shows the message and closes it automatically after delay milliseconds.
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
	     * Shows the message form.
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
	     * Any command closes the message form.
	     */
	    public void commandAction(Command c, Displayable d) {
	        dismiss();
	    }

	    /**
	     * Closes the message and returns to the previous screen; quits if there was none.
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
