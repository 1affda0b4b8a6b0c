/*
 * Shows the account settings screen: the email, device id and creation date come from the
 * launching Intent, while the remaining days are recomputed from a stored day count and the time
 * it was stored, both read from PreferencesManager. The bottom menu either reopens MainActivity or
 * opens BuscarActivity, and it passes on the channel list JSON this screen was given. Logging out
 * posts the device id to a remote endpoint on a background thread. Only when the reply text
 * reports the deletion are the saved session cleared and LoginActivity started in a fresh task.
 */
package com.tormenex.play;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AjustesActivity extends AppCompatActivity {

    private TextView tvCorreo, tvIdDispositivo;
    private TextView tvFechaExpiracion,tvDiasAjuste,tvFechaCreacion;
    private LinearLayout layoutCerrarSesion,btnReset,btnTV,btnBuscar,btnAjustes;

    private PreferencesManager preferencesManager;
    private String emailUsuario, deviceid, fechaCreacion;
    /**
     * Receives the device id as the form field "id"; the reply body is then searched for a fixed
     * success phrase rather than parsed.
     */
    private static final String URL_ELIMINAR_DEVICE = "https://api.streaming.example/tv/apis-protect/eliminar_device.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajustes);

        tvCorreo = findViewById(R.id.tv_correo);
        tvIdDispositivo = findViewById(R.id.tv_id_dispositivo);
        tvFechaCreacion = findViewById(R.id.tv_fecha_creacion);
        tvFechaExpiracion = findViewById(R.id.tv_fecha_vencimiento);
        tvDiasAjuste = findViewById(R.id.tv_dias_ajuste);

        layoutCerrarSesion = findViewById(R.id.btn_cerrar_sesion);
        preferencesManager = new PreferencesManager(this);
        btnReset = findViewById(R.id.menu_reset_layout);
        btnTV = findViewById(R.id.menu_tv_layout);
        btnBuscar = findViewById(R.id.menu_buscar_layout);
        btnAjustes = findViewById(R.id.menu_ajustes_layout);


// Cargar datos desde el Intent
        emailUsuario = getIntent().getStringExtra("EMAIL_USUARIO");
        deviceid = getIntent().getStringExtra("DEVICE_ID");
        fechaCreacion = getIntent().getStringExtra("FECHA_CREACION");
        // The creation date is shown as plain text, so a missing extra falls back to this literal
        // instead of leaving the view empty.
        if (fechaCreacion == null) {
            fechaCreacion = "Desconocida"; // Valor por defecto si no hay fecha
        }

// Obtener valores guardados
        int restan = preferencesManager.getRestan();
        long restanObtenidoEl = preferencesManager.getRestanObtenidoEl();

// Set correo y dispositivo
        tvCorreo.setText(emailUsuario != null ? emailUsuario : "Desconocido");
        tvIdDispositivo.setText(deviceid != null ? deviceid : "Desconocido");

// Mostrar fecha de creación
        tvFechaCreacion.setText(fechaCreacion);

// Calcular días restantes dinámicos
        Calendar calendar = Calendar.getInstance();
        Date hoy = calendar.getTime();
        Date fechaObtenida = new Date(restanObtenidoEl);
        Calendar calObtenida = Calendar.getInstance();
        calObtenida.setTime(fechaObtenida);

        // Whole days since the count was stored; integer division drops the remainder. For
        // example, a time stored 60 hours ago gives 216,000,000 ms / 86,400,000 = 2 days.
        int diasTranscurridos = (int) ((calendar.getTimeInMillis() - calObtenida.getTimeInMillis()) / (1000 * 60 * 60 * 24));

        // With a stored count of 30 and 2 elapsed days this gives 28. A stored time in the future
        // makes the elapsed days negative and raises the result.
        int diasRestantes = restan - diasTranscurridos;

// Mostrar días restantes
        tvDiasAjuste.setText(diasRestantes + " días");

// Calcular fecha de expiración (hoy + días restantes)
        if (diasRestantes <= 0) {
            tvFechaExpiracion.setText("Expiró");
        } else {
            // The expiry date is counted from now, not from the stored time; 28 days left shows
            // today plus 28 days, formatted as dd-MM-yy.
            Calendar calExp = Calendar.getInstance();
            calExp.setTime(hoy);
            calExp.add(Calendar.DAY_OF_YEAR, diasRestantes);

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy");
            String fechaExp = sdf.format(calExp.getTime());

            tvFechaExpiracion.setText(fechaExp);
        }

        // Acción botón cerrar sesión
        layoutCerrarSesion.setOnClickListener(v -> cerrarSesion());



        // Both the reset and TV entries open MainActivity and finish this screen, so Back does not
        // return here.
        btnReset.setOnClickListener(v -> {
            Intent i = new Intent(AjustesActivity.this, MainActivity.class);
            startActivity(i);
            finish();
        });
        btnTV.setOnClickListener(v -> {
            Intent i = new Intent(AjustesActivity.this, MainActivity.class);
            startActivity(i);
            finish();
        });
        // Forwards whatever channel JSON this screen received, possibly null, which BuscarActivity
        // treats as an empty list. This screen is not finished, so Back comes back to it.
        btnBuscar.setOnClickListener(v -> {
            Intent intent = new Intent(AjustesActivity.this, BuscarActivity.class);
            intent.putExtra("LISTA_CANALES_JSON", getIntent().getStringExtra("LISTA_CANALES_JSON"));
            startActivity(intent);
        });

        btnAjustes.setOnClickListener(v -> {
            // Ya estás en ajustes
        });
    }

    /**
     * OkHttp's execute() blocks, so the request runs on a new thread, and every UI change is
     * posted back with runOnUiThread.
     */
    private void cerrarSesion() {
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();

                FormBody formBody = new FormBody.Builder()
                        .add("id", deviceid)
                        .build();

                Request request = new Request.Builder()
                        .url(URL_ELIMINAR_DEVICE)
                        .post(formBody)
                        .build();

                Response response = client.newCall(request).execute();

                if (response.isSuccessful()) {
                    String result = response.body().string();
                    // Success is decided by this substring, not by the HTTP status alone; a 2xx
                    // reply with any other text only shows a toast and keeps the session.
                    if (result.contains("Record deleted successfully")) {
                        runOnUiThread(() -> {
                            preferencesManager.clearSession();
                            Intent intent = new Intent(AjustesActivity.this, LoginActivity.class);
                            // CLEAR_TASK with NEW_TASK removes every activity in the task, so Back
                            // from the login screen cannot reach the logged-in screens.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        });
                    } else {
                        runOnUiThread(() -> Toast.makeText(AjustesActivity.this, "Error al eliminar el dispositivo", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // The unsuccessful branch closes the response explicitly, while the successful
                    // branch reads the body with string(), which consumes it.
                    response.close();
                    runOnUiThread(() -> Toast.makeText(AjustesActivity.this, "Error de red al eliminar dispositivo", Toast.LENGTH_SHORT).show());
                }

            } catch (Exception e) {
                // I/O and any other failure, including a missing body, end here and show a
                // connection error toast.
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(AjustesActivity.this, "Error de conexión al eliminar dispositivo", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }
}
