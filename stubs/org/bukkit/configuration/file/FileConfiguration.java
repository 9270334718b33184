// Stand-in for the Bukkit server API: a plug-in's config.yml, where the jar's config.yml answers
// for each key that the file lacks.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<String, Object> values;
	private final Map<String, Object> defaults;

	public FileConfiguration(File file, InputStream defaults) {
		try {
			this.values = file.exists() ? load(new FileInputStream(file)) : Map.of();
			this.defaults = load(defaults);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	private static Map<String, Object> load(InputStream stream) throws IOException {
		try (stream) {
			Map<String, Object> map = new Yaml().load(stream);
			return map == null ? Map.of() : map;
		}
	}

	public FileConfiguration options() {
		return this;
	}

	// Copying the defaults matters only when the configuration is saved, which the plug-in never does.
	public FileConfiguration copyDefaults(boolean copy) {
		return this;
	}

	public String getString(String key) {
		Object value = values.containsKey(key) ? values.get(key) : defaults.get(key);
		return value == null ? null : value.toString();
	}
}
