package com.lanbetra.wwwboard;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.rules.ExternalResource;

/**
 * The container's part in the tests: runs a copy of src/main/webapp (without jetty-env.xml,
 * which is for the start) in embedded Jetty on a free port, set to the servlet default charset,
 * with the realm "wwwboard" of a member (ann) and a guest (bob), and sends requests to the board.
 */
public class Board extends ExternalResource {
	private Server server;
	private Path root;
	private String address;
	HttpURLConnection last;

	protected void before () throws Throwable {
		// The servlet default, ISO-8859-1, for forms and for text/html pages, as jetty-env.xml and pom.xml set it at the start
		System.setProperty ("org.eclipse.jetty.util.UrlEncoding.charset", "ISO-8859-1");
		MimeTypes.getInferredEncodings ().put ("text/html", "iso-8859-1");
		// Each run copies the webapp into its own folder under target, so files the tests write
		// never touch src/main/webapp.
		root = Files.createTempDirectory (Paths.get ("target"), "webapp");
		Path from = Paths.get ("src/main/webapp");
		// Files.walk gives a folder before its content, so Files.copy makes each directory before
		// the files that go in it.
		for (Path p : (Iterable<Path>)Files.walk (from)::iterator) {
			// The first path is the source folder itself, which resolves to root; REPLACE_EXISTING
			// lets that copy land on the already created, still empty root.
			Files.copy (p, root.resolve (from.relativize (p).toString ()), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.deleteIfExists (root.resolve ("WEB-INF/jetty-env.xml"));
		server = new Server (0);
		UserStore users = new UserStore ();
		users.addUser ("ann", new Password ("secret"), new String[] {"member"});
		users.addUser ("bob", new Password ("secret"), new String[] {"guest"});
		HashLoginService realm = new HashLoginService ("wwwboard");
		realm.setUserStore (users);
		server.addBean (realm);
		WebAppContext webapp = new WebAppContext (root.toString (), "/");
		// A webapp that fails to start makes server.start throw, so the test fails here instead of
		// getting error pages later.
		webapp.setThrowUnavailableOnStartupException (true);
		// Runs before setHandler and start, so configurations and JNDI bindings added by a
		// subclass take effect at the webapp's start.
		container (server, webapp);
		server.setHandler (webapp);
		server.start ();
		// The address ends in "?", so each query is appended as is and every request goes to
		// /wwwboard.
		address = "http://localhost:" + ((ServerConnector)server.getConnectors ()[0]).getLocalPort () + "/wwwboard?";
	}

	/** What a test adds to the container before the start */
	protected void container (Server server, WebAppContext webapp) throws Exception {
	}

	protected void after () {
		try {
			server.stop ();
		} catch (Exception e) {
			throw new IllegalStateException (e);
		}
	}

	/** Writes a file under the webapp's root and gives its path */
	String write (String path, String text) throws IOException {
		Files.write (root.resolve (path), text.getBytes ("ISO-8859-1"));
		return path;
	}

	/** A board kept in files: its empty data folder WEB-INF/NAME and WEB-INF/NAME.cfg with these settings */
	String board (String name, String... settings) throws IOException {
		Files.createDirectories (root.resolve ("WEB-INF/" + name));
		write ("WEB-INF/" + name + "/config", "");
		return write ("WEB-INF/" + name + ".cfg", "dir=WEB-INF/" + name + "\n" + String.join ("\n", settings));
	}

	String get (String query) throws IOException {
		return send (query, null, null);
	}

	String post (String query, String... form) throws IOException {
		return send (query, null, null, form);
	}

	/** Sends the query with Basic credentials "user:password" and an Accept header, each if given; form pairs make it a POST */
	String send (String query, String user, String accept, String... form) throws IOException {
		last = (HttpURLConnection)new URL (address + query).openConnection ();
		// A 302 reaches the test with its Location header instead of being followed.
		last.setInstanceFollowRedirects (false);
		if (user != null) {
			last.setRequestProperty ("Authorization", "Basic " + Base64.getEncoder ().encodeToString (user.getBytes ("UTF-8")));
		}
		if (accept != null) {
			last.setRequestProperty ("Accept", accept);
		}
		// Form strings alternate name and value; an odd count throws at form[i + 1]. Only values
		// are URL-encoded.
		if (form.length > 0) {
			StringBuilder body = new StringBuilder ();
			for (int i = 0; i < form.length; i += 2) {
				body.append (i == 0 ? "" : "&").append (form[i]).append ('=').append (URLEncoder.encode (form[i + 1], "ISO-8859-1"));
			}
			last.setDoOutput (true);
			// Writing a body makes HttpURLConnection send a POST.
			last.getOutputStream ().write (body.toString ().getBytes ("ISO-8859-1"));
		}
		// For codes from 400 on, the body is only readable through the error stream.
		InputStream in = last.getResponseCode () < 400 ? last.getInputStream () : last.getErrorStream ();
		try (BufferedReader reader = new BufferedReader (new InputStreamReader (in, "ISO-8859-1"))) {
			// Lines are joined with "\n" and no newline is left at the end, so patterns and
			// equality checks use "\n" whatever line ends the page had.
			return reader.lines ().collect (Collectors.joining ("\n"));
		}
	}

	static void has (String page, String... parts) {
		for (String part : parts) {
			assertTrue ("no " + part + " in\n" + page, page.contains (part));
		}
	}

	/** The id of the message listed with this subject */
	static String id (String page, String subject) {
		// Takes the first link whose href has pr=digits and whose text is exactly the subject; for
		// a link with href "?pr=12&config=x" and text "Stored", this gives "12".
		Matcher m = Pattern.compile ("pr=(\\d+)[^\"]*\"[^>]*>" + Pattern.quote (subject) + "<").matcher (page);
		assertTrue ("no " + subject + " in\n" + page, m.find ());
		return m.group (1);
	}

	/** The reply is listed in the list under its message */
	static void threaded (String page, String message, String reply) {
		// Message and reply go into the pattern unquoted, so they are read as regular expressions.
		assertTrue (page, page.matches ("(?s).*>" + message + "</a>[^\n]*\n<UL>\n<LI><a [^>]*>" + reply + "</a>.*"));
	}
}
