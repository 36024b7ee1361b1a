/*
 * A ProtocolTask that runs a multi-step edit exchange of type 19 packets for a ClientInfo or a
 * Target. sendRequest sends an opening query, except in mode 3, and the first edit packet; each
 * acknowledgement (subtype 14) given to onPacket then sends the next packet and moves the state
 * machine on, normally ending with an end packet and state 3. The three-argument constructor sets
 * mode 4, which moves a client from one target to another. Session client and target lists are
 * updated as steps succeed. Listed failure codes set errorCode and state -1, isTimedOut also fails
 * after 10 seconds without an acknowledgement, and handleEvent reports the outcome.
 */
package unnamed;

import java.util.Vector;

public final class ConnectionHandshake extends ProtocolTask
{
  private ClientInfo source;
  private Target target;
  private Target newTarget;
  /**
   * 3 means complete and -1 failed; the other values mark which acknowledgement handleResponse is
   * waiting for.
   */
  private int state;
  private int mode;
  /**
   * Zero means no error; only the acknowledgement codes 2, 3, 10, 12 and 13 set it, so other
   * nonzero codes carry on normally.
   */
  private int errorCode;
  /**
   * Reset at construction and on each handled acknowledgement; isTimedOut fails the task 10000 ms
   * after it.
   */
  private long lastActivity;

  public ConnectionHandshake(ClientInfo source, int mode)
  {
    lastActivity = System.currentTimeMillis();
    this.mode = mode;
    this.source = source;
    target = null;
  }

  public ConnectionHandshake(Target target, int mode)
  {
    lastActivity = System.currentTimeMillis();
    this.mode = mode;
    source = null;
    this.target = target;
  }

  private void sendSetup() throws PacketException
  {
    byte[] payload;
    if(source != null)
    {
      // The target is taken from the source's group so state 18 can send that group's member list.
      target = (Target)source.getGroup();
      source.itemId = super.session.nextItemId();
      super.session.addClient(source);
      // Mode 5 makes buildPayload add the empty TLV 102.
      payload = buildPayload(source, source.groupId, mode == 5);
      state = 18;
    } else
    {
      payload = encodeTargets(target);
      state = 11;
    }
    send(new Packet(19, 8, ByteUtil.nextSequence(), payload));
  }

  public ConnectionHandshake(ClientInfo source, Target replacement, Target target)
  {
    lastActivity = System.currentTimeMillis();
    this.source = source;
    this.target = replacement;
    newTarget = target;
    mode = 4;
  }

  public final void sendRequest()
    throws PacketException
  {
    byte[] payload;
    // Mode 3 skips the opening query, and state 1 likewise skips the end packet for it.
    if(mode != 3)
      sendQuery();
    switch(mode)
    {
    case 1:
    case 5:
      sendSetup();
      break;

    case 4:
      send(new Packet(19, 9, ByteUtil.nextSequence(), buildPayload(source, target.id, false)));
      state = 4;
      break;

    case 3:
      if(source != null)
        payload = buildPayload(source, 0, false);
      else
        payload = encodeTargets(target);
      send(new Packet(19, 9, ByteUtil.nextSequence(), payload));
      state = 1;
      break;

    case 2:
      if(source != null)
      {
        payload = buildPayload(source, 0, false);
        state = 7;
      } else
      {
        payload = encodeTargets(target);
        state = 9;
      }
      send(new Packet(19, 10, ByteUtil.nextSequence(), payload));
      break;
    }
  }

  // Handles an acknowledgement packet and advances the edit state machine
  private boolean handleResponse(Message msg)
    throws PacketException
  {
    boolean handled = false;
    Packet packet;
    if(msg instanceof Packet && (packet = (Packet)msg).type == 19 && packet.subtype == 14)
    {
      // The first two payload bytes are the result code, which picks errorCode and is also tested
      // in state 18.
      int code = ByteUtil.readShort(packet.payload, 0);
      switch(code)
      {
      case 2:
        errorCode = 154;
        break;

      case 3:
        errorCode = 155;
        break;

      case 10:
        errorCode = 156;
        break;

      case 12:
        errorCode = 157;
        break;

      case 13:
        errorCode = 158;
        break;
      }
      if(errorCode != 0)
      {
        state = -1;
        return true;
      }
      switch(state)
      {
      case 7:
        // The group is read before removeClient, and its target list is sent once the removal is
        // acknowledged.
        Target t = (Target)source.getGroup();
        super.session.removeClient(source);
        sendTargetList(t);
        state = 8;
        break;

      case 8:
        sendEnd();
        state = 3;
        break;

      case 1:
        if(mode != 3)
          sendEnd();
        state = 3;
        break;

      case 9:
        sendItemList();
        state = 10;
        break;

      case 10:
        super.session.removeTarget(target);
        state = 3;
        sendEnd();
        break;

      case 11:
        // With session links present, the item list goes first and the target is added on the next
        // acknowledgement in state 12; otherwise it is added at once.
        if(super.session.links.size() > 0)
        {
          sendItemList();
          state = 12;
        } else
        {
          super.session.addTarget(target);
          sendEnd();
          state = 3;
        }
        break;

      case 12:
        super.session.addTarget(target);
        sendEnd();
        state = 3;
        break;

      case 14:
        sendEnd();
        state = 3;
        break;

      case 4:
        // The move first deletes the source from the old target, then switches its group and gives
        // it a new item id before it is re-added in state 5.
        send(new Packet(19, 10, ByteUtil.nextSequence(), buildPayload(source, target.id, false)));
        source.setGroup(newTarget);
        source.itemId = super.session.nextItemId();
        state = 5;
        break;

      case 5:
        send(new Packet(19, 8, ByteUtil.nextSequence(), buildPayload(source, newTarget.id, mode == 6)));
        state = 6;
        break;

      case 6:
        sendTargetList(newTarget);
        state = 14;
        break;

      case 18:
        // Example: an unlisted nonzero code such as 14 in mode 1 sends an end packet, switches to
        // mode 5 and repeats the query and setup, which returns the state to 18.
        if(code == 0)
        {
          sendTargetList(target);
          source.setFlag((byte)8, false);
          source.setFlag((byte)2, mode == 5);
        }
        sendEnd();
        if(code == 0)
        {
          state = 3;
        } else if(mode == 1)
        {
          mode = 5;
          sendQuery();
          sendSetup();
        }
        break;
      }
      handled = true;
      lastActivity = System.currentTimeMillis();
    }
    return handled;
  }

