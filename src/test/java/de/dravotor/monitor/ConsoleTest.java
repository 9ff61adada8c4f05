package de.dravotor.monitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.bukkit.ConsoleServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Starts the console server with the plug-in in a temporary folder, types lines at it and reads
 * what it prints.
 */
abstract class ConsoleTest {

	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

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
	 * Points the mail settings at the SMTP server of the test, with me@localhost the only recipient.
	 */
	void mailTo() {
		type("monitor config set host 127.0.0.1", "monitor config set port " + mail.getSmtp().getPort(),
				"monitor config set ssl false", "monitor config add me@localhost", "monitor config remove admin@domain.tld",
				"monitor config remove tech@domain.tld");
	}

	/**
	 * @return the sorted subjects of the mail received, a copy a recipient, once the server has stopped
	 */
	String received() throws Exception {
		server.stop();
		List<String> l = new ArrayList<String>();
		for(MimeMessage m : mail.getReceivedMessages()) l.add(m.getSubject());
		Collections.sort(l);
		return l.toString();
	}
}
