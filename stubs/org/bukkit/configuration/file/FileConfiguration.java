// Stand-in of the Bukkit API (not served by any registry): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * A YAML file as nested maps, addressed by dotted paths such as "rules.op.level". A section is a
 * view of one of the nested maps.
 */
public class FileConfiguration implements ConfigurationSection {

	private final Map<String, Object> map;
	private final Map<String, Object> defaults = new LinkedHashMap<String, Object>();
	private final FileConfigurationOptions options = new FileConfigurationOptions();

	private FileConfiguration(Map<String, Object> map) {
		this.map = map;
	}

	/**
	 * @return the file's content, empty when the file is absent
	 */
	public static FileConfiguration load(File file) throws IOException {
		Map<String, Object> map = null;
		if(file.exists()) {
			try(Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
				map = new Yaml().load(in);
			}
		}
		return new FileConfiguration(map != null ? map : new LinkedHashMap<String, Object>());
	}

	public void save(File file) throws IOException {
		if(options.copyDefaults) {
			// a stored value is written back as it is, a missing one as its default
			for(String path : defaults.keySet()) set(path, get(path));
		}
		DumperOptions o = new DumperOptions();
		o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try(Writer out = new FileWriter(file, StandardCharsets.UTF_8)) {
			new Yaml(o).dump(map, out);
		}
	}

	public FileConfigurationOptions options() {
		return options;
	}

	/**
	 * The value answers for the path while the file lacks it.
	 */
	public void addDefault(String path, Object value) {
		defaults.put(path, value);
	}

	/**
	 * @return the stored object with YAML's own types, or the default for a missing path
	 */
	public Object get(String path) {
		Object o = map;
		for(String key : path.split("\\.")) {
			o = o instanceof Map ? ((Map<?, ?>) o).get(key) : null;
		}
		return o != null ? o : defaults.get(path);
	}

	/**
	 * Creates the sections on the way; null removes the key.
	 */
	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> m = map;
		for(int i = 0; i < keys.length - 1; i++) {
			Object o = m.get(keys[i]);
			if(!(o instanceof Map)) {
				if(value == null) return;
				m.put(keys[i], o = new LinkedHashMap<String, Object>());
			}
			m = (Map<String, Object>) o;
		}
		if(value != null) m.put(keys[keys.length - 1], value);
		else m.remove(keys[keys.length - 1]);
	}

	public boolean contains(String path) {
		return get(path) != null;
	}

	public String getString(String path) {
		Object o = get(path);
		return o != null ? o.toString() : null;
	}

	public int getInt(String path) {
		Object o = get(path);
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	/**
	 * @return a new list, empty when the value is missing or is not a list
	 */
	public List<String> getStringList(String path) {
		List<String> l = new ArrayList<String>();
		if(get(path) instanceof List) {
			for(Object o : (List<?>) get(path)) l.add(String.valueOf(o));
		}
		return l;
	}

	@SuppressWarnings("unchecked")
	public ConfigurationSection getConfigurationSection(String path) {
		Object o = get(path);
		return o instanceof Map ? new FileConfiguration((Map<String, Object>) o) : null;
	}

	@Override
	public Set<String> getKeys(boolean deep) {
		return new LinkedHashSet<String>(map.keySet());
	}
}
