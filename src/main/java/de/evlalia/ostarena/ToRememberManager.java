package de.evlalia.ostarena;

import java.util.HashMap;

/**
 * Keeps UI state, such as a pager's page, while the current layout is rebuilt. Not persisted.
 */
public class ToRememberManager {
	private final HashMap<String, Object> data = new HashMap<String, Object>();

	public void remember(String key, Object value) {
		data.put(key, value);
	}

	/**
	 * @return the remembered value, or null if none
	 */
	public Object getData(String key) {
		return data.get(key);
	}

	public void forget() {
		data.clear();
	}
}
