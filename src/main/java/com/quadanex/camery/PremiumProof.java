/*
 * Checks a signed entitlement token for one license id and turns it into an immutable proof
 * holding its issue, expiry and paid-through times in Unix seconds. verify checks the token's
 * shape and header first, then the RS256 signature with the supplied key, and only then the claims
 * and time bounds. Every failure, whatever its cause, leaves verify as one IOException with a
 * fixed message. validAt then tests a verified proof against a clock reading.
 */
package com.quadanex.camery;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

final class PremiumProof {
    static final String KEY_ID = "camery-live-2026-01";
    static final String ORIGIN = "https://issuer.example";
    static final String AUDIENCE = "com.quadanex.camery";
    /**
     * Thirty days, 2,592,000 seconds; verify accepts an expiry up to this plus 60 seconds after
     * issue.
     */
    static final long MAX_OFFLINE_SECONDS = 30L * 24L * 60L * 60L;
    static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAs5GyzwPlVs2TyT+KOwrDsXIO4tTFWM6NzSy4cK0NiqOK14run0Eq++6jJZ5FYB9hyqmHrGTYLne5TFWQMUdqE3TiQAhFXbjpFk1w/0U7jPjD5hQfQTZRGMhWNo88ze1fyYBMpf5mdpJjxNHzjCp41C6SHeUEUp9Du64WfCo8d/CKkyrWPmQwcNMixMK3vQbVPjSWs+hZi6tVJQVB5UocWrVrGXWoxqTO2dzozpqcyb5HYd5qfy7yHeaWgv8VxpH9q1pQzKcH6jxrpjvgJV2rahMQIw0Q9dXY7iBrl/zsYTbJ36q5DFqTJEC8HF9NQdVTclCz/FU8wYMeMbPFAIcu0QIDAQAB";
    final long issued;
    final long expires;
    final long paidThrough;

    private PremiumProof(long issued, long expires, long paidThrough) {
        this.issued = issued; this.expires = expires; this.paidThrough = paidThrough;
    }

    /**
     * Allows the issue time to be up to 60 seconds after the given clock to absorb skew, while
     * expiry is exclusive; with issued 1000, unix 940 passes and unix 939 fails.
     */
    boolean validAt(long unix) { return issued <= unix + 60L && unix < expires; }

    static PremiumProof verify(String token, String licenseId, String reviewedPublicKey) throws IOException {
        try {
            // The license id must be exactly 64 lowercase hex characters; the split limit of -1
            // keeps empty trailing segments, so "a.b." gives three parts and the empty one fails
            // the pattern below.
            if (token == null || token.length() > 16000 || licenseId == null || !licenseId.matches("[a-f0-9]{64}")) throw new IOException();
            String[] parts = token.split("\\.", -1);
            if (parts.length != 3) throw new IOException();
            // Every segment must be non-empty unpadded base64url text.
            for (String part : parts) if (!part.matches("[A-Za-z0-9_-]+")) throw new IOException();
            JSONObject header = json(parts[0]);
            // The header must name RS256, JWT and the expected key id, and any crit or b64 entry
            // rejects the token.
            if (!"RS256".equals(header.opt("alg")) || !"JWT".equals(header.opt("typ")) ||
                    !KEY_ID.equals(header.opt("kid")) || header.has("crit") || header.has("b64")) throw new IOException();
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(reviewedPublicKey)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            // The signature covers the ASCII bytes of the header and payload segments exactly as
            // received, not re-encoded JSON.
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!verifier.verify(decode(parts[2]))) throw new IOException();
            // Claims are read only after the signature has matched.
            JSONObject claims = json(parts[1]);
            if (!ORIGIN.equals(claims.opt("iss")) || !AUDIENCE.equals(claims.opt("aud")) ||
                    !"live".equals(claims.opt("environment")) || !"premium".equals(claims.opt("tier")) ||
                    !licenseId.equals(claims.opt("device")) || !claims.getString("account").matches("[a-f0-9]{64}"))
                throw new IOException();
            long issued = seconds(claims, "iat"), expires = seconds(claims, "exp"), paidThrough = seconds(claims, "paidThrough");
            // With iat 1,000 the largest accepted exp is 2,593,060; paidThrough may not fall
            // before exp.
            if (expires <= issued || expires - issued > MAX_OFFLINE_SECONDS + 60L || paidThrough < expires) throw new IOException();
            return new PremiumProof(issued, expires, paidThrough);
        } catch (Exception ignored) {
            throw new IOException("Invalid Camery entitlement");
        }
    }

    private static JSONObject json(String segment) throws Exception {
        return new JSONObject(new String(decode(segment), StandardCharsets.UTF_8));
    }

    private static byte[] decode(String segment) throws IOException {
        byte[] bytes = Base64.getUrlDecoder().decode(segment);
        // Re-encoding and comparing rejects segments that are not in canonical form, such as ones
        // carrying padding.
        if (!Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).equals(segment)) throw new IOException();
        return bytes;
    }

    private static long seconds(JSONObject claims, String name) throws Exception {
        Object value = claims.get(name);
        // Only integral JSON values pass; decimals, strings and any other number type are
        // rejected.
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new IOException();
        long number = ((Number) value).longValue();
        // Upper bound keeps a later conversion to milliseconds from overflowing
        if (number <= 0L || number > 9223372036854775L) throw new IOException();
        return number;
    }
}
