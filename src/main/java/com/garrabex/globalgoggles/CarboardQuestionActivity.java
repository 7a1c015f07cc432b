/*
 * Asks whether the video will be watched in a headset before playback. It receives a file URL in
 * the "url" extra, and either headset button records the choice in the shared AppState.hmd flag
 * and then starts PlayerActivity with the same URL. The back button closes the screen.
 */
package com.garrabex.globalgoggles;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

public class CarboardQuestionActivity extends ActionBarActivity {

    CarboardQuestionActivity activity;
    String url = "";
    @Override
        protected void onCreate(Bundle savedInstanceState) {
        // Has to come before super.onCreate and setContentView, because window features cannot be
        // requested once content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        activity = this;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_carboard_question);
            initButtons();
        // Read after the buttons are wired, which is fine because the listeners read the field
        // only when clicked.
        url = getIntent().getStringExtra("url");
    }

        private void  initButtons() {
            ImageButton hmd = (ImageButton) findViewById(R.id.hmd);
            hmd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag has to be set before startActivity so PlayerActivity sees this
                    // choice and not one left from an earlier visit.
                    AppState.instance().hmd = true;
                    Intent intent = new Intent(activity, PlayerActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            });
            ImageButton nohmd = (ImageButton) findViewById(R.id.nohmd);
            nohmd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.instance().hmd = false;
                    Intent intent = new Intent(activity, PlayerActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            });
            ImageButton backBtn = (ImageButton) findViewById(R.id.back);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns to the previous screen without touching the hmd flag.
                    activity.finish();
                }
            });
        }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_carboard_question, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed here with no action; any other item goes to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
