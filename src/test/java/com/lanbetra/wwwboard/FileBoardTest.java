package com.lanbetra.wwwboard;

import static com.lanbetra.wwwboard.Board.has;
import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;

public class FileBoardTest {
	@ClassRule
	public static Board board = new Board ();

	@Test
	public void postIsListedWithAuthorsFullName () throws Exception {
		String query = "actn=put&config=WEB-INF/board.cfg&pr=0";
		board.post (query, "Subj", "First post", "Message", "Hello", "Author", "John Smith", "Mail", "", "Url", "");
		String page = board.get ("config=WEB-INF/board.cfg");
		has (page, ">First post</a>&nbsp;<b>John Smith</b>");
		board.post (query, "Subj", "", "Message", "", "Author", "", "Mail", "", "Url", "");
		assertEquals (page, board.get ("config=WEB-INF/board.cfg"));
	}
}
