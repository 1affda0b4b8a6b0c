/*
 * Gates an activity on two background server checks: that the stored device is still active for
 * the stored user, and that the user's account has not expired. It tells subclasses through
 * onVerificacionCompletada once both checks have passed. onResume reads the login data from shared
 * preferences, runs each check once at once and schedules repeats on the main-thread handlers, and
 * onPause cancels the repeats. Each check runs its request on a new thread and posts its result to
 * the UI thread, where it sets the dispositivoActivo, cuentaNoExpirada and yaNotificado flags that
 * intentarNotificarSiListo reads. A deactivated device clears the session and returns to
 * LoginActivity, and an expired account shows a blocking dialog.
 */
package com.tormenex.play;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses get the checks by extending this class and react by overriding
 * onVerificacionCompletada and onPlanCambiado; an override of onResume or onPause that skips super
 * would also skip starting or stopping the checks.
 */
public abstract class Verificaciones extends AppCompatActivity {
    private static final String PREFS_NAME = "MisPreferencias";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_USUARIO = "usuario";

    /**
     * 1,500,000 ms is 25 minutes and 3,600,000 ms is 60 minutes; each is both the delay before the
     * first repeat after onResume and the gap between later repeats.
     */
    private static final long INTERVALO_VERIF_DEVICE = 1_500_000L; // 25 minutos
    private static final long INTERVALO_VERIF_FECHA = 3_600_000L; // 1 hora

    /**
     * A Handler built with no Looper binds to the creating thread's looper, the main thread for an
     * activity's field initializers, so both runnables run on the UI thread and each only starts a
     * worker thread.
     */
    private Handler handlerDevice = new Handler();
    private Handler handlerFecha = new Handler();

    /**
     * Read from preferences in verificarSesion and captured by the worker threads when they build
     * their URLs; they stay null until a resume finds a logged-in session.
     */
    private String usuario;
    private String deviceID;

    // Flags para controlar el estado
    private boolean dispositivoActivo = false;
    /**
     * The three flags are written only inside runOnUiThread callbacks, never directly by the
     * worker threads. yaNotificado is reset on every failed or negative result, so after a failure
     * the next pair of successes notifies again.
     */
    private boolean cuentaNoExpirada = false;
    private boolean yaNotificado = false;

    /**
     * Reposts itself after each run, so a single postDelayed in iniciarVerificacionesPeriodicas
     * keeps the check repeating until removeCallbacks in onPause stops the chain.
     */
    private final Runnable runnableDevice = new Runnable() {
        @Override
        public void run() {
            verificarDispositivo();
            handlerDevice.postDelayed(this, INTERVALO_VERIF_DEVICE);
        }
    };

    private final Runnable runnableFecha = new Runnable() {
        @Override
        public void run() {
            verificarFecha();
            handlerFecha.postDelayed(this, INTERVALO_VERIF_FECHA);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the timers start, so the immediate checks come from verificarSesion and the
        // timed ones only after a full interval.
        verificarSesion();
        iniciarVerificacionesPeriodicas(); // Inicia ambos timers
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels only pending reposts; a request thread already started still finishes and posts
        // its result to the UI thread.
        detenerVerificacionesPeriodicas();
    }

    private void verificarSesion() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A missing key reads as false, so with no saved session the method goes straight to the
        // login screen.
        boolean isLogged = prefs.getBoolean("is_logged_in", false);

        if (!isLogged) {
            irAlLogin();
            return;
        }

        usuario = prefs.getString(KEY_USUARIO, null);
        deviceID = prefs.getString(KEY_DEVICE_ID, null);

        // Empty strings are handled like null: the stored session is cleared and login is shown,
        // so no request is built from blank values.
        if (usuario == null || deviceID == null || usuario.isEmpty() || deviceID.isEmpty()) {
            Toast.makeText(this, "Datos de usuario o dispositivo faltantes. Inicia sesión nuevamente.", Toast.LENGTH_SHORT).show();
            cerrarSesion();
            irAlLogin();
            return;
        }

        // Llamada directa y única al inicio
        verificarDispositivo();
        // These calls and the timer callbacks go through the same methods, so the first results
        // and the periodic ones update the flags in the same way.
        verificarFecha();
    }

    // Esta función inicia AMBOS timers
    private void iniciarVerificacionesPeriodicas() {
        // Inicia el timer para DISPOSITIVO (25 min)
        handlerDevice.postDelayed(runnableDevice, INTERVALO_VERIF_DEVICE);
        // Inicia el timer para FECHA (1 hr)
        handlerFecha.postDelayed(runnableFecha, INTERVALO_VERIF_FECHA);
    }

