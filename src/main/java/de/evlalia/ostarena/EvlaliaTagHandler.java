/*
 * Html.fromHtml calls this for each tag it cannot handle; list tags keep a stack of counters so
 * nested lists count independently, and strike tags leave a zero-length mark that the closing tag
 * widens.
 */
package de.evlalia.ostarena;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;

/**
 * Handles the tags that Html.fromHtml leaves out: list items ("• " in ul, "1. " in ol) and
 * strike-through (strike, s, del). Other unknown tags are ignored.
 */
public class EvlaliaTagHandler implements Html.TagHandler {
	// One counter per open list; -1 marks an unordered list.
	private final ArrayDeque<Integer> lists = new ArrayDeque<Integer>();

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		tag = tag.toLowerCase();
		if (tag.equals("ul") || tag.equals("ol")) {
			if (opening) {
				lists.push(tag.equals("ul") ? -1 : 0);
			} else if (!lists.isEmpty()) {
				lists.pop();
				newLine(output);
			}
		} else if (tag.equals("li") && opening) {
			newLine(output);
			// Example: in an ol, the third li advances 2 to 3 and writes "3. "; an li outside any
			// list gets a bullet.
			int counter = lists.isEmpty() ? -1 : lists.pop();
			if (counter < 0) {
				output.append("• ");
			} else {
				counter++;
				output.append(counter + ". ");
			}
			lists.push(counter);
		} else if (tag.equals("strike") || tag.equals("s") || tag.equals("del")) {
			int len = output.length();
			if (opening) {
				output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
			} else {
				StrikethroughSpan[] spans = output.getSpans(0, len, StrikethroughSpan.class);
				if (spans.length > 0) {
					// The last span found is taken as the opening mark; an empty element, where
					// start equals len, gets no span.
					StrikethroughSpan span = spans[spans.length - 1];
					int start = output.getSpanStart(span);
					output.removeSpan(span);
					if (start < len) {
						output.setSpan(new StrikethroughSpan(), start, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
	}

	private void newLine(Editable output) {
		// No break at the start or after an existing one, so nested lists add no blank lines.
		if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
			output.append("\n");
		}
	}
}
