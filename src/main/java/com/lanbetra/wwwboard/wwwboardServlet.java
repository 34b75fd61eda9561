/*
 * Serves a threaded message board over HTTP: browsers get HTML, and clients whose Accept header
 * mentions wap.wml get WML cards. Each request names a config file, either fixed by the servlet's
 * init parameter or taken from the query string. getConfig parses that file and caches it in a
 * context-wide Hashtable, reading it again when the file's modification time changes. Messages
 * live either in files under a configured directory, as one index file plus one body file per
 * message, or in a JDBC table reached through a driver URL or a JNDI datasource. The actn query
 * value selects listing, showing, replying or posting; putData stores a post, and getRecords loads
 * messages as nine-element Vectors that getData, getChilds and the WML builders walk by parent id
 * to print nested threads.
 */
package com.lanbetra.wwwboard;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;
import javax.sql.DataSource;

public class wwwboardServlet extends HttpServlet {

	/**
	 * Class-wide lock held while getId reads the clock and appends its random digits; it is shared
	 * by every instance of the servlet.
	 */
	private static Object IdLock = new Object ();
	/**
	 * Platform line separator, set in init. The file storage ends each stored line with it, and
	 * showWmlMessage and getAdd split database bodies on it.
	 */
	private static String NEWLINE;
	/**
	 * Platform file separator, set in init. readConfig appends it to the dir setting so that
	 * base+id names a file inside that directory, and getConfig uses it in its containment check.
	 */
	private static String separator;

	/**
	 * Character budget for the text of one WML card: getWmlList and showWmlMessage stop appending
	 * once their buffer would pass it.
	 */
	private static final int MAX_WML = 900;

	private static final String VERSION = "ver. 5.0";
	/**
	 * ServletContext attribute under which the config cache is kept, so all servlet instances in
	 * one web application share it.
	 */
	private static final String WWWBOARDCONFIGS = "wwwbrdcnfgs2004";

	/**
	 * ACTION, PARENT and PAGE are read from the raw query string by getFromQuery, not through
	 * getParameter.
	 */
	private static final String ACTION = "actn";

	/**
	 * Form field names that putData reads with getParameter and that getAdd and getPutCard write
	 * into their forms.
	 */
	private static final String SUBJECT = "Subj";
	private static final String USERURL = "Url";
	private static final String AUTHOR = "Author";
	/**
	 * DATAFILE and CONFIG share one value but differ in use: DATAFILE names the index file inside
	 * the storage directory, and CONFIG names the parameter that selects the config file.
	 */
	private static final String DATAFILE = "config";
	private static final String MAIL = "Mail";
	private static final String MESSAGE = "Message";
	private static final String PARENT = "pr";
	private static final String CONFIG = "config";

	/**
	 * Values of actn. POST is also the config key that holds the comma list of roles allowed to
	 * post. PUT1, DEAL and DEAL1 are used only by the WML cards. FICT is both a link parameter
	 * carrying a fresh getId value and the config key under which loadJDBC keeps its marker
	 * object.
	 */
	private static final String POST = "post";
	private static final String PAGE = "pg";
	private static final String GET = "get";
	private static final String PUT = "put";
	private static final String PUT1 = "put1";
	private static final String SHOW = "shw";
	private static final String REPLY = "rply";
	private static final String DEAL = "dl";
	private static final String DEAL1 = "dl1";
	private static final String FICT = "fct";

	private static final String LASTNAME = "lastname";
	private static final String LASTMAIL = "lastmail";
	private static final String LASTURL = "lasturl";

	/**
	 * Defaults that readConfig puts in when a key is missing, or when its value does not parse or
	 * is not positive.
	 */
	private static final String DEFBGCOLOR = "#FFFFFF";
	private static final String DEFTITLE = "";
	private static final String DEFFGCOLOR = "#000000";
	private static final String DEFSORT = "1";
	private static final String DEFPAGESIZE = "10";
	private static final String DEFOFFSET = "0";
	private static final String DEFENCODING = "ISO-8859-1";
	private static final String DEFSPACE = "0";
	private static final String DEFIP = "0";

	/**
	 * Parent id of top-level messages and the default value of pr. In the database a top message's
	 * Id1 holds it.
	 */
	private static final String TOP_PARENT = "0";

	/**
	 * Keys read from the config file. After readConfig and loadJDBC, DATE holds a
	 * SimpleDateFormat, LABELS a Hashtable of label texts and FICT an Object, while every other
	 * value is a String.
	 */
	private static final String LOGIN = "login";
	private static final String AUTHORIZED = "authorized";
	private static final String TITLE = "title";
	private static final String BGCOLOR = "bgcolor";
	private static final String BASE = "dir";
	private static final String SIZE = "size";
	private static final String PAGESIZE = "page";
	private static final String FGCOLOR = "fgcolor";
	private static final String FACE = "face";
	private static final String HEADER = "header";
	private static final String FOOTER = "footer";
	private static final String CHARSET = "charset";
	private static final String SORT = "sort";
	private static final String EDITED = "edited";
	private static final String LABELS = "labels";
	private static final String DATE = "date";
	private static final String OFFSET = "offset";
	private static final String ENCODING = "encoding";
	private static final String FRAME = "frame";
	private static final String SPACE = "space";
	private static final String HR = "hr";
	private static final String STYLE = "style";
	private static final String IP = "ip";
	private static final String DRIVER = "driver";
	private static final String URL = "url";
	private static final String TABLE = "table";
	private static final String USER = "user";
	private static final String PASSWORD = "password";
	private static final String JNDINAME = "jndiname";

	/**
	 * Label keys. Each key also serves as its own English default in addTranslation, and a labels
	 * file may map it to other text.
	 */
	private static final String LPAGES = "Pages";
	private static final String LSUBJECT = "Subject";
	private static final String LAUTHOR = "Author";
	private static final String LEMAIL = "e-mail";
	private static final String LSUBMIT = "Submit";
	private static final String LLINES = "lines";
	private static final String LREPLY = "Reply";
	private static final String LTHREAD = "Thread";
	private static final String LMAIN = "Main";
	private static final String LRE = "Re";
	private static final String LFROM = "From";
	private static final String LNEXT = "Next";
	private static final String LMESSAGE = "Message";
	private static final String LACTIONS = "Actions";
	private static final String LPOST = "Post";
	private static final String LURL = "Url";
	private static final String LBACK = "Back";
	private static final String LSEETHREAD = "See thread";
	private static final String LNEWMESSAGE = "New message";
	private static final String LPOSTMESSAGE = "Post message";

	private static final String COPYRIGHT = "&nbsp;&copy;&nbsp;<a href=\"mailto:info@boardvendor.example\">Boardvendor</a>&nbsp;"+VERSION;

	/**
	 * Cache from config file name to its parsed settings. It is taken from the context attribute
	 * or stored into it in init, and getConfig reads and updates it under the servlet's lock.
	 */
	private Hashtable cnfgs;
	private ServletContext context;
	/**
	 * Number of random digits getId appends after the timestamp; each digit falls in 1..HOW_LONG.
	 */
	private static int HOW_LONG = 6; 

	/** Initialize servlet */
	public void init (ServletConfig config) throws ServletException {
		super.init (config);
		NEWLINE = System.getProperty ("line.separator");
		separator = System.getProperty ("file.separator");
		context = config.getServletContext ();
		// Another instance in the same context may already have created the cache; reusing it lets
		// all of them share the parsed configs.
		cnfgs = (Hashtable)context.getAttribute (WWWBOARDCONFIGS);
		if (cnfgs == null) {
			cnfgs = new Hashtable ();
			context.setAttribute (WWWBOARDCONFIGS, cnfgs);
		}
	}

	/** Handle POST */
	public void doPost (HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Posts are handled by doGet: putData reads the form fields, while actn, pr and config
		// still come from the query string.
		this.doGet (req, res);
	}

