/*
 * Contract for handing a beacon's uuid, major and minor values to a service.
 */
package com.zenvolor.eyoklama.Services;

public interface IBeaconAttendanceService {

    public void BeaconService(String uuid,String major,String minor);
}
