// Stand-in for Naver's sign-in service (a sign-in service is not rebuilt): signs in one fixed account through the OAuth 2.0 pages and answers its profile.
package console;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * /oauth2.0/authorize sends the browser back to redirect_uri with a one-time code and the state;
 * /oauth2.0/token trades the code for an access token; /v1/nid/me answers the account for that
 * token; /nidlogin.logout ends every session.
 */
public class NaverLogin {
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void install(HttpServer server) {
        server.createContext("/oauth2.0/", NaverLogin::handle);
        server.createContext("/v1/nid/", NaverLogin::handle);
        server.createContext("/nidlogin.logout", NaverLogin::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JSONObject answer;
            if (path.equals("/oauth2.0/authorize")) {
                // Naver shows its sign-in page at this step, while this stub signs in at once: it
                // checks neither the redirect_uri against a registered one nor the response_type.
                String code = UUID.randomUUID().toString();
                codes.put(code, query.getOrDefault("client_id", ""));
                exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code
                        + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), "UTF-8"));
                exchange.sendResponseHeaders(302, -1);
                return;
            } else if (path.equals("/oauth2.0/token")) {
                String client = codes.remove(query.getOrDefault("code", ""));
                // Naver also requires the client_secret and grant_type at the token step; this
                // stub reads neither and checks only that the code was issued to the same
                // client_id.
                if (client == null || !client.equals(query.get("client_id"))) {
                    answer = new JSONObject().put("error", "invalid_request").put("error_description", "no such code");
                } else {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    // Naver's access tokens stop working after expires_in seconds, but tokens here
                    // stay valid until the logout page clears them.
                    answer = new JSONObject().put("access_token", token).put("refresh_token", UUID.randomUUID().toString())
                            .put("token_type", "bearer").put("expires_in", "3600");
                }
            } else if (path.equals("/v1/nid/me")) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                // Naver expects the token after "Bearer ", but this stub also accepts the bare
                // token.
                if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                    answer = new JSONObject().put("resultcode", "024").put("message", "Authentication failed");
                } else {
                    answer = new JSONObject().put("resultcode", "00").put("message", "success").put("response", new JSONObject()
                            .put("id", "naver-0001").put("email", "naver.tester@example.com").put("name", "Naver Tester")
                            .put("nickname", "tester").put("gender", "F").put("age", "30-39")
                            .put("profile_image", "https://example.com/naver-tester.png"));
                }
            } else {
                // Any other path under these contexts lands here and drops every client's tokens,
                // whereas Naver's logout ends only that browser's own session.
                tokens.clear();
                byte[] page = "<html><body>Signed out</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                return;
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
