package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates AppContext, the session and the first screen.
 */
public final class ChatMIDlet extends MIDlet {

	protected void startApp() {
		AppContext app = AppContext.getInstance();
		// startApp runs again after a pause; an existing session means start-up is already done.
		if (app.session != null)
			return;
		app.midlet = this;
		app.display = Display.getDisplay(this);
		app.session = new Session();
		// The first screen is the Connect form.
		app.handleCommand(null, 1);
	}

	protected void pauseApp() {
	}

	/**
	 * Quitting releases the session and closes the history store.
	 */
	public void destroyApp(boolean unconditional) {
		Session session = AppContext.getInstance().session;
		session.dispose();
		session.release();
		HistoryStore.closeStore();
	}
}
