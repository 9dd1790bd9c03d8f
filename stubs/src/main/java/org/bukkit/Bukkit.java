// Stand-in for Bukkit's access to the one server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {
	static final Server server = new Server();

	public static Server getServer() {
		return server;
	}

	public static Server getPluginManager() {
		return server;
	}

	public static Server getScheduler() {
		return server;
	}

	/**
	 * Only prints; Bukkit messages players, returning how many.
	 */
	public static void broadcastMessage(String message) {
		System.out.println(message);
	}

	public static Collection<Player> getOnlinePlayers() {
		return server.online.values();
	}
}
