// Stand-in for Bukkit's player.
package org.bukkit.entity;

public class Player {
	final String name;
	public boolean banned;

	public Player(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Reads a field, not Bukkit's ban list.
	 */
	public boolean isBanned() {
		return banned;
	}
}
