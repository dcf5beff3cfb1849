package de.evlalia.ostarena;

import de.priratra.json.JSObject;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

/** The posts the server stored (server/submissions of `demo`); what a test adds goes after it. */
public class Submissions extends ExternalResource {
	private TreeSet<Path> before;

	static Path dir(String typeId) {
		return ServerData.app("demo").resolve("server/submissions/" + typeId);
	}

	private static TreeSet<Path> walk() {
		Path root = dir("");
		if (!Files.exists(root)) {
			return new TreeSet<Path>();
		}
		try (Stream<Path> all = Files.walk(root)) {
			return all.collect(java.util.stream.Collectors.toCollection(TreeSet::new));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	protected void before() {
		before = walk();
	}

	@Override
	protected void after() {
		List<Path> added = new ArrayList<Path>(walk());
		added.removeAll(before);
		Collections.reverse(added);
		for (Path p : added) {
			try {
				Files.delete(p);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/** The number the server gives the next post to type/id. */
	int next(String typeId) {
		return (int) walk().stream().filter(p -> p.getParent().equals(dir(typeId)) && p.toString().endsWith(".json")).count() + 1;
	}

	/** The n-th stored post to type/id. */
	JSObject get(String typeId, int n) throws Exception {
		return ServerData.item("demo", "server/submissions/" + typeId + "/" + n);
	}
}
