/*
 * Tests the restart agent end to end by running Agent.main in a child JVM whose environment holds
 * its settings, then connecting to the agent's port to send commands. A fake Tomcat thread plays
 * the shutdown port: it records the one command it receives and flags when it has closed. A shell
 * startup script writes its flags and working directory to a file, so a test can tell whether and
 * how the agent started Tomcat. Each test polls the agent's captured output or that file, for up
 * to 20 s, instead of sleeping a fixed time.
 */
package com.belvator.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs the agent as its users do: Agent.main in its own JVM, with its settings in
 * the environment, and commands sent to its TCP port.
 */
class AgentTest {

	/**
	 * Printed when a command is refused. Tests send one last unknown command and wait for this
	 * text, which shows the agent has finished with the commands sent before it.
	 */
	private static final String WRONG_COMMAND = "Wrong command has been provided. Only shutdown and start commands are valid!";

	@TempDir
	File catalinaHome;

	private File trace;
	private FakeTomcat tomcat;
	private Process agent;
	private int agentPort;
	/**
	 * A StringBuffer, because the reader thread appends to it while the test thread reads it.
	 */
	private final StringBuffer output = new StringBuffer();

	@BeforeEach
	void setUp() throws IOException {
		// The startup script leaves its shell flags and working directory behind.
		File bin = new File(catalinaHome, "bin");
		bin.mkdir();
		// The script writes the shell's flags ("$-") and its working directory to ../started,
		// which lands in catalinaHome only if the agent runs the script from bin.
		Files.write(new File(bin, "startup.sh").toPath(), "echo \"$- $(pwd)\" > ../started\n".getBytes());
		trace = new File(catalinaHome, "started");
		tomcat = new FakeTomcat();
		tomcat.start();
	}

	@AfterEach
	void tearDown() throws Exception {
		if (agent != null) {
			// Waiting for the process to end makes sure the agent's port is released before the
			// next test.
			agent.destroyForcibly().waitFor();
		}
		// Closing the socket also ends the FakeTomcat thread: an accept blocked on it throws an
		// IOException, which run swallows.
		tomcat.server.close();
	}

	@Test
	void restartStopsTomcatThenRunsStartupScriptInCatalinaBin() throws Exception {
		startAgent(settings());
		send("REBOOT");
		await(() -> trace.length() > 0, "the startup script to run");

		assertEquals("STOPME", tomcat.command);
		assertTrue(tomcat.closed, "the script ran before Tomcat's shutdown port closed");
		// The limit of 2 keeps a directory that contains spaces in one piece. For example, "ehB
		// /tmp/x/bin" gives ["ehB", "/tmp/x/bin"].
		String[] flagsAndDir = new String(Files.readAllBytes(trace.toPath())).trim().split(" ", 2);
		assertTrue(flagsAndDir[0].contains("e"), "TOMCAT_STARTUP_PROCESS_CMD_ARGS was not passed");
		// The expected path is built from the canonical form, so it still matches when the temp
		// directory is reached through a symbolic link.
		assertEquals(new File(catalinaHome.getCanonicalFile(), "bin").getPath(), flagsAndDir[1]);
	}

	@Test
	void shutdownStopsTomcatAndWaitsWithoutStartingIt() throws Exception {
		startAgent(settings());
		send("STOPME");
		// NEXT is not a valid command, so its refusal shows the agent has moved past STOPME.
		send("NEXT");
		awaitOutput(WRONG_COMMAND);

		assertEquals("STOPME", tomcat.command);
		assertTrue(tomcat.closed, "the agent took its next command before Tomcat's shutdown port closed");
		assertFalse(trace.exists());
	}

	@Test
	void wrongCommandIsRefusedAndNextConnectionServed() throws Exception {
		startAgent(settings());
		send("REBOOTX");
		// A lower-case valid command is expected to be refused as well.
		send("stopme");
		await(() -> count(WRONG_COMMAND) == 2, "both commands to be refused");
		assertNull(tomcat.command);
	}

	@ParameterizedTest
	@CsvSource({
		"TOMCAT_STARTUP_PROCESS_CMD, Tomcat startup os command must be given to start server., 1",
		"TOMCAT_STARTUP_SCRIPT, Tomcat startup script must be given to start server., 1",
		"TOMCAT_SHUTDOWN_ADDRESS, Tomcat shutdown address must be given to shutdown server., 2",
		"TOMCAT_SHUTDOWN_PORT, Tomcat shutdown port must be given to shutdown server., 2",
		"TOMCAT_SHUTDOWN_COMMAND, Tomcat shutdown command must be given to shutdown server., 2" })
	void missingSettingIsReportedAndNothingDone(String setting, String message, int times) throws Exception {
		Map<String, String> env = settings();
		env.put(setting, "");
		startAgent(env);
		send("REBOOT");
		// The shutdown settings are needed both for REBOOT and for the shutdown command, so their
		// message is expected twice. The startup settings matter only for REBOOT, so theirs
		// appears once.
		if (times == 2) {
			// Without TOMCAT_SHUTDOWN_COMMAND the agent still listens for SHUTDOWN.
			send(env.get("TOMCAT_SHUTDOWN_COMMAND").isEmpty() ? "SHUTDOWN" : "STOPME");
		}
		send("NEXT");
		awaitOutput(WRONG_COMMAND);

		assertEquals(times, count(message), output.toString());
		assertNull(tomcat.command);
		assertFalse(trace.exists());
	}

