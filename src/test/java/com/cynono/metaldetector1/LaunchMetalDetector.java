package com.cynono.metaldetector1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: launches MainActivity under Robolectric as a phone's launcher does, on a device with a
 * magnetometer and an accelerometer, taps Start detection, sends each magnetometer reading of
 * -Dreadings ("x,y,z" in microtesla, several separated by ';'), prints the screen's text and the
 * alarm after one timer tick, and taps Stop detection at the end.
 * mvn -q test -Dtest=LaunchMetalDetector -Dreadings="30,40,0;300,400,0;400,500,0"
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMetalDetector {

    /**
     * Shared with MainActivityTest through static imports; prepareDevice makes fresh sensors for
     * each launch.
     */
    static Sensor magnetometer, accelerometer;
    /** The last MediaPlayer the app created: MagneticSensor's alarm sound. */
    static MediaPlayer alarmSound;

    /** The host's part: the device's sensors, and a media player that decodes the alarm sound. */
    static void prepareDevice(boolean withMagnetometer) {
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        if (withMagnetometer) {
            // Without it MainActivity shows its not-supported dialog, as MainActivityTest checks.
            shadowOf(sensorManager()).addSensor(magnetometer);
        }
        shadowOf(sensorManager()).addSensor(accelerometer);
        // Every source gets a 1000 ms length and no preparation delay, so the app's alarm sound
        // can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Null until the app creates a player; the loop in launch reads it after the first tick.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> alarmSound = player);
    }

    static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Sends one reading to the listeners registered for the sensor, as the device does. */
    static void send(Sensor sensor, double x, double y, double z) {
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(System.nanoTime())
                .setValues(new float[] {(float) x, (float) y, (float) z}).build(), sensor);
    }

    /** Waits past one 100 ms timer tick and runs what reached the main looper. */
    static void tick() throws InterruptedException {
        // 150 ms leaves 50 ms of margin past the tick before the main looper is run.
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean vibrating() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).isVibrating();
    }

    @Test
    public void launch() throws InterruptedException {
        prepareDevice(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button startButton = activity.findViewById(R.id.startbutton);
        TextView output = activity.findViewById(R.id.outputtext);
        startButton.performClick();
        // An unset property gives one empty entry, which is skipped, so only start and stop run.
        for (String reading : System.getProperty("readings", "").split(";")) {
            if (reading.isBlank()) {
                continue;
            }
            // Each reading needs three numbers; fewer throws ArrayIndexOutOfBoundsException, a
            // non-number NumberFormatException.
            String[] xyz = reading.split(",");
            send(magnetometer, Double.parseDouble(xyz[0].trim()), Double.parseDouble(xyz[1].trim()),
                    Double.parseDouble(xyz[2].trim()));
            tick();
            System.out.println(reading.trim() + " uT: " + output.getText() + " | alarm: vibration "
                    + (vibrating() ? "on" : "off") + ", sound " + (alarmSound.isPlaying() ? "on" : "off"));
        }
        // The same button toggles, so this second click stops detection.
        startButton.performClick();
        System.out.println(startButton.getText());
    }
}
