package unnamed;

/**
 * A protocol or connection error. The code is a text id. The two-argument form is a fatal
 * connection error; the three-argument form, from tasks, is reported without dropping the
 * connection.
 */
public final class PacketException extends Exception {
	public int code;
	public int subCode;
	public boolean fatal;
	public boolean handled;

	public PacketException(int code, int subCode) {
		this.code = code;
		this.subCode = subCode;
		// This form is always fatal and never marked handled.
		fatal = true;
	}

	public PacketException(int code, int subCode, boolean handled) {
		this.code = code;
		this.subCode = subCode;
		// This form is never fatal.
		this.handled = handled;
	}

	/**
	 * I/O failures are worth a reconnect.
	 */
	public final boolean isRetryable() {
		// Only code 120 counts as retryable.
		return code == 120;
	}

	public static void report(PacketException e) {
		// The code is looked up as a text id by its decimal string; the sub-code follows the '#'.
		AppContext.alert(Text.lookup(String.valueOf(e.code)) + " #" + e.subCode);
	}
}
