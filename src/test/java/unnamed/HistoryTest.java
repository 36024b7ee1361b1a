/*
 * Writes messages through Account.addMessage and reads them with HistoryStore. It checks the
 * count, reading by index, and a search that matches regardless of case ("WORD" finds "Second
 * word" at index 1) and gives -1 for no match. It also checks that deleting other stores keeps the
 * owner's.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * History as Account.addMessage keeps it: appended, read back, searched, other stores deleted.
 */
public class HistoryTest {

	@Test
	public void keptSearchedAndOthersDeleted() throws Exception {
		Phone.start();
		Session session = new Session();
		Account owner = session.createItem("3401", "owner");
		Account other = session.createItem("3402", "other");
		String[] texts = { "first", "Second word", "third" };
		for (int i = 0; i < texts.length; i++)
			owner.addMessage(new UpdateEvent(i, "3401", texts[i]));
		other.addMessage(new UpdateEvent(0, "3402", "x"));
		HistoryStore history = new HistoryStore(owner);
		assertEquals(3, history.getRecordCount());
		assertEquals("third", history.readRecord(2).text);
		assertEquals(1, history.searchRecords("WORD", 0, false, false));
		assertEquals(-1, history.searchRecords("missing", 0, false, false));
		HistoryStore.deleteOtherStores(owner);
		// The commas around the joined names make indexOf match the whole name hist3402 and not
		// part of a longer store name.
		String stores = "," + String.join(",", RecordStore.listRecordStores()) + ",";
		assertEquals(-1, stores.indexOf(",hist3402,"));
		assertEquals(3, new HistoryStore(owner).getRecordCount());
	}

	@Test
	public void newStoreShowsWhatIsAddedAfterItWasLookedFor() throws Exception {
		Phone.start();
		Account owner = new Session().createItem("3403", "new");
		// The store is opened before any message exists, and the count must still include a
		// message added later, so the count cannot be fixed when the store is made.
		HistoryStore history = new HistoryStore(owner);
		assertEquals(0, history.getRecordCount());
		owner.addMessage(new UpdateEvent(0, "3403", "later"));
		assertEquals(1, history.getRecordCount());
	}
}
