/*
 * Tests quiz evaluation and conditional actions, first end to end through the app and then on
 * FormularHandler, Condition, ConditionalAction and OperandFactory directly. The quiz tests reach
 * the quiz page via FormActionsTest.open. The Submissions rule records what the stub server
 * receives, so a test reserves a number with next before acting and reads that submission back
 * with get afterwards. The VIP test edits the stub server's stored home page and restores its
 * bytes and modification time in finally, so later tests find the data as before.
 */
package de.evlalia.ostarena;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import de.priratra.json.JSONParser;
import de.priratra.json.JSObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** evaluate and conditional_action; then the scoring and conditions they rest on. */
@RunWith(RobolectricTestRunner.class)
public class EvaluateAndConditionTest {
	@Rule
	public final Submissions posts = new Submissions();

	@Test
	public void evaluateShowsScoreTextAndRecommendationsThenSendsTheScore() throws Exception {
		AppHost host = FormActionsTest.open("Quiz");
		// the box's image; its label takes touches for its links
		host.tap(((ViewGroup) host.find("Gegründet 1900").getParent()).getChildAt(0));
		// next is read before tapping, so n names the submission this evaluation sends.
		int n = posts.next("quiz/q1");
		host.tap("Auswerten");
		// One box was ticked, giving a score of 2, so the screen shows that score's text and one
		// recommendation; the recommendation tied only to other answers must not appear.
		assertTrue(host.screen(true), host.texts().containsAll(Arrays.asList("Fan-Quiz", "2", "Echter Fan!", "Komm zum Heimspiel.")));
		assertFalse(host.texts().contains("Lies die News."));
		JSObject sent = posts.get("quiz/q1", n);
		// Both the checked answer and the score reach the server as strings.
		assertEquals("true", sent.get("a1"));
		assertEquals("2", sent.get("score"));
	}

	@Test
	public void conditionalActionRunsTheBranchItsOperandsChoose() throws Exception {
		AppHost host = LaterStartTest.started();
		host.tap("VIP-Status");
		assertTrue(host.screen(true), host.texts().contains("Die Lounge ist offen."));
		host.tap("OK");
		// The stored page decides the VIP branch, so flipping vip_open to false must make the same
		// button take the other branch.
		Path home = ServerData.app("demo").resolve("page/home.json");
		byte[] stored = Files.readAllBytes(home);
		FileTime changed = Files.getLastModifiedTime(home);
		try {
			Files.write(home, new String(stored, UTF_8).replace("\"vip_open\":true", "\"vip_open\":false").getBytes(UTF_8));
			host.tap("VIP-Status");
			assertTrue(host.screen(true), host.texts().contains("Die Lounge ist zu."));
		} finally {
			// Writing back the bytes and the old modification time leaves the stub file exactly as
			// the other tests expect it.
			Files.write(home, stored);
			Files.setLastModifiedTime(home, changed);
		}
		host.tap("OK");
		host.tap("Menü");
		host.tap("Aktionen");
		// This condition's operands differ, so it must take its not-equal branch.
		host.tap("Bedingung prüfen");
		assertTrue(host.screen(true), host.texts().contains("Nicht gleich."));
	}

	@Test
	public void scoreAddsTheCheckedValuesAndPicksTextsAndRecommendations() throws Exception {
		FormularHandler fh = FormularHandler.getInstance();
		fh.clear();
		fh.setContent("#quiz#q9#a", true, "a", false);
		fh.setContent("#quiz#q9#b", true, "b", false);
		fh.setContent("#quiz#q9#c", false, "c", false);
		fh.setContent("#quiz#q9#d", "true", "d", false);
		JSObject content = new JSONParser().parse("{\"values\":[{\"id\":\"a\",\"score\":2,\"recommendations\":[\"r1\",\"r2\"]},"
				+ "{\"id\":\"b\",\"score\":3,\"recommendations\":[\"r1\",\"rx\"]},{\"id\":\"c\",\"score\":10,\"recommendations\":[\"r3\"]},"
				+ "{\"id\":\"d\",\"score\":10,\"recommendations\":[\"r3\"]}],\"score_text\":[{\"min\":0,\"max\":4,\"text\":\"wenig\"},"
				+ "{\"min\":5,\"max\":5,\"text\":\"genau\"},{\"min\":3,\"max\":null,\"text\":\"viel\"}],"
				+ "\"recommendations\":[{\"id\":\"r1\",\"recommendation\":\"R1\"},{\"id\":\"r2\",\"recommendation\":\"R2\"},{\"id\":\"r3\",\"recommendation\":\"R3\"}]}");
		// Worked example: a (2) and b (3) are true, c is false and d holds the string "true", so
		// the score is 2+3=5 and d's 10 is not added. The score texts whose range contains 5 are
		// "genau" (5..5) and "viel" (min 3, no max); "wenig" (0..4) is left out. Recommendations
		// come from a and b only: r1 appears once, and rx is dropped because no recommendation has
		// that id.
		JSObject result = fh.evaluate(content, "quiz", "q9");
		assertEquals(5, result.get("score"));
		assertEquals("[{\"score_text\":\"genau\"},{\"score_text\":\"viel\"}]", result.get("score_text").toString());
		assertEquals("[{\"recommendation\":\"R1\"},{\"recommendation\":\"R2\"}]", result.get("recommendations").toString());
	}

