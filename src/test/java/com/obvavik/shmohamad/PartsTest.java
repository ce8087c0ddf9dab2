/*
 * Checks the app's custom views, its date and time helpers, SetRingtoneService and the standalone
 * Audio69427 track-info callbacks, each on its own. Views are built in code with attribute sets
 * from Robolectric, attached or measured directly, and checked by size, span count, drawn pixels
 * or TextView's private marquee state under native graphics. setUp starts the stub server and the
 * host, and the service and callback tests read results from recorded broadcasts, the ringtone
 * defaults and the shown track-info texts.
 */
package com.obvavik.shmohamad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ShapeDrawable;
import android.media.RingtoneManager;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obvavik.shmohamad.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static org.junit.Assert.*;

/** The custom views, the small utilities, SetRingtoneService and the orphan Audio69427 track-info callbacks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartsTest {
    /**
     * Prefix of SetRingtoneService's extras and result broadcasts.
     */
    private static final String RINGTONE = "com.obvavik.shmohamad.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StubServer.start();
        AndroidHost.install();
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawableWithinItsReference() {
        LinearLayout root = new LinearLayout(context);
        FrameLayout reference = new FrameLayout(context);
        reference.setId(R.id.recycler);
        root.addView(reference, 400, 400);
        // The reference is the 400 x 400 frame carrying the recycler id; width ratio 0.5 and
        // height ratio 0.25 of it give the cap expected for fit.
        AspectRatioImageView fit = imageView("heightFromWidth|widthFromHeight", "0.25");
        reference.addView(fit, 300, 300); // capped to 200 x 100, where the 100 x 50 drawable fits at scale 2
        AspectRatioImageView free = imageView("heightFromWidth", "1"); // no such ancestor: not capped
        root.addView(free, 300, WRAP_CONTENT);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(root);
        AndroidHost.run(50);
        AspectRatioImageView scrolled = imageView("heightFromWidth|widthFromHeight", "1");
        // With an unspecified height only the 300 width limits it, and the 2:1 drawable gives a
        // height of 150, as for free.
        scrolled.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(0, UNSPECIFIED)); // as in a ScrollView
        assertArrayEquals(new int[]{200, 100, 300, 150, 300, 150}, new int[]{fit.getWidth(), fit.getHeight(),
                free.getWidth(), free.getHeight(), scrolled.getMeasuredWidth(), scrolled.getMeasuredHeight()});
    }

    @Test
    public void columnGridAddsColumnsOnALargeScreenInLandscape() {
        // The default configuration keeps the 2 columns passed to the constructor.
        assertEquals(2, grid().getSpanCount());
        RuntimeEnvironment.setQualifiers("sw600dp-w960dp-h600dp-large-land-mdpi");
        ColumnGridLayoutManager grid = grid();
        assertEquals(3, grid.getSpanCount()); // columns near 600 / 2 wide
        RecyclerView list = grid.recyclerViewRef.get();
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list); // detached and attached again, as when the screen returns
        parent.addView(list);
        AndroidHost.run(100);
        // The span count must stay 3 after reattachment rather than fall back to 2.
        assertEquals(3, grid.getSpanCount());
    }

    @Test
    public void scrimInsetsLayoutsPaintTheirSystemWindowInsets() throws Exception {
        // Each scrim layout paints the inset areas with its insetForeground colour, red here.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        for (Class<?> type : new Class<?>[]{ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class,
                ScrimInsetsRelativeLayout.class}) {
            FrameLayout root = new FrameLayout(context);
            root.addView((View) type.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs));
            // 10 px inset at the top and 20 px at the bottom: y 5 falls in the top band, y 190 in
            // the bottom band (180 to 200), and y 100 in between stays transparent.
            root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, 10, 0, 20)).build());
            root.measure(makeMeasureSpec(100, EXACTLY), makeMeasureSpec(200, EXACTLY));
            root.layout(0, 0, 100, 200);
            Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            assertArrayEquals(type.getSimpleName(), new int[]{Color.RED, 0, Color.RED},
                    new int[]{bitmap.getPixel(50, 5), bitmap.getPixel(50, 100), bitmap.getPixel(50, 190)});
        }
    }

    @Test
    public void scrollingTextViewMarqueesWithoutFocus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        LinearLayout root = new LinearLayout(activity);
        EditText focused = new EditText(activity);
        root.addView(focused);
        ScrollingTextView title = new ScrollingTextView(activity);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        title.setText("A title far too long to fit into the narrow title view at once");
        root.addView(title, 100, WRAP_CONTENT);
        activity.setContentView(root);
        // Focus goes to the edit text, so the title never holds focus; its marquee must run anyway
        // and keep running after the window loses focus.
        assertTrue(focused.requestFocus());
        AndroidHost.run(100);
        assertTrue(marqueeRuns(title));
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(false);
        assertTrue(marqueeRuns(title));
    }

    @Test
    public void dateParserReadsFeedDatesAndNeverGivesNull() {
        // The first form gives the zone as GMT and the second as a numeric offset; the third has a
        // two-digit year and EDT, four hours behind GMT, so it gives the same instant as the
        // first.
        assertEquals(1594116000000L, DateParser.parse("Tue, 07 Jul 2020 10:00:00 GMT").getTime());
        assertEquals(1594751400000L, DateParser.parse("Tue, 14 Jul 2020 18:30:00 +0000").getTime());
        assertEquals(1594116000000L, DateParser.parse("7 Jul 20 06:00 EDT").getTime());
        // Unparseable and null input both still give a Date.
        assertNotNull(DateParser.parse("soon"));
        assertNotNull(DateParser.parse(null));
    }

    @Test
    public void timeFormatterShowsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.formatTime(0));
        // 75999 ms shows 1:15 because fractions of a second are dropped, not rounded; 3661000 ms
        // is 61 minutes 1 second, and minutes are not carried into hours.
        assertEquals("1:15", TimeFormatter.formatTime(75999));
        assertEquals("61:01", TimeFormatter.formatTime(3661000));
    }

    @Test
    public void setRingtoneServiceCopiesTheTrackAndMakesItTheDefault() throws IOException {
        // Records success and error broadcasts; the three requests copy an asset, a remote file
        // and a live stream, each for a different ringtone type.
        List<Intent> results = AndroidHost.record(RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        setRingtone(item("intro.mp3", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        setRingtone(item("http://localhost:8765/audio/song.mp3", AudioItem.TrackType.REMOTE),
                RingtoneManager.TYPE_NOTIFICATION);
        setRingtone(item("http://localhost:8765/radio/stream", AudioItem.TrackType.LIVE), RingtoneManager.TYPE_ALARM);
        // The results must arrive in request order: the asset and remote copies succeed, while the
        // live stream brings ERROR and leaves no alarm default.
        assertTrue(AndroidHost.runUntil(() -> results.size() == 3, 10000));
        assertArrayEquals(new String[]{RINGTONE + "RINGTONE_SET", RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR"},
                results.stream().map(Intent::getAction).toArray());
        assertEquals(32266, defaultLength(RingtoneManager.TYPE_RINGTONE)); // intro.mp3
        assertEquals(32265, defaultLength(RingtoneManager.TYPE_NOTIFICATION)); // song.mp3
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void orphanCallbackShowsAnItemsInfo() {
        // Given only the launched activity and an item, the fallback shows the item's own title
        // and description, with no stream text.
        new Audio69427_ItemInfoFallback(TrackInfoTest.launch(), item("x.mp3", AudioItem.TrackType.ASSET)).run();
        assertArrayEquals(new String[]{"X", null, "About x"},
                TrackInfoTest.texts(R.id.title_text, R.id.shoutcast_text, R.id.description_text));
    }

    @Test
    public void orphanCallbacksMarkABadStatusPageAndReportAFailure() {
        Audio69427 activity = TrackInfoTest.launch();
        // Status -3 for the radio stream's status page marks it bad; track 3 is Stub Radio, so its
        // info then shows the title with no stream text.
        new Audio69427_TrackMetadataCallback(activity, null).onStatus("http://localhost:8765/radio/stream", -3);
        TrackInfoTest.trackInfo(activity, 3); // shown without asking the status page
        assertArrayEquals(new String[]{"Stub Radio", null}, TrackInfoTest.texts(R.id.title_text, R.id.shoutcast_text));

        // A failed track-info request ends in a toast.
        new Audio69427_TrackInfoFailure(activity).run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    private AspectRatioImageView imageView(String mode, String heightRatio) {
        // Every view shares width ratio 0.5 and a reference view with the recycler id; only the
        // mode and the height ratio vary per caller.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, mode).addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, heightRatio).build());
        // A 100 x 50 drawable gives the 2:1 aspect that the expected sizes are derived from.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static ColumnGridLayoutManager grid() {
        // A fresh activity per call, so the span count reflects the qualifiers in force at that
        // moment.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(grid);
        activity.setContentView(list);
        AndroidHost.run(100);
        return grid;
    }

    /** TextView runs its marquee only while the view counts as focused (or selected). */
    private static boolean marqueeRuns(ScrollingTextView view) {
        // mMarquee is TextView's private marquee helper; null means no marquee has been created.
        Object marquee = ReflectionHelpers.getField(view, "mMarquee");
        return marquee != null && !(Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isStopped");
    }

    private static AudioItem item(String uri, AudioItem.TrackType type) {
        AudioItem item = new AudioItem();
        item.uri = uri;
        item.trackType = type;
        item.title = "X";
        item.description = "About x";
        return item;
    }

    private void setRingtone(AudioItem item, int type) {
        context.startService(new Intent(context, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", item)
                .putExtra(RINGTONE + "AUDIO_FOLDER", "Audio69427").putExtra(RINGTONE + "RINGTONE_TYPE", type));
    }

    private long defaultLength(int type) throws IOException {
        try (ParcelFileDescriptor file = context.getContentResolver().openFileDescriptor(
                RingtoneManager.getActualDefaultRingtoneUri(context, type), "r")) {
            return file.getStatSize();
        }
    }
}
