/*
 * Takes an email from the login form and rejects it when it is blank after trimming. Otherwise it
 * writes the logged-in flag, the email and this device's ANDROID_ID to "MisPreferencias", then
 * replaces itself with MainActivity.
 */
package com.tormenex.play;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stores the session (email and this device's ANDROID_ID) that Verificaciones checks, then opens
 * MainActivity.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        EditText etEmail = findViewById(R.id.et_email);
        Button btnLogin = findViewById(R.id.btn_login);

        btnLogin.setOnClickListener(v -> {
            // Trimming saves " a@b " as "a@b", and input made only of spaces counts as empty.
            String email = etEmail.getText().toString().trim();
            if (email.isEmpty()) {
                Toast.makeText(this, "Ingresa tu correo", Toast.LENGTH_SHORT).show();
                return;
            }

            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // apply() updates the in-memory preferences at once, so MainActivity, started next,
            // already reads the new session.
            getSharedPreferences("MisPreferencias", MODE_PRIVATE).edit()
                    .putBoolean("is_logged_in", true)
                    .putString("usuario", email)
                    .putString("device_id", deviceId)
                    .apply();

            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes the login screen from the back stack, so Back from MainActivity
            // does not return here.
            finish();
        });
    }
}
