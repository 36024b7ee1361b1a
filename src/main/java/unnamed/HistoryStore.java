/*
 * Keeps per-account message history in an RMS store named "hist" plus the account id. The open
 * handle, its owner, a record cache and a record count are static and shared by all instances.
 * Reading through an instance for a different account closes the open store, reopens the other one
 * and drops the cache. appendRecord serializes a record and keeps the active HistoryCursor on the
 * newest entry when it was already there. readRecord, getCachedRecord and searchRecords read
 * records by zero-based index.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class HistoryStore{
  /**
   * Account whose store this instance reads; each read call swaps the shared handle to it if
   * needed.
   */
  public Account owner;
	
  private static RecordStore store;
  private static Account currentOwner = null;
  /**
   * Maps an Integer index to a HistoryEntry; it is recreated on every open and trimmed by random
   * eviction.
   */
  private static Hashtable cache;
  
  public HistoryStore(Account account){
    this.owner = account;
  }
  
  public static synchronized void appendRecord(Account account, String message, byte dir, String from, long time){
    /*take note if the cursor was at the newer edge*/
    HistoryCursor histCursor = HistoryCursor.getActive();
    boolean wasLastRecord = false;
		
    // An empty list or a cursor on the last index counts as being at the newest edge.
    if(null != histCursor)
    	wasLastRecord = (histCursor.getCount()==0 || histCursor.selectedIndex==histCursor.getCount()-1);
    
    try{
      RecordStore recStore = store;
      // The shared handle is reused only when it belongs to this account; otherwise a temporary
      // handle is opened and closed in finally, leaving the shared one alone.
      boolean sharedHandle = currentOwner == account && recStore!=null;
      
      if(!sharedHandle)
    	  recStore = RecordStore.openRecordStore(storeName(account), true);
      
      ByteArrayOutputStream bas = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bas);

      // Field order must match the reads in readRecord.
      dos.writeByte(dir);
      dos.writeUTF(from);
      dos.writeUTF(message);
      dos.writeUTF(ByteUtil.formatTime(time, false));

      byte[] storedRecord = bas.toByteArray();
      try{
        recStore.addRecord(storedRecord, 0, storedRecord.length);
      }finally{
        if(!sharedHandle)
          recStore.closeRecordStore();
      }
      // Forces the next getRecordCount to ask the store again. Any failure above is swallowed, and
      // the cursor is still refreshed.
      cachedRecordCount = -1;
      
    }catch(Exception e){}
    
    if(histCursor!=null){
    	/*follow the leader if possible*/
    	if(wasLastRecord)
    		histCursor.setCursor(histCursor.getCount()-1);
    	histCursor.refresh();
    }
  }

  public static RecordStore getStore(){
    return store;
  }

  private static String storeName(Account account){
    return "hist" + account.id;
  }

  public static void loadHistory(Account account){
    HistoryCursor c = new HistoryCursor(new HistoryStore(account));
    if(c.getCount() != 0)
    	c.setCursor(c.getCount()-1);
    c.show();
  }

  private static void openStore(Account account, boolean createIfMissing){
    // Opening is a no-op for the current owner while its store is open; a failed open is tried again.
    if(currentOwner == account && store != null) return; 
    if(store != null) closeStore();
    try{
    	store = RecordStore.openRecordStore(storeName(account), createIfMissing);
    	// A new cache per open keeps entries from one account's store out of another's.
    	cache = new Hashtable();
    }catch(Exception e){ store=null; }
    currentOwner = account;
  }
  
  public static void closeStore(){
    // With no owner nothing was opened, so there is nothing to close or reset.
    if(currentOwner == null) return;
    try{
      if(store!=null){
        store.closeRecordStore();
        store = null;
      }
    }catch(Exception e){}
    if(cache!=null){
      cache.clear();
      cache = null;
    }
    currentOwner = null;
    cachedRecordCount = -1;
    System.gc();
  }
  
  public final synchronized HistoryEntry readRecord(final int i) {
    openStore(this.owner, true);
    try{
      HistoryEntry item = new HistoryEntry();
      // RMS record IDs start at 1, so index i reads record i + 1; any read or decode failure
      // returns null.
      byte[] buf = store.getRecord(i + 1);
      ByteArrayInputStream bas = new ByteArrayInputStream(buf);
      DataInputStream dis = new DataInputStream(bas);
      item.type = dis.readByte();
      item.sender=dis.readUTF();
      item.text = dis.readUTF();
      item.time = dis.readUTF();
      return item;
    } catch(Exception e){
      return null;
    }
  }
  
  public final int searchRecords(String term, final int index, boolean isSearchNormalized, final boolean reverseSearch) {
  	int i = index, count = getRecordCount();
  	// A start outside 0..count-1 returns -1 without normalizing anything.
  	if(i<0 || i>=count) return -1;
  	
  	// The term is normalized once here. When the caller says it is already normalized, stored text
  	// is compared as is.
  	if(false==isSearchNormalized)
  		term = Codec.normalize(term);
  	
  	// The scan steps by -1 or +1 from index and returns the first entry whose text contains the
  	// term.
  	for(; i<count && i>=0; i += reverseSearch ? -1 : 1){
  		final HistoryEntry item = getCachedRecord(i);
  		String text = isSearchNormalized ? item.text : Codec.normalize(item.text);
  		if(text.indexOf(term)!=-1)
  			return i;
  	}
  		
  	return -1;
  }

  /**
   * Walks n + 1 keys and returns the last one read, the n-th counting from zero; with fewer keys
   * it returns the final key, or null for an empty cache.
   */
  private static Integer keyAt(int n) {
  	Enumeration keys = cache.keys();
  	Integer key = null;
  	
  	for(int i=0; i<=n && keys.hasMoreElements(); i++)
  		key = (Integer)keys.nextElement();
  	
  	return key;
  }

  /*
   * random cache eviction
   */
  private static void evictCache(){
  	// Only one entry is dropped per miss, and only past 50 entries.
  	if(cache.size() > 50){
  		final int index = ByteUtil.randomInt() % cache.size();
  		Object key = keyAt(index); /*random key selection*/
  		cache.remove(key);
  	}
  }
  
  /*fetch and cache records as needed*/
  public final HistoryEntry getCachedRecord(int index){
  	final Integer key = new Integer(index);
  	
  	Object cached;
  	// Eviction runs before the read, and a null read is not cached, so a failed record is retried
  	// on the next access.
  	if(null != (cached = cache.get(key)))
  		return (HistoryEntry)cached;
  	else
  		evictCache();
  	
  	cached = readRecord(index);
  	
  	if(null != cached)
  		cache.put(key, cached);
  	
  	return (HistoryEntry)cached;
  }

  /**
   * Shared by all instances; -1 means unknown.
   */
  private static int cachedRecordCount = -1;
  public final synchronized int getRecordCount(){
    // The count is also recomputed when another account holds the shared store. It opens without
    // creating, so a missing store yields 0.
    if(cachedRecordCount < 0 || currentOwner!=this.owner){
      openStore(this.owner, false);
      cachedRecordCount = 0;
      try{
        cachedRecordCount = store.getNumRecords();
      }catch(Exception e){}
    }
    return cachedRecordCount;
  }

  public final synchronized void deleteStore(){
    try{
      // An RMS store cannot be deleted while open, so the shared handle is opened, if needed, and
      // closed before deleting.
      openStore(this.owner, true);
      closeStore();
      RecordStore.deleteRecordStore(storeName(owner));
    }catch (Exception e){
    }
  }

  public static synchronized void deleteOtherStores(Account account){
    // A null account leaves no store to keep, so every "hist" store is deleted.
    String userStore = account == null ? null : storeName(account);
    try{
    	closeStore();
      String[] recStores = RecordStore.listRecordStores();
      for(int i=0; i<recStores.length; i++){
        String name = recStores[i];
        if(name.startsWith("hist") && !name.equals(userStore)){
          RecordStore.deleteRecordStore(name);
        }
      }
    }catch (Exception e){}
  }
}
