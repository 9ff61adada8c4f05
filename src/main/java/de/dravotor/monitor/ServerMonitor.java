/*
 * Plugin entry point: onEnable stores the instance in a static field that MailHandler and
 * MonitorCommand reach through getPlugin(), fills missing config entries with defaults and seed
 * rules, saves the file, attaches a MailHandler to the server logger and registers the command
 * executor and tab completer. onDisable detaches that same handler instance. getPlugin returns
 * null until onEnable has run.
 */
package de.dravotor.monitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 *  ServerMonitor, main class
 *  
 */
public class ServerMonitor extends JavaPlugin {

	/**
	 * The handler is kept so onDisable can remove the exact instance that was added.
	 */
	private Handler mh;
	private static Plugin plugin;

	@Override
	public void onEnable() {
		// Assigned first because everything after it, including the handler and the command, reads
		// the config through getPlugin().
		plugin = this;

		// statistics reporting
		try {
			Metrics metrics = new Metrics(this);
			metrics.start();
		} catch(IOException e) {
			getLogger().info("Unable to connect to metrics server.");
		}

		// set default config
		getConfig().addDefault("enable", true);
		getConfig().addDefault("mail.host", "smtp.domain.tld");
		getConfig().addDefault("mail.port", 465);
		getConfig().addDefault("mail.ssl", true);
		getConfig().addDefault("mail.user", "user");
		getConfig().addDefault("mail.pass", "password");
		getConfig().addDefault("mail.from", "Bukkit Server <noreply@domain.tld>");
		getConfig().addDefault("mail.subject", "Bukkit Server");
		List<String> recepients = new ArrayList<String>();
		recepients.add("admin@domain.tld");
		recepients.add("tech@domain.tld");
		getConfig().addDefault("mail.to", recepients);
		// With copyDefaults enabled the defaults above are written into config.yml by the later
		// saveConfig call.
		getConfig().options().copyDefaults(true);
		// The two sample rules are added only when the rules section is missing or empty, so
		// removing every rule brings them back on the next enable.
		if(!getConfig().contains("rules") || getConfig().getConfigurationSection("rules").getKeys(false).isEmpty()) {
			getConfig().set("rules.op.level", "INFO");
			getConfig().set("rules.op.pattern", ".{1,16}: Opped .{1,16}");
			getConfig().set("rules.overload.level", "WARNING");
			getConfig().set("rules.overload.pattern", "Can't keep up!");
		}
		// No recipient, or the default first recipient, means the mail settings were never edited.
		// The handler refuses to send in that case.
		if(getConfig().getStringList("mail.to").isEmpty() || getConfig().getStringList("mail.to").get(0).equalsIgnoreCase("admin@domain.tld")) {
			getLogger().severe("Please edit config.yml: "
					+ getDataFolder().getAbsoluteFile() + System.getProperty("file.separator") + "config.yml");
			getLogger().severe("Relaod config with /monitor config reload");
		}
		saveConfig();

		// attach handler to server logger
		try {
			Bukkit.getServer().getLogger().addHandler(mh = new MailHandler());
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		// register command
		MonitorCommand mc = new MonitorCommand();
		getCommand("monitor").setExecutor(mc);
		getCommand("monitor").setTabCompleter(mc);
	}

	@Override
	public void onDisable() {
		// remove handler
		Bukkit.getServer().getLogger().removeHandler(mh);
	}

	public static Plugin getPlugin() {
		return plugin;
	}

}
