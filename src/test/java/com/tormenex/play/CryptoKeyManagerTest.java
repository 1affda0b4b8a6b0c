package com.tormenex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** Keys fetched from the key server over mutual TLS, then encrypt and decrypt. */
public class CryptoKeyManagerTest extends AppTest {

    @Test
    public void cargaLasLlavesYCifra() throws Exception {
        // A fresh process: MainActivity of another test may have loaded the keys in this JVM.
        Field keysReady = CryptoKeyManager.class.getDeclaredField("keysReady");
        keysReady.setAccessible(true);
        keysReady.set(null, false);
        assertNull(CryptoKeyManager.decrypt("AAAAAAAAAAAAAAAAAAAAAA=="));
        assertNull(CryptoKeyManager.encrypt("hola"));

        CryptoKeyManager.setActivity(Robolectric.buildActivity(LoginActivity.class).setup().get());
        SSLSocketFactory porDefecto = HttpsURLConnection.getDefaultSSLSocketFactory();
        AtomicReference<String> resultado = new AtomicReference<>();
        CryptoKeyManager.loadKeys(new CryptoKeyManager.KeysCallback() {
            @Override
            public void onKeysReady() {
                resultado.set("listas");
            }

            @Override
            public void onKeysError(Exception e) {
                resultado.set(e.toString());
            }
        });
        esperar(() -> resultado.get() != null);
        assertEquals("listas", resultado.get());
        // The key server's private CA serves the key fetch only; other HTTPS connections keep the
        // platform's trust.
        assertSame(porDefecto, HttpsURLConnection.getDefaultSSLSocketFactory());

        String cifrado = CryptoKeyManager.encrypt("canal secreto");
        assertNotEquals("canal secreto", cifrado);
        assertEquals("canal secreto", CryptoKeyManager.decrypt(cifrado));
        assertNull(CryptoKeyManager.decrypt("esto no es base64!"));
    }
}
