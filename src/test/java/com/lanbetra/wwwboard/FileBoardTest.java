/*
 * Drives the file-kept board over HTTP through the shared Board container. The tests cover
 * posting, listing, showing a message with its addresses linked, replying, sorting and paging,
 * labels and templates, the login guard, and charsets. Tests that need a clean list create their
 * own data folder with Board.board. Several others post to or read WEB-INF/board.cfg from the
 * copied webapp.
 */
package com.lanbetra.wwwboard;

import static com.lanbetra.wwwboard.Board.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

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
		// A post with every field empty must leave the list exactly as it was, so the whole page
		// is compared before and after.
		board.post (query, "Subj", "", "Message", "", "Author", "", "Mail", "", "Url", "");
		assertEquals (page, board.get ("config=WEB-INF/board.cfg"));
	}

	@Test
	public void showsMessageWithLinksAndReplies () throws Exception {
		String config = "config=" + board.board ("read");
		board.post ("actn=put&" + config + "&pr=0", "Subj", "Links", "Author", "Ann", "Mail", "ann@example.com", "Url", "http://ann.example.org",
			"Message", "see www.example.com\r\nmail john.doe@example.com\r\nor http://example.org/x");
		String id = Board.id (board.get (config), "Links");
		// The reply's javascript: Url must not become a link on its own page, as checked below.
		board.post ("actn=put&" + config + "&pr=" + id, "Subj", "Answer", "Message", "ok", "Url", "javascript:void(0)");
		String page = board.get ("actn=shw&" + config + "&pr=" + id);
		has (page, "Links\n</font>", "<b>Ann</b>", "<a href=\"mailto:ann@example.com\">", "<a href=\"http://ann.example.org\" target=\"_blank\">",
			"<br>see <a href=\"http://www.example.com\" target=\"_blank\">www.example.com</a>",
			"<br>mail <a href=\"mailto:john.doe@example.com\">john.doe@example.com</a>",
			"<br>or <a href=\"http://example.org/x\" target=\"_blank\">http://example.org/x</a>");
		// The reply comes after the thread anchor, which means it is listed in the thread part of
		// its parent's page.
		assertTrue (page.indexOf (">Answer</a>") > page.indexOf ("<a name=\"thread\">"));
		// Only a web address is linked, and a parent names a message, not a path
		assertFalse (board.get ("actn=shw&" + config + "&pr=" + Board.id (page, "Answer")).contains ("href=\"javascript:"));
		// The answer must still be an ordinary board page with its Pages: line.
		has (board.get ("actn=shw&" + config + "&pr=1/../" + id), "Pages:");
	}

	@Test
	public void replyQuotesMessageAndIsListedUnderIt () throws Exception {
		String config = "config=" + board.board ("reply");
		board.post ("actn=put&" + config + "&pr=0", "Subj", "Question", "Message", "line one\r\nline two");
		String form = board.get ("actn=rply&" + config + "&pr=" + Board.id (board.get (config), "Question"));
		has (form, "value=\"Re:Question\" name=\"Subj\"", ">line one\n>line two\n</TEXTAREA>");
		// The regex keeps only the query of the form's action, so the reply is posted exactly
		// where the reply form points, with the parent id it carries.
		board.post (form.replaceAll ("(?s).*<form action=\"[^?]*\\?([^\"]*)\".*", "$1"), "Subj", "Re:Question", "Message", "Answer");
		Board.threaded (board.get (config), "Question", "Re:Question");
	}

	@Test
	public void sessionAttributeGuardsTheBoard () throws Exception {
		// With authorized=member and no login setting, an anonymous request gets the refusal, as
		// HTML here and as a WML paragraph below.
		has (board.get ("config=" + board.board ("closed", "authorized=member")), "You are not authorized");
		has (board.send ("config=WEB-INF/closed.cfg", null, "text/vnd.wap.wml"), "<p>You are not authorized</p>");
		// An absolute login address gives a redirect, while a local path such as /login.html has
		// its content served as the response body.
		board.get ("config=" + board.board ("away", "authorized=member", "login=http://login.example/in"));
		assertEquals (302, board.last.getResponseCode ());
		assertTrue (board.last.getHeaderField ("Location").startsWith ("http://login.example/in"));
		board.write ("login.html", "Please log in");
		assertEquals ("Please log in", board.get ("config=" + board.board ("here", "authorized=member", "login=/login.html")));
	}

	@Test
	public void picksBoardFromQuery () throws Exception {
		// The cases are: no query at all, a bare query naming the config, a missing config file, a
		// config without dir, and a config written outside the webapp root. The last is refused
		// even though it names a valid dir.
		has (board.get (""), "Invalid usage: No config file");
		has (board.get ("WEB-INF/board.cfg"), "<title>wwwboard</title>", "<form");
		has (board.get ("config=WEB-INF/missing.cfg"), "Check out persistence settings in WEB-INF/missing.cfg");
		has (board.get ("config=" + board.write ("WEB-INF/nowhere.cfg", "title=Nowhere")), "Check out persistence settings");
		has (board.get ("config=" + board.write ("../outside.cfg", "dir=WEB-INF/board")), "Check out persistence settings");
	}

	@Test
	public void sortsAndPagesWithoutSplittingThreads () throws Exception {
		// With page=2, each page holds two threads. For the four posts, page 1 holds M1 and M2 and
		// page 2 holds M3 and M4.
		String oldest = "config=" + board.board ("oldest", "sort=1", "page=2");
		String newest = "config=" + board.board ("newest", "sort=2");
		for (String config : new String[] {oldest, newest}) {
			for (String subject : new String[] {"M1", "M2", "M3", "M4"}) {
				board.post ("actn=put&" + config + "&pr=0", "Subj", subject);
			}
		}
		String page = board.get (newest);
		// sort=2 lists newest first.
		assertTrue (page.indexOf (">M4<") < page.indexOf (">M3<") && page.indexOf (">M2<") < page.indexOf (">M1<"));
		// A reply joins M2's thread instead of counting as a thread of its own, so page 1 still
		// ends after M2 and M3 stays on page 2.
		board.post ("actn=put&" + oldest + "&pr=" + Board.id (board.get (oldest), "M2"), "Subj", "Re:M2");
		page = board.get (oldest);
		assertTrue (page.indexOf (">M1<") < page.indexOf (">M2<"));
		// The current page number is plain text, and the other page is a link that carries pg.
		has (page, ">Re:M2<", "Pages:&nbsp;&nbsp;1&nbsp;&nbsp;<a href=\"http://localhost:", oldest + "&pg=2\">2</a>");
		assertFalse (page.contains (">M3<"));
		page = board.get (oldest + "&pg=2");
		has (page, ">M3<", ">M4<", oldest + "&pg=1\">1</a>&nbsp;&nbsp;2");
		assertFalse (page.contains (">M2<"));
	}

	@Test
	public void labelsHeaderFooterAndDateFormat () throws Exception {
		board.write ("WEB-INF/labels.txt", "Subject=Betreff\nSubmit=Senden");
		board.write ("WEB-INF/header.html", "<p>Kopf</p>");
		board.write ("WEB-INF/footer.html", "<p>Fuss</p>");
		String config = "config=" + board.board ("dressed", "labels=WEB-INF/labels.txt", "header=WEB-INF/header.html",
			"footer=WEB-INF/footer.html", "date=yyyy/MM/dd");
		board.post ("actn=put&" + config + "&pr=0", "Subj", "Dated");
		String page = board.get (config);
		has (page, "Betreff:", "value=\"Senden\"", "<p>Kopf</p>", "<p>Fuss</p>", "<i>" + new SimpleDateFormat ("yyyy/MM/dd").format (new Date ()) + "&nbsp;");
		assertFalse (page.contains ("Subject:"));
	}

	@Test
	public void postedTextKeepsTheBoardsCharset () throws Exception {
		// On the default board, ü travels as a single ISO-8859-1 byte in both directions.
		board.post ("actn=put&config=WEB-INF/board.cfg&pr=0", "Subj", "Latin", "Author", "M\u00fcller");
		has (board.get ("config=WEB-INF/board.cfg"), "<b>M\u00fcller</b>");
		String config = "config=" + board.board ("utf8", "charset=UTF-8", "encoding=UTF-8");
		// Board.send writes and reads ISO-8859-1, so the text is first turned into its UTF-8
		// bytes, one char per byte, to put real UTF-8 on the wire.
		board.post ("actn=put&" + config + "&pr=0", "Subj", utf8 ("\u041f\u0440\u0438\u0432\u0435\u0442"), "Author", utf8 ("J\u00f6rg"));
		has (board.get (config), utf8 (">\u041f\u0440\u0438\u0432\u0435\u0442</a>&nbsp;<b>J\u00f6rg</b>"));
		// The response's Content-Type must name UTF-8 as well as the page holding UTF-8 bytes.
		assertTrue (board.last.getContentType (), board.last.getContentType ().toUpperCase ().contains ("UTF-8"));
	}

	/** The text's UTF-8 bytes, one char each, as the board sends and reads them */
	private static String utf8 (String text) {
		// For example, ö is the two UTF-8 bytes 0xC3 0xB6, which becomes a two-char string here.
		return new String (text.getBytes (StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
	}
}
