/*
 * Checks that the integrity checks keep refusing. IntegrityCheck refuses the Robolectric app's own
 * package, and SignatureVerifier refuses zip archives built in a temporary folder. Each refusal is
 * a SecurityException whose message names the step that failed, so every test pins the step at
 * which its input stops.
 */
package appupdate.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The integrity check stays in force, refusing this build and archives that the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class IntegrityTest {
    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    String archive(String... names) throws Exception {
        File file = folders.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // The seal record is 268 bytes: an int 4, the four header bytes, an int 256, then
                // 256 bytes left unfilled.
                if (name.endsWith(".bin")) {
                    // a seal of one line, with a signature that no key made
                    zip.write(ByteBuffer.allocate(4 + 4 + 4 + 256).putInt(4).put("AV1:".getBytes()).putInt(256).array());
                } else {
                    // Other entries just hold their own name, enough to make them present.
                    zip.write(name.getBytes());
                }
            }
        }
        return file.getPath();
    }

    static String refusal(ThrowingRunnable call) {
        return assertThrows(SecurityException.class, call).getMessage();
    }

    @Test
    public void checkPackageRefusesThisApp() {
        SecurityException refused = assertThrows(SecurityException.class,
                () -> IntegrityCheck.checkPackage(RuntimeEnvironment.getApplication()));
        // checkPackage carries the step's message on the wrapped cause, not on the exception
        // itself.
        assertEquals("Package", refused.getCause().getMessage());
    }

    @Test
    public void verifySignerRefusesAnArchiveWithNoSigningBlock() throws Exception {
        // ZipOutputStream writes no APK signing block, so the first step refuses.
        String apk = archive("classes.dex", "AndroidManifest.xml");
        assertEquals("Signing block", refusal(() -> SignatureVerifier.verifySigner(apk)));
    }

    @Test
    public void verifyRefusesWrongSignatureFilesAMissingSealOrAWrongSeal() throws Exception {
        // OTHER.RSA in place of CERT.RSA fails the layout step; with CERT.RSA and CERT.SF but no
        // seal entry the next step refuses, and a seal whose signature does not verify gets as far
        // as the signature check.
        String unsigned = archive("classes.dex", "META-INF/OTHER.RSA", "META-INF/CERT.SF");
        assertEquals("Signature layout", refusal(() -> SignatureVerifier.verify(unsigned)));
        String unsealed = archive("classes.dex", "META-INF/CERT.RSA", "META-INF/CERT.SF");
        assertEquals("Missing seal", refusal(() -> SignatureVerifier.verify(unsealed)));
        String sealed = archive("classes.dex", "META-INF/CERT.RSA", "META-INF/CERT.SF",
                "assets/aca2225b2ecb36d/a6d2653e67381eb.bin");
        assertEquals("Seal signature", refusal(() -> SignatureVerifier.verify(sealed)));
    }
}
