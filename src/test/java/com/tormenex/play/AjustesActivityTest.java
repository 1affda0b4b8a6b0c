/*
 * Opens AjustesActivity with a stored number of days left, backdated by a chosen number of days,
 * and checks the account fields, the computed days and expiry date, the bottom menu and the logout
 * flow. The helper abrir seeds the preferences and builds the intent. The logout test waits with
 * esperar, because the backend call answers off the main thread.
 */
package com.tormenex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Settings: the stored days left, the menu and logout through the backend. */
public class AjustesActivityTest extends AppTest {
    /**
     * Milliseconds in a day (86,400,000); the long literal makes days * DIA a long product.
     */
    private static final long DIA = 24L * 60 * 60 * 1000;

    private static AjustesActivity abrir(String email, String deviceId, int restan, int diasDesdeQueSeObtuvo) {
        // Sets restan_obtenido_el that many days in the past, so the activity sees that much time
        // elapsed. commit() writes synchronously, before the activity is built.
        prefs().edit().putInt("restan", restan).putLong("restan_obtenido_el", System.currentTimeMillis() - diasDesdeQueSeObtuvo * DIA).commit();
        // "[]" is an empty channel list, which settings only passes on to search.
        Intent intent = new Intent().putExtra("EMAIL_USUARIO", email).putExtra("DEVICE_ID", deviceId).putExtra("LISTA_CANALES_JSON", "[]");
        return Robolectric.buildActivity(AjustesActivity.class, intent).setup().get();
    }

    private static String texto(AjustesActivity ajustes, int id) {
        return ((TextView) ajustes.findViewById(id)).getText().toString();
    }

    @Test
    public void muestraLosDiasQueQuedan() {
        // 30 days obtained 10 days ago leaves 20 days, and the expiry date is today plus 20 in
        // dd-MM-yy form. No creation date is stored, so "Desconocida" is shown.
        AjustesActivity ajustes = abrir("ana@correo.example", "a1b2", 30, 10);

        assertEquals("ana@correo.example", texto(ajustes, R.id.tv_correo));
        assertEquals("a1b2", texto(ajustes, R.id.tv_id_dispositivo));
        assertEquals("Desconocida", texto(ajustes, R.id.tv_fecha_creacion));
        assertEquals("20 días", texto(ajustes, R.id.tv_dias_ajuste));
        Calendar vence = Calendar.getInstance();
        vence.add(Calendar.DAY_OF_YEAR, 20);
        assertEquals(new SimpleDateFormat("dd-MM-yy").format(vence.getTime()), texto(ajustes, R.id.tv_fecha_vencimiento));
    }

    @Test
    public void unaCuentaViejaMuestraExpiro() {
        // 5 days obtained 10 days ago gives "-5 días" and "Expiró" instead of a date. A null email
        // shows as "Desconocido".
        AjustesActivity ajustes = abrir(null, null, 5, 10);

        assertEquals("Desconocido", texto(ajustes, R.id.tv_correo));
        assertEquals("-5 días", texto(ajustes, R.id.tv_dias_ajuste));
        assertEquals("Expiró", texto(ajustes, R.id.tv_fecha_vencimiento));
    }

    @Test
    public void menuVuelveAlInicioOAbreLaBusqueda() {
        AjustesActivity ajustes = abrir("ana@correo.example", "a1b2", 30, 0);

        // Search starts BuscarActivity with the same list and leaves settings open, while reset
        // (further down) finishes it.
        ajustes.findViewById(R.id.menu_buscar_layout).performClick();
        Intent buscar = shadowOf(ajustes).getNextStartedActivity();
        assertEquals(BuscarActivity.class.getName(), buscar.getComponent().getClassName());
        assertEquals("[]", buscar.getStringExtra("LISTA_CANALES_JSON"));
        assertFalse(ajustes.isFinishing());

        ajustes.findViewById(R.id.menu_reset_layout).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(ajustes).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ajustes.isFinishing());
    }

    @Test
    public void cerrarSesionBorraElDispositivo() throws Exception {
        registrarDispositivo("salir@correo.example", "equipo-salir");
        guardarSesion("salir@correo.example", "equipo-salir");
        AjustesActivity ajustes = abrir("salir@correo.example", "equipo-salir", 30, 0);

        // Logout asks the backend to delete the device; esperar runs the main looper until the
        // activity finishes.
        ajustes.findViewById(R.id.btn_cerrar_sesion).performClick();
        esperar(ajustes::isFinishing);
        Intent login = shadowOf(ajustes).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TASK is set, so Back cannot return to the settings screen after logout.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(prefs().getBoolean("is_logged_in", true));
        // Logout clears the session keys along with the logged-in flag.
        assertFalse(prefs().contains("usuario") || prefs().contains("device_id") || prefs().contains("restan"));

        // The device is gone from the backend, so a second logout is refused.
        guardarSesion("salir@correo.example", "equipo-salir");
        // The device was already deleted, so this second logout fails: a toast appears, the
        // session flag stays true and the screen stays open.
        AjustesActivity otra = abrir("salir@correo.example", "equipo-salir", 30, 0);
        otra.findViewById(R.id.btn_cerrar_sesion).performClick();
        esperar(() -> "Error al eliminar el dispositivo".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(prefs().getBoolean("is_logged_in", false));
        assertFalse(otra.isFinishing());
    }
}
