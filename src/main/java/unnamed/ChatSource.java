/*
 * Abstract base for a chat connection that owns a list of Account items and a list of Link
 * entries, finds them by uid or id, and passes additions, removals, state changes and messages on
 * to the AppContext singleton. Subclasses supply the connection lifecycle and the item and link
 * operations, and addItem and removeItem call reset after each real change. handleMessage creates
 * an item for an unknown sender unless EventFilter blocks it, and may send an automatic reply
 * while away. Retryable errors reconnect through handleError until the retry count, restored from
 * preferences by reinitialize or resetRetries, runs out. release nulls the collections, so nothing
 * that walks items or links may run afterward.
 */
package unnamed;

import java.util.Vector;

public abstract class ChatSource
{
  public String alias;
  /**
   * Remaining reconnect attempts, decremented before the test in handleError: starting at 3, the
   * values 2 and 1 retry and 0 reports the error, so there are two retries.
   */
  private int retryCount;
  /**
   * Needs at least three entries: index 0 is the name, 1 the default label when no alias is set,
   * and 2 a description that falls back to looked-up text when empty.
   */
  public String names[];
  public Vector items = new Vector();
  public Vector links = new Vector();
  public Preferences2 settings;
  public String sessionKey;

  public final String getName()
  {
    return names[0];
  }

  public final String getDescription()
  {
    String desc;
    if((desc = names[2]).length() == 0)
      return Text.lookup("91");
    else
      return desc;
  }

  public final String getLabel()
  {
    if(null == alias)
      return names[1];
    else
      return alias;
  }

  /**
   * Keeps a contact on the phone, or forgets it when remove is set; temporary items are not kept.
   */
  public static void saveContact(ClientInfo contact, boolean remove)
  {
    ByteUtil record = new ByteUtil();
    record.writeString("c" + contact.uid, true);
    record.writeString(contact.nickname, true);
    record.writeInt(contact.groupId, true);
    record.writeInt(contact.itemId, true);
    record.writeInt(contact.visibleId, true);
    record.writeInt(contact.invisibleId, true);
    record.writeInt(contact.ignoreId, true);
    record.writeByte(contact.hasFlag((byte)2) ? 1 : 0);
    Session.store("c" + contact.uid, remove || !contact.isContact() ? null : record.toByteArray());
  }

  public static void updateItem(Account item, boolean silent)
  {
    getManager().updateAccount(item, silent);
  }

  public abstract void reset();

  public abstract void disconnect();

  public abstract boolean isConnected();

  public abstract void connect();

  public abstract void dispose();

  public abstract void selectItem(String uid);

  public abstract Account createItem(String uid, String nickname);

  public final Account createItemFor(String uid)
  {
    return createItem(uid, uid);
  }

  public abstract void search(ResultListener callback, String args[]);

  public abstract void bindItem(Account item);

  public abstract SmileEntry getAdapter();

  public abstract void attachLink(Link link);

  public abstract void unbindItem(Account item);

  public abstract void renameLink(Link link, String name);

  public abstract void linkItem(Account item, Link link);

  public abstract void renameItem(Account item, String name);

  public final void setItemState(String uid, boolean state)
  {
    Account item;
    if((item = findItem(uid)) == null)
    {
      // With preference 158 set, a state change for an unknown uid is dropped instead of creating
      // a new item.
      if(Preferences.getBoolean(158))
        return;
      item = createItemFor(uid);
      addItem(item);
    }
    // A null from createItemFor passes through addItem, which ignores null, and stops here.
    if(item == null)
      return;
    item.setState(state);
    getManager().setAccountState(item, state);
  }

  private void updateItemFlags()
  {
    // Every item gets flag 16 while away and loses it otherwise; handleMessage requires this flag
    // before auto-replying.
    boolean silent = settings.isAway();
    for(int i = items.size() - 1; i >= 0; i--)
      ((Account)items.elementAt(i)).setFlag((byte)16, silent);
  }

  public final void shutdown()
  {
    for(int i = items.size() - 1; i >= 0; i--)
      ((Account)items.elementAt(i)).clearState();

    for(int i = links.size() - 1; i >= 0; i--)
      ((Link)links.elementAt(i)).clearState();

    AppContext.refreshList();
  }

  public final int getTotalCount()
  {
    int total = 0;
    for(int i = items.size() - 1; i >= 0; i--)
      total += ((Account)items.elementAt(i)).getMessageCount();

    return total;
  }

  public final int countActiveItems()
  {
    int active = 0;
    for(int i = items.size() - 1; i >= 0; i--)
    {
      if(((Account)items.elementAt(i)).isActive())
        active++;
    }

    return active;
  }

  public final Account findItem(String uid)
  {
    for(int i = items.size() - 1; i >= 0; i--)
    {
      Account item;
      if((item = (Account)items.elementAt(i)).uid.equals(uid))
        return item;
    }

    return null;
  }

  public final Link findLink(int id)
  {
    for(int i = links.size() - 1; i >= 0; i--)
    {
      Link link;
      if((link = (Link)links.elementAt(i)).id == id)
        return link;
    }

    return null;
  }

  public static AppContext getManager()
  {
    return AppContext.getInstance();
  }

  public final boolean containsItem(Account item)
  {
    return items.contains(item);
  }

  public final void addItem(Account item)
  {
    // A null or duplicate item causes no listener call and no reset.
    if(item == null || items.contains(item))
      return;
    items.addElement(item);
    getManager().onAccountAdded(item);
    reset();
  }

  public void setMode(int mode, String s)
  {
    // Each mode change draws a fresh session key before the status is applied.
    refreshSessionKey();
    settings.setStatus(mode);
    updateItemFlags();
  }

  private void refreshSessionKey()
  {
    sessionKey = ByteUtil.randomKey(true);
  }

  public final void handleMessage(BaseEntry message)
  {
    Account item = findItem(message.senderUid);
    // The block filter is consulted only for senders without an existing item.
    if(null == item && EventFilter.isBlocked(this, message))
      return;
    if(null == item)
    {
      item = createItemFor(message.senderUid);
      addItem(item);
    }
    if(null == item)
      return;
    // Evaluated before addMessage so the item's state is read as it was before this message; an
    // auto-reply needs away status, a contact item with flag 16, an incoming UpdateEvent and
    // preference 175.
    boolean newIncoming = settings.isAway() && item.isContact() && item.hasFlag((byte)16) && !message.outgoing && message instanceof UpdateEvent;
    item.addMessage(message);
    getManager().onAccountMessage(item);
    if(newIncoming && Preferences.getBoolean(175))
      item.sendMessage(Preferences.getString(28), true);
  }

  public final void reinitialize()
  {
    retryCount = Preferences.getInt(91);
    connect();
    refreshSessionKey();
  }

  public void resetRetries()
  {
    retryCount = Preferences.getInt(91);
  }

  public final void handleError(PacketException err)
  {
    // Only retryable errors reconnect; dispose runs before reload and connect so the old
    // connection is closed first.
    if(err.isRetryable() && --retryCount > 0)
    {
      dispose();
      Preferences.reload();
      connect();
    } else
    {
      // A fatal error that was not already handled closes the connection before being reported.
      if(err.fatal && !err.handled)
        dispose();
      PacketException.report(err);
    }
  }

  public final void removeItem(Account item)
  {
    if(!items.contains(item))
      return;
    items.removeElement(item);
    getManager().onAccountRemoved(item);
    reset();
  }

  public final void release()
  {
    // After this call findItem, addItem and the other methods that walk items or links can no
    // longer be used.
    names = null;
    items = null;
    links = null;
  }
}
