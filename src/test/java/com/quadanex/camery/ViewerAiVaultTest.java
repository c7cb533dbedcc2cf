/*
 * Checks that ViewerAiVault writes a JSON profile store to viewer-ai.vault in the no-backup
 * directory and that a fresh instance reads it back. It also checks that no token text appears in
 * the raw file bytes, and that erase leaves an empty profiles object. A second test expects that a
 * single changed bit makes load throw IOException instead of returning an empty store.
 */
package com.quadanex.camery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.PhoneTestRunner;

@RunWith(PhoneTestRunner.class)
public class ViewerAiVaultTest {
    @Test public void keepsTheProfileEncryptedAndErasesIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONObject root = new JSONObject().put("active", "client-1").put("profiles", new JSONObject()
                .put("client-1", new JSONObject().put("access_token", "secret-access-token")
                        .put("refresh_token", "secret-refresh-token")));
        new ViewerAiVault(app).save(root);
        // A new instance reads what the first one wrote.
        assertEquals(root.toString(), new ViewerAiVault(app).load().toString());
        File stored = new File(app.getNoBackupFilesDir(), "viewer-ai.vault");
        // ISO-8859-1 maps each byte to exactly one character and never fails to decode, so any
        // plaintext "secret" in the file would be found here.
        assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1).contains("secret"));
        new ViewerAiVault(app).erase();
        assertEquals("{\"profiles\":{}}", new ViewerAiVault(app).load().toString());
    }

    @Test(expected = IOException.class)
    public void aDamagedStoreIsAnErrorNotAnEmptyAccount() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        new ViewerAiVault(app).save(new JSONObject().put("profiles", new JSONObject()));
        File stored = new File(app.getNoBackupFilesDir(), "viewer-ai.vault");
        byte[] bytes = Files.readAllBytes(stored.toPath());
        // This flips the lowest bit of the final byte only; the test expects load to notice even
        // this one-bit change.
        bytes[bytes.length - 1] ^= 1;
        Files.write(stored.toPath(), bytes);
        new ViewerAiVault(app).load();
    }
}
