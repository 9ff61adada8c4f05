// Stand-in of the Bukkit API (not served by any registry): only what the plug-in calls.
package org.bukkit.command;

/**
 * A command of plugin.yml, run by the host through its executor and tab completer
 */
public class PluginCommand extends Command {

	private CommandExecutor executor;
	private TabCompleter completer;

	public CommandExecutor getExecutor() {
		return executor;
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	public TabCompleter getTabCompleter() {
		return completer;
	}

	public void setTabCompleter(TabCompleter completer) {
		this.completer = completer;
	}
}
