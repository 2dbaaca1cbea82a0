/*
 * Shows the in-call screen of a simulated answered call. The caller name, number and photo path
 * are read from the "pref" preferences, a call timer starts, and a speaker icon can be toggled.
 * Tapping end call changes the screen's look on API 23 and later, then after about three seconds
 * closes every activity in the task and kills the process. While the screen is resumed, the
 * proximity sensor drives the wake lock: a near reading takes a proximity screen-off lock, and a
 * far reading with the display off swaps it for a partial lock. onStop removes the listener and
 * releases any lock still held.
 */
package com.Calmezo.fakecallerid;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class YesCallActivity extends AppCompatActivity implements SensorEventListener {


    private SensorManager mSensorManager;
    private Sensor mProximity;
    private PowerManager mPowerManager;
    /**
     * Holds whichever lock turnOffScreen or turnOnScreen took last, or null before the first
     * sensor reading.
     */
    private PowerManager.WakeLock mWakeLock;
    private boolean speaker_on = false;
    private ImageView load_speaker,image_border;
    private Chronometer cm;
    private RelativeLayout rl;
    private TextView holdTV,endcallTV;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // These flags let the screen show over the keyguard and switch the display on. They, the
        // no-title request and the full-screen flags are all set before setContentView, because
        // requestWindowFeature fails once content has been added.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        //for turn OFF Title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //for turn FULL SCREEN
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.call_yes);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        // getDefaultSensor gives null on a device without a proximity sensor, and the same value
        // is passed to registerListener in onResume.
        mSensorManager = (SensorManager)
                getSystemService(Context.SENSOR_SERVICE);

        // Get the proximity sensor
        mProximity = mSensorManager.
                getDefaultSensor(Sensor.TYPE_PROXIMITY);

        getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Missing keys fall back to an empty string, so the name and number views are left blank
        // rather than failing.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        String callNumber       = settings.getString("callNumber", "");
        String callName       = settings.getString("callName", "");
        TextView  nameTV = (TextView) findViewById(R.id.nameTV);
        TextView numberTV = (TextView) findViewById(R.id.numberTV);
        image_border = (ImageView) findViewById(R.id.pic_border);

        holdTV = (TextView) findViewById(R.id.hold);
        endcallTV = (TextView) findViewById(R.id.endcall);
        nameTV.setText(callName);
        load_speaker = (ImageView) findViewById(R.id.speaker);
        rl=(RelativeLayout)findViewById(R.id.up_layout);
        numberTV.setText(callNumber);


        final ImageView iv = (ImageView) findViewById(R.id.photoIV);
        cm = (Chronometer) findViewById(R.id.time);
        // The timer is started as soon as the view exists, so the shown duration counts from the
        // creation of this screen.
        cm.start();
        String picture = settings.getString("file_path", "");
        // The stored photo is used only while FakeRingingActivity.showPhoto is set, and the flag is
        // cleared here, so a later start shows the default image unless the flag is set again.
        if(!picture.equals("") && FakeRingingActivity.showPhoto){
            // The photo is decoded at reduced size by ShrinkBitmap instead of at its full
            // resolution.
            Bitmap bm = ShrinkBitmap(picture);
            iv.setImageBitmap(bm);
            FakeRingingActivity.showPhoto = false;
        } else {
            iv.setImageResource(R.drawable.galary);
        }


        load_speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // This only swaps the icon. speaker_on is true while the s6_speak_on image is
                // shown.
                if (speaker_on){
                    load_speaker.setImageResource(R.drawable.s6_speak);
                    speaker_on = false;

                }else{
                    load_speaker.setImageResource(R.drawable.s6_speak_on);
                    speaker_on = true;

                }



            }
        });






        final ImageView endcall = (ImageView) findViewById(R.id.end_call);

        endcall.setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {
                // The whole visual change, including stopping the timer, runs only on API 23 and
                // later. Older versions keep the live layout and go straight to the delayed close.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    rl.setBackgroundColor(getColor(R.color.orng));

                    image_border.setImageDrawable(getDrawable(R.drawable.s6_head_photo_back));
                    holdTV.setVisibility(View.INVISIBLE);
                    endcallTV.setVisibility(View.VISIBLE);
                    cm.stop();
                }
                // short delay, then close the app
                Thread splashThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            int waited = 0;
                            // waited grows by 50 per 50 ms sleep, so the loop runs 60 times and
                            // the screen closes after about 3 seconds.
                            while (waited < 3000) {
                                sleep(50);
                                waited += 50;
                            }
                        } catch (InterruptedException e) {
                            // do nothing
                        } finally {
                            // finishAffinity needs API 16, so below that the thread ends without
                            // closing anything. Above it, the activities are finished and then the
                            // whole process is killed, not only this screen.
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                finishAffinity();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }  }
                    }
                };
                splashThread.start();


            }
        });

    }
    @Override
    protected void onResume() {
        super.onResume();
        // This registration pairs with the unregister call in onStop, so readings arrive only
        // while the screen is in front.
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
        // Register a listener for the sensor.
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
        // The wake lock goes with the listener; the next near reading after onResume takes it again.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }


    @Override
    public void onSensorChanged(SensorEvent event) {

        WindowManager.LayoutParams params = getWindow().getAttributes();
        float distance = event.values[0];

        // Only proximity events are handled. A distance of exactly 0 counts as near and turns the
        // screen off, and any other value counts as far.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {

            if(distance == 0){

                turnOffScreen();

            } else {
                mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
                // isInteractive exists from API 20. Older versions use isScreenOn, so turnOnScreen
                // runs only when the display is currently off.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && !mPowerManager.isInteractive()) {

                        turnOnScreen();
                    }
                } else {
                    if (mPowerManager.isScreenOn() == false) {

                        turnOnScreen();
                    }
                }

            }

        }

    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do something here if sensor accuracy changes.
    }

    /**
     * Releasing the held lock ends any proximity screen-off lock from turnOffScreen. On Lollipop
     * and later, a partial wake lock then keeps the CPU running.
     */
    private void turnOnScreen() {
        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tag");
        }
            mWakeLock.acquire();

    }

    /**
     * PROXIMITY_SCREEN_OFF_WAKE_LOCK is an API 21 constant, hence the TargetApi mark. While it is
     * held, the system blanks the display whenever the sensor reports near.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void turnOffScreen() {
        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock that mWakeLock holds is released before a new one replaces it, so at most one
        // lock is held.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "tag");
        mWakeLock.acquire();

    }

    /**
     * Decodes in two passes and returns a copy sampled so that neither side is far above 200
     * pixels. The first pass, with inJustDecodeBounds, reads only the dimensions. The larger
     * ceiling ratio to 200 becomes inSampleSize. For example, a 1000 by 600 image gives ratios 5
     * and 3, so inSampleSize is 5. An image of 200 or fewer pixels on both sides keeps the default
     * sample size and is decoded whole.
     */
    private Bitmap ShrinkBitmap(String file){
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, bmpFactoryOptions);

        int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight / (float) 200);
        int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth / (float) 200);

        if(heightRatio > 1 || widthRatio > 1){
            if(heightRatio > widthRatio){
                bmpFactoryOptions.inSampleSize = heightRatio;
            } else {
                bmpFactoryOptions.inSampleSize = widthRatio;

            }

        }
        // The flag must be cleared, or the second decode would again return only bounds and no
        // bitmap.
        bmpFactoryOptions.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, bmpFactoryOptions);
    }
}
