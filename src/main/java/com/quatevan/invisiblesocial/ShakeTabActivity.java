/*
 * Tab host that, whenever the app's pass setting is anything other than "NO", watches the
 * accelerometer between onStart and onStop and opens PinEntryActivity when the device is shaken.
 * Samples are taken at most once per 100 ms. The change in x+y+z since the last sample is divided
 * by the elapsed milliseconds, multiplied by 10000, and compared with SHAKE_THRESHOLD.
 */
package com.quatevan.invisiblesocial;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

public class ShakeTabActivity extends TabActivity implements SensorEventListener{

	private IVTAPP 			m_app = null;
	private static final String TAG = "ShakeTabActivity";
	
	/**
	 * Limit for the scaled speed. Example: a change of 10 in the summed axes over 101 ms gives
	 * 10/101*10000, about 990, which counts as a shake.
	 */
	private static final int    SHAKE_THRESHOLD = 800;
	private static final int    DATA_X = SensorManager.DATA_X;
    private static final int    DATA_Y = SensorManager.DATA_Y;
    private static final int    DATA_Z = SensorManager.DATA_Z;
    
    private SensorManager       sensorManager;
    private Sensor              accelerormeterSensor;
    /**
     * Starts at 0, so the first event always passes the 100 ms gate. Because the gap is then the
     * whole epoch time, the first speed is near zero and cannot trigger.
     */
    private long                lastTime;
    private float               speed;
    private float               lastX;
    private float               lastY;
    private float               lastZ;
    private float               x, y, z;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_app = (IVTAPP)getApplication();
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        accelerormeterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if(m_app.get_passenabled().equals("NO"))
        {
        }
	}
	@Override
    public void onStart()
    {
		super.onStart();
		// With the setting "NO" the listener is never registered, so no shake can open the PIN
		// screen.
		if(m_app.get_passenabled().equals("NO"))
			return;
	    if (accelerormeterSensor != null)
	    {
	    	sensorManager.registerListener(this, accelerormeterSensor, SensorManager.SENSOR_DELAY_GAME);
	    }
    }
	
	@Override
    public void onStop()
    {
		super.onStop();
		if((sensorManager == null) || (!m_app.get_passenabled().equals("NO")))
            sensorManager.unregisterListener(this);
    }
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
    	if(m_app.get_passenabled().equals("NO"))
    		return;
	}
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
    	if(m_app.get_passenabled().equals("NO"))
    		return;
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;
        
        long currentTime = System.currentTimeMillis();
        long gabOfTime = (currentTime - lastTime);
        if (gabOfTime > 100)
        {
            lastTime = currentTime;
            x = event.values[DATA_X];
            y = event.values[DATA_Y];
            z = event.values[DATA_Z];
            // Uses the difference of the axis sums, so changes of equal size on two axes in
            // opposite directions cancel out and count as no movement.
            speed = Math.abs(x + y + z - lastX - lastY - lastZ) / gabOfTime * 10000;
            if (speed > SHAKE_THRESHOLD)
            {
            	Intent intent = new Intent(ShakeTabActivity.this, PinEntryActivity.class);
	   	        startActivity(intent);
            }
            // The baseline becomes this sample, so the next speed measures the change since now.
            lastX = event.values[DATA_X];
            lastY = event.values[DATA_Y];
            lastZ = event.values[DATA_Z];
        }
	}
}
