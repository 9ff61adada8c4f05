// Stand-in of the Bukkit API (not served by any registry): only what the plug-in calls.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {

	boolean copyDefaults;

	/**
	 * @param value true makes saving write the defaults that the file lacks
	 */
	public FileConfigurationOptions copyDefaults(boolean value) {
		copyDefaults = value;
		return this;
	}
}
