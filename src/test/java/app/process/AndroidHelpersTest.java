/*
 * Robolectric tests of Android helpers used by scripts: overlay permission checks and its settings
 * screens, the process name, clipboard reads on the main thread, image decoding, the shared Gson
 * and process closing. Each test sets up Robolectric shadow state, calls one helper and checks the
 * started intents, toasts or results.
 */
package app.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import app.pluto.runtime.R;
import app.script.ContextStringTask;
import app.script.ui.BitmapDecoder;
import app.script.ui.OverlayPermissionToast;

import com.stardust.concurrent.VolatileDispose;
import com.stardust.lormerex.LormeRex;
import com.stardust.lormerex.core.image.ImageWrapper;
import com.stardust.lormerex.runtime.ScriptRuntime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void overlayPermissionIsCheckedAndItsSettingsOpened() {
        // Robolectric reports the overlay permission as granted.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(OverlayPermissions.hasOverlayPermission(app));

        // Run directly, the task both starts the overlay settings screen for this package and
        // shows the no-permission text.
        new OverlayPermissionToast(app).run();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), intent.getData());
        assertEquals(app.getString(R.string.text_no_floating_window_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheOverlayScreenTheAppDetailsOpen() {
        // With checking on, starting an intent no activity resolves throws, and only the app
        // details intent is registered, so this passes only if openOverlaySettings falls back to
        // that screen.
        shadowOf(app).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.getPackageName(), null));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, info);
        OverlayPermissions.openOverlaySettings(app);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void processNameIsThatOfThisProcess() {
        String name = ProcessNameHelperKt.myProcessName(app);
        // Application.getProcessName is the platform's own answer for the current process.
        assertEquals(Application.getProcessName(), name);
        assertTrue(name, !name.isEmpty());
    }

    @Test
    public void clipboardTextIsReadOnTheUiThread() throws Exception {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", "copied text"));
        // The runtime's uiHandler posts to the main looper, which Robolectric runs only when
        // idled.
        ScriptRuntime runtime = LormeRex.getInstance().createRuntime();
        VolatileDispose<String> result = new VolatileDispose<>();
        runtime.uiHandler.post(new ContextStringTask(runtime, result));
        // Idling runs the posted task on this thread before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("copied text", result.blockedGet());
    }

    @Test
    public void imageStreamsAreDecodedAndClosed() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3 by 2 bitmap, so width 3 proves the decoded image came from these bytes.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        boolean[] closed = new boolean[2];
        // The overridden close records that the decoder closed the stream.
        InputStream image = new ByteArrayInputStream(png.toByteArray()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        ImageWrapper wrapper = (ImageWrapper) BitmapDecoder.INSTANCE.apply(image);
        assertNotNull(wrapper);
        assertEquals(3, wrapper.bitmap.getWidth());
        assertTrue(closed[0]);
        // Reading throws, so the decoder's error must pass through while the stream still gets
        // closed.
        InputStream failing = new InputStream() {
            @Override
            public int read() {
                throw new IllegalStateException("broken stream");
            }

            @Override
            public void close() {
                closed[1] = true;
            }
        };
        assertThrows(IllegalStateException.class, () -> BitmapDecoder.INSTANCE.apply(failing));
        assertTrue(closed[1]);
    }

    @Test
    public void theSharedGsonWritesNulls() {
        // A null map value stays in the output, which Gson writes only with null serialization on.
        assertEquals("{\"k\":null}", JsonUtils.gson.toJson(Collections.singletonMap("k", null)));
    }

    @Test
    public void processCloserDestroysItsProcess() throws Exception {
        // Needs a sleep binary on the host; waitFor returns true only if the process exits within
        // 5 s.
        Process process = new ProcessBuilder("sleep", "30").start();
        new ProcessCloser(process).close();
        assertTrue(process.waitFor(5, TimeUnit.SECONDS));
    }
}
