/*
 * Builds an OAuth authorization-code login with PKCE against a fixed issuer, checks what comes
 * back, and makes HTTP calls with the resulting bearer token. authorize turns stored account data
 * and fresh values from random (state, nonce, verifier) into the browser URL. verify checks a
 * returned ID token against a JWKS, and token merges a token response into a copy of the stored
 * account object. Requests go through open, which uses the shared replaceable connections factory
 * and accepts only HTTPS on two fixed hosts. json sends the request, reads the reply, and turns
 * any non-200 reply into a Problem carrying an issue key, the server's error code and the HTTP
 * status.
 */
package com.quadanex.camery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ViewerAiOAuth {
    static final String ISSUER = "https://auth.openai.com";
    static final String DISCOVERY = ISSUER + "/.well-known/openid-configuration";
    static final String TOKEN = ISSUER + "/api/accounts/oauth/token";
    static final String USAGE = "https://chatgpt.com/settings/usage";
    static final String RESOURCE = "https://api.openai.com/v1";
    static final String DYNAMIC = "dynamic_agent_client";
    static final String SCOPES = "openid profile email offline_access resource.invoke chatgpt.tokens.use.direct";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Decoder URL_DECODER = Base64.getUrlDecoder();
    /**
     * open creates every connection through this static factory, so replacing it changes how all
     * later connections are made.
     */
    static Connections connections = url -> (HttpURLConnection) url.openConnection();

    /**
     * issue is a short key such as "identity", "provider", "quota" or "plan"; oauth is the
     * server's sanitized error code or empty; status is the HTTP status, or 0 when the failure did
     * not come from an HTTP reply.
     */
    static final class Problem extends IOException {
        final String issue, oauth; final int status;
        Problem(String value) { this(value, "", 0); }
        Problem(String value, String error, int code) { super(value); issue = value; oauth = error; status = code; }
    }

    interface Connections { HttpURLConnection open(URL url) throws IOException; }
    private ViewerAiOAuth() {}

    /**
     * Encodes 32 random bytes as unpadded base64url, giving 43 characters, which is a valid length
     * for a PKCE verifier and also serves as state or nonce.
     */
    static String random() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Computes the S256 PKCE challenge. The 32-byte SHA-256 digest of the verifier's ASCII bytes
     * becomes 43 unpadded base64url characters. A missing digest algorithm is reported as
     * Problem("identity").
     */
    static String challenge(String verifier) throws IOException {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException error) { throw new Problem("identity"); }
    }

    /**
     * Compares in constant time over UTF-8 bytes, so the time taken does not reveal how many
     * leading characters matched; null on either side is false.
     */
    static boolean equal(String left, String right) {
        return left != null && right != null && MessageDigest.isEqual(
                left.getBytes(StandardCharsets.UTF_8), right.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The granted scope string is split on whitespace, and both sharing scopes must appear as
     * whole words. An empty string splits to one empty entry and yields false.
     */
    static boolean sharing(String granted) {
        List<String> values = Arrays.asList(granted.trim().split("\\s+"));
        return values.contains("resource.invoke") && values.contains("chatgpt.tokens.use.direct");
    }

    /**
     * Gives "" for a null object, a missing key or a non-string value (a number, for example), so
     * callers test isEmpty instead of null.
     */
    static String string(JSONObject object, String name) {
        Object value = object == null ? null : object.opt(name);
        return value instanceof String ? (String) value : "";
    }

    /**
     * With no stored client_id the request uses DYNAMIC and a name hint. Otherwise it adds an
     * ID-token hint, a login hint and prompt=consent when askPlan is true. Only the hashed
     * challenge leaves the device; the verifier is kept for the code exchange.
     */
    static String authorize(JSONObject stored, String host, String redirect, String state, String nonce, String verifier)
            throws IOException {
        String clientId = string(stored, "client_id");
        LinkedHashMap<String, String> query = fields("client_id", clientId.isEmpty() ? DYNAMIC : clientId,
                "ext_agent_host_id", host, "response_type", "code", "redirect_uri", redirect, "scope", SCOPES,
                "resource", RESOURCE, "state", state, "nonce", nonce, "code_challenge_method", "S256",
                "code_challenge", challenge(verifier));
        if (clientId.isEmpty()) query.put("agent_name_hint", "Camery");
        else {
            if (!string(stored, "id_token").isEmpty()) query.put("id_token_hint", string(stored, "id_token"));
            if (!string(stored, "email").isEmpty()) query.put("login_hint", string(stored, "email"));
            if (stored.optBoolean("askPlan")) query.put("prompt", "consent");
        }
        return ISSUER + "/api/accounts/authorize?" + form(query);
    }

    /**
     * Reads arguments as key/value pairs in order. An odd count fails on the last key, and a
     * repeated key keeps its first position but takes the later value.
     */
    static LinkedHashMap<String, String> fields(String... values) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (int index = 0; index < values.length; index += 2) result.put(values[index], values[index + 1]);
        return result;
    }

    /**
     * Form-encodes entries in map order with UTF-8, so a space becomes '+' and an empty map gives
     * "".
     */
    static String form(Map<String, String> fields) throws IOException {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (result.length() != 0) result.append('&');
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    static JSONObject verify(String jwt, JSONObject jwks, String clientId, String expectedNonce, long now)
            throws IOException {
        try {
            // Caps the token size before any decoding work.
            if (jwt.length() > 65536) throw new Problem("identity");
            // The limit of -1 keeps trailing empty segments, so "a.b." yields three parts and then
            // fails signature verification instead of being miscounted.
            String[] parts = jwt.split("\\.", -1);
            if (parts.length != 3) throw new Problem("identity");
            JSONObject header = new JSONObject(new String(URL_DECODER.decode(parts[0]), StandardCharsets.UTF_8));
            // Only RS256 is accepted, and any header listing critical extensions is refused.
            if (!"RS256".equals(header.opt("alg")) || header.has("crit")) throw new Problem("identity");
            String keyId = string(header, "kid"); JSONArray keys = jwks.getJSONArray("keys");
            PublicKey key = null;
            // A key is used only when the header has a kid and the entry matches it with kty RSA;
            // use and alg may be absent but must otherwise be sig and RS256.
            for (int index = 0; !keyId.isEmpty() && index < keys.length(); index += 1) {
                JSONObject item = keys.getJSONObject(index);
                if (!keyId.equals(item.opt("kid")) || !"RSA".equals(item.opt("kty"))
                        || !"sig".equals(item.optString("use", "sig")) || !"RS256".equals(item.optString("alg", "RS256"))) continue;
                BigInteger modulus = new BigInteger(1, URL_DECODER.decode(item.getString("n")));
                BigInteger exponent = new BigInteger(1, URL_DECODER.decode(item.getString("e")));
                // Bounds the key: modulus of 2048 to 8192 bits, exponent odd, at least 3 and at
                // most 32 bits; for example e=65537 passes. The first matching entry decides, and
                // a bad one throws instead of falling through to the next.
                if (modulus.bitLength() < 2048 || modulus.bitLength() > 8192 || exponent.bitLength() > 32
                        || !exponent.testBit(0) || exponent.intValue() < 3) throw new Problem("identity");
                key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
                break;
            }
            if (key == null) throw new Problem("identity");
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            // The signature covers the received base64url header and payload text exactly as sent,
            // not a re-encoding.
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(URL_DECODER.decode(parts[2]))) throw new Problem("identity");
            JSONObject claims = new JSONObject(new String(URL_DECODER.decode(parts[1]), StandardCharsets.UTF_8));
            // aud may be a string or an array. An array with more than one entry also needs azp
            // equal to the client id.
            boolean audience = clientId.equals(claims.opt("aud")); JSONArray values = claims.optJSONArray("aud");
            if (values != null) {
                for (int index = 0; index < values.length(); index += 1) audience |= clientId.equals(values.opt(index));
                if (values.length() > 1 && !clientId.equals(claims.opt("azp"))) audience = false;
            }
            // now is in epoch seconds, like exp. A missing exp counts as 0 and fails. nbf and iat
            // may be up to 60 seconds ahead to allow clock skew, and the nonce is checked only
            // when expectedNonce is non-null.
            if (!ISSUER.equals(claims.opt("iss")) || !audience || (claims.has("azp") && !clientId.equals(claims.opt("azp")))
                    || claims.optLong("exp", 0) <= now || claims.optLong("nbf", 0) > now + 60
                    || claims.optLong("iat", 0) > now + 60 || string(claims, "sub").isEmpty()
                    || expectedNonce != null && !equal(expectedNonce, string(claims, "nonce"))) {
                throw new Problem("identity");
            }
            return claims;
        } catch (Exception error) { throw new Problem("identity"); }
    }

    /**
     * True only for the listed refresh error codes; null or any other code gives false.
     */
    static boolean terminalRefresh(String error) {
        return Arrays.asList("invalid_grant", "invalid_refresh_token", "token_expired", "refresh_token_expired",
                "refresh_token_invalidated", "refresh_token_reused").contains(error);
    }

    static JSONObject token(JSONObject current, JSONObject response, boolean refreshResponse) throws IOException {
        try {
            String access = string(response, "access_token");
            // A refresh reply without an access token, whose scope lacks the sharing scopes but
            // which has a well-formed id_token, returns only client_id, id_token and scope,
            // dropping every other stored field.
            if (refreshResponse && !response.has("access_token") && !sharing(string(response, "scope"))
                    && credential(string(response, "id_token"))) {
                JSONObject pending = new JSONObject().put("client_id", current.getString("client_id"));
                return pending.put("id_token", string(response, "id_token")).put("scope", string(response, "scope"));
            }
            // The bound on seconds keeps started + seconds * 1000 from overflowing a long.
            long seconds = response.getLong("expires_in");
            if (!"Bearer".equalsIgnoreCase(response.getString("token_type")) || !credential(access)
                    || seconds <= 0 || seconds > (Long.MAX_VALUE - System.currentTimeMillis()) / 1000) {
                throw new Problem("identity");
            }
            // Round-trips through text to get an independent copy, so current is never modified.
            JSONObject updated = new JSONObject(current.toString());
            // On refresh the old tokens are cleared first, so a value absent from the reply does
            // not survive; for example, a reply without id_token leaves none stored.
            if (refreshResponse) for (String name : new String[]{"access_token", "refresh_token", "id_token", "scope"}) updated.remove(name);
            for (String name : new String[]{"access_token", "refresh_token", "id_token", "scope"}) {
                if (!response.has(name)) continue;
                String value = string(response, name);
                // scope is exempt because it normally contains spaces, which credential rejects.
                if (!name.equals("scope") && !credential(value)) throw new Problem("identity");
                updated.put(name, value);
            }
            long started = System.currentTimeMillis();
            // Stored in epoch milliseconds; for example, expires_in 3600 gives started +
            // 3,600,000.
            updated.put("expires_at", started + seconds * 1000);
            // Refresh tokens are treated as valid for 30 days.
            if (response.has("refresh_token")) updated.put("refresh_expires_at", started + 30L * 86_400_000);
            return updated;
        } catch (JSONException error) { throw new Problem("identity"); }
    }
    /**
     * Accepts only non-empty values of up to 65536 characters made of printable ASCII 0x21–0x7e,
     * so there are no spaces or control characters to break an Authorization header.
     */
    private static boolean credential(String value) {
        if (value.isEmpty() || value.length() > 65536) return false;
        for (int index = 0; index < value.length(); index += 1) {
            if (value.charAt(index) <= 0x20 || value.charAt(index) > 0x7e) return false;
        }
        return true;
    }

    /**
     * Returns the first listed model with a well-formed slug whose input_modalities includes
     * "image". Only when that field is entirely absent does it fall back to the fixed slug list;
     * throws Problem("models") if nothing qualifies.
     */
    static String vision(JSONObject response) throws IOException {
        JSONArray models = response.optJSONArray("models"); if (models == null) throw new Problem("models");
        for (int index = 0; index < models.length(); index += 1) {
            JSONObject item = models.optJSONObject(index); String slug = string(item, "slug");
            if (item == null || !"list".equals(item.opt("visibility")) || !slug.matches("[A-Za-z0-9._:/-]{1,160}")) continue;
            JSONArray modes = item.optJSONArray("input_modalities");
            if (modes != null) {
                for (int mode = 0; mode < modes.length(); mode += 1) if ("image".equals(modes.opt(mode))) return slug;
            } else if (!item.has("input_modalities") && Arrays.asList(
                    "gpt-6.2-sol", "gpt-6.2-astra", "gpt-6.1-sol", "gpt-6-luna", "gpt-6-sol").contains(slug)) return slug;
        }
        throw new Problem("models");
    }

    /**
     * Requests may use only HTTPS to one of the two hosts, with no user info, explicit port,
     * fragment or query. A bearer token is attached only for paths under RESOURCE and only if it
     * passes credential.
     */
    static HttpURLConnection open(String endpoint, String method, String access) throws IOException {
        URL url = new URL(endpoint);
        boolean api = "api.openai.com".equals(url.getHost());
        if (!"https".equals(url.getProtocol()) || !(api || "auth.openai.com".equals(url.getHost()))
                || url.getUserInfo() != null || url.getPort() != -1 || url.getRef() != null || url.getQuery() != null
                || access != null && (!endpoint.startsWith(RESOURCE + "/") || !credential(access))) {
            throw new Problem("identity");
        }
        HttpURLConnection connection = connections.open(url);
        // With redirects off, a 3xx reply reaches json as an error status instead of sending the
        // request, and its token, to another location.
        connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        connection.setConnectTimeout(12000); connection.setReadTimeout(30000); connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", "Camery/0.6 Android");
        connection.setRequestProperty("Accept", endpoint.equals(RESOURCE + "/responses")
                ? "text/event-stream" : "application/json");
        if (access != null) connection.setRequestProperty("Authorization", "Bearer " + access);
        return connection;
    }

    static JSONObject json(String endpoint, String access, Map<String, String> form) throws IOException {
        // A null form means GET; otherwise the form fields are posted as the body.
        HttpURLConnection connection = open(endpoint, form == null ? "GET" : "POST", access);
        try {
            if (form != null) {
                byte[] body = form(form).getBytes(StandardCharsets.UTF_8);
                try {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                } finally { Arrays.fill(body, (byte) 0); }
            }
            int status = connection.getResponseCode();
            if (status == 200) {
                // Success bodies are capped at 1 MiB, and an empty body becomes an empty object.
                String body = read(connection.getInputStream(), 1_048_576);
                if (body.isEmpty()) return new JSONObject();
                try { return new JSONObject(body); } catch (JSONException error) { throw new Problem("provider"); }
            }
            String oauth = ""; String issue = "provider";
            try {
                // The error code is read either from a string "error" field or from the "code"
                // inside an "error" object; any parsing failure leaves it empty.
                JSONObject payload = new JSONObject(read(connection.getErrorStream(), 32768));
                String field = "error";
                if (payload.optJSONObject("error") != null) {
                    payload = payload.optJSONObject("error");
                    field = "code";
                }
                oauth = string(payload, field);
            } catch (Exception ignored) { }
            if (!oauth.matches("[a-zA-Z0-9_.-]{1,100}")) oauth = "";
            // Status mapping: 429 becomes quota or rateLimit by error code, 401 becomes reconnect,
            // 403 becomes plan or ineligible, and any other status stays provider.
            if (status == 429) issue = oauth.equals("subscription_sharing_usage_limit_exceeded") ? "quota" : "rateLimit";
            else if (status == 401) issue = "reconnect"; else if (status == 403) issue = "plan";
            if (status == 403 && oauth.equals("subscription_sharing_user_not_eligible")) issue = "ineligible";
            throw new Problem(issue, oauth, status);
        } finally { connection.disconnect(); }
    }

    /**
     * Looks up key in the issuer's discovery document. A missing key gives "", which fails the
     * prefix check, so only endpoints under ISSUER are returned.
     */
    static String endpoint(String key) throws IOException {
        JSONObject discovery = json(DISCOVERY, null, null);
        String endpoint = string(discovery, key);
        if (!ISSUER.equals(discovery.opt("issuer")) || !endpoint.startsWith(ISSUER + "/")) throw new Problem("identity");
        return endpoint;
    }

    private static String read(InputStream stream, int limit) throws IOException {
        // getErrorStream can return null, which is treated as an empty body.
        if (stream == null) return "";
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // The check runs before writing, so a body of exactly limit bytes is accepted and
                // one byte more throws.
                if (output.size() + read > limit) throw new Problem("provider");
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
    }
}
