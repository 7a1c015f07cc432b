/*
 * Runs the app from its launcher intent and checks the menu's video cards: the feed text and URLs
 * they show, the downloads a tap enqueues through the shadow DownloadManager, the icons after each
 * end status, and the handoff to the headset question when the file already exists. Feed traffic
 * is steered by the JVM's http.proxyPort property: most tests use the port given at start, while
 * some point it at a one-shot socket server or a closed port. Background work is awaited by
 * polling while the main looper is idled by hand.
 */
package com.garrabex.globalgoggles;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

// The feed comes from stubs/FeedServer.java, which .ci/run starts.
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * Kept so useTheStub can put the port back after a test redirects the feed elsewhere.
     */
    private static final String STUB_PORT = System.getProperty("http.proxyPort");
    /**
     * The empty url_audio1 and twitterurl elements are part of the feed on purpose: the last test
     * needs both items to load despite them.
     */
    private static final String FEED = "<app><item><name>A</name><url_high>http://a/1.mp4</url_high><url_audio1/></item>"
            + "<item><name>B</name><url_high>http://a/2.mp4</url_high></item><ui><twitterurl/></ui></app>";

    // Each test starts with no feed loaded, as a new process does, and the stub as the feed server.
    @Before
    public void forgetTheFeed() throws Exception {
        // Clearing the private static _appstate keeps a feed loaded, or a load that failed, in one
        // test from carrying over to the next.
        Field state = AppState.class.getDeclaredField("_appstate");
        state.setAccessible(true);
        state.set(null, null);
    }

    @After
    public void useTheStub() {
        System.setProperty("http.proxyPort", STUB_PORT);
    }

    // Serves the feed to one request once release is counted down, as a slow feed server does.
    private static void serveFeed(String feed, CountDownLatch release) throws Exception {
        // Port 0 picks a free port, the backlog is 1 and it listens on loopback only; the app's
        // HTTP requests then arrive here in proxy form.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        new Thread(() -> {
            // Both sockets close after this one exchange, so the server answers a single request
            // and then stops.
            try (ServerSocket listening = server; Socket client = listening.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), UTF_8));
                // Reads and drops request header lines up to the blank line that ends them.
                while (!request.readLine().isEmpty()) {
                }
                // If the latch is never counted down, the feed is still sent once the 5 seconds
                // run out, since await's result is ignored.
                release.await(5, TimeUnit.SECONDS);
                // HTTP/1.0 with no Content-Length: the body ends when the socket closes.
                client.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + feed).getBytes(UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    // Starts the app as Android does: the launcher activity from the package manager.
    private static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is taken from the manifest's launcher entry rather than named here,
        // so the test starts whatever the app starts.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    // Starts the app and waits until the menu has filled its cards from the feed.
    private static Activity menu() throws Exception {
        Activity menu = launch();
        DownloadCard video2 = menu.findViewById(R.id.video2);
        // A non-null downloadUrl is the sign that the feed has been applied;
        // menuShowsWhileTheFeedLoads shows it is null before that.
        waitFor(() -> video2.downloadUrl != null);
        return menu;
    }

    private static ShadowDownloadManager downloads(Activity menu) {
        return shadowOf((DownloadManager) menu.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 tries of 10 ms, about 5 seconds; each idle runs work posted to the main
        // thread while background threads move on during the sleep.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so a condition that never held fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    // Taps the card, lets the download manager end the download with the given status and waits for the polling to end.
    private static ShadowDownloadManager.ShadowRequest tapAndEnd(Activity menu, DownloadCard card, int status) throws InterruptedException {
        card.performClick();
        // Becoming true means the tap enqueued a download and polling began; getRequest(0) below
        // assumes it is the only request.
        waitFor(() -> card.downloading);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads(menu).getRequest(0));
        request.setStatus(status);
        // The polling must read the end status and clear the flag on its own.
        waitFor(() -> !card.downloading);
        // Runs main-thread work posted after polling ends, such as the icon change the callers
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    private static void assertIcon(DownloadCard card, int drawable) {
        BitmapDrawable shown = (BitmapDrawable) card.icon.getDrawable();
        // Drawables are compared by pixels, because the shown drawable is a different object from
        // a freshly decoded resource.
        assertTrue(shown.getBitmap().sameAs(BitmapFactory.decodeResource(card.getResources(), drawable)));
    }

    @Test
    public void startShowsTheFeedsTwoVideos() throws Exception {
        Activity menu = menu();
        DownloadCard video1 = menu.findViewById(R.id.video1);
        DownloadCard video2 = menu.findViewById(R.id.video2);
        assertEquals("Alpine Flight\nOver the Glacier", video1.header.getText().toString());
        assertEquals("http://vrapp.example/videos/alpine flight.mp4", video1.downloadUrl);
        assertEquals("Coral Reef Dive", video2.header.getText().toString());
        assertEquals("http://vrapp.example/videos/coral_reef.mp4", video2.downloadUrl);
    }

    @Test
    public void tapWithoutFileEnqueuesOneDownloadAndFailureStopsIt() throws Exception {
        Activity menu = menu();
        DownloadCard card = menu.findViewById(R.id.video1);
        ShadowDownloadManager.ShadowRequest request = tapAndEnd(menu, card, DownloadManager.STATUS_FAILED);
        assertEquals(1, downloads(menu).getRequestCount());
        // The card keeps the space in downloadUrl, as the first test shows, while the enqueued
        // request has it encoded as %20.
        assertEquals("http://vrapp.example/videos/alpine%20flight.mp4", request.getUri().toString());
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The file is named after the card, as 2.mp4 is for video2 in
        // tapWithFileOpensTheCardboardQuestion.
        assertEquals(Uri.fromFile(new File(downloadsDir, "1.mp4")), request.getDestination());
        assertEquals("Alpine Flight\nOver the Glacier", request.getTitle().toString());
        assertIcon(card, R.drawable.btn_downloadplay);
    }

    @Test
    public void cancelledDownloadStopsThePolling() throws Exception {
        Activity menu = menu();
        DownloadCard card = menu.findViewById(R.id.video1);
        card.performClick();
        waitFor(() -> card.downloading);
        ((DownloadManager) menu.getSystemService(Context.DOWNLOAD_SERVICE)).remove(0);
        waitFor(() -> !card.downloading);
    }

    @Test
    public void successfulDownloadShowsThePlayIcon() throws Exception {
        Activity menu = menu();
        DownloadCard card = menu.findViewById(R.id.video1);
        tapAndEnd(menu, card, DownloadManager.STATUS_SUCCESSFUL);
        assertIcon(card, R.drawable.btn_playicon);
    }

    @Test
    public void tapWithFileOpensTheCardboardQuestion() throws Exception {
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "2.mp4");
        video.getParentFile().mkdirs();
        // Must create a new file, so the card finds it already there and plays instead of
        // downloading.
        assertTrue(video.createNewFile());
        Activity menu = menu();
        menu.findViewById(R.id.video2).performClick();
        Intent question = shadowOf(menu).getNextStartedActivity();
        assertEquals(CarboardQuestionActivity.class.getName(), question.getComponent().getClassName());
        assertEquals("file://" + video.getPath(), question.getStringExtra("url"));
        // With the file present, the tap enqueues nothing.
        assertEquals(0, downloads(menu).getRequestCount());
    }

    @Test
    public void menuShowsWhileTheFeedLoads() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        serveFeed(FEED, release);
        // Not menu(): the latch holds the feed back, so the null downloadUrl below shows the menu
        // appears before the feed.
        DownloadCard video1 = launch().findViewById(R.id.video1);
        assertNull(video1.downloadUrl);
        release.countDown();
        waitFor(() -> "http://a/1.mp4".equals(video1.downloadUrl));
    }

    @Test
    public void feedFailedWithoutNetworkLoadsAgainWithItsEmptyElements() throws Exception {
        // The socket is closed at once, leaving a port where nothing listens, so the feed request
        // is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        DownloadCard video1 = menu().findViewById(R.id.video1);
        // After the failed load the URL is "" rather than null, which also lets menu() stop
        // waiting.
        assertEquals("", video1.downloadUrl);
        // A latch of 0 lets the feed be sent as soon as the request has been read.
        serveFeed(FEED, new CountDownLatch(0));
        // The second launch has to fetch the feed again: the assertions below pass only if the
        // failed result is not reused.
        Activity menu = menu();
        video1 = menu.findViewById(R.id.video1);
        DownloadCard video2 = menu.findViewById(R.id.video2);
        assertEquals("A", video1.header.getText().toString());
        assertEquals("http://a/1.mp4", video1.downloadUrl);
        assertEquals("B", video2.header.getText().toString());
        assertEquals("http://a/2.mp4", video2.downloadUrl);
    }
}
