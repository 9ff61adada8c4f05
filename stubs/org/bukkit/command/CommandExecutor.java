// Stand-in of the Bukkit API (not served by any registry): only what the plug-in calls.
package org.bukkit.command;

public interface CommandExecutor {

	/**
	 * @return false makes the host show the command's usage from plugin.yml
	 */
	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
