/*
 * Runs the checks at most once per process: package name against a fixed value, then both
 * SignatureVerifier checks on the installed archive.
 */
package appupdate.core;

import android.content.Context;

public final class IntegrityCheck {

    private static boolean checked;

    public static synchronized void checkPackage(Context context) {
        if (checked) return;
        try {
            if (!context.getPackageName().equals("com.example.game")) {
                throw new SecurityException("Package");
            }
            SignatureVerifier.verifySigner(context.getApplicationInfo().sourceDir);
            SignatureVerifier.verify(context.getApplicationInfo().sourceDir);
            // Set only after every check succeeds, so a failed call lets later calls check again.
            checked = true;
        } catch (Exception e) {
            throw new SecurityException("NOVAKIT integrity check failed", e);
        }
    }
}
