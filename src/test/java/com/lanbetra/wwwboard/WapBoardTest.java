/*
 * Sends each request with Accept text/vnd.wap.wml, so the board answers with WML cards: the main
 * list, the action cards and the message card. A long message is shown in parts that are linked by
 * a Next control.
 */
package com.lanbetra.wwwboard;

import static com.lanbetra.wwwboard.Board.has;
import static org.junit.Assert.assertFalse;

import org.junit.ClassRule;
import org.junit.Test;

public class WapBoardTest {
	@ClassRule
	public static Board board = new Board ();

	private static String wap (String query, String... form) throws Exception {
		return board.send (query, null, "text/vnd.wap.wml", form);
	}

	@Test
	public void listsAndShowsLongMessageInPages () throws Exception {
		String config = "config=" + board.board ("pages");
		StringBuilder body = new StringBuilder ();
		for (int line = 10; line < 50; line++) {
			body.append ("line " + line + " of a long message\r\n");
		}
		board.post ("actn=put&" + config + "&pr=0", "Subj", "Long", "Message", body.toString ());
		String main = wap (config);
		has (main, "<card id=\"mainboard\"", ">Long</a>");
		has (wap (config + "&actn=dl"), ">Post message</a>");
		String card = wap (config + "&actn=shw&pr=" + Board.id (main, "Long"));
		has (card, "<b>Long</b>", "<br/>line 10 ", "label=\"Next\"");
		// The greedy (?s).* prefix makes the group capture the last line number on the card, so
		// last is where this part ends.
		int last = Integer.parseInt (card.replaceAll ("(?s).*line (\\d+) of.*", "$1"));
		// This follows the Next link by taking the query of the last go href and undoing its &amp;
		// escaping.
		card = wap (card.replaceAll ("(?s).*<go href=\"[^?]*\\?([^\"]*)\".*", "$1").replace ("&amp;", "&"));
		has (card, "<br/>line " + (last + 1) + " ", "<br/>line 49 ");
		// The next part starts right after the previous one, without repeating its last line.
		assertFalse (card.contains ("line " + last + " "));
	}

	@Test
	public void postsAndRepliesFromTheActionCards () throws Exception {
		String config = "config=" + board.board ("phone");
		has (wap (config + "&actn=put&pr=0"), "<card id=\"newmessage\"", "actn=put1&amp;" + config + "&amp;pr=0\" method=\"post\">");
		String main = wap ("actn=put1&" + config + "&pr=0", "Subj", "From a phone", "Message", "Hi");
		has (main, "<card id=\"mainboard\"", ">From a phone</a>");
		String id = Board.id (main, "From a phone");
		String actions = wap (config + "&actn=dl1&pr=" + id);
		has (actions, ">Reply</a>");
		// See thread is offered only once the message has a reply.
		assertFalse (actions.contains ("See thread"));
		wap ("actn=put1&" + config + "&pr=" + id, "Subj", "Re:From a phone", "Message", "Yes");
		has (wap (config + "&actn=dl1&pr=" + id), ">See thread</a>");
	}
}