	/**
	 * Builds an operand from its JSON description; the factory returns null for a method it does
	 * not know.
	 */
	private static Operand operand(OperandFactory f, String json) throws Exception {
		return f.getOperand(new JSONParser().parse(json));
	}

	@Test
	public void conditionsAnswerOnlyForEqualsAndAnyTrueOneWins() throws Exception {
		OperandFactory f = new OperandFactory(RuntimeEnvironment.getApplication(), "demo");
		Operand rot = operand(f, "{\"method\":\"static\",\"value\":\"rot\"}");
		Operand blau = operand(f, "{\"method\":\"static\",\"value\":\"blau\"}");
		assertNull(operand(f, "{\"method\":\"random\"}"));
		final List<Boolean> heard = new ArrayList<Boolean>();
		Condition.ConditionListener listener = new Condition.ConditionListener() {
			public void onOperated(Boolean result) {
				heard.add(result);
			}
		};
		// Only the two equals conditions call the listener; not_equals never does, so heard holds
		// just true, then false.
		new Condition(rot, "equals", operand(f, "{\"method\":\"static\",\"value\":\"rot\"}")).operate(listener);
		new Condition(rot, "equals", blau).operate(listener);
		new Condition(rot, "not_equals", blau).operate(listener);
		assertEquals(Arrays.asList(true, false), heard);

		ConditionalAction.ConditionalActionListener result = new ConditionalAction.ConditionalActionListener() {
			public void onOperated(Boolean value) {
				heard.add(value);
			}
		};
		// A ConditionalAction reports true if any of its conditions is true. Here the first
		// condition is false and the second true, so it reports true; noneTrue has one false
		// condition and reports false.
		ConditionalAction oneTrue = new ConditionalAction(null);
		oneTrue.addCondition(new Condition(rot, "equals", blau));
		oneTrue.addCondition(new Condition(blau, "equals", blau));
		oneTrue.getResult(result);
		ConditionalAction noneTrue = new ConditionalAction(null);
		noneTrue.addCondition(new Condition(rot, "equals", blau));
		noneTrue.getResult(result);
		assertEquals(Arrays.asList(true, false, true, false), heard);
	}

	@Test
	public void evaluateWithoutANextActionShowsTheResult() throws Exception {
		AppHost host = FormActionsTest.open("Quiz");
		((MainActivity) host.activity()).evaluate("quiz", "q1", "result", null, null, null);
		host.settle();
		assertTrue(host.screen(true), host.texts().contains("Fan-Quiz"));
	}

	@Test
	public void aServerOperandReportsAFailedRequest() throws Exception {
		final List<Object> heard = new ArrayList<Object>();
		// ref_content "none" names content the stub server does not hold, so the request must fail
		// with a ResourceNotFoundException.
		operand(new OperandFactory(RuntimeEnvironment.getApplication(), "demo"),
				"{\"method\":\"server_data\",\"module_type\":\"page\",\"ref_content\":\"none\",\"field\":\"vip_open\"}")
				.getValue(new Operand.ValueListener() {
					public void onValue(Object value) {
						heard.add(value);
					}

					public void onException(Exception e) {
						heard.add(e);
					}
				});
		// The request runs off the main thread, so the loop idles the main looper and sleeps in
		// turn, up to 200 rounds of 50 ms (about 10 s), until something is heard.
		for (int i = 0; i < 200 && heard.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Exactly one callback arrives: the failure is reported once, and not also as a value.
		assertEquals(1, heard.size());
		assertTrue(heard.get(0) instanceof ResourceNotFoundException);
	}
}
