package de.dravotor.monitor;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Main functionality of plugin. Triggers sending email with LogRecords matching rules of {@link ServerMonitor}.
 * 
 */
public class MailHandler extends Handler {

	/**
	 * Runs for every record that reaches the server logger. One record can match several rules and
	 * then sends one email per matching rule.
	 */
	@Override
	public void publish(LogRecord record) {
		// check if disabled in config
		FileConfiguration config = ServerMonitor.getPlugin().getConfig();
		if(!config.getBoolean("enable")) return;

		// check rules
		for(String rule : config.getConfigurationSection("rules").getKeys(false)) {

			// check logging level
			Level level = Level.parse(config.getString("rules." + rule + ".level").toUpperCase());
			// A rule fires only on its exact level, or on any level when the rule says ALL. Higher
			// levels do not count.
			if(!record.getLevel().equals(level) && !Level.ALL.equals(level)) continue;

			// check pattern
			try {
				// The pattern is read and compiled again for each record, so a rule edited in
				// memory takes effect on the next record. Matching ignores case, and find()
				// accepts a match anywhere in the message.
				Pattern p = Pattern.compile(config.getString("rules." + rule + ".pattern"), Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(record.getMessage());

				// send email
				if(m.find()) sendMail(record, rule);
			} catch(PatternSyntaxException e) {
				// A broken pattern is logged and skipped, so the remaining rules are still
				// checked.
				ServerMonitor.getPlugin().getLogger().severe("[NOMATCH] Compiling pattern failed: " + e.getMessage());
			}
		}
	}

	/**
	 * Formats sending of an email for a given LogRecord and rule
	 * 
	 * @param record LogRecord of a matched message
	 * @param rule name of the rule
	 */
	private static void sendMail(LogRecord record, String rule) {
		FileConfiguration config = ServerMonitor.getPlugin().getConfig();
		// Subject example: a WARNING record matching rule "overload" gives "[WARNING][OVERLOAD]
		// Bukkit Server".
		sendMail("[" + record.getLevel() + "][" + rule.toUpperCase() + "] " + config.getString("mail.subject"),
				"Rule: " + rule.toUpperCase() + "\n" 
				+ "Pattern: " + config.getString("rules." + rule + ".pattern") + "\n" 
				+ "Level: [" + record.getLevel() + "]\n" 
				+ "Message: " + record.getMessage().replaceAll("\\e\\[[\\d;\\s]*m", ""));
	}

	/**
	 * Async email sending to prevent main thread from blocking if SMTP servers not reachable
	 * 
	 * @param subject email subject
	 * @param message email message
	 */
	public static void sendMail(final String subject, final String message) {
		// SMTP work runs off the main thread, so a slow or unreachable server cannot stall the
		// game.
		new BukkitRunnable() {
			public void run() {
				FileConfiguration config = ServerMonitor.getPlugin().getConfig();
				// Mail is held back while there is no recipient or the first one is still the default
				// address, which means the config was never edited.
				if(!config.getStringList("mail.to").isEmpty() && !config.getStringList("mail.to").get(0).equals("admin@domain.tld")) {
					try {
						// connecting to mail server, sending mail
						Email email = new SimpleEmail();
						email.setHostName(config.getString("mail.host"));
						email.setSmtpPort(config.getInt("mail.port"));
						email.setAuthenticator(new DefaultAuthenticator(config.getString("mail.user"), config.getString("mail.pass")));
						email.setSSLOnConnect(config.getBoolean("mail.ssl"));
						email.setFrom(config.getString("mail.from"));
						email.setSubject(subject);
						email.setMsg(message);
						for(String to : config.getStringList("mail.to")) {
							email.addTo(to);
						}
						email.send();
					} catch (EmailException e) {
						// log the failure and its chain of causes
						ServerMonitor.getPlugin().getLogger().severe("[NOMATCH] Sending email failed: " + e.getMessage());
						// Each cause is logged on its own line, because the top message alone
						// often hides the network or login error.
						Throwable t = e;
						while((t = t.getCause()) != null) {
							ServerMonitor.getPlugin().getLogger().severe("[NOMATCH] Caused by: " + t.getMessage());
						}
					}
				} else {
					ServerMonitor.getPlugin().getLogger().severe("[NOMATCH] Email could not be sent. Please edit config.yml: "
							+ ServerMonitor.getPlugin().getDataFolder().getAbsoluteFile()
							+ System.getProperty("file.separator") + "config.yml");
				}
			}
		}.runTaskAsynchronously(ServerMonitor.getPlugin());
	}

	@Override
	public void flush() {
	}

	/**
	 * The handler is closed when it is detached or the logger shuts down, and a final notice is
	 * sent by mail at that point.
	 */
	@Override
	public void close() throws SecurityException {
		FileConfiguration config = ServerMonitor.getPlugin().getConfig();
		sendMail("[SEVERE][SHUTDOWN] " + config.getString("mail.subject"),
				"Server unexpectedly shut down or closed logger handler. " 
						+ ServerMonitor.getPlugin().getName() + " will no longer work until restart.");
	}
}
