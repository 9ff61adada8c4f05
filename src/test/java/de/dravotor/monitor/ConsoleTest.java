package de.dravotor.monitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.bukkit.ConsoleServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the console server with the plug-in in a temporary folder, types lines at it and reads
 * what it prints.
 */
abstract class ConsoleTest {

	@TempDir
	File dir;
	ConsoleServer server;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream stdout;

	@BeforeEach
	void start() throws Exception {
		stdout = System.out;
		System.setOut(new PrintStream(out, true));
		server = new ConsoleServer(new File(dir, "plugins"));
	}

	@AfterEach
	void stop() {
		server.stop();
		System.setOut(stdout);
	}

	File configFile() {
		return new File(dir, "plugins/ServerMonitor/config.yml");
	}

	/**
	 * @return what the console printed since the last call, the lines' output included
	 */
	String type(String... lines) {
		for(String line : lines) server.command(line);
		String s = out.toString();
		out.reset();
		return s;
	}

	/**
	 * Points the mail settings at the SMTP server on this port, with a recipient of ours first.
	 */
	void mailTo(int port) {
		type("monitor config set host 127.0.0.1", "monitor config set port " + port, "monitor config set ssl false",
				"monitor config add me@localhost", "monitor config remove admin@domain.tld");
	}
}
