/*
 * Checks a plugin jar against a keystore of trusted signers. It loads the keystore and then reads
 * every entry of the jar in full, so that JarFile checks each digest. Each entry outside META-INF
 * that is not a directory must then carry code signers, and one signer's chain must reach a
 * keystore certificate. Failures such as no keystore, an unsigned or untrusted entry, or nothing
 * signed come back as a VerificationResponse with an error. Any exception, including a digest
 * mismatch or a wrong store password, becomes a PluginSecurityException.
 */
package pluginManager.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import util.Parameter;

/**
 * A plugin file is verified when every entry outside META-INF is signed, the signatures match the
 * content, and each signer's certificate chain reaches a certificate in the keystore named by the
 * setting plugins.trustStore (password plugins.trustStorePassword).
 */
public final class MvpPluginVerifier {
    private MvpPluginVerifier() {}

    public static VerificationResponse verify(File pluginFile) throws PluginSecurityException {
        String storeName = Parameter.get("plugins.trustStore");
        // A missing setting, or a path that is not a plain file, is reported in the response
        // rather than thrown.
        if (storeName == null || !new File(storeName).isFile())
            return new VerificationResponse("No keystore of trusted plugin signers: " + storeName);

        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream storeIn = new FileInputStream(storeName);
            try {
                // With no password setting, the store is loaded with an empty password.
                trusted.load(storeIn, Parameter.get("plugins.trustStorePassword", "").toCharArray());
            } finally {
                storeIn.close();
            }

            // Passing true turns on signature checking, which is what lets getCodeSigners report
            // signers once an entry has been read.
            JarFile jar = new JarFile(pluginFile, true);
            try {
                int signed = 0;
                byte[] buffer = new byte[8192];
                for (Enumeration e = jar.entries(); e.hasMoreElements();) {
                    JarEntry entry = (JarEntry) e.nextElement();
                    // reading the whole entry checks its digest; a mismatch throws SecurityException
                    InputStream in = jar.getInputStream(entry);
                    try {
                        while (in.read(buffer) >= 0);
                    } finally {
                        in.close();
                    }
                    // The read must come before this skip and before getCodeSigners, because
                    // signers are only known after the whole entry has been read; META-INF holds
                    // the manifest and signature files themselves.
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;

                    CodeSigner[] signers = entry.getCodeSigners();
                    if (signers == null)
                        return new VerificationResponse("Plugin is not signed: " + entry.getName());
                    if (!isTrusted(signers, trusted))
                        return new VerificationResponse("Plugin is not signed by a trusted signer: " + entry.getName());
                    signed++;
                }
                // A jar holding only directories and META-INF files is not verified: signed stays
                // 0, giving the error "Plugin is empty".
                return new VerificationResponse(signed == 0 ? "Plugin is empty" : null);
            } finally {
                jar.close();
            }
        } catch (Exception e) {
            throw new PluginSecurityException("Unable to verify " + pluginFile, e);
        }
    }

    /**
     * Walks each signer's chain upward from the leaf and stops at the first certificate found in
     * the keystore. A step that fails to verify against the next certificate's key ends that
     * signer's walk, and the next signer is tried.
     */
    private static boolean isTrusted(CodeSigner[] signers, KeyStore trusted) throws Exception {
        for (int s = 0; s < signers.length; s++) {
            List chain = signers[s].getSignerCertPath().getCertificates();
            for (int i = 0; i < chain.size(); i++) {
                if (i > 0) {
                    // each certificate must be signed by the next one up to the trusted one
                    try {
                        ((Certificate) chain.get(i - 1)).verify(((Certificate) chain.get(i)).getPublicKey());
                    } catch (Exception e) {
                        break;
                    }
                }
                // The leaf itself (i = 0) can be the trusted certificate, with no signature step
                // checked.
                if (trusted.getCertificateAlias((Certificate) chain.get(i)) != null) return true;
            }
        }
        return false;
    }
}
