/*
 * Provides MD5 hex digests, string encryption with the AES cipher keyed by a password fitted to
 * 16, 24 or 32 bytes, and an X509TrustManager that accepts only a given set of PEM certificates.
 * encryptString and decryptString both derive the key through genPaddedPass, so the same password
 * bytes give the same key in both directions; ciphertext travels as Base64 text, and both return
 * null instead of throwing. trustManagerForCertificates loads the parsed certificates into a fresh
 * empty KeyStore and takes the single X.509 manager from the default TrustManagerFactory,
 * rethrowing any failure unwrapped through sneakyRethrow.
 */
package com.obnomex.util;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okio.Buffer;

public class CryptoUtil {
    private static final String TAG = "";

    public static final String UTF8 = new String(new char[]{'u', 't', 'f', '-', '8' });
    public static final String AES = new String(new char[]{'A', 'E', 'S'});

    /**
     * Each byte is masked with 0xff to avoid sign extension and left-padded to two characters,
     * e.g. byte 0x0a becomes "a" then "0a", so the result is always 32 lowercase hex characters;
     * getBytes uses the platform default charset.
     */
    public static String calculateMD5(String data) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            md.update(data.getBytes());
            byte[] b = md.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < b.length; ++i) {
                String hex = Integer.toHexString(b[i] & 0xff);
                while (hex.length() < 2) {
                    hex = '0' + hex;
                }
                sb.append(hex);
            }
            return sb.toString();

        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }

    /**
     * Must use the same cipher transformation and key derivation as encryptString to round-trip;
     * bad Base64, a wrong key or a padding error all lead to null.
     */
    public static String decryptString(String str, byte[] password) {
        try {
            final byte[] pass = genPaddedPass(password);

            byte[] encrypted = Base64.decode(str, Base64.DEFAULT);
            SecretKeySpec skeySpec = new SecretKeySpec(pass, AES);
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            byte[] decrypted = cipher.doFinal(encrypted);
            String originalString = new String(decrypted, UTF8);
            return originalString;

        } catch (Throwable ex) {
            return null;
        }
    }

    public static String encryptString(String str, byte[] password) {
        try {
            final byte[] pass = genPaddedPass(password);

            SecretKeySpec skeySpec = new SecretKeySpec(pass, AES);
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            byte[] decrypted = cipher.doFinal(str.getBytes(UTF8));

            // Base64.DEFAULT inserts line breaks into long output; Base64.decode in decryptString
            // accepts them.
            String encrypted = Base64.encodeToString(decrypted, Base64.DEFAULT);

            return encrypted;

        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Fits any length to a valid AES key size by truncating or zero-padding: 40 bytes keep the
     * first 32, 30 keep 24, 20 keep 16, and 5 bytes are followed by 11 zero bytes. Lengths of
     * exactly 16, 24 or 32 return the same array object, not a copy.
     */
    public static byte[] genPaddedPass(byte[] password) {
        final byte[] pass;

        if ((password.length != 16) && (password.length != 24) && (password.length != 32)) {
            if (password.length > 32) {
                pass = new byte[32];
                System.arraycopy(password, 0, pass, 0, 32);
            } else if (password.length > 24) {
                pass = new byte[24];
                System.arraycopy(password, 0, pass, 0, 24);
            } else if (password.length > 16) {
                pass = new byte[16];
                System.arraycopy(password, 0, pass, 0, 16);
            } else {
                pass = new byte[16];
                Arrays.fill(pass, (byte)0);

                System.arraycopy(password, 0, pass, 0, password.length);
            }
        } else {
            pass = password;
        }
        return pass;
    }

    /**
     * The password is passed to load for the new store; an IOException is not expected for an
     * empty store, so it is turned into an AssertionError.
     */
    private static KeyStore newEmptyKeyStore(char[] password) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = null; // By convention, 'null' creates an empty key store.
            keyStore.load(in, password);
            return keyStore;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds a trust manager that trusts only the given certificates.
     *
     * @param certificates
     *            a PEM-encoded certificate chain
     */
    public static X509TrustManager trustManagerForCertificates(char[] password, String... certificates) {
        try {
            // All strings are concatenated into one stream, so generateCertificates parses them
            // together; a single string may hold several PEM blocks.
            Buffer buffer = new Buffer();
            for (int i = 0, size = certificates.length; i < size; i++) {
                String certificate = certificates[i];
                buffer.writeUtf8(certificate);
            }

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> certificatesCollection = certificateFactory
                    .generateCertificates(buffer.inputStream());

            // Input with no parsable certificate is rejected; this exception also passes through
            // the catch below unchanged.
            if (certificatesCollection.isEmpty()) {
                throw new IllegalArgumentException("expected non-empty set of trusted certificates");
            }

            // Create empty key store and load certificates
            KeyStore keyStore = newEmptyKeyStore(password);
            int index = 0;
            for (Certificate certificate : certificatesCollection) {
                // Aliases are "0", "1", … in parse order; they must differ because
                // setCertificateEntry replaces an entry with the same alias.
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificate);
            }

            // Use key store to build an X.509 key manager factory
            KeyManagerFactory keyManagerFactory = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);

            // Use it to build an X509 trust manager.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Exactly one X509TrustManager is required, since the method returns one manager for
            // the whole key store.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
            return trustManager;
        } catch (Throwable e) {
            // sneakyRethrow throws the original Throwable itself, checked ones included, so the
            // throw keyword here only satisfies the compiler.
            throw sneakyRethrow(e);
        }
    }

    /**
     * Same hex encoding as the String overload, applied directly to the bytes with no charset
     * step.
     */
    public static String calculateMD5(byte[] data) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            md.update(data);
            final byte[] b = md.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < b.length; ++i) {
                String hex = Integer.toHexString(b[i] & 0xff);
                while (hex.length() < 2) {
                    hex = '0' + hex;
                }
                sb.append(hex);
            }
            return sb.toString();

        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }

    /**
     * The cast to T is erased at runtime, so it never fails and the original throwable propagates;
     * the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(final Throwable t) throws T {
        throw (T) t;
    }

}