    // Esta función se llama en onPause()
    private void detenerVerificacionesPeriodicas() {
        // Detiene AMBOS timers
        handlerDevice.removeCallbacks(runnableDevice);
        // Removing the callbacks drops the already-queued next run; because each runnable reposts
        // itself only from run(), nothing is rescheduled afterwards.
        handlerFecha.removeCallbacks(runnableFecha);
    }

    private void verificarDispositivo() {
        new Thread(() -> {
            // Both values pass through Uri.encode so characters such as @ or & in the user value
            // cannot split the query string.
            String url = "https://api.tvservice.example/M-TV/apis-protect/verificar_device.php"
                    + "?device=" + Uri.encode(deviceID) + "&usuario=" + Uri.encode(usuario);

            // A new client is built per call; execute blocks this worker thread rather than the UI
            // thread, and try-with-resources closes the response on every path.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    // The answer is matched by substring, not parsed. The deactivated marker is
                    // tested first below, so a body containing both markers logs the user out. A
                    // body with neither marker clears dispositivoActivo without a toast.
                    boolean estado_dispositivo_activo = body.contains("dispositivo_activo");
                    boolean dispositivo_desactivado = body.contains("dispositivo_desactivado");

                    runOnUiThread(() -> {
                        if (dispositivo_desactivado) {
                            Toast.makeText(this, "Se cerró la sesión desde otro dispositivo. Vuelve a ingresar.", Toast.LENGTH_LONG).show();
                            cerrarSesion();
                            irAlLogin();
                            dispositivoActivo = false;
                            yaNotificado = false;
                        } else if (estado_dispositivo_activo) {
                            // ¡ÉXITO! El dispositivo está activo.
                            dispositivoActivo = true;
                            intentarNotificarSiListo(); // Avisa a la UI
                        } else {
                            dispositivoActivo = false;
                            yaNotificado = false;
                        }
                    });
                } else {
                    // An HTTP failure and an IOException both count as a negative result: they
                    // reset the notification guard without logging out.
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Error al verificar dispositivo", Toast.LENGTH_SHORT).show();
                        dispositivoActivo = false;
                        yaNotificado = false;
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(this, "Error de conexión al verificar dispositivo", Toast.LENGTH_SHORT).show();
                    dispositivoActivo = false;
                    yaNotificado = false;
                });
            }
        }).start();
    }

    protected void verificarFecha() {
        new Thread(() -> {
            String url = "https://api.tvservice.example/fechaMplay.php?gmail=" + Uri.encode(usuario);
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();

            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    // Expiry is decided by substring, independently of the JSON parsing below: the
                    // body must contain both the "status":"error" and the "restan":"null" pairs.
                    boolean fechaVencida = body.contains("\"status\":\"error\"") && body.contains("\"restan\":\"null\"");
                    String tel = "";
                    String plan = "";
                    String restan = "";

                    try {
                        // The body is read as a JSON array whose first element holds tell, plan
                        // and restan. If parsing fails or the array is empty, the fields keep
                        // their empty defaults and processing continues.
                        JSONArray jsonArray = new JSONArray(body);
                        if (jsonArray.length() > 0) {
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            tel = jsonObject.optString("tell", "");
                            plan = jsonObject.optString("plan", "");
                            restan = jsonObject.optString("restan", "null");
                        }
                    } catch (Exception jsonEx) {
                        jsonEx.printStackTrace();
                    }

                    final String finalTel = tel;
                    final String finalPlan = plan;
                    final String finalRestan = restan;

                    runOnUiThread(() -> {
                        if (fechaVencida) {
                            TextView tvDias = findViewById(R.id.tvDias);
                            if (tvDias != null) tvDias.setText("Expiró");
                            mostrarDialogCuentaExpirada(usuario, finalTel);

                            cuentaNoExpirada = false;
                            yaNotificado = false;
                        } else {
                            // Actualiza tvDias y SharedPreferences
                            TextView tvDias = findViewById(R.id.tvDias);
                            // Example: restan "12" shows "12 días" and stores 12 with the current
                            // time. If the JSON failed to parse, restan is "", which passes this
                            // test; Integer.parseInt("") then throws, the label shows
                            // "Desconocido" and nothing is stored.
                            if (tvDias != null && finalRestan != null && !"null".equals(finalRestan)) {
                                try {
                                    int dias = Integer.parseInt(finalRestan);
                                    tvDias.setText(dias + " días");
                                } catch (NumberFormatException nfe) {
                                    tvDias.setText("Desconocido");
                                }
                            }

                            SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                            // Each value is written only when it is non-empty and not the literal
                            // "null", so an incomplete answer leaves the previously stored tel,
                            // PLAN and restan in place.
                            if (finalTel != null && !finalTel.isEmpty() && !"null".equals(finalTel)) editor.putString("tel", finalTel);
                            if (finalPlan != null && !finalPlan.isEmpty() && !"null".equals(finalPlan)) editor.putString("PLAN", finalPlan);
                            if (finalRestan != null && !finalRestan.isEmpty() && !"null".equals(finalRestan)) {
                                try {
                                    editor.putInt("restan", Integer.parseInt(finalRestan));
                                    // restan and its fetch time are written together, and both
                                    // only when the count parses as an integer.
                                    editor.putLong("restan_obtenido_el", System.currentTimeMillis());
                                } catch (NumberFormatException e) { e.printStackTrace(); }
                            }
                            editor.apply();

                            // Avisa a la Activity que el plan cambió
                            cuentaNoExpirada = true; // ¡ÉXITO! La cuenta es válida.
                            // onPlanCambiado runs on every non-expired answer, even when the plan
                            // is empty, and before intentarNotificarSiListo, so a subclass sees
                            // the plan before the completion callback.
                            onPlanCambiado(finalPlan);
                            intentarNotificarSiListo();
                        }
                    });
                } else {
                     runOnUiThread(() -> {
                        Toast.makeText(this, "Error al obtener fecha", Toast.LENGTH_SHORT).show();
                        cuentaNoExpirada = false;
                        yaNotificado = false;
                     });
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    Toast.makeText(this, "Error de conexión al obtener fecha", Toast.LENGTH_SHORT).show();
                    cuentaNoExpirada = false;
                    yaNotificado = false;
                });
            }
        }).start();
    }

    // Función "centralizadora": avisa una sola vez cuando ambas verificaciones son correctas
    private void intentarNotificarSiListo() {
        // Needs both flags true from their latest results, so whichever check finishes second
        // triggers the callback. Example: the device confirms first (true, false, false) and
        // nothing happens; the date check then sets cuentaNoExpirada and the call fires once,
        // setting yaNotificado so later periodic successes stay silent.
        if (dispositivoActivo && cuentaNoExpirada && !yaNotificado) {
            // ¡Éxito! Ambas verificaciones (device y fecha) han confirmado.
            yaNotificado = true; // Pone el seguro para no avisar de nuevo
            onVerificacionCompletada(); // Llama a la función para la Activity hija
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so the user must either open the
     * chat link or retry. The expiry branch has already cleared yaNotificado, so a retry that
     * succeeds notifies again.
     */
    private void mostrarDialogCuentaExpirada(String usuario, String tel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cuenta Expirada");
        builder.setMessage("La cuenta asociada a " + usuario + " ha expirado. Actívala o vuelve a cargar para verificar.");

        builder.setPositiveButton("Activar cuenta", (dialog, which) -> {
            if (tel != null && !tel.isEmpty()) {
                String mensaje = "Hola, mi cuenta ha expirado y necesito re-activarla. Mi correo de PLAY DIGITAL es: " + usuario;
                // The phone number goes into the link as stored; only the message text is encoded.
                String url = "https://api.whatsapp.com/send?phone=" + tel + "&text=" + Uri.encode(mensaje);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else {
                Toast.makeText(this, "No se tiene un número de teléfono guardado", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("Volver a cargar", (dialog, which) -> {
            dialog.dismiss();
            // Reinicia ambas verificaciones
            verificarDispositivo();
            // Both checks restart so that dispositivoActivo and cuentaNoExpirada are refreshed
            // together; the periodic timers keep running while the dialog is shown.
            verificarFecha();
        });

        builder.setCancelable(false);
        builder.show();
    }

    private void cerrarSesion() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The "tel" entry is left in place here; only the login flag, user, device and day-count
        // keys are cleared.
        editor.putBoolean("is_logged_in", false);
        editor.remove(KEY_USUARIO);
        editor.remove(KEY_DEVICE_ID);
        editor.remove("PLAN");
        editor.remove("restan");
        editor.remove("restan_obtenido_el");
        editor.apply();
    }

    private void irAlLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity of the current task, so going back from
        // the login screen cannot return here; finish closes this instance as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Runs on the UI thread at most once per run of successes, since only a failed or negative
     * check clears yaNotificado.
     */
    protected void onVerificacionCompletada() {
        // Base vacía; las subclases pueden sobreescribirla.
    }
    /**
     * Receives the plan string as returned, which may be empty when the field was missing or
     * parsing failed.
     */
    protected void onPlanCambiado(String plan) {
        // Base vacía.
    }
}
