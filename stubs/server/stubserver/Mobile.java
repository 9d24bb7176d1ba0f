// Stand-in server of the app for local runs and tests (not part of the app): the ACTIONMOBILE CGI
// at /cgi/mobile. LOGINCHECK opens a session; each encrypted command (ARGUMENTS=-A...) names its
// session and is answered from the user's data files; the mailboxes are kept in memory.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

class Mobile {
    private final Data data;
    private final Identity identity;
    /** session id to username */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** username to mailbox, as GETMESSAGES fields */
    private final Map<String, List<Map<String, String>>> mailboxes = new LinkedHashMap<>();
    private long nextMessageId = 1;

    Mobile(Data data, Identity identity) throws Exception {
        this.data = data;
        this.identity = identity;
        for (Element user : Data.children(data.read("messages.xml"))) {
            List<Map<String, String>> box = mailbox(user.getAttribute("name"));
            for (Element m : Data.children(user)) {
                Map<String, String> f = Data.fields(m);
                box.add(f);
                nextMessageId = Math.max(nextMessageId, Long.parseLong(f.get("messageID")) + 1);
            }
        }
    }

    private List<Map<String, String>> mailbox(String user) {
        return mailboxes.computeIfAbsent(user, k -> new ArrayList<>());
    }

    /** A copy of a user's mailbox as GETMESSAGES serves it. */
    synchronized List<Map<String, String>> copyOfMailbox(String user) {
        List<Map<String, String>> copy = new ArrayList<>();
        mailbox(user).forEach(m -> copy.add(new LinkedHashMap<>(m)));
        return copy;
    }

    void handle(StubServer.Call call) throws Exception {
        String program = String.valueOf(call.p("PRGNAME"));
        switch (program) {
            case "LOGINCHECK" -> login(call);
            case "STARTPAGE_DISPATCH" -> call.send(200, "text/html", "<html><head><title>TordaTro</title></head><body>Start page</body></html>");
            case "ACTIONMOBILE" -> command(call);
            default -> call.send(400, "text/plain", "unknown PRGNAME " + program);
        }
    }

    private void login(StubServer.Call call) throws Exception {
        String appName = call.p("APPNAME") == null ? "TordaTro" : call.p("APPNAME");
        Element user;
        if (call.p("access_token") != null) {
            user = data.user(identity.userOf(call.p("access_token")));
        } else {
            user = data.user(call.p("usrname"));
            String pass = call.p("pass") == null ? null
                    : Crypto.decryptPassword(call.p("pass"), data.server.getAttribute("package") + "|" + call.p("usrname"));
            if (user != null && !user.getAttribute("password").equals(pass)) {
                user = null;
            }
        }
        if (user == null) {
            call.header("Refresh", "0; URL=" + data.base() + "/cgi/mobile?APPNAME=" + appName + "&PRGNAME=EXTERNALPAGES&ARGUMENTS=-Aloginfailed");
            call.send(200, "text/html", "<html><body>Login failed.</body></html>");
            return;
        }
        String session = Crypto.sessionId();
        sessions.put(session, user.getAttribute("username"));
        call.header("Refresh", "0; URL=/cgi/mobile?APPNAME=" + appName + "&PRGNAME=STARTPAGE_DISPATCH&ARGUMENTS=-N" + session + ",-N000019,");
        call.send(200, "text/html", "<html><body>Login successful.</body></html>");
    }

    private void command(StubServer.Call call) throws Exception {
        String arguments = String.valueOf(call.p("ARGUMENTS"));
        String outer = arguments.startsWith("-A") ? Crypto.decryptArguments(arguments.substring(2),
                data.server.getAttribute("apikey"), data.server.getAttribute("placeholderKey")) : null;
        int comma = outer == null ? -1 : outer.indexOf(',');
        if (comma < 0 || !Crypto.md5Hex(outer.substring(comma + 1)).equalsIgnoreCase(outer.substring(0, comma))) {
            call.send(400, "text/plain", "ARGUMENTS cannot be decrypted or fail their MD5 check");
            return;
        }
        String[] f = outer.split(",", -1);
        if (f.length < 4) {
            call.send(400, "text/plain", "too few fields in ARGUMENTS");
            return;
        }
        String cmd = f[1];
        String[] args = Arrays.copyOfRange(f, 4, f.length);
        String username = sessions.get(f[2]);
        Element user = data.user(username);
        if (user == null) {
            call.send(200, "text/html", "<html><head><title>Session ended</title></head><body>"
                    + "<a href=\"/timeout.htm\">Your session has timed out. Please sign in again.</a></body></html>");
            return;
        }
        if (user.getAttribute("passwordChange").equals("true") && !cmd.equals("GETPERSONTYPE")) {
            call.send(200, "text/html", "<html><head><title>Password</title></head><body>"
                    + "<a href=\"/passwd_change.htm\">Your password must be changed.</a></body></html>");
            return;
        }
        StringBuilder xml = new StringBuilder();
        switch (cmd) {
            case "GETPERSONTYPE" -> xml.append("<mgns1:actortype>").append(user.getAttribute("actorType")).append("</mgns1:actortype>\n");
            case "GETAPPOINTMENTS" -> records(xml, data.group("appointments.xml", "name", username));
            case "GETEVENTS" -> records(xml, byActorType(data.group("events.xml", "name", username), arg(args, 0)));
            case "GETEXAMS" -> records(xml, byActorType(data.group("exams.xml", "name", username), arg(args, 0)));
            case "GETEVENTINFO" -> records(xml, data.group("eventinfo.xml", "id", arg(args, 0)));
            case "GETMATERIAL" -> records(xml, data.group("materials.xml", "type", arg(args, 0), "id", arg(args, 1)));
            case "GETMESSAGES" -> {
                synchronized (this) {
                    for (Map<String, String> m : mailbox(username)) {
                        record(xml, "message", m);
                    }
                }
            }
            case "GETEVENTDOWNLOAD" -> {
                byte[] bytes = materialBytes(arg(args, 0));
                if (bytes == null) {
                    call.send(404, "text/plain", "no file for material " + arg(args, 0));
                    return;
                }
                xml.append("<mgns1:fileBlob>").append(Base64.getEncoder().encodeToString(bytes)).append("</mgns1:fileBlob>\n");
            }
            case "SETMESSAGESTATUS", "DELETEMESSAGE", "REPLYMESSAGE", "SENDMESSAGECOURSE" ->
                    xml.append("<mgns1:statusText>").append(messageCommand(cmd, user, args)).append("</mgns1:statusText>\n");
            default -> {
                call.send(400, "text/plain", "unknown command " + cmd);
                return;
            }
        }
        call.send(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mgns1:Message xmlns:mgns1=\"urn:stand-in:mgns1\">\n"
                + xml + "</mgns1:Message>\n");
    }

