package com.tormenex.play;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and clears the session that LoginActivity and Verificaciones store in "MisPreferencias".
 */
public class PreferencesManager {
    private static final String PREFS_NAME = "MisPreferencias";

    private final SharedPreferences prefs;

    public PreferencesManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Días restantes que dio el servidor la última vez
    public int getRestan() {
        return prefs.getInt("restan", 0);
    }

    // Epoch milliseconds at which "restan" was obtained
    public long getRestanObtenidoEl() {
        return prefs.getLong("restan_obtenido_el", 0L);
    }

    // The same keys that Verificaciones.cerrarSesion clears; "tel" is kept.
    public void clearSession() {
        prefs.edit()
                .putBoolean("is_logged_in", false)
                .remove("usuario")
                .remove("device_id")
                .remove("PLAN")
                .remove("restan")
                .remove("restan_obtenido_el")
                .apply();
    }
}
