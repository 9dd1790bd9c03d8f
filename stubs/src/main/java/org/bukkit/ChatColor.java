// Stand-in for Bukkit's chat colours.
package org.bukkit;

public enum ChatColor {
	WHITE('f'), YELLOW('e'), GREEN('a'), DARK_GREEN('2');

	final char code;

	ChatColor(char code) {
		this.code = code;
	}

	public String toString() {
		return "\u00a7" + code;
	}
}
