// Stand-in for Bukkit's config.yml settings.
package org.bukkit.configuration.file;

import java.util.Map;
import java.util.Objects;

public class FileConfiguration {
	final Map<String, Object> values;

	public FileConfiguration(Map<String, Object> values) {
		this.values = values;
	}

	public String getString(String key) {
		return Objects.toString(values.get(key), null);
	}

	/**
	 * Missing keys throw here; Bukkit returns 0.
	 */
	public int getInt(String key) {
		return ((Number) values.get(key)).intValue();
	}
}