	/** Handle GET */
	public void doGet (HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String code="";
		String pageParam="";
		String setting="";
		String attr="";
		String font;
		String action;
		// One-slot holder for the loaded record list. Whichever of getAdd or getData needs it
		// first fills records[0], and the other reuses it, so the storage is read at most once per
		// request.
		Vector[] records = new Vector[1];
		int page=1;
		String temp, query, accept;
		int i, drv;

		// Original request URI
		temp = HttpUtils.getRequestURL (req).toString ();
		// Drops any query part, so url is the bare servlet address to which every generated link
		// appends its own parameters.
		if ((i = temp.indexOf ("?"))>0) { temp = temp.substring (0, i); }

	        String url = temp;

		// Get the Query string from the request
		query = req.getQueryString ();
		if (query==null) { query=""; }

		accept = req.getHeader ("Accept");
		// wmlBoard does its own config, persistence and login checks and writes the whole
		// response.
		if (accept != null && accept.indexOf ("wap.wml" )>=0) {
			wmlBoard(url, query, req, res);
		    return;
		}

		// Without an init parameter, the config file can only come from the query string.
		if (query.length ()==0 && getInitParameter (CONFIG)==null) {
			res.setContentType ("text/html");
			PrintWriter out = res.getWriter ();
			out.println ("<html>");
			out.println ("<br><br>Invalid usage: No config file");
			out.println ("</html>");
			out.close ();
			return;
		}

		String configstring = "";
		String cfgFile;
		// An init parameter fixes the config for this servlet mapping, and links then carry no
		// config. Otherwise the file comes from config=..., and failing that the whole query is
		// taken as the file name: "?boards/a.cfg" names boards/a.cfg. configstring keeps the name
		// on the links built below.
		if ((cfgFile = getInitParameter (CONFIG)) == null) {
			cfgFile = getFromQuery (query, CONFIG+"=");
			if (cfgFile.length()==0) {
				cfgFile = query;
			}
			configstring = "&" + CONFIG + "=" +cfgFile;
		}

		// getConfig gives null when the file lies outside the web application, cannot be read, or
		// lacks persistence settings.
		Hashtable hash = getConfig (cfgFile);
		if(hash==null) {
			res.setContentType ("text/html");
			PrintWriter out = res.getWriter ();
			out.println ("<html>");
			out.println ("<br><br>Check out persistence settings in "+cfgFile);
			out.println ("</html>");
			out.close ();
			return;
		}

		// Load the Driver Class
		if((drv=loadJDBC(hash)) != 0) {
			res.setContentType ("text/html");
			PrintWriter out = res.getWriter ();
			out.println ("<html>");
			// loadJDBC returns 0 on success, 1 when the driver class fails to load, 2 when the
			// JNDI lookup fails, and 3 when no test connection opens.
			if(drv==1) {
				out.println ("<br><br>Could not load JDBC driver");
			} else if (drv==2) {
				out.println ("<br><br>Could not find datasource");
			} else {
				out.println ("<br><br>Could not connect to database");
			}
			out.println ("</html>");
			out.close ();
			return;
		}

		// The authorized setting names a session attribute whose presence marks a logged-in user.
		// A user without it is sent to the login setting: a value starting with http, in any
		// letter case, is a redirect, and any other value is a path forwarded inside the
		// application. With no login setting, a plain refusal page is written.
		if ((setting = (String)hash.get (AUTHORIZED)) != null) {
			if ((req.getSession (true).getAttribute (setting)) == null) {
				setting = (String)hash.get (LOGIN);
				if (setting == null) {
					res.setContentType ("text/html");
					PrintWriter out = res.getWriter ();
					out.println ("<html>");
					out.println ("<p><font face=\"Arial\" size=+2>You are not authorized</font>");
					out.println ("<p><p>"+COPYRIGHT);
					out.println ("</html>");
					out.flush ();
					out.close ();
				} else {
					if (setting.toUpperCase ().startsWith ("HTTP")) {
						res.sendRedirect (res.encodeRedirectURL (setting));
					} else {
						ServletConfig cfg = getServletConfig();
			    		     		ServletContext servletcontext = cfg.getServletContext ();
						RequestDispatcher reqdispatcher = servletcontext.getRequestDispatcher (setting);
						reqdispatcher.forward (req, res);
					}
				}
				return;
			}
		}

		// True when no post roles are configured, or when the user holds one of them.
		boolean mayPost = checkRoles(req, (String)hash.get (POST));
		// readConfig always stores sort, defaulting to "1", so this get is never null; "2" lists
		// the newest messages first.
		boolean newestFirst = hash.get(SORT).equals("2");

		// Default font and size
		font = "<font color=\""+hash.get (FGCOLOR)+"\"";
		// Size and face are added only when configured. The finished tag opens the body and is
		// reused in every form cell built by getAdd.
		if ((attr = (String)hash.get (SIZE))!=null){
			font += " size=\""+attr+"\"";
		}
		if ((attr = (String)hash.get (FACE))!=null) {
			font += " face=\""+attr+"\"";
		}
		font += ">";

		// Action
		action = getFromQuery (query, ACTION+"=");
		if (action.length()==0) {
			action = GET;
		}

		// Parent
		code = getFromQuery (query, PARENT+"=");
		// A parent that is not all digits is discarded, and the request falls back to the main
		// list.
		if (code.length()==0) {
			code = TOP_PARENT;
		} else {
			if (wrongParent(code)) {
				code = TOP_PARENT;
				action = GET;
			}
		}

		// Page
		pageParam = getFromQuery (query, PAGE+"=");
		if (pageParam.length()==0) {
			pageParam = "1";
		}
		// A missing, non-numeric, zero or negative page becomes 1.
		page = getIntValue (pageParam, 1);

		records[0] = null;

		// After storing, the main list is shown. putData checks roles itself and may store
		// nothing, for example for an empty form, without telling the user. An action other than
		// put, get, shw or rply writes no body at all.
		if (action.equals(PUT)) {
			// Put new message
			putData (hash, req, code);
			action = GET;
			code = TOP_PARENT;
		}

		if (action.equals(GET)) {
			if ((setting = (String)hash.get (CHARSET)) != null) {
				res.setContentType ("text/html; charset="+setting);
			} else {
				res.setContentType ("text/html");
			}
			PrintWriter out = res.getWriter ();
			out.println ("<html>");
			out.println (getTitle (url, res, cfgFile, hash, code, true));
			out.println ("<body bgcolor=\""+hash.get (BGCOLOR)+"\">");
			out.println (font);
			// Header from external file
			out.println (getTextFile ((String)hash.get (HEADER)));
			out.println ("<br><center><b><font size=+3>"+hash.get (TITLE)+"</font></b></center><br>");
			getData (out, url, cfgFile, code, records, newestFirst, true, true, page, hash, res);
			out.println (getAdd (url, cfgFile, code, false, true, mayPost, records, hash, font, res));
			// Footer from external file
			out.println (getTextFile ((String)hash.get (FOOTER)));
			out.println ("</font></body>");
			out.println ("</html>");
			out.close ();
		} else if (action.equals(SHOW)) {
			// Show message
			if ((setting = (String)hash.get (CHARSET)) != null) {
				res.setContentType ("text/html; charset="+setting);
			} else {
				res.setContentType ("text/html");
			}
			// Showing one message: getAdd with one=true and dspl=false prints the button panel and
			// header, and, when posting is allowed, the body inside a form without a submit
			// button. It also fills records[0] with the message's thread, so getData lists the
			// replies below without paging.
			PrintWriter out = res.getWriter ();
			out.println ("<html>");
			out.println (getTitle (url, res, cfgFile, hash, code, false));
			out.println ("<body bgcolor=\""+hash.get (BGCOLOR)+"\">");
			out.println (font);
			// Header from external file
			out.println (getTextFile ((String)hash.get (HEADER)));
			// Print message
			out.println (getAdd (url, cfgFile, code, true, false, mayPost, records, hash, font, res));
			// Print thread
			out.println ("<p><a name=\"thread\">&nbsp;</a></p>");
			getData (out, url, cfgFile, code, records, newestFirst, false, false, page, hash, res);
			// Print buttons and links with appropriate encoded urls
			out.print ("<BR><BR><center>["); 
			if (mayPost) {
				out.print ("&nbsp;<a href=\""+res.encodeURL (url+"?"+ACTION+"="+REPLY+configstring+"&"+PARENT+"="+code)+"\">"+getLabel(hash, LREPLY)+"</a>&nbsp;|");
			}
			// Link to reference point "thread"
			out.print ("&nbsp;<a href=\""+res.encodeURL ("#thread")+"\">"+getLabel(hash, LTHREAD)+"</a>&nbsp;|");
			// Link to the top of board
			out.print ("&nbsp;<a href=\""+res.encodeURL (url+"?"+ACTION+"="+GET+configstring+"&"+PARENT+"="+TOP_PARENT)+"\">"+getLabel(hash, LMAIN)+"</a>&nbsp;");
			out.println ("]</center>");
			// Footer from external file
			out.println (getTextFile ((String)hash.get (FOOTER)));
			out.println ("<br><br>"+COPYRIGHT);
			out.println ("</font></body>");
			out.println ("</html>");
			out.close ();
		} else if (action.equals(REPLY)) {
			// Reply
			if ((setting = (String)hash.get (CHARSET)) != null) {
				res.setContentType ("text/html; charset="+setting);
			} else {
				res.setContentType ("text/html");
			}
			// Replying: same layout as showing, but getAdd with dspl=true puts the original text
			// into the textarea with each line prefixed by '>'. It prefills the subject with the
			// Re label and adds author, e-mail, URL and submit fields, and the form posts actn=put
			// with this message as parent.
			PrintWriter out = res.getWriter ();
			out.println ("<html>");
			out.println (getTitle (url, res, cfgFile, hash, code, false));
			out.println ("<body bgcolor=\""+hash.get (BGCOLOR)+"\">");
			out.println (font);
			// Header from external file
			out.println (getTextFile ((String)hash.get (HEADER)));
			// Print form
			out.println (getAdd (url, cfgFile, code, true, true, mayPost, records, hash, font, res));
			// Print thread
			out.println ("<p><a name=\"thread\">&nbsp;</a></p>");
			getData (out, url, cfgFile, code, records, newestFirst, false, false, page, hash, res);
			// Print buttons and links with appropriate encoded urls
			out.print ("<BR><BR><center>["); 
			if (mayPost) {
				out.print ("&nbsp;<a href=\""+res.encodeURL (url+"?"+ACTION+"="+REPLY+configstring+"&"+PARENT+"="+code)+"\">"+getLabel(hash, LREPLY)+"</a>&nbsp;|");
			}
			// Link to the reference point "thread"
			out.print ("&nbsp;<a href=\""+res.encodeURL ("#thread")+"\">"+getLabel(hash, LTHREAD)+"</a>&nbsp;|");
			// Link to the top of the board
			out.print ("&nbsp;<a href=\""+res.encodeURL (url+"?"+ACTION+"="+GET+configstring+"&"+PARENT+"="+TOP_PARENT)+"\">"+getLabel(hash, LMAIN)+"</a>&nbsp;");
			out.println ("]</center>");
			// Footer from external file
			out.println (getTextFile ((String)hash.get (FOOTER)));
			out.println ("<br><br>"+COPYRIGHT);
			out.println ("</font></body>");
			out.println ("</html>");
			out.close ();
		}
	}

