/*
 * Fetches a cipher setup from a key server over mutually authenticated TLS, then uses it to
 * AES-encrypt and decrypt Base64 strings. setActivity must be called first: the background fetch
 * reads the bundled client keystore and CA through the application context and reports back on
 * that activity's UI thread. loadKeys runs setupTls and then fetchKeys on a new thread. Once the
 * IV passphrase, key passphrase and algorithm name are stored, keysReady stays true for the
 * process, and encrypt and decrypt stop returning null.
 */
package com.tormenex.play;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class CryptoKeyManager {

    /**
     * Sent unchanged as the "ciphertext" field of every key request body.
     */
    private static final String probeCiphertext = "nrm7CAwtrvcktCJs8bUP8uhSX5uZJpjyPH+dfkYzeWM=";

    /**
     * These three are filled only by fetchKeys from the server reply and are hashed into key
     * material on each encrypt or decrypt call.
     */
    private static String passIv;
    private static String passKey;
    private static String cipherAlgorithm;

    /**
     * Set only after all three values are non-null; nothing in this class resets it.
     */
    private static boolean keysReady = false;
    private static Activity mainActivity;
    private static Context appContext;

    /**
     * Passed through decodeDoubleBase64 unless the JVM property keys.password is set.
     */
    private static final String keystorePassword = "VUn1cENDIkQhKnhnQUq1DLkLMKjXSCB5SBPYTB==";
    private static final String keysUrl = "YUhSMGNITTZMeTh4T0RZdU1UUTRMakl5TkM0eE16VTZOelEwTXk5MlpYSnBabms9";

    private static final int clientKeystoreResId = R.raw.client;
    private static final int caCertResId = R.raw.ca;

    /**
     * Captured when the class loads, before setupTls replaces the default verifier, so the
     * replacement can fall back to the platform check without calling itself.
     */
    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    private static SSLSocketFactory keysSocketFactory;

    public interface KeysCallback {
        void onKeysReady();
        void onKeysError(Exception e);
    }

    public static void setActivity(Activity activity) {
        mainActivity = activity;
        appContext = activity.getApplicationContext();
    }

    public static void loadKeys(KeysCallback callback) {
        // Even when the keys are already loaded, the callback goes through runOnMainThread, so it
        // always runs on the UI thread.
        if (keysReady) {
            runOnMainThread(() -> callback.onKeysReady());
            return;
        }

        new Thread(() -> {
            try {
                // The JVM properties keys.password and keys.url, when set, point this at another key
                // server (the stand-in in stubs/) in place of the built-in values.
                String keystorePass = System.getProperty("keys.password") != null ? System.getProperty("keys.password") : decodeDoubleBase64(keystorePassword);
                String keysUrlDecoded = System.getProperty("keys.url") != null ? System.getProperty("keys.url") : decodeDoubleBase64(keysUrl);

                // Must run before fetchKeys, which relies on the key server's socket factory and the
                // process-wide hostname verifier set up here.
                setupTls(appContext, clientKeystoreResId, keystorePass, caCertResId, keysUrlDecoded);

                // fetchKeys is synchronized and checks the flag again, so when two loads overlap
                // only one of them stores keys.
                fetchKeys(keysUrlDecoded);

                runOnMainThread(() -> callback.onKeysReady());

            } catch (Exception e) {
                e.printStackTrace();
                runOnMainThread(() -> callback.onKeysError(e));
            }
        }).start();
    }

    /**
     * Returns null when keys are not loaded or when anything fails, such as bad Base64, a wrong
     * key or bad padding. Callers must check for null.
     */
    public static String decrypt(String ciphertextBase64) {
        if (!keysReady) {
            return null;
        }

        try {
            // MD5 yields 16 bytes, the AES block size needed for the IV, and SHA-256 yields 32
            // bytes, an AES-256 key. encrypt derives the same pair, so its output is readable
            // here.
            byte[] ivBytes = md5(passIv.getBytes(StandardCharsets.UTF_8));
            byte[] keyBytes = sha256(passKey.getBytes(StandardCharsets.UTF_8));

            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);

            byte[] data = Base64.decode(ciphertextBase64, Base64.NO_WRAP);

            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            byte[] decrypted = cipher.doFinal(data);

            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Mirrors decrypt with the same derived key and IV; it returns unwrapped Base64, or null when
     * keys are not loaded or on any failure, including null input.
     */
    public static String encrypt(String data) {
        if (!keysReady) return null;

        try {
            byte[] ivBytes = md5(passIv.getBytes(StandardCharsets.UTF_8));
            byte[] keyBytes = sha256(passKey.getBytes(StandardCharsets.UTF_8));

            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);

            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Needs keysSocketFactory from setupTls; without it the connection would not use the bundled
     * client certificate and CA.
     */
    private static synchronized void fetchKeys(String keysUrl) throws Exception {
        if (keysReady) return;

        URL url = new URL(keysUrl);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setSSLSocketFactory(keysSocketFactory);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");

        String jsonData = "{\"ciphertext\":\"" + probeCiphertext + "\"}";
        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonData.getBytes(StandardCharsets.UTF_8));
        }

        int responseCode = conn.getResponseCode();
        // Only status 200 is accepted; any other code throws and reaches onKeysError through
        // loadKeys.
        if (responseCode == 200) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);

                String response = sb.toString();
                passIv = extractJsonValue(response, "PASS_IV");
                passKey = extractJsonValue(response, "PASS_KEY");
                cipherAlgorithm = extractJsonValue(response, "CIPHER_ALGO");

                // A missing field throws, so keysReady stays false and a later loadKeys call
                // fetches again.
                if (passIv == null || passKey == null || cipherAlgorithm == null) {
                    throw new Exception("no keys");
                }

                keysReady = true;
            }
        } else {
            throw new Exception("Error http " + responseCode);
        }
    }

    /**
     * Uses a plain text search for "key":"value" with no space allowed around the colon, and stops
     * at the next quote. For example, {"PASS_IV":"abc"} gives abc. Non-string values and escaped
     * quotes are not handled, and a missing key returns null.
     */
    private static String extractJsonValue(String json, String key) {
        String searchKey = "\"" + key + "\":\"";
        int startIndex = json.indexOf(searchKey);
        if (startIndex == -1) return null;
        startIndex += searchKey.length();
        int endIndex = json.indexOf("\"", startIndex);
        if (endIndex == -1) return null;
        return json.substring(startIndex, endIndex);
    }

    private static byte[] md5(byte[] input) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        return md.digest(input);
    }

    private static byte[] sha256(byte[] input) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return md.digest(input);
    }

    /**
     * The PKCS12 store and its key share one password. The trust store holds only the single CA
     * certificate, so it is used for the key fetch alone.
     */
    private static void setupTls(Context context,
                                 int clientCertResId,
                                 String clientCertPassword,
                                 int caCertResId,
                                 String url) throws Exception {
        // A wrong password or a bad resource fails here and surfaces to the caller as onKeysError.
        KeyStore clientKeyStore = KeyStore.getInstance("PKCS12");
        try (InputStream is = context.getResources().openRawResource(clientCertResId)) {
            clientKeyStore.load(is, clientCertPassword.toCharArray());
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(clientKeyStore, clientCertPassword.toCharArray());

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store, so the single CA entry can be added.
        trustStore.load(null, null);
        try (InputStream is = context.getResources().openRawResource(caCertResId)) {
            Certificate trustedCert = cf.generateCertificate(is);
            trustStore.setCertificateEntry("ca", trustedCert);
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
        // Kept in a static and applied only to the key request connection in fetchKeys; it is not
        // installed as the process default.
        keysSocketFactory = sslContext.getSocketFactory();

        String keysHost = new URL(url).getHost();
        // This replaces the hostname verifier for HttpsURLConnection process-wide. A hostname
        // equal to the key server's host, ignoring case, is accepted without the platform check,
        // and every other host falls back to the platform verifier.
        HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) ->
                hostname.equalsIgnoreCase(keysHost) || platformHostnameVerifier.verify(hostname, session));
    }

    private static void runOnMainThread(Runnable runnable) {
        // Throws when setActivity was never called, because there is no UI thread to post to.
        if (mainActivity == null) throw new IllegalStateException("no mainActivity");
        mainActivity.runOnUiThread(runnable);
    }

    private static String decodeDoubleBase64(String data) {
        // The input is decoded from Base64 twice, with the first result read as UTF-8 text before
        // the second decode.
        byte[] first = Base64.decode(data, Base64.NO_WRAP);
        String firstDecoded = new String(first, StandardCharsets.UTF_8);
        byte[] second = Base64.decode(firstDecoded, Base64.NO_WRAP);
        return new String(second, StandardCharsets.UTF_8);
    }

    // Método público para saber si las llaves están listas desde otras clases
    public static boolean llavesListas() {
        // Reads the same flag that makes encrypt and decrypt return null until the keys are
        // loaded.
        return keysReady;
    }
}
