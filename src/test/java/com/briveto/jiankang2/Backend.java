/*
 * Launches the Python server script as a child process and points NetInterface.host at it; stop
 * ends that process.
 */
package com.briveto.jiankang2;

import com.briveto.jiankang.net.NetInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Runs the backend stand-in (stubs/backend/server.py) on 127.0.0.1 and points NetInterface at it. */
public class Backend {
	private static Process proc;

	public static void start() throws IOException {
		proc = new ProcessBuilder("python3", "stubs/backend/server.py", "--port", "0")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(proc.getInputStream())).readLine();
		if (line == null || !line.startsWith("PORT ")) {
			throw new IOException("backend stand-in did not start: " + line);
		}
		NetInterface.host = "http://127.0.0.1:" + line.substring(5).trim() + "/doctor/";
	}

	public static void stop() {
		proc.destroy();
	}
}
