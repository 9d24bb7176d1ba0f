// Stand-in server of the app for local runs and tests (not part of the app): reads the data
// files of stubs/data. {base} becomes https://localhost:<port> and {today+N} or
// {today+N:pattern} a date N days from today (default pattern yyyy-MM-dd), when served.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class Data {
    private static final Pattern TODAY = Pattern.compile("\\{today([+-]\\d+)?(?::([^}]*))?\\}");

    final File dir;
    final Element server;
    private final IntSupplier port;

    Data(File dir, IntSupplier port) throws Exception {
        this.dir = dir;
        this.port = port;
        this.server = read("server.xml");
    }

    String base() {
        return "https://localhost:" + port.getAsInt();
    }

    String resolve(String text) {
        Matcher m = TODAY.matcher(text.replace("{base}", base()));
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            LocalDate day = LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", "")));
            String pattern = m.group(2) == null ? "yyyy-MM-dd" : m.group(2);
            m.appendReplacement(sb, Matcher.quoteReplacement(day.format(DateTimeFormatter.ofPattern(pattern, Locale.US))));
        }
        return m.appendTail(sb).toString();
    }

    /** The root element of a data file, after {base} and {today} are resolved. */
    Element read(String file) throws Exception {
        String text = resolve(Files.readString(new File(dir, file).toPath()));
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /** The records inside those top-level elements of a file whose attributes have the given values (name, value, name, value...). */
    List<Element> group(String file, String... attributes) throws Exception {
        List<Element> out = new ArrayList<>();
        for (Element g : children(read(file))) {
            boolean match = true;
            for (int i = 0; i < attributes.length; i += 2) {
                match &= g.getAttribute(attributes[i]).equals(attributes[i + 1]);
            }
            if (match) {
                out.addAll(children(g));
            }
        }
        return out;
    }

    List<Element> users() {
        List<Element> out = new ArrayList<>();
        for (Element e : children(server)) {
            if (e.getTagName().equals("user")) {
                out.add(e);
            }
        }
        return out;
    }

    Element user(String attribute, String value) {
        for (Element u : users()) {
            if (u.getAttribute(attribute).equals(value)) {
                return u;
            }
        }
        return null;
    }

    Element user(String username) {
        return username == null ? null : user("username", username);
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                out.add((Element) n);
            }
        }
        return out;
    }

    static List<Element> children(Element e, String tag) {
        List<Element> out = new ArrayList<>();
        for (Element c : children(e)) {
            if (c.getTagName().equals(tag)) {
                out.add(c);
            }
        }
        return out;
    }

    /** The child elements of a record as field name to trimmed text, in file order. */
    static Map<String, String> fields(Element record) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Element c : children(record)) {
            out.put(c.getTagName(), c.getTextContent().trim());
        }
        return out;
    }
}
