/*
 * Shows a tilt angle worked out from the accelerometer, smoothed by a low-pass filter and written
 * to the screen on every third update. Listeners are registered in onResume and removed in
 * onPause. Each accelerometer or magnetometer event copies its values and calls
 * updateOrientationAngles, which uses the latest reading of both sensors. The filter factor comes
 * from the default preferences and the sign from the private "settings" file, which the button
 * flips and saves.
 */
package com.cytelin.antennapointer;

import static java.lang.Math.atan;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class fragment_inclinometer extends Fragment implements SensorEventListener {
    
    TextView inclinometer;
    private SensorManager mgr;
    private Sensor accel;
    private Sensor compass;
    
    /**
     * Each event overwrites only its own sensor's array, so the other keeps its last reading; both
     * start as zeros.
     */
    private final float[] mAccelerometerReading = new float[3];
    private final float[] mMagnetometerReading = new float[3];
    
    /**
     * A 3x3 matrix stored as nine floats, filled by getRotationMatrix; getOrientation then writes
     * azimuth, pitch and roll in radians.
     */
    private final float[] mRotationMatrix = new float[9];
    private final float[] mOrientationAngles = new float[3];
    
    double cLPF = 0.1;         //stała filtra LPF
    /**
     * Filter memory starts at 0, so a steady 10° with cLPF 0.3 is shown rising 3, 5.1, 6.57 and so
     * on toward 10.
     */
    double x_old = 0;
    double y_old = 0;
    double z_old = 0;
    double x = 0;
    double y = 0;
    double z = 0;
    /**
     * Counts the updates that pass the range check; the text is set when it is 0, 3, 6 and so on.
     */
    int counter;
    /**
     * Either 1 or -1; the button negates it.
     */
    int sign = 1;
    double incli_value;
    
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.fragment_inclinometer, container, false);
        getActivity().setTitle(getString(R.string.app_name));
        
        inclinometer = (TextView) view.findViewById(R.id.inclinometer);
        
        mgr = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        accel = mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        compass = mgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity()); //GLOBALNE USTAWIENIA (bez nawiązania do panelu z preferencjami)
        // The preference is stored as a string, so it is parsed here, with "0.3" used when it is
        // absent.
        cLPF = (float) Double.parseDouble(sharedPref.getString("lowPassFilter", "0.3"));
        // Read from the private "settings" file rather than the default preferences, defaulting to
        // 1.
        sign = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("sign", 1);
    
        Button signButton = (Button) view.findViewById(R.id.button);
        signButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flipped and written at once, so the next onCreateView starts with the new sign.
                sign = -sign;
                SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("sign", sign);
                // Commit the edits!
                editor.commit();
            }
        });
        
        
        
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister calls in onPause, so sensor updates only arrive between
        // onResume and onPause.
        mgr.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);  //TODO: sprawdzić czy UI nie będzie ok
        mgr.registerListener(this, compass, SensorManager.SENSOR_DELAY_UI);  //TODO: sprawdzić czy UI nie będzie ok
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mgr.unregisterListener(this, accel);
        mgr.unregisterListener(this, compass);
    }
    
    @Override
    public void onSensorChanged(SensorEvent event) {
        
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, mAccelerometerReading,
                    0, mAccelerometerReading.length);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mMagnetometerReading,
                    0, mMagnetometerReading.length);
        }
        // Runs after either sensor's event, so updates follow the combined event rate of both
        // sensors.
        updateOrientationAngles();
    }
    
    
    public void updateOrientationAngles() {
        // Update rotation matrix, which is needed to update orientation angles.
        mgr.getRotationMatrix(mRotationMatrix, null,
                mAccelerometerReading, mMagnetometerReading);
        mgr.getOrientation(mRotationMatrix, mOrientationAngles);
        
        // Pitch feeds only incli_value; the displayed angle comes from the raw accelerometer ratio
        // below.
        double pitch = Math.toDegrees(mOrientationAngles[1]);
        
        // Each axis angle is atan of that axis over the length of the other two. With readings
        // 4.9, 0 and 8.49, x is atan(4.9 / 8.49), which is atan(0.577) or 30°.
        x = mAccelerometerReading[0];
        double mianownikx = sqrt(mAccelerometerReading[1] * mAccelerometerReading[1] + mAccelerometerReading[2] * mAccelerometerReading[2]);
        x = x / mianownikx;
        
        y = mAccelerometerReading[1];
        double mianownikY = sqrt(mAccelerometerReading[0] * mAccelerometerReading[0] + mAccelerometerReading[2] * mAccelerometerReading[2]);
        y = y / mianownikY;
        
        z = mAccelerometerReading[2];
        double mianownikZ = sqrt(mAccelerometerReading[0] * mAccelerometerReading[0] + mAccelerometerReading[1] * mAccelerometerReading[1]);
        z = z / mianownikZ;
        
        x = atan(x);
        y = atan(y);
        z = atan(z);
        
        x = toDegrees(x);
        y = toDegrees(y);
        z = toDegrees(z);
        
        // atan keeps finite values within ±90°, so this test fails only for NaN. That happens, for
        // example, while all readings are still zero and the ratio is 0/0, so that update is
        // skipped.
        if ((x < 180) && (x > -180)) {
            x = x_old + cLPF * (x - x_old);       //tłumienie szumu δx
            // The filter state is saved before the sign is applied, so flipping the sign never
            // disturbs the smoothing.
            x_old = x;
    
            if (sign == 1) {
                x = x;
                // The orientation pitch is offset by 90°, so a pitch of -90° gives 0, and it is
                // negated for sign -1.
                incli_value = pitch + 90;
            } else {
                x = -x;
                incli_value = -pitch - 90;
            }
    
            if (counter % 3 == 0) {
                // String.format uses the default locale, so the decimal mark follows the device
                // settings.
                inclinometer.setText(String.format("%.1f°", x));
            }
            counter++;
            
        }
        
    }
    
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    
    }

}
