/*
 * b signs on before a, so when b leaves, a's event log gains a line. The test then drives ChatLog
 * and SettingsScreen through handleCommand and commandAction, using Phone.shown and pauses to wait
 * for the event thread to change screens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

/**
 * The event log (ChatLog) and the extended status (SettingsScreen).
 */
public class LogAndStatusTest {
	private Session a, b;

	@After
	public void close() {
		// a is null in the status test, which signs nobody on; b is disconnected inside the log
		// test itself.
		if (a != null)
			a.disconnect();
	}

	@Test
	public void signOffLoggedAndViewed() throws Exception {
		b = Phone.connect("3302");
		a = Phone.connect("3301");
		Thread.sleep(300);
		ChatLog.refresh();
		ChatLog log = (ChatLog) Phone.shown(ChatLog.class);
		int lines = log.getContent().size();
		b.disconnect();
		for (int i = 0; i < 100 && log.getContent().size() == lines; i++)
			Phone.pause();
		// handleCommand with no form and 3 is expected to bring up 3302's chat view, which the
		// loop below waits for.
		log.handleCommand(null, 3);
		PanelBase chat = a.findItem("3302").getView();
		for (int i = 0; i < 100 && AppContext.current() != chat; i++)
			Phone.pause();
		assertSame(chat, AppContext.current());
		// After command 0 on a BaseForm(1), a further addLine must leave the log's line count
		// unchanged.
		log.handleCommand(new BaseForm(1), 0);
		lines = log.getContent().size();
		ChatLog.addLine(a, "3302", "offline");
		assertEquals(lines, log.getContent().size());
		log.handleCommand(new BaseForm(1), 1);
	}

	@Test
	public void statusKeptAndCleared() throws Exception {
		Phone.start();
		SettingsScreen screen = new SettingsScreen();
		screen.show();
		Phone.shown(SettingsScreen.class);
		screen.setSelectedIndex(3);
		screen.handleCommand(screen, 3);
		OptionsForm form = (OptionsForm) Phone.shown(OptionsForm.class);
		((javax.microedition.lcdui.TextField) form.get(0)).setString("at work");
		screen.commandAction(form.okCommand, form);
		// A fresh SettingsScreen reads the stored choice, so this checks that OK saved both index
		// 3 and the text field's value.
		assertEquals(3, new SettingsScreen().getSelectedIndex());
		assertEquals("at work", AppContext.getInstance().settings.entryLabel);
		screen.setSelectedIndex(-1);
		screen.handleCommand(screen, -1);
		assertEquals(-1, new SettingsScreen().getSelectedIndex());
	}
}
