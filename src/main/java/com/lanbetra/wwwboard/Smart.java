package com.lanbetra.wwwboard;

public class Smart
{
    /**
     * Returns s with links inserted; s must be non-null. Each anchor's text and href are the same
     * raw substring. Web links get the target held in sTarget, but mailto links get no target.
     */
    public static String prepareString(String s)
    {
        StringBuffer result = new StringBuffer("");
        String sTarget = "_blank";
        int i = 0;

        // position of the first character not yet copied to the result
        int copied = 0;

        while(i < s.length())
        {
            char upper = Character.toUpperCase(s.charAt(i));
                        
            // Add e-mail link? 
            if(upper == '@') 
            {                           
                // Start of the local part, or -1. The backward scan stops at copied, so a name
                // never overlaps an earlier link, and an '@' at index 0 or right after a link is
                // rejected.
                int userStart = isUserName(s, i - 1, copied);
            
                if(userStart < 0)
                {
                    i++;
                    continue;
                }
                int domainEnd = isDomain(s, i + 1);
                if(domainEnd < 0)
                {
                    i++;
                    continue;
                }
                // Flushes the plain text between the previous link and this match before the
                // anchor is written.
                if(copied != userStart)
                    result.append(s.substring(copied, userStart));
                result.append("<a href=\"mailto:");
                result.append(s.substring(userStart, domainEnd));
                result.append("\">");
                result.append(s.substring(userStart, domainEnd));
                result.append("</a>");
                // Resuming at the end of the match means its characters are never rescanned, so a
                // host inside an address is not linked a second time.
                copied = i = domainEnd;
                continue;
            }
            if(upper == 'W')
            {
                // Guarantees four characters from the W, so isWWW can read the three after it
                // without going out of bounds; for example, a length of 10 allows a W at index 6
                // at most.
                if(i + 4 > s.length())
                {
                    i++;
                    continue;
                }
                // isWWW sees only the text from the second w onward, but its returned end still
                // indexes s, and the link starts at this W.
                int wwwEnd = isWWW(s, i + 1);
                if(wwwEnd < 0)
                {
                    i++;
                    continue;
                }
                if(copied != i)
                    result.append(s.substring(copied, i));
                result.append("<a href=\"http://");
                result.append(s.substring(i, wwwEnd));
                result.append("\" target=\"");
                result.append(sTarget);
                result.append("\">");
                result.append(s.substring(i, wwwEnd));
                result.append("</a>");
                copied = i = wwwEnd;
                continue;
            }
            if(upper == ':')
            {
                int protocolStart = isProtocol(s, i - 1, copied);
                if(protocolStart < 0)
                {
                    i++;
                    continue;
                }
                int urlEnd = isUrl(s, i + 1);
                if(urlEnd < 0)
                {
                    i++;
                    continue;
                }
                if(copied != protocolStart)
                    result.append(s.substring(copied, protocolStart));
                result.append("<a href=\"");
                result.append(s.substring(protocolStart, urlEnd));
                result.append("\" target=\"");
                result.append(sTarget);
                result.append("\">");
                result.append(s.substring(protocolStart, urlEnd));
                result.append("</a>");
                copied = i = urlEnd;
                continue;
            }
            i++;           
        }
        
        // Copies any plain text left after the last link.
        if(copied < s.length())
            result.append(s.substring(copied));
        return result.toString();
    }
    
    /**
     * Reads the run of letters, digits, '_' and '-' ending at i, going left but never below limit,
     * and inserts at the front to keep the order. The whole run must equal a scheme,
     * case-insensitively, so "xhttp" fails.
     */
    private static int isProtocol(String s, int i, int limit)
    {
        if(i < 0 || i < limit)
            return -1;
        StringBuffer stringbuffer = new StringBuffer("");
        for(; i >= 0 && i >= limit; i--)
        {
            char ch = s.charAt(i);
            if(!validChar(ch))
                break;
            stringbuffer.insert(0, ch);
        }

        String scheme = stringbuffer.toString().toUpperCase();
        // The loop leaves i one left of the run, so this moves it onto the first scheme character.
        i++;
        if(scheme.equals("HTTP"))
            return i;
        if(scheme.equals("HTTPS"))
            return i;
        if(scheme.equals("FTP"))
            return i;
        if(scheme.equals("NEWS"))
            return i;
        else
            return -1;
    }
    
    /**
     * Scans left from the character before '@' over name characters and single dots. It stops at a
     * second consecutive dot, any other character, or limit, and returns the name's first index or
     * -1.
     */
    private static int isUserName(String s, int i, int limit)
    {
        if(i < 0 || i < limit)
            return -1;
        StringBuffer stringbuffer = new StringBuffer("");
        char previous = ' ';
        for(; i >= 0 && i >= limit; i--)
        {
            char ch = s.charAt(i);
            if(ch == '.')
            {
                if(previous == '.')
                    break;
                stringbuffer.append(ch);
                previous = '.';
            } else
            if(validChar(ch))
            {
                stringbuffer.append(ch);
                previous = ch;
            } else
            {
                break;
            }
        }

        if(stringbuffer.length() == 0)
            return -1;
        // The buffer holds the name reversed, so endsWith tests its leftmost character. One
        // leading '-' or '_' is left out of the link; for example, " -joe@" yields the index of
        // 'j'. After the loop, i sits one left of the name, hence the + 1.
        String name = stringbuffer.toString();
        if(name.equals("-") || name.equals("_"))
            return -1;
        if(name.endsWith("-") || name.endsWith("_"))
            i++;
        return i + 1;
    }
    
