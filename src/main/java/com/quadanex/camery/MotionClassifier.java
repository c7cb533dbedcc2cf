/*
 * Classifies a motion-event JPEG by sending a shrunk copy to a remote vision model and turning the
 * streamed JSON reply into a strictly validated Result of subject counts and normalized person
 * boxes. analyze checks consent through MotionRules and authorization through an Account (by
 * default one delegating to ViewerAiAccount), prepares the photo, uploads the request built by
 * MotionVisionProtocol and parses the reply with classification. Failures it catches become
 * Result.unconfirmed with a short reason code rather than exceptions. A Result then decides
 * notification against a bit mask or a previous signature, builds localized labels and round-trips
 * through JSON, and preview draws its person boxes onto a bitmap copy.
 */
package com.quadanex.camery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MotionClassifier {
    /**
     * Account calls made by analyze: authorized is checked before upload, model and open run
     * together, unauthorized only on a 401 reply, and failure turns an IOException from model or
     * open into a reason code.
     */
    interface Account {
        boolean authorized(Context context);
        String model(Context context) throws IOException;
        HttpURLConnection open(Context context) throws IOException;
        void unauthorized(Context context, HttpURLConnection connection) throws IOException;
        String failure(IOException error);
    }

    /**
     * Largest accepted input photo, 3 MiB (3,145,728 bytes); a bigger photo makes preparePhoto
     * return null, reported as missingPhoto.
     */
    private static final int MAX_INPUT = 3 * 1024 * 1024;
    /**
     * Target longest side in pixels of the uploaded image; also sets the threshold for the
     * power-of-two decode sample size.
     */
    private static final int LONG_EDGE = 960;
    /**
     * Default account that passes each call straight to the matching static method of
     * ViewerAiAccount.
     */
    private static final Account VIEWER = new Account() {
        @Override public boolean authorized(Context context) {
            return ViewerAiAccount.status(context).planEnabled;
        }
        @Override public String model(Context context) throws IOException {
            return ViewerAiAccount.visionModel(context);
        }
        @Override public HttpURLConnection open(Context context) throws IOException {
            return ViewerAiAccount.openResponses(context);
        }
        @Override public void unauthorized(Context context, HttpURLConnection connection) throws IOException {
            ViewerAiAccount.unauthorized(context, connection);
        }
        @Override public String failure(IOException error) {
            return ViewerAiAccount.failureReason(error);
        }
    };

    /**
     * An empty reason marks a confirmed classification; a non-empty reason marks an unconfirmed
     * result whose counts are all zero, whose scene is "uncertain" and whose people array is
     * empty.
     */
    static final class Result {
        private final String scene;
        private final int person;
        private final int face;
        private final int pets;
        private final int animals;
        private final RectF[] people;
        final String reason;

        private Result(String scene, int person, int face, int pets, int animals,
                       RectF[] people, String reason) {
            this.scene = scene;
            this.person = person;
            this.face = face;
            this.pets = pets;
            this.animals = animals;
            this.people = people;
            this.reason = reason;
        }

        /**
         * Reasons outside the list, including null, collapse to "uncertain"; for example
         * unconfirmed("timeout") stores reason "uncertain".
         */
        static Result unconfirmed(String reason) {
            List<String> allowed = Arrays.asList("uncertain", "network", "provider", "rateLimit",
                    "quota", "authorization", "unsupported", "consent", "missingPhoto",
                    "invalidResponse", "refusal", "interrupted");
            return new Result("uncertain", 0, 0, 0, 0, new RectF[0],
                    allowed.contains(reason) ? reason : "uncertain");
        }

        /**
         * Only transient causes are retryable; quota, authorization, consent and the rest are not.
         */
        boolean retryable() {
            return "network".equals(reason) || "provider".equals(reason)
                    || "rateLimit".equals(reason);
        }

        /**
         * The four count categories test for a positive count; any other string is compared with
         * the scene, so has("irrelevant") is true only for an irrelevant scene.
         */
        boolean has(String category) {
            switch (category) {
                case "person":
                    return person > 0;
                case "face":
                    return face > 0;
                case "pet":
                    return pets > 0;
                case "animal":
                    return animals > 0;
                default:
                    return scene.equals(category);
            }
        }

        /**
         * Face is left out of the signature; 2 people, 0 pets and 1 animal give "subjects:2:0:1",
         * and unconfirmed results give "".
         */
        String subjectSignature() {
            if (!reason.isEmpty()) return "";
            if ("irrelevant".equals(scene)) return "irrelevant";
            return "subjects:" + person + ":" + pets + ":" + animals;
        }

        /**
         * A change counts only when the previous value is a well-formed subjects signature with
         * counts 0 to 8; "irrelevant" after "subjects:1:0:0" counts as a change, but the reverse
         * does not.
         */
        boolean subjectsChanged(String previous) {
            String current = subjectSignature();
            return previous != null && previous.matches("subjects:[0-8]:[0-8]:[0-8]")
                    && !current.isEmpty() && !current.equals(previous);
        }

        /**
         * Notifies when the policy asks for change alerts and the subjects changed, or when the
         * policy mask matches a counted category.
         */
        boolean shouldNotify(MotionRules.Policy policy, String previousSignature) {
            return (policy.notifyChanges && subjectsChanged(previousSignature))
                    || shouldNotify(policy.mask);
        }

        /**
         * Looks up the mask stored for this event instead of taking it from a policy.
         */
        boolean shouldNotify(Context context, String eventId) {
            return shouldNotify(MotionRules.mask(context, eventId));
        }

        /**
         * Unconfirmed results always notify. For 1 person and 2 pets, selected is 1 | 4 = 5, so
         * mask 2 gives false and mask 4 gives true.
         */
        boolean shouldNotify(int mask) {
            if (!reason.isEmpty()) return true;
            // Bits: 1 person, 2 face, 4 pet, 8 animal.
            int selected = (person > 0 ? 1 : 0)
                    | (face > 0 ? 2 : 0)
                    | (pets > 0 ? 4 : 0)
                    | (animals > 0 ? 8 : 0);
            return (mask & selected) != 0;
        }

        /**
         * Each text is passed to Core.tr as Spanish, Catalan and English variants.
         */
        String label(Context context) {
            if (!reason.isEmpty()) {
                return Core.tr(context, "Movimiento sin confirmar",
                        "Moviment sense confirmar", "Unconfirmed motion");
            }
            if ("irrelevant".equals(scene)) {
                return Core.tr(context, "Movimiento irrelevante",
                        "Moviment irrellevant", "Irrelevant motion");
            }
            // classification only builds a "subjects" result with at least one person, pet or
            // animal, so this list is not empty; 2 people and 1 pet yield "2 people · Pet" in
            // English.
            List<String> labels = new ArrayList<>();
            if (person > 0) labels.add(person == 1
                    ? Core.tr(context, "Persona", "Persona", "Person")
                    : person + Core.tr(context, " personas", " persones", " people"));
            if (face > 0) labels.add(face == 1
                    ? Core.tr(context, "Cara visible", "Cara visible", "Visible face")
                    : face + Core.tr(context, " caras visibles", " cares visibles", " visible faces"));
            if (pets > 0) labels.add(pets == 1
                    ? Core.tr(context, "Mascota", "Mascota", "Pet")
                    : pets + Core.tr(context, " mascotas", " mascotes", " pets"));
            if (animals > 0) labels.add(animals == 1
                    ? Core.tr(context, "Animal", "Animal", "Animal")
                    : animals + Core.tr(context, " animales", " animals", " animals"));
            return String.join(" · ", labels);
        }

        /**
         * An empty reason gives an empty string; unlisted codes such as provider, invalidResponse,
         * refusal and interrupted share the generic message.
         */
        String reasonLabel(Context context) {
            switch (reason) {
                case "network": return Core.tr(context, "No se pudo conectar con ChatGPT.",
                        "No s’ha pogut connectar amb ChatGPT.",
                        "Could not reach ChatGPT.");
                case "authorization": return Core.tr(context, "Revisa la conexión con ChatGPT.",
                        "Revisa la connexió amb ChatGPT.",
                        "Review your ChatGPT connection.");
                case "quota": return Core.tr(context, "La cuenta ha alcanzado su límite de uso.",
                        "El compte ha assolit el límit d’ús.",
                        "The account reached its usage limit.");
                case "rateLimit": return Core.tr(context, "ChatGPT está limitando las solicitudes.",
                        "ChatGPT està limitant les sol·licituds.",
                        "ChatGPT is limiting requests.");
                case "unsupported": return Core.tr(context, "La cuenta no ofrece un modelo de visión compatible.",
                        "El compte no ofereix cap model de visió compatible.",
                        "The account has no compatible vision model.");
                case "consent": return Core.tr(context, "El análisis está desactivado.",
                        "L’anàlisi està desactivada.", "Analysis is off.");
                case "missingPhoto": return Core.tr(context, "La imagen del evento no está disponible.",
                        "La imatge de l’esdeveniment no està disponible.",
                        "The event image is unavailable.");
                case "uncertain": return Core.tr(context, "La imagen no permite confirmar el aviso.",
                        "La imatge no permet confirmar l’avís.",
                        "The image is inconclusive.");
                case "": return "";
                default: return Core.tr(context, "El análisis no pudo confirmarse.",
                        "No s’ha pogut confirmar l’anàlisi.",
                        "Analysis could not be confirmed.");
            }
        }

        /**
         * Unconfirmed results serialize to a lone reason key; confirmed ones to exactly the three
         * keys that classification demands, so fromJson reads them back.
         */
        JSONObject toJson() {
            try {
                if (!reason.isEmpty()) return new JSONObject().put("reason", reason);
                JSONArray regions = new JSONArray();
                for (RectF region : people) {
                    regions.put(new JSONObject().put("x1", region.left).put("y1", region.top)
                            .put("x2", region.right).put("y2", region.bottom));
                }
                JSONObject counts = new JSONObject().put("person", person).put("face", face)
                        .put("pet", pets).put("animal", animals);
                return new JSONObject().put("scene", scene).put("counts", counts).put("people", regions);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }

        /**
         * A null value goes to classification, which returns an invalidResponse result.
         */
        static Result fromJson(JSONObject value) {
            if (value != null && value.has("reason")) return unconfirmed(value.optString("reason"));
            return classification(value);
        }
    }

    private MotionClassifier() {}

    /**
     * Takes a fresh policy snapshot for the event before analyzing.
     */
    static Result analyze(Context context, String eventId, byte[] photo) {
        return analyze(context, eventId, photo, MotionRules.snapshot(context, eventId));
    }

    /**
     * Uses the default account.
     */
    static Result analyze(Context context, String eventId, byte[] photo, MotionRules.Policy policy) {
        return analyze(context, eventId, photo, policy, VIEWER);
    }

    static Result analyze(Context context, String eventId, byte[] photo,
                          MotionRules.Policy policy, Account account) {
        // Stays null until open succeeds, so the finally block only releases a connection that was
        // opened.
        HttpURLConnection connection = null;
        try {
            // Consent is checked first, so a missing event id or stale policy sends nothing over
            // the network.
            if (eventId == null || eventId.isEmpty() || !MotionRules.current(context, policy))
                    return Result.unconfirmed("consent");
            if (!account.authorized(context)) return Result.unconfirmed("authorization");
            // Null from preparePhoto covers absent, oversized, non-JPEG and undecodable photos
            // alike.
            byte[] image = preparePhoto(photo);
            if (image == null) return Result.unconfirmed("missingPhoto");
            String model;
            try {
                model = account.model(context);
                if (model == null || model.isEmpty()) return Result.unconfirmed("unsupported");
                // Consent is checked again after the model lookup so a policy change in between
                // stops the connection from being opened.
                if (!MotionRules.current(context, policy)) return Result.unconfirmed("consent");
                connection = account.open(context);
            } catch (IOException error) {
                return Result.unconfirmed(account.failure(error));
            }
            // Redirects are not followed, so a 3xx status falls into the non-200 branch and
            // becomes an error reason.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            // Connect times out after 12 seconds and each read after 35 seconds; a timeout
            // surfaces as an IOException below.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(35000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "text/event-stream");
            byte[] request = MotionVisionProtocol.request(model, image)
                    .toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode requires the chunked loop below to write exactly request.length
            // bytes.
            connection.setFixedLengthStreamingMode(request.length);
            // Registration ties the connection to the policy; the finally block releases it with
            // MotionRules.release.
            if (!MotionRules.register(context, policy, connection)) return Result.unconfirmed("consent");
            // Authorization is checked once more just before any bytes are sent.
            if (!account.authorized(context)) return Result.unconfirmed("authorization");
            // Upload in chunks so a revoked consent stops the transfer early.
            try (OutputStream output = connection.getOutputStream()) {
                // Chunks are 32768 bytes; a 100,000-byte request goes out as 32768, 32768, 32768
                // and 1696, with consent checked before each.
                for (int offset = 0; offset < request.length; offset += 32768) {
                    if (!MotionRules.current(context, policy)) return Result.unconfirmed("consent");
                    output.write(request, offset, Math.min(32768, request.length - offset));
                }
            }
            int status = connection.getResponseCode();
            if (status != 200) {
                // MotionVisionProtocol derives the reason code from the status and the error body.
                String reason = MotionVisionProtocol.error(status,
                        MotionVisionProtocol.errorBody(connection.getErrorStream()));
                // The account hears about a 401 only while consent still holds, and its own
                // IOException is ignored so the protocol reason is still returned.
                if (status == 401 && MotionRules.current(context, policy)) {
                    try {
                        account.unauthorized(context, connection);
                    } catch (IOException ignored) {
                    }
                }
                return Result.unconfirmed(reason);
            }
            String type = connection.getContentType();
            // Only the media type before any parameters is compared, ignoring case, so
            // "Text/Event-Stream; charset=utf-8" is accepted.
            if (type == null || !"text/event-stream".equalsIgnoreCase(
                    type.split(";", 2)[0].trim())) {
                return Result.unconfirmed("invalidResponse");
            }
            try (InputStream input = connection.getInputStream()) {
                JSONObject value = MotionVisionProtocol.response(input);
                // Consent is checked after the stream is read, so a policy revoked during the
                // download discards the classification.
                return MotionRules.current(context, policy)
                        ? classification(value) : Result.unconfirmed("consent");
            }
        } catch (MotionVisionProtocol.Problem error) {
            // Protocol problems carry their own reason code.
            return Result.unconfirmed(error.reason);
        } catch (IOException error) {
            // An I/O failure is reported as consent when the policy is no longer current,
            // otherwise as network.
            return Result.unconfirmed(MotionRules.current(context, policy)
                    ? "network" : "consent");
        } catch (JSONException | RuntimeException error) {
            // Malformed JSON and unexpected runtime errors are both reported as invalidResponse.
            return Result.unconfirmed("invalidResponse");
        } finally {
            if (connection != null) {
                MotionRules.release(connection);
                connection.disconnect();
            }
        }
    }

    /**
     * Accepts only exactly three keys and exactly four counts, each an integer from 0 to 8, with
     * face ≤ person and one box per person; for example counts person 1, face 1, pet 0, animal 0
     * with scene "subjects" and one box give a confirmed Result.
     */
    static Result classification(JSONObject value) {
        try {
            if (value == null || value.length() != 3
                    || !(value.opt("scene") instanceof String)) {
                throw new JSONException("result");
            }
            String scene = value.getString("scene");
            JSONObject counts = value.getJSONObject("counts");
            if (counts.length() != 4) throw new JSONException("counts");
            int person = count(counts, "person");
            int face = count(counts, "face");
            int pet = count(counts, "pet");
            int animal = count(counts, "animal");
            JSONArray people = value.getJSONArray("people");
            // Two people with three faces, or two people with one box, are rejected.
            if (face > person || people.length() != person) {
                throw new JSONException("people");
            }
            RectF[] boxes = new RectF[person];
            for (int index = 0; index < person; index++) {
                JSONObject box = people.getJSONObject(index);
                // Each box must hold exactly x1, y1, x2 and y2; a fifth key or a missing one
                // fails.
                if (box.length() != 4) throw new JSONException("box");
                RectF region = new RectF(edge(box, "x1"), edge(box, "y1"),
                        edge(box, "x2"), edge(box, "y2"));
                // RectF.isEmpty is true when left ≥ right or top ≥ bottom, so zero-width or
                // inverted boxes fail.
                if (region.isEmpty()) throw new JSONException("area");
                boxes[index] = region;
            }
            // The scene must agree with whether any subject was counted.
            int detected = person + pet + animal;
            if (!(scene.equals("subjects") ? detected > 0
                    : detected == 0 && (scene.equals("uncertain") || scene.equals("irrelevant")))) {
                throw new JSONException("scene");
            }
            // A well-formed "uncertain" answer still becomes an unconfirmed result.
            if (scene.equals("uncertain")) return Result.unconfirmed("uncertain");
            return new Result(scene, person, face, pet, animal, boxes, "");
        } catch (JSONException | RuntimeException error) {
            return Result.unconfirmed("invalidResponse");
        }
    }

    /**
     * Numbers must be whole and in 0 to 8: 2.0 gives 2, while 2.5, 9, -1 and the string "2" fail;
     * NaN casts to 0, differs from it and also fails.
     */
    private static int count(JSONObject value, String key) throws JSONException {
        Object raw = value.get(key);
        if (!(raw instanceof Number)) throw new JSONException("count");
        double decimal = ((Number) raw).doubleValue();
        int whole = (int) decimal;
        if (decimal != whole || decimal < 0 || decimal > 8) {
            throw new JSONException("count");
        }
        return whole;
    }

    /**
     * The negated comparisons reject NaN as well as values outside 0 to 1.
     */
    private static float edge(JSONObject value, String key) throws JSONException {
        Object raw = value.get(key);
        if (!(raw instanceof Number)) throw new JSONException("coordinate");
        double decimal = ((Number) raw).doubleValue();
        if (!(decimal >= 0) || !(decimal <= 1)) throw new JSONException("coordinate");
        return (float) decimal;
    }

    /**
     * The first two bytes must be the JPEG start-of-image marker 0xFF 0xD8 before any decoding is
     * attempted.
     */
    static byte[] preparePhoto(byte[] photo) {
        if (photo == null || photo.length < 4 || photo.length > MAX_INPUT
                || photo[0] != (byte) 0xff || photo[1] != (byte) 0xd8) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass reads type and size without allocating pixels; dimensions outside 2
        // to 10000 are rejected.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
        if (!"image/jpeg".equals(options.outMimeType) || options.outWidth < 2
                || options.outHeight < 2 || options.outWidth > 10000
                || options.outHeight > 10000) return null;
        int largest = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // Stops once the long side divided by the sample size is under 1920, keeping the decode at
        // least 960 pixels: a 4000-pixel side gives sample 4 and about 1000 pixels.
        while (largest / options.inSampleSize >= LONG_EDGE * 2) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap original = BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
        if (original == null) return null;
        Bitmap resized = original;
        try {
            int width = original.getWidth();
            int height = original.getHeight();
            // Scale never exceeds 1, so small images are not enlarged; the 1000-pixel decode above
            // scales by 0.96 to 960.
            float scale = Math.min(1f, LONG_EDGE / (float) Math.max(width, height));
            if (scale < 1f) {
                resized = Bitmap.createScaledBitmap(original,
                        Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)), true);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Re-encodes at JPEG quality 82; a failed compress yields null.
            return resized.compress(Bitmap.CompressFormat.JPEG, 82, output)
                    ? output.toByteArray() : null;
        } finally {
            // Both bitmaps are recycled even if compress throws, and the identity check avoids
            // recycling one bitmap twice.
            if (resized != original) resized.recycle();
            original.recycle();
        }
    }

    /**
     * Works on a mutable ARGB_8888 copy and leaves the source untouched; a recycled or null
     * source, or a failed copy, gives null.
     */
    static Bitmap preview(Bitmap source, Result result) {
        if (source == null || source.isRecycled()) return null;
        Bitmap output = source.copy(Bitmap.Config.ARGB_8888, true);
        // With no result or no people the undrawn copy is returned.
        if (output == null || result == null || result.people.length == 0) return output;
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke is the shorter side divided by 140, at least 1.5; a 700×1400 image gets 5 pixels.
        float stroke = Math.max(1.5f, Math.min(output.getWidth(), output.getHeight()) / 140f);
        for (RectF person : result.people) {
            // Boxes are stored as 0 to 1 fractions, so they are multiplied by the bitmap size.
            RectF scaled = new RectF(person.left * output.getWidth(),
                    person.top * output.getHeight(), person.right * output.getWidth(),
                    person.bottom * output.getHeight());
            // Each outline is drawn twice, first at 1.8 times the stroke and then at the base
            // stroke on top, and the grid follows at 0.55 times.
            paint.setColor(0xb520322a);
            paint.setStrokeWidth(stroke * 1.8f);
            canvas.drawRect(scaled, paint);
            paint.setColor(0xfff2fee7);
            paint.setStrokeWidth(stroke);
            canvas.drawRect(scaled, paint);
            paint.setColor(0x709af1b2);
            paint.setStrokeWidth(stroke * .55f);
            // Rule-of-thirds grid inside each box.
            for (int line = 1; line <= 2; line++) {
                // For a box at left 300 and width 90, the vertical lines fall at 330 and 360.
                float x = scaled.left + scaled.width() * line / 3f;
                float y = scaled.top + scaled.height() * line / 3f;
                canvas.drawLine(x, scaled.top, x, scaled.bottom, paint);
                canvas.drawLine(scaled.left, y, scaled.right, y, paint);
            }
        }
        return output;
    }
}
