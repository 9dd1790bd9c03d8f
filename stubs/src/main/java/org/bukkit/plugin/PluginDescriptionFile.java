// Stand-in for Bukkit's plugin.yml description.
package org.bukkit.plugin;

public class PluginDescriptionFile {
	final String name, version;

	/**
	 * Keeps only name and version, whereas Bukkit's class also holds a main class and more
	 * plugin.yml fields.
	 */
	public PluginDescriptionFile(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}
}
