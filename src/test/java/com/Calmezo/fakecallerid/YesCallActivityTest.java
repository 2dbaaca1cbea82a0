/*
 * Robolectric tests that start YesCallActivity from the app's launcher intent and check what it
 * shows and does. The caller name, number and photo path are seeded in the "pref" shared
 * preferences, and the photo also needs the static FakeRingingActivity.showPhoto flag; all of
 * these are set before launch because the activity reads them when it starts. Helpers launch the
 * activity, compare shown drawables by resource, read the timer's running state and time how a
 * saved photo is scaled. The tests cover window setup, the speaker toggle, the end-call screen
 * with its delayed close and process kill, and proximity-driven wake locks.
 */
package com.Calmezo.fakecallerid;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.os.PowerManager;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class YesCallActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same private preferences file whose values the activity is asserted to display,
     * so seeding it here controls the caller details.
     */
    private final SharedPreferences pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);

    /** The activity that the manifest's launcher intent starts. */
    private ActivityController<YesCallActivity> launch() {
        // The launch intent comes from the manifest, so the next check fails if the launcher entry
        // stops pointing at YesCallActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(YesCallActivity.class.getName(), intent.getComponent().getClassName());
        // Only the controller is built here; callers run setup() to take the activity through
        // create, start and resume.
        return Robolectric.buildActivity(YesCallActivity.class, intent);
    }

    private static boolean shows(Activity a, int id, int drawable) {
        ImageView view = a.findViewById(id);
        // Drawables loaded from one resource share a ConstantState, so comparing those references
        // identifies the resource without comparing pixels.
        return view.getDrawable().getConstantState() == a.getDrawable(drawable).getConstantState();
    }

    private static boolean timerStarted(Activity a) {
        // Reads the view's private mStarted field by reflection to tell whether its timer is
        // running.
        return ReflectionHelpers.getField(a.findViewById(R.id.time), "mStarted");
    }

    private Bitmap photoShownFor(int width, int height) throws Exception {
        // Writes a blank PNG of the requested size to the app's files directory so the activity
        // has a real image to decode and shrink.
        File file = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pref.edit().putString("file_path", file.getPath()).commit();
        // The path alone is not enough, because the photo is shown only while this static flag is
        // set.
        FakeRingingActivity.showPhoto = true;
        ImageView photo = launch().setup().get().findViewById(R.id.photoIV);
        // Returns the decoded bitmap so callers can check the scaled width and height.
        return ((BitmapDrawable) photo.getDrawable()).getBitmap();
    }

    @Test
    public void opensWithTheSavedCallerAndARunningTimer() {
        // commit() writes synchronously, so the values are stored before the activity reads them
        // on launch.
        pref.edit().putString("callName", "Ann Lee").putString("callNumber", "555-0101").commit();
        YesCallActivity a = launch().setup().get();

        // Masking leaves out any other window flags, so the check only requires that all three of
        // these are set.
        int flags = FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON | FLAG_SHOW_WHEN_LOCKED;
        assertEquals(flags, a.getWindow().getAttributes().flags & flags);
        assertNull(a.getSupportActionBar());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals("Ann Lee", ((TextView) a.findViewById(R.id.nameTV)).getText().toString());
        assertEquals("555-0101", ((TextView) a.findViewById(R.id.numberTV)).getText().toString());
        // With showPhoto unset, the photo view keeps the default galary drawable.
        assertTrue(shows(a, R.id.photoIV, R.drawable.galary));
        assertTrue(timerStarted(a));
    }

    @Test
    public void showsTheSavedPhotoShrunkOnlyWhileFlagged() throws Exception {
        // A 600x1000 photo comes back as 120x200, with both sides divided by 5.
        Bitmap shown = photoShownFor(600, 1000);
        assertEquals(120, shown.getWidth());
        assertEquals(200, shown.getHeight());
        // The activity clears the flag once it has shown the photo, so the second launch falls
        // back to the default drawable.
        assertFalse(FakeRingingActivity.showPhoto);
        assertTrue(shows(launch().setup().get(), R.id.photoIV, R.drawable.galary));
    }

    @Test
    public void shrinksByTheLargerRatioAndLeavesSmallPhotosWhole() throws Exception {
        // 1000x600 comes back 200 wide, again divided by 5, while 150x100 keeps its full width of
        // 150.
        assertEquals(200, photoShownFor(1000, 600).getWidth());
        assertEquals(150, photoShownFor(150, 100).getWidth());
    }

    @Test
    public void speakerTapsSwapTheIcon() {
        YesCallActivity a = launch().setup().get();
        // Each tap toggles the icon, so two taps return it to s6_speak.
        a.findViewById(R.id.speaker).performClick();
        assertTrue(shows(a, R.id.speaker, R.drawable.s6_speak_on));
        a.findViewById(R.id.speaker).performClick();
        assertTrue(shows(a, R.id.speaker, R.drawable.s6_speak));
    }

    @Test
    public void endCallShowsTheEndedCallThenClosesAfterThreeSeconds() throws Exception {
        YesCallActivity a = launch().setup().get();
        a.findViewById(R.id.end_call).performClick();

        ColorDrawable top = (ColorDrawable) a.findViewById(R.id.up_layout).getBackground();
        assertEquals(a.getColor(R.color.orng), top.getColor());
        assertTrue(shows(a, R.id.pic_border, R.drawable.s6_head_photo_back));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.hold).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.endcall).getVisibility());
        assertFalse(timerStarted(a));

        // At 2 seconds the activity must not be finishing yet. The loop then waits up to 200 × 50
        // ms = 10 s and stops early once the process kill is recorded.
        Thread.sleep(2000);
        assertFalse(a.isFinishing());
        for (int i = 0; i < 200 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
            Thread.sleep(50);
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(a.isFinishing());
    }

    @Test
    public void proximityTurnsTheScreenOffAndBackOnWhileListening() {
        ShadowSensorManager sensors = shadowOf(app.getSystemService(android.hardware.SensorManager.class));
        // The proximity sensor has to be registered before setup() so the activity finds it and
        // registers its listener.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        sensors.addSensor(proximity);
        ActivityController<YesCallActivity> controller = launch().setup();

        // A reading of 0 counts as near and must acquire a proximity screen-off wake lock.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0}).build());
        PowerManager.WakeLock off = ShadowPowerManager.getLatestWakeLock();
        assertTrue(off.isHeld());
        assertEquals(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, (int) ReflectionHelpers.getField(off, "mFlags"));
        // Another near reading replaces the lock and leaves the first one released.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0}).build());
        assertFalse(off.isHeld());
        off = ShadowPowerManager.getLatestWakeLock();
        assertTrue(off.isHeld());
        // Far while the device is interactive takes no lock; far while it is not takes one.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5}).build());
        assertSame(off, ShadowPowerManager.getLatestWakeLock());
        // After the device reports it is not interactive, the next far reading takes a new lock
        // and releases the old one.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5}).build());
        PowerManager.WakeLock on = ShadowPowerManager.getLatestWakeLock();
        assertNotSame(off, on);
        assertTrue(on.isHeld());
        assertFalse(off.isHeld());

        // Pausing keeps the listener, but stopping removes it and releases the held lock.
        assertTrue(sensors.hasListener(controller.pause().get(), proximity));
        assertFalse(sensors.hasListener(controller.stop().get(), proximity));
        assertFalse(on.isHeld());
    }
}
