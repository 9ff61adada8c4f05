/*
 * Checks what enabling the plug-in leaves behind. The setup in ConsoleTest has already started a
 * server, so config.yml on disk shows the defaults written at enable. A new ConsoleServer over the
 * same folder then shows which changes survive a restart.
 */
package de.dravotor.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.ConsoleServer;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

class ServerMonitorTest extends ConsoleTest {

	@Test
	void enableWritesDefaultsWarnsAndRegisters() throws Exception {
		FileConfiguration config = FileConfiguration.load(configFile());
		assertEquals(true, config.get("enable"));
		assertEquals("[host, port, ssl, user, pass, from, subject, to]", config.getConfigurationSection("mail").getKeys(false).toString());
		assertEquals("[admin@domain.tld, tech@domain.tld]", config.getStringList("mail.to").toString());
		assertEquals("[op, overload]", config.getConfigurationSection("rules").getKeys(false).toString());
		// Enabling attaches a MailHandler to the server logger, which is how logged lines reach
		// the mail rules.
		assertTrue(Arrays.stream(Bukkit.getServer().getLogger().getHandlers()).anyMatch(h -> h instanceof MailHandler));
		String console = type("monitor config list");
		// No earlier type() call has cleared the output, so the warning printed at enable is still
		// in it.
		assertTrue(console.contains("[SEVERE] [ServerMonitor] Please edit config.yml: " + configFile().getAbsolutePath()));
		assertTrue(console.contains("tech@domain.tld"));
	}

	@Test
	void removedDefaultRuleStaysRemovedAcrossRestart() throws Exception {
		type("monitor rules remove op");
		server.stop();
		// The new server loads the saved file, and the expected keys show that the removed op rule
		// is not written back as a default.
		server = new ConsoleServer(new File(dir, "plugins"));
		assertEquals("[overload]", FileConfiguration.load(configFile()).getConfigurationSection("rules").getKeys(false).toString());
	}

	@Test
	void emptyRecipientListStillEnables() throws Exception {
		type("monitor config remove admin@domain.tld", "monitor config remove tech@domain.tld");
		server.stop();
		server = new ConsoleServer(new File(dir, "plugins"));
		String console = type("monitor config list");
		// The edit warning still appears, and the empty list answers without an error.
		assertTrue(console.contains("Please edit config.yml"));
		assertTrue(console.contains("List of recipients is empty."));
	}
}
