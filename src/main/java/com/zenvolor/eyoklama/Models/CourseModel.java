/*
 * Holds one scheduled course entry parsed from a JSON object, keeping every value as a string
 * without numeric or time parsing. The constructor reads each key with getString, so any missing
 * required key throws JSONException and no object is created. as_assistant is the one optional key
 * and becomes null when absent. The fields are set only in the constructor, and the getters return
 * them unchanged.
 */
package com.zenvolor.eyoklama.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseModel {

    String ctCode,clsId, couId, dayOfCourse, schDayNumber, schStartTime,schEndTime, clsName, couName, calWeekNumber, calWeekStartDate,asAssistant;


    public CourseModel(JSONObject jdata) throws JSONException {
        super();

        // On Android, getString converts numeric JSON values to their string form, so numbers such
        // as week counts arrive as text.
        this.calWeekNumber = jdata.getString("cal_week_number");
        this.schStartTime = jdata.getString("sch_start_time");
        this.schEndTime = jdata.getString("sch_end_time");
        this.clsId = jdata.getString("cls_id");
        this.schDayNumber = jdata.getString("sch_day_number");
        this.couName = jdata.getString("cou_name");
        this.clsName = jdata.getString("cls_name");
        this.couId = jdata.getString("cou_id");
        this.dayOfCourse = jdata.getString("day_of_course");
        this.ctCode = jdata.getString("ct_code");
        // The has() check stops a missing as_assistant from throwing, so callers of getAsAssistant
        // must handle null.
        this.asAssistant=jdata.has("as_assistant") ? jdata.getString("as_assistant") : null;
        this.calWeekStartDate = jdata.getString("cal_week_start_date");
    }

    public String getAsAssistant(){
        return asAssistant;
    }

    public String getCalWeekNumber() {
        return calWeekNumber;
    }

    public String getCalWeekStartDate() {
        return calWeekStartDate;
    }

    public String getClsId() {
        return clsId;
    }

    public String getClsName() {
        return clsName;
    }

    public String getCouId() {
        return couId;
    }

    public String getCouName() {
        return couName;
    }

    public String getCtCode() {
        return ctCode;
    }

    public String getDayOfCourse() {
        return dayOfCourse;
    }

    public String getSchDayNumber() {
        return schDayNumber;
    }

    public String getSchEndTime() {
        return schEndTime;
    }

    public String getSchStartTime() {
        return schStartTime;
    }

}
