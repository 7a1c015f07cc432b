package com.garrabex.globalgoggles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

// The feed comes from stubs/FeedServer.java, which .ci/run starts.
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    // Starts the app as Android does: the launcher activity from the package manager.
    private static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    private static ShadowDownloadManager downloads(Activity menu) {
        return shadowOf((DownloadManager) menu.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Taps the card, lets the download manager end the download with the given status and waits for the polling to end.
    private static ShadowDownloadManager.ShadowRequest tapAndEnd(Activity menu, DownloadCard card, int status) throws InterruptedException {
        card.performClick();
        waitFor(() -> card.downloading);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads(menu).getRequest(0));
        request.setStatus(status);
        waitFor(() -> !card.downloading);
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    private static void assertIcon(DownloadCard card, int drawable) {
        BitmapDrawable shown = (BitmapDrawable) card.icon.getDrawable();
        assertTrue(shown.getBitmap().sameAs(BitmapFactory.decodeResource(card.getResources(), drawable)));
    }

    @Test
    public void startShowsTheFeedsTwoVideos() throws Exception {
        Activity menu = launch();
        DownloadCard video1 = menu.findViewById(R.id.video1);
        DownloadCard video2 = menu.findViewById(R.id.video2);
        assertEquals("Alpine Flight\nOver the Glacier", video1.header.getText().toString());
        assertEquals("http://vrapp.example/videos/alpine flight.mp4", video1.downloadUrl);
        assertEquals("Coral Reef Dive", video2.header.getText().toString());
        assertEquals("http://vrapp.example/videos/coral_reef.mp4", video2.downloadUrl);
    }

    @Test
    public void tapWithoutFileEnqueuesOneDownloadAndFailureStopsIt() throws Exception {
        Activity menu = launch();
        DownloadCard card = menu.findViewById(R.id.video1);
        ShadowDownloadManager.ShadowRequest request = tapAndEnd(menu, card, DownloadManager.STATUS_FAILED);
        assertEquals(1, downloads(menu).getRequestCount());
        assertEquals("http://vrapp.example/videos/alpine%20flight.mp4", request.getUri().toString());
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(Uri.fromFile(new File(downloadsDir, "1.mp4")), request.getDestination());
        assertEquals("Alpine Flight\nOver the Glacier", request.getTitle().toString());
        assertIcon(card, R.drawable.btn_downloadplay);
    }

    @Test
    public void successfulDownloadShowsThePlayIcon() throws Exception {
        Activity menu = launch();
        DownloadCard card = menu.findViewById(R.id.video1);
        tapAndEnd(menu, card, DownloadManager.STATUS_SUCCESSFUL);
        assertIcon(card, R.drawable.btn_playicon);
    }

    @Test
    public void tapWithFileOpensTheCardboardQuestion() throws Exception {
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "2.mp4");
        video.getParentFile().mkdirs();
        assertTrue(video.createNewFile());
        Activity menu = launch();
        menu.findViewById(R.id.video2).performClick();
        Intent question = shadowOf(menu).getNextStartedActivity();
        assertEquals(CarboardQuestionActivity.class.getName(), question.getComponent().getClassName());
        assertEquals("file://" + video.getPath(), question.getStringExtra("url"));
        assertEquals(0, downloads(menu).getRequestCount());
    }
}
