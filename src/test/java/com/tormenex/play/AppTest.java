package com.tormenex.play;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import standin.Backend;

/** Starts the stand-ins of stubs/ once per test JVM; the app reaches them by name (stubs/hosts). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String TELEFONO_SOPORTE = "5215512345678";

    @BeforeClass
    public static void iniciarStandIns() throws Exception {
        Backend.startOnce(TELEFONO_SOPORTE);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
    }

    static void guardarSesion(String usuario, String deviceId) {
        prefs().edit().putBoolean("is_logged_in", true).putString("usuario", usuario).putString("device_id", deviceId).commit();
    }

    /** Registers a device for the user at the backend, as an earlier session on that device did. */
    static void registrarDispositivo(String usuario, String deviceId) throws Exception {
        String url = "https://api.tvservice.example/M-TV/apis-protect/verificar_device.php?device=" + deviceId + "&usuario=" + usuario;
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(response.body().string().contains("dispositivo_activo"));
        }
    }

    /** Lets the app's worker threads answer, running what they post to the main thread. */
    static void esperar(BooleanSupplier listo) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (listo.getAsBoolean()) return;
            Thread.sleep(50);
        }
        assertTrue("timed out", listo.getAsBoolean());
    }
}
