// Stand-in of the Bukkit API (not served by any registry): only what the plug-in calls.
package org.bukkit.command;

public abstract class Command {
}
