/*
 * Runs the Command Cordova plugin under Robolectric and checks both what it answers and which
 * broadcasts it sends. Each test takes the plugin from the activity's own plugin manager.
 * SystemService is registered for the reboot, screenshot and update actions, records every intent
 * Command broadcasts, and can supply a screen bitmap. run executes an action and idles the main
 * looper, while answers collects each PluginResult through the overridden callback. The update
 * tests drive the DownloadManager by hand: they set a request's shadow status, then broadcast
 * completion for a download id.
 */
package com.brivaza.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.galteto.appandroid.MainActivity;

import display.SystemService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    private MainActivity activity;
    private CordovaPlugin command;
    private DownloadManager downloads;
    private final SystemService service = new SystemService();
    private final List<PluginResult> answers = new ArrayList<>();
    /**
     * A null web view is enough because sendPluginResult is overridden, so results never leave the
     * test and are only appended to answers, in order.
     */
    private final CallbackContext web = new CallbackContext("web", null) {
        @Override
        public void sendPluginResult(PluginResult result) {
            answers.add(result);
        }
    };

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fetching the plugin named Command from the live web view's plugin manager means the
        // tests check the instance that the app's config loaded, not one they built themselves.
        command = ((CordovaWebViewEngine.EngineView) activity.findViewById(100))
                .getCordovaWebView().getPluginManager().getPlugin("Command");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"REBOOT", "TAKE_SCREENSHOT", "UPDATE_APK"}) {
            filter.addAction("php.intent.action." + action);
        }
        // Without this registration no broadcast reaches service, and its received list stays
        // empty.
        activity.getApplicationContext().registerReceiver(service, filter);
        downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Android numbers downloads from 1, Robolectric from 0: take 0, so that Command's is 1 as on a device
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/")));
    }

    private void run(String action) throws Exception {
        // execute must return true for every action run here; idling for two seconds lets
        // main-looper work that Command posts, even delayed work within that span, finish before
        // the test asserts.
        assertTrue(command.execute(action, new JSONArray(), web));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void complete(long download) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download));
        // Idling delivers the broadcast to registered receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertAnswer(PluginResult.Status status, String message) {
        // Checks only the newest answer, and with no answer yet get(-1) throws, so callers use it
        // only once an answer is expected; getStatus returns an int, hence the ordinal comparison.
        PluginResult answer = answers.get(answers.size() - 1);
        assertEquals(status.ordinal(), answer.getStatus());
        assertEquals(message, answer.getStrMessage());
    }

    @Test
    public void configLoadsCommand() throws Exception {
        assertTrue(command instanceof Command);
        // An action Command does not know must make execute return false.
        assertFalse(command.execute("unknown", new JSONArray(), web));
    }

    @Test
    public void reboot() throws Exception {
        run("reboot");
        assertAnswer(PluginResult.Status.OK, "Rebooting...");
        assertEquals("php.intent.action.REBOOT", service.received.get(0).getAction());
    }

    @Test
    public void screenshotAnswersTheScreenAsBase64Jpeg() throws Exception {
        // service writes this 64 by 48 bitmap, filled with red 200, green 40 and blue 40, as the
        // screenshot JPEG.
        service.screen = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        service.screen.eraseColor(Color.rgb(200, 40, 40));
        run("screenshot");
        byte[] jpeg = Base64.decode(answers.get(0).getStrMessage(), Base64.DEFAULT);
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(64, shot.getWidth());
        assertEquals(48, shot.getHeight());
        int pixel = shot.getPixel(32, 24);
        // JPEG is lossy, so the centre pixel (32, 24) only has to come within 10 of red 200 and
        // green 40.
        assertTrue(Math.abs(Color.red(pixel) - 200) < 10 && Math.abs(Color.green(pixel) - 40) < 10);
    }

    @Test
    public void updateDownloadsThenAsksTheServiceToInstall() throws Exception {
        run("update");
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ids-philips.apk");
        // Id 1 is Command's request, since setup already took id 0.
        DownloadManager.Request request = shadowOf(downloads).getRequest(1);
        assertEquals("https://updates.example/smartv/android/ids-android.apk", shadowOf(request).getUri().toString());
        assertEquals(apk.getPath(), shadowOf(request).getDestination().getPath());
        // No answer yet, because update replies only when its download completes.
        assertTrue(answers.isEmpty());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(1);
        Intent install = service.received.get(0);
        assertEquals("php.intent.action.UPDATE_APK", install.getAction());
        assertEquals(apk.getAbsolutePath(), install.getStringExtra("filePath"));
        assertEquals("com.galteto.appandroid", install.getStringExtra("packageName"));
        assertAnswer(PluginResult.Status.OK, "App actualizada con éxito");

        // once done, a new update downloads again rather than answering that one is under way
        run("update");
        // There is still one answer, so the second run neither errors nor replies, and its
        // request, id 2, writes to the same file.
        assertEquals(1, answers.size());
        assertEquals(apk.getPath(), shadowOf(shadowOf(downloads).getRequest(2)).getDestination().getPath());
    }

    @Test
    public void updateInstallsNothingWhenAnotherDownloadCompletesOrItsOwnFails() throws Exception {
        run("update");
        // Completion of download 0, the one setup enqueued, must be ignored.
        complete(0);
        assertTrue(answers.isEmpty());
        shadowOf(shadowOf(downloads).getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        complete(1);
        assertAnswer(PluginResult.Status.ERROR, "Descarga fallida");
        // A failed download answers ERROR and sends no install broadcast.
        assertTrue(service.received.isEmpty());
    }

    @Test
    public void updateWhileOneDownloadsAnswersError() throws Exception {
        run("update");
        run("update");
        // The second run comes before any completion, so the first download still counts as under
        // way.
        assertAnswer(PluginResult.Status.ERROR, "Actualización en curso");
    }
}
