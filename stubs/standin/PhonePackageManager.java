/*
 * Stand-in for the phone's package manager where Robolectric lacks it: the installed app is signed
 * with a release key of this machine's (release.p12 beside the outside servers' trust store, made
 * at its first use and kept out of git), and a package file's signer is read from its signature,
 * as Android reads a package signed with jarsigner (UpdatePublisher signs the updates so).
 */
package standin;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import static org.robolectric.Shadows.shadowOf;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PhonePackageManager extends ShadowApplicationPackageManager {
    private static final int SIGNERS = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

    @Implementation @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNERS);
        if (info == null || (flags & SIGNERS) == 0) return info;
        Signature[] signers = signers(new File(path));
        // As on Android, a package whose signature does not verify is not read.
        if (signers == null) return null;
        sign(info, signers);
        return info;
    }

    /** The installed app, signed with the release key. */
    static void install() throws Exception {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(name);
        sign(installed, new Signature[]{new Signature(UpdatePublisher.releaseKey().getCertificate().getEncoded())});
    }

    private static void sign(PackageInfo info, Signature[] signers) {
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(signers);
        info.signingInfo = signing;
        info.signatures = signers;
    }

    /** The certificates that signed every entry of a package file, or null when one is unsigned. */
    static Signature[] signers(File file) {
        Set<Certificate> signers = null;
        // Only jar (v1) signatures are checked, so a package signed with APK Signature Scheme v2
        // or v3 alone gives null here, where Android would read its signer.
        try (JarFile jar = new JarFile(file, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // An entry's signers are known, and its digest checked, once it is read whole.
                try (InputStream in = jar.getInputStream(entry)) {
                    in.transferTo(OutputStream.nullOutputStream());
                }
                if (entry.getCodeSigners() == null) return null;
                Set<Certificate> these = new HashSet<>();
                for (java.security.CodeSigner signer : entry.getCodeSigners()) {
                    these.add(signer.getSignerCertPath().getCertificates().get(0));
                }
                if (signers != null && !signers.equals(these)) return null;
                signers = these;
            }
            if (signers == null) return null;
            Signature[] result = new Signature[signers.size()];
            int i = 0;
            for (Certificate signer : signers) result[i++] = new Signature(signer.getEncoded());
            return result;
        } catch (IOException | SecurityException | java.security.cert.CertificateEncodingException e) {
            return null;
        }
    }
}
