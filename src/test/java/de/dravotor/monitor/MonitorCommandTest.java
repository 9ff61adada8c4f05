/*
 * Drives the /monitor command through typed console lines. Each test checks both the console
 * answer that type returns and config.yml as read back by saved(). Permission refusal is checked
 * by calling the executor directly with a sender of its own. TAB completion is checked through
 * lines that end in a TAB.
 */
package de.dravotor.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class MonitorCommandTest extends ConsoleTest {

	/**
	 * Each call loads the file anew, so it shows only what the command has written to disk, not
	 * the plug-in's memory.
	 */
	FileConfiguration saved() throws Exception {
		return FileConfiguration.load(configFile());
	}

	@Test
	void onAndOffStoreTheState() throws Exception {
		assertTrue(type("monitor off").contains("Monitoring turned off!"));
		assertTrue(type("monitor off").contains("Monitoring is already turned off."));
		assertEquals(false, saved().get("enable"));
		assertTrue(type("monitor on").contains("Monitoring turned on!"));
		assertEquals(true, saved().get("enable"));
	}

	@Test
	void recipientsAreAddedListedAndRemoved() throws Exception {
		assertTrue(type("monitor config add a@example.org").contains("Email address successfully added!"));
		assertTrue(type("monitor config add a@example.org").contains("Email address already exists"));
		// New addresses are appended after the two defaults, and the duplicate is not stored a
		// second time.
		assertEquals("[admin@domain.tld, tech@domain.tld, a@example.org]", saved().getStringList("mail.to").toString());
		assertTrue(type("monitor config list").contains("a@example.org"));
		assertTrue(type("monitor config remove b@example.org").contains("Email address not found"));
		type("monitor config remove a@example.org", "monitor config remove admin@domain.tld", "monitor config remove tech@domain.tld");
		assertEquals("[]", saved().getStringList("mail.to").toString());
		assertTrue(type("monitor config list").contains("List of recipients is empty."));
	}

	@Test
	void settingsAreParsedByTheirCurrentType() throws Exception {
		// Everything after the setting name becomes the value, so "My Server Alerts" stays one
		// string.
		type("monitor config set port 2525", "monitor config set ssl false", "monitor config set subject My Server Alerts");
		assertEquals(2525, saved().get("mail.port"));
		assertEquals(false, saved().get("mail.ssl"));
		assertEquals("My Server Alerts", saved().get("mail.subject"));
		// The example in the answer equals the port set just above, 2525.
		String console = type("monitor config set port abc");
		assertTrue(console.contains("Bad format: ") && console.contains("Input has to be like: 2525"));
		// "to" is a list, so set answers with the add and remove usage instead.
		assertTrue(type("monitor config set to x@y").contains("config <add|remove> <email>"));
		assertTrue(type("monitor config set nosuch 1").contains("nosuch\u00a7c does not exist."));
		// Splitting on the usage text yields one more piece than there are matches: "A U B U C"
		// gives three pieces, so two usages.
		assertEquals(2, type("monitor config set", "monitor config set port").split("Usage: /monitor config set <setting> <value>").length - 1);
	}

	@Test
	void reloadReadsHandEdits() throws Exception {
		FileConfiguration config = saved();
		config.set("mail.to", List.of("edited@example.org"));
		config.save(configFile());
		assertTrue(type("monitor config reload").contains("Config reload complete!"));
		assertTrue(type("monitor config list").contains("edited@example.org"));
	}

	@Test
	void checkSendsTestMailWithTheSettingsOnDisk() throws Exception {
		mailTo();
		// The subject is edited on disk without a reload, so the test mail carrying "Edited" shows
		// that check reads the file.
		FileConfiguration config = saved();
		config.set("mail.subject", "Edited");
		config.save(configFile());
		assertTrue(type("monitor config check").contains("Sending test email..."));
		assertEquals("[[INFO][TEST] Edited]", received());
	}

	@Test
	void rulesAreListedAddedAndRemoved() throws Exception {
		mailTo();
		assertTrue(type("monitor rules list").contains("op\u00a7r: [INFO] \u00a76.{1,16}: Opped .{1,16}"));
		assertTrue(ServerMonitor.getPlugin().getConfig().getBoolean("enable"));
		// The level is typed in lower case and is expected in the file as WARNING.
		assertTrue(type("monitor rules add slow warning Can't keep up").contains("successfully added!"));
		assertEquals("WARNING", saved().get("rules.slow.level"));
		assertEquals("Can't keep up", saved().get("rules.slow.pattern"));
		assertTrue(type("monitor rules add fast nosuch x").contains("Not a valid level"));
		assertTrue(type("monitor rules add fast info (").contains("Compiling pattern failed"));
		assertTrue(type("monitor rules add slow info x").contains("already exists."));
		// The rejected level, pattern and duplicate left nothing behind: only slow was appended
		// after the defaults.
		assertEquals("[op, overload, slow]", saved().getConfigurationSection("rules").getKeys(false).toString());
		assertTrue(type("monitor rules remove nosuch").contains("does not exist."));
		type("monitor rules remove slow", "monitor rules remove op", "monitor rules remove overload");
		assertTrue(type("monitor rules list").contains("No rules found."));
		// The three "add" lines each lack a level or a pattern, so each prints the add usage; the
		// bare "rules" and "rules remove" lines print their own usages.
		String usage = type("monitor rules", "monitor rules add", "monitor rules add x", "monitor rules add x info", "monitor rules remove");
		assertEquals(3, usage.split("rules add <name> <level> <pattern>").length - 1);
		assertTrue(usage.contains("Usage: /monitor rules <add|list|remove>") && usage.contains("Usage: /monitor rules remove <name>"));
		// The console answers reach the server logger at INFO through sendMessage, so this also
		// checks that none of them set off a mail.
		assertEquals("[]", received());
	}

	@Test
	void unknownSubcommandsPrintTheUsage() {
		// The first type() drops the output printed at startup, so only the four usages below are
		// counted.
		type();
		String usage = type("monitor", "monitor foo", "monitor config foo", "monitor rules foo");
		// The brackets and pipes are escaped because split takes a regular expression.
		assertEquals(4, usage.split("\\[INFO\\] /monitor <on\\|off\\|config\\|rules>").length - 1);
	}

	@Test
	void sendersWithoutPermissionChangeNothing() throws Exception {
		List<String> answers = new ArrayList<String>();
		CommandSender player = new CommandSender() {
			public boolean hasPermission(String permission) {
				return false;
			}

			public void sendMessage(String message) {
				answers.add(message);
			}
		};
		PluginCommand command = ((JavaPlugin) ServerMonitor.getPlugin()).getCommand("monitor");
		for(String line : new String[] { "off", "config add x@y", "rules remove op" }) {
			// The executor is called directly because ConsoleServer.command always passes the
			// console itself, and the console holds every permission.
			command.getExecutor().onCommand(player, command, "monitor", line.split(" "));
		}
		assertEquals(3, answers.stream().filter(a -> a.endsWith("You don't have permission to perform this command.")).count());
		// The config on disk still holds the enabled flag, both default recipients and the op
		// rule.
		assertEquals(true, saved().get("enable"));
		assertEquals(2, saved().getStringList("mail.to").size());
		assertTrue(saved().contains("rules.op"));
	}

	@Test
	void tabCompletesSubcommandsRecipientsSettingsAndRules() {
		type();
		// Each TAB line prints its completions on one line, joined by spaces. A trailing space
		// leaves an empty last word, which offers every subcommand; "re" narrows them to reload
		// and remove.
		assertEquals("config on off rules\nreload remove\nadmin@domain.tld tech@domain.tld\nhost port ssl user pass from subject to\nop overload\n",
				type("monitor \t", "monitor config re\t", "monitor config remove \t", "monitor config set \t", "monitor rules remove \t"));
	}
}
