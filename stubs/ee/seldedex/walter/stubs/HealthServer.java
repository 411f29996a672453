/*
 * Small working replacement of the Google Health feeds (an outside service that can't be had),
 * for running the app's Health sync against this machine. GET {base}/profile/list answers the
 * profiles it was given as an Atom feed; POST {base}/register/ui/{profileId} stores the tests of
 * the posted CCR results for that profile and answers 201; an unknown profile gets 404 and a
 * request without a GoogleLogin token 401. Any token is accepted: the tokens come from Android's
 * AccountManager. {base} is /health/feeds or /h9/feeds.
 *
 * Run: java -cp target/classes ee.seldedex.walter.stubs.HealthServer PORT PROFILE_ID=NAME...
 */
package ee.seldedex.walter.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HealthServer extends LocalServer {

    /** One test of a posted CCR result. */
    public static class Test {
        public final String description;
        public final String value;
        public final String unit;
        public final String time;

        Test(String description, String value, String unit, String time) {
            this.description = description;
            this.value = value;
            this.unit = unit;
            this.time = time;
        }
    }

    private final Map<String, String> profiles;
    /** Each profile's posts, each a list of tests. */
    private final Map<String, List<List<Test>>> posts = new LinkedHashMap<>();

    public HealthServer(Map<String, String> profiles) {
        this.profiles = profiles;
        for (String id : profiles.keySet()) {
            posts.put(id, new ArrayList<List<Test>>());
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> profiles = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] profile = args[i].split("=", 2);
            profiles.put(profile[0], profile[1]);
        }
        HealthServer stub = new HealthServer(profiles);
        stub.start(Integer.parseInt(args[0]));
        System.out.println("Health feeds on http://127.0.0.1:" + stub.getPort());
    }

    public synchronized List<List<Test>> posts(String profileId) {
        return new ArrayList<>(posts.get(profileId));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            String path = exchange.getRequestURI().getPath();
            if (token == null || !token.startsWith("GoogleLogin auth=")) {
                reply(exchange, 401, "");
            } else if ("GET".equals(exchange.getRequestMethod()) && path.endsWith("/profile/list")) {
                StringBuilder feed = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed xmlns='http://www.w3.org/2005/Atom'>");
                for (Map.Entry<String, String> profile : profiles.entrySet()) {
                    feed.append("<entry><title type='text'>").append(escape(profile.getValue()))
                            .append("</title><content type='text'>").append(profile.getKey()).append("</content></entry>");
                }
                reply(exchange, 200, feed.append("</feed>").toString());
            } else if ("POST".equals(exchange.getRequestMethod()) && path.contains("/register/ui/")) {
                String profile = path.substring(path.lastIndexOf('/') + 1);
                String entry = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                if (!profiles.containsKey(profile)) {
                    reply(exchange, 404, "");
                    return;
                }
                try {
                    store(profile, entry);
                } catch (Exception e) {
                    reply(exchange, 400, escape(String.valueOf(e.getMessage())));
                    return;
                }
                reply(exchange, 201, entry);
            } else {
                reply(exchange, 404, "");
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized void store(String profile, String entry) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(entry)));
        List<Test> tests = new ArrayList<>();
        NodeList found = document.getElementsByTagName("Test");
        for (int i = 0; i < found.getLength(); i++) {
            Element test = (Element) found.item(i);
            tests.add(new Test(text(test, "Description"), text(test, "Value"), text(test, "Unit"), text(test, "ExactDateTime")));
        }
        posts.get(profile).add(tests);
    }

    private static String text(Element parent, String name) {
        NodeList found = parent.getElementsByTagName(name);
        return found.getLength() == 0 ? null : found.item(0).getTextContent().trim();
    }


    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, "application/atom+xml; charset=UTF-8", body);
    }
}
