package com.tormenex.play;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays STREAM_URL in the framework's VideoView. The other extras that BuscarActivity sends (DRM,
 * headers, cookies) are not used by this player.
 */
public class PlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        String url = getIntent().getStringExtra("STREAM_URL");
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "Canal sin URL de transmisión", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        VideoView videoView = findViewById(R.id.video_view);
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }
}
