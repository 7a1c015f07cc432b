package com.garrabex.globalgoggles;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

// Plays the chosen video. The headset's VR renderer is not rebuilt: as its plain stand-in, with a
// headset (AppState.hmd) the screen is split into two halves side by side, one for each lens.
public class PlayerActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, or Android throws, so
        // this comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_player);
        Uri uri = Uri.parse(getIntent().getStringExtra("url"));
        VideoView left = (VideoView) findViewById(R.id.left);
        VideoView right = (VideoView) findViewById(R.id.right);
        left.setVideoURI(uri);
        left.start();
        if (AppState.instance().hmd) {
            // the second lens is muted, so the sound plays once
            right.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // VideoView has no volume setter, so the player is reached once prepared; the
                    // listener is set before the URI so it is in place by then.
                    mp.setVolume(0, 0);
                }
            });
            right.setVideoURI(uri);
            right.start();
        } else {
            // GONE, unlike INVISIBLE, also gives up the view's layout space.
            right.setVisibility(View.GONE);
        }
    }
}
