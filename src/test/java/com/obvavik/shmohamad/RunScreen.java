/*
 * Finds the chosen screen among the package's launcher activities, builds it with that launch
 * intent, lets the host run, prints the action bar title and every visible non-empty text in tree
 * order, and saves the decor view as a PNG.
 */
package com.obvavik.shmohamad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvavik.shmohamad.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The run command (see README), not a test: starts the launcher activity named by -Dscreen the way
 * Android starts it, with the stub server running, lets it settle, prints the visible text and
 * writes target/&lt;screen&gt;.png. AndroidHost does the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunScreen {

    @Test
    public void run() throws Exception {
        // The -Dscreen system property names the screen; Audio69427 is used when it is absent.
        String screen = System.getProperty("screen", "Audio69427");
        StubServer.start();
        AndroidHost.install();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> activityClass = null;
        // Matching on "." plus the screen name stops "Audio69427" from matching a class whose
        // simple name merely ends with it. If several activities match, the last one wins.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                // The matched class is set on the launch intent, so the activity receives an
                // explicit main/launcher intent.
                launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (activityClass == null) {
            throw new IllegalArgumentException("No launcher activity " + screen);
        }
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().visible().get();
        // Runs the host for 5000 before anything is read or drawn.
        AndroidHost.run(5000);

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen + ": " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        printText(root);

        // The bitmap takes the decor view's current laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void printText(View view) {
        // isShown is false when the view or any ancestor is hidden. Returning here skips the whole
        // hidden subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
