/*
 * Lets the user search channels by name: the full list arrives as Gson JSON in the Intent extra
 * LISTA_CANALES_JSON, and each text change rebuilds a filtered list that BuscarAdapter displays.
 * Tapping a result starts PlayerActivity with that channel's stream, DRM, header, cookie, HTML and
 * regex fields as extras.
 */
package com.tormenex.play;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BuscarActivity extends AppCompatActivity {

    private EditText etBusqueda;
    private ImageView btnBack;
    private RecyclerView recyclerResultados;
    private BuscarAdapter buscarAdapter;
    /**
     * Only read after setup; it may be the immutable empty list, which is why it is never
     * modified.
     */
    private List<Canal> listaCanales;      // Lista completa de canales
    /**
     * The adapter holds this same list object, so it is emptied and refilled in place and never
     * reassigned; a new list would leave the adapter showing stale data.
     */
    private List<Canal> listaFiltrada;     // Lista filtrada para mostrar

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscador);

        etBusqueda = findViewById(R.id.et_busqueda);
        btnBack = findViewById(R.id.btn_back);
        recyclerResultados = findViewById(R.id.recycler_resultados);

        // Obtener lista de canales del intent
        String json = getIntent().getStringExtra("LISTA_CANALES_JSON");
        if (json != null && !json.isEmpty()) {
            Type listaType = new TypeToken<List<Canal>>() {}.getType();
            listaCanales = new Gson().fromJson(json, listaType);
        } else {
            listaCanales = Collections.emptyList();
        }

        // Al inicio se muestran todos los canales
        listaFiltrada = new ArrayList<>(listaCanales);

        // Configurar RecyclerView con un LinearLayoutManager
        recyclerResultados.setLayoutManager(new LinearLayoutManager(this));
        buscarAdapter = new BuscarAdapter(listaFiltrada);
        recyclerResultados.setAdapter(buscarAdapter);

        // Escuchar clicks para abrir el canal
        buscarAdapter.setOnCanalClickListener(canal -> {
            // Abrir PlayerActivity
            Intent intent = new Intent(BuscarActivity.this, PlayerActivity.class);
            intent.putExtra("STREAM_URL", canal.getUri());
            intent.putExtra("DRM_LICENSE", canal.getDrm_license_url());
            intent.putExtra("HEADERS", canal.getHeaders());
            intent.putExtra("COOKIE_URL", canal.getCookie_url());
            intent.putExtra("TYPE_DRM", canal.getDrm_scheme());
            intent.putExtra("TRANSMISSION_HTML", canal.getTransmission_html());
            intent.putExtra("REGEX_PATTERN", canal.getRegex_pattern());
            startActivity(intent);
        });

        // Botón atrás cierra activity
        btnBack.setOnClickListener(v -> onBackPressed());

        // Listener para filtrar mientras se escribe
        etBusqueda.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Filtering runs on every change, so the results follow each keystroke and deletion.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                filtrarResultados(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void filtrarResultados(String texto) {
        listaFiltrada.clear();

        // An empty query restores the whole list, including null entries, which the adapter draws
        // as "Canal desconocido".
        if (texto.isEmpty()) {
            // Si el texto está vacío, mostrar toda la lista
            listaFiltrada.addAll(listaCanales);
        } else {
            // The match is a case-insensitive substring: "tv" matches "Canal TV". Null channels
            // and channels with a null name are dropped from a non-empty search.
            String textoLower = texto.toLowerCase();
            for (Canal c : listaCanales) {
                if (c != null && c.getName() != null && c.getName().toLowerCase().contains(textoLower)) {
                    listaFiltrada.add(c);
                }
            }
        }
        // A full refresh is used because any number of rows may appear or disappear after a
        // change.
        buscarAdapter.notifyDataSetChanged();
    }
}
