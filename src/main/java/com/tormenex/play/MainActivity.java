/*
 * Builds the home screen. On creation it flattens the bundled channel file into one JSON list,
 * starts the key load through CryptoKeyManager and reports only a failure, with a toast. It also
 * wires the four bottom-menu entries. Search and settings both receive that same JSON string as
 * "LISTA_CANALES_JSON", and settings also gets the email and device id, read from
 * "MisPreferencias" when the entry is clicked.
 */
package com.tormenex.play;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Launcher screen. Verificaciones checks the session on resume; this screen loads the keys and the
 * channel list and holds the bottom menu.
 */
public class MainActivity extends Verificaciones {

    /**
     * Built once in onCreate and reused by every menu click, so the raw file is parsed once per
     * activity instance.
     */
    private String listaCanalesJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        listaCanalesJson = cargarCanales();

        // The activity is handed over before loadKeys is called, the same order the key-manager
        // test uses.
        CryptoKeyManager.setActivity(this);
        CryptoKeyManager.loadKeys(new CryptoKeyManager.KeysCallback() {
            @Override
            public void onKeysReady() {
            }

            @Override
            public void onKeysError(Exception e) {
                Toast.makeText(MainActivity.this, "Error al cargar las llaves", Toast.LENGTH_SHORT).show();
            }
        });

        LinearLayout btnReset = findViewById(R.id.menu_reset_layout);
        LinearLayout btnTV = findViewById(R.id.menu_tv_layout);
        LinearLayout btnBuscar = findViewById(R.id.menu_buscar_layout);
        LinearLayout btnAjustes = findViewById(R.id.menu_ajustes_layout);

        // Starts a new MainActivity and finishes this one, so the channel list is read and the
        // keys are loaded again on the new instance.
        btnReset.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
        btnTV.setOnClickListener(v -> {
            // Ya estás en TV
        });
        btnBuscar.setOnClickListener(v -> {
            Intent intent = new Intent(this, BuscarActivity.class);
            intent.putExtra("LISTA_CANALES_JSON", listaCanalesJson);
            startActivity(intent);
        });
        btnAjustes.setOnClickListener(v -> {
            // Read at click time rather than in onCreate, so the extras reflect the current store;
            // a missing key is passed as null.
            SharedPreferences prefs = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
            Intent intent = new Intent(this, AjustesActivity.class);
            intent.putExtra("EMAIL_USUARIO", prefs.getString("usuario", null));
            intent.putExtra("DEVICE_ID", prefs.getString("device_id", null));
            intent.putExtra("LISTA_CANALES_JSON", listaCanalesJson);
            startActivity(intent);
        });
    }

    /**
     * Reads the categories in res/raw/canales.json and flattens their channels into the
     * List<Canal> JSON that BuscarActivity parses. A category without "lista" is skipped.
     */
    private String cargarCanales() {
        Gson gson = new Gson();
        List<Categoria> categorias;
        // The reader is closed by try-with-resources. Any read or parse failure leaves an empty
        // category list, and search then receives "[]".
        try (Reader reader = new InputStreamReader(getResources().openRawResource(R.raw.canales), StandardCharsets.UTF_8)) {
            // The TypeToken carries the generic List<Categoria> type that Gson needs in order to
            // build Categoria objects rather than maps.
            categorias = gson.fromJson(reader, new TypeToken<List<Categoria>>() {}.getType());
        } catch (Exception e) {
            e.printStackTrace();
            categorias = new ArrayList<>();
        }

        List<Canal> canales = new ArrayList<>();
        for (Categoria categoria : categorias) {
            if (categoria.getLista() != null) {
                canales.addAll(categoria.getLista());
            }
        }
        // For example, the test data file yields four channels in file order, with the first
        // category's channels first.
        return gson.toJson(canales);
    }
}
