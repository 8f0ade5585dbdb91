/*
 * Starts the stub ad server as a separate JVM that runs stubs/AdServer.java from source with the
 * port and an ads file. Tests read its request log over HTTP and stop it when done. The
 * constructor returns only once the child's first output line says it is listening, so requests
 * made right after never race its start.
 */
package com.calvidor.adsdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Scanner;

/**
 * Runs the ad-server stand-in (stubs/AdServer.java) on the port the host manifest's Adwo_Server
 * names (the build's stub.port), with the given ads file.
 */
public final class StubServer {

	/**
	 * Taken from the stub.port system property, with 18765 when unset; BASE is built from it once,
	 * at class load.
	 */
	public static final int PORT = Integer.getInteger("stub.port", 18765);

	public static final String BASE = "http://127.0.0.1:" + PORT;

	private final Process process;

	public StubServer(String adsFile) throws Exception {
		// The child runs on the java binary of the JVM that runs the tests.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/AdServer.java", String.valueOf(PORT), adsFile)
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		String line = out.readLine();
		// A null line means the child exited before printing; either way it is destroyed so no
		// process outlives the failed constructor.
		if (line == null || !line.startsWith("AdServer listening")) {
			process.destroy();
			throw new IllegalStateException("stand-in did not start: " + line);
		}
		// keep draining its record lines so it never blocks on a full pipe
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (Exception e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	/** What the stand-in has recorded so far, one line per request. */
	public String records() throws Exception {
		try (InputStream in = new URL(BASE + "/records").openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes next() return the whole body; an empty body gives "" instead
			// of NoSuchElementException.
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	public void stop() throws Exception {
		// Waits for the process to end, so its port is free before the next test starts another
		// server.
		process.getOutputStream().close();
		process.destroy();
		process.waitFor();
	}
}
