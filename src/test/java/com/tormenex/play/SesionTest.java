/*
 * Covers the session lifecycle: a launcher start with no session, login storing the session, and
 * three outcomes of Verificaciones' check on MainActivity. Those outcomes are an expired-account
 * dialog, a device mismatch that clears the session, and a session missing its device id. Each
 * case seeds "MisPreferencias" and the backend's device table through the AppTest helpers, then
 * builds the activity. It waits with esperar where the result comes from a worker thread.
 */
package com.tormenex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, Log in and the session checks that Verificaciones runs for MainActivity. */
public class SesionTest extends AppTest {

    @Test
    public void sinSesionAbreLogin() throws Exception {
        // Started as a device's launcher starts the app.
        Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher activity is resolved from the manifest, so the test does not assume which
        // class the launcher starts.
        ResolveInfo inicio = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(lanzador, 0);
        Activity main = Robolectric.buildActivity(Class.forName(inicio.activityInfo.name).asSubclass(Activity.class), lanzador).setup().get();

        // With no session stored, the launcher activity starts LoginActivity and finishes itself.
        Intent siguiente = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginGuardaLaSesionDelDispositivo() {
        // Fixes ANDROID_ID, so the device_id saved by login has a known value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // An empty field gives the toast and starts nothing.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("Ingresa tu correo", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.et_email)).setText(" ana@correo.example ");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(prefs().getBoolean("is_logged_in", false));
        assertEquals("ana@correo.example", prefs().getString("usuario", null));
        assertEquals("a1b2c3d4", prefs().getString("device_id", null));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void cuentaExpiradaMuestraDialogoConWhatsApp() throws Exception {
        // The expiry server answers an error for every account, so this registered and matching
        // device is reported as expired.
        registrarDispositivo("expirada@correo.example", "equipo-1");
        guardarSesion("expirada@correo.example", "equipo-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The check runs off the main thread, so the dialog appears only after esperar has run the
        // looper.
        esperar(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Expiró", ((TextView) main.findViewById(R.id.tvDias)).getText().toString());

        // The positive button opens a WhatsApp chat with the support phone from the expiry reply
        // and a text that includes the user's email.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent whatsapp = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("api.whatsapp.com", whatsapp.getData().getHost());
        assertEquals(TELEFONO_SOPORTE, whatsapp.getData().getQueryParameter("phone"));
        assertTrue(whatsapp.getData().getQueryParameter("text").contains("expirada@correo.example"));

        // Dismissing with the negative button leaves the session stored and the home screen open.
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        esperar(() -> ShadowDialog.getLatestDialog() != dialogo);
        assertTrue(prefs().getBoolean("is_logged_in", false));
        assertFalse(main.isFinishing());
    }

    @Test
    public void otroDispositivoDelUsuarioCierraLaSesion() throws Exception {
        // The backend holds equipo-a for this user, but the session claims equipo-b, so the device
        // check reports it as deactivated.
        registrarDispositivo("dos@correo.example", "equipo-a");
        guardarSesion("dos@correo.example", "equipo-b");
        // PLAN, restan and tel are seeded to show which keys the logout removes and that tel
        // survives.
        prefs().edit().putString("PLAN", "basico").putInt("restan", 3).putString("tel", "555").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        esperar(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().getBoolean("is_logged_in", true));
        // The session keys are gone, while tel keeps "555".
        assertFalse(prefs().contains("usuario") || prefs().contains("device_id") || prefs().contains("PLAN") || prefs().contains("restan"));
        assertEquals("555", prefs().getString("tel", null));
    }

    @Test
    public void sesionSinDispositivoVuelveAlLogin() {
        // device_id is absent, so the check fails before any network call; the toast and redirect
        // are already there when setup returns, with no esperar needed.
        prefs().edit().putBoolean("is_logged_in", true).putString("usuario", "tres@correo.example").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(ShadowToast.showedToast("Datos de usuario o dispositivo faltantes. Inicia sesión nuevamente."));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().getBoolean("is_logged_in", true));
    }
}
