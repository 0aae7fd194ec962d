/*
 * Robolectric tests drive MainActivity through its lifecycle controller, using
 * LaunchMetalDetector's static helpers to prepare the device, send sensor readings and let the
 * timer run. launch() stores the controller and activity in fields that the view helpers, the
 * lifecycle calls and the @After method all read, so it must run first in each test. Readings go
 * straight to the registered listeners; a following tick() lets the timer's posts reach the output
 * text, the vibrator and the alarm player before anything is asserted.
 */
package com.cynono.metaldetector1;

import static com.cynono.metaldetector1.LaunchMetalDetector.accelerometer;
import static com.cynono.metaldetector1.LaunchMetalDetector.alarmSound;
import static com.cynono.metaldetector1.LaunchMetalDetector.magnetometer;
import static com.cynono.metaldetector1.LaunchMetalDetector.send;
import static com.cynono.metaldetector1.LaunchMetalDetector.sensorManager;
import static com.cynono.metaldetector1.LaunchMetalDetector.tick;
import static com.cynono.metaldetector1.LaunchMetalDetector.vibrating;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * prepareDevice runs before setup() because the activity checks for a magnetometer while it is
     * created; with false, only the accelerometer exists and the unsupported-device dialog
     * appears.
     */
    private MainActivity launch(boolean withMagnetometer) {
        LaunchMetalDetector.prepareDevice(withMagnetometer);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    private Button startButton() {
        return activity.findViewById(R.id.startbutton);
    }

    private String output() {
        return ((TextView) activity.findViewById(R.id.outputtext)).getText().toString();
    }

    /** Stops detection, so that MagneticSensor's timer posts nothing into later tests. */
    @After
    public void stopDetection() {
        // The button's text switches between start_detection and stop_detection, so stop_detection
        // means detection is still running and one more click ends it.
        if (activity != null && startButton().getText().equals(activity.getString(R.string.stop_detection))) {
            startButton().performClick();
        }
    }

    @Test
    public void launchShowsScreenAndDismissesAdDialogOnNoFill() {
        launch(true);
        assertNotNull(activity.findViewById(R.id.imageView));
        assertNotNull(activity.findViewById(R.id.adView));
        assertEquals(activity.getString(R.string.start_detection), startButton().getText().toString());
        Dialog adDialog = ShadowDialog.getLatestDialog();
        // The stub InterstitialAd reports no fill through a post on the main looper; the test
        // expects that post to have run, and the ProgressDialog to be dismissed, by the time
        // setup() returns.
        assertTrue(adDialog instanceof ProgressDialog);
        assertFalse(adDialog.isShowing());
    }

    @Test
    public void startRegistersSensorsAnimatesAndStopUndoes() throws InterruptedException {
        launch(true);
        ImageView image = activity.findViewById(R.id.imageView);
        startButton().performClick();
        assertEquals(activity.getString(R.string.stop_detection), startButton().getText().toString());
        // After Start, two listeners are registered for the magnetometer, and at least one
        // listener is registered for the accelerometer.
        assertEquals(2, shadowOf(sensorManager()).getListeners().stream()
                .filter(listener -> shadowOf(sensorManager()).hasListener(listener, magnetometer)).count());
        assertTrue(shadowOf(sensorManager()).getListeners().stream()
                .anyMatch(listener -> shadowOf(sensorManager()).hasListener(listener, accelerometer)));
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.img_search);
        send(magnetometer, 0, 0, 630);
        tick();
        assertTrue(alarmSound.isPlaying());

        startButton().performClick();
        assertEquals(activity.getString(R.string.start_detection), startButton().getText().toString());
        assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
        assertEquals(R.drawable.img_search, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The extra tick confirms that the timer, once stopped, posts nothing that restarts
        // vibration or sound.
        tick();
        assertFalse(vibrating());
        assertFalse(alarmSound.isPlaying());
    }

    @Test
    public void pauseWhileDetectingReleasesSensorsAndAlarmUntilResume() throws InterruptedException {
        launch(true);
        startButton().performClick();
        send(magnetometer, 0, 0, 630);
        tick();
        assertTrue(vibrating());

        // Pausing drops every listener and silences both alarms; resuming registers two listeners
        // again, and the last reading, still above the threshold, brings the alarm back after one
        // tick.
        controller.pause();
        tick();
        assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
        assertFalse(vibrating());
        assertFalse(alarmSound.isPlaying());

        controller.resume();
        tick();
        assertEquals(2, shadowOf(sensorManager()).getListeners().size());
        assertTrue(vibrating());
        assertTrue(alarmSound.isPlaying());
    }

    @Test
    public void likelihoodOfReading() throws InterruptedException {
        launch(true);
        startButton().performClick();
        // The reading (300, 400, 0) has a magnitude of 500 uT, which the screen shows as 66%.
        send(magnetometer, 300, 400, 0);
        tick();
        assertEquals(activity.getString(R.string.likelihood) + 66 + activity.getString(R.string.percent), output());
    }

    @Test
    public void likelihoodClampsToZeroAndHundred() throws InterruptedException {
        launch(true);
        startButton().performClick();
        // A magnitude of 50 uT shows 0%, and (400, 500, 0), about 640 uT, shows 100%; values
        // outside the range are clamped, not scaled.
        send(magnetometer, 30, 40, 0);
        tick();
        assertTrue(output().endsWith(" 0%"));
        send(magnetometer, 400, 500, 0);
        tick();
        assertTrue(output().endsWith(" 100%"));
    }

    @Test
    public void alarmPastThresholdAndSilenceBelow() throws InterruptedException {
        launch(true);
        startButton().performClick();
        send(magnetometer, 0, 0, 630);
        tick();
        assertTrue(vibrating());
        // The vibration pattern is four 500 ms steps.
        assertArrayEquals(new long[] {500, 500, 500, 500},
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).getPattern());
        assertTrue(alarmSound.isPlaying());
        send(magnetometer, 0, 0, 610);
        tick();
        assertFalse(vibrating());
        assertFalse(alarmSound.isPlaying());
    }

    @Test
    public void recalibrateNeedsDetectionAndSilencesAlarm() throws InterruptedException {
        launch(true);
        Button recalibrate = activity.findViewById(R.id.recalibrate_button);
        // Before detection starts, Recalibrate only shows the yet_begin toast; once an alarm is
        // running, it silences it at once, with no tick needed.
        recalibrate.performClick();
        assertEquals(activity.getString(R.string.yet_begin), ShadowToast.getTextOfLatestToast());

        startButton().performClick();
        send(magnetometer, 0, 0, 630);
        tick();
        assertTrue(alarmSound.isPlaying());
        recalibrate.performClick();
        assertFalse(vibrating());
        assertFalse(alarmSound.isPlaying());
    }

    /** 26 level readings: 25 samples and the one that averages them. */
    private static void holdLevel() {
        // A 50 uT magnetometer reading comes first, then gravity along z alone, so the level that
        // is averaged has no pitch and no roll.
        send(magnetometer, 0, 30, -40);
        for (int n = 0; n < 26; n++) {
            send(accelerometer, 0, 0, 9.81);
        }
    }

    private static void tilt(double pitch, double roll) {
        // Builds the gravity vector for a pitch and roll in radians; for pitch 0.7 this gives y ≈
        // 6.32 and z ≈ 7.50 m/s².
        send(accelerometer, 9.81 * Math.sin(roll), 9.81 * Math.sin(pitch), 9.81 * Math.cos(pitch) * Math.cos(roll));
    }

    private static AlertDialog clickLatestDialog(int button) {
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(button).performClick();
        // Idling runs whatever the button's handler posted, so that the dialog's effect is in
        // place before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return warning;
    }

    @Test
    public void pitchWarnsUntilShowAgainIsChosen() {
        launch(true);
        startButton().performClick();
        holdLevel();
        tilt(0.7, 0);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(activity.getString(R.string.dialog_content), shadowOf(warning).getMessage());
        // The positive button turns the warning off: after a second tilt, no new AlertDialog is
        // built and the old one stays hidden.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);

        holdLevel();
        tilt(0.7, 0);
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(warning.isShowing());
    }

    @Test
    public void rollWarnsAndYesKeepsWarnings() {
        launch(true);
        startButton().performClick();
        holdLevel();
        // A roll of 1.4 rad (about 80°) gives no visible warning, while 1.6 rad (about 92°) does,
        // so the roll limit lies between the two.
        tilt(0, 1.4);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        tilt(0, 1.6);
        // The negative button keeps warnings on: the next tilt builds a new dialog and shows it.
        AlertDialog first = clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);

        holdLevel();
        tilt(0, 1.6);
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void noMagneticSensorShowsDialogWhoseOkFinishes() {
        launch(false);
        assertEquals(activity.getString(R.string.not_support_1),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // OK on the unsupported-device dialog finishes the activity.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondBackPressExits() {
        launch(true);
        // The first Back press only shows the finish toast; the second one finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.finish), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
