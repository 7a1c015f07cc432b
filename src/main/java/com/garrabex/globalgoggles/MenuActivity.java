/*
 * Shows the two videos from the feed as DownloadCards. The feed is loaded on a worker thread
 * because the first AppState.instance() call may wait on the network. The cards are then filled on
 * the UI thread. Tapping a card opens CarboardQuestionActivity with the local file URL if the file
 * is present, and otherwise starts its download.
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

public class MenuActivity extends ActionBarActivity {

    MenuActivity activity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        activity = this;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_menu);
        // Load the feed off the UI thread, then fill the cards from it
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null itemList means the feed did not parse, so init() is run again to retry
                // the load.
                if (AppState.instance().itemList == null) {
                    // The feed did not load before: try it again
                    AppState.instance().init();
                }
                // The cards are views and can only be filled on the UI thread, after the feed has
                // been read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initButtons();
                    }
                });
            }
        }).start();
    }


        private void  initButtons() {
            final DownloadCard video1Card = (DownloadCard) findViewById(R.id.video1);
            // Turns the two-character sequence backslash-n from the feed into real line breaks, so
            // "Part\nTwo" in the feed appears on two lines.
            video1Card.header.setText(AppState.instance().name1.replace("\\n", "\n"));
            video1Card.downloadUrl = AppState.instance().videofile1;
            // The local name is fixed by the card's position and not taken from the feed URL, so
            // the first feed item always maps to 1.mp4.
            video1Card.downloadname = "1.mp4";
            // Called once the name is known, so a file downloaded earlier shows the play icon
            // straight away.
            video1Card.isDownloaded();
            video1Card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Checked again at click time, since the file may have finished downloading
                    // since the screen opened; this also refreshes downloadedUrl.
                    if(video1Card.isDownloaded()) {
                        Intent intent = new Intent(activity, CarboardQuestionActivity.class);
                        intent.putExtra("url", video1Card.downloadedUrl);
                        startActivity(intent);
                    } else {
                        // During a running download isDownloaded returns false, so a tap lands
                        // here and download ignores it.
                        video1Card.download(activity);
                    }
                }
            });


            final DownloadCard video2Card = (DownloadCard) findViewById(R.id.video2);
            video2Card.header.setText(AppState.instance().name2.replace("\\n", "\n"));
            video2Card.downloadUrl = AppState.instance().videofile2;
            // Same pattern as the first card, with its own fixed local name.
            video2Card.downloadname = "2.mp4";
            video2Card.isDownloaded();
            video2Card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(video2Card.isDownloaded()) {
                        Intent intent = new Intent(activity, CarboardQuestionActivity.class);
                        intent.putExtra("url", video2Card.downloadedUrl);
                        startActivity(intent);
                    } else {
                        video2Card.download(activity);
                    }
                }
            });
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
