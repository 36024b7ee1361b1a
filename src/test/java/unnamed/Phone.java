package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Test setup, once a run: the stub server as a process of its own on a free loopback port, and the
 * MIDlet started in MicroEmulator's headless phone (RMS in a fresh user.home).
 */
final class Phone {
	private static Process server;

	static synchronized void start() throws Exception {
		if (server != null)
			return;
		// Binds port 0 to get a free port number, then frees it for the server process.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		server = new ProcessBuilder("java", "stubs/StubServer.java", String.valueOf(port)).redirectErrorStream(true).start();
		// Reads the server's first line, which it prints only once it is listening, so the phone
		// never connects too early.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.destroy();
			}
		});
		// Removes the emulator's stored data so every run starts with empty RMS.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "unnamed.ChatMIDlet" });
		// Waits up to 5 s for the MIDlet's first screen.
		for (int i = 0; i < 100 && AppContext.current() == null; i++)
			pause();
		// Points preference 2, the server address, at the stub server.
		Preferences.setString(2, "localhost:" + port);
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		f.delete();
	}

	/**
	 * A new session signed on as uid, the way the connect form does it.
	 */
	static Session connect(String uid) throws Exception {
		start();
		Preferences.setString(1, uid);
		Session session = new Session();
		session.reinitialize();
		return session;
	}

	/**
	 * The screen on show once it is of the given class: the phone changes screens on its event
	 * thread.
	 */
	static Object shown(Class type) throws InterruptedException {
		for (int i = 0; i < 100 && !type.isInstance(AppContext.current()); i++)
			pause();
		return AppContext.current();
	}

	/**
	 * Every wait loop polls in 50 ms steps, so 100 tries make 5 s.
	 */
	static void pause() throws InterruptedException {
		Thread.sleep(50);
	}
}
