package com.zenvolor.eyoklama.Services;

import android.app.Service;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.zenvolor.eyoklama.Utils.BeaconTransmittion;

import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.BeaconTransmitter;

/**
 * Advertises a beacon built from uuid, major and minor, then stops advertising and itself once the
 * timer has counted 300 ticks.
 */
public class BeaconAttendanceService extends Service implements IBeaconAttendanceService {
    public static String attendanceId = "";

    public BeaconAttendanceService() {
    }
    private Timer timer;
    private TimerTask timerTask;
    public int second = 0;

    public String uuid = "";
    public String major = "";
    public String minor = "";

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {



    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops advertising and the timer here so a stop from stopSelf or from the system does not
        // leave the beacon broadcasting or the timer thread running.
        if(bTransmitter != null){
            bTransmitter.beaconTransmitter.stopAdvertising();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // With no extras the fields keep their current values, so a sticky restart reuses whatever
        // the instance already holds.
        if(intent != null && intent.getExtras() != null){
            uuid = intent.getExtras().getString("uuid");
            major = intent.getExtras().getString("major");
            minor = intent.getExtras().getString("minor");
        }

        startTimer();
       return START_STICKY;
    }


    public BeaconTransmittion bTransmitter = null;


    public void startTimer() {

        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // Stops any earlier advertisement before bTransmitter is replaced; otherwise the
                // old transmitter would keep running unreferenced.
                if (bTransmitter != null) {
                    bTransmitter.beaconTransmitter.stopAdvertising();


                }

                int transmissionSupportedCode = BeaconTransmitter.checkTransmissionSupported(this.getApplicationContext());

                // Any code but SUPPORTED skips advertising, but the timer below is still started.
                if (transmissionSupportedCode == BeaconTransmitter.SUPPORTED) {

                    bTransmitter = new BeaconTransmittion(getApplicationContext(),uuid,major,minor);

                    bTransmitter.setupBeaconTransmitter();


                    bTransmitter.beaconTransmitter.startAdvertising(bTransmitter.beacon, new AdvertiseCallback() {
                        @Override
                        public void onStartFailure(int errorCode) {
                            Log.e("HATA", "Advertisement start failed with code: " + errorCode);
                        }

                        @Override
                        public void onStartSuccess(AdvertiseSettings settingsInEffect) {

                        }
                    });


                }

            }
        }catch (Exception e){
            // A transmitter that failed while being built or started is dropped, so the stop
            // paths don't reach its unset fields; the timer below still starts and ends the service.
            Log.e("HATA", "Beacon advertising could not be started", e);
            bTransmitter = null;
        }


        // First tick after one second and then once a second, so second reaches 300 about five
        // minutes after start. A repeated start cancels the earlier timer and counts again.
        if (timer != null) {
            timer.cancel();
        }
        second = 0;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {

               // Stop advertising after 300 seconds
               if(second==300){
                   // Advertising is stopped if it is still running; the timer and the
                   // service are stopped either way.
                   if (bTransmitter != null){
                      if(   bTransmitter.beaconTransmitter.isStarted()) {
                          bTransmitter.beaconTransmitter.stopAdvertising();
                      }
                   }
                   stoptimertask();
                }
                second++;
            }
        };
        timer.schedule(timerTask, 1000, 1000);

    }
    /**
     * Cancels the timer and ends the service; the null check turns repeated calls into no-ops.
     */
    public void stoptimertask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            stopSelf();
        }
    }

    /**
     * The values take effect only at the next startTimer, because the transmitter is built there.
     */
    @Override
    public void BeaconService(String uuid,String major, String minor) {
    this.uuid = uuid;
    this.major = major;
    this.minor = minor;
    }


    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }
}
