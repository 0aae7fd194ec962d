/*
 * Turns magnetic-field readings into an on-screen likelihood and an alarm. The sensor callback
 * computes the field's magnitude and stores it under mMagneticUTLock. A Timer thread fires every
 * 100 ms and, while isStartFlag is set, posts message 0 to mMagneticHandler on the thread that
 * built this object. The handler reads the stored magnitude, updates the TextView and switches
 * vibration and the looping sound on or off. register and unregister control the sensor listener,
 * setStart controls tick processing, and live updates need both.
 */
package com.cynono.metaldetector1;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Computes field magnitude from sensor events and, on a 100 ms timer tick, shows a likelihood
 * percentage and alarms past DETECT_VALUE.
 */
public class MagneticSensor implements SensorEventListener {

    /**
     * Magnitude above which a tick starts the alarm; the percentage already saturates at 600, so
     * the display reads 100 before this is crossed.
     */
    private static final int DETECT_VALUE = 620;
    private MediaPlayer fiveSeconds;
    private boolean isStartFlag;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private Context mContext;
    private int mTakenSamples = 0;
    private double[] mSampleArr = new double[25];
    private boolean mSampleState = true;
    private double mAverage = 0;
    private TextView mOutputTextView;
    private Vibrator mVibrator;
    /**
     * Vibration timings in ms, alternating off and on; with repeat index 0 the pattern loops from
     * the start until cancelled.
     */
    private long[] mVibratePattern = {500,500,500,500};
    private Timer mValueTimer = null ;
    /**
     * Tracks whether vibration is running, so ticks every 100 ms do not restart the pattern.
     */
    private boolean isVibe=false ;
    /**
     * Guards mMagneticUT between the sensor callback and the handler.
     */
    private final Object mMagneticUTLock = new Object();
    private float[] aValues = new float[3];
    private float[] mValues = new float[3];
    /**
     * Latest field magnitude, written by onSensorChanged and read by the handler; 0 until the
     * first event.
     */
    private double mMagneticUT = 0;


    /**
     * Must run on a thread with a Looper, such as the main thread, because the field initialiser
     * of mMagneticHandler binds to the current thread's Looper before this body runs.
     */
    public MagneticSensor(Context c, TextView outputtext) throws Exception {
        mContext = c;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mOutputTextView = outputtext;
        mVibrator = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
        loadMusic();
        mValueTimer = new Timer();
        // Ticks start after 100 ms and repeat every 100 ms on the Timer's own thread, so the UI
        // work is handed to mMagneticHandler instead of being done here.
        mValueTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(isStartFlag)
                    mMagneticHandler.sendEmptyMessage(0);
            }
        },100, 100);
    }

    /**
     * Stopping also silences the alarm, which no later tick would otherwise stop.
     */
    public void setStart(boolean flag){
        isStartFlag = flag;
        if (!flag) {
            vibe(false);
            playFiveSecs(false);
        }
    }

    /**
     * Starts or cancels the pattern only when the requested state differs from isVibe; repeated
     * calls with the same value do nothing.
     */
    public void vibe(boolean vibeOrNot) {
        if (vibeOrNot) {
            if (!isVibe) {
                isVibe = true;
                mVibrator.vibrate(mVibratePattern, 0); // vibe device
            } else {
                // do nothing
            }
        } else {
            if(isVibe) {
                isVibe = false;
                mVibrator.cancel();
            } else{
                // do nothing
            }
        }
    }


    /**
     * Prepares a looping player for the Alarm_Clock.mp3 asset; any exception is only printed and
     * construction continues.
     */
    private void loadMusic(){
        fiveSeconds=new MediaPlayer();
        try {
            AssetFileDescriptor afd = mContext.getAssets().openFd("Alarm_Clock.mp3");
            fiveSeconds.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            fiveSeconds.prepare();
            fiveSeconds.setVolume(50,50);
            fiveSeconds.setLooping(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses pause rather than stop, so the prepared player can start again without another prepare,
     * resuming where it paused.
     */
    public void playFiveSecs(boolean playFiveSeOrNot){

        if(playFiveSeOrNot){
            if(!fiveSeconds.isPlaying()){
                fiveSeconds.start();
            }
        }else{
            if(fiveSeconds.isPlaying()){
                fiveSeconds.pause();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            switch (event.sensor.getType()){
                case Sensor.TYPE_MAGNETIC_FIELD:
                    mValues = event.values.clone();
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    aValues = event.values.clone();
                    break;
                default:
            }

            float[] R = new float[16];
            float[] orientation = new float[3];

            SensorManager.getRotationMatrix(R, null, aValues, mValues);
            SensorManager.getOrientation(R, orientation);
            orientation[0] = (float)Math.toDegrees(orientation[0]);
            orientation[1] = (float)Math.toDegrees(orientation[1]);
            orientation[2] = (float)Math.toDegrees(orientation[2]);

            // Field strength is the length of the three-axis vector, e.g. (30, 40, 0) gives 50.
            double lMagneticUT = Math.sqrt(mValues[0]*mValues[0] + mValues[1]*mValues[1] + mValues[2]*mValues[2]);

            synchronized (mMagneticUTLock) {
                mMagneticUT = lMagneticUT;
            }

        }
    }


    /**
     * Clears the sampling state and re-registers the magnetic listener; SensorHandler calls this
     * whenever it resets its own baseline.
     */
    public void recalibrateSensor() {
        mSampleState = true;
        mTakenSamples = 0;
        mAverage = 0;
        unregister();
        register();
    }

    private Handler mMagneticHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A tick posted just before a stop is dropped, so it cannot restart the alarm.
            if (msg.what == 0 && isStartFlag) {
                double lMagneticUT;
                synchronized (mMagneticUTLock) {
                    lMagneticUT = mMagneticUT;
                }

                Log.d(Common.TAG, "mMagneticUT : " + mMagneticUT);

                // Offset of 300 and slope of 1/3: 330 gives 10, 450 gives 50; 300 or less clamps
                // to 0, 600 or more to 100.
                int percentage = (int) (lMagneticUT / 3) - 100;

                if (percentage < 0) {
                    percentage = 0;
                } else if (percentage > 100) { //max 100%
                    percentage = 100;
                }

                mOutputTextView.setText(mContext.getString(R.string.likelihood) + percentage + mContext.getString(R.string.percent));

                // Each tick decides the alarm afresh, so it stops on the first tick where the
                // magnitude is 620 or below.
                if (lMagneticUT > DETECT_VALUE) {
                    vibe(true);
                    playFiveSecs(true);
                } else {
                    vibe(false);
                    playFiveSecs(false);
                }

            }

        }
    };


    /**
     * Listens to the default magnetic sensor at SENSOR_DELAY_NORMAL; setStart(true) is also needed
     * before ticks update the display.
     */
    public void register() {
        mSensorManager.registerListener(this, mSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * The last stored magnitude remains, so ticks keep showing it while isStartFlag stays true.
     */
    public void unregister() {
        mSensorManager.unregisterListener(this);
    }

}
