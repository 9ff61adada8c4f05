// Stand-in of the Bukkit API (not served by any registry): only what the plug-in calls.
package org.bukkit;

public enum ChatColor {
	GREEN('a'), YELLOW('e'), RED('c'), GOLD('6'), RESET('r');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
