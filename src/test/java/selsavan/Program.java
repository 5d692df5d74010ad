/*
 * When a descriptor path is given, ControlStandIn is started on it first; then SelsaVan is built,
 * the user logged in, every button enabled and the dialogs dismissed. start() copies sysconf.nfl
 * to target and stop() copies it back, so each test class calls them as a pair. Standard output is
 * also kept in printed, for tests to search.
 */
package selsavan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

// test helper: the program as its main() starts it, with the control stand-in as its control

class Program {
	static File settings = new File("sysconf.nfl");
	static File saved = new File("target/sysconf.nfl.saved");
	static SelsaVan program;
	static ByteArrayOutputStream printed = new ByteArrayOutputStream();

	static void start(String descriptor) throws Exception {
		Files.copy(settings.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {		// keep what the stand-in prints
			public void write(int b) { out.write(b); synchronized (printed) { printed.write(b); } }
		}, true));
		if (descriptor != null) ControlStandIn.main(new String[] {descriptor});
		program = new SelsaVan();
		Users.logIn();
		SelsaVan.enableAllButtons();
		Dialogs.dismissAll();
	}

	static void stop() throws Exception {
		Files.copy(saved.toPath(), settings.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	static String printed() {
		synchronized (printed) { return printed.toString(); }
	}

	/**
	 * Polls every 100 ms, at most 300 times, so a condition gets about 30 s before false is
	 * returned.
	 */
	static boolean waitFor(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (c.call()) return true;
			Thread.sleep(100);
		}
		return false;
	}
}
