/*
 * Shows one video as a tappable card that knows whether its file is already in the public
 * Downloads folder, and can download it there. A RectangleView placed behind the card's content is
 * filled from the left to show progress. download() queues the file with the system
 * DownloadManager and starts a background thread that polls it until the download succeeds, fails
 * or is removed. The volatile downloading flag is shared by the UI thread and that polling thread.
 * While it is true, download() does nothing and isDownloaded() returns false.
 */
package com.garrabex.globalgoggles;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class DownloadCard extends RelativeLayout {

    public String downloadpath = "";
    private TextView description;
    public String downloadname;
    public String downloadedUrl;
    public RelativeLayout view;
    public RectangleView rview;

    /**
     * Progress bar drawn as a filled rectangle; with width 400 and progress 0.25 it paints a 100
     * pixel wide bar.
     */
    public class RectangleView extends View {

        Paint paint = new Paint();
        /**
         * Placeholder size until onSizeChanged reports the real size after layout.
         */
        int width=100;
        int height=50;
        float progress=0;

        public RectangleView(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setStrokeWidth(0);
            paint.setColor(Color.argb(255,0,190,241));
            canvas.drawRect(0, 0, width*progress, height, paint);
        }
        /**
         * Uses postInvalidate so the polling thread can call this directly, without going through
         * the UI thread.
         */
        public void setProgress(float progress) {
            this.progress = progress;
            postInvalidate();
        }

        protected void onSizeChanged (int w, int h, int oldw, int oldh){
            this.width = w;
            this.height = h;
        }
    }

    private ImageView thumbnail;
    public TextView header;
    public ImageView icon;
    public String downloadUrl;
    /**
     * Volatile so that when the polling thread clears it, the UI thread sees the change on its
     * next click.
     */
    public volatile boolean downloading = false;
    public DownloadCard card;

    public DownloadCard(Context context) {
            super(context);
            init();
    }

    public DownloadCard(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
    }

    public DownloadCard(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
    }

    private void init() {
        card = this;
            inflate(getContext(), R.layout.downloadcard, this);
        header = (TextView) findViewById(R.id.title);
        thumbnail = (ImageView) findViewById(R.id.downloadicon);
        // Same view as thumbnail, looked up twice under the same id.
        icon = (ImageView) findViewById(R.id.downloadicon);
        rview = new RectangleView(getContext());
        view = (RelativeLayout) findViewById(R.id.cardlayout);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        // Index 0 puts the rectangle behind the card's other children, so the title and icon are
        // drawn over the progress fill.
        view.addView(rview,0);
        // At construction downloadname is usually not set yet; MenuActivity calls isDownloaded
        // again once it has set a name.
        if (isDownloaded()) {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.btn_downloadplay);
            icon.setImageBitmap(bm);
            rview.setProgress(1.0f);
        }
    }

    public boolean isDownloaded() {
        if (!downloading) {
            downloadedUrl = "file://"+Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+downloadname;
            downloadpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+downloadname;
            File file = new File(downloadpath);
            if(file.exists()){
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.btn_playicon);
                icon.setImageBitmap(bm);
                rview.setProgress(1.0f);
                return true;
            }
        }
        return false;
    }

	public void download(Activity context) {
        if(!downloading) {

            // Uri.parse does not encode spaces, so they are replaced by hand; "my video.mp4"
            // becomes "my%20video.mp4".
            String urlDownload = downloadUrl.replaceAll(" ", "%20");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlDownload));
            request.setDescription("");
            request.setTitle(header.getText());
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Uses the same fixed name that isDownloaded checks, so once the download finishes the
            // card finds its file.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadname);
            downloadedUrl = "file://"+Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+downloadname;
            downloadpath =   Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+downloadname;
            // get download service and enqueue file
            final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            final long downloadId = manager.enqueue(request);
            final ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
            // Set before the thread starts so its loop runs, and so further clicks during the
            // download do nothing.
            downloading = true;
            new Thread(new Runnable() {

                @Override
                public void run() {

                    // Poll the download manager until the download succeeds or fails
                    while (downloading) {

                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);

                        Cursor cursor = manager.query(q);
                        if (!cursor.moveToFirst()) {
                            // The download was cancelled and removed: there is nothing left to poll
                            downloading = false;
                            cursor.close();
                            break;
                        }
                        // Both sizes come from the same cursor row as the status checks below, so
                        // they describe one moment of the download.
                        int bytes_downloaded = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        // Clearing the flag ends the loop after this pass, which still draws the
                        // final progress before the thread exits.
                        if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            downloading = false;
                            // Image views may only be changed on the UI thread, so the icon swap
                            // is posted there.
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.btn_playicon);
                                    icon.setImageBitmap(bm);
                                }
                            });
                            Log.i("handleData()", "Reason: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));


                        }

                        // A failure also ends polling, leaving the bar where it last stood and the
                        // download icon unchanged.
                        if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                            Log.i("handleData()", "Reason: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
                        }

                        // The cast comes before the division to avoid integer division: 25 of 100
                        // bytes gives 0.25 here, where int division would give 0.
                        final float dl_progress = (float) bytes_downloaded / bytes_total;

                        rview.setProgress(dl_progress);

                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Scales the fraction to the bar's 0 to 100 range, so 0.25 becomes
                                // 25.
                                mProgressBar.setProgress((int) (dl_progress * 100));
                            }
                        });
                        // Closed on every pass, because each pass opens a new query cursor.
                        cursor.close();
                    }
                }
            }).start();
        }
    }
}
