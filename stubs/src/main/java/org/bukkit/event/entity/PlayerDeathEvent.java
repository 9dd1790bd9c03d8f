// Stand-in for Bukkit's death event.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public class PlayerDeathEvent {
	final Player player;

	/**
	 * Keeps only the player, whereas Bukkit's event also carries drops, dropped experience and a
	 * death message.
	 */
	public PlayerDeathEvent(Player player) {
		this.player = player;
	}

	public Player getEntity() {
		return player;
	}
}
