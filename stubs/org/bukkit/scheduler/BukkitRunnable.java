// Stand-in of the Bukkit API (not served by any registry): only what the plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

	public BukkitTask runTaskAsynchronously(Plugin plugin) {
		return Bukkit.getServer().runTaskAsynchronously(this);
	}
}
