// Stand-in server of the app for local runs and tests (not part of the app): a plain stand-in of
// the OIDC sign-in service under /identity (discovery, authorize, token, end session). The user
// is picked by login_hint (a username of server.xml), else the first user; no login page.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

class Identity {
    record Grant(String user, String clientId, String redirectUri, String nonce, String challenge, String challengeMethod, String scope) { }

    record Token(String user, String clientId, String scope, long expires) { }

    private final Data data;
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    final List<Map<String, String>> endSessions = new ArrayList<>();
    volatile long lifetime;

    Identity(Data data) {
        this.data = data;
        this.lifetime = Long.parseLong(data.server.getAttribute("tokenLifetime"));
    }

    private String issuer() {
        return data.base() + "/identity";
    }

    /** The username of a live access token, or null. */
    synchronized String userOf(String accessToken) {
        Token t = accessToken == null ? null : accessTokens.get(accessToken);
        return t == null || t.expires() <= System.currentTimeMillis() ? null : t.user();
    }

    synchronized void expireAccessTokens() {
        accessTokens.replaceAll((k, t) -> new Token(t.user(), t.clientId(), t.scope(), 0));
    }

    void handle(StubServer.Call call, String path) throws Exception {
        switch (path) {
            case "/.well-known/openid-configuration" -> call.send(200, "application/json", "{\"issuer\":" + StubServer.json(issuer())
                    + ",\"authorization_endpoint\":" + StubServer.json(issuer() + "/connect/authorize")
                    + ",\"token_endpoint\":" + StubServer.json(issuer() + "/connect/token")
                    + ",\"end_session_endpoint\":" + StubServer.json(issuer() + "/connect/endsession")
                    + ",\"jwks_uri\":" + StubServer.json(issuer() + "/.well-known/jwks")
                    + ",\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"]"
                    + ",\"id_token_signing_alg_values_supported\":[\"HS256\"]"
                    + ",\"grant_types_supported\":[\"authorization_code\",\"refresh_token\"]"
                    + ",\"token_endpoint_auth_methods_supported\":[\"none\",\"client_secret_post\",\"client_secret_basic\"]"
                    + ",\"code_challenge_methods_supported\":[\"S256\",\"plain\"],\"scopes_supported\":[\"openid\",\"profile\",\"offline_access\"]}");
            // The key set is always empty and ID tokens are signed with HS256 over the tokenSecret
            // of server.xml, so a client can check their signature only with that shared secret.
            case "/.well-known/jwks" -> call.send(200, "application/json", "{\"keys\":[]}");
            case "/connect/authorize" -> authorize(call);
            case "/connect/token" -> token(call);
            case "/connect/endsession" -> endSession(call);
            default -> call.send(404, "text/plain", "not found");
        }
    }

    private static String appendQuery(String uri, String query) {
        return uri + (uri.contains("?") ? "&" : "?") + query;
    }

    private static String enc(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private void authorize(StubServer.Call call) throws Exception {
        String redirect = call.p("redirect_uri");
        if (redirect == null || call.p("client_id") == null) {
            call.send(400, "text/plain", "redirect_uri and client_id are required");
            return;
        }
        String state = call.p("state") == null ? "" : "&state=" + enc(call.p("state"));
        String hint = call.p("login_hint");
        Element user = hint == null || hint.isEmpty() ? data.users().get(0) : data.user(hint);
        if (!"code".equals(call.p("response_type"))) {
            call.redirect(appendQuery(redirect, "error=unsupported_response_type" + state));
        } else if (user == null) {
            call.redirect(appendQuery(redirect, "error=access_denied&error_description=" + enc("unknown user") + state));
        } else {
            String code = Crypto.randomToken();
            synchronized (this) {
                codes.put(code, new Grant(user.getAttribute("username"), call.p("client_id"), redirect, call.p("nonce"),
                        call.p("code_challenge"), call.p("code_challenge_method"), call.p("scope")));
            }
            call.redirect(appendQuery(redirect, "code=" + enc(code) + state));
        }
    }

    private static void error(StubServer.Call call, String error, String description) throws Exception {
        call.send(400, "application/json", "{\"error\":\"" + error + "\",\"error_description\":" + StubServer.json(description) + "}");
    }

    private void token(StubServer.Call call) throws Exception {
        String clientId = call.p("client_id");
        String auth = call.ex.getRequestHeaders().getFirst("Authorization");
        if (clientId == null && auth != null && auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            clientId = StubServer.decode(pair.substring(0, Math.max(0, pair.indexOf(':'))));
        }
        String grantType = String.valueOf(call.p("grant_type"));
        String user;
        String nonce = null;
        String scope;
        String refresh;
        synchronized (this) {
            if (grantType.equals("authorization_code")) {
                Grant g = call.p("code") == null ? null : codes.remove(call.p("code"));
                if (g == null) {
                    error(call, "invalid_grant", "unknown or used code");
                    return;
                }
                // redirect_uri and client_id are compared only when the token request sends them,
                // and any client secret is never checked, whereas OAuth 2.0 requires redirect_uri
                // here whenever the authorization request had one.
                if (call.p("redirect_uri") != null && !call.p("redirect_uri").equals(g.redirectUri())
                        || clientId != null && !clientId.equals(g.clientId()) || !verifierFits(g, call.p("code_verifier"))) {
                    error(call, "invalid_grant", "redirect_uri, client_id or code_verifier does not match");
                    return;
                }
                user = g.user();
                clientId = g.clientId();
                nonce = g.nonce();
                scope = g.scope();
                refresh = Crypto.randomToken();
                // Refresh tokens never expire here (Long.MAX_VALUE); they are dropped only by
                // endSession, and a refresh_token grant hands back the same refresh token.
                refreshTokens.put(refresh, new Token(user, clientId, scope, Long.MAX_VALUE));
            } else if (grantType.equals("refresh_token")) {
                refresh = call.p("refresh_token");
                Token t = refresh == null ? null : refreshTokens.get(refresh);
                if (t == null) {
                    error(call, "invalid_grant", "unknown or revoked refresh token");
                    return;
                }
                user = t.user();
                clientId = t.clientId();
                scope = t.scope();
            } else {
                error(call, "unsupported_grant_type", grantType);
                return;
            }
        }
        Element u = data.user(user);
        long now = System.currentTimeMillis() / 1000;
        String access = Crypto.randomToken();
        synchronized (this) {
            accessTokens.put(access, new Token(user, clientId, scope, (now + lifetime) * 1000));
        }
        String claims = "{\"iss\":" + StubServer.json(issuer()) + ",\"sub\":" + StubServer.json(u.getAttribute("userId"))
                + ",\"aud\":" + StubServer.json(clientId) + ",\"exp\":" + (now + lifetime) + ",\"iat\":" + now
                + (nonce == null ? "" : ",\"nonce\":" + StubServer.json(nonce))
                + ",\"name\":" + StubServer.json(u.getAttribute("displayName")) + ",\"preferred_username\":" + StubServer.json(user) + "}";
        call.send(200, "application/json", "{\"access_token\":" + StubServer.json(access) + ",\"token_type\":\"Bearer\",\"expires_in\":" + lifetime
                + ",\"refresh_token\":" + StubServer.json(refresh) + ",\"id_token\":" + StubServer.json(Crypto.jwt(claims, data.server.getAttribute("tokenSecret")))
                + (scope == null ? "" : ",\"scope\":" + StubServer.json(scope)) + "}");
    }

    private static boolean verifierFits(Grant g, String verifier) throws Exception {
        if (g.challenge() == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        return g.challenge().equals("plain".equals(g.challengeMethod()) ? verifier : Crypto.sha256Base64Url(verifier));
    }

    private void endSession(StubServer.Call call) throws Exception {
        Matcher m = Pattern.compile("\"sub\":\"([^\"]*)\"").matcher(Crypto.jwtClaims(call.p("id_token_hint")));
        Element u = m.find() ? data.user("userId", m.group(1)) : null;
        synchronized (this) {
            endSessions.add(new HashMap<>(call.params));
            if (u != null) {
                String user = u.getAttribute("username");
                // Ending a session revokes every access and refresh token of that user, whichever
                // client they were issued to; an id_token_hint that cannot be read revokes nothing
                // but is still recorded in endSessions.
                accessTokens.values().removeIf(t -> t.user().equals(user));
                refreshTokens.values().removeIf(t -> t.user().equals(user));
            }
        }
        String redirect = call.p("post_logout_redirect_uri");
        if (redirect != null) {
            call.redirect(call.p("state") == null ? redirect : appendQuery(redirect, "state=" + enc(call.p("state"))));
        } else {
            call.send(200, "text/html", "<html><body>Signed out.</body></html>");
        }
    }
}
