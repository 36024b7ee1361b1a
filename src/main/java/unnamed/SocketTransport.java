/*
 * A TCP transport. connect opens the socket and streams, resets the counters, empties the outgoing
 * queue and starts a reader thread on run. send stamps ExtPacket sequences and writes frames under
 * a lock on the output stream. run reads each frame as a 6-byte header plus a body and dispatches
 * it. Errors become PacketException codes for onError, and onReaderExit always runs last.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketTransport extends ConnectionBase
{
  private int sessionSequence;
  private int packetId;
  private SocketConnection connection;
  private OutputStream output;
  private InputStream input;

  public final void connect(String address) throws PacketException {
  try {
    // Closing first releases any previous connection before reconnecting.
    closeStreams();
    connection = (SocketConnection)Connector.open("socket://" + address, Connector.READ_WRITE);
    input = connection.openInputStream();
    output = connection.openOutputStream();
    super.closed = false;
    sessionSequence = ByteUtil.randomInt() % 0xFFF;
    // Sequence numbers for ExtPacket frames restart at 2 on each connection.
    packetId = 2;

    // The queue is emptied under its own lock, so messages queued for an earlier connection are
    // not sent on this one.
    synchronized (outgoing) {
    	outgoing.removeAllElements();
    }

    readerThread = new Thread(this);
    readerThread.start();

    return;
  }
  catch (ConnectionNotFoundException ce) {
    // Codes: 121 when no connection can be found, 122 for a bad address, 120 with 0 for I/O and
    // 120 with 2 otherwise.
    throw new PacketException(121, 0);
  }
  catch (IllegalArgumentException e) {
    throw new PacketException(122, 0);
  }
  catch (IOException ie) {
    throw new PacketException(120, 0);
  }
  catch (Exception e) {
    throw new PacketException(120, 2);
  }
}

  public final void closeStreams(){
    try{ if( connection != null )connection.close(); }catch (Exception exception) {}
    connection = null;
    try{ if( input != null )input.close(); }catch (Exception exception) {}
    input = null;
    try{ if( output != null ) output.close(); }catch (Exception exception) {}
    output = null;
  }
	
	public final void send(Message msg) throws PacketException{
		if (this.output == null) throw new PacketException(123, 0);
		// Locking the stream keeps frames from interleaving and gives each ExtPacket a unique
		// packetId.
		synchronized(this.output){
			try{
				sessionSequence += 1;
				if(msg instanceof ExtPacket)
					((ExtPacket) msg).sequence = (packetId++);
				
				byte[] frame = msg.toBytes();
				this.output.write(frame);
				this.output.flush();
				// A fixed 51 is added to each sent frame's length.
				TrafficMonitor.addSent(frame.length + 51);
			}
			catch (IOException ie){
				throw new PacketException(120,3);
			}
		}
	}
  public final int getLocalPort(){
    try{
      return connection.getLocalPort();
    }catch(IOException ie){ return 0; }
  }

  public final byte[] getLocalAddress(){
    try{
      return ByteUtil.parseAddress(connection.getLocalAddress());
    }catch(IOException ie){ return new byte[4]; }
  }
  
  public final void run(){
    //6-byte header: marker byte 42, body length at offset 4
    byte[] buf = new byte[6];
    try{
      
      for(;isRunning();){
        if(Preferences.getBoolean(166)){
           // When key 166 is set, the reader polls every 250 ms instead of blocking in read.
           while(input != null && input.available()==0)
             Thread.sleep(250L);
        }
        // A false result ends the loop without calling onError.
        if(!ConnectionBase.readFully(this.input, buf)) break;
        if(ByteUtil.readByte(buf, 0)!=42){
        	throw new PacketException(124, 0);
        }
        // The body length is read from header offset 4; a value of 16 allocates a 16-byte body.
        byte[] packetBody = new byte[ByteUtil.readShort(buf, 4)];
        if (!ConnectionBase.readFully(this.input, packetBody))
          break;
        // Header and body lengths plus a fixed 57 are counted.
        TrafficMonitor.addReceived(buf.length + packetBody.length + 57);
        dispatch(buf, packetBody);
      }
    }catch(NullPointerException npe){ onError(new PacketException(120,3)); }
    catch(InterruptedException ie){ onError(new PacketException(120,5)); }
    catch(PacketException pe){ onError(pe);
    }catch (IOException e){ onError(new PacketException(120,1)); }
    
  // Runs after a normal exit and after every caught error.
  onReaderExit();
  }
}
