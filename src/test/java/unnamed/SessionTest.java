/*
 * Each test signs on its own pair of uids through Phone.connect and mostly waits by polling up to
 * 100 pauses of 50 ms. close() disconnects both sessions and sets preferences 158 and 175 back to
 * false and the status to 0, so later tests do not inherit a test's settings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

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

	/**
	 * Polls until s has an item for uid with at least the given number of messages. On timeout it
	 * returns the item or null as it stands, so a failure shows up in the caller's assert.
	 */
	private static Account waitForItem(Session s, String uid, int messages) throws Exception {
		for (int i = 0; i < 100 && (s.findItem(uid) == null || s.findItem(uid).getMessageCount() < messages); i++)
			Phone.pause();
		return s.findItem(uid);
	}

	/**
	 * A and B signed on, once A was told that B is online; returns B's item on A.
	 */
	private Account pair(String uidA, String uidB) throws Exception {
		a = Phone.connect(uidA);
		b = Phone.connect(uidB);
		Account bOnA = waitForItem(a, uidB, 0);
		for (int i = 0; i < 100 && !bOnA.isActive(); i++)
			Phone.pause();
		return bOnA;
	}

	@Test
	public void signsOnAndGoesOffline() throws Exception {
		// b signs on first, so a's sign-on reaches b as a change of presence that b must notice.
		b = Phone.connect("3002");
		a = Phone.connect("3001");
		Account aOnB = waitForItem(b, "3001", 0);
		for (int i = 0; i < 100 && !aOnB.isActive(); i++)
			Phone.pause();
		assertTrue(aOnB.isActive());
		// Only a is online on b's side, so the count is 1.
		assertEquals(1, b.countActiveItems());
		a.disconnect();
		for (int i = 0; i < 100 && aOnB.isActive(); i++)
			Phone.pause();
		assertFalse(aOnB.isActive());
	}

	@Test
	public void messagesBothWays() throws Exception {
		Account bOnA = pair("3011", "3012");
		bOnA.sendMessage(":) hi", false);
		Account aOnB = waitForItem(b, "3011", 1);
		assertEquals(1, b.getTotalCount());
		// B's history stores the text as sent, with the smile included, at index 0.
		assertEquals(":) hi", new HistoryStore(aOnB).readRecord(0).text);
		// Opening the chat view counts its message as read, taking the total from 1 to 0.
		aOnB.getView();
		assertEquals(0, b.getTotalCount());
		aOnB.sendMessage("hello", false);
		assertEquals(1, waitForItem(a, "3012", 1).getMessageCount());
	}

	@Test
	public void awayAnswersOnce() throws Exception {
		// With preference 175 on and B in mode 1, two messages from A must produce exactly one
		// reply on A, with the text of preference 28.
		Preferences.setValue(175, true);
		Account bOnA = pair("3021", "3022");
		Account aOnB = b.createItem("3021", "a");
		aOnB.setFlag((byte) 8, false);
		b.addItem(aOnB);
		b.setMode(1, null);
		bOnA.sendMessage("one", false);
		bOnA.sendMessage("two", false);
		waitForItem(b, "3021", 2);
		waitForItem(a, "3022", 1);
		// The extra 300 ms lets a second reply arrive if one were sent, so a count of 1 shows it
		// was not sent, not merely late.
		Thread.sleep(300);
		assertEquals(1, bOnA.getMessageCount());
		assertTrue(new HistoryStore(bOnA).searchRecords(Preferences.getString(28), 0, false, false) > 0);
	}

	@Test
	public void strangerIsBlocked() throws Exception {
		// With preference 158 on, B must not create an item for a sender it does not list. Fixed
		// sleeps are used because the expected outcome is that nothing arrives, which cannot be
		// polled for.
		Preferences.setValue(158, true);
		b = Phone.connect("3032");
		a = Phone.connect("3031");
		Account bOnA = a.createItemFor("3032");
		a.addItem(bOnA);
		Thread.sleep(300);
		bOnA.sendMessage("spam", false);
		Thread.sleep(500);
		assertNull(b.findItem("3031"));
	}

	@Test
	public void fileArrivesWithNameAndSize() throws Exception {
		Account bOnA = pair("3041", "3042");
		// Sends 4096 and then 5000 bytes (4096 + 904). The second file's record is B's second
		// message for a, at history index 1.
		for (int size = 4096; size <= 5000; size += 904) {
			StreamEntry file = new StreamEntry("3041", bOnA, "x.bin", null, new ByteArrayInputStream(new byte[size]), size);
			a.sendFile(file);
			Account aOnB = waitForItem(b, "3041", size == 4096 ? 1 : 2);
			assertEquals("x.bin (" + size + " bytes)", new HistoryStore(aOnB).readRecord(size == 4096 ? 0 : 1).text);
		}
	}

	@Test
	public void fileChunksAreReadInFullOrFail() throws Exception {
		byte[] data = new byte[3000];
		data[2047] = 7;
		InputStream slow = new ByteArrayInputStream(data) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 100));
			}
		};
		// The stream hands out at most 100 bytes a call, so filling index 2048 takes 21 reads. The
		// test expects byte 2047 of the data at index 2048 of the first chunk.
		assertEquals(7, new StreamEntry("3051", null, "x.bin", null, slow, data.length).readChunk(0)[2048]);
		InputStream broken = new InputStream() {
			public int read() throws IOException {
				throw new IOException();
			}
		};
		try {
			// A stream that fails on its first read must make readChunk throw IOException.
			new StreamEntry("3051", null, "x.bin", null, broken, 10).readChunk(0);
			fail();
		} catch (IOException e) {
		}
	}
}