    private static String arg(String[] args, int i) {
        return i < args.length ? args[i] : "";
    }

    private static List<Element> byActorType(List<Element> records, String actorType) {
        String prefix = actorType.equals("STD") ? "student" : actorType.equals("DOZ") ? "instructor" : "";
        records.removeIf(e -> !e.getTagName().startsWith(prefix));
        return records;
    }

    private static void records(StringBuilder xml, List<Element> records) {
        for (Element e : records) {
            record(xml, e.getTagName(), Data.fields(e));
        }
    }

    private static void record(StringBuilder xml, String tag, Map<String, String> fields) {
        xml.append("<mgns1:").append(tag).append(">\n");
        fields.forEach((k, v) -> xml.append("  <mgns1:").append(k).append('>').append(escape(v)).append("</mgns1:").append(k).append(">\n"));
        xml.append("</mgns1:").append(tag).append(">\n");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The app's encoding of the comma and the line break in message texts. */
    private static String unescape(String s) {
        return s.replace("&#130;", ",").replace("&#13;&#10;", "\n");
    }

    byte[] materialBytes(String materialId) throws IOException {
        try {
            for (Element object : Data.children(data.read("materials.xml"))) {
                for (Element m : Data.children(object)) {
                    if (!materialId.equals(Data.fields(m).get("materialID"))) {
                        continue;
                    }
                    if (!m.getAttribute("file").isEmpty()) {
                        return Files.readAllBytes(new File(data.dir, m.getAttribute("file")).toPath());
                    }
                    if (!m.getAttribute("generate").isEmpty()) {
                        byte[] bytes = new byte[Integer.parseInt(m.getAttribute("generate"))];
                        new Random(materialId.hashCode()).nextBytes(bytes);
                        return bytes;
                    }
                }
            }
            return null;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private synchronized String messageCommand(String cmd, Element user, String[] args) throws Exception {
        String username = user.getAttribute("username");
        List<Map<String, String>> box = mailbox(username);
        Map<String, String> message = null;
        for (Map<String, String> m : box) {
            if (m.get("messageID").equals(arg(args, 0))) {
                message = m;
            }
        }
        String subject = unescape(arg(args, 1));
        String body = unescape(arg(args, 2));
        switch (cmd) {
            case "SETMESSAGESTATUS" -> {
                if (message == null) {
                    return "Message not found";
                }
                message.put("mailNew", arg(args, 1).equals("true") ? "0" : "1");
            }
            case "DELETEMESSAGE" -> {
                if (message == null) {
                    return "Message not found";
                }
                box.remove(message);
            }
            case "REPLYMESSAGE" -> {
                if (message == null) {
                    return "Message not found";
                }
                boolean inbox = message.get("mailFolder").equalsIgnoreCase("inbox");
                String to = inbox ? message.get("personFrom") : message.get("personTo");
                Element recipient = data.user("displayName", to);
                deliver(user, to, recipient == null ? List.of() : List.of(recipient), subject, body);
            }
            case "SENDMESSAGECOURSE" -> {
                List<Element> participants = new ArrayList<>();
                String courseName = null;
                for (Element other : data.users()) {
                    for (Element e : data.group("events.xml", "name", other.getAttribute("username"))) {
                        Map<String, String> f = Data.fields(e);
                        if (arg(args, 0).equals(f.get("courseDataID"))) {
                            courseName = courseName == null ? f.get("courseName") : courseName;
                            if (other != user && !participants.contains(other)) {
                                participants.add(other);
                            }
                        }
                    }
                }
                if (courseName == null) {
                    return "Course not found";
                }
                deliver(user, courseName, participants, subject, body);
            }
            default -> throw new IllegalArgumentException(cmd);
        }
        return "OK";
    }

    /** Puts a new message into the sender's sent folder and each recipient's inbox. */
    private void deliver(Element sender, String to, List<Element> recipients, String subject, String body) {
        LocalDateTime now = LocalDateTime.now();
        List<String> owners = new ArrayList<>();
        owners.add(sender.getAttribute("username"));
        for (Element r : recipients) {
            owners.add(r.getAttribute("username"));
        }
        for (int i = 0; i < owners.size(); i++) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("messageID", Long.toString(nextMessageId++));
            m.put("mailFolder", i == 0 ? "Sent" : "Inbox");
            m.put("personFrom", sender.getAttribute("displayName"));
            m.put("personTo", to);
            m.put("mailNew", i == 0 ? "0" : "1");
            m.put("mailDate", now.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
            m.put("mailTime", now.format(DateTimeFormatter.ofPattern("HH:mm")));
            m.put("subject", subject);
            m.put("body", body);
            mailbox(owners.get(i)).add(m);
        }
    }
}
