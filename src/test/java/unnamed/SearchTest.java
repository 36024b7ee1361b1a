/*
 * Signs on as a fresh uid and runs Session.search with the test itself as listener. Each result is
 * appended as "id city;", followed by "finished" or "failed", so the expected string fixes the
 * order of results and how the search ended.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * User search through the session and the stub server's directory.
 */
public class SearchTest implements ResultListener {
	private Session session;
	/**
	 * JUnit 4 creates a new instance for each test, so found starts empty every time, and the
	 * polling loop relies on that to see only this search's ending.
	 */
	private String found = "";

	@After
	public void close() {
		if (session != null)
			session.disconnect();
	}

	public void onProfile(ProfileData profile) {
		found += profile.id + " " + profile.city + ";";
	}

	public void onFinished() {
		found += "finished";
	}

	public void onFailed() {
		found += "failed";
	}

	private String search(String uid, String city, String ageRange) throws Exception {
		session = Phone.connect(uid);
		// Position 5 of the criteria carries the city and position 9 the age range. With "-", both
		// Riga users are expected; with "50-", nobody matches and onFailed is the only call.
		session.search(this, new String[] { "", "", "", "", "", city, "", "", "0", ageRange });
		for (int i = 0; i < 100 && !found.endsWith("finished") && !found.endsWith("failed"); i++)
			Phone.pause();
		return found;
	}

	@Test
	public void cityOfTwo() throws Exception {
		assertEquals("1001 Riga;1002 Riga;finished", search("3201", "Riga", "-"));
	}

	@Test
	public void nobody() throws Exception {
		assertEquals("failed", search("3202", "Riga", "50-"));
	}

	@Test
	public void truncatedReplyRefused() throws Exception {
		byte[] frame = new ExtPacketV3(1L, 3, 1, 0x07DA, new byte[] { 1, 2, 3 }).toBytes();
		// Parsing the intact frame first shows that the failure below comes only from the missing
		// byte.
		ExtPacketV3.parse(frame, 0, 0);
		try {
			ExtPacketV3.parse(Arrays.copyOf(frame, frame.length - 1), 0, 0);
			fail();
		} catch (PacketException e) {
			assertEquals(133, e.code);
		}
	}
}
