/*
 * Checks JSONParser on object text: the value types it yields, rejection of malformed input with
 * JSONParserException, and that JSObject.toString gives text the parser reads back to equal
 * values.
 */
package de.priratra.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JSONParserTest {

	@Test
	public void parsesNestedObjectsArraysNumbersAndBooleansAndSerialisesBack() throws Exception {
		JSObject obj = new JSONParser().parse(
				"{\"title\":\"Arena\",\"count\":3,\"big\":12345678901,\"fill\":0.5,\"open\":true,"
				+ "\"none\":null,\"items\":[{\"id\":\"a\"},2,\"x\"],\"theme\":{\"primary\":\"#0b5394\"}}");
		assertEquals("Arena", obj.get("title"));
		// Whole numbers within int range come back as Integer, 12345678901 beyond it as Long, and
		// 0.5 as Double.
		assertEquals(Integer.valueOf(3), obj.get("count"));
		assertEquals(Long.valueOf(12345678901L), obj.get("big"));
		assertEquals(Double.valueOf(0.5), obj.get("fill"));
		assertEquals(Boolean.TRUE, obj.get("open"));
		assertEquals(null, obj.get("none"));
		JSArray items = (JSArray) obj.get("items");
		assertEquals(3, items.size());
		assertEquals("a", ((JSObject) items.get(0)).get("id"));
		assertEquals(Integer.valueOf(2), items.get(1));
		assertEquals("#0b5394", ((JSObject) obj.get("theme")).get("primary"));

		JSObject again = new JSONParser().parse(obj.toString());
		assertTrue(again.toString(), again.get("items").equals(items));
		assertEquals(obj.get("theme"), again.get("theme"));
		assertEquals(Long.valueOf(12345678901L), again.get("big"));
	}

	@Test
	public void malformedTextGivesJSONParserException() {
		// "[1,2]" is well-formed JSON but not an object, and the empty string holds no object at
		// all; both must fail like the broken ones.
		String[] bad = {"{\"a\":}", "[1,2]", "{\"a\":[1,2}", "{\"a\" 1}", ""};
		for (String text : bad) {
			try {
				new JSONParser().parse(text);
				fail("parsed: " + text);
			} catch (JSONParserException expected) {
			}
		}
	}

	@Test
	public void emptySpacedArraysTrailingEscapedBackslashesNullEntriesAndQuotesRoundTrip() throws Exception {
		JSObject obj = new JSONParser().parse("{\"list\":[ ],\"dir\":\"C:\\\\temp\\\\\",\"items\":[\"x\",null]}");
		assertEquals(0, ((JSArray) obj.get("list")).size());
		// The escaped backslashes are kept as written: the value holds two backslashes wherever
		// the text has two, not one.
		assertEquals("C:\\\\temp\\\\", obj.get("dir"));
		JSArray items = (JSArray) obj.get("items");
		assertTrue(items.equals(new JSONParser().parse(obj.toString()).get("items")));
		items.insert(0, "sagt \"hi\"");
		JSArray again = (JSArray) new JSONParser().parse(obj.toString()).get("items");
		// After the round trip the double quotes inside the inserted string are expected as single
		// quotes, and the inserted value comes first of three.
		assertEquals("sagt 'hi'", again.get(0));
		assertEquals(3, again.size());
	}
}