	private Map<String, String> settings() throws IOException {
		// Binding port 0 finds a free port; the socket is closed so that the agent can bind the
		// same port.
		try (ServerSocket free = new ServerSocket(0)) {
			agentPort = free.getLocalPort();
		}
		Map<String, String> env = new HashMap<>();
		env.put("AGENT_RESTART_PORT", String.valueOf(agentPort));
		env.put("AGENT_RESTART_ADDRESS", "localhost");
		env.put("AGENT_RESTART_COMMAND", "REBOOT");
		env.put("TOMCAT_SHUTDOWN_COMMAND", "STOPME");
		env.put("TOMCAT_SHUTDOWN_ADDRESS", "localhost");
		env.put("TOMCAT_SHUTDOWN_PORT", String.valueOf(tomcat.server.getLocalPort()));
		env.put("TOMCAT_STARTUP_PROCESS_CMD", "sh");
		env.put("TOMCAT_STARTUP_PROCESS_CMD_ARGS", "-e");
		env.put("TOMCAT_STARTUP_SCRIPT", new File(catalinaHome, "bin/startup.sh").getPath());
		env.put("CATALINA_HOME", catalinaHome.getPath());
		return env;
	}

	private void startAgent(Map<String, String> env) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Agent.class.getName());
		builder.environment().putAll(env);
		// Merging stderr into stdout means messages are captured whichever stream the agent writes
		// them to.
		builder.redirectErrorStream(true);
		agent = builder.start();
		final InputStream is = agent.getInputStream();
		// The reader drains the pipe continuously so the child never blocks on a full buffer. It
		// stops at end of stream when the process dies.
		Thread reader = new Thread(() -> {
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(is))) {
				for (String line; (line = lines.readLine()) != null;) {
					output.append(line).append('\n');
				}
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		// Waiting for this line ensures send() never connects before the agent has bound its port.
		awaitOutput("Starting to accept at localhost on port " + agentPort);
	}

	private void send(String command) throws IOException {
		try (Socket socket = new Socket("localhost", agentPort)) {
			// Closing the socket after the write gives the agent an end of stream after the
			// newline.
			socket.getOutputStream().write((command + "\n").getBytes());
		}
	}

	private int count(String text) {
		// A limit of -1 keeps trailing empty pieces, so pieces minus one equals the number of
		// occurrences. For example, "aXbX" split on "X" gives three pieces, hence 2. Quoting makes
		// the "." and "!" in messages match literally.
		return output.toString().split(Pattern.quote(text), -1).length - 1;
	}

	private void awaitOutput(String text) throws InterruptedException {
		await(() -> output.toString().contains(text), "\"" + text + "\"");
	}

	private void await(BooleanSupplier condition, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "waited in vain for " + what + "; agent printed:\n" + output);
			Thread.sleep(50);
		}
	}

	/**
	 * Tomcat's shutdown port: it reads one command up to the end of the stream, then
	 * answers the agent's checks for 6 s more, longer than the agent's own 5 s wait,
	 * before it closes.
	 */
	private class FakeTomcat extends Thread {
		final ServerSocket server = new ServerSocket(0);
		volatile String command;
		volatile boolean closed;

		FakeTomcat() throws IOException {
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				try (Socket socket = server.accept()) {
					ByteArrayOutputStream received = new ByteArrayOutputStream();
					InputStream in = socket.getInputStream();
					// Reads until the agent closes its side, so the command is stored exactly as
					// sent. The "STOPME" assertions rely on it arriving with no line ending.
					for (int ch; (ch = in.read()) != -1;) {
						received.write(ch);
					}
					command = received.toString();
				}
				long end = System.currentTimeMillis() + 6000;
				// The 100 ms timeout lets the loop re-check its deadline while no one connects.
				server.setSoTimeout(100);
				while (System.currentTimeMillis() < end) {
					try {
						server.accept().close();
					} catch (SocketTimeoutException timeout) {
					}
				}
				// closed is set before the port shuts, so any connection the agent finds refused
				// comes after closed is already true.
				closed = true;
				server.close();
			} catch (IOException e) {
			}
		}
	}
}
