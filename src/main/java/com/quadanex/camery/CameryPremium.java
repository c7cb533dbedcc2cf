/*
 * Keeps a premium subscription license on the device and decides whether it is valid right now. A
 * per-install HMAC key in the Android keystore produces a bearer token. The token's SHA-256 hex
 * digest is the device id that a stored receipt must match when PremiumProof.verify checks it
 * against the authority string. applyStatus validates a server status object and commits the
 * state, the receipt and a trusted clock snapshot to shared preferences. verified re-reads the
 * receipt, caches the parsed proof per receipt string and rejects it once expired, judged by a
 * clock that cannot be set back before the last snapshot.
 */
package com.quadanex.camery;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.json.JSONObject;

final class CameryPremium {
    /**
     * Preference key for a counter that each successful applyStatus commit raises by one.
     */
    static final String REVISION = "licenseRevision";
    private static CameryPremium instance;
    private static final String KEY_ALIAS = "camery-paypal-install-v1";
    interface InstallToken {
        String get(boolean create) throws Exception;
    }

    private final Context app;
    private final String authority;
    private final InstallToken identity;
    final SharedPreferences preferences;
    private String bearer;
    private String device;
    private PremiumProof lastProof;
    private String lastReceipt;

    CameryPremium(Context context, String authority, InstallToken identity) {
        this.app = context.getApplicationContext();
        this.authority = authority;
        this.identity = identity;
        this.preferences = prefs(context);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("camery_premium_live", Context.MODE_PRIVATE);
    }

