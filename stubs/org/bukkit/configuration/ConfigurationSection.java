// Stand-in of the Bukkit API (not served by any registry): only what the plug-in calls.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {

	/**
	 * @return the direct child keys in file order (deep is not supported by this stand-in)
	 */
	Set<String> getKeys(boolean deep);
}
