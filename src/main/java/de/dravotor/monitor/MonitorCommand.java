/*
 * Handles the monitor command and its tab completion, reading and changing the shared plugin
 * configuration reached through ServerMonitor.getPlugin(). The first argument selects one of three
 * branches (on/off, config, rules), each guarded by its own permission; inside config and rules
 * the argument count selects the subcommand or a usage hint. Changes are written to the in-memory
 * config and then persisted with saveConfig(), and MailHandler rereads the config on every
 * publish, so new rules and settings apply to the next log record. Returning false for unknown
 * input lets the server print the command's usage.
 */
package de.dravotor.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Provides in-game interface to query and change configuration
 * 
 */
public class MonitorCommand implements CommandExecutor, TabCompleter {

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// With no arguments at all this block is skipped and the method returns false.
		if(args.length >= 1) {
			FileConfiguration config = ServerMonitor.getPlugin().getConfig();
			if(args[0].equalsIgnoreCase("on") || args[0].equalsIgnoreCase("off")) {
				// turn monitoring on and off
				if(sender.hasPermission("monitor.enable")) {
					// XOR is true only when the stored flag differs from the requested state, e.g.
					// enable=true with "off" gives true^false=true and the flag is switched, while
					// "on" gives true^true=false and the sender is told it is already on.
					if(config.getBoolean("enable") ^ args[0].equalsIgnoreCase("on")) {
						config.set("enable", args[0].equalsIgnoreCase("on"));
						ServerMonitor.getPlugin().saveConfig();
						sender.sendMessage(ChatColor.GREEN + "Monitoring turned " + args[0].toLowerCase() + "!");
					} else {
						sender.sendMessage(ChatColor.YELLOW + "Monitoring is already turned " + args[0].toLowerCase() + ".");
					}
				} else {
					sender.sendMessage(ChatColor.RED + "You don't have permission to perform this command.");
				}
			} else if(args[0].equalsIgnoreCase("config")) {
				// configuration interface
				if(sender.hasPermission("monitor.config")) {
					// The argument count decides the subcommand: list, reload and check need
					// exactly two arguments, add and remove of recipients exactly three, and set
					// at least four.
					switch(args.length) {
					case 1:
						sender.sendMessage("Usage: /" + label + " config <add|list|reload|remove|set>");
						break;
					case 2:
						if(args[1].equalsIgnoreCase("reload")) {
							ServerMonitor.getPlugin().reloadConfig();
							sender.sendMessage(ChatColor.GREEN + "Config reload complete!");
						} else if(args[1].equalsIgnoreCase("list")) {
							// failed stays true only if the loop sees no address, so an empty
							// recipient list gets an explicit message instead of silence.
							boolean failed = true;
							for(String mail : config.getStringList("mail.to")) {
								sender.sendMessage(ChatColor.GOLD + mail); failed = false;
							}
							if(failed) sender.sendMessage(ChatColor.RED + "List of recipients is empty.");
						} else if(args[1].equalsIgnoreCase("check")) {
							// Reloading replaces the config object, so the local reference is
							// fetched again; the old one would still hold values from before the
							// reload, and unsaved in-memory edits are discarded.
							ServerMonitor.getPlugin().reloadConfig();
							config = ServerMonitor.getPlugin().getConfig();
							sender.sendMessage(ChatColor.GREEN + "Config reload complete!");
							sender.sendMessage(ChatColor.GOLD + "Sending test email... Please take a look into your inbox and junk folder.");
							// The mail is sent on an asynchronous task, so the sender only learns
							// it was queued; delivery errors go to the server log, not to the
							// sender.
							MailHandler.sendMail("[INFO][TEST] " + config.getString("mail.subject"),
									"This is a test email generated from \"/monitor config check\" command.");
						} else if(args[1].equalsIgnoreCase("set")) {
							sender.sendMessage("Usage: /" + label + " config set <setting> <value>");
						} else {
							return false;
						}
						break;
					case 3:
						if(args[1].equalsIgnoreCase("add")) {
							List<String> l = config.getStringList("mail.to");
							// The duplicate check is an exact, case-sensitive string comparison,
							// and the address is stored without any validation.
							if(!l.contains(args[2])) {
								l.add(args[2]);
								config.set("mail.to", l);
								ServerMonitor.getPlugin().saveConfig();
								sender.sendMessage(ChatColor.GREEN + "Email address successfully added!");
							} else {
								sender.sendMessage(ChatColor.RED + "Email address already exists: " + ChatColor.GOLD + args[2]);
							}
						} else if(args[1].equalsIgnoreCase("remove")) {
							List<String> l = config.getStringList("mail.to");
							// remove returns false when the address is absent, so the config is
							// only rewritten and saved when something was actually removed.
							if(l.remove(args[2])) {
								config.set("mail.to", l);
								ServerMonitor.getPlugin().saveConfig();
								sender.sendMessage(ChatColor.GREEN + "Email address successfully removed!");
							} else {
								sender.sendMessage(ChatColor.RED + "Email address not found: " + ChatColor.GOLD + args[2]);
							}
						} else if(args[1].equalsIgnoreCase("set")) {
							sender.sendMessage("Usage: /" + label + " config set <setting> <value>");
						} else {
							return false;
						}
						break;
					default:
						if(args[1].equalsIgnoreCase("set")) {
							// mail.to holds a list, so it is excluded here and the sender is
							// pointed to the add and remove subcommands.
							if(!args[2].equals("to")) {
								// Only keys that already exist under mail can be set, and the type
								// of the current value decides how the new text is parsed.
								if(config.contains("mail." + args[2])) {
									Object o = config.get("mail." + args[2]);
									try {
										// For example mail.port holds Integer 465, so "set port
										// 587" stores 587 while "set port abc" throws
										// NumberFormatException and leaves 465 unchanged;
										// parseBoolean never throws and turns any text other than
										// "true" (any case) into false.
										if(o instanceof Double) {
											config.set("mail." + args[2], Double.parseDouble(args[3]));
										} else if(o instanceof Integer) {
											config.set("mail." + args[2], Integer.parseInt(args[3]));
										} else if(o instanceof Boolean) {
											config.set("mail." + args[2], Boolean.parseBoolean(args[3]));
										} else {
											// Text values take every remaining argument joined by
											// single spaces, e.g. args {config, set, subject, My,
											// Server} store "My Server".
											config.set("mail." + args[2], StringUtils.join(args, " ", 3, args.length));
										}
										sender.sendMessage(ChatColor.GREEN + "Successfully changed " + ChatColor.GOLD + args[2] 
												+ ChatColor.GREEN + " to " + ChatColor.GOLD + config.get("mail." + args[2]) + ChatColor.GREEN + "!");
										ServerMonitor.getPlugin().saveConfig();
									} catch(NumberFormatException e) {
										sender.sendMessage(ChatColor.RED + "Bad format: " + e.getMessage());
										// The current value is shown as an example of the expected
										// format.
										sender.sendMessage(ChatColor.RED + "Input has to be like: " + config.get("mail." + args[2]));
									}
								} else {
									sender.sendMessage(ChatColor.GOLD + args[2] + ChatColor.RED + " does not exist.");
								}
							} else {
								sender.sendMessage(ChatColor.RED + "Multiple email addresses possible. Use " 
										+ ChatColor.GOLD + "/" + label + " config <add|remove> <email>");
							}
						} else {
							return false;
						}
						break;
					}
				} else {
					sender.sendMessage(ChatColor.RED + "You don't have permission to perform this command.");
				}
			} else if(args[0].equalsIgnoreCase("rules")) {
				// rules interface
				if(sender.hasPermission("monitor.rules")) {
					switch(args.length) {
					case 1:
						sender.sendMessage("Usage: /" + label + " rules <add|list|remove>");
						break;
					case 2:
						if(args[1].equalsIgnoreCase("list")) {
							// The enable flag is held false while the rules are printed and
							// restored to its earlier value afterwards; nothing is saved, so the
							// file keeps its setting.
							boolean failed = true, enable = config.getBoolean("enable");
							config.set("enable", false);
							for(String rule : config.getConfigurationSection("rules").getKeys(false)) {
								sender.sendMessage(ChatColor.GOLD + rule + ChatColor.RESET + ": ["
										+ config.getString("rules." + rule + ".level").toUpperCase() + "] " + ChatColor.GOLD
										+ config.getString("rules." + rule + ".pattern")); failed = false;
							}
							config.set("enable", enable);
							if(failed) sender.sendMessage(ChatColor.RED + "No rules found.");
						} else if(args[1].equalsIgnoreCase("add")) {
							sender.sendMessage("Usage: /" + label + " rules add <name> <level> <pattern>");
						} else if(args[1].equalsIgnoreCase("remove")) {
							sender.sendMessage("Usage: /" + label + " rules remove <name>");
						} else {
							return false;
						}
						break;
					case 3:
						if(args[1].equalsIgnoreCase("remove")) {
							// Rule names are matched exactly and case-sensitively against the keys
							// of the rules section.
							if(config.getConfigurationSection("rules").getKeys(false).contains(args[2])) {
								// Setting the path to null removes the whole rule, both its level
								// and its pattern.
								config.set("rules." + args[2], null);
								ServerMonitor.getPlugin().saveConfig();
								sender.sendMessage(ChatColor.GREEN + "Rule " + ChatColor.GOLD + args[2] + ChatColor.GREEN + " successfully removed!");
							} else {
								sender.sendMessage(ChatColor.RED + "Rule " + ChatColor.GOLD + args[2] + ChatColor.RED + " does not exist.");
							}
						} else if(args[1].equalsIgnoreCase("add")) {
							sender.sendMessage("Usage: /" + label + " rules add <name> <level> <pattern>");
						} else {
							return false;
						}
						break;
					// Adding needs at least five arguments because the pattern is mandatory, so
					// four arguments only get the usage line.
					case 4:
						if(args[1].equalsIgnoreCase("add")) {
							sender.sendMessage("Usage: /" + label + " rules add <name> <level> <pattern>");
						} else {
							return false;
						}
						break;
					default:
						if(args[1].equalsIgnoreCase("add")) {
							if(!config.getConfigurationSection("rules").getKeys(false).contains(args[2])) {
								try {
									// Level.parse accepts names such as INFO or numeric values
									// such as 800, and throws IllegalArgumentException for
									// anything else; PatternSyntaxException is a subclass of that
									// exception, so its catch has to come first.
									Level level = Level.parse(args[3].toUpperCase());
									// The pattern is every argument after the level joined with
									// spaces, e.g. "rules add op INFO Opped .+" gives "Opped .+";
									// it is compiled here only to validate it, while MailHandler
									// compiles it case-insensitively when matching.
									Pattern pattern = Pattern.compile(StringUtils.join(args, " ", 4, args.length));
									// Storing level.getName() normalises the input, so a rule
									// entered with 800 is saved as INFO.
									config.set("rules." + args[2] + ".level", level.getName());
									config.set("rules." + args[2] + ".pattern", pattern.pattern());
									ServerMonitor.getPlugin().saveConfig();
									sender.sendMessage(ChatColor.GREEN + "Rule " + ChatColor.GOLD + args[2] + ChatColor.GREEN + " successfully added!");
								} catch (PatternSyntaxException e) {
									sender.sendMessage(ChatColor.RED + "Compiling pattern failed: " + ChatColor.GOLD + e.getMessage());
								} catch (IllegalArgumentException e) {
									sender.sendMessage(ChatColor.RED + "Not a valid level: " + e.getMessage());
								}
							} else {
								sender.sendMessage(ChatColor.RED + "Rule " + ChatColor.GOLD + args[2] + ChatColor.RED + " already exists.");
							}
						} else {
							return false;
						}
						break;
					}
				} else {
					sender.sendMessage(ChatColor.RED + "You don't have permission to perform this command.");
				}
			} else {
				return false;
			}
			// Every recognised first argument ends here with true, even when a permission check
			// refused the sender.
			return true;
		}
		return false;
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
		List<String> l = new ArrayList<String>();
		switch(args.length) {
		case 1:
			l.add("config");
			l.add("on");
			l.add("off");
			l.add("rules");
			break;
		case 2:
			// Unlike onCommand these comparisons are case-sensitive, so "CONFIG" gets no
			// suggestions at the second position.
			if(args[0].equals("config")) {
				l.add("add");
				l.add("check");
				l.add("list");
				l.add("reload");
				l.add("remove");
				l.add("set");
			} else if(args[0].equals("rules")) {
				l.add("add");
				l.add("list");
				l.add("remove");
			} break;
		case 3:
			FileConfiguration config = ServerMonitor.getPlugin().getConfig();
			if(args[0].equals("config")) {
				if(args[1].equals("remove")) {
					l.addAll(config.getStringList("mail.to"));
				} else if(args[1].equals("set")) {
					l.addAll(config.getConfigurationSection("mail").getKeys(false));
				}
			} else if(args[0].equals("rules")) {
				if(args[1].equals("remove")) {
					l.addAll(config.getConfigurationSection("rules").getKeys(false));
				}
			} break;
		case 4:
			break;
		default:
			break;
		}
		// Keeps only candidates starting with the last typed argument; after a removal i is
		// stepped back so the element shifted into slot i is checked too, e.g. "l" against add,
		// check, list leaves only list.
		for(int i = 0; i < l.size(); i++) {
			if(!l.get(i).startsWith(args[args.length - 1])) l.remove(i--);
		}
		return l;
	}
}
