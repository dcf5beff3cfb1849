package de.priratra.json;

import java.util.HashMap;

/**
 * Repräsentiert ein JSObject, welches mittels des {@link JSONParser}-Klasse
 * erzeugt wurde. JSObject kann kapselt ein JSon-Objekt.
 * 
 */
public class JSObject {


	/**
	 * Key order is not kept, and a repeated key keeps the last value put.
	 */
	private HashMap<String, Object> properties = new HashMap<String, Object>();

	public synchronized void put(String key, Object value) {
		properties.put(key, value);
	}

	public synchronized Object get(String key) {
		return properties.get(key);
	}

	public String[] getKeys() {
		String[] ret = new String[properties.size()];
		int c = 0;
		for (String key : properties.keySet()) {
			ret[c++] = key;
		}
		return ret;
	}

	/**
	 * False both for a missing key and for a null value.
	 */
	public boolean isJSObject(String key) {
		return properties.get(key) instanceof JSObject;
	}

	public boolean isJSArray(String key) {
		return properties.get(key) instanceof JSArray;
	}

	/**
	 * Erzeugt eine String-Repräsentation der Klasse.
	 * 
	 * @return Die String-Repräsentation des Objektes
	 */
	@Override
	public String toString() {
		// Strings are quoted with only their quotes escaped (JSONParser reads them back as '), and
		// key order follows the HashMap.
		String result;
		if (getKeys().length <= 0) {
			result = "{}";
		} else {
			result = "{";
			for (String key : getKeys()) {
				String member = "\"" + key + "\":";
				if (get(key) == null) {
					member += "null,";
				} else if (get(key) instanceof String) {
					member += ("\"" + get(key).toString().replace("\"", "\\\"") + "\",");
				} else {
					member += (get(key).toString() + ",");
				}
				result += member;
			}
			result = result.substring(0, result.length() - 1);
			result += "}";
		}
		return result;

	}

	/**
	 * Needs the same key count and equal values in both directions. A key whose value is null
	 * makes the result false.
	 */
	@Override
	public boolean equals(Object candiate) {
		boolean result = false;
		if (candiate instanceof JSObject) {
			JSObject other = (JSObject) candiate;
			if (getKeys().length == other.getKeys().length) {
				for (String key : getKeys()) {
					if ((other.get(key)==null)||(!other.get(key).equals(get(key))))
						return false;
				}
				for (String key : other.getKeys()) {
					if ((get(key)==null)||(!get(key).equals(other.get(key))))
						return false;
				}
				result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		return properties.hashCode();
	}
}