    /**
     * Shared instance, rebuilt whenever the caller passes a different application context;
     * synchronized on the class so concurrent callers get the same object.
     */
    static synchronized CameryPremium installed(Context context) {
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new CameryPremium(context,
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAs5GyzwPlVs2TyT+KOwrDsXIO4tTFWM6NzSy4cK0NiqOK14run0Eq++6jJZ5FYB9hyqmHrGTYLne5TFWQMUdqE3TiQAhFXbjpFk1w/0U7jPjD5hQfQTZRGMhWNo88ze1fyYBMpf5mdpJjxNHzjCp41C6SHeUEUp9Du64WfCo8d/CKkyrWPmQwcNMixMK3vQbVPjSWs+hZi6tVJQVB5UocWrVrGXWoxqTO2dzozpqcyb5HYd5qfy7yHeaWgv8VxpH9q1pQzKcH6jxrpjvgJV2rahMQIw0Q9dXY7iBrl/zsYTbJ36q5DFqTJEC8HF9NQdVTclCz/FU8wYMeMbPFAIcu0QIDAQAB",
                    CameryPremium::keystoreToken);
        }
        return instance;
    }

    static boolean active(Context context) {
        return validUntil(context) != 0L;
    }

    static long validUntil(Context context) {
        PremiumProof proof = installed(context).verified();
        // proof.expires is in seconds; it is scaled to milliseconds, and 0 stands for no valid
        // proof.
        return proof == null ? 0L : proof.expires * 1000L;
    }

    static long remainingMillis(Context context) {
        return installed(context).timeRemaining();
    }

    private synchronized long timeRemaining() {
        PremiumProof proof = verified();
        // Measured against effectiveMillis and clamped at zero, so setting the wall clock back
        // does not lengthen the time left.
        return proof == null ? 0L : Math.max(0L, proof.expires * 1000L - effectiveMillis());
    }

    /**
     * The key is generated only when create is true. The token is an HMAC of a fixed label, so one
     * key always yields the same token. Its 32-byte output encodes to 43 unpadded base64url
     * characters, which is the shape token accepts.
     */
    private static String keystoreToken(boolean create) throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        if (!keys.containsAlias(KEY_ALIAS)) {
            if (!create) throw new IOException("Missing install identity");
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256).setKeySize(256).build());
            generator.generateKey();
        }
        SecretKey key = (SecretKey) keys.getKey(KEY_ALIAS, null);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        byte[] mark = mac.doFinal("Camery/PayPal/device/v1".getBytes(StandardCharsets.US_ASCII));
        return "cp_" + Base64.getUrlEncoder().withoutPadding().encodeToString(mark);
    }

    /**
     * bearer and device are cached after the first success. Any failure, including a malformed
     * token, becomes one IOException and leaves both null, so a later call tries again.
     */
    synchronized String token(boolean create) throws IOException {
        if (bearer == null) {
            try {
                String value = identity.get(create);
                if (!value.matches("cp_[A-Za-z0-9_-]{43}")) throw new IOException();
                byte[] id = MessageDigest.getInstance("SHA-256")
                        .digest(value.getBytes(StandardCharsets.US_ASCII));
                // device is the binding that PremiumProof.verify checks a receipt against.
                device = Core.hex(id);
                bearer = value;
            } catch (Exception error) {
                throw new IOException("Install identity unavailable");
            }
        }
        return bearer;
    }

    // Wall time that never falls behind the last trusted clock plus the elapsed uptime since then.
    private long effectiveMillis() {
        long wall = System.currentTimeMillis();
        // clock is stored in seconds and clockMillis in milliseconds; the larger of the two is the
        // last trusted time.
        long known = Math.max(preferences.getLong("clock", 0) * 1000, preferences.getLong("clockMillis", 0));
        if (known == 0) return wall;
        // Uptime can restart after a reboot and drop below the stored value, so a negative
        // difference is treated as zero. Example: known 1,000,000 ms, 5,000 ms elapsed, wall
        // 900,000 ms gives 1,005,000 ms.
        long elapsed = SystemClock.elapsedRealtime() - preferences.getLong("elapsed", 0);
        return Math.max(wall, known + Math.max(0L, elapsed));
    }

    synchronized PremiumProof verified() {
        String value = preferences.getString("receipt", null);
        if (value == null) return null;
        // The receipt is verified again only when its string has changed.
        if (!value.equals(lastReceipt)) {
            try {
                token(false);
                lastProof = PremiumProof.verify(value, device, authority);
            } catch (IOException error) {
                lastProof = null;
            }
            // If the identity could not be loaded, lastReceipt is left unchanged so the next call
            // retries verification.
            if (bearer != null) lastReceipt = value;
        }
        if (lastProof == null) return null;
        long now = effectiveMillis();
        long seconds = now / 1000;
        // A proof is rejected if it is not valid at the effective time, or if the wall clock reads
        // more than 300 seconds before the saved snapshot.
        if (!lastProof.validAt(seconds)
                || System.currentTimeMillis() / 1000 + 300 < preferences.getLong("clock", 0)) {
            return null;
        }
        // The snapshot is refreshed at most once every 21,600 seconds (six hours), which keeps
        // preference writes rare.
        if (seconds - preferences.getLong("clock", 0) >= 6 * 3600) {
            preferences.edit()
                    .putLong("clock", seconds)
                    .putLong("clockMillis", now)
                    .putLong("elapsed", SystemClock.elapsedRealtime())
                    .apply();
        }
        return lastProof;
    }

    /**
     * The environment must be "live", except in the awaiting state when the field is absent. Only
     * "premium" may carry a license; each other accepted state needs license to be null.
     */
    synchronized void applyStatus(JSONObject value) throws IOException {
        String state = value.optString("state");
        boolean awaiting = "awaiting_google".equals(state);
        if ((!awaiting || value.has("environment"))
                && !"live".equals(value.opt("environment"))) {
            throw new IOException("Unexpected payment environment");
        }
        PremiumProof proof = null;
        String receipt = null;
        if ("premium".equals(state)) {
            token(false);
            if (!(value.opt("license") instanceof String)) {
                throw new IOException("Missing license");
            }
            receipt = value.optString("license");
            proof = PremiumProof.verify(receipt, device, authority);
            // Validity is checked before anything is written, so a rejected license leaves the
            // stored state untouched.
            if (!proof.validAt(effectiveMillis() / 1000)) {
                throw new IOException("Inactive license");
            }
        } else if (!(awaiting || "free".equals(state) || "pending_payment".equals(state))
                || !value.isNull("license")) {
            throw new IOException("Unexpected payment state");
        }
        long wall = System.currentTimeMillis();
        SharedPreferences.Editor edit = preferences.edit()
                .putString("state", state)
                .putLong(REVISION, preferences.getLong(REVISION, 0) + 1);
        if (proof == null) {
            edit.remove("receipt").remove("renewing");
        } else {
            // The snapshot is never set earlier than the license's issue time, even when the wall
            // clock is behind it.
            long now = Math.max(proof.issued * 1000L, wall);
            edit.putString("receipt", receipt)
                    .putLong("clock", now / 1000)
                    .putLong("clockMillis", now)
                    .putLong("elapsed", SystemClock.elapsedRealtime())
                    .putBoolean("renewing", value.optBoolean("renewing"));
        }
        if (proof != null) edit.remove("waitingUntil");
        // commit is synchronous, so a failed write is reported and the in-memory cache is updated
        // only after the save succeeds.
        if (!edit.commit()) throw new IOException("Cannot save subscription state");
        lastReceipt = receipt;
        lastProof = proof;
    }
}