	/**
	 * Writes a whole WML deck: the prolog, then either the card chosen by wmlBoard1 or an error
	 * card when the config, persistence or login checks fail. It runs the same checks as doGet,
	 * but a missing session attribute gives an error card instead of a redirect or forward.
	 */
	private void wmlBoard (String url, String query, HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
		String code;
		String action;
		String temp;
		int i;
		PrintWriter out = null;
		res.setContentType ("text/vnd.wap.wml");

		out = res.getWriter ();
		out.println ("<?xml version=\"1.0\"?>");
		out.println ("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">");

		out.println ("<wml>");

		if (query.length ()==0 && getInitParameter (CONFIG)==null) {
			out.println ("<card id=\"errorcard\" title=\"Error\">");
			out.println ("<p>Invalid usage: no config file</p>");
			out.println ("</card>");
		} else {
			String cfgFile;
			if ((cfgFile = getInitParameter (CONFIG)) == null) {
				cfgFile = getFromQuery (query, CONFIG+"=");
				if (cfgFile.length()==0) {
					cfgFile = query;
				}
			}

			Hashtable hash = getConfig (cfgFile);
			if(hash==null) {
				out.println ("<card id=\"errorcard\" title=\"Error\">");
				out.println ("<p>Check out persistence settings in your configuration file</p>");
				out.println ("</card>");
			} else {
				int drv;
				if((drv=loadJDBC(hash)) != 0) {
					out.println ("<card id=\"errorcard\" title=\"Error\">");
					if(drv==1) {
						out.println ("<p>Could not load JDBC driver</p>");
					} else if (drv==2) {
						out.println ("<p>Could not find datasource</p>");
					} else {
						out.println ("<p>Could not connect to database</p>");
					}
					out.println ("</card>");
				} else if (hash.get (AUTHORIZED) != null && req.getSession (true).getAttribute ((String)hash.get (AUTHORIZED)) == null) {
					out.println ("<card id=\"errorcard\" title=\"Error\">");
					out.println ("<p>You are not authorized</p>");
					out.println ("</card>");
				} else {
					// Action
					action = getFromQuery (query, ACTION+"=");
					if (action.length()==0) {
						action = GET;
					}
					// Parent
					code = getFromQuery (query, PARENT+"=");
					if (code.length()==0) {
						code = TOP_PARENT;
					} else {
						if (wrongParent(code)){
							code = TOP_PARENT;
							action = GET;
						}
					}
					// Page
					temp = getFromQuery (query, PAGE+"=");
					if (temp.length()==0) {
						temp = "1";
					}
					// With def -1, a bad or non-positive pg reaches the cards as -1 instead of 1.
					// getWmlActions then hides its Next link, and showWmlMessage skips the subject
					// and author lines, which it prints only for page 1.
					i = getIntValue (temp, -1);
					out.println (wmlBoard1 (url, action, code, i, cfgFile, hash, req, res));
				}
			}
		}
		out.println ("</wml>");
		out.flush ();
		out.close ();
	}

	/**
	 * Picks the card for the action: get lists messages; dl and dl1 give the action menus for a
	 * list and for one message; put shows the posting form; put1 stores the post and returns to
	 * page 1 of the main list; shw shows one message. Any other action yields an empty string, so
	 * the deck has no card.
	 */
	private String wmlBoard1 (String url, String action, String code, int page, String cfgFile, Hashtable hash, HttpServletRequest req, HttpServletResponse res) {
		StringBuffer buffer = new StringBuffer ("");

		if (action.equals (GET)) {
			// Main menu
			buffer.append (getWmlData (url, code, page, cfgFile, hash, req));
		} else if (action.equals (DEAL)) {
			// First level menu
			buffer.append (getWmlActions (url, code, page, cfgFile, hash, req));
		} else if (action.equals (PUT)) {
			// Reply
			buffer.append (getPutCard (url, code, cfgFile, hash));
		} else if (action.equals (PUT1)) {
			// Reply
			putData (hash, req, code);
			buffer.append (getWmlData (url, TOP_PARENT, 1, cfgFile, hash, req));
		} else if (action.equals (SHOW)) {
			// Show message
			buffer.append (showWmlMessage (url, code, page, cfgFile, hash));
		} else if (action.equals (DEAL1)) {
			// Second level menu
			buffer.append (getWmlActions1 (url, code, page, cfgFile, hash, req, res));
		}

		return buffer.toString ();
	}

	/**
	 * Builds the card for one message. Here page is the 1-based body line to start at. The first
	 * card shows subject, author, date and URL, then body lines until MAX_WML would be reached.
	 * count ends as the number of the first line not printed, so the Next link resumes there; once
	 * the whole body fits, the accept button leads to the dl1 menu instead.
	 */
	private String showWmlMessage (String url, String code, int page, String cfgFile, Hashtable hash) {
		String body="";
		String buttons="";
		String command;
		String line;
		StringBuffer buffer = new StringBuffer ("");
		StringBuffer bfr = new StringBuffer ("");
		String base=null;
		int count=1;
		int i;
		Vector vect, records;

		base = (String)hash.get (BASE);
		command="";

		records = getRecords (hash, code);
		// The thread of code is loaded only to find this message's header fields.
		vect = getOneRecord (records, code);

		// When no init parameter fixes the config, every link must carry it; &amp; is the
		// XML-escaped separator that WML requires.
		if (getInitParameter( CONFIG) == null) {
			command = CONFIG+"="+cfgFile+"&amp;";
		}

		// Start card
		buffer.append ("<card id=\"onemessage\" title=\""+getLabel (hash, LMESSAGE)+"\">\n");
		if (page==1) {
			// Message's subject
			bfr.append ("<p><b>"+replaceDollar ((String)vect.elementAt (3))+"</b></p>\n");
			// Author
			body = (String)vect.elementAt (2);
			bfr.append ("<p>");
			if(body.length()>0) {
				bfr.append (getLabel (hash, LFROM)+":"+replaceDollar (body)+"&nbsp;");
			}
			// Date posted
			bfr.append ("<i>"+shortDate ((String)vect.elementAt (1))+"</i></p>\n");
			// URL
			body = (String)vect.elementAt (5);
			if (body.length () > 0 && webAddress (body)) {
				bfr.append ("<p><a href=\""+prepareMsg(body)+"\">"+body+"</a></p>\n");
			}
		}
		body=null;
		bfr.append ("<p>\n");
		try {
			// No dir setting means the body comes from the database.
			if (base==null) {
				// Message from the database
				body = getDbField (hash, "Msg", code);
				while ((i = body.indexOf (NEWLINE))>=0) {
					if (i==0) {
						line="";
					} else {
						line = body.substring (0,i);
					}
					if (i+NEWLINE.length()>body.length()) {
						body="";
					} else {
						body=body.substring (i+NEWLINE.length());
					}
					if (count>=page) {
						// Stops before the card would reach MAX_WML. body still holds the
						// unprinted rest, so the Next button is chosen below.
						if ((bfr.length()+line.length())>=MAX_WML) {
							break;
						}
						bfr.append ("<br/>"+replaceDollar (line)+NEWLINE);  
					}
					count++;
				}
				// Last line
				if (i<0) {
					// The loop ended without a break, so what remains holds no NEWLINE and is the
					// last line. It is cut to the remaining budget, with "..." appended, when too
					// long, and body becomes null to mark the message as complete.
					if (body.length()>0) {
						if ((bfr.length()+body.length())<=MAX_WML) {
							bfr.append ("<br/>"+replaceDollar (body)+NEWLINE);  
						} else {
							bfr.append ("<br/>"+replaceDollar (body.substring (0, MAX_WML - bfr.length ()))+"..."+NEWLINE);
						}
					}
					body = null;
				}
			} else {
				// Message from a file
				BufferedReader bfreader = new BufferedReader (new InputStreamReader (new FileInputStream (lookupFile (base+code))));
				// The body file is named by the message id inside the dir. readLine returns null
				// at the end, leaving body null, while a break leaves body holding the line that
				// did not fit.
				while ((body=bfreader.readLine())!=null) {
					if (count>=page) {
						if ((bfr.length()+body.length())>=MAX_WML) {
							break;
						}
						bfr.append ("<br/>"+replaceDollar (body)+NEWLINE);  
					}
					count++;
				}
				bfreader.close ();
			}

			// A non-null body means text is left for another card.
			if (body!=null) {
				// We have not printed the whole message
				buttons = "<do type=\"accept\" label=\""+getLabel(hash, LNEXT)+"\">\n";
				buttons += "<go href=\""+url+"?"+command+ACTION+"="+SHOW+"&amp;"+PARENT+"="+code+"&amp;"+PAGE+"="+count+"\"/>\n";
				buttons += "</do>\n";
			} else {
				// Let us go to the actions
				buttons = "<do type=\"accept\" label=\""+getLabel(hash,LACTIONS)+"\">\n";
				buttons += "<go href=\""+url+"?"+command+ACTION+"="+DEAL1+"&amp;"+PARENT+"="+code+"&amp;"+FICT+"="+getId()+"\"/>\n";
				buttons += "</do>\n";
			}

		} catch (Exception e) { }

		// Reached also after an exception, which leaves buttons empty, so the card then has no do
		// element and shows what was appended so far.
		bfr.append ("</p>\n");

		// The do element is placed before the text paragraphs.
		buffer.append (buttons);
		buffer.append (bfr.toString ());
		buffer.append ("</card>\n");

		return buffer.toString ();
	}

	/**
	 * Builds the WML posting form. For a reply the subject is prefilled with the Re label and the
	 * parent's subject. The go element posts to actn=put1, and each postfield copies a WML input
	 * variable into the form field name that putData reads; the subject and message inputs are
	 * marked as not allowed to be empty.
	 */
	private String getPutCard (String url, String code, String cfgFile, Hashtable hash) { 
		StringBuffer bfr = new StringBuffer ("");
		String command="";
		String subject="";

		if (getInitParameter (CONFIG) == null) {
			command = CONFIG+"="+cfgFile+"&amp;";
		}

		if (!code.equals(TOP_PARENT)) {
			Vector v = getRecords (hash, code);
			v = getOneRecord (v, code);
			subject = getLabel(hash,LRE)+":"+v.elementAt(3);
		}

		bfr.append ("<card id=\"newmessage\" title=\""+getLabel(hash,LNEWMESSAGE)+"\">\n");
		bfr.append ("<do type=\"accept\" label=\""+getLabel(hash,LPOST)+"\">\n");

		bfr.append ("<go href=\""+url+"?"+ACTION+"="+PUT1+"&amp;"+command+PARENT+"="+code+"\" method=\"post\">\n");
		bfr.append ("<postfield name=\""+SUBJECT+"\" value=\"$(sSubject)\"/>\n");
		bfr.append ("<postfield name=\""+MESSAGE+"\" value=\"$(sMessage)\"/>\n");
		bfr.append ("<postfield name=\""+AUTHOR+"\" value=\"$(sAuthor)\"/>\n");
		bfr.append ("<postfield name=\""+MAIL+"\" value=\"$(sMail)\"/>\n");
		bfr.append ("<postfield name=\""+USERURL+"\" value=\"$(sUrl)\"/>\n");

		bfr.append ("</go>\n");

		bfr.append ("</do>\n");

		bfr.append ("<p>"+getLabel(hash,LSUBJECT)+":<input type=\"text\" name=\"sSubject\" value=\""+subject+"\" emptyok=\"false\"/></p>\n");
		bfr.append ("<p>"+getLabel(hash,LMESSAGE)+":<input type=\"text\" name=\"sMessage\" emptyok=\"false\"/></p>\n");
		bfr.append ("<p>"+getLabel(hash,LAUTHOR)+":<input type=\"text\" name=\"sAuthor\" emptyok=\"true\"/></p>\n");
		bfr.append ("<p>"+getLabel(hash,LEMAIL)+":<input type=\"text\" name=\"sMail\" emptyok=\"true\"/></p>\n");
		bfr.append ("<p>"+getLabel(hash,LURL)+":<input type=\"text\" name=\"sUrl\" emptyok=\"true\"/></p>\n");

		bfr.append ("</card>\n");

		return bfr.toString ();
	}

	/**
	 * Action menu for a message list. page is the value returned by getWmlList: the 1-based
	 * position of the first message not yet shown, or -1 when none is left. The Next link carries
	 * it without an actn, so it lands on the get list. The post link opens the posting form with
	 * code as parent.
	 */
	private String getWmlActions (String url, String code, int page, String cfgFile, Hashtable hash, HttpServletRequest req) {
		StringBuffer bfr = new StringBuffer ("");
		String command="";
		boolean mayPost = checkRoles(req, (String)hash.get (POST));

		if (getInitParameter( CONFIG) == null) {
			command = CONFIG+"="+cfgFile+"&amp;";
		}

		bfr.append ("<card id=\"actions\" title=\""+getLabel(hash,LACTIONS)+"\">\n");
		bfr.append ("<p>\n");
		// Next
		if (page>0) {
			bfr.append ("<a href=\""+url+"?"+command+PARENT+"="+code+"&amp;"+PAGE+"="+page+"\">"+getLabel(hash,LNEXT)+"</a>\n");
		}

		if (mayPost) {
			bfr.append ("<a href=\""+url+"?"+command+PARENT+"="+code+"&amp;"+ACTION+"="+PUT+"\">"+getLabel(hash,LPOSTMESSAGE)+"</a>\n");
		}
		bfr.append ("</p>");
		bfr.append ("</card>\n");

		return bfr.toString ();
	}

	/**
	 * Action menu after reading one message. Reply opens the posting form with this message as
	 * parent. See thread appears only when getChilds counts at least one reply below it. Back
	 * returns to the main list with the config file name as the whole query, a form that doGet and
	 * wmlBoard also accept.
	 */
	private String getWmlActions1 (String url, String code, int page, String cfgFile, Hashtable hash, HttpServletRequest req, HttpServletResponse res) {
		StringBuffer bfr = new StringBuffer ("");
		String command="";
		boolean mayPost = checkRoles(req, (String)hash.get (POST));
		boolean newestFirst = hash.get(SORT).equals("2");
		Vector v = getRecords (hash, code);
		int replies=0;

		if (getInitParameter( CONFIG) == null) {
			command = CONFIG+"="+cfgFile+"&amp;";
		}

		bfr.append ("<card id=\"actions\" title=\""+getLabel(hash,LACTIONS)+"\">\n");
		if (mayPost) {
			bfr.append ("<p><a href=\""+url+"?"+command+PARENT+"="+code+"&amp;"+ACTION+"="+PUT+"\">"+getLabel(hash,LREPLY)+"</a></p>"+NEWLINE);
		}
		// Count replies in the thread
		try {
			// With print false, getChilds writes nothing, so a null writer is passed. Starting at
			// 0 scans the whole thread loaded by getRecords.
			replies=getChilds (null, url, cfgFile, hash, v, code, 0, newestFirst, false, res);
		} catch (Exception e) { replies=0; }
		if (replies>0) {
			bfr.append ("<p><a href=\""+url+"?"+command+PARENT+"="+code+"\">"+getLabel(hash,LSEETHREAD)+"</a></p>\n");
		}

		// Link to the main menu
		bfr.append ("<p><a href=\""+url+"?"+cfgFile+"\">"+getLabel(hash,LBACK)+"</a></p>\n");

		bfr.append ("</card>\n");

		return bfr.toString ();
	}

	/**
	 * Main card for a list: getWmlList fills msgbuffer and returns where the next card would
	 * start. The accept button opens dl for the top list or dl1 inside a thread, carrying that
	 * position. When nothing is left and posting is not allowed, the button is a bare Ok.
	 */
	private String getWmlData (String url, String code,  int page, String cfgFile, Hashtable hash, HttpServletRequest req) {
		StringBuffer buffer = new StringBuffer ("");
		StringBuffer msgbuffer = new StringBuffer ("");
		boolean newestFirst = hash.get(SORT).equals("2");
		boolean mayPost = checkRoles(req, (String)hash.get (POST));
		Vector v = getRecords (hash, code);
		String command="";
		int next=0;

		if (getInitParameter( CONFIG) == null) {
			command = CONFIG+"="+cfgFile+"&amp;";
		}
		next = getWmlList (url, code, page, cfgFile, hash, newestFirst, v, msgbuffer);

		// Start card
		buffer.append ("<card id=\"mainboard\" title=\""+hash.get (TITLE)+"\">\n");

		if (next > 0 || mayPost) {
			// Actions
			buffer.append ("<do type=\"accept\" label=\""+getLabel(hash, LACTIONS)+"\">\n");
			// Main
			if (code.equals (TOP_PARENT)) {
				buffer.append ("<go href=\""+url+"?"+command+ACTION+"="+DEAL+"&amp;"+PAGE+"="+next+"&amp;"+PARENT+"="+code+"&amp;"+FICT+"="+getId()+"\"/>\n");
			} else {
				buffer.append ("<go href=\""+url+"?"+command+ACTION+"="+DEAL1+"&amp;"+PAGE+"="+next+"&amp;"+PARENT+"="+code+"&amp;"+FICT+"="+getId()+"\"/>\n");
			}
		} else {
			// OK
			buffer.append ("<do type=\"accept\" label=\"Ok\">\n");
		}

		buffer.append ("</do>\n");
		// Title
		buffer.append ("<p align=\"center\"><b>"+hash.get (TITLE)+"</b></p>\n");
		// Write messages
		buffer.append (msgbuffer.toString ());
		buffer.append ("</card>\n");

		return buffer.toString ();
	}

	/**
	 * Appends one line per message whose parent is code, flat and without replies, after skipping
	 * page-1 of them. next starts at page and grows by one per appended line, so it ends as the
	 * position of the first message left out. Example: page 1, twelve matching messages, five fit
	 * in MAX_WML; next is 6, and the following card skips five. next becomes -1 when the scan
	 * reached the end or nothing was appended.
	 */
	private int getWmlList (String url, String code, int page, String cfgFile, Hashtable hash, boolean newestFirst, Vector v, StringBuffer buffer) {
		int k=page-1;
		int i;
		String tmp;
		String command="";
		String idn="";
		Vector u;
		int next;

		next = page; // Next card page number

		if (getInitParameter( CONFIG) == null) {
			command = CONFIG+"="+cfgFile+"&amp;";
		}

		if (newestFirst) {
			for (i=v.size()-1;i>=0;i--) {
				u = (Vector)v.elementAt(i);
				if (((String)u.elementAt(0)).equals(code)) {
					idn = (String)u.elementAt(7);
					if (k>0) { k--; }
					else {
						tmp = "<p><a href=\""+url+"?"+command+ACTION+"="+SHOW+"&amp;"+PARENT+"="+idn+"&amp;"+FICT+"="+getId()+"\">";
						tmp += replaceDollar ((String)u.elementAt(3))+"</a>";
						tmp += "&nbsp;<b>"+replaceDollar ((String)u.elementAt(2))+"</b>&nbsp;";
						tmp += "<i>"+shortDate ((String)u.elementAt(1))+"&nbsp;("+getLabel(hash,LLINES);
						tmp += ":&nbsp;"+((Integer)u.elementAt(6)).intValue()+")</i></p>";
						if ((buffer.length()+tmp.length())>MAX_WML) {
							break;
						}
						// Increase next card page number
						next++;
						buffer.append (tmp);
						buffer.append (NEWLINE);
					}
				}
			}
			// i is left at -1 only when the loop ran to the end without a break.
			if (i<0) { next=-1; }

		} else {
			for (i=0;i<v.size();i++) {
				u = (Vector)v.elementAt(i);
				if (((String)u.elementAt(0)).equals(code)) {
					idn = (String)u.elementAt(7);
					if (k>0) { k--; }
					else {
						tmp = "<p><a href=\""+url+"?"+command+ACTION+"="+SHOW+"&amp;"+PARENT+"="+idn+"&amp;"+FICT+"="+getId()+"\">";
						tmp += replaceDollar ((String)u.elementAt(3))+"</a>";
						tmp += "&nbsp;<b>"+replaceDollar ((String)u.elementAt(2))+"</b>&nbsp;";
						tmp += "<i>"+shortDate ((String)u.elementAt(1))+"&nbsp;("+getLabel(hash,LLINES);
						tmp += ":&nbsp;"+((Integer)u.elementAt(6)).intValue()+")</i></p>";
						if ((buffer.length()+tmp.length())>MAX_WML) {
							break;
						}
						// Increase next card page number
						next++;
						buffer.append (tmp);
						buffer.append (NEWLINE);
					}
				}
			}
			// i equals the size only when the loop ran to the end without a break.
			if (i==v.size()) { next=-1; }
		}

		if (next==page) { next=-1; }

		return next;
	}

	/** Get configuration settings in Hashtable */
	private synchronized Hashtable getConfig (String confile)  {
		// The method is synchronized, so within one servlet instance the cache lookup, the
		// staleness check and the reload do not interleave.
		Hashtable config;
		File file = lookupFile (confile);

		// Settings only from inside the web application
		try {
			// The canonical form resolves .. and symbolic links, so a config path such as ../x.cfg
			// that leaves the web application root is refused. The appended separator keeps a
			// sibling directory whose name merely begins with the root's name from passing. Any
			// error also refuses.
			if (!file.getCanonicalPath ().startsWith (new File (context.getRealPath ("/")).getCanonicalPath ()+separator)) { return null; }
		} catch (Exception e) { return null; }

		config = (Hashtable)cnfgs.get (confile);
		if (config!=null) {
		 	try {
				// A cached entry is used while its edited value still equals the file's
				// modification time; after the file is edited it is read again. An entry without
				// edited throws here and also leads to a reread.
				if (((String)config.get (EDITED)).equals(file.lastModified ()+"")) {
					return config;
				} else {
					cnfgs.remove (confile);
				}
			} catch (Exception e) { }
		}
		config = readConfig (confile);
		// A failed read is not cached, so the next request tries again.
		if (config==null) {
			return null;
		}
		cnfgs.put (confile, config);

		return config;
	}

	/** Read configuration settings from the file */
	private Hashtable readConfig (String cfgFile)  {
		String tmp;
		int equ;
 
		Hashtable init = new Hashtable ();
		File file = lookupFile (cfgFile);
		BufferedReader buffer;

		try {
			buffer = new BufferedReader (new InputStreamReader (new FileInputStream (file)));
			
			while ((tmp=buffer.readLine())!=null) {
				tmp = tmp.trim ();
				// Accepts trimmed key=value lines. Lines whose = is first or last, which means no
				// key or no value, and lines starting with # or // are skipped, and a later line
				// overrides an earlier one with the same key. Example: "title = My board" stores
				// title as "My board".
				if(((equ=tmp.indexOf("="))>0)&&(equ<(tmp.length()-1)) && !tmp.startsWith ("#") && !tmp.startsWith("//")) {
					init.put (tmp.substring(0,equ).trim(), tmp.substring(equ+1).trim());
				}
			}
			// Modification time as a string, compared by getConfig on later requests.
			init.put (EDITED, file.lastModified()+"");
			buffer.close ();
		} catch (Exception e) {
			return null;
		}

		if((init.get (BGCOLOR))==null) { init.put (BGCOLOR, DEFBGCOLOR); }
		if((init.get (TITLE))==null) { init.put (TITLE, DEFTITLE); }
		if((init.get (SORT))==null) { init.put (SORT, DEFSORT); }
		if((init.get (FGCOLOR))==null) { init.put (FGCOLOR, DEFFGCOLOR); }
		if((init.get (ENCODING))==null) { init.put (ENCODING, DEFENCODING); }
		if((init.get (IP))==null) { init.put (IP, DEFIP); }
		if(((tmp=(String)init.get(HR))!=null)&&(tmp.length()==0)) { init.remove(HR); }

		// Messages' date format
		if((tmp=(String)init.get(DATE))!=null) {
			try {
				init.remove (DATE);
				init.put (DATE, new SimpleDateFormat (tmp));
			} catch (Exception e) { init.remove (DATE); }
		}

		// Offset
		if ((tmp=(String)init.get (OFFSET))==null) {
			init.put (OFFSET, DEFOFFSET);
		} else {
			if (tmp.startsWith("+")) { tmp=tmp.substring(1); }
			try {
				Integer.parseInt(tmp);
				init.remove (OFFSET);
				// Add offset
				init.put (OFFSET, tmp);
			} catch (Exception e) {
				init.remove (OFFSET);
				init.put (OFFSET, DEFOFFSET);
			}
		}

		// space is how many blank lines getData puts between top-level entries; only a positive
		// integer is kept, else "0".
		if((tmp=(String)init.get (SPACE))==null) {
			init.put (SPACE, DEFSPACE);
		} else {
			try {
				int spc = Integer.parseInt(tmp);
				if(spc<=0) {
					init.remove (SPACE);
					init.put (SPACE, DEFSPACE);
				}
			} catch (Exception e) {
				init.remove (SPACE);
				init.put (SPACE, DEFSPACE);
			}
		}

		// page is the number of entries per page in getData; only a positive integer is kept, else
		// "10".
		if((tmp=(String)init.get (PAGESIZE))==null) {
			init.put (PAGESIZE, DEFPAGESIZE);
		} else {
			try {
				int len = Integer.parseInt(tmp);
				if(len<=0) {
					init.remove (PAGESIZE);
					init.put (PAGESIZE, DEFPAGESIZE);
				}
			} catch (Exception e) {
				init.remove (PAGESIZE);
				init.put (PAGESIZE, DEFPAGESIZE);
			}
		}

		// dir selects file storage. The separator is appended so that base+id names a file inside
		// the directory. The directory must be listable, or the whole config is rejected.
		if((tmp=(String)init.get (BASE))!=null) {
			if(!tmp.endsWith (separator)) {
				init.remove (BASE);
				init.put (BASE, tmp+separator);
			}
			try {
				if(lookupFile(tmp).list()==null) { return null; }
			} catch (Exception e) {
				return null;
			}
		}

		// Check for minimum required settings
		if (!checkPersistence (init)) {
			return null;
		}

		// addTranslation replaces the labels file name with the table of label texts.
		addTranslation (init);

		return init;
	}

	/**
	 * Turns the labels setting, a file name, into a Hashtable from label key to text. English
	 * defaults go in first, then lines of the labels file, in the same key=value form as the
	 * config, replace them. A missing or unreadable file keeps the defaults. The table is stored
	 * under labels for getLabel.
	 */
	private void addTranslation (Hashtable hash) {
		BufferedReader bfreader;
		String tmp;
		int i;
		String filename = (String)hash.get(LABELS);

		Hashtable hsh = new Hashtable ();

		// Add English defaults
		hsh.put (LPAGES, LPAGES);
		hsh.put (LSUBJECT, LSUBJECT);
		hsh.put (LAUTHOR, LAUTHOR);
		hsh.put (LEMAIL, LEMAIL);
		hsh.put (LSUBMIT, LSUBMIT);
		hsh.put (LLINES, LLINES);
		hsh.put (LREPLY, LREPLY);
		hsh.put (LTHREAD, LTHREAD);
		hsh.put (LMAIN, LMAIN);
		hsh.put (LRE, LRE);
		hsh.put (LFROM, LFROM);
		hsh.put (LNEXT, LNEXT);
		hsh.put (LMESSAGE, LMESSAGE);
		hsh.put (LACTIONS, LACTIONS);
		hsh.put (LPOST, LPOST);
		hsh.put (LURL, LURL);
		hsh.put (LBACK, LBACK);
		hsh.put (LSEETHREAD, LSEETHREAD);
		hsh.put (LNEWMESSAGE, LNEWMESSAGE);
		hsh.put (LPOSTMESSAGE, LPOSTMESSAGE);

		// Replace defaults with translations
		if(filename!=null) {
			try {
				bfreader = new BufferedReader (new InputStreamReader (new FileInputStream (lookupFile (filename))));
				while((tmp=bfreader.readLine())!=null) {
					tmp = tmp.trim ();
					if (((i=tmp.indexOf("="))>0)&&(i<(tmp.length()-1)) && !tmp.startsWith ("#") && !tmp.startsWith ("//")) {
						hsh.put (tmp.substring(0,i).trim(), tmp.substring(i+1).trim());
					}
				}
				bfreader.close ();
			} catch (Exception e) {}
		}
		hash.remove (LABELS);
		hash.put (LABELS, hsh);
	}

	/*
	 * Page head: title, optional meta refresh and style sheet
	 */
	private String getTitle (String url, HttpServletResponse res, String cfgFile, Hashtable hash, String code, boolean refresh) {
		String tempo = (String)hash.get (TITLE);
		StringBuffer bfr = new StringBuffer ("");

		// Start header
		bfr.append ("<head>\n");

		// Title to the header
		if (tempo!=null) {
			bfr.append ("<title>"+tempo+"</title>\n");
		} else {
			bfr.append ("<title>Boardvendor wwwboard</title>\n");
		}

		// Refresh page
		if (refresh) {
			// The page reloads itself after 600 seconds with the same list. The config name is
			// added only when no init parameter fixes it.
			if (getInitParameter (CONFIG)==null) {
				bfr.append ("<META HTTP-EQUIV=\"REFRESH\" CONTENT=\"600;URL="+res.encodeURL (url+"?"+CONFIG+"="+cfgFile+"&"+ACTION+"="+GET+"&"+PARENT+"="+code)+"\">\n");
			} else {
				bfr.append ("<META HTTP-EQUIV=\"REFRESH\" CONTENT=\"600;URL="+res.encodeURL (url+"?"+ACTION+"="+GET+"&"+PARENT+"="+code)+"\">\n");
			}
		}

		// Style sheet from external file
		tempo = (String)hash.get (STYLE);
		if (tempo != null) {
			bfr.append ("<link rel=\"stylesheet\" href=\"");
			bfr.append (tempo);
			bfr.append ("\" type=\"text/css\">\n");
		}

		// End header
		bfr.append ("</head>\n");

		return bfr.toString ();
	}

	/*
	 * Get header or footer from external file
	 */
	private String getTextFile (String filename) {
		BufferedReader bfreader=null;
		StringBuffer bfr = new StringBuffer ("");
		String tmp;

		// Returns the file's lines joined with \n plus a trailing <br>, or an empty string when no
		// file is configured or it cannot be opened.
		if (filename!=null) {
			try {
				bfreader = new BufferedReader (new InputStreamReader (new FileInputStream (lookupFile (filename))));
				while ((tmp=bfreader.readLine())!=null) {
					bfr.append (tmp);
					bfr.append ("\n");
				}
				bfreader.close ();
				bfr.append ("<br>\n");
			} catch (Exception e ) { }
		}

		return bfr.toString ();
	}

	/*
	 * Fetch parameter from the query string
	 */
	private String getFromQuery (String query, String par) {
		// Finds the first occurrence of par anywhere in the raw query and returns the text up to
		// the next & or the end, without URL decoding. Example: query "config=a.cfg&pr=12" with
		// par "pr=" gives "12". Because this is a plain substring search, par also matches when it
		// ends another parameter's name or sits inside a value.
		int i;
		String tmp;
		if (query==null) { return ""; }
		if ((i=query.indexOf(par))<0) {
			return "";
		}
		tmp = query.substring(i+par.length());
		if ((i=tmp.indexOf("&"))<0) {
			return tmp;
		}
		return tmp.substring (0, i);
	}

	/*
	 * Button panel, message and posting form
	 */
	private String getAdd (String url,String cfgFile,String code, boolean one, boolean dspl, boolean mayPost, Vector[] pre, Hashtable init, String font, HttpServletResponse res) throws IOException {
		String command="";
		String tempo;
		Vector tmp =null;
		StringBuffer bfr = new StringBuffer ("");
		String base = (String)init.get (BASE);

		if (getInitParameter( CONFIG) == null) {
			command = "&"+CONFIG+"="+cfgFile;
		}

		if (one) {
			if (pre[0]==null) {
				pre[0] = getRecords (init, code);
			}
			// The record of code supplies the subject, author, address, date, e-mail, URL and id
			// used below. When no record matches, getOneRecord returns the last one scanned.
			tmp = getOneRecord (pre[0], code);
		}

		if (one) {
			// Button panel-----------Begin-----------
			bfr.append ("<center>[");

			// Reply
			if (mayPost) {
				bfr.append ("&nbsp;<a href=\""+res.encodeURL (url+"?"+ACTION+"="+REPLY+command+"&"+PARENT+"="+code)+"\">"+getLabel(init, LREPLY)+"</a>&nbsp;|");
			}

			// Thread
			bfr.append ("&nbsp;<a href=\""+res.encodeURL ("#thread")+"\">"+getLabel(init, LTHREAD)+"</a>&nbsp;|");

			// Link to the main menu
			bfr.append ("&nbsp;<a href=\""+res.encodeURL (url+"?"+ACTION+"="+GET+command+"&"+PARENT+"="+TOP_PARENT)+"\">"+getLabel(init, LMAIN)+"</a>&nbsp;");
		
			bfr.append ("]</center><br>\n");
			// Button panel-----------End-----------

			// Header-----------Begin-----------
			// Message's subject
			bfr.append ("<BR><b><font size=+3>\n");
			if(dspl) { bfr.append (getLabel(init, LRE)+":"); }
			bfr.append (tmp.elementAt (3));
			bfr.append ("\n");
			bfr.append ("</font></b><br>\n");

			// Author, ip and date
			tempo = (String)tmp.elementAt (2);
			bfr.append ("<br>");
			if (tempo.length() > 0) {
				bfr.append (getLabel(init, LFROM)+":&nbsp;<b>"+tempo+"</b>&nbsp;");
			}
			// The poster's address is shown only when the ip setting is exactly "1".
			if ("1".equals(init.get(IP))) {
				tempo = (String)tmp.elementAt (8); 
				if (tempo!=null && tempo.length () > 0) {
					bfr.append (" ("+tempo+") ");
				}
			}
			bfr.append ("<i>"+tmp.elementAt(1)+"</i>\n");

			// e-mail
			tempo = (String)tmp.elementAt (4);
			if (tempo.length () > 0) {
				bfr.append ("<br><a href=\"mailto:"+tempo+"\">"+tempo+"</a>\n");
			} else {
				bfr.append ("<br>\n");
			}

			// URL
			tempo = (String)tmp.elementAt (5);
			// Only URLs that webAddress accepts become links; others are left out of the view.
			if (tempo.length () > 0 && webAddress (tempo)) {
				bfr.append ("<a href=\""+tempo+"\" target=\"_blank\">"+tempo+"</a>\n ");
			}

			bfr.append ("<br><br>\n");
			// Header-----------End-----------
		}

		// The stored body is printed only inside this block, so it appears only when the user may
		// post.
		if (mayPost) {
			if(one) {
				// The form posts actn=put with the shown message as parent, so the reply is stored
				// under it.
				bfr.append ("<form action=\""+res.encodeURL (url+"?"+ACTION+"="+PUT+command+"&"+PARENT+"="+tmp.elementAt(7))+"\" method=\"post\">\n");
			} else {
				bfr.append ("<form action=\""+res.encodeURL (url+"?"+ACTION+"="+PUT+command+"&"+PARENT+"="+code)+"\" method=\"post\">\n");
			}
			bfr.append ("<table border=\"0\">\n");

			// Subject
			bfr.append ("<tr>");
			if(one) {
				if(dspl) {
					bfr.append ("<td align=\"right\">"+font+NEWLINE+getLabel(init,LSUBJECT)+":</font></td><td align=left>"+font+"<input type=\"TEXT\" value=\""+getLabel(init,LRE)+":"+tmp.elementAt(3)+"\" name=\""+SUBJECT+"\" size=62 maxlenght=127>\n");
				} else {
					bfr.append ("<td align=\"left\" colspan=\"2\">"+font+"\n<b>"+getLabel(init,LSUBJECT)+":</b>"+tmp.elementAt(3)+NEWLINE);
				}
			} else {
				bfr.append ("<td align=\"right\">"+font+NEWLINE+getLabel(init,LSUBJECT)+":</font></td><td align=left>"+font+"<input type=\"TEXT\" value=\"\" name=\""+SUBJECT+"\" size=62 maxlenght=127>\n");
			}
			bfr.append ("</font></td></tr>\n");

			// Message
			bfr.append ("<tr><td colspan=\"2\">"+font+"\n");
			if(dspl) { bfr.append ("<TEXTAREA name=\""+MESSAGE+"\" cols=\"68\" rows=\"10\" maxlenght=\"8192\">\n"); }

			if (one) {
				// Original message, quoted with '>' when replying
				String text;
				// Each body line is prefixed with '>' inside the reply textarea, or with <br> when
				// the message is only shown.
				tempo=(dspl? ">" : "<br>");
				if(base==null) {
					text = Smart.prepareString(getDbField (init, "Msg", code));
					// Splits the database body on NEWLINE. A NEWLINE at the very end leaves text
					// empty and stops the loop, and the last prefix is then written alone.
					int pos =0;
					// Split the stored message into lines
					while((pos=text.indexOf(NEWLINE))>=0) {
						bfr.append (tempo);
						if(pos!=0) { bfr.append (text.substring(0,pos)+"\n"); }
						if((pos+NEWLINE.length())>=text.length()) { text=""; }
						else { text = text.substring(pos+NEWLINE.length()); }
					}
					bfr.append (tempo+text);
					bfr.append ("\n");
				} else {
					try {
						// In file storage the body file is named by the message id inside the dir,
						// and each of its lines gets the same prefix.
						BufferedReader bfreader = new BufferedReader (new InputStreamReader (new FileInputStream (lookupFile (base+code))));
						while((text=bfreader.readLine())!=null) {
							text = Smart.prepareString(text);
							bfr.append (tempo);
							bfr.append (text);
							bfr.append ("\n");
						}
						bfreader.close ();
					} catch (Exception e) { }
				}
			}
			if(dspl) { bfr.append ("</TEXTAREA>\n"); }
			bfr.append ("</font></td></tr>\n");

			// Author and e-mail
			bfr.append ("<tr><td align=\"right\">");
			bfr.append (font);
			if (dspl) {
				bfr.append (getLabel(init,LAUTHOR)+":</font></td><td align=\"left\">");
				bfr.append (font);
				
				bfr.append ("<input type=\"TEXT\" value=\"\" name=\""+AUTHOR+"\" size=30 maxlenght=80>");
				bfr.append ("&nbsp;&nbsp;"+getLabel(init,LEMAIL)+":&nbsp;");
				bfr.append ("<input type=\"TEXT\" value=\"\" name=\""+MAIL+"\" size=\"20\" maxlenght=\"80\">\n");
			}
			bfr.append ("</font></td></tr>\n");

			// URL
			bfr.append ("<tr><td align=right>");
			bfr.append (font);
			if (dspl) {
				bfr.append (getLabel(init,LURL)+":</font></td><td align=\"left\">"); 
				bfr.append (font);

				bfr.append ("<input type=\"TEXT\" value=\"\" name=\""+USERURL+"\" size=62 maxlenght=127>");
			} else {
				bfr.append ("&nbsp;</font></td><td aling=\"left\">"+font+"&nbsp;");
			}
			bfr.append ("</font></td></tr>\n");

			// Submit
			bfr.append ("<tr><td colspan=\"2\" align=\"center\">"+font);
			// The submit button appears only on the editable reply form.
			if (dspl && mayPost) {
				bfr.append ("<input type=\"SUBMIT\" value=\""+getLabel(init,LSUBMIT)+"\" name=\""+LSUBMIT+"\">");
			} else {
				bfr.append ("&nbsp;");
			}
			bfr.append ("</font></td></tr>\n");


			bfr.append ("</table>\n");
			bfr.append ("</form>\n");
		}
		if (!one) {
			bfr.append ("<br>"+COPYRIGHT+"\n");
		}

		return bfr.toString ();
	}


	/*
	 * Print the list of messages with their replies
	 */
	private void getData (PrintWriter out, String url, String cfgFile,  String code,  Vector[] pre,  boolean newestFirst, boolean paged, boolean spaced, int page, Hashtable init, HttpServletResponse res) throws IOException {
		String head="";
		String tmp="";
		String command="";
		String link="";
		String frame;
		String hr = (String)init.get (HR);
		boolean first=true;
		boolean separate=false;
		int i=0;
		int cnt=0;
		int pgsize=0;
		int pgidx=0;
		int current=page;
		Vector v;
		Vector u;

		// When set, frame names the target window or frame in which every message link opens.
		frame = (String)init.get (FRAME);
		int space;

		space = Integer.parseInt((String)init.get(SPACE));
	
		if (getInitParameter (CONFIG) == null) {
			command = CONFIG+"="+cfgFile+"&";
		}

		if (frame == null) {
			frame = "";
		} else {
			frame = " target=\""+frame+"\"";
		}

		if (paged) {
			// At most three pages are offered
			if(page>3) { page=3; }
			pgsize = Integer.parseInt ((String)init.get (PAGESIZE));
			// pgidx counts entries to skip, each top-level message together with all its replies.
			// Example: with size 10, page 2 gives 10, and a thread of one message with four
			// replies lowers it by 5, so skipping can overshoot and a page need not start exactly
			// at entry 11.
			pgidx=(page-1)*pgsize; // messages to skip
		}

		// Message database
		if (pre[0]==null) {
			// Reuses the records that getAdd loaded, when present.
			pre[0] = getRecords (init, code);
		}
		v = pre[0];

		// Start of the list
		out.println ("<UL>");

		// Only records whose parent is code start a tree. getChilds then prints their replies from
		// i+1 on, which relies on replies following their parent in v, as the Moment order and the
		// appending index keep them.
		if (newestFirst) {
			// Newest on top (last added on the top)
			for (i=v.size()-1;i>=0;i--) {
				u = (Vector)v.elementAt(i);
				if (((String)u.elementAt(0)).equals(code)) {
					head = (String)u.elementAt(7);
					if (pgidx>0) {
						pgidx -= (1+getChilds(out, url, cfgFile, init, v, head, i+1, newestFirst, false, res));
					} else {
						// first and separate skip the blank lines and the hr rule before the first
						// entry only.
						if (!first&&spaced){
							for(int skp=1;skp<=space;skp++) {
								out.println ("<br>&nbsp;");
							}
						} else { first=false; }
						// Line separator
						if(separate&&hr!=null) {
							out.println ("\n<hr style=\""+hr+"\">\n");
						} else { separate=true; }

						tmp = "<li><a href=\""+res.encodeURL (url+"?"+command+ACTION+"="+SHOW+"&"+PARENT+"="+head)+"\"";
						tmp +=frame+">"+u.elementAt(3)+"</a>";
						tmp +="&nbsp;<b>"+u.elementAt(2)+"</b>&nbsp;";

						if("1".equals(init.get(IP))) {
							link = (String)u.elementAt(8); 
							if (link!=null && link.length () > 0) {
								tmp +=" ("+link+") ";
							}
						}
						tmp += "<i>"+u.elementAt(1)+"&nbsp;("+getLabel(init,LLINES);
						tmp += ":&nbsp;"+((Integer)u.elementAt(6)).intValue()+")</i>";
						tmp += "</li>";
						out.println (tmp);

						// cnt counts printed entries, replies included. A page stops after the
						// thread that makes it reach pgsize, so it may hold more entries than
						// pgsize.
						cnt=cnt+1+getChilds(out, url, cfgFile, init, v, head, i+1, newestFirst, true, res);

						if(paged&&cnt>=pgsize) {
							break;
						}
					}
				}
			}
		} else {
			// In order of posting messages (oldest first)
			for (i=0;i<v.size();i++) {
				u = (Vector)v.elementAt(i);
				if (((String)u.elementAt(0)).equals(code)) {
					head = (String)u.elementAt(7);
					if (pgidx>0) {
						pgidx -= (1+getChilds(out, url, cfgFile, init, v, head, i+1, newestFirst, false, res));
					} else {
						if (!first&&spaced){
							for(int skp=1;skp<=space;skp++) {
								out.println ("<br>&nbsp;");
							}
						} else { first=false; }
						// Line separator
						if(separate&&hr!=null) {
							out.println ("\n<hr style=\""+hr+"\">\n");
						} else { separate=true; }

						tmp = "<li><a href=\""+res.encodeURL (url+"?"+command+ACTION+"="+SHOW+"&"+PARENT+"="+head)+"\"";
						tmp +=frame+">"+u.elementAt(3)+"</a>";
						tmp +="&nbsp;<b>"+u.elementAt(2)+"</b>&nbsp;";

						if("1".equals(init.get(IP))) {
							link = (String)u.elementAt(8); 
							if (link!=null && link.length () > 0) {
								tmp +=" ("+link+") ";
							}
						}
						tmp += "<i>"+u.elementAt(1)+"&nbsp;("+getLabel(init,LLINES);
						tmp += ":&nbsp;"+((Integer)u.elementAt(6)).intValue()+")</i>";
						tmp += "</li>";
						out.println (tmp);

						cnt=cnt+1+getChilds (out, url, cfgFile, init, v, head, i+1, newestFirst, true, res);

						if(paged&&cnt>=pgsize) {
							break;
						}
					}
				}
			}
		}

		// End of the list
		out.println ("</UL>");

		if (paged) {
			// One more page if the list was cut
			if (cnt>=pgsize&&(newestFirst&&i>0||!newestFirst&&i<(v.size()-1))) {
				page++;
			}

			head = "<br>&nbsp;"+getLabel(init,LPAGES)+":";
			for (int pg=1;pg<=page;pg++) {
				if (pg==current) {
					head += "&nbsp;&nbsp;"+pg;
				} else {
					// Page links carry no actn or pr, so they return to the main list.
					head += "&nbsp;&nbsp;<a href=\""+res.encodeURL(url+"?"+command+PAGE+"="+pg)+"\">"+pg+"</a>";
				}
			}

			// Pages line
			out.println (head);
		}
	}

	/*
	 * Fetch one record from Vector
	 */
	private Vector getOneRecord (Vector v, String id) {
		// Linear search by each record's own id at index 7. When nothing matches, the last record
		// scanned is returned, or null for an empty list.
		Vector u=null;
		for (int i=0;i<v.size();i++) {
			u = (Vector)v.elementAt(i);
			if (((String)u.elementAt(7)).equals(id)) { return u; }
		}
		return u;
	}

	/*
	 * Get messages from the database or the data file
	 */
	private Vector getRecords (Hashtable init, String id) {
		// Loads messages as Vectors laid out as: 0 parent id, 1 date text, 2 author, 3 subject, 4
		// e-mail, 5 URL, 6 line count as Integer, 7 own id, 8 poster address. TOP_PARENT loads
		// every message, and another id narrows the set around that message's thread. Errors are
		// swallowed, leaving whatever was read so far.
		Connection con;
		String code="";
		String base = (String)init.get (BASE);
		String dbid = null;
		Vector v = new Vector ();

		if (base==null) {
			con = getConnection (init);
			if(con!=null) {
				try {
					// Parent's code
					if (!id.equals (TOP_PARENT)) {
						// putData sets Id2 to the id of a thread's top message, so reading the
						// given message's Id2 and selecting by it loads the whole thread, top
						// message included. An id without a row makes getString throw, and an
						// empty Vector comes back.
						String query = "select Id2 from "+init.get (TABLE)+" where Id=?";
						PreparedStatement stmt = con.prepareStatement (query);
						stmt.setString (1,id);
						ResultSet rs = stmt.executeQuery ();
						rs.next();
						dbid = rs.getString(1);
						rs.close ();
						stmt.close ();
					}

					// List of messages
					String query = "select Id,Id1,Moment,Author,Email,Url,NrOfLines,Subject,ip from "+init.get (TABLE);

					// Find only the replies
					if (!id.equals (TOP_PARENT)) {
						query = query+" where Id2=?";
					}

					// Moment holds the posting time in milliseconds, so rows arrive in posting
					// order, which getData and getChilds rely on; getDate turns it into display
					// text below.
					query += " order by Moment";

					PreparedStatement stmt = con.prepareStatement (query);
					if (stmt!=null) {
						if (!id.equals (TOP_PARENT)) {
							stmt.setString (1,dbid);
						}
						ResultSet rs = stmt.executeQuery ();
						if (rs!=null) {
							while (rs.next()) {
								code = getFromResultSet (rs,"Id");
								id = getFromResultSet (rs,"Id1");
								Vector vect = new Vector ();
								vect.addElement (id); //0
								// Date
								vect.addElement (getDate(init, Long.parseLong(getFromResultSet (rs,"Moment")))+"");
								// Message's author
								vect.addElement (getFromResultSet (rs,"Author"));
								// Message's subject
								vect.addElement (getFromResultSet (rs,"Subject")); //3
								// E-mail
								vect.addElement (getFromResultSet (rs,"Email"));
								// URL
								vect.addElement (getFromResultSet (rs,"Url"));
								// Number of lines
								vect.addElement (getInteger (getFromResultSet (rs, "NrOfLines"))); //6
								// Current code
								vect.addElement (code);
							 	// ip
							 	vect.addElement (getFromResultSet (rs,"ip"));
								v.addElement (vect);
							}
							rs.close ();
						}
						stmt.close ();
					}
				} catch (Exception e) {
				} finally {
					// Closed after an error too
					try { con.close (); } catch (Exception e) { }
				}
			}
		} else {
			BufferedReader bfreader;
			int k=0;
			String tmp="empty";
			String parent=null,lines=null,msgId=null,date=null,str=null;
			String filename = base+DATAFILE;

			// Locks the dir value held in this config, the same object putData locks while
			// appending, so reads and appends made through this config do not interleave.
			synchronized (init.get (BASE)) {
				try {
					bfreader = new BufferedReader (new InputStreamReader (new FileInputStream (lookupFile (filename))));
					// Each index record is five lines written by putData: "parent lines id date",
					// "author address", then subject, e-mail and URL. An empty line ends the scan.
					while((tmp=bfreader.readLine())!=null) {
						if (tmp.length ()==0) { break; }
						// Parent id
						k=tmp.indexOf (" ");
						parent = tmp.substring (0, k);
						tmp = tmp.substring (k+1);
						// Number of lines
						k=tmp.indexOf(" ");
						lines = tmp.substring (0, k);
						tmp = tmp.substring(k+1);
						// Message id, the rest is the date
						k=tmp.indexOf(" ");
						msgId = tmp.substring (0, k);
						date = tmp.substring(k+1);
						// For a non-top id, this keeps every reply on the board plus the message
						// itself and skips other top-level messages; getData and getChilds then
						// pick the relevant ones by parent.
						if ((id.equals(TOP_PARENT))||(!parent.equals(TOP_PARENT))||(msgId.equals(id))) {
							Vector vect = new Vector ();
							// Id
							vect.addElement (parent); //0
							// Date
							vect.addElement (date); //1
							// Author's name and ip
							str = bfreader.readLine ();
							tmp="";
							k=str.lastIndexOf(" ");
							if (k>=0) {
								tmp = str.substring (k+1);
								if (k>0) {
									str = str.substring(0,k);
								} else {
									str="";
								}
							}
							vect.addElement (str);
							// Message's subject
							vect.addElement (bfreader.readLine ()); //3
							// E-mail
							vect.addElement (bfreader.readLine ());
							// URL
							vect.addElement (bfreader.readLine ()); //5
							// Number of lines
							vect.addElement (new Integer (lines)); 
							// Current code
							vect.addElement (msgId);
							// ip address
							vect.addElement(tmp);
							v.addElement (vect);
						} else {
							// Skip author, subject, e-mail and URL
							bfreader.readLine ();
							bfreader.readLine ();
							bfreader.readLine ();
							bfreader.readLine ();
						}
					}
					bfreader.close ();
				} catch (Exception e) { }
			}
		}

		return v;
	}
 
	/*
	 * Get all messages from the branch (parent)
	 */
	private int getChilds (PrintWriter out,  String url, String cfgFile, Hashtable init, Vector v, String id, int from, boolean newestFirst, boolean print, HttpServletResponse res) throws IOException {
		// Walks depth-first through the replies of id found at or after from, printing nested
		// lists when print is set. It returns how many descendants it found at every depth: A with
		// replies B and C, where C has reply D, gives 3 for A. With print false nothing is
		// written, so out may be null.
		int i,k=0;
		String tmp, head, link;
		String command="";
		Vector u;
		String frame;

		frame= (String)init.get (FRAME);

		if (getInitParameter (CONFIG) == null) {
			command = CONFIG+"="+cfgFile+"&";
		}
	
		if (frame == null) {
			frame = "";
		} else {
			frame = " target=\""+frame+"\"";
		}

		if (print) { out.println ("<UL>"); }

		if (newestFirst) {
			for (i=v.size()-1;i>=from;i--) {
				u = (Vector)v.elementAt(i);
				if (((String)u.elementAt(0)).equals(id)) {
					head = (String)u.elementAt(7);
					if (print) {
						tmp = "<LI><a href=\""+res.encodeURL (url+"?"+command+ACTION+"="+SHOW+"&"+PARENT+"="+head)+"\"";
						tmp += frame+">"+u.elementAt(3)+"</a>";
						tmp +="&nbsp;<B>"+u.elementAt(2)+"</B>&nbsp;";

						if("1".equals(init.get(IP))) {
							link = (String)u.elementAt(8); 
							if (link!=null && link.length () > 0) {
								tmp +=" ("+link+") ";
							}
						}
						tmp += "<I>"+u.elementAt(1)+"&nbsp;("+getLabel(init,LLINES);
						tmp += ":&nbsp;"+((Integer)u.elementAt(6)).intValue()+")</I>";
						tmp += "</LI>";
						out.println (tmp);
					}
					k = k + 1 + getChilds(out, url, cfgFile, init, v, head, i+1, newestFirst, print, res);
				}
			}
		} else {
			for (i=from;i<v.size();i++) {
				u = (Vector)v.elementAt(i);
				if (((String)u.elementAt(0)).equals(id)) {
					head = (String)u.elementAt(7);
					if (print) {
						tmp = "<LI><a href=\""+res.encodeURL (url+"?"+command+ACTION+"="+SHOW+"&"+PARENT+"="+head)+"\"";
						tmp += frame+">"+u.elementAt(3)+"</a>";
						tmp +="&nbsp;<B>"+u.elementAt(2)+"</B>&nbsp;";

						if("1".equals(init.get(IP))) {
							link = (String)u.elementAt(8); 
							if (link!=null && link.length () > 0) {
								tmp +=" ("+link+") ";
							}
						}

						tmp += "<I>"+u.elementAt(1)+"&nbsp;("+getLabel(init,LLINES);
						tmp += ":&nbsp;"+((Integer)u.elementAt(6)).intValue()+")</I>";
						tmp += "</LI>";
						out.println (tmp);
					}
					k = k + 1 + getChilds(out, url, cfgFile, init, v, head, i+1, newestFirst, print, res);
				}
			}
		}
		if (print) { out.println ("</UL>"); }
		return k;
	}

	/*
	 * Insert new record and new message
	 */
	private void putData (Hashtable init, HttpServletRequest req, String id) {
		// Stores one post. Each field is trimmed, re-decoded from the request encoding into the
		// configured one and HTML-escaped before storage. Failures are swallowed, so the caller
		// learns nothing of them.
		Date date = getCurrentDate (init);
		String base = (String)init.get (BASE);
		FileOutputStream out;
		int cnt;
		String encoding=(String)init.get (ENCODING);
		String sep=" ";

		// IP address
		String ip = req.getRemoteAddr ();
		String param;

		// Unique id
		String temp = getId ();

		// Roles are checked before any field is read; without a listed role nothing is stored.
		if (!checkRoles(req, (String)init.get (POST))) { return; }

		// User's URL
		param = req.getParameter (USERURL);
		String url = (param==null ? "" : prepareMsg(decodeString (param.trim(), req.getCharacterEncoding (), encoding))); 

		// Message body
		param = req.getParameter (MESSAGE);
		String mess = (param==null ? "" : prepareMsg(decodeString (param.trim(), req.getCharacterEncoding (), encoding)));

		// E-mail
		param = req.getParameter (MAIL);
		String mail = (param==null ? "" : prepareMsg(decodeString (param.trim(), req.getCharacterEncoding (), encoding)));

		// User name
		param = req.getParameter (AUTHOR);
		String name = (param==null ? "" : prepareMsg(decodeString (param.trim(), req.getCharacterEncoding (), encoding)));

		// Message's subject
		param = req.getParameter (SUBJECT);
		String subject = (param==null ? "" : prepareMsg(decodeString (param.trim(), req.getCharacterEncoding (), encoding)));

		// If all messages are empty
		if (subject.length()==0&&mess.length()==0&&name.length()==0&&url.length()==0) {
			return;
		}

		// Et cetera
		int lines = getLines (mess); 

		// Subject stored when none was given.
		if(subject.length()==0) { subject="none"; }

		if (base==null) {
			Connection con = getConnection (init);
			cnt=1;
			if(con!=null) {
				// Optional columns are named only when their value is non-empty, so empty fields
				// stay unset in the row. The placeholders follow in the same order, and cnt tracks
				// the next index while binding. Example: with author and body only, the list ends
				// ...,ip,Author,Msg with nine placeholders.
				temp = "insert into "+init.get (TABLE)+" (Id,Id1,Id2,Moment,Subject,NrOfLines,ip";

				// Data (not null)
				if (name.length()!=0) { temp += ",Author"; }
				if (mail.length()!=0) { temp += ",email"; }
				if (url.length()!=0) { temp += ",Url"; }
				if (mess.length()!=0) { temp += ",Msg"; }

				// Values
				temp += ") values (?,?,?,?,?,?,?";
				if (name.length()!=0) { temp += ",?"; }
				if (mail.length()!=0) { temp += ",?"; }
				if (url.length()!=0) { temp += ",?"; }
				if (mess.length()!=0) { temp += ",?"; }
				temp += ")";
				try {
					PreparedStatement stmt = con.prepareStatement (temp);
					if (stmt!=null) {
						// temp held the SQL text until it was prepared; a fresh id is now taken
						// for the row.
						temp = getId (); // Current insertion
						stmt.setString (cnt, temp);
						cnt++;
						stmt.setString (cnt, id);
						cnt++;

						// Id2 is the thread's top id: a top message's own id, or for a reply the
						// parent's Id2, so it is passed down the thread.
						if (id.equals (TOP_PARENT)) {
							stmt.setString (cnt, temp);
						} else {
							// If there is a parent 
							stmt.setString (cnt, getDbField (init, "Id2", id));
						}
						cnt++;
						// Date of posting
						stmt.setString (cnt, date.getTime ()+"");
						cnt++;
						// Message's subject
						stmt.setString (cnt, subject);
						cnt++;
						// Number of lines
						stmt.setString (cnt, lines+"");
						cnt++;
						// ip
						stmt.setString (cnt, ip);
						cnt++;

						// Not null values
						if (name.length()!=0) {
							stmt.setString (cnt, name);
							cnt++;
						}
						if (mail.length()!=0) {
							stmt.setString (cnt, mail);
							cnt++;
						}
						if (url.length()!=0) {
							stmt.setString (cnt, url);
							cnt++;
						}
						if (mess.length()!=0) {
							stmt.setString (cnt, mess);
							cnt++;
						}

						stmt.executeUpdate ();
						stmt.close ();
					}
				} catch (Exception e) {
				} finally {
					// Closed after an error too
					try { con.close (); } catch (Exception e) { }
				}
			}
		} else {
			// Write to file
			try {
				// Appends the five index lines under the dir lock that getRecords also takes, then
				// writes the body into a file named by the id from getId. The date is stored
				// already formatted, and getBytes uses the platform charset.
				synchronized (init.get (BASE)) {
					out = new FileOutputStream (lookupFile (base+DATAFILE).getPath(),true);
					out.write ((id+sep+lines+sep+temp+sep+getDate(init, date.getTime())+NEWLINE).getBytes ());
					out.write ((name+sep+ip+NEWLINE).getBytes ());
					out.write ((subject+NEWLINE).getBytes ());
					out.write ((mail+NEWLINE).getBytes ());
					out.write ((url+NEWLINE).getBytes ());
					out.close ();
				}

				out = new FileOutputStream (lookupFile (base+temp).getPath(),true);
				out.write ((mess+NEWLINE).getBytes ());
				out.close ();

			} catch (Exception e) {}
		}
	}

	/*
	 * Unique id for every record
	 */
	private String getId () {
		// Builds an all-digit id: the current time in milliseconds followed by HOW_LONG random
		// digits from 1 to 6. Example: time 1234567890123 and digits 3,5,2,6,1,1 give
		// 1234567890123352611. Such ids pass wrongParent.
		long time;
		String temp;
		int digit;

		// Synchronized id
		synchronized (IdLock) {
			Random gen = new Random();

			// Id from the time
			time = System.currentTimeMillis ();
			temp = String.valueOf(time);

			// Append random digits
			for (int i=1;i<=HOW_LONG;i++) {
				digit=(int)(1+HOW_LONG*gen.nextDouble ());
				temp+=digit;
			}
		}

		return temp;
	}

	/** Servlet info */
	public String getServletInfo () {
		return ("A servlet that supports wwwboard "+VERSION);
	}

	// Number of lines
	private int getLines (String buffer) {
		// Counts '\n' characters plus one, so an empty string counts as one line and "a\nb" as
		// two. Comparing the one-character string to NEWLINE can match only where the separator is
		// a single character.
		String l="";
		int k=1; // Default one line

		while (buffer.length()>0) {
			l = buffer.substring (0, 1);
			if (l.equals(NEWLINE)||l.charAt(0) == '\n') {
				k++;
			}
			buffer = buffer.substring (1);
		}
		return k;
	}

	/** Decode user's input */
	private String decodeString (String str, String rcode, String fcode) {
		// Turns the container's decoding back into bytes with the request charset, or ISO-8859-1
		// when none is set, and decodes them with the configured encoding. Example: UTF-8 bytes
		// that were read as ISO-8859-1 come back as the intended characters when encoding is
		// UTF-8. An unknown charset name returns the input unchanged.
		String newStr;
		try {
			newStr = new String (str.getBytes (rcode==null?
				"ISO-8859-1":rcode), fcode);
		} catch (Exception e) {
			newStr = str;
		}
		return newStr;
	}

	/*
	 * Convert HTML code into text ('<' = &lt; and '>' = &gt;), 
	 */
	private String prepareMsg (String str) {
		// & and " are escaped as well: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		StringBuffer arg = new StringBuffer();
		if (str.length()==0) { return ""; }
		for (int i=0; i<str.length(); i++) {
			char r = str.charAt(i);
			if(r=='>') {
				arg.append ("&gt;");
			} else if(r=='<') {
				arg.append ("&lt;");
			} else if(r=='&') {
				arg.append ("&amp;");
			} else if (r=='\"') {
				arg.append ("&quot;");
			} else {
				arg.append (r);
			}
		}
		return arg.toString ();
	}

	/** A user's URL is linked when it names no scheme or a web one, never a script */
	private boolean webAddress (String str) {
		// Lower-casing first means that HTTP: and JavaScript: are judged like their lower-case
		// forms; any text without a colon passes.
		String s = str.toLowerCase ();
		return s.indexOf (':')<0||s.startsWith ("http:")||s.startsWith ("https:")||s.startsWith ("ftp:")||s.startsWith ("news:");
	}

	/** Prepare a string to be inserted into wml card */
	private String replaceDollar (String str) {
		// WML reads $ as the start of a variable reference; doubling it yields a literal dollar
		// sign.
		StringBuffer arg = new StringBuffer("");
		char r;
		for (int i=0; i<str.length(); i++) {
			if ((r=str.charAt(i))=='$') {
				arg.append ("$$");
			} else {
				arg.append (r);
			}
		}
		return arg.toString ();
	}

	/**
	 * Returns def for text that does not parse as an int and for zero or negative values: "3"
	 * gives 3, while "0" and "x" give def.
	 */
	private int getIntValue (String str, int def) {
		int i;
		try {
			i=Integer.parseInt(str);
		} catch (Exception e ) { return def; }
		return (i>0 ? i : def);
	}

	/*
	 * We should know our persistence
	 */
	private boolean checkPersistence (Hashtable hash)  {
		// A dir setting alone suffices; otherwise table is required, together with either driver
		// and url or jndiname.
		if (hash.get (BASE)!=null) { return true; }
		if (((hash.get (DRIVER)!=null&&hash.get (URL)!=null)||hash.get (JNDINAME)!=null)&&hash.get (TABLE)!=null) { return true; }
		return false;
	}

	/** Load JDBC driver or find datasource, and test the connection */
	private int loadJDBC (Hashtable hash)  {
		// Returns 0 when ready, 1 when the driver class cannot be loaded, 2 when the JNDI name
		// cannot be looked up, and 3 when the test connection fails. On success the driver
		// instance or a marker object is kept under fct in the cached config, so later requests
		// skip these checks until the config is read again.
		Connection con;
		String ds;
		Object fct;

		// Just files
		if(hash.get (BASE)!=null) { return 0; }

		// Reference exists
		if((fct = hash.get (FICT))!=null) { return 0; }

		// Use datasource
		if((ds=(String)hash.get ( JNDINAME))!=null) {
			try {
				DataSource datasource = (DataSource)((new InitialContext ()).lookup (ds));
				if (datasource==null) { return 2; }
				fct = new Object ();
			} catch (Exception  ex) {
				return 2;
			}
		} else { // No datasource
			// Load JDBC Driver Class
			try {
				// Loading the class lets a JDBC driver register itself with DriverManager, which
				// getConnection then uses.
				fct = Class.forName ((String)hash.get(DRIVER)).newInstance ();
			} catch (Exception e ) { 
				return 1;
			}
			if(fct==null) { return 1; }
		}

		con = getConnection (hash);
		if(con!=null) {
			try {
				con.close ();
			} catch (Exception e) {}
		} else {
			return 3;
		}

		// We want this connection
		hash.put (FICT, fct);
		return 0;
	}

	/** Get Connection */
	private Connection getConnection (Hashtable hash)  {
		// Opens a new connection through the JNDI datasource when jndiname is set, otherwise
		// through DriverManager with url. Credentials are passed only when both user and password
		// are set. Any failure returns null, and callers close the connection.
		Connection con;
		String user, password;
		String ds;

		user = (String)hash.get (USER);
		password = (String)hash.get (PASSWORD);

		con=null;

		if((ds=(String)hash.get (JNDINAME))!=null) { // Use datasource

			try {
				DataSource datasource = (DataSource)((new InitialContext ()).lookup (ds));
				if(user!=null&&password!=null) {
					con = datasource.getConnection (user, password);
				} else {
					con = datasource.getConnection ();
				}
			} catch (Exception e) {
				return null;
			}
		} else {
			try {
				if (user!=null&&password!=null) {
  					con = DriverManager.getConnection ((String)hash.get (URL), user, password);
				} else {
					con = DriverManager.getConnection ((String)hash.get (URL));
				}
			} catch (Exception sqlex) {
				return null;
			}
		}
		return con;
	}

	private String getDbField (Hashtable hash, String field, String code) {
		// Reads one column of the row with the given Id, trimmed. No row, a NULL value or any
		// error gives an empty string. The column name is joined into the SQL text; the callers
		// here pass Msg and Id2.
		Connection con;
		String temp;
		String mess = "";

		con = getConnection (hash);
		if(con!=null) {
			try {
				ResultSet rs;
				PreparedStatement stmt;
				// Fetch the field from the database
				temp = "select "+field+" from "+hash.get(TABLE)+" where Id=?";

				stmt = con.prepareStatement (temp);
				stmt.setString (1, code);
				rs = stmt.executeQuery ();
				if (rs!=null) {
					if (rs.next()) {
						mess = rs.getString (field);
						if(rs.wasNull()) { mess = ""; } else { mess = mess.trim(); }
					}
					rs.close ();
				}
				stmt.close ();
			} catch (Exception e) {
			} finally {
				// Closed after an error too
				try { con.close (); } catch (Exception e) { }
			}
		}
		return mess;
	}

	private String getFromResultSet (ResultSet rs, String  colName)
 		throws SQLException {
		// SQL NULL and a null string both become empty strings, so database record fields are
		// never null.
		String str = rs.getString (colName);
		if(rs.wasNull()) { return ""; }
		if(str==null) { return ""; }
		return str.trim ();
	}
	/** Digit or not */
	private boolean isDigit (char c) {
		if (c>='0'&&c<='9') { return true; }
		return false;
	}

	/** Parent id must start and end with a digit, with only digits between: it names a message, not a path */
	private boolean wrongParent (String prnt) {
		// First char must be a digit
		if(!isDigit(prnt.charAt(0))) { return true; }
		// Last char must be a digit
		if(!isDigit(prnt.charAt(prnt.length()-1))) { return true; }
		// Callers pass only non-empty strings. "123" passes, while "12a" or "../1" is rejected. A
		// single digit is checked as both first and last character, and this loop then does not
		// run.
		for (int i=1;i<prnt.length()-1;i++) { if(!isDigit(prnt.charAt(i))) { return true; } }
		return false;
	}

	/**
	 * A missing table or key gives the text UNKNOWN rather than null.
	 */
	private String getLabel (Hashtable hash, String par) {
		Hashtable labels = (Hashtable)hash.get (LABELS);
		String str;
		if (labels==null) { return "UNKNOWN"; }
		str= (String)labels.get (par);
		if (str==null) { str = "UNKNOWN"; }
		return str;
	}

	private String getDate (Hashtable hash, long tm) {
		// Formats milliseconds with the date setting when present. Otherwise Date.toString, of the
		// form "EEE MMM dd HH:mm:ss zzz yyyy", loses its weekday, and shortDate then cuts
		// everything from GMT on when the zone prints as GMT.
		Date date = new Date (tm);
		SimpleDateFormat df = (SimpleDateFormat)hash.get(DATE);
		if (df==null) {
			return shortDate(date.toString ().substring (4));
		}
		try {
			return df.format(date);
		} catch (Exception e) {
			return shortDate(date.toString ().substring (4));
		}
	}

	private String shortDate (String sd) {
		// Keeps the text before the first GMT, trimmed; text without GMT, or starting with it, is
		// returned whole.
		int index = sd.indexOf("GMT");
		if (index>0) {
			return sd.substring (0, index).trim ();
		} else {
			return sd;
		}
	}

	// Set adjusted date (using offset)
	private Date getCurrentDate (Hashtable hash) {
		// offset holds whole hours already checked by readConfig; 3 moves the posting time three
		// hours ahead of the server clock, and -2 two hours behind.
		int offset = Integer.parseInt ((String)hash.get (OFFSET));
		Date dt = new Date ();
		if(offset==0) { return dt; }
		Calendar cld =  Calendar.getInstance ();
		cld.setTime (dt); // Set current time
		cld.add (Calendar.HOUR, offset); // Offset
		return cld.getTime ();
	}

	private Integer getInteger (String str) {
		// Negative or unparsable counts become 0.
		int i;
		try {
			i=Integer.parseInt (str);
			if(i<0) { i=0; }
		} catch (Exception e ) { i=0; }
		return new Integer (i);
	}

	private boolean checkRoles (HttpServletRequest req, String roles) {
		// roles is a comma-separated list, and null lets everyone pass. The first role the
		// container confirms for the user grants access. Tokens are used untrimmed, so "a, b"
		// tests " b". An exception from the container denies access.
		String role;
		boolean result = false;
		if(roles==null) { return true; }
		StringTokenizer stznr = new StringTokenizer (roles, ",");
		while (stznr.hasMoreTokens ()) {
			role = stznr.nextToken ();
			try {
				if(req.isUserInRole (role)) {
					result = true;
					break;
				}
			} catch (Exception e) {
				result = false;
				break;
			}
		}
		return result; 
	}

	private File lookupFile (String file) {
		// Absolute paths are used as given; relative ones are resolved against the web
		// application's real root directory.
		File fl  = new File (file);
		if (fl.isAbsolute ()) { return fl; }
		return new File (context.getRealPath ("/"), file);
	}
}
