/*
 * Runs the detector screen: it builds a MagneticSensor tied to the output text and a SensorHandler
 * that watches device tilt. The start button toggles both listeners, alarm processing and a frame
 * animation of the search image. Ads come from a banner loaded in onCreate and, when a magnetic
 * sensor exists and testing is off, an interstitial whose loading is covered by a progress dialog
 * that dialogHandler shows on message 1 and hides on message 2. Pausing stops detection but keeps
 * isStart, so onResume restarts it; back must be pressed twice within 2.5 s to leave.
 */
package com.cynono.metaldetector1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity {

    private InterstitialAd mInterstitialAd;
    private Context mContext;
    private MagneticSensor msensor;
    private SensorHandler rhandler;
    private Button startbutton, recalibrate_button;
    private ImageView mSearchImageView;
    private Thread mSensorAnimationThread;
    /**
     * isStart holds the user's choice and is read by the animation thread and onPause/onResume;
     * mExit, set on pause and destroy, blocks later interstitial shows.
     */
    private boolean isStart = false, mExit;
    private SensorManager sensorManager = null;
    private ProgressDialog mDialog = null;
    private AdView mAdView;
    /**
     * True during the 2.5 s window after a first back press.
     */
    private boolean mFinishFlag = false;
    private Thread mFinishThread;
    /**
     * Posts to the main thread; used to end the process shortly after destroy.
     */
    private Handler mKillHandler = new Handler(Looper.getMainLooper());
    /**
     * Position in the four-frame animation, kept within 0..3 by updateThread.
     */
    private int mFrameIndex = 0;
    /** Counts animation starts; a thread stops once a newer start replaces it. */
    private volatile int mAnimationRun = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        mSearchImageView = findViewById(R.id.imageView);
        initDialog();
        addBanner();

        // If the constructor throws, msensor and rhandler stay null and only an alert is shown;
        // the buttons below still get their listeners.
        try {
            msensor = new MagneticSensor(this,
                    findViewById(R.id.outputtext));
            rhandler = new SensorHandler(this, msensor);
        } catch (Exception e) {
            AlertDialog.Builder error = new AlertDialog.Builder(this);
            error.setCancelable(false);
            error.setMessage(mContext.getString(R.string.not_support_2));

            error.setPositiveButton(mContext.getString(R.string.ok), null);
            error.show();
        }

        startbutton = findViewById(R.id.startbutton);
        // Stopping unregisters both listeners before setStart(false) silences the alarm, and puts
        // the first search frame back.
        startbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (isStart == true) {
                    isStart = false;
                    mSearchImageView.setImageResource(R.drawable.img_search);
                    msensor.unregister();
                    startbutton.setText(mContext.getString(R.string.start_detection));
                    rhandler.unregister();
                    msensor.setStart(false);
                } else {
                    isStart = true;
                    msensor.register();
                    // The animation thread must exist before the interrupt below;
                    // startDetectAnimation creates it.
                    startDetectAnimation();
                    startbutton.setText(mContext.getString(R.string.stop_detection));
                    rhandler.register();
                    // Interrupt only cuts the current sleep short; the loop catches it and keeps
                    // posting frames while isStart holds and mAnimationRun still matches.
                    mSensorAnimationThread.interrupt();
                    mSensorAnimationThread = null;
                    msensor.setStart(true);
                }

            }
        });

        recalibrate_button = findViewById(R.id.recalibrate_button);
        recalibrate_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Recalibration resets the sample state, re-registers the magnetic listener and
                // silences any alarm; while stopped it is refused with a toast.
                if (isStart == true) {
                    msensor.recalibrateSensor();
                    msensor.vibe(false);
                    msensor.playFiveSecs(false);
                } else {
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.yet_begin),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Without a magnetic sensor a non-cancelable dialog ends the activity; otherwise, outside
        // testing, message 1 shows the progress dialog that the ad flow later dismisses.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    mContext);
            alertDialogBuilder.setTitle(mContext.getResources().getString(R.string.not_support_1));

            alertDialogBuilder
                    .setMessage(mContext.getResources().getString(R.string.not_support_2))
                    .setCancelable(false)
                    .setPositiveButton(
                            mContext.getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }else {
            if(!Common.isTesting)
            {
                //show progress dialog
                Message dialogHandlerMessage = Message.obtain();
                dialogHandlerMessage.what = 1;
                dialogHandler.sendMessage(dialogHandlerMessage);
            }
        }

        // The interstitial is requested under the same condition as the progress dialog, since its
        // callbacks send the message 2 that dismisses it.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            if(!Common.isTesting){
                // add full screen advertising
                addFullBanner();
            }
        }
    }



    private void startDetectAnimation() {
        // Each start bumps mAnimationRun and captures the new value, so a thread from an earlier
        // start sees the mismatch and leaves its loop after its next sleep.
        final int run = ++mAnimationRun;
        mSensorAnimationThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Posts one frame step every 500 ms until isStart turns false or a newer start
                // replaces this thread.
                while (isStart && run == mAnimationRun) {
                    try {
                        // The thread only posts; the frame change runs in handler on the main
                        // thread, which owns the ImageView.
                        handler.sendMessage(handler.obtainMessage());
                        Thread.sleep(500);
                    } catch (Throwable t) {
                    }
                }
            }
        });

        mSensorAnimationThread.start();
    }

    /**
     * Bound to the main thread's Looper since the activity is created there; every message
     * advances one frame whatever its content.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateThread();
        }
    };

    /**
     * Cycles the four search images; mFrameIndex returns to 0 after the fourth frame.
     */
    private void updateThread() {
        // From 0, four messages show img_search, img_search1, img_search2 and img_search3; the
        // modulo never sees a value above 3.
        switch(mFrameIndex%4){
            case 0:
                mFrameIndex++;
                mSearchImageView.setImageResource(R.drawable.img_search) ;
                break;
            case 1:
                mFrameIndex++;
                mSearchImageView.setImageResource(R.drawable.img_search1) ;
                break;
            case 2:
                mFrameIndex++;
                mSearchImageView.setImageResource(R.drawable.img_search2) ;
                break;
            case 3:
                mFrameIndex = 0;
                mSearchImageView.setImageResource(R.drawable.img_search3) ;
                break;
        }
    }

    /**
     * Keeps the screen on for the whole activity and builds a non-cancelable progress dialog that
     * is shown only through dialogHandler message 1.
     */
    private void initDialog()
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mDialog = new ProgressDialog(mContext);
        mDialog.setCancelable(false);
        mDialog.setMessage("showing ads...");
    }



    /**
     * With Common.isTesting set, the request carries the id from Common.getTestDeviceId.
     */
    private void loadInterstitial() {
        AdRequest adRequest;
        if (!Common.isTesting) {
            adRequest = new AdRequest.Builder().build();
        } else {
            adRequest = new AdRequest.Builder().addTestDevice(Common.getTestDeviceId())
                    .build();
        }

        mInterstitialAd.loadAd(adRequest);
    }


    /**
     * Message 2 hides the dialog only if it is showing, so repeated or early 2s do nothing; other
     * values are ignored.
     */
    public Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                mDialog.show();
            } else if (msg.what == 2) {
                if (null != mDialog && mDialog.isShowing())
                    mDialog.dismiss();
            }
        }
    };

    /**
     * Called from onAdLoaded: it issues another load request, then shows the ad if it reports
     * loaded, dismissing the progress dialog in both branches. Once mExit is set it does nothing.
     */
    private void showInterstitial() {
        if (!mExit) {
            loadInterstitial();
            if (mInterstitialAd.isLoaded()) {
                //show interstitial ad

                Message dialogHandlerMessage = Message.obtain();
                dialogHandlerMessage.what = 2;
                dialogHandler.sendMessage(dialogHandlerMessage);

                mInterstitialAd.show();
            } else {

                Message dialogHandlerMessage = Message.obtain();
                dialogHandlerMessage.what = 2;
                dialogHandler.sendMessage(dialogHandlerMessage);

            }
        }
    }

    /**
     * Creates the interstitial and requests it; the listener then shows it on load or dismisses
     * the progress dialog on failure.
     */
    private void addFullBanner() {
        mInterstitialAd = new InterstitialAd(mContext);

        mInterstitialAd.setAdUnitId(Common.AD_UNIT_ID);
        loadInterstitial();

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Message dialogHandlerMessage = Message.obtain();
                dialogHandlerMessage.what = 2;
                dialogHandler.sendMessage(dialogHandlerMessage);
            }
        });

    }

    /**
     * Loads the layout's adView, with the test device id when Common.isTesting is set.
     */
    private void addBanner() {
        mAdView = this.findViewById(R.id.adView);

        // Initiate a generic request to load it with an ad.
        AdRequest adRequest ;

        if (!Common.isTesting) {
            adRequest = new AdRequest.Builder().build();
        }
        else
        {
            adRequest = new AdRequest.Builder().addTestDevice(Common.getTestDeviceId()).build();
        }

        mAdView.loadAd(adRequest);
    }


    @Override
    public void onBackPressed() {
        finishApplication();
    }

    /**
     * A first back press shows a toast and opens a 2.5 s window; a second press inside it
     * interrupts the timer thread and finishes. After the window the thread clears mFinishFlag, so
     * the next press counts as a first one again.
     */
    private void finishApplication(){

        if(!mFinishFlag){
            Toast.makeText(mContext, mContext.getResources()
                    .getString(R.string.finish), Toast.LENGTH_SHORT).show();
            mFinishFlag = true;
            mFinishThread = new Thread(){
                public void run(){
                    try{
                        sleep(2500);
                    }catch (InterruptedException e){

                    }
                    mFinishFlag = false;
                }
            };
            mFinishThread.start();
        }
        else{
            mFinishThread.interrupt();
            finish();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        mExit = true;

        if (null != mAdView)
            mAdView.destroy();

        // The process is killed 100 ms after destroy, which also ends the MagneticSensor timer
        // thread and any animation thread.
        mKillHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 100L);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Any ad progress dialog is hidden on pause.
        Message dialogHandlerMessage = Message.obtain();
        dialogHandlerMessage.what = 2;
        dialogHandler.sendMessage(dialogHandlerMessage);

        if (null != mAdView)
            mAdView.pause();

        // Detection, and with it the alarm, rests while the activity is away; onResume restarts it.
        if (isStart) {
            msensor.unregister();
            rhandler.unregister();
            msensor.setStart(false);
        }

        // This also stops a later onAdLoaded from showing an interstitial after the activity
        // returns, since onResume does not clear it.
        mExit = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (null != mAdView)
            mAdView.resume();

        // Restarts both listeners and tick processing only if the user had detection running.
        if (isStart) {
            msensor.register();
            rhandler.register();
            msensor.setStart(true);
        }

    }
}