  private void sendQuery()
    throws PacketException
  {
    send(new Packet(19, 17, ByteUtil.nextSequence(), new byte[0]));
  }

  private void sendEnd()
    throws PacketException
  {
    send(new Packet(19, 18, ByteUtil.nextSequence(), new byte[0]));
  }

  private void sendItemList()
    throws PacketException
  {
    send(new Packet(19, 9, ByteUtil.nextSequence(), encodeItemList()));
  }

  private void sendTargetList(Target target)
    throws PacketException
  {
    send(new Packet(19, 9, ByteUtil.nextSequence(), encodeTargets(target)));
  }

  public final boolean onPacket(Message msg)
    throws PacketException
  {
    boolean handled;
    // On a failing acknowledgement an end packet closes the exchange, except in modes 4 and 3.
    if((handled = handleResponse(msg)) && errorCode != 0)
    {
      if(mode != 4 && mode != 3)
        sendEnd();
      lastActivity = System.currentTimeMillis();
    }
    return handled;
  }

  public final boolean isComplete()
  {
    if(state == 3)
      return true;
    else
      return false;
  }

  public final void handleEvent(int event)
  {
    switch(event)
    {
    case 2:
      switch(mode)
      {
      case 1:
      case 2:
      case 4:
      case 5:
      case 6:
        AppContext.refreshList();
        break;
      }
      if(mode != 2 && source != null)
        ChatSource.updateItem(source, true);
      AppContext.refreshScreen();
      return;

    case 3:
      // Without an errorCode, as after a timeout, a default exception with 154 and 3 is reported.
      super.session.handleError(errorCode != 0 ? new PacketException(errorCode, 0, true) : new PacketException(154, 3, true));
      break;
    }
  }

  public final boolean isTimedOut()
  {
    if(state == -1)
      return true;
    // A recorded errorCode also fails the task, even when the 10 seconds have not passed.
    if(lastActivity + 10000L < System.currentTimeMillis() || errorCode != 0)
      state = -1;
    if(state == -1)
      return true;
    else
      return false;
  }

  private byte[] buildPayload(ClientInfo source, int groupId, boolean awaitingAuthorization)
  {
    ByteUtil packer = new ByteUtil();
    // Zero falls back to the source's own group id.
    if(groupId == 0)
      groupId = source.groupId;
    packer.writeString(source.uid, true);
    packer.writeShort(groupId, true);
    packer.writeShort(source.itemId, true);
    packer.writeShort(0, true);
    ByteUtil attributes = new ByteUtil();
    // Mode 2 omits the nickname attribute, leaving a zero-length attribute block unless TLV 102 is
    // added.
    if(mode != 2)
    {
      attributes.writeShort(305, true);
      attributes.writeString(source.nickname, true);
    }
    if(awaitingAuthorization)
      attributes.writeTlv(102, null);
    // The attribute block is length-prefixed so its size is known before its bytes.
    packer.writeShort(attributes.length(), true);
    packer.writeBytes(attributes.toByteArray());
    return packer.toByteArray();
  }

  private static byte[] encodeTargets(Target target)
  {
    ByteUtil packer = new ByteUtil();
    packer.writeString(target.name, true);
    packer.writeShort(target.id, true);
    packer.writeShort(0, true);
    packer.writeShort(1, true);
    Vector clientList = target.members;
    int count;
    if((count = clientList.size()) != 0)
    {
      // The length covers the two shorts that follow plus two bytes per id: with three members it
      // writes 10, then 200, then 6, then three item ids.
      packer.writeShort(count * 2 + 4, true);
      packer.writeShort(200, true);
      packer.writeShort(count * 2, true);
      for(int i = 0; i < count; i++)
        packer.writeShort(((ClientInfo)clientList.elementAt(i)).itemId, true);

    } else
    {
      // A target with no members gets a zero-length block instead.
      packer.writeShort(0, true);
    }
    return packer.toByteArray();
  }

  private byte[] encodeItemList()
  {
    ByteUtil packer = new ByteUtil();
    Vector linkList = super.session.links;
    int count = linkList.size();
    packer.writeString("", true);
    packer.writeShort(0, true);
    packer.writeShort(0, true);
    packer.writeShort(1, true);
    // This block is always written; with no links it is just the length 4, 200 and 0.
    packer.writeShort(count * 2 + 4, true);
    packer.writeShort(200, true);
    packer.writeShort(count * 2, true);
    for(int i = 0; i < count; i++)
    {
      Target t = (Target)linkList.elementAt(i);
      packer.writeShort(t.id, true);
    }

    return packer.toByteArray();
  }
}
