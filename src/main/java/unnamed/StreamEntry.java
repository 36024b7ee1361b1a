package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * StreamEntry is a BaseEntry variant for streaming content from
 * some input stream.
 */
public final class StreamEntry extends BaseEntry {
	public String fileName;
	public String contentType;
	public InputStream stream;
	public int size;

	public StreamEntry(String senderUid, Account account,
			String fileName, String mimeType,
			InputStream stream, int size) {
		super(0L, senderUid, 26);

		this.account     = account;
		this.fileName    = fileName;
		this.contentType = mimeType;
		this.stream      = stream;
		this.size        = size;
	}

	/**
	 * Chunks are 0-based and 2048 bytes each. Sizes that are exact multiples still report a final
	 * chunk, which is empty.
	 */
	public final boolean hasChunk(int chunkIndex) {
		if (chunkIndex <= size / 2048) {
			return true;
		}
		return false;
	}

	public final byte[] readChunk(int chunkIndex) throws IOException {
		byte[] chunk;

		// Each chunk carries a leading marker byte (6) before its data. For example, size 5000
		// gives chunks of 2048, 2048 and 904 data bytes.
		if (chunkIndex < size / 2048) {
			chunk = new byte[2049];
		} else { // last chunk
			chunk = new byte[(size % 2048) + 1];
		}

		ByteUtil.writeByte(chunk, 0, 6);

		// A single read may fill less than the chunk, so reading goes on until it is full. A read
		// error, or a stream that ends early, reaches the caller.
		new DataInputStream(stream).readFully(chunk, 1, chunk.length-1);

		return chunk;
	}

	public final String getContentType() {
		return contentType;
	}
}
