/*
 * Gson target for an institute-list response: an error flag, a message and a list of institutes,
 * with each JSON key bound by SerializedName. Object fields stay null when their keys are missing.
 */
package com.zenvolor.eyoklama.Models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InstituteList {

    @SerializedName("has_error")
    public Boolean hasError;

    @SerializedName("error_message")
    public String errorMessage;

    @SerializedName("kurum_liste")
    public List<institute> instituteList;

    public class institute{

        /**
         * A primitive int, so a missing ku_id leaves 0 rather than null.
         */
        @SerializedName("ku_id")
        public int id;

        @SerializedName("ku_adi")
        public String name;

        @SerializedName("ku_sistem")
        public String systemURL;

        @SerializedName("ku_logo")
        public String logo;

        @SerializedName("ku_proje")
        public String project;

        @SerializedName("beacons_common_uid")
        public String beaconUid;
    }
}
