/*
 * Base activity that, while the PIN lock is on, listens to the accelerometer from onStart to
 * onStop and opens PinEntryActivity when the summed acceleration changes fast enough.
 */
package com.quatevan.invisiblesocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

// ShakeTabActivity on an Activity base: a shake opens the PIN entry while the lock is on
public class ShakeActivity extends Activity implements SensorEventListener{

	private IVTAPP 			m_app = null;
	private static final String TAG = "ShakeActivity";

	/**
	 * Limit on the scaled rate of change computed in onSensorChanged.
	 */
	private static final int    SHAKE_THRESHOLD = 800;
	private static final int    DATA_X = SensorManager.DATA_X;
	private static final int    DATA_Y = SensorManager.DATA_Y;
	private static final int    DATA_Z = SensorManager.DATA_Z;

	private SensorManager       sensorManager;
	private Sensor              accelerormeterSensor;
	private long                lastTime;
	private float               lastX;
	private float               lastY;
	private float               lastZ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_app = (IVTAPP)getApplication();
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		accelerormeterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// With the lock off ("NO", also the default when unset), no listener is registered and no
		// sensor events arrive.
		if(m_app.get_passenabled().equals("NO"))
			return;
		if (accelerormeterSensor != null)
			sensorManager.registerListener(this, accelerormeterSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Unregisters on every stop, so events stop while the screen is not visible.
		if(sensorManager != null)
			sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Checked again for each event, so turning the lock off stops shakes from opening the PIN
		// screen even while the listener is still registered.
		if(m_app.get_passenabled().equals("NO"))
			return;
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;

		long currentTime = System.currentTimeMillis();
		long gabOfTime = (currentTime - lastTime);
		// Takes at most one sample per 100 ms; faster events are dropped and don't update the last
		// values.
		if (gabOfTime > 100)
		{
			lastTime = currentTime;
			// The three axes are summed and compared with the previous sum; e.g. a sum going from
			// 9.8 to 25.0 in 150 ms gives 15.2 / 150 * 10000 ≈ 1013, above 800, while the same
			// jump over 200 ms gives 760 and does nothing. The first sample sees lastTime 0, so
			// the gap is the whole clock value and the speed is near zero.
			float speed = Math.abs(event.values[DATA_X] + event.values[DATA_Y] + event.values[DATA_Z] - lastX - lastY - lastZ) / gabOfTime * 10000;
			if (speed > SHAKE_THRESHOLD)
			{
				// A sustained shake can start the PIN screen again on each later sample above the
				// threshold.
				startActivity(new Intent(ShakeActivity.this, PinEntryActivity.class));
			}
			// The previous values are updated after the check, whether or not it fired.
			lastX = event.values[DATA_X];
			lastY = event.values[DATA_Y];
			lastZ = event.values[DATA_Z];
		}
	}
}
