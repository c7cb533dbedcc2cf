/*
 * Robolectric as the phone: the runner that the tests and the phone stand-in use. Before the app
 * starts it installs what a phone has and Robolectric lacks (the stand-ins in this folder).
 */
package standin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

public class PhoneTestRunner extends RobolectricTestRunner {
    /** The app's per-process singletons that hold a Context; each test is a new app process. */
    private static final String[][] SINGLETONS = {
        {"com.quadanex.camery.Events", "singleton"},
        {"com.quadanex.camery.MotionInbox", "singleton"},
        {"com.quadanex.camery.CameryPremium", "instance"},
    };

    public PhoneTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        AndroidKeyStoreProvider.install();
        // The trust store the JVM was given must exist before the first TLS connection.
        String tls = System.getProperty("standin.tls");
        if (tls != null) {
            try {
                OutsideServers.tls(new java.io.File(tls));
            } catch (Exception e) {
                throw new InitializationError(e);
            }
        }
    }

    @Override protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
            throws Throwable {
        for (String[] singleton : SINGLETONS) {
            Field field = sandbox.getRobolectricClassLoader().loadClass(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            if (field.get(null) instanceof AutoCloseable) ((AutoCloseable) field.get(null)).close();
            field.set(null, null);
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
        sandbox.bootstrappedClass(PhoneTestRunner.class).getMethod("installDevices").invoke(null);
    }

    /** The device stand-ins, registered anew for each app process. */
    public static void installDevices() throws Exception {
        PhoneCamera.show(null);
        PhonePackageManager.install();
        PhoneCodec.install();
        PhoneAudio.install();
    }

    @Override protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[]{PhoneCamera.class, PhoneCamera.PlainParameters.class, PhoneTextureView.class,
            PhoneCodec.class, PhoneMediaFile.Muxer.class, PhoneMediaFile.Extractor.class, PhoneYuvImage.class,
            PhonePackageManager.class, PhoneVideoView.class};
    }
}
