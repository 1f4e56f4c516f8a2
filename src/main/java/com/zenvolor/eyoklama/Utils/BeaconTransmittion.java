/*
 * Holds a UUID, major and minor. From them it builds a beacon with manufacturer code 0x004C and a
 * transmitter whose parser matches that frame layout. The beacon and transmitter stay null until
 * setupBeaconTransmitter runs on API 21 or higher. Nothing here starts advertising; callers use
 * the two public fields.
 */
package com.zenvolor.eyoklama.Utils;

import android.content.Context;

import java.util.Arrays;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;

public class BeaconTransmittion {
    private static String TAG = "BeaconTransmitterClass";
    public BeaconTransmitter beaconTransmitter=null;
    private android.content.Context ctx;

    public Beacon beacon = null;

    private String uuid = "";
    private String major = "";
    private String minor = "";

    public BeaconTransmittion(Context ctx,
                              String uuid,
                              String major,
                              String minor) {
        this.ctx = ctx;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public void setupBeaconTransmitter() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The layout places the 16-byte UUID at bytes 4-19, then 2-byte major and minor, then
            // power at byte 24. The -56 is the measured power written into that byte.
            beacon = new Beacon.Builder()
                    .setId1(this.uuid)
                    .setId2(this.major)
                    .setId3(this.minor)
                    .setManufacturer(0x004C)
                    .setTxPower(-56)
                    .setDataFields(Arrays.asList(new Long[]{0l}))
                    .build();
            // Change the layout below for
            // other beacon types
            BeaconParser beaconParser = new BeaconParser()
                    .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
            beaconTransmitter = new BeaconTransmitter(ctx, beaconParser);
        }
    }
}
