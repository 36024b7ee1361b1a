/*
 * Builds a tagged request from a ten-slot parameter array, sends it, and parses the profile reply
 * into a ProfileData passed to the listener. sendRequest sets state 1. onPacket accepts
 * ExtPacketV3 replies only in state 1 or 4. A reply with header 0xA401 moves the task to state 4
 * and keeps it waiting for more. One with 0xAE01 passes through 5 to 6, which isComplete treats as
 * done. handleEvent reports failure or completion from outside events, and isTimedOut covers both
 * failure and inactivity.
 */
package unnamed;

public final class HandshakeTask extends ProtocolTask
{
  private int state; //1 = request sent, 4/5 = reply received, 6/7 = complete, -1 = failed
  private String[] params;
  
  public final boolean canRetry() { return true;}
  public HandshakeTask(ResultListener listener, String[] fields){
    super();
    this.params = fields;
    this.listener = listener;
  }
  public final boolean isTimedOut(){
  	// A failed task reports timed out at once; otherwise it expires 60000 ms after construction or
  	// the last packet that onPacket saw.
  	if(state==-1 || lastActivity + 60000L < System.currentTimeMillis()){
      return true;
    }
    return false;
  }

  /**
   * Set when the task is built and refreshed by every onPacket call, but not by sendRequest.
   */
  private long lastActivity = System.currentTimeMillis();
  private ResultListener listener;
  /**
   * Event 2 sets state 7 so isComplete turns true. Event 3 in state 4 goes to the session as an
   * error instead of failing the listener. Unknown events are ignored.
   */
  public final void handleEvent(int eventType){
  switch(eventType){
    case 1:
      listener.onFailed();
      return;
    case 2:
      listener.onFinished();
      state = 7;
      break;
    case 3:
    	if(state==4){
		  	session.handleError(new PacketException(159, 0, true));
		  	return;
    	}
    	listener.onFailed();
      return;
    default:
      break;
  }
  }
  public final boolean isComplete(){
    if(state==6 || state==7)
    	return true;
    return false;
  }
  public final void sendRequest() throws PacketException{
    ByteUtil data = new ByteUtil();
    
    //Empty parameters count as missing
    for(int i=params.length-1; i>=0; i--){
    	// Rewriting the array in place lets every later check test only for null; the caller's
    	// array sees these nulls too.
    	if(params[i]==null)
    		continue;
    	if(params[i].length()==0)
    		params[i] = null;
    }
    
    data.writeShort(0x5F05, true);
    int id;
    // The id field is sent only for a nonzero value, so a zero result from parsing, including the
    // fallback 0, omits it.
    if((id = ByteUtil.parseInt(params[0], 0))!=0){
    	data.writeShort(0x3601, true);
    	data.writeShort(4, false); 
      data.writeInt(id, false);
    }

    if(params[1]!=null)
    	data.writeField(0x5401, params[1]);
    if(params[2]!=null)
    	data.writeField(0x4001, params[2]);
    if(params[3]!=null)
    	data.writeField(0x4a01, params[3]);

    if(params[4]!=null)
    	data.writeField(0x5E01, params[4]);

    if(params[5]!=null)
    	data.writeField(0x9001, params[5]);

    if(params[6]!=null)
      data.writeField(0x2602, params[6]);
    
    //Range given as "from-to"
    String[] range = ByteUtil.split(params[9], '-');
    // A two-part value with at least one nonempty side is sent; an empty lower bound falls back to
    // 0 and an empty upper one to 99, so "18-" sends 18 and 99.
    if(range.length==2 && (
    	range[0].length()>0
      ||range[1].length()>0
    )){
    	data.writeShort(0x6801, true);
      data.writeShort(4, false);
    	data.writeShort(ByteUtil.parseInt(range[0], 0), false);
    	data.writeShort(ByteUtil.parseInt(range[1], 99), false);
    }
    
    
    int phoneStatus;
		
		// The status byte is sent only when it parses to nonzero.
		if((phoneStatus = ByteUtil.parseInt(params[7], 0))!=0)
    {
      data.writeShort(0x7C01, true);
      data.writeShort(1, false);
    	data.writeByte(phoneStatus);
		}
    
    // Always sent: only the exact string "1" gives 1, so null or any other text sends 0.
    int allowContacts = "1".equals(params[8]) ? 1 : 0;
    data.writeShort(0x3002, true);
    data.writeShort(1, false);
    data.writeByte(allowContacts);
    
    // State becomes 1 only after send returns, so a throwing send leaves state 0 and onPacket then
    // ignores all replies.
    send(new ExtPacket(2L, 2, session.getSessionId(), 0x07D0, new byte[0], data.toByteArray()));
    
    state = 1;
  }
  public final boolean onPacket(Message msg) throws PacketException
  {
    if((state==1 || state==4) && msg instanceof ExtPacketV3)
    {
      ExtPacketV3 packet = (ExtPacketV3) msg;
      ProfileData data = new ProfileData();
      int offset = 0;
      byte[] payload = packet.payload;
      // Nine bytes are the fixed minimum: a 2-byte header, a marker byte at 2, two skipped bytes
      // and a 4-byte id at offset 5.
      if(payload == null || !fits(payload, 0, 9)){
        state = -1;
        lastActivity = System.currentTimeMillis();
        return false;
      }
      // Any other header leaves the state as it was, so parsing still goes on.
      if(ByteUtil.readShort(payload, 0)==0xA401){
        state = 4;
      }
      else if(ByteUtil.readShort(payload, 0)==0xAE01){
        state = 5;
      }
      offset += 2;
      // Marker 0xA at offset 2 starts a record; offset jumps from 2 to 5, past bytes 3 and 4, to
      // the id.
      if(ByteUtil.readByte(payload, 2)==0xA){
        offset += 3;
        data.id = String.valueOf(ByteUtil.readInt(payload, 5, false));
        offset += 4;
        String[] texts = new String[4];
        // Each of the four strings is a 2-byte length and its bytes; both are bounds-checked
        // before decoding, so truncated data sets state -1 instead of reading past the end.
        for(int i=0; i<4; i++){
          if(!fits(payload, offset, 2)){
            state = -1;
            lastActivity = System.currentTimeMillis();
            return false;
          }
          int length = ByteUtil.readShort(payload, offset, false);
          if(!fits(payload, offset + 2, length)){
            state = -1;
            lastActivity = System.currentTimeMillis();
            return false;
          }
          texts[i] = Codec.decodeString(payload, offset+2, length);
          offset += 2 + length;
        }
        // Six trailing bytes follow the strings: visibility 1, age 2, rank 1, birthday 2.
        if(!fits(payload, offset, 6)){
          state = -1;
          lastActivity = System.currentTimeMillis();
          return false;
        }
        data.nickname = texts[0];
        data.firstName = texts[1];
        data.lastName = texts[2];
        data.city = texts[3];
        // The flag is inverted: a zero byte yields "1".
        data.isVisible = ByteUtil.readByte(payload, offset)==0 ? "1" : "0";
        ++offset;
        data.ageText = Integer.toString(ByteUtil.readShort(payload, offset, false));
        offset += 2;
        data.rank = (byte) ByteUtil.readByte(payload, offset);
        ++offset;
        data.birthday = ByteUtil.readShort(payload, offset, false);
        listener.onProfile(data);
        // Only an 0xAE01 reply completes the task; after 0xA401 it stays in 4 and accepts the next
        // reply.
        if(state==5){
          state = 6;
        }
      }else{
        state = -1;
      }
    }
    // Every path returns false, and every packet, matching or not, restarts the 60 s inactivity
    // window.
    lastActivity = System.currentTimeMillis();
    return false;
  }

  /**
   * Comparing offset with data.length - length cannot overflow the way offset + length could; for
   * a 9-byte array, offset 5 and length 4 give 5 <= 5, true.
   */
  private static boolean fits(byte[] data, int offset, int length){
    return offset >= 0 && length >= 0 && offset <= data.length - length;
  }
}
