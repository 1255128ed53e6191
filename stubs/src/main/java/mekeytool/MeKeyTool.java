package mekeytool;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * Stand-in (stubs/) for the ME keystore tool, which cannot be had. It lists the entries of a
 * keystore: -list [-MEkeystore FILE | -keystore FILE] [-storepass PASSWORD]. Without a file it
 * takes the system property default.mekeystore (or default.keystore with -keystore).
 */
public class MeKeyTool {
    public static void main(String[] args) throws Exception {
        String command = null;
        String file = System.getProperty("default.mekeystore");
        String password = "";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-list") || args[i].equals("-help")) {
                command = args[i];
            } else if (args[i].equals("-MEkeystore") && i + 1 < args.length) {
                file = args[++i];
            } else if (args[i].equals("-keystore") && i + 1 < args.length) {
                file = args[++i];
            } else if (args[i].equals("-storepass") && i + 1 < args.length) {
                password = args[++i];
            } else {
                command = null;
                break;
            }
        }
        if (!"-list".equals(command)) {
            System.out.println("Usage: -list [-MEkeystore <file> | -keystore <file>] [-storepass <password>]");
            return;
        }
        if (file == null) {
            System.out.println("No keystore given");
            return;
        }
        // The file is opened as a standard Java keystore (KeyStore.getInstance picks PKCS12 or
        // JKS), whichever option named it, while the real tool's ME keystore has a format of its
        // own.
        KeyStore keyStore = KeyStore.getInstance(new File(file), password.toCharArray());
        System.out.println("Keystore " + file + ": " + keyStore.size() + " entries");
        for (String alias : Collections.list(keyStore.aliases())) {
            Certificate certificate = keyStore.getCertificate(alias);
            System.out.println(alias + ": " + (certificate instanceof X509Certificate
                    ? ((X509Certificate) certificate).getSubjectX500Principal().getName()
                    : keyStore.isKeyEntry(alias) ? "key" : "entry"));
        }
    }
}
