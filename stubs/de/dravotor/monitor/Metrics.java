// Stand-in for the statistics client: its server can't be reached, so it sends nothing.
package de.dravotor.monitor;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class Metrics {

	public Metrics(Plugin plugin) throws IOException {
	}

	public void start() {
	}
}
