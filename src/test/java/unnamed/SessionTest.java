package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Test;

/**
 * Two clients through the stub server: sign-on and presence, messages, away auto-reply, a
 * blocked stranger, a file.
 */
public class SessionTest {
	private Session a, b;

	@After
	public void close() {
		if (a != null)
			a.disconnect();
		if (b != null)
			b.disconnect();
		Preferences.setValue(158, false);
		Preferences.setValue(175, false);
		AppContext.getInstance().settings.setStatus(0);
	}

	private static Account waitForItem(Session s, String uid, int messages) throws Exception {
		for (int i = 0; i < 100 && (s.findItem(uid) == null || s.findItem(uid).getMessageCount() < messages); i++)
			Phone.pause();
		return s.findItem(uid);
	}

	@Test
	public void signsOnAndGoesOffline() throws Exception {
		a = Phone.connect("3001");
		b = Phone.connect("3002");
		Account aOnB = waitForItem(b, "3001", 0);
		for (int i = 0; i < 100 && !aOnB.isActive(); i++)
			Phone.pause();
		assertTrue(aOnB.isActive());
		assertEquals(1, b.countActiveItems());
		a.disconnect();
		for (int i = 0; i < 100 && aOnB.isActive(); i++)
			Phone.pause();
		assertFalse(aOnB.isActive());
	}

	@Test
	public void messagesBothWays() throws Exception {
		a = Phone.connect("3011");
		b = Phone.connect("3012");
		Account bOnA = a.createItemFor("3012");
		a.addItem(bOnA);
		bOnA.sendMessage(":) hi", false);
		Account aOnB = waitForItem(b, "3011", 1);
		assertEquals(1, b.getTotalCount());
		assertEquals(":) hi", new HistoryStore(aOnB).readRecord(0).text);
		aOnB.getView();
		assertEquals(0, b.getTotalCount());
		aOnB.sendMessage("hello", false);
		assertEquals(1, waitForItem(a, "3012", 1).getMessageCount());
	}

	@Test
	public void awayAnswersOnce() throws Exception {
		Preferences.setValue(175, true);
		a = Phone.connect("3021");
		b = Phone.connect("3022");
		Account aOnB = b.createItem("3021", "a");
		aOnB.setFlag((byte) 8, false);
		b.addItem(aOnB);
		b.setMode(1, null);
		Account bOnA = a.createItemFor("3022");
		a.addItem(bOnA);
		bOnA.sendMessage("one", false);
		bOnA.sendMessage("two", false);
		waitForItem(b, "3021", 2);
		waitForItem(a, "3022", 1);
		Thread.sleep(300);
		assertEquals(1, bOnA.getMessageCount());
		assertEquals(Preferences.getString(28), new HistoryStore(bOnA).readRecord(2).text);
	}

	@Test
	public void strangerIsBlocked() throws Exception {
		Preferences.setValue(158, true);
		b = Phone.connect("3032");
		a = Phone.connect("3031");
		Account bOnA = a.createItemFor("3032");
		a.addItem(bOnA);
		bOnA.sendMessage("spam", false);
		Thread.sleep(500);
		assertNull(b.findItem("3031"));
	}

	@Test
	public void fileArrivesWithNameAndSize() throws Exception {
		a = Phone.connect("3041");
		b = Phone.connect("3042");
		Account bOnA = a.createItemFor("3042");
		a.addItem(bOnA);
		for (int size = 4096; size <= 5000; size += 904) {
			StreamEntry file = new StreamEntry("3041", bOnA, "x.bin", null, new ByteArrayInputStream(new byte[size]), size);
			a.sendFile(file);
			Account aOnB = waitForItem(b, "3041", size == 4096 ? 1 : 2);
			assertEquals("x.bin (" + size + " bytes)", new HistoryStore(aOnB).readRecord(size == 4096 ? 0 : 1).text);
		}
	}
}
