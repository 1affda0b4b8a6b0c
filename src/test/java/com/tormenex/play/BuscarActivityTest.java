/*
 * Drives BuscarActivity with a fixed three-entry channel JSON. It checks the name filter, every
 * extra passed to PlayerActivity and the back button. The other two tests start PlayerActivity
 * directly, with and without STREAM_URL.
 */
package com.tormenex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Search and Play. */
public class BuscarActivityTest extends AppTest {
    /**
     * Holds a channel with every optional field, a null element and a channel with only name and
     * uri. The null element still counts as a row.
     */
    private static final String CANALES = "[{\"name\":\"Deportes Uno\",\"uri\":\"https://live.tvservice.example/d1.m3u8\","
            + "\"drm_scheme\":\"widevine\",\"drm_license_url\":\"https://drm.example/l\",\"headers\":\"H\","
            + "\"cookie_url\":\"https://c.example\",\"transmission_html\":\"https://t.example\",\"regex_pattern\":\"r(.*)\"},"
            + "null,{\"name\":\"Noticias\",\"uri\":\"https://live.tvservice.example/n.m3u8\"}]";

    @Test
    public void filtraPorNombreYAbreElCanal() {
        Intent intent = new Intent().putExtra("LISTA_CANALES_JSON", CANALES);
        BuscarActivity buscar = Robolectric.buildActivity(BuscarActivity.class, intent).setup().get();
        RecyclerView lista = buscar.findViewById(R.id.recycler_resultados);
        // Without a measure and layout pass the RecyclerView creates no child views, and
        // getChildAt would return null; it is laid out again after each filter change.
        lista.measure(0, 0);
        lista.layout(0, 0, 480, 800);

        assertEquals(3, lista.getAdapter().getItemCount());
        // The null entry at position 1 is shown with the fallback name "Canal desconocido".
        assertEquals("Canal desconocido", ((TextView) lista.getChildAt(1).findViewById(R.id.tv_nombre_canal_busqueda)).getText().toString());

        ((EditText) buscar.findViewById(R.id.et_busqueda)).setText("DEPORTES");
        lista.layout(0, 0, 480, 800);
        assertEquals(1, lista.getAdapter().getItemCount());

        lista.getChildAt(0).performClick();
        Intent player = shadowOf(buscar).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // Each JSON field reaches its own extra: uri to STREAM_URL, drm_scheme to TYPE_DRM,
        // drm_license_url to DRM_LICENSE, and so on.
        assertEquals("https://live.tvservice.example/d1.m3u8", player.getStringExtra("STREAM_URL"));
        assertEquals("https://drm.example/l", player.getStringExtra("DRM_LICENSE"));
        assertEquals("H", player.getStringExtra("HEADERS"));
        assertEquals("https://c.example", player.getStringExtra("COOKIE_URL"));
        assertEquals("widevine", player.getStringExtra("TYPE_DRM"));
        assertEquals("https://t.example", player.getStringExtra("TRANSMISSION_HTML"));
        assertEquals("r(.*)", player.getStringExtra("REGEX_PATTERN"));

        ((EditText) buscar.findViewById(R.id.et_busqueda)).setText("");
        // An empty query restores all three entries, including the null one.
        assertEquals(3, lista.getAdapter().getItemCount());

        buscar.findViewById(R.id.btn_back).performClick();
        assertTrue(buscar.isFinishing());
    }

    @Test
    public void reproduceLaUrlDelCanal() {
        // STREAM_URL is the only extra the player reads.
        Intent intent = new Intent().putExtra("STREAM_URL", "https://live.tvservice.example/d1.m3u8");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();

        VideoView video = player.findViewById(R.id.video_view);
        assertEquals("https://live.tvservice.example/d1.m3u8", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
    }

    @Test
    public void sinUrlAvisaYCierra() {
        // With no extras the URL is null, so the player shows a toast and finishes before touching
        // the VideoView.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();

        assertEquals("Canal sin URL de transmisión", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }
}
