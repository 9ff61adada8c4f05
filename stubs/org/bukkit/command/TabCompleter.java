// Stand-in of the Bukkit API (not served by any registry): only what the plug-in calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

	/**
	 * @param args the words after the label, the last one being the word typed so far
	 */
	List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
