// Stand-in of the Bukkit API (not served by any registry): only what the plug-in calls.
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.scheduler.BukkitTask;

public interface Server {

	Logger getLogger();

	/**
	 * Runs the task on a background thread of the host, never on the console thread.
	 */
	BukkitTask runTaskAsynchronously(Runnable task);
}
