/*
 * Checks that only ann, who has the member role in Board's realm, sees the post form on
 * WEB-INF/members.cfg and can add a message. A request with no credentials or with the guest bob
 * gets no form, and its post never appears in the list.
 */
package com.lanbetra.wwwboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

public class PostRolesTest {
	@ClassRule
	public static Board board = new Board ();

	@Test
	public void onlyMembersGetTheFormAndPost () throws Exception {
		String config = "config=WEB-INF/members.cfg";
		// A null user sends no Authorization header.
		for (String user : new String[] {null, "bob:secret"}) {
			assertFalse (board.send (config, user, null).contains ("<form"));
			board.send ("actn=put&" + config + "&pr=0", user, null, "Subj", "Not a member", "Message", "x");
		}
		assertTrue (board.send (config, "ann:secret", null).contains ("<form"));
		board.send ("actn=put&" + config + "&pr=0", "ann:secret", null, "Subj", "From a member", "Message", "x");
		String page = board.get (config);
		Board.has (page, ">From a member</a>");
		assertFalse (page.contains ("Not a member"));
	}
}
