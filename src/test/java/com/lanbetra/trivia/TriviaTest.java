/*
 * Starts one embedded Jetty server for all tests, on a free port, serving src/main/webapp, and
 * plays the trivia servlet over HTTP with a WML Accept header. Each step follows a link pulled
 * from the returned card by regex, as a phone would. Quiz files are written into a temporary
 * folder inside the web app root, so the servlet can load them by absolute path. Checks are
 * substring matches on card ids, question texts and error messages.
 */
package com.lanbetra.trivia;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Deploys src/main/webapp in Jetty and plays it as a WAP phone would
 */
public class TriviaTest {
    /**
     * Sent as Accept on every request; with text/html instead, the servlet answers "Could not
     * detect WAP client".
     */
    private static final String WML = "text/vnd.wap.wml";
    /// two options, the first one correct
    private static final String OPTIONS = "<option correct=\"yes\">a</option><option>b</option>";
    private static Server server;
    private static String base;

    /**
     * Rooted inside src/main/webapp so written quizzes lie within the web app; JUnit deletes the
     * folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(new File("src/main/webapp"));

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the first connector to
        // build base.
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /// fetch a page, GET or POST
    private static String fetch(String url, String method, String accept) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", accept);
        // For POST an empty body is sent by opening and closing the output stream; setDoOutput
        // must come first or getOutputStream throws.
        if ("POST".equals(method)) {
            c.setDoOutput(true);
            c.getOutputStream().close();
        }
        // The \A delimiter makes next() return the whole stream as one token; ISO-8859-1 maps
        // every byte to a char, so no byte can fail to decode. An empty body makes next() throw.
        Scanner in = new Scanner(c.getInputStream(), "ISO-8859-1").useDelimiter("\\A");
        String body = in.next();
        in.close();
        return body;
    }

    private static String get(String url) throws Exception {
        return fetch(url, "GET", WML);
    }

    /// n-th link of the attribute, as a phone reads it
    private static String link(String card, String attr, int n) {
        // find() runs n times, so n=1 gives the first match; with fewer than n matches group(1)
        // throws IllegalStateException.
        Matcher m = Pattern.compile(attr + "=\"([^\"]*)\"").matcher(card);
        for (int i = 0; i < n; i++) {
            m.find();
        }
        // Attribute values carry ampersands escaped as &amp;, which must be undone before the URL
        // is requested.
        return m.group(1).replace("&amp;", "&");
    }

    private File quiz(String name, String body) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // Writing an existing name replaces its content, which changedQuizIsReadAgain relies on.
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        w.write(body);
        w.close();
        return f;
    }

    private static String question(String ask, String options) {
        return "<question>\n<ask>" + ask + "</ask>\n" + options + "</question>\n";
    }

    private static String doc(String title, String questions) {
        return "<?xml version=\"1.0\"?>\n<trivia>\n<title>" + title + "</title>\n<timeout>0</timeout>\n"
            + questions + "</trivia>\n";
    }

    private static String named(File f) throws Exception {
        // The absolute path is URL-encoded so separators and spaces survive as one config value.
        return base + "/trivia?config=" + URLEncoder.encode(f.getAbsolutePath(), "UTF-8");
    }

    private static void has(String card, String text) {
        assertTrue("expected <" + text + "> in:\n" + card, card.indexOf(text) >= 0);
    }

    @Test
    public void playsQuizToScoreAndStartsAgain() throws Exception {
        String card = get(base + "/trivia?config=quiz.xml");
        has(card, "id=\"trivia1\"");
        has(card, "Which planet is nearest to the Sun?");
        // The first answer goes by POST and the rest by GET, so both methods reach the same play.
        card = fetch(link(card, "onpick", 1), "POST", WML);
        has(card, "id=\"trivia2\"");
        has(card, "Which planet has the most moons?");
        card = get(link(card, "onpick", 1));
        has(card, "Your score is: 1 from 2\n(50%)");
        card = get(link(card, "href", 1));
        has(card, "id=\"trivia1\"");
    }

    @Test
    public void timerCountsQuestionAsWrong() throws Exception {
        // The quiz is named without the config= key.
        String card = get(base + "/trivia?quiz.xml");
        has(card, "<timer value=\"300\"/>");
        // Following ontimer stands in for the timer running out on the first question.
        card = get(link(card, "ontimer", 1));
        has(card, "id=\"trivia2\"");
        card = get(link(card, "onpick", 2));
        has(card, "Your score is: 1 from 2");
    }

    @Test
    public void fixedQuizPlaysWithoutName() throws Exception {
        String card = get(base + "/quiz");
        has(card, "Which planet is nearest to the Sun?");
        card = get(link(card, "onpick", 2));
        has(card, "Which planet has the most moons?");
    }

    @Test
    public void changedQuizIsReadAgain() throws Exception {
        String two = question("First?", OPTIONS) + question("Second?", OPTIONS);
        File f = quiz("q.xml", doc("Old", two));
        String card = get(link(get(named(f)), "onpick", 1));
        has(card, "Second?");
        long stamp = f.lastModified();
        quiz("q.xml", doc("New", two.replace("First?", "Changed?")));
        // Moving the timestamp 10 seconds ahead makes the change visible even if both writes fall
        // within the same timestamp granularity.
        f.setLastModified(stamp + 10000);
        card = get(link(card, "onpick", 1));
        // The next answer returns the first card with the new title, so the rewritten file was
        // loaded again.
        has(card, "id=\"trivia1\" title=\"New\"");
        has(card, "Changed?");
    }

    @Test
    public void badQuizAnswersCheckersMessage() throws Exception {
        has(get(named(quiz("title.xml", doc(" ", question("Q?", OPTIONS))))),
            "Could not get &lt;title&gt; from your document");
        has(get(named(quiz("one.xml", doc("T", question("Q?", "<option correct=\"yes\">a</option>"))))),
            "Invalid question 1. You must set more than one option");
        has(get(named(quiz("none.xml", doc("T", question("Q?", "<option>a</option><option>b</option>"))))),
            "Invalid question 1. You must set 'correct' attribute for one of your options");
        has(get(named(quiz("text.xml", "no xml here"))), "Error: ");
        File gone = quiz("gone.xml", doc("T", question("Q?", OPTIONS)));
        has(get(named(gone)), "Q?");
        // Deleting after a successful load shows the servlet checks the file again rather than
        // serving its earlier copy.
        gone.delete();
        has(get(named(gone)), "Could not read data file");
    }

    @Test
    public void noQuizOrNoWapClientIsRefused() throws Exception {
        has(get(base + "/trivia"), "Could not get data file");
        has(fetch(base + "/trivia?config=quiz.xml", "GET", "text/html"), "Could not detect WAP client");
        /// a quiz outside the web app's root is not read, by full path or by ../
        File out = new File("target/out.xml");
        // The assert makes sure the move out of the web app root happened, otherwise the two
        // checks below would prove nothing.
        assertTrue(quiz("out.xml", doc("T", question("Q?", OPTIONS))).renameTo(out));
        has(get(named(out)), "id=\"errorcard1\"");
        // The relative path climbs from the web app root to the same file in target.
        has(get(base + "/trivia?config=../../../target/out.xml"), "id=\"errorcard1\"");
    }
}
