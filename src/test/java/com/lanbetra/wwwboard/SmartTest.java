package com.lanbetra.wwwboard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmartTest {
	private static String link (String href, String text) {
		return "<a href=\"" + href + "\" target=\"_blank\">" + text + "</a>";
	}

	@Test
	public void linksMailWwwAndUrlsWithPorts () {
		assertEquals ("mail <a href=\"mailto:john.doe@example.com\">john.doe@example.com</a> now",
			Smart.prepareString ("mail john.doe@example.com now"));
		assertEquals ("see " + link ("http://www.example.com:8080/a", "www.example.com:8080/a"),
			Smart.prepareString ("see www.example.com:8080/a"));
		for (String url : new String[] {"http://example.org:8080/x?y=1", "https://example.org:8443/", "ftp://ftp.example.org:21/pub"}) {
			assertEquals ("get " + link (url, url) + " here", Smart.prepareString ("get " + url + " here"));
		}
	}

	@Test
	public void trailingPunctuationStaysOutOfLinks () {
		for (String end : new String[] {".", ",", "!"}) {
			// A trailing . , or ! is left after the closing tag, not inside the href.
			assertEquals (link ("http://example.org/x", "http://example.org/x") + end, Smart.prepareString ("http://example.org/x" + end));
			assertEquals (link ("http://www.example.com", "www.example.com") + end, Smart.prepareString ("www.example.com" + end));
		}
		assertEquals ("<a href=\"mailto:ann@example.com\">ann@example.com</a>.", Smart.prepareString ("ann@example.com."));
	}

	@Test
	public void badPortsAndLoneAtStayPlainText () {
		// A port that is not digits, an empty port, port 0 and an @ with spaces around it all
		// leave the text untouched.
		for (String text : new String[] {"http://example.org:port/x", "http://example.org:/x", "www.example.com:0", "meet me @ noon"}) {
			assertEquals (text, Smart.prepareString (text));
		}
	}
}
