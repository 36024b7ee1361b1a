package unnamed;

/**
 * Sends an add or remove request for one of a contact's three item ids. requestType 2, 3 or 14
 * selects visibleId, invisibleId or ignoreId. On a successful reply the chosen value is written
 * back to the contact and saved. The task completes after one reply and times out 3 s after
 * sending.
 */
public final class ProfileRequestTask extends ProtocolTask{
  private long startTime;
  
  private int responses = 0,
  status, requestType;
  private ClientInfo contact;
  
  public ProfileRequestTask(int requestType, ClientInfo contact){
    super();
    this.requestType = requestType;
    this.contact = contact;
  }
  
  private int value;
  
  public final void sendRequest() throws PacketException{
    value = 0;
    switch(requestType){
    	case 2:
    		value = contact.visibleId;
    	break;
      case 3:
      	value = contact.invisibleId;
      break;
      case 14:
      	value = contact.ignoreId;
      break;
      default:
      break;
    }
    // A zero id means no item yet. A fresh id is drawn, and status 0 picks subtype 8. Otherwise
    // status 1 picks subtype 10 and value is reset to 0, so success clears the field.
    if(value==0){
      value = super.session.nextItemId();
      status = 0;
    }else{
      status = 1;
    }
    ByteUtil request = new ByteUtil();
    request.writeInt(contact.id, true);
    request.writeShort(0, true);
    request.writeShort(value, true);
    request.writeShort(requestType, true);
    request.writeShort(0, false);

    Packet packet = null;
    switch(status){
      case 0:
        packet = new Packet(19, 8, request.toByteArray());
        break;
      case 1:
        packet = new Packet(19, 10, request.toByteArray());
        value = 0;
        break;
      default:
        break;
    }
    send(packet);
    this.startTime = System.currentTimeMillis();
  }
  public final boolean onPacket(final Message msg) throws PacketException{
    if(msg instanceof Packet){
      Packet packet = (Packet) msg;
      if(packet.type != 19)
        return false;
      if(packet.subtype != 14)
        return false;
      // A leading zero short counts as success. Only then is the contact updated and saved, yet
      // any type 19 subtype 14 reply still counts as a response.
      if(ByteUtil.readShort(packet.payload, 0, false)==0){
        switch(requestType){
        	case 2:
        		contact.visibleId = value;
        	break;
          case 3:
          	contact.invisibleId = value;
          break;
          case 14:
          	contact.ignoreId = value;
          break;
          default:
          break;
        }
        ChatSource.saveContact(contact, false);
      }
      responses++;
      return true;
    }
    return false;
  }
  public final boolean isComplete(){
    if(responses >= 1)
      return true;
    return false;
  }
  public final boolean isTimedOut(){
    // startTime is 0 until sendRequest runs, so a task not yet sent reports timed out.
    if(startTime + 3000L < System.currentTimeMillis())
      return true;
    return false;
  }
  public final int getProgress(){
    return responses * 100 / 1;
  }
}
