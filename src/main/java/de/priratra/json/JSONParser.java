/*
 * Recursive-descent parser that turns JSON text with an object at the top level into a JSObject
 * tree. Strings become String, true and false become Boolean, null stays null, and numbers become
 * Integer, Long or Double. All methods share the char array json and the cursor pos. Each parse
 * method starts at its value, skipping whitespace first, and leaves pos just past it. Text after
 * the top-level closing brace is not examined.
 */
package de.priratra.json;

import java.util.Locale;

/**
 * Erzeugt aus einem JSON-String ein Objekt
 *
 */
public class JSONParser {

	private char[] json;
	private int pos = 0;


	/**
	 * Erzeugt ein Objekt aus einem String
	 * 
	 * @param jsonString
	 *            JSON-String
	 * @return Objekt
	 * @throws JSONParserException
	 *             Wenn der JSON-String nicht korrekt aufgebaut ist
	 */
	public JSObject parse(String jsonString) throws JSONParserException {
		if (jsonString == null) {
			throw new JSONParserException("JSON is null!");
		}
		// Resetting pos lets one instance parse several strings one after another.
		pos = 0;
		// Escaped quotes become single quotes, so a value containing \" comes back with '. Other
		// escapes stay as written; a quote after an escaped backslash (\\") still ends the string.
		String replaced = jsonString.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\\"", "$1'");
		try {
			// An empty or all-blank input gives an empty array, so the first json[pos] read throws
			// the index exception handled below.
			json = replaced.trim().toCharArray();
			return parseObject();
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new JSONParserException("JSON is empty String");
		}
	}

	private JSObject parseObject() throws JSONParserException {
		JSObject obj = new JSObject();
		trim();

		if (json[pos] != '{') {
			throw new JSONParserException("Expected '{' but found '"
					+ json[pos] + "' at position " + pos + " !");

		}
		pos++;
		trim();
		// A comma after a value is skipped if present but is not required between members.
		while (json[pos] != '}') {
			String key = parseString();
			if (json[pos] != ':') {
				throw new JSONParserException("Expected ':' but found '"
						+ json[pos] + "' at position " + pos + " !");
			}
			pos++;
			trim();

			Object value = parseValue();
			obj.put(key, value);
			trim();
			if (json[pos] == ',') {
				pos++;
			}
			// Reached when a comma was the last character, turning a would-be index error into an
			// EOF message.
			if (pos >= json.length) {
				throw new JSONParserException("EOF while parsing Object");
			}
		}
		pos++;
		return obj;
	}

	private JSArray parseArray() throws JSONParserException {
		JSArray array = new JSArray();
		trim();
		if (json[pos] != '[') {
			throw new JSONParserException("Expected '[' but found '"
					+ json[pos] + "' at position " + pos + " !");
		}
		pos++;
		trim();
		while (json[pos] != ']') {
			trim();
			Object value = parseValue();
			array.add(value);
			trim();
			if (json[pos] == ',') {
				pos++;
			}
			if (pos >= json.length) {
				throw new JSONParserException("EOF while parsing Array!");
			}
		}
		pos++;
		return array;
	}

	private Object parseValue() throws JSONParserException {
		trim();
		if (json[pos] == '"') {
			return parseString();
		} else if (json[pos] == '{') {
			return parseObject();
		} else if (json[pos] == '[') {
			return parseArray();
		} else if (json[pos] == 't' || json[pos] == 'T') {
			parseTrue();
			return Boolean.valueOf(true);
		} else if (json[pos] == 'f' || json[pos] == 'F') {
			parseFalse();
			return Boolean.valueOf(false);
		} else if (json[pos] == 'n' || json[pos] == 'N') {
			parseNull();
			return null;
		}
		// Any other character lands here; with no number characters num stays empty and
		// Long.valueOf fails, giving "Parsing number '' failed!".
		return parseNumber();
	}

	private void parseTrue() throws JSONParserException {
		String t = readChars(4);
		if (!t.toLowerCase(Locale.getDefault()).equals("true")) {
			throw new JSONParserException("Expected 'true', but found '" + t
					+ "' at position " + pos + " !");
		}
	}

	/**
	 * Advances pos by num with no bounds check; running off the end throws the index exception
	 * that parse() converts.
	 */
	private String readChars(int num) {
		String t = "";
		int c = 0;
		while (c < num) {
			t += json[pos];
			c++;
			pos++;
		}
		return t;
	}

	private void parseFalse() throws JSONParserException {
		String t = readChars(5);
		if (!t.toLowerCase(Locale.getDefault()).equals("false")) {
			throw new JSONParserException("Expected 'false', but found '" + t
					+ "' at position " + pos + " !");
		}
	}


	private void parseNull() throws JSONParserException {
		String t = readChars(4);
		if (!t.toLowerCase(Locale.getDefault()).equals("null")) {
			throw new JSONParserException("Expected 'null', but found '" + t
					+ "' at position " + pos + " !");
		}
	}

	/**
	 * Nummern im JSON-String parsen
	 * 
	 * @return Number-Objekt
	 * @throws JSONParserException
	 *             wenn Errors auftreten
	 */
	public Number parseNumber() throws JSONParserException {
		String num = "";
		// Example: for "12}" it collects "12" and stops at '}'. The EOF check means a number must
		// be followed by at least one more character.
		while ("+-eE0123456789.".indexOf(json[pos]) >= 0) {
			num += json[pos];
			pos++;
			if (pos >= json.length) {
				throw new JSONParserException("EOF while parsing Number!");
			}
		}
		try {
			Number result;
			// Example: "1.5" gives Double, "42" gives Integer 42, and "3000000000" stays Long
			// because its intValue differs.
			if (num.contains(".") || num.contains("e") || num.contains("E")) {
				result = Double.valueOf(num);
			} else {
				Long l = Long.valueOf(num);
				result = l;
				if (l == l.intValue()) result = l.intValue();
			}
			return result;
		} catch (Exception e) {
			throw new JSONParserException("Parsing number '" + num
					+ "' failed!");
		}
	}

	private String parseString() throws JSONParserException {
		trim();
		if (json[pos] != '"') {
			throw new JSONParserException(
					"Expected \" while parsing String, but found " + json[pos]
							+ " on pos " + pos);
		}
		String ret = "";
		pos++;
		// The string ends at the next '"' with no escape handling; parse() has already turned
		// escaped quotes into ', and other backslash sequences stay as written.
		while (json[pos] != '"') {
			ret += json[pos];
			pos++;
			if (pos >= json.length) {
				throw new JSONParserException("EOF while parsing String!");
			}
		}
		pos++;
		return ret;
	}

	/**
	 * Skips spaces, newlines, carriage returns and tabs, and throws if whitespace runs to the end
	 * of the input.
	 */
	private void trim() throws JSONParserException {
		while (json[pos] == ' ' || json[pos] == '\n' || json[pos] == '\r'
				|| json[pos] == '\t') {
			pos++;
			if (pos >= json.length) {
				throw new JSONParserException("EOF while trimming!");
			}
		}
	}

}