    /**
     * Scans right from just after '@' over name characters and dots, and refuses a dot as the
     * first character or right after another dot. Returns the exclusive end, or -1 if nothing
     * matched, as when '@' ends s.
     */
    private static int isDomain(String s, int i)
    {
        if(i > s.length())
            return -1;
        char previous = ' ';
        StringBuffer stringbuffer = new StringBuffer("");
        for(; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if(ch == '.')
            {
                if(previous == ' ' || previous == '.')
                    break;
                stringbuffer.append(ch);
                previous = '.';
            } else
            if(validChar(ch))
            {
                stringbuffer.append(ch);
                previous = ch;
            } else
            {
                break;
            }
        }

        String domain = stringbuffer.toString();
        if(domain.length() == 0)
            return -1;
        // A trailing dot counts as sentence punctuation, so "a.com." links only "a.com".
        if(domain.endsWith("."))
        {
            i--;
        }
        return i;
    }

    private static int isWWW(String s, int i)
    {
        // Case-insensitive check that the three characters after the caller's W are "ww.".
        if(!s.substring(i, i + 3).toUpperCase().startsWith("WW."))
            return -1;
        StringBuffer stringbuffer = new StringBuffer("");
        // The candidate runs to the next space, tab, CR or LF, or to the end of s.
        for(; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if(ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r')
                break;
            stringbuffer.append(ch);
        }

        if(stringbuffer.length() == 0)
            return -1;
        String host = stringbuffer.toString();
        if(endsDelimeter(host))
        {
            host = host.substring(0, host.length() - 1);
            i--;
        }
        int queryPos;
        if((queryPos = host.indexOf("?")) > 0)
            host = host.substring(0, queryPos);
        int slashPos;
        if((slashPos = host.indexOf("/")) > 0)
            host = host.substring(0, slashPos);
        int colonPos;
        // After any query and path are cut off, a colon with nothing after it, or with anything
        // but a positive integer after it, rejects the whole match. Because the tests use indexOf
        // > 0, a separator at position 0 is ignored.
        if((colonPos = host.indexOf(":")) > 0)
            if(colonPos == host.length() - 1)
                return -1;
            else
            if(!validPort(host.substring(colonPos + 1)))
                return -1;
            else
                host = host.substring(0, colonPos);
        return i;
    }

    /**
     * Called with the index just after ':'. It needs "//" there and at least two more characters
     * before whitespace, because the buffer length counts the slashes.
     */
    private static int isUrl(String s, int i)
    {
        if(i + 1 >= s.length())
            return -1;
        if(s.charAt(i) != '/')
            return -1;
        if(s.charAt(i + 1) != '/')
            return -1;
        StringBuffer stringbuffer = new StringBuffer("");
        for(; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if(ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r')
                break;
            stringbuffer.append(ch);
        }

        if(stringbuffer.length() < 4)
            return -1;
        // Drops the two slashes so the delimiter, query, path and port checks see only what
        // follows them.
        String host = stringbuffer.toString().substring(2);
        if(endsDelimeter(host))
        {
            host = host.substring(0, host.length() - 1);
            i--;
        }
        int queryPos;
        if((queryPos = host.indexOf("?")) > 0)
            host = host.substring(0, queryPos);
        int slashPos;
        if((slashPos = host.indexOf("/")) > 0)
            host = host.substring(0, slashPos);
        int colonPos;
        if((colonPos = host.indexOf(":")) > 0)
            if(colonPos == host.length() - 1)
                return -1;
            else
            if(!validPort(host.substring(colonPos + 1)))
                return -1;
            else
                host = host.substring(0, colonPos);
        return i;
    }
    
    /**
     * True only for text that parses as an int greater than zero. "0", "abc", empty text and
     * values past the int range give false, the last three through the catch.
     */
    private static boolean validPort(String s)
    {
        try
        {
            int i = Integer.parseInt(s);
            if(i > 0)
                return true;
            else
                return false;
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
    /**
     * s must be non-empty or charAt throws; both callers make sure there are characters before
     * calling.
     */
    private static boolean endsDelimeter(String s)
    {
        char c = s.charAt(s.length() - 1);
        if(c == '.' || c == ',' || c == '-' || c == ';' || c == ':' || c == '(' || c == '!')
            return true;
        else
            return false;
    }
    
    /**
     * Letters and digits as defined by Character.isLetterOrDigit, so non-ASCII letters count too,
     * plus '_' and '-'.
     */
    private static boolean validChar(char c)
    {
        if(Character.isLetterOrDigit(c))
            return true;
        if(c == '_' || c == '-')
            return true;
        else
            return false;
    }
}
