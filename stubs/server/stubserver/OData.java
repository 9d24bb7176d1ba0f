// Stand-in server of the app for local runs and tests (not part of the app): the OData service
// under /odata/ (UserContext, GlobalSettings, HasPermission, GeneratedDocument and its image),
// answering for the user of a live bearer token of the identity stand-in.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

class OData {
    private final Data data;
    private final Identity identity;

    OData(Data data, Identity identity) {
        this.data = data;
        this.identity = identity;
    }

    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    void handle(StubServer.Call call, String path) throws Exception {
        String auth = call.ex.getRequestHeaders().getFirst("Authorization");
        Element user = data.user(identity.userOf(auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null));
        if (user == null) {
            call.header("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            call.send(401, "application/json", "{\"error\":\"invalid_token\"}");
            return;
        }
        String query = StubServer.decode(call.query);
        List<String> values = new ArrayList<>();
        String userId = user.getAttribute("userId");
        Matcher link = Pattern.compile("GeneratedDocument\\((\\d+)L?\\)/DocumentLink").matcher(path);
        if (link.matches()) {
            for (Element d : Data.children(user, "document")) {
                if (d.getAttribute("id").equals(link.group(1))) {
                    call.send(200, "image/png", Crypto.png(d.getAttribute("color")));
                    return;
                }
            }
            call.send(404, "text/plain", "no such document");
            return;
        }
        switch (path) {
            case "UserContext" -> {
                // a user that the administration service does not know has no context
                if (!userId.isEmpty()) {
                    values.add("{\"DisplayName\":" + StubServer.json(user.getAttribute("displayName"))
                            + ",\"LanguageCode\":" + StubServer.json(user.getAttribute("language")) + ",\"UserId\":" + userId + "}");
                }
            }
            case "GlobalSettings" -> {
                String area = find("GlobalSettingsArea eq '([^']*)'", query);
                String name = find("Name eq '([^']*)'", query);
                for (Element s : Data.children(data.server, "setting")) {
                    if ((area == null || area.equals("web")) && (name == null || name.equals(s.getAttribute("name")))) {
                        values.add("{\"Name\":" + StubServer.json(s.getAttribute("name")) + ",\"Value\":" + StubServer.json(s.getAttribute("value"))
                                + ",\"Description\":" + StubServer.json(s.getAttribute("description")) + ",\"GlobalSettingsArea\":\"web\"}");
                    }
                }
            }
            case "HasPermission" -> {
                String right = find("rightName='([^']*)'", query);
                boolean allow = false;
                for (Element p : Data.children(user, "permission")) {
                    allow |= p.getAttribute("right").equals(right) && p.getAttribute("allow").equals("true");
                }
                String source = find("entitySourceName='([^']*)'", query);
                String entity = find("entityName='([^']*)'", query);
                values.add("{\"Key\":" + StubServer.json(userId + ":" + right) + ",\"EntityName\":" + StubServer.json(entity == null ? "" : entity)
                        + ",\"EntitySourceName\":" + StubServer.json(source == null ? "" : source) + ",\"RightName\":" + StubServer.json(right)
                        + ",\"Allow\":" + allow + "}");
            }
            case "GeneratedDocument" -> {
                String target = find("TargetEntityId eq '([^']*)'", query);
                String template = find("DocumentTemplateId eq (\\d+)", query);
                for (Element d : Data.children(user, "document")) {
                    if ((target == null || target.equals(userId)) && (template == null || template.equals(d.getAttribute("template")))) {
                        values.add("{\"ID\":" + d.getAttribute("id") + ",\"TargetEntitySource\":\"Person\",\"TargetEntityId\":" + StubServer.json(userId)
                                + ",\"TargetEntityName\":" + StubServer.json(user.getAttribute("displayName"))
                                + ",\"FileName\":" + StubServer.json("document-" + d.getAttribute("id") + ".png")
                                + ",\"Created\":" + StubServer.json(d.getAttribute("modified")) + ",\"GenerationTaskId\":" + d.getAttribute("id")
                                + ",\"DocumentTemplateId\":" + d.getAttribute("template") + ",\"Modified\":" + StubServer.json(d.getAttribute("modified")) + "}");
                    }
                }
            }
            default -> {
                call.send(404, "application/json", "{\"error\":\"unknown entity set\"}");
                return;
            }
        }
        call.send(200, "application/json", "{\"value\":[" + String.join(",", values) + "]}");
    }
}
