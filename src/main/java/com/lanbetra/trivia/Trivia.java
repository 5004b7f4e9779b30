/*
 * Serves a multiple-choice quiz to WAP phones as WML cards, reading the questions from an XML
 * file. The file's root holds a title element, a timeout element and then question elements, each
 * with an ask element followed by option elements. A GET or POST from a WML client reaches
 * MainWmlCard, which loads or reloads the file through proceedFile into a DOM cache shared through
 * the servlet context. MainWmlCard then uses the session to track the current question, the
 * questions answered and the correct answers. Each answer link carries the picked option number in
 * the id parameter, so the next request scores the previous question and showScreen renders the
 * following one, or the score once the questions run out. The file is validated on every load by
 * checkDocument and checkNode, which lets the rendering code read nodes by position.
 */
package com.lanbetra.trivia;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Random;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Trivia servlet class. This servlet gets xml file, print it depend on id value and do some statistic
 * @version 1.3
 */
public class Trivia extends HttpServlet {
    /** version */
    private final static String VERSION = "ver. 1.3";
    /** cpr info */
    private final static String CPR = "(c) Example Software. mailto:info@trivia.example";
    /** trivia configs */
    private final static String TRIVIACONFIG = "trvcnfgcj2005";
    /** locker */
    private static Object idLock = new Object();
    /** length of the random part of the id */
    private final static int HOW_LONG = 7;
    /** max wml size */
    private final static int MAX_WML = 900;
    /** config parameter */
    private final static String CONFIG = "config";
    /** id parameter */
    private final static String ID = "id";
    /** fct parameter. Unique value for links */
    private final static String FICT = "fct";
    /** mark to use in session */
    private final static String MARK = "COLDJAVA12042003";
    /** reinit for configuration file */
    private final static String REINIT = "reinit";
    /** last modified property for trivia xml file */
    private final static String LASTMODIFIED = "lstmdfd";
    /** dom of the xml file */
    private final static String DATADOM = "dtdm";
    /** current tag */
    private final static String CURRENT = "crrnt";
    /** result tag */
    private final static String RESULT = "rslt";
    /** total  tag */
    private final static String TOTAL = "ttl";
    /** score tag */
    private final static String SCORE = "scr";
    /** title element */
    private final static String TITLE = "title";
    /** timeout element */
    private final static String TIMEOUT = "timeout";
    /** question element */
    private final static String QUESTION = "question";
    /** ask element */
    private final static String ASK = "ask";
    /** option element */
    private final static String OPTION = "option";
    /** correct attribute */
    private final static String CORRECT = "correct";
    /** values of correct attribute */
    private final static String YES = "yes";
    /**
     * Second accepted spelling of a true correct attribute; correctValue matches both spellings
     * case-sensitively.
     */
    private final static String TRUE = "true";
    /** all configurations */
    private Hashtable configs;
    /** context */
    private ServletContext context;

    /**
     * Init servlet and shared configurations
     */
   public void init(ServletConfig config)
        throws ServletException {
        super.init(config);
        context = config.getServletContext();
        // The cache lives in the servlet context, so every instance of this servlet in the web app
        // shares one map. It maps each config name to a table holding the parsed Document under
        // DATADOM and the file time it was read at under LASTMODIFIED.
        configs = (Hashtable) context.getAttribute(TRIVIACONFIG);
        if (configs == null) {
            configs = new Hashtable();
            context.setAttribute(TRIVIACONFIG, configs);
        }
    }

