/*
 * Small working replacement of the Walter sync server (outside code that can't be had), for
 * running the app's sync against this machine. It serves recordService, noticeService,
 * treatmentPlanService, expectedRecordService and reminderService over plain HTTP with SOAP 1.1:
 * Basic auth against the accounts it was given, addList stores each entity per account (upsert by
 * uuid), fetchList returns the entities modified at or after lastSyncDate, newest first, and a
 * request it can't read gets a SOAP fault.
 *
 * Run: java -cp target/classes ee.seldedex.walter.stubs.WalterSyncServer PORT USER:PASSWORD...
 */
package ee.seldedex.walter.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WalterSyncServer extends LocalServer {

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String WALTER = "http://impl.api.walter.seldedex.ee/";

    /** An entity as it was sent, with the time it was last modified. */
    public static class Entity {
        public final String xml;
        public final OffsetDateTime modified;

        Entity(String xml, OffsetDateTime modified) {
            this.xml = xml;
            this.modified = modified;
        }
    }

    private final Map<String, String> accounts;
    /** account, then service name, then uuid. */
    private final Map<String, Map<String, Map<String, Entity>>> store = new HashMap<>();

    public WalterSyncServer(Map<String, String> accounts) {
        this.accounts = accounts;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            accounts.put(account[0], account[1]);
        }
        WalterSyncServer stub = new WalterSyncServer(accounts);
        stub.start(Integer.parseInt(args[0]));
        System.out.println("Walter sync server on http://127.0.0.1:" + stub.getPort() + "/WalterAPIws/");
    }

    /** What the account holds of a service, by uuid. */
    public synchronized Map<String, Entity> entities(String account, String service) {
        return new HashMap<>(bucket(account, service));
    }

    private Map<String, Entity> bucket(String account, String service) {
        return store.computeIfAbsent(account, a -> new HashMap<>()).computeIfAbsent(service, s -> new LinkedHashMap<>());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String account = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
            if (account == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Walter\"");
                reply(exchange, 401, "");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String service = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String answer;
            try {
                answer = answer(account, service, body);
            } catch (Exception e) {
                reply(exchange, 500, envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                        + escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>"));
                return;
            }
            reply(exchange, 200, envelope(answer));
        } finally {
            exchange.close();
        }
    }

    private String authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        boolean known = credentials.length == 2 && credentials[1].equals(accounts.get(credentials[0]));
        return known ? credentials[0] : null;
    }

    private synchronized String answer(String account, String service, byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        Element soapBody = (Element) request.getElementsByTagNameNS(SOAP, "Body").item(0);
        Element call = soapBody == null ? null : firstElement(soapBody.getFirstChild());
        if (call == null || !WALTER.equals(call.getNamespaceURI())) {
            throw new IllegalArgumentException("No walter call in the body.");
        }
        Map<String, Entity> entities = bucket(account, service);
        if ("addList".equals(call.getLocalName())) {
            int added = 0;
            for (Element e = firstElement(call.getFirstChild()); e != null; e = firstElement(e.getNextSibling())) {
                if (e.getLocalName().equals("who") || e.getLocalName().equals("whose")) {
                    continue;
                }
                String uuid = text(e, "uuid");
                if (uuid == null) {
                    throw new IllegalArgumentException(e.getLocalName() + " has no uuid.");
                }
                String modified = text(e, "modified");
                entities.put(uuid, new Entity(xml(e), modified == null ? OffsetDateTime.now() : OffsetDateTime.parse(modified)));
                added++;
            }
            return "<walter:addListResponse xmlns:walter=\"" + WALTER + "\"><return>" + added + "</return></walter:addListResponse>";
        }
        if ("fetchList".equals(call.getLocalName())) {
            OffsetDateTime since = OffsetDateTime.parse(text(call, "lastSyncDate"));
            List<Entity> changed = new ArrayList<>();
            for (Entity entity : entities.values()) {
                if (!entity.modified.isBefore(since)) {
                    changed.add(entity);
                }
            }
            changed.sort(Comparator.comparing((Entity entity) -> entity.modified).reversed());
            StringBuilder answer = new StringBuilder("<walter:fetchListResponse xmlns:walter=\"" + WALTER + "\">");
            for (Entity entity : changed) {
                answer.append(entity.xml);
            }
            return answer.append("</walter:fetchListResponse>").toString();
        }
        throw new IllegalArgumentException("Unknown call " + call.getLocalName() + ".");
    }

    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    /** The text of parent's child element of that name. */
    private static String text(Element parent, String name) {
        for (Element e = firstElement(parent.getFirstChild()); e != null; e = firstElement(e.getNextSibling())) {
            if (name.equals(e.getLocalName())) {
                return e.getTextContent().trim();
            }
        }
        return null;
    }

    private static String xml(Element element) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(out));
        return out.toString();
    }


    private static String envelope(String body) {
        return "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, "text/xml;charset=UTF-8", body);
    }
}
