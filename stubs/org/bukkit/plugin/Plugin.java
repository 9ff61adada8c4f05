// Stand-in of the Bukkit API (not served by any registry): only what the plug-in calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {

	FileConfiguration getConfig();

	void saveConfig();

	void reloadConfig();

	File getDataFolder();

	String getName();

	Logger getLogger();
}
