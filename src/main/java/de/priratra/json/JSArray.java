package de.priratra.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Repräsentiert eine Liste von Objekten, die resultierend aus dem
 * {@link JSONParser} entstanden sind.
 *
 */
public class JSArray{

	/**
	 * Accepts null and duplicate entries. Order is insertion order unless sort is called.
	 */
	private List<Object> array = new ArrayList<Object>();

	/**
	 * Konstruktor. Erzeugt ein JSArray Objekt
	 */
	public JSArray() {}

    /**
     * Fügt ein Objekt zur Liste hinzu
     *
     * @param value
     *            Andzufügendes Objekt
     */
	public synchronized void add(Object value) {
		array.add(value);
	}

	/**
	 * Ruft ab, ob das angegebene Objekt in der Liste enthalten ist
	 * 
	 * @param value
	 *            Objekt
	 * @return true wenn enthalten, false wenn nicht
	 */
	public synchronized boolean contains(Object value) {
		return array.contains(value);
	}

    /**
     * Fügt ein Objekt zusätzlich an der Stelle index in die Liste ein
     *
     * @param index
     *            Position von 0 bis n in die das Objekt eingefügt werden soll
     * @param value
     *            Objekt, das eingefügt werden soll
     */
	public synchronized void insert(int index, Object value) {
		array.add(index, value);
	}

	/**
	 * Löscht den Wert, der an Position index liegt
	 * 
	 * @param index
	 *            Position von 0 bis n
	 */
	public synchronized void remove(int index) {
		array.remove(index);
	}

	/**
	 * Löscht einen Wert aus der Liste
	 * 
	 * @param value
	 *            Wert, der gelöscht werden soll
	 */
	public synchronized void remove(Object value) {
		array.remove(value);
	}

    /**
     * Sortiert die Liste
     *
     * @param c
     *            Implementation des Comparators, mit dem sortiert werden soll
     */
	public synchronized void sort(Comparator c) {
		Collections.sort(array, c);
	}

    /**
     * Ruft die aktuelle Größe des Arrays ab
     *
     * @return Anzahl der Elemente der Liste
     */
	public int size() {
		return array.size();
	}

	/**
	 * Ruft das Objekt ab, das sich an Position index befindet.
	 * 
	 * @param index
	 *            Positition von 0 bis n
	 * @return Das Objekt oder null
	 */
	public synchronized Object get(int index) {
		Object result = null;
		try {
			 result = array.get(index);
		} catch (IndexOutOfBoundsException e) {
			//ignored
		}
		return result;
	}

	/**
	 * Erzeugt eine String-Repräsentation der Klasse
	 * 
	 * @return Die String-Repräsentation des Objektes
	 */
	@Override
	public String toString() {
		String result;
		if (size() <= 0) {
			result = "[]";
		} else {
			result = "[";

			for (int i = 0; i < size(); i++) {
				Object entry = get(i);

				if (entry == null) {
					result += "null,";
				} else if (entry instanceof String) {
					// A quote is escaped; JSONParser reads it back as '.
					result += ("\"" + entry.toString().replace("\"", "\\\"") + "\",");
				} else {
					result += entry.toString() + ",";
				}
			}

			result = result.substring(0, result.length() - 1);
			result += "]";
		}

		return result;
	}

	/**
	 * Equal needs the same size and, at each index, equals holding in both directions. Two null
	 * entries are equal.
	 */
	@Override
	public boolean equals(Object candiate) {
		boolean result = false;
		if (candiate instanceof JSArray) {
			JSArray other = (JSArray) candiate;
			if (other.size() != size()) {
				result = false;
			} else {

				for (int i = 0; i < size(); i++) {
					if (get(i) == null ? other.get(i) != null : !get(i).equals(other.get(i))) {
						return false;
					}
				}

				for (int i = 0; i < other.size(); i++) {
					if (other.get(i) == null ? get(i) != null : !other.get(i).equals(get(i))) {
						return false;
					}
				}

				result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		return array.hashCode();
	}

}
