package de.evlalia.ostarena;

import de.priratra.json.JSONParser;
import de.priratra.json.JSObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The replacement server's runtime data (-Dstub.data), which tests read and change. */
public class ServerData {

	public static Path app(String apiKey) {
		return Paths.get(System.getProperty("stub.data"), apiKey);
	}

	/** The stored item at type/id[/entry], parsed as the app parses it. */
	public static JSObject item(String apiKey, String path) throws Exception {
		String text = new String(Files.readAllBytes(app(apiKey).resolve(path + ".json")), StandardCharsets.UTF_8);
		return new JSONParser().parse(text.replace("\n", ""));
	}
}
