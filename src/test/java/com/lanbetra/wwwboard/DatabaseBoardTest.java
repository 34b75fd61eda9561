/*
 * Runs the board on an in-memory H2 database in two ways: through a JDBC driver and URL named in a
 * config file, and through a datasource that the container binds under JNDI. It also checks the
 * error page for each way a database cannot be reached. The schema comes from the webapp's own SQL
 * file and is loaded once for the class. All tests share one named in-memory database, so rows the
 * servlet writes can be read here over a separate connection.
 */
package com.lanbetra.wwwboard;

import static com.lanbetra.wwwboard.Board.has;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;

import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class DatabaseBoardTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named database alive after its last connection closes, so the
	 * schema and rows outlive each short-lived connection.
	 */
	static final String H2 = "jdbc:h2:mem:wwwboard;DB_CLOSE_DELAY=-1";

	/** The container binds an H2 datasource as jdbc/wwwboard */
	@ClassRule
	public static Board board = new Board () {
		protected void container (Server server, WebAppContext webapp) throws Exception {
			// The env and plus configurations make the webapp process JNDI resources. Without
			// them, the lookup of java:comp/env/jdbc/wwwboard in ds.cfg would not resolve.
			Configuration.ClassList.setServerDefault (server).addAfter ("org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
			JdbcDataSource h2 = new JdbcDataSource ();
			h2.setURL (H2);
			// Scoped to the webapp, this binding is what the board sees as
			// java:comp/env/jdbc/wwwboard.
			new Resource (webapp, "jdbc/wwwboard", h2);
		}
	};

	@BeforeClass
	public static void schema () throws Exception {
		try (Connection con = DriverManager.getConnection (H2)) {
			// The whole script is sent as one statement string.
			con.createStatement ().execute (new String (Files.readAllBytes (Paths.get ("src/main/webapp/WEB-INF/wwwboard.sql")), "UTF-8"));
		}
	}

	@Test
	public void jdbcBoardKeepsThreadsAndBodies () throws Exception {
		String config = "config=" + board.write ("WEB-INF/jdbc.cfg", "driver=org.h2.Driver\nurl=" + H2 + "\ntable=wwwboard");
		board.post ("actn=put&" + config + "&pr=0", "Subj", "Stored", "Message", "Body in the table", "Author", "Ann");
		String id = Board.id (board.get (config), "Stored");
		board.post ("actn=put&" + config + "&pr=" + id, "Subj", "Re:Stored", "Message", "Answer");
		Board.threaded (board.get (config), "Stored", "Re:Stored");
		has (board.get ("actn=shw&" + config + "&pr=" + id), "<b>Ann</b>", "<br>Body in the table");
		// Connections are closed after an error too: a parent without a row, a body longer than the column
		try (Connection con = DriverManager.getConnection (H2)) {
			// The count includes this test's own session, and the two failing requests below must
			// leave it unchanged. If either request left its connection open, the count would rise
			// by one.
			int open = sessions (con);
			board.get ("actn=shw&" + config + "&pr=123");
			assertEquals (open, sessions (con));
			board.post ("actn=put&" + config + "&pr=0", "Subj", "Long", "Message", String.join ("", Collections.nCopies (8193, "x")));
			assertEquals (open, sessions (con));
		}
	}

	private static int sessions (Connection con) throws Exception {
		ResultSet rs = con.createStatement ().executeQuery ("select count(*) from information_schema.sessions");
		rs.next ();
		return rs.getInt (1);
	}

	@Test
	public void datasourceBoardReadsAndWritesTheTable () throws Exception {
		String config = "config=" + board.write ("WEB-INF/ds.cfg", "jndiname=java:comp/env/jdbc/wwwboard\ntable=wwwboard");
		try (Connection con = DriverManager.getConnection (H2)) {
			// The row goes in behind the servlet's back, so seeing its subject listed proves the
			// board reads the table through the datasource.
			con.createStatement ().execute ("insert into wwwboard (Id, Id1, Id2, Moment, Subject, NrOfLines) values ('7', '0', '7', '0', 'In the table', '1')");
			has (board.get (config), ">In the table</a>");
			board.post ("actn=put&" + config + "&pr=0", "Subj", "Through the datasource");
			ResultSet rs = con.createStatement ().executeQuery ("select count(*) from wwwboard where Subject = 'Through the datasource'");
			rs.next ();
			assertEquals (1, rs.getInt (1));
		}
	}

	@Test
	public void persistenceErrors () throws Exception {
		// Each config fails at a different step: the driver class is absent, nothing listens on
		// port 1, and no datasource is bound under that name.
		has (board.get ("config=" + board.write ("WEB-INF/e1.cfg", "driver=org.none.Driver\nurl=" + H2 + "\ntable=wwwboard")), "Could not load JDBC driver");
		has (board.get ("config=" + board.write ("WEB-INF/e2.cfg", "driver=org.postgresql.Driver\nurl=jdbc:postgresql://localhost:1/none\ntable=wwwboard")), "Could not connect to database");
		has (board.get ("config=" + board.write ("WEB-INF/e3.cfg", "jndiname=java:comp/env/jdbc/none\ntable=wwwboard")), "Could not find datasource");
	}
}
