/*
 * Single-method contract that returns a JSON array from a data object, a content ID and options.
 */
package de.evlalia.ostarena;

import de.priratra.json.JSArray;
import de.priratra.json.JSObject;

public interface ExtendDataContentProvider {
	public JSArray getData(JSObject data,String content_id,JSObject options);
}
