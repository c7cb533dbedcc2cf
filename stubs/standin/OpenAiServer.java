/*
 * Stand-in for ChatGPT sign-in at auth.openai.com and the vision model at api.openai.com
 * (ViewerAiOAuth, ViewerAiBrowser, ViewerAiAccount, MotionVisionProtocol), part of
 * OutsideServers. Sign-in: one test user; the authorize page signs them in and redirects to the
 * app's loopback redirect_uri with a code, which the token endpoint exchanges (S256 PKCE checked)
 * for tokens with the scopes asked and an RS256 id_token signed with a key made at start and
 * published as JWKS; refresh and revocation work on the tokens it gave.
 * Vision: /v1/models lists one image model; /v1/responses answers in the camery_motion_v1 schema
 * as a server-sent event stream. Its rule: the photo is made grey and downscaled to 96 px across;
 * pixels darker than the picture's mean by more than a quarter of its spread form blobs (joined
 * with their four neighbours); each blob at least 2 % of the picture tall enough to be upright
 * (height over 1.5 times its width) is a person, boxed by its edges. With people the scene is
 * "subjects", with none "irrelevant".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class OpenAiServer {
    static final String ISSUER = "https://auth.openai.com", USER = "user-standin-1",
            EMAIL = "test.user@example.com", MODEL = "standin-vision-1";
    private final KeyPair key;
    private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> refresh = new ConcurrentHashMap<>();
    /** Access tokens and the client each was given to. */
    private final Map<String, String> access = new ConcurrentHashMap<>();

    OpenAiServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
    }

    private static String base64(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes[0] == 0) bytes = java.util.Arrays.copyOfRange(bytes, 1, bytes.length);
        return base64(bytes);
    }

    // Sign-in ------------------------------------------------------------------------------------

    void auth(HttpExchange exchange, String path) throws Exception {
        Map<String, String> query = OutsideServers.query(exchange);
        switch (path) {
            case "/.well-known/openid-configuration":
                OutsideServers.json(exchange, 200, new JSONObject().put("issuer", ISSUER)
                        .put("authorization_endpoint", ISSUER + "/api/accounts/authorize")
                        .put("token_endpoint", ISSUER + "/api/accounts/oauth/token")
                        .put("jwks_uri", ISSUER + "/.well-known/jwks.json")
                        .put("revocation_endpoint", ISSUER + "/api/accounts/oauth/revoke"));
                break;
            case "/.well-known/jwks.json":
                RSAPublicKey pub = (RSAPublicKey) key.getPublic();
                OutsideServers.json(exchange, 200, new JSONObject().put("keys", new JSONArray().put(new JSONObject()
                        .put("kty", "RSA").put("kid", "standin-1").put("use", "sig").put("alg", "RS256")
                        .put("n", unsigned(pub.getModulus())).put("e", unsigned(pub.getPublicExponent())))));
                break;
            case "/api/accounts/authorize":
                authorize(exchange, query, false);
                break;
            case "/api/accounts/authorize/continue":
                authorize(exchange, query, true);
                break;
            case "/api/accounts/oauth/token":
                token(exchange, OutsideServers.form(new String(OutsideServers.body(exchange), StandardCharsets.UTF_8)));
                break;
            case "/api/accounts/oauth/revoke":
                Map<String, String> form = OutsideServers.form(new String(OutsideServers.body(exchange), StandardCharsets.UTF_8));
                refresh.remove(form.getOrDefault("token", ""));
                access.remove(form.getOrDefault("token", ""));
                OutsideServers.json(exchange, 200, new JSONObject());
                break;
            default:
                OutsideServers.json(exchange, 404, new JSONObject().put("error", "not_found"));
        }
    }

    /** The sign-in page; its "Continue" signs the test user in and returns to the app. */
    private void authorize(HttpExchange exchange, Map<String, String> query, boolean signedIn) throws Exception {
        String redirect = query.getOrDefault("redirect_uri", "");
        if (!redirect.matches("http://127\\.0\\.0\\.1:\\d+/auth/callback") || !"code".equals(query.get("response_type"))
                || !"S256".equals(query.get("code_challenge_method")) || query.getOrDefault("state", "").isEmpty()
                || query.getOrDefault("code_challenge", "").isEmpty() || query.getOrDefault("client_id", "").isEmpty()) {
            OutsideServers.page(exchange, 400, "Sign in", "<p>This sign-in request is not valid.</p>");
            return;
        }
        if (!signedIn) {
            OutsideServers.page(exchange, 200, "Sign in to ChatGPT", "<p>Signed in as " + EMAIL + ".</p><p>Camery"
                    + " asks to use your ChatGPT plan to analyse motion photos (" + query.get("scope") + ").</p>"
                    + "<p><a href=\"/api/accounts/authorize/continue?" + exchange.getRequestURI().getRawQuery()
                    + "\">Continue</a></p>");
            return;
        }
        String client = query.get("client_id");
        // A dynamic client is registered here and named in the redirect.
        if (client.equals("dynamic_agent_client")) client = "app_" + OutsideServers.token(12).replace('-', 'x');
        String code = OutsideServers.token(24);
        codes.put(code, new JSONObject().put("client", client).put("redirect", redirect)
                .put("challenge", query.get("code_challenge")).put("nonce", query.getOrDefault("nonce", ""))
                .put("scope", query.getOrDefault("scope", "openid")));
        exchange.getResponseHeaders().set("Location", redirect + "?code=" + code + "&state="
                + java.net.URLEncoder.encode(query.get("state"), "UTF-8") + "&client_id=" + client);
        OutsideServers.send(exchange, 302, null, new byte[0]);
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws Exception {
        JSONObject grant;
        String nonce = null;
        if ("authorization_code".equals(form.get("grant_type"))) {
            grant = codes.remove(form.getOrDefault("code", ""));
            String challenge = base64(MessageDigest.getInstance("SHA-256")
                    .digest(form.getOrDefault("code_verifier", "").getBytes(StandardCharsets.US_ASCII)));
            if (grant == null || !grant.getString("client").equals(form.get("client_id"))
                    || !grant.getString("redirect").equals(form.get("redirect_uri"))
                    || !grant.getString("challenge").equals(challenge)) {
                OutsideServers.json(exchange, 400, new JSONObject().put("error", "invalid_grant"));
                return;
            }
            nonce = grant.getString("nonce");
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            grant = refresh.remove(form.getOrDefault("refresh_token", ""));
            if (grant == null || !grant.getString("client").equals(form.get("client_id"))) {
                OutsideServers.json(exchange, 400, new JSONObject().put("error", "invalid_grant"));
                return;
            }
        } else {
            OutsideServers.json(exchange, 400, new JSONObject().put("error", "unsupported_grant_type"));
            return;
        }
        String client = grant.getString("client"), accessToken = "at-" + OutsideServers.token(24),
                refreshToken = "rt-" + OutsideServers.token(24);
        access.put(accessToken, client);
        refresh.put(refreshToken, grant);
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", ISSUER).put("aud", client).put("sub", USER)
                .put("email", EMAIL).put("name", "Test User").put("iat", now).put("exp", now + 3600);
        if (nonce != null && !nonce.isEmpty()) claims.put("nonce", nonce);
        OutsideServers.json(exchange, 200, new JSONObject().put("access_token", accessToken)
                .put("token_type", "Bearer").put("expires_in", 3600).put("refresh_token", refreshToken)
                .put("id_token", jwt(claims)).put("scope", grant.getString("scope")));
    }

    private String jwt(JSONObject claims) throws Exception {
        String head = base64(new JSONObject().put("alg", "RS256").put("typ", "JWT").put("kid", "standin-1")
                .toString().getBytes(StandardCharsets.UTF_8));
        String body = base64(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        signature.update((head + "." + body).getBytes(StandardCharsets.US_ASCII));
        return head + "." + body + "." + base64(signature.sign());
    }

    // Vision -------------------------------------------------------------------------------------

    void api(HttpExchange exchange, String path) throws Exception {
        byte[] body = OutsideServers.body(exchange);
        // Any access token the token endpoint issued passes here until it is revoked or the
        // process restarts, even though the token endpoint reports expires_in as 3600. The real
        // API rejects an expired token.
        if (!access.containsKey(OutsideServers.bearer(exchange))) {
            OutsideServers.json(exchange, 401, new JSONObject().put("error", new JSONObject().put("code", "invalid_api_key")));
            return;
        }
        if (path.equals("/v1/models")) {
            OutsideServers.json(exchange, 200, new JSONObject().put("models", new JSONArray().put(new JSONObject()
                    .put("slug", MODEL).put("visibility", "list").put("input_modalities", new JSONArray().put("text").put("image")))));
            return;
        }
        if (!path.equals("/v1/responses")) {
            OutsideServers.json(exchange, 404, new JSONObject().put("error", new JSONObject().put("code", "not_found")));
            return;
        }
        JSONObject request = OutsideServers.object(body);
        String image = "";
        JSONArray input = request.optJSONArray("input");
        JSONArray content = input == null || input.optJSONObject(0) == null ? null : input.getJSONObject(0).optJSONArray("content");
        // Only the content of the first input item is searched, and when it holds several
        // input_image parts, only the last one is read. The real model looks at every image sent
        // to it.
        for (int i = 0; content != null && i < content.length(); i++) {
            if ("input_image".equals(content.getJSONObject(i).optString("type"))) image = content.getJSONObject(i).optString("image_url");
        }
        JSONObject format = request.optJSONObject("text") == null ? null : request.getJSONObject("text").optJSONObject("format");
        // Only a JPEG data URL is decoded in this stub. The real API also takes PNG, WebP and
        // non-animated GIF images, as well as images given by web address.
        BufferedImage photo = !image.startsWith("data:image/jpeg;base64,") ? null
                : ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.substring(23))));
        // Every failed check below answers invalid_image_format, including a wrong model name and
        // a request without stream set. The real API instead reports an unknown model with its own
        // error and answers a non-streaming request with a single JSON response.
        if (!MODEL.equals(request.optString("model")) || !request.optBoolean("stream") || format == null
                || !"camery_motion_v1".equals(format.optString("name")) || photo == null) {
            OutsideServers.json(exchange, 400, new JSONObject().put("error", new JSONObject().put("code", "invalid_image_format")));
            return;
        }
        String answer = look(photo).toString();
        JSONObject response = new JSONObject().put("id", "resp_" + OutsideServers.hex(8)).put("status", "completed")
                .put("error", JSONObject.NULL).put("output", new JSONArray().put(new JSONObject().put("type", "message")
                        .put("role", "assistant").put("status", "completed").put("content", new JSONArray()
                                .put(new JSONObject().put("type", "output_text").put("text", answer)))));
        // The stream carries only two events, response.created and response.completed, with the
        // whole answer in the last one. The real API also sends events such as
        // response.in_progress and response.output_text.delta as the text is produced.
        String stream = "event: response.created\ndata: " + new JSONObject().put("type", "response.created")
                .put("response", new JSONObject().put("status", "in_progress")) + "\n\n"
                + "event: response.completed\ndata: " + new JSONObject().put("type", "response.completed")
                .put("response", response) + "\n\n";
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        byte[] bytes = stream.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The rule stated at the top: dark upright blobs are people. */
    static JSONObject look(BufferedImage photo) throws Exception {
        int width = 96, height = Math.max(1, photo.getHeight() * width / photo.getWidth());
        int[] grey = new int[width * height];
        long sum = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = photo.getRGB(x * photo.getWidth() / width, y * photo.getHeight() / height);
                grey[y * width + x] = ((rgb >> 16 & 255) * 77 + (rgb >> 8 & 255) * 150 + (rgb & 255) * 29) >> 8;
                sum += grey[y * width + x];
            }
        }
        int mean = (int) (sum / grey.length), low = 255, high = 0;
        for (int value : grey) {
            low = Math.min(low, value);
            high = Math.max(high, value);
        }
        int limit = mean - Math.max(8, (high - low) / 4);
        int[] label = new int[grey.length];
        List<int[]> people = new ArrayList<>();
        for (int start = 0; start < grey.length; start++) {
            if (label[start] != 0 || grey[start] >= limit) continue;
            label[start] = 1;
            int count = 0, left = width, top = height, right = 0, bottom = 0;
            List<Integer> queue = new ArrayList<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                int at = queue.remove(queue.size() - 1), x = at % width, y = at / width;
                count++;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
                for (int next : new int[]{x > 0 ? at - 1 : -1, x < width - 1 ? at + 1 : -1, at - width, at + width}) {
                    if (next >= 0 && next < grey.length && label[next] == 0 && grey[next] < limit) {
                        label[next] = 1;
                        queue.add(next);
                    }
                }
            }
            int w = right - left + 1, h = bottom - top + 1;
            if (count * 50 >= grey.length && h > 1.5 * w && people.size() < 8) people.add(new int[]{left, top, right + 1, bottom + 1});
        }
        JSONArray boxes = new JSONArray();
        for (int[] box : people) {
            boxes.put(new JSONObject().put("x1", (double) box[0] / width).put("y1", (double) box[1] / height)
                    .put("x2", (double) box[2] / width).put("y2", (double) box[3] / height));
        }
        // The face, pet and animal counts are always 0 in this stub, and person is the number of
        // blobs kept, capped at 8. The model at api.openai.com judges all of these from the photo.
        return new JSONObject().put("scene", people.isEmpty() ? "irrelevant" : "subjects")
                .put("counts", new JSONObject().put("person", people.size()).put("face", 0).put("pet", 0).put("animal", 0))
                .put("people", boxes);
    }
}
