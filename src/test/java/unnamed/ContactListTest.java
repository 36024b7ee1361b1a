/*
 * Each test signs on a fresh uid and builds groups and contacts through helpers that poll until
 * the session shows the server's answer. It then checks what the live session reports and what a
 * new Session loads from the phone. Polls wait up to 100 pauses of 50 ms, and fixed sleeps give
 * later replies time to arrive. close() disconnects a with no null check, so every test must
 * assign a first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

/**
 * The contact list on the stub server: groups, contacts, authorisation, lists, failures, and
 * what is kept on the phone.
 */
public class ContactListTest {
	private Session a;

	@After
	public void close() {
		a.disconnect();
	}

	private Target group(String name) throws Exception {
		Target group = new Target(name, a.nextItemId());
		a.attachLink(group);
		// attachLink returns before the server answers, so this waits up to about 5 s for the
		// group to appear in links and returns the group either way.
		for (int i = 0; i < 100 && !a.links.contains(group); i++)
			Phone.pause();
		return group;
	}

	private Account contact(String uid, Target group) throws Exception {
		Account item = a.createItem(uid, "n" + uid);
		item.setGroup(group);
		a.addItem(item);
		a.bindItem(item);
		for (int i = 0; i < 100 && !item.isContact(); i++)
			Phone.pause();
		Thread.sleep(200);
		return item;
	}

	@Test
	public void groupsAndContactsKeptAcrossRuns() throws Exception {
		a = Phone.connect("3101");
		Target friends = group("Friends");
		Target work = group("Work");
		Account marta = contact("1003", friends);
		a.linkItem(marta, work);
		Thread.sleep(500);
		// A second Session reads what was saved on the phone, so these asserts cover what outlasts
		// the first session's objects.
		Session again = new Session();
		assertEquals("Work", again.findLink(work.id).name);
		assertEquals(work.id, again.findItem("1003").groupId);
		// After linkItem, marta is in Work's members and no longer in Friends'.
		assertTrue(work.members.contains(marta) && !friends.members.contains(marta));
		a.unbindItem(marta);
		Thread.sleep(500);
		assertNull(a.findItem("1003"));
		// Unbinding has to clear the contact both from the live session and from what a new
		// Session loads.
		assertNull(new Session().findItem("1003"));
	}

	@Test
	public void authorisationRetriedAndListsToggled() throws Exception {
		a = Phone.connect("3111");
		ClientInfo olga = (ClientInfo) contact("1005", group("G"));
		assertTrue(olga.hasFlag((byte) 2));
		// Running task 14 toggles the contact: the first run gives olga a nonzero ignoreId, and
		// the second run returns it to 0.
		a.run(new ProfileRequestTask(14, olga));
		for (int i = 0; i < 100 && olga.ignoreId == 0; i++)
			Phone.pause();
		assertTrue(olga.ignoreId != 0);
		a.run(new ProfileRequestTask(14, olga));
		for (int i = 0; i < 100 && olga.ignoreId != 0; i++)
			Phone.pause();
		assertEquals(0, olga.ignoreId);
	}

	@Test
	public void duplicateReportedConnectionKept() throws Exception {
		a = Phone.connect("3121");
		Account tom = contact("1006", group("H"));
		// A second bind of an existing contact must end in an Alert whose text starts with 155,
		// and the session must stay connected.
		a.bindItem(tom);
		for (int i = 0; i < 100 && !(AppContext.current() instanceof Alert); i++)
			Phone.pause();
		assertTrue(((Alert) AppContext.current()).getString().startsWith("155"));
		assertTrue(a.isConnected());
	}

	@Test
	public void silentTaskTimesOut() throws Exception {
		a = Phone.connect("3131");
		// This is a one-element array because the anonymous task can only capture an effectively
		// final local but still has to record the event.
		final int[] event = { 0 };
		a.run(new ProtocolTask() {
			public void sendRequest() {
			}

			public boolean onPacket(Message msg) {
				return false;
			}

			public boolean isComplete() {
				return false;
			}

			public boolean isTimedOut() {
				return true;
			}

			public void handleEvent(int e) {
				event[0] = e;
			}
		});
		// 60 pauses give the session about 3 s to act on the task that always reports a timeout
		// and to deliver event 3.
		for (int i = 0; i < 60 && event[0] == 0; i++)
			Phone.pause();
		assertEquals(3, event[0]);
	}
}