    /**
     * Process Post requests
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @see doGet(HttpServletRequest request, HttpServletResponse response)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // POST is handled like GET; all input is taken from the query string, not the body.
        doGet(request, response);
    }

    /**
     * Process Get requests
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @see doGet(HttpServletRequest request, HttpServletResponse response)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // The URL without any query is the base for every link the cards build; the query itself
        // is read separately below.
        String url = HttpUtils.getRequestURL(request).toString();
        int idx;
        if ((idx = url.indexOf("?")) > 0) {
            url = url.substring(0, idx);
        }
        String query = request.getQueryString();
        // A missing query becomes empty so later code can test its length and search it without
        // null checks.
        if (query == null) {
            query = "";
        }
        /// detect client
        String accept = request.getHeader("Accept");
        // Only requests whose Accept header names a WML type get the quiz; any other client gets a
        // short HTML notice.
        if (accept != null && accept.indexOf("wap.wml") >= 0) {
            /// WML Client
            wmlClient(url, query, request, response);
        } else {
            /// No supported client
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.println("<html>");
            out.println("<br><br><center>Could not detect WAP client</center>");
            out.println("</html>");
            out.flush();
            out.close();
        }
    }

    /**
     * Write WML page for WAP client
     */
    private void wmlClient(String url, String query, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/vnd.wap.wml");
        PrintWriter out = response.getWriter();
        /// WML valid xml header
        out.println("<?xml version=\"1.0\"?>");
        out.println("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">");
        /// Error in parameters
        if (query.length() == 0 && getInitParameter(CONFIG) == null) {
            out.println("<wml>");
            out.println("<card id=\"errorcard\" title=\"Error\">");
            out.println("<p>Could not get data file<br/>");
            out.println("Check out your parameters!</p>");
            out.println("</card>");
            out.println("</wml>");
        } else {
            /// client is wap and all right. show content
            out.println(MainWmlCard(url, query, request, response));
        }
        out.flush();
        out.close();
    }

    /**
     * Load config, count the answer and build the next card
     */
    private String MainWmlCard(String url, String query, HttpServletRequest request, HttpServletResponse response) {
        StringBuffer buff = new StringBuffer("");
        // The id value is the option number picked on the previous card, or 0 when the card timer
        // fired. It is empty on a first visit or after the results card, whose link omits it.
        String idxr = getFromQuery(query, ID + "=");
        /// Get config name
        String configName = null;
        // A config init parameter fixes the data file for this servlet and overrides the query.
        // Otherwise the config parameter is used, and failing that the whole decoded query string,
        // so a link like ?quiz.xml also names a file.
        if ((configName = getInitParameter(CONFIG)) == null) {
            /// Get config name
            configName = decode(getFromQuery(query, CONFIG + "="));
            if (configName.length() == 0) {
                configName = decode(query);
            }
        }
        /// Get config
        String pMessage = proceedFile(configName);
        HttpSession session;
        // REINIT means the file changed and was reloaded, so any stored progress refers to the old
        // questions; dropping the session table makes the code below start again at question 1.
        if (pMessage.equals(REINIT)) {
            session = request.getSession(true);
            /// Have to re init config and clean up session
            session.removeAttribute(MARK);
        } else if (pMessage.length() != 0) {
            /// error in working with config
            buff.append("<wml>\n");
            buff.append("<card id=\"errorcard1\" title=\"Error\">\n");
            buff.append("<p>\n");
            buff.append(prepareMsg(pMessage));
            buff.append("</p>\n");
            buff.append("</card>\n");
            buff.append("</wml>\n");
            return buff.toString();
        } else {
            /// Config up to date
            session = request.getSession(true);
        }
        // sData holds per-user progress: CURRENT is the number of the question last shown, TOTAL
        // counts answered questions and SCORE counts correct ones.
        Hashtable sData = (Hashtable) session.getAttribute(MARK);
        if (sData == null) {
            sData = new Hashtable();
            session.setAttribute(MARK, sData);
        }
        Integer current = (Integer) sData.get(CURRENT);
        // The cache entry exists here, since proceedFile only returns an empty string or REINIT
        // after finding or storing it.
        Document doc = (Document) ((Hashtable) configs.get(configName)).get(DATADOM);
        int tmp;
        int intidx;
        /// show questions or results
        if (current == null || idxr.length() == 0) {
            sData.put(CURRENT, new Integer(1));
            sData.remove(TOTAL);
            sData.remove(SCORE);
            return showScreen(1, url, configName, sData, response, doc);
        } else {
            tmp = current.intValue();
            /// calculate result
            /// check how correct was answer
            intidx = getInteger(idxr);
            // getInteger gives 0 for a timer expiry and -1 for a non-number, and both skip
            // scoring. Option numbers start at 1, matching the counter used in showScreen.
            if (intidx > 0 && isCorrect(doc, tmp, intidx)) {
                Integer score = (Integer) sData.get(SCORE);
                if (score == null) {
                    sData.put(SCORE, new Integer(1));
                } else {
                    sData.put(SCORE, new Integer(score.intValue() + 1));
                }
            }
            // The total grows for every request carrying an id, timeouts included, so an
            // unanswered question lowers the percentage.
            Integer total = (Integer) sData.get(TOTAL);
            if (total == null) {
                sData.put(TOTAL, new Integer(1));
            } else {
                sData.put(TOTAL, new Integer(total.intValue() + 1));
            }
            /// ok. get new current and show it
            sData.put(CURRENT, new Integer(tmp + 1));
            return showScreen(tmp + 1, url, configName, sData, response, doc);
        }
    }

    /**
     * Proceed file
     * 1. if this file is in proceed list, check last modified
     * 2. if this file should be proceed
     * 3. check for errors
     */
    private String proceedFile(String configName) {
        // Returns an empty string when the cached DOM can be used, REINIT when the file was
        // reloaded after a change, or an error text that MainWmlCard shows to the user.
        String result = "";
        Hashtable ft = (Hashtable) configs.get(configName);
        if (ft != null) {
            /// file proceded once
            File f = lookupFile(configName);
            // A null here means keptInside refused the path or could not resolve it.
            if (f == null) {
                return "Could not open data file";
            }
            if (!f.isFile() || !f.canRead()) {
                return "Could not read data file";
            }
            // Only an exact match of the stored modification time counts as unchanged; any
            // difference, an older time included, forces a reload.
            if (((Long)ft.get(LASTMODIFIED)).longValue() == f.lastModified()) {
                /// ok. nothing to do. file upto date
                return result;
            } else {
                /// file modified. reinit!
                result = REINIT;
                // The old entry is removed before parsing, so if the new version fails to parse or
                // validate, the name stays out of the cache and the next request tries again.
                configs.remove(configName);
            }
        }
        /// reinit or new file
        /// create DOM
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // These settings stop the parser from fetching external entities and external DTDs. A
            // parser that rejects a feature throws, and the catch lets parsing go on without it.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception ignored) {
            /// parser does not support these features
        }
        dbf.setExpandEntityReferences(false);
        Document doc;
        String ret = "";
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            // For a name not yet cached, lookupFile may return null; DocumentBuilder.parse then
            // throws IllegalArgumentException, and the user sees "Error: " plus its message.
            doc = db.parse(lookupFile(configName));
        } catch (Exception ee) {
            return "Error: " + ee.getMessage();
        }
        // A file is stored only after it passes validation, so the rendering code can read the
        // title, timeout and question nodes by position.
        if ((ret = checkDocument(doc)).length() > 0) {
            return ret;
        }
        /// ok. update this file
        File f = lookupFile(configName);
        ft = new Hashtable();
        ft.put(DATADOM, doc);
        // The modification time is kept with the DOM so the next call can compare it against the
        // file on disk.
        ft.put(LASTMODIFIED, new Long(f.lastModified()));
        configs.put(configName, ft);
        return result;
    }

    /**
     * Check title, timeout and questions of the document
     */
    private String checkDocument(Document doc) {
        Node node;
        // nl counts every child of the root, text and comment nodes included, while getNode counts
        // only elements.
        NodeList nl = doc.getDocumentElement().getChildNodes();
        int nl_length = 0;
        int questions = 0;
        // This test uses the raw child count, so a root with three or fewer nodes of any kind is
        // rejected before any element lookup.
        if ((nl_length = nl.getLength()) <= 3) {
            return "Could not get <title> from your document";
        }
        /// get and check title
        node = getNode(doc, 0);
        if (!TITLE.equals(node.getNodeName())) {
            return "Could not get <title> from your document";
        }
        String tmp;
        // The first child node is normally the element's text, and it must be non-blank.
        if ((tmp = node.getFirstChild().getNodeValue()) == null) {
            return "Could not get <title> from your document";
        }
        if (tmp.trim().length() == 0) {
            return "Could not get <title> from your document";
        }
        /// get and check timeout
        node = getNode(doc, 1);
        if (!TIMEOUT.equals(node.getNodeName())) {
            return "Could not get <timeout> from your document";
        }
        if ((tmp = node.getFirstChild().getNodeValue()) == null) {
            return "Could not get <timeout> from your document";
        }
        if (tmp.trim().length() == 0) {
            return "Could not get <timeout> from your document";
        }
        /// ok go to proceed questions
        for (int i = 2; i < nl_length; i++) {
            node = getNode(doc, i);
            if (node == null) {
                if (questions == 0) {
                    return "Could not get questions from your document";
                }
                return "";
            } else {
                tmp = checkNode(node);
                if (tmp.length() == 0) {
                    questions++;
                } else {
                    // Messages number questions from 1: element i is question i-1, the same
                    // numbering CURRENT uses when rendering.
                    return "Invalid question " + (i - 1) + ". " + tmp;
                }
            }
        }
        return "";
    }

    /**
     * Check one question element
     */
    private String checkNode(Node node) {
        Node curr;
        int optCount = 0;
        int choice = 0;
        if (!QUESTION.equals(node.getNodeName())) {
            return "Wrong name";
        }
        // This count includes whitespace nodes; the element lookups below stop at the first null.
        int nl_length = node.getChildNodes().getLength();
        if (nl_length < 3) {
            return "Wrong structure";
        }
        /// get question
        curr = getNode(node, 0);
        if (!ASK.equals(curr.getNodeName())) {
            return "What shall we ask?";
        }
        String s = curr.getFirstChild().getNodeValue();
        if (s == null) {
            return "What shall we ask?";
        }
        if (s.trim().length() == 0) {
            return "What shall we ask?";
        }
        /// proceed options
        for (int i = 1; i < nl_length; i++) {
            curr = getNode(node, i);
            if (curr == null) {
                break;
            }
            if (!OPTION.equals(curr.getNodeName())) {
                return "Could not get option";
            }
            s = curr.getFirstChild().getNodeValue();
            if (s == null) {
                return "Could not get value for this option";
            }
            if (s.trim().length() == 0) {
                return "Could not get value for this option";
            }
            /// check out correct attribute
            NamedNodeMap nnm = curr.getAttributes();
            if (nnm != null && nnm.getLength() > 0) {
                Node n = nnm.getNamedItem(CORRECT);
                // More than one option may be marked correct; choice only has to be non-zero.
                if (n != null && correctValue(n.getNodeValue())) {
                    choice++;
                }
            }
            optCount++;
        }
        // Example: a question with an ask and one option gives optCount 1 and is rejected, while
        // two options with one marked correct="yes" pass.
        if (optCount <= 1) {
            return "You must set more than one option";
        }
        if (choice == 0) {
            return "You must set 'correct' attribute for one of your options";
        }
        return "";
    }

    /**
     * Get child element of the root by index
     */
    private Node getNode(Document doc, int idx) {
        return getElement(doc.getDocumentElement().getChildNodes(), idx);
    }

    /**
     * Get child element of the node by index
     */
    private Node getNode(Node node, int idx) {
        return getElement(node.getChildNodes(), idx);
    }

    /**
     * Get element from the list by index, other nodes are skipped
     */
    private Node getElement(NodeList nl, int idx) {
        // Text, comment and other non-element nodes are skipped, so idx counts elements only.
        // Example: for children [text, title, text, timeout], idx 1 returns timeout. The result is
        // null when idx is at or past the element count.
        Node ret;
        int count = 0;
        for (int i = 0; i < nl.getLength(); i++) {
            ret = nl.item(i);
            if (ret.getNodeType() == Node.ELEMENT_NODE) {
                /// get only elements
                if (count == idx) {
                    return ret;
                }
                count++;
            }
        }
        return null;
    }

    /**
     * Check value of correct attribute
     */
    private boolean correctValue(String val) {
        return (YES.equals(val) || TRUE.equals(val));
    }

    /**
     * Maps quiz numbering onto element positions. Question q is root element q+1, after title and
     * timeout, and option n is element n of the question, since element 0 is ask. Example:
     * question 1, option 2 reads root element 2 and then its element 2, the second option.
     * Out-of-range numbers give false.
     */
    private boolean isCorrect(Document doc, int question, int option) {
        boolean ret = false;
        Node curr;
        curr = getNode(doc, question + 1);
        if (curr != null) {
            curr = getNode(curr, option);
            if (curr != null) {
                /// get and check out correct attribute
                NamedNodeMap nnm = curr.getAttributes();
                if (nnm != null && nnm.getLength() > 0) {
                    Node n = nnm.getNamedItem(CORRECT);
                    if (n != null && correctValue(n.getNodeValue())) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Build card with question or with results
     */
    private String showScreen(int q, String url, String cfg, Hashtable sData, HttpServletResponse response, Document doc) {
        StringBuffer buff = new StringBuffer("");
        Node curr;
        String configParam = "";
        /// get title and time from document
        Node titleNode = getNode(doc, 0);
        Node timeoutNode = getNode(doc, 1);
        /// get question
        Node questNode = getNode(doc, q + 1);
        /// get time
        int mytime = getInteger(timeoutNode.getFirstChild().getNodeValue());
        int counter = 0;
        // When the data file comes from the query, every link must carry it again. The separator
        // is written as &amp; because the URL sits inside a WML attribute.
        if (getInitParameter(CONFIG) == null) {
            configParam = CONFIG + "=" + URLEncoder.encode(cfg) + "&amp;";
        }
        /// start wml page. at once do header 
        buff.append("<wml>\n");
        if (questNode == null) {
            /// show results
            buff.append("<card id=\"trivia" + q + "\" title=\"" + titleNode.getFirstChild().getNodeValue() + "\">");
            buff.append("<do type=\"accept\" label=\"Ok\">\n");
            // This link has no id parameter, which makes MainWmlCard restart the quiz.
            buff.append("<go href=\"" + url + "?" + configParam + FICT + "=" + getId() + "\"/>\n");
            buff.append("</do>\n");
            // The prev action is a noop, so the back key does nothing on this card.
            buff.append("<do type=\"prev\">\n");
            buff.append("<noop/>\n");
            buff.append("</do>\n");
            Integer t1 = (Integer) sData.get(SCORE);
            int scoreCount, totalCount;
            if (t1 == null) {
                scoreCount = 0;
            } else {
                scoreCount = t1.intValue();
            }
            t1 = (Integer) sData.get(TOTAL);
            if (t1 == null) {
                totalCount = 0;
            } else {
                totalCount = t1.intValue();
            }
            buff.append("<p>\n");
            buff.append("Your score is: " + scoreCount + " from " + totalCount + "\n");
            if (totalCount != 0) {
                // Integer division truncates the percentage: 2 of 3 gives 200/3 = 66. A zero total
                // is skipped, so the division never runs with a zero divisor.
                buff.append ("(" + (scoreCount * 100 / totalCount) + "%)\n");
            }
            buff.append("</p>\n");
        } else {
            /// show questions
            buff.append("<card id=\"trivia" + q + "\" title=\"" + titleNode.getFirstChild().getNodeValue() + "\"");
            if (mytime > 0) {
                // When the timer expires, the phone follows this link with id=0, which MainWmlCard
                // counts as answered but not correct. encodeURL adds the session id to the URL
                // when the container tracks sessions that way.
                buff.append(" ontimer=\"" + response.encodeURL(url + "?" + configParam + ID + "=" + 0 + "&amp;" + FICT + "=" + getId()) + "\"");
            }
            buff.append(">\n");
            if (mytime > 0) {
                buff.append("<timer value=\"" + mytime + "\"/>\n");
            }
            buff.append("<do type=\"prev\">\n");
            buff.append("<noop/>\n");
            buff.append("</do>\n");
            /// ask question
            curr = getNode(questNode, 0);
            buff.append("<p align=\"left\">\n");
            // The question text and option texts pass through prepareMsg before output; the title
            // is inserted as read from the file.
            buff.append("<i>" + prepareMsg(curr.getFirstChild().getNodeValue()) + "</i><br/></p>\n");
            buff.append("<p align=\"left\" mode=\"nowrap\">\n");
            /// select options
            buff.append("<select name=\"s1\">\n");
            int nl_length = questNode.getChildNodes().getLength();
            /// get only childs
            for (int i = 1; i < nl_length; i++) {
                curr = getNode(questNode, i);
                if (curr == null) {
                    break;
                }
                // counter starts at 1 for the first option, so the id sent back matches the option
                // index that isCorrect expects.
                counter++;
                buff.append("<option onpick=\"" + response.encodeURL(url + "?" + configParam + ID + "=" + counter + "&amp;" + FICT + "=" + getId()) + "\">"
                    + prepareMsg(curr.getFirstChild().getNodeValue()) + "</option>\n");
            }
            buff.append("</select>\n");
            buff.append("</p>\n");
        }
        buff.append("</card>\n");
        /// buff footer
        buff.append("</wml>\n");
        return buff.toString();
    }

    /**
     * Make unique id for links: current time plus random digits
     */
    private String getId() {
        String s = "";
        // The lock makes concurrent calls run one at a time; each call still creates its own
        // Random.
        synchronized (idLock) {
            long now = System.currentTimeMillis();
            Random rand = new Random();
            s = String.valueOf(now);
            // Each of the HOW_LONG passes appends one digit from 1 to 7, since HOW_LONG *
            // nextDouble lies in [0, 7) and adding 1 and truncating gives 1..7. The id is the
            // millisecond time followed by seven such digits, so links built in the same
            // millisecond still almost always differ.
            for (int i = 1; i <= HOW_LONG; i++) {
                s += (int) (HOW_LONG * rand.nextDouble() + 1);
            }
        }
        return s;
    }

    /**
     * Get parameter value from query string
     */
    private String getFromQuery(String str, String pm) {
        int idx;
        if (str == null) {
            return "";
        }
        // Finds the first occurrence of pm anywhere in the string and returns the text up to the
        // next & or the end. Example: for "config=q.xml&id=2&fct=9" and "id=", it returns "2". If
        // pm is absent, the result is empty. The value is not URL-decoded here.
        if ((idx = str.indexOf(pm)) < 0) {
            return "";
        }
        String tmp = str.substring(idx + pm.length());
        if ((idx = tmp.indexOf("&")) < 0) {
            return tmp;
        }
        return tmp.substring(0, idx);
    }

    /**
     * Servlet info
     */
    public String getServletInfo() {
        return "Trivia servlet " + VERSION;
    }

    /**
     * Escape special characters for WML
     */
    private String prepareMsg(String s) {
        StringBuffer buff = new StringBuffer("");
        if (s.length() == 0) {
            return "";
        }
        // Escapes the XML special characters and doubles $, which WML reads as the start of a
        // variable reference. Example: "A<B & $5" becomes "A&lt;B &amp; $$5".
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '>') {
                buff.append("&gt;");
            } else if (ch == '<') {
                buff.append("&lt;");
            } else if (ch == '&') {
                buff.append("&amp;");
            } else if (ch == '"') {
                buff.append("&quot;");
            } else if (ch == '$') {
                buff.append("$$");
            } else {
                buff.append(ch);
            }
        }
        return buff.toString();
    }

    /**
     * Decode url encoded value
     */
    private String decode(String value) {
        char ch;
        int tmp;
        int key = 0;
        boolean finish = false;
        StringBuffer buff = new StringBuffer(0);
        // A '+' becomes a space, and %XY becomes the character with that hex code, with digits
        // read in either case. Example: "%41" gives key 0*16+4 = 4, then 4*16+1 = 65, which is
        // 'A'. A non-hex character after % ends the sequence early and is dropped, and the key
        // built so far is appended.
        for (int i = 0; i < value.length(); i++) {
            ch = value.charAt(i);
            if (ch == '+') {
                buff.append(' ');
            } else if (ch == '%') {
                key = 0;
                finish = false;
                for (int j = 0; j < 2 && !finish; j++) {
                    key *= 16;
                    i++;
                    ch = value.charAt(i);
                    tmp = -1;
                    if (ch >= '0' && ch <= '9') {
                        tmp = ch - '0';
                    } else if (ch >= 'A' && ch <= 'F') {
                        switch (ch) {
                        case 'A':
                            tmp = 10;
                            break;
                        case 'B':
                            tmp = 11;
                            break;
                        case 'C':
                            tmp = 12;
                            break;
                        case 'D':
                            tmp = 13;
                            break;
                        case 'E':
                            tmp = 14;
                            break;
                        case 'F':
                            tmp = 15;
                            break;
                        }
                    } else if (ch >= 'a' && ch <= 'f') {
                        switch (ch) {
                        case 'a':
                            tmp = 10;
                            break;
                        case 'b':
                            tmp = 11;
                            break;
                        case 'c':
                            tmp = 12;
                            break;
                        case 'd':
                            tmp = 13;
                            break;
                        case 'e':
                            tmp = 14;
                            break;
                        case 'f':
                            tmp = 15;
                            break;
                        }
                    } else { // not hex
                        finish = true;
                    }
                    if (!finish) {
                        key += tmp;
                    }
                }
                buff.append((char) key);
            } else {
                buff.append(ch);
            }
        }
        return buff.toString();
    }

    private int getInteger(String val) {
        // Returns -1 for null, empty or non-numeric text, which callers treat as no answer or no
        // timer.
        int ret = -1;
        try {
            ret = Integer.parseInt(val);
        } catch (Exception ee) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Lookup file
     */
    private File lookupFile(String name) {
        // Absolute names are used as given, and relative names are resolved against the web app
        // root from getRealPath("/"); both then go through keptInside.
        File f = new File(name);
        if (f.isAbsolute()) {
            return keptInside(f);
        } else {
            return keptInside(new File(context.getRealPath("/"), name));
        }
    }

    /**
     * A file named in the query must lie inside the web app's root, else null
     */
    private File keptInside(File f) {
        try {
            // When the name comes from the init parameter, any path is accepted. Otherwise the
            // canonical path must begin with the root's canonical path plus a separator, so ".."
            // segments leading outside the root are refused. Any exception, such as one from a
            // null real path, also gives null.
            if (getInitParameter(CONFIG) != null || f.getCanonicalPath().startsWith(
                    new File(context.getRealPath("/")).getCanonicalPath() + File.separator)) {
                return f;
            }
        } catch (Exception ee) {
        }
        return null;
    }

}
