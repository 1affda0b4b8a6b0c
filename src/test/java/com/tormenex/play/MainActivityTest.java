/*
 * Registers a device at the backend and stores a matching session, so the session check keeps
 * MainActivity open. It then clicks each bottom-menu entry and checks which screen starts and what
 * extras it carries.
 */
package com.tormenex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Home: the bottom menu and the channel list it hands on. */
public class MainActivityTest extends AppTest {

    @Test
    public void menuAbreCadaPantallaConLaListaDeCanales() throws Exception {
        // The backend's device and the stored session match; with a mismatch the session check
        // would send the app back to login.
        registrarDispositivo("menu@correo.example", "equipo-menu");
        guardarSesion("menu@correo.example", "equipo-menu");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);

        main.findViewById(R.id.menu_tv_layout).performClick();
        // The TV entry starts nothing, because the home screen is already the TV screen.
        assertNull(shadow.getNextStartedActivity());

        main.findViewById(R.id.menu_buscar_layout).performClick();
        Intent buscar = shadow.getNextStartedActivity();
        assertEquals(BuscarActivity.class.getName(), buscar.getComponent().getClassName());
        // The data file's categories flattened; the category without "lista" adds nothing.
        Canal[] canales = new Gson().fromJson(buscar.getStringExtra("LISTA_CANALES_JSON"), Canal[].class);
        // The expected count and the positions of canales[0] and canales[3] depend on the order of
        // the bundled data file.
        assertEquals(4, canales.length);
        assertEquals("Canal Noticias 24", canales[0].getName());
        assertEquals("https://live.tvservice.example/futbol/index.m3u8", canales[3].getUri());

        main.findViewById(R.id.menu_ajustes_layout).performClick();
        Intent ajustes = shadow.getNextStartedActivity();
        assertEquals(AjustesActivity.class.getName(), ajustes.getComponent().getClassName());
        assertEquals("menu@correo.example", ajustes.getStringExtra("EMAIL_USUARIO"));
        assertEquals("equipo-menu", ajustes.getStringExtra("DEVICE_ID"));
        // Search and settings receive the identical JSON string built once in onCreate.
        assertEquals(buscar.getStringExtra("LISTA_CANALES_JSON"), ajustes.getStringExtra("LISTA_CANALES_JSON"));
        assertFalse(main.isFinishing());

        main.findViewById(R.id.menu_reset_layout).performClick();
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Only reset finishes the home screen; search and settings leave it in place.
        assertTrue(main.isFinishing());
    }
}
