/*
 * Watches device tilt from accelerometer and magnetic-field events and resets the metal detector
 * when the phone moves too far. Orientation pitch and roll, in radians, are averaged over the
 * first 25 samples after each reset to form a baseline. Later samples are compared with it; a
 * pitch shift above 0.6 or a roll shift above 1.5 resets this baseline and MagneticSensor's, and
 * raises a warning dialog that also silences the alarm. One dialog button suppresses further
 * warnings, the other keeps them.
 */
package com.cynono.metaldetector1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorHandler implements SensorEventListener {

	private SensorManager mSensorManager;
	private Sensor mACCELEROMETER_Sensor, mMAGNETIC_FIELD_Sensor;
	private float[] mGravity, mGeomagnetic;
	/**
	 * Baseline pitch and roll; meaningful only once isCalibrated is true.
	 */
	private double mVerticalAverage = 0, mHorizontalAverage = 0;
	private int mSampleSize = 0;
	private boolean isCalibrated = false;
	/**
	 * Latest absolute distance of pitch and roll from the baseline.
	 */
	private double mVertical = 0, mHorizontal = 0;
	private double[] mVerticalAverageArr, mHorizontalAverageArr;
	private MagneticSensor mMagneticSensor = null;
	AlertDialog dialog;
	/**
	 * Once true, showWarning shows no more dialogs; the dialog's buttons set or clear it.
	 */
	private boolean isWarning;
	/**
	 * Stays 0 until the first alert, letting that first warning skip the dialog check.
	 */
	int count = 0;
	private Context mContext ;

	public SensorHandler(Context c, MagneticSensor magneticSensor) {
		mContext = c;
		this.isWarning=false;
		mVerticalAverageArr = new double[25];
		mHorizontalAverageArr = new double[25];
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		mACCELEROMETER_Sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMAGNETIC_FIELD_Sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mMagneticSensor = magneticSensor;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Orientation needs both readings, so nothing happens until one event of each type has
		// arrived.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			mGravity = event.values;
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			mGeomagnetic = event.values;

		if (mGravity != null && mGeomagnetic != null) {
			float R[] = new float[9];
			float I[] = new float[9];
			boolean success = SensorManager.getRotationMatrix(R, I, mGravity,
					mGeomagnetic);

			// getRotationMatrix returns false on failure, for instance in free fall; such events
			// are ignored.
			if (success) {
				float[] orientation = new float[3];
				SensorManager.getOrientation(R, orientation);

				if (isCalibrated) {
					// Absolute angles make tilt either way count the same: baseline 0.2 and pitch
					// -0.9 give |0.9 - 0.2| = 0.7, above the 0.6 limit.
					mVertical = Math.abs(Math.abs(orientation[1])
							- Math.abs(mVerticalAverage));
					mHorizontal = Math.abs(Math.abs(orientation[2])
							- Math.abs(mHorizontalAverage));

					// If both limits trip in one event, the second showWarning finds the first
					// dialog showing and adds none.
					if (mVertical > 0.6) {
						recalibrate();
						mMagneticSensor.recalibrateSensor();
						showWarning();
					}

					if (mHorizontal > 1.5) {
						recalibrate();
						mMagneticSensor.recalibrateSensor();
						showWarning();
					}
				} else {
					calibrate(orientation[1], orientation[2]);
				}
			}

		}
	}

	/**
	 * Zeroing the averages is required because calibrate adds the 25 samples onto them.
	 */
	public void recalibrate() {
		isCalibrated = false;
		mVerticalAverage = 0;
		mHorizontalAverage = 0;
		mSampleSize = 0;
	}

	/**
	 * Stores samples until 25 are held; the next call computes both averages and sets
	 * isCalibrated, discarding its own sample. E.g. 25 pitches of 0.2 give a vertical baseline of
	 * 0.2.
	 */
	public void calibrate(double vertical, double horizontal) {
		if (mSampleSize >= mVerticalAverageArr.length) {
			isCalibrated = true;
			for (double x : mVerticalAverageArr)
				mVerticalAverage += x;
			mVerticalAverage = mVerticalAverage / mVerticalAverageArr.length;

			for (double x : mHorizontalAverageArr)
				mHorizontalAverage += x;
			mHorizontalAverage = mHorizontalAverage / mVerticalAverageArr.length;
		} else {
			mVerticalAverageArr[mSampleSize] = vertical;
			mHorizontalAverageArr[mSampleSize] = horizontal;
			mSampleSize++;
		}
	}
	/**
	 * The first call always shows an alert; later calls show one only when no dialog is showing,
	 * and none at all while isWarning is set.
	 */
	public void showWarning() {
		if (!isWarning) {
			if (count == 0) {
				showAlert();
				count++;
			} else {
				if (dialog == null || !dialog.isShowing()) {
					showAlert();
				}
			}
		}
	}

	/**
	 * Both buttons reset both baselines and re-register the listeners, differing only in
	 * isWarning. Showing the alert silences the alarm at once, though the next 100 ms tick decides
	 * it again from the current magnitude.
	 */
	private void showAlert() {
		AlertDialog.Builder warningmess = new AlertDialog.Builder(mContext);
		warningmess.setCancelable(false);
		warningmess.setMessage(mContext.getString(R.string.dialog_content));

		warningmess.setPositiveButton(mContext.getString(R.string.show_again),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isWarning = true;
						recalibrate();
						mMagneticSensor.recalibrateSensor();
						unregister();
						register();
					}
				});

		warningmess.setNegativeButton(mContext.getString(R.string.yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isWarning = false;
						recalibrate();
						mMagneticSensor.recalibrateSensor();
						unregister();
						register();
					}
				});

		dialog = warningmess.show();
        mMagneticSensor.vibe(false);
        mMagneticSensor.playFiveSecs(false);
	}

	/**
	 * Registers for both sensors onSensorChanged needs; unregister removes this listener from
	 * both.
	 */
	public void register() {
		mSensorManager.registerListener(this, mACCELEROMETER_Sensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(this, mMAGNETIC_FIELD_Sensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void unregister() {
		mSensorManager.unregisterListener(this);
	}
}
