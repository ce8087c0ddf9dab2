/*
 * Starts every launcher activity of the app's package with the launcher intent, waits until its
 * recycler has laid out every adapter item, and collects each screen's row titles into one string
 * compared with the expected lists. The h1000dp qualifier gives a screen tall enough for all rows
 * to be bound at once, which the wait condition needs.
 */
package com.obvavik.shmohamad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.obvavik.shmohamad.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Each launcher activity, started from the manifest's launcher intent, opens and shows its list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LaunchTest {

    @Test
    public void eachLauncherActivityShowsItsList() throws Exception {
        // The stub server supplies the remote lists and feed the screens load.
        StubServer.start();
        AndroidHost.install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.obvavik.shmohamad");
        String shown = "";
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0)) {
            launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
                    launch).setup().visible().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Waits up to 20000 ms until the child count equals the adapter's item count, so every
            // row title can be read.
            AndroidHost.runUntil(() -> list.getChildCount() > 0 && list.getChildCount() == list.getAdapter().getItemCount(), 20000);
            shown += activity.getClass().getSimpleName() + ":";
            for (int i = 0; i < list.getChildCount(); i++) {
                shown += " " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText();
            }
            shown += "\n";
            // Each screen must also show its seek bar.
            assertTrue(activity.findViewById(R.id.seekbar).isShown());
        }
        // Order follows queryIntentActivities, one line per activity.
        assertEquals("Audio69427: Intro Chime Song Stub Radio Song Mix Tail\n"
                + "Podcast_1594163649_43fdc00169: Episode 1: Hello Episode 2: Goodbye\n", shown);
    }
}
