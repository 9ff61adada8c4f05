/*
 * Tests the mail alerts that log records raise. Each test usually points the mail settings at the
 * GreenMail server with mailTo, logs lines through the console's "log LEVEL message" command, then
 * compares the sorted subjects from received(). received() stops the server first, which waits for
 * the background sending tasks. Expected subjects have the form "[LEVEL][RULE] subject".
 */
package de.dravotor.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.logging.LogManager;

import javax.mail.internet.MimeMessage;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

class MailHandlerTest extends ConsoleTest {

	@Test
	void matchingLineMailsEveryRecipient() throws Exception {
		mailTo();
		// The ANSI color escapes around the message are missing from the body expected below, so
		// they are dropped before mailing.
		type("monitor config add you@localhost", "log WARNING \u001b[31mCan't keep up! Is the server overloaded?\u001b[0m");
		// One mail to two recipients shows up twice, because GreenMail keeps a copy for each
		// recipient.
		assertEquals("[[WARNING][OVERLOAD] Bukkit Server, [WARNING][OVERLOAD] Bukkit Server]", received());
		MimeMessage m = mail.getReceivedMessages()[0];
		assertEquals("Bukkit Server <noreply@domain.tld>", m.getFrom()[0].toString());
		assertEquals("[me@localhost, you@localhost]", Arrays.toString(m.getAllRecipients()));
		// The body lines are joined by CRLF: the rule's name, its pattern, its level in brackets
		// and then the logged message.
		assertEquals("Rule: OVERLOAD\r\nPattern: Can't keep up!\r\nLevel: [WARNING]\r\n"
				+ "Message: Can't keep up! Is the server overloaded?", GreenMailUtil.getBody(m));
	}

	@Test
	void rulesMatchTheirLevelOrAllIgnoringCaseAnywhere() throws Exception {
		mailTo();
		// Trace: the SEVERE line matches only ANY, since OVERLOAD is a WARNING rule. The INFO line
		// matches OP. The mixed-case WARNING line matches both ANY and OVERLOAD, which gives four
		// subjects.
		type("monitor rules add any all keep UP", "log SEVERE Can't keep up!", "log INFO CONSOLE: Opped Steve",
				"log WARNING x can't KEEP up! y");
		assertEquals("[[INFO][OP] Bukkit Server, [SEVERE][ANY] Bukkit Server, [WARNING][ANY] Bukkit Server, "
				+ "[WARNING][OVERLOAD] Bukkit Server]", received());
	}

	@Test
	void offSendsNothing() throws Exception {
		mailTo();
		type("monitor off", "log WARNING Can't keep up!");
		assertEquals("[]", received());
	}

	@Test
	void brokenPatternIsLoggedAndSkipped() throws Exception {
		mailTo();
		// The broken rule is written straight into the file, since "rules add" would refuse the
		// pattern; reload then has to compile it.
		FileConfiguration config = FileConfiguration.load(configFile());
		config.set("rules.broken.level", "WARNING");
		config.set("rules.broken.pattern", "(");
		config.save(configFile());
		String console = type("monitor config reload", "log WARNING Can't keep up!");
		assertTrue(console.contains("[SEVERE] [ServerMonitor] [NOMATCH] Compiling pattern failed: Unclosed group"));
		assertEquals("[[WARNING][OVERLOAD] Bukkit Server]", received());
	}

	@Test
	void defaultRecipientHoldsMailBack() throws Exception {
		// server.command is used instead of type so that the console output is read only after
		// received() has stopped the server and the sending task has logged.
		server.command("log WARNING Can't keep up!");
		assertEquals("[]", received());
		assertTrue(type().contains("[SEVERE] [ServerMonitor] [NOMATCH] Email could not be sent. Please edit config.yml: "
				+ configFile().getAbsolutePath()));
	}

	@Test
	void smtpFailureIsLoggedWithItsCauses() throws Exception {
		mailTo();
		// Port 1 has no SMTP listener, so the connection is refused.
		type("monitor config set port 1");
		server.command("log WARNING Can't keep up!");
		// Stopping waits for the sending task, so its failure is printed before the output is
		// read.
		server.stop();
		String console = type();
		assertTrue(console.contains("[SEVERE] [ServerMonitor] [NOMATCH] Sending email failed: "));
		assertTrue(console.contains("[SEVERE] [ServerMonitor] [NOMATCH] Caused by: Connection refused"));
	}

	@Test
	void closingTheLoggerSendsShutdownNotice() throws Exception {
		mailTo();
		// Resetting the LogManager closes every handler, as the shutdown hook in ConsoleServer
		// does at JVM exit.
		LogManager.getLogManager().reset();
		assertEquals("[[SEVERE][SHUTDOWN] Bukkit Server]", received());
		assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("ServerMonitor will no longer work until restart."));
	}

	@Test
	void stopDetachesHandler() throws Exception {
		mailTo();
		// received() stops the server a second time after this.
		server.stop();
		type("log WARNING Can't keep up!");
		assertEquals("[]", received());
	}
}
