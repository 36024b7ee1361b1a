package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The reading side of a connection: frames are parsed and handed to the session.
 */
public abstract class ConnectionBase implements Runnable {
	/**
	 * The connection counts as closed until a reader starts.
	 */
	public volatile boolean closed = true;
	public final Vector outgoing = new Vector();
	protected Thread readerThread;
	public Session session;

	public final boolean isRunning() {
		return !closed;
	}

	/**
	 * False when the stream ends before the buffer is full.
	 */
	public static boolean readFully(InputStream input, byte[] buf) throws IOException {
		// read may return fewer bytes than asked for, so the loop runs until the buffer is full.
		for (int n = 0, r; n < buf.length; n += r) {
			if ((r = input.read(buf, n, buf.length - n)) < 0)
				return false;
		}
		return true;
	}

	/**
	 * Channel 2 frames carry packets; keep-alives and other channels are dropped.
	 */
	protected final void dispatch(byte[] header, byte[] body) throws PacketException {
		// Byte 1 of the header is the channel.
		if (ByteUtil.readByte(header, 1) != 2)
			return;
		// Packet.parse gets the header and body as one frame.
		byte[] frame = new byte[header.length + body.length];
		System.arraycopy(header, 0, frame, 0, header.length);
		System.arraycopy(body, 0, frame, header.length, body.length);
		session.onMessage(Packet.parse(frame, 0, frame.length));
	}

	/**
	 * Errors of a reader that was closed or replaced on purpose are not reported.
	 */
	protected final void onError(PacketException e) {
		// A replaced reader's errors are dropped, because readerThread already points to the new
		// reader.
		if (!closed && Thread.currentThread() == readerThread)
			session.handleError(e);
	}

	/**
	 * Only the current reader marks the connection lost: handleError may already have
	 * reconnected.
	 */
	protected final void onReaderExit() {
		onError(new PacketException(120, 4));
	}
}
