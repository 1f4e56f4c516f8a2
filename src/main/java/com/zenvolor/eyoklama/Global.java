/*
 * Static helpers shared across the app: code-to-enum lookups for values exchanged with the server,
 * date parsing, formatting and arithmetic, MD5 hex digests, SweetAlertDialog-based loading and
 * alert dialogs, and OkHttp requests to the attendance backend. Per-institute server data is
 * cached in static maps keyed by institute ID. getInstituteLoginInfo fills instituteLoginInfo, and
 * the attendance-parameter and server-time getters read it for the institute of
 * SettingsBuilder.ActiveAccount. Every request built by _sendHttpGetRequest carries a User-Agent
 * that starts with the device ID, so loadParameters must have stored that ID first. A single
 * static loading dialog is shared: showLoadingView creates it only when none exists, and
 * closeLoadingView dismisses and clears it.
 */
package com.zenvolor.eyoklama;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.json.JSONException;
import org.json.JSONObject;

public class Global {
    /**
     * Media type for the request bodies that _sendHttpGetRequest builds when it is given a
     * JSONObject.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Base URL; getInstituteLoginInfo takes its server URL as a parameter instead of reading this
     * field.
     */
    public static String GlobalServerURL = "https://api.attendance.example";

    public static HashMap<String, HashMap<String, Object>> instituteStrings = new HashMap<>();  // String dictionary for each institute. Key holds the institute ID and Value holds jobject which represents institute strings.
    /**
     * Filled by getInstituteLoginInfo: each value map holds one key, "data", whose value is the
     * Gson-parsed server payload, so nested objects are LinkedTreeMap instances that the getters
     * below cast to.
     */
    public static HashMap<String, HashMap<String, Object>> instituteLoginInfo = new HashMap<>();   // jobject
    public static HashMap<String, HashMap<String, Object>> instituteParameters = new HashMap<>();   // Institute parameters. Key holds the institute ID and Value holds jobject which represents parameters.
    public static HashMap<String, Long> stopTimes = new HashMap<>();
    /**
     * Device ID, null until loadParameters reads it; sent as the first field of every request's
     * User-Agent.
     */
    private static String AndroidID = null;
    public static int bgColor = Color.WHITE;

    /**
     * The one loading dialog shared by showLoadingView and closeLoadingView; non-null from
     * creation until closeLoadingView clears it.
     */
    private static SweetAlertDialog LoadingView;

    public static enum SupportCreaterType {
        Academician("0"),
        SysAdmin("1"),
        UnitAdmin("2"),
        DepAdmin("3"),
        Student("4");

        private String value;

        private SupportCreaterType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Linear scan over the constants; returns null for any code not listed, including null
         * input, since equals on a non-null string with null is false.
         */
        public static SupportCreaterType ToEnum(String value) {
            for(SupportCreaterType v : values())
                if(v.getValue().equals(value)) return v;
            return null;
        }

        /**
         * Returns the constant names in declaration order, so index 0 is "Academician"; the enums
         * below repeat this pattern.
         */
        public static String[] getTexts() {
            SupportCreaterType[] tmp = values();
            String[] _tmp = new String[tmp.length];
            for(int i = 0; i < tmp.length; i++){
                _tmp[i] = tmp[i].name();
            }
            return _tmp;
        }
    }

    // Errors come from mobile Endpoint
    public static enum EndPointErrors {
        /**
         * The stored value is the full error text, so ToEnum matches only when the server message
         * equals it exactly.
         */
        AuthorityViolatioon("Error 111: Authority violation");

        private String value;

        private EndPointErrors(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static EndPointErrors ToEnum(String value) {
            for(EndPointErrors v : values())
                if(v.getValue().equals(value)) return v;
            return null;
        }

        public static String[] getTexts() {
            EndPointErrors[] tmp = EndPointErrors.values();
            String[] _tmp = new String[tmp.length];
            for(int i = 0; i < tmp.length; i++){
                _tmp[i] = tmp[i].name();
            }
            return _tmp;
        }
    }

    public static enum UserFirstPasswordStatus {
        NotFirstTime(0),
        FirstTime(1);

        private int value;

        private UserFirstPasswordStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for any integer other than 0 or 1.
         */
        public static UserFirstPasswordStatus ToEnum(int value) {
            for(UserFirstPasswordStatus v : values())
                if(v.getValue() == value) return v;
            return null;
        }

        /**
         * Decimal text of the code, e.g. FirstTime gives "1".
         */
        public String getStringValue() {
            return String.valueOf(value);
        }

        public static String[] getTexts() {
            UserFirstPasswordStatus[] tmp = values();
            String[] _tmp = new String[tmp.length];
            for(int i = 0; i < tmp.length; i++){
                _tmp[i] = tmp[i].name();
            }
            return _tmp;
        }
    }
    /**
     * Status codes run from 1 to 6; there is no constant for 0, so ToEnum(0) returns null.
     */
    public static enum ForgotPasswordServiceStatus {
        MissingParameter(1),
        UserNotFound(2),
        EmailAddressNotDefined(3),
        DbError(4),
        EmailCouldNotBeSend(5),
        EmailTimeout(6);

        private int value;

        private ForgotPasswordServiceStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ForgotPasswordServiceStatus ToEnum(int value) {
            for(ForgotPasswordServiceStatus v : values())
                if(v.getValue() == value) return v;
            return null;
        }

        public String getStringValue() {
            return String.valueOf(value);
        }

        public static String[] getTexts() {
            ForgotPasswordServiceStatus[] tmp = values();
            String[] _tmp = new String[tmp.length];
            for(int i = 0; i < tmp.length; i++){
                _tmp[i] = tmp[i].name();
            }
            return _tmp;
        }
    }
    public static enum AttendanceStatus {
        NotStarted(0),
        Opened(1),
        Completed(2);

        private int value;

        private AttendanceStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AttendanceStatus ToEnum(int value) {
            for(AttendanceStatus v : values())
                if(v.getValue() == value) return v;
            return null;
        }

        public static String[] getTexts() {
            AttendanceStatus[] tmp = AttendanceStatus.values();
            String[] _tmp = new String[tmp.length];
            for(int i = 0; i < tmp.length; i++){
                _tmp[i] = tmp[i].name();
            }
            return _tmp;
        }
    }
    public static enum AttendanceFilter {
        Exist(1),
        Absent(2),
        All(3);

        private int value;

        private AttendanceFilter(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AttendanceFilter ToEnum(int value) {
            for(AttendanceFilter v : values())
                if(v.getValue() == value) return v;
            return null;
        }

        public static String[] getTexts() {
            AttendanceFilter[] tmp = AttendanceFilter.values();
            String[] _tmp = new String[tmp.length];
            for(int i = 0; i < tmp.length; i++){
                _tmp[i] = tmp[i].name();
            }
            return _tmp;
        }
    }
    public static enum AttendanceTypes {
        ViaPassword(1),
        ViaBeacon(2),
        ViaQr(3);

        private int value;

        private AttendanceTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AttendanceTypes ToEnum(int value) {
            for(AttendanceTypes v : values())
                if(v.getValue() == value) return v;
            return null;
        }

        public static String[] getTexts() {
            AttendanceTypes[] tmp = AttendanceTypes.values();
            String[] _tmp = new String[tmp.length];
            for(int i = 0; i < tmp.length; i++){
                _tmp[i] = tmp[i].name();
            }
            return _tmp;
        }
    }
    /**
     * Absent is 0 and Exist is 1 here, while AttendanceFilter uses 1 for Exist and 2 for Absent,
     * so codes cannot be passed between the two enums.
     */
    public static enum StudentStatus {
        Absent(0),
        Exist(1),
        OnLeave(2);

        private int value;

        private StudentStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static StudentStatus ToEnum(int value) {
            for(StudentStatus v : values())
                if(v.getValue() == value) return v;
            return null;
        }

        public static String[] getTexts() {
            StudentStatus[] tmp = StudentStatus.values();
            String[] _tmp = new String[tmp.length];
            for(int i = 0; i < tmp.length; i++){
                _tmp[i] = tmp[i].name();
            }
            return _tmp;
        }
    }
    /**
     * Values mirror the sign of a comparison: -1 before, 0 equal, 1 after.
     */
    public static enum DateComparison {
        Date1BeforeDate2(-1),
        Date1EqualDate2(0),
        Date1AfterDate2(1);
        private int value;
        private DateComparison(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static DateComparison ToEnum(int value) {
            for(DateComparison v : values())
                if(v.getValue() == value) return v;
            return null;
        }

        /**
         * Human-readable description of the value; the three constants all hit a case, so the
         * default branch is not reached by them.
         */
        public String getText() {
            switch (value) {
                case -1:
                    return "Date1 is before Date2";
                case 0:
                    return "Date1 is equal Date2";
                case 1:
                    return "Date1 is after Date2";
                default:
                    return "";
            }
        }
    }
    /**
     * True for null or a zero-length string; whitespace-only text counts as non-empty.
     */
    public static boolean IsEmpty(String __obj) {
        if (__obj == null)
            return true;
        if (__obj.isEmpty())
            return true;
        return false;
    }
    /**
     * Compares toString(), so any object whose string form is empty counts as empty; calls with a
     * String-typed argument bind to the overload above instead.
     */
    public static boolean IsEmpty(Object __obj) {
        if (__obj == null)
            return true;
        if (__obj.toString().isEmpty())
            return true;
        return false;
    }
    /**
     * Works through Calendar so month and year boundaries roll over, e.g. adding 3 days to the
     * 30th of a 31-day month gives the 2nd of the next month; the default time zone applies.
     */
    public static Date addDays(Date date, int days)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days); //minus number would decrement the days
        return cal.getTime();
    }
    /**
     * Random UUID with its hyphens removed, leaving 32 hex characters.
     */
    public static String getUniqueID() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
    /**
     * A new SimpleDateFormat is built on each call, so no formatter state is shared between
     * callers; text that does not match the pattern throws ParseException.
     */
    public static Date StringToDateYMDHMS(String date) throws ParseException {
        SimpleDateFormat currFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return currFormatter.parse(date);
    }
    /**
     * Only time fields are parsed, so the resulting Date falls on the epoch date in the default
     * time zone.
     */
    public static Date StringToDateHMS(String date) throws ParseException {
        SimpleDateFormat currFormatter = new SimpleDateFormat("HH:mm:ss");
        return currFormatter.parse(date);
    }
    /**
     * Parses full date-time text and reprints it day first, dropping the seconds.
     */
    public static String ConvertYMDHMSToDMYHM(String date) throws ParseException {
        SimpleDateFormat currFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date_ = currFormatter.parse(date);
        SimpleDateFormat newFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        return newFormat.format(date_);
    }
    public static String ConvertYMDHMSToHM(String date) throws ParseException {
        SimpleDateFormat currentFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date_ = currentFormat.parse(date);
        SimpleDateFormat newFormat = new SimpleDateFormat("HH:mm");
        return newFormat.format(date_);
    }
    /**
     * Despite its name this formats as day and abbreviated month ("dd MMM") in the default locale;
     * the two week helpers below use it for their output.
     */
    public static String ConvertYMDSToHM(Date date) {
        SimpleDateFormat newFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());
        return newFormat.format(date);
    }
    /**
     * Sets the day of week to Monday within the Calendar's current week, whose first day follows
     * the default locale, then adds 6 days to reach the Sunday ending that week. Where weeks start
     * on Sunday, a Sunday input first moves forward to the following Monday.
     */
    public static String GetEndDateOfGivenDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        cal.add(Calendar.DAY_OF_WEEK, 6);
        return ConvertYMDSToHM(cal.getTime());
    }
    /**
     * Start-of-week counterpart: the same Monday step as GetEndDateOfGivenDay without the 6-day
     * offset, formatted as "dd MMM".
     */
    public static String GetStartDateOfGivenDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return ConvertYMDSToHM(cal.getTime());
    }
    /**
     * Keeps only the calendar date of the given Date, as seen in the default time zone.
     */
    public static String YYYYMMDDHHMMSStoYYYYMMDD(Date date) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);
    }
    /**
     * Reformats yyyy-MM-dd text to day, full month name and year; on a ParseException it logs and
     * returns the input unchanged rather than throwing.
     */
    public static String YYYYMMDDtoDMMMMYY(String _date) {
        DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat format2 = new SimpleDateFormat("d MMMM yyyy");
        String date = _date;
        try {
            date = format2.format(format1.parse(_date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
    public static String ConvertYMDToDMY(String date) throws ParseException
    {
        SimpleDateFormat currFormatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date_ = currFormatter.parse(date);
        SimpleDateFormat newFormat = new SimpleDateFormat("dd-MM-yyyy");
        return newFormat.format(date_);
    }
    public static String ConvertYMDToDMonthY(String date) throws ParseException
    {
        SimpleDateFormat currFormatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date_ = currFormatter.parse(date);
        SimpleDateFormat newFormat = new SimpleDateFormat("dd MMMM yyyy");
        return newFormat.format(date_);
    }
    /**
     * Builds an ordinal week label. When the default language is English, suffixes follow the
     * usual rules, e.g. 1 gives "1st", 22 gives "22nd" and 11 to 13 take "th". In any other
     * language the number is followed by a period, e.g. "3. ". Text that is not an integer is
     * returned as given.
     */
    public static String weekToEnglish(Context context, String p_week) {
        try {
            int i = Integer.parseInt(p_week);
            //not for Tr lang
            if (Locale.getDefault().getLanguage().toLowerCase().equals("en")) {
                // Checked before the last-digit switch so that 11, 12 and 13 are not given st, nd
                // or rd.
                if (i >= 11 && i <= 13) return i + "th" + " " + context.getString(R.string.week);
                switch (i % 10) {
                    case 1:
                        return i + "st" + " " + context.getString(R.string.week);
                    case 2:
                        return i + "nd" + " " + context.getString(R.string.week);
                    case 3:
                        return i + "rd" + " " + context.getString(R.string.week);
                }
                // Reached for last digits 0 and 4 to 9.
                return i + "th" + " " + context.getString(R.string.week);
            }
            //3 for tr
            return i + "" + ". " + context.getString(R.string.week);

        } catch (Exception e) {
            return p_week;
        }
    }
    /**
     * Hex MD5 of the string's bytes in the platform default charset; returns an empty string for
     * null input or when the MD5 algorithm is unavailable.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        String digest = "";
        try {
            if (s!=null) {
                // Create MD5 Hash
                MessageDigest digester = MessageDigest.getInstance(MD5);
                digester.update(s.getBytes());

                // Signum 1 keeps the value non-negative, so toString(16) gives plain hex without a
                // minus sign.
                BigInteger bi = new BigInteger(1, digester.digest());
                // Create Hex String
                digest = bi.toString(16);
                // toString(16) drops leading zeros, so a digest whose first byte is 0x0f comes out
                // 31 characters long and gets one "0" prepended to reach the fixed 32.
                int Counter = 32;
                while (digest.length() < Counter) {
                    digest = "0" + digest;
                }
            }
            return digest;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }
    /**
     * Signed difference date2 minus date1; negative when date2 is earlier.
     */
    public static long dateDiffByMiliSecond(Date date1, Date date2) {
        long diff = date2.getTime() - date1.getTime();
        return Math.round(diff);
    }
    /**
     * Dividing by 1000.0 makes the seconds rounded rather than truncated: 1,500 ms gives 2 and
     * 1,499 ms gives 1. Math.round rounds halves upward, so -1,500 ms gives -1.
     */
    public static long dateDiffBySecond(Date date1, Date date2) {
        long diff = date2.getTime() - date1.getTime();
        return Math.round(diff / 1000.00);
    }
    /**
     * Despite the name the argument is in milliseconds, and hours are not wrapped at 24. Example:
     * 3,725,000 ms is 3,725 s, giving second 5, minute 62 and hour 1, printed as "01:02:05".
     */
    public static final String SecondToDateHHMMSS(long milliSeconds) {
        long seconds = milliSeconds / 1000;
        long second = seconds % 60;
        long minute = seconds / 60;
        long hour = minute / 60;
        return String.format("%02d:%02d:%02d", hour, minute % 60, second);
    }
    /**
     * Drops whole hours: 3,725,000 ms is 3,725 s, and 3,725 % 3,600 = 125 gives minute 2 and
     * second 5, printed as "02:05".
     */
    public static final String SecondToDateMMSS(long milliSeconds) {
        long seconds = milliSeconds / 1000;
        long second = seconds % 60;
        long minute = seconds % 3600 / 60;
        return String.format("%02d:%02d", minute, second);
    }
    /**
     * Date daysOff days before today as yyyy-MM-dd; 0 gives today and a negative value gives a
     * future date.
     */
    public static String getPreviousDateByParam(int daysOff) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -daysOff);
        Date previousDate = cal.getTime();
        String dateformat = "yyyy-MM-dd";
        SimpleDateFormat format = new SimpleDateFormat(dateformat);
        return format.format(previousDate);
    }
    /**
     * Maps 1 to 6 to Monday through Saturday and 0 to Sunday; any other value, including 7,
     * returns 0.
     */
    public static int getDayNameResID(int dayOfWeek) {
        switch (dayOfWeek){
            case 1: return R.string.monday;
            case 2: return R.string.tuesday;
            case 3: return R.string.wednesday;
            case 4: return R.string.thursday;
            case 5: return R.string.friday;
            case 6: return R.string.saturday;
            case 0: return R.string.sunday;
        }
        return 0;
    }
    /**
     * Parses both strings with the given pattern and compares the results. If either fails to
     * parse, the ParseException is logged and Date1EqualDate2 is returned, so the caller cannot
     * tell bad input from equal dates.
     */
    public static DateComparison CompareDates(String date1, String date2, String format) {
        try {
            // create SimpleDateFormat object with source string date format
            SimpleDateFormat sdfSource = new SimpleDateFormat(format);

            // Parse the string into Date object
            Date _date1 = sdfSource.parse(date1);
            Date _date2 = sdfSource.parse(date2);

            return CompareDates(_date1, _date2);
        } catch (ParseException e) {
            e.printStackTrace();
            return DateComparison.Date1EqualDate2;
        }
    }
    /**
     * Starts at equal and lets the after, before and equals checks overwrite it; for two non-null
     * dates exactly one of them holds. A null argument throws NullPointerException.
     */
    public static DateComparison CompareDates(Date date1, Date date2) {
        DateComparison res = DateComparison.Date1EqualDate2;
        if (date1.after(date2)) {
            res = DateComparison.Date1AfterDate2;
        }
        if (date1.before(date2)) {
            res = DateComparison.Date1BeforeDate2;
        }
        if (date1.equals(date2)) {
            res = DateComparison.Date1EqualDate2;
        }
        return res;
    }
    /**
     * Date-only comparison with the yyyy-MM-dd pattern, so times of day are not considered.
     */
    public static DateComparison CompareDates(String date1, String date2) {
        return CompareDates(date1, date2, "yyyy-MM-dd");
    }
    /**
     * Clearing the field after dismissing lets the next showLoadingView create a fresh dialog; a
     * call while nothing is shown does nothing.
     */
    public static void closeLoadingView() {
        if (LoadingView != null) {
            LoadingView.dismissWithAnimation();
            LoadingView = null;
        }
    }
    /**
     * Resource IDs of 0 or less stand for no text and become empty strings before delegating.
     */
    public static void showLoadingView(Context context, int title, int text) {
        String _title = "", _text = "";
        if (title > 0) _title = context.getString(title);
        if (text > 0) _text = context.getString(text);
        showLoadingView(context, _title, _text);
    }
    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one. The dialog then appears on a later pass of that thread's message loop rather than
     * at once.
     */
    public static void showLoadingViewAsync(final Context context, final int title, final int text) {
            new Handler().post
                (
                        new Runnable() {
                            public void run() {
                                showLoadingView(context, title, text);
                            }
                        }
                );
    }
    /**
     * Does nothing while a loading dialog already exists, so a second call keeps the first
     * dialog's title and text. The dialog is not cancelable, so it stays until closeLoadingView
     * runs.
     */
    public static void showLoadingView(Context context, String title, String text) {
        if (LoadingView == null) {
            LoadingView = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
            LoadingView.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            LoadingView.setTitleText(title);
            LoadingView.setContentText(text);
            LoadingView.setCancelable(false);
            // show() precedes the findViewById lookups below, which resize the title, content and
            // both button views to 14 dip in the shown dialog.
            LoadingView.show();
            ((TextView) LoadingView.findViewById(R.id.content_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            ((TextView) LoadingView.findViewById(R.id.title_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            ((TextView) LoadingView.findViewById(R.id.confirm_button)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            ((TextView) LoadingView.findViewById(R.id.cancel_button)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
    }
    /**
     * Shows text for duration milliseconds and then runs runnable, through showAlertDuration.
     */
    public static void showAlert(Context context, int alertType, String text, Runnable runnable, int duration) {
        showAlertDuration(context, alertType, text, runnable, duration);
    }
    /**
     * Shows a timed notice with no title or buttons: after show() it switches to alertType and
     * hides the title and button views. The Handler posts the dismissal duration milliseconds
     * later on the calling thread's Looper and then runs runnable, which must not be null because
     * it is invoked unconditionally.
     */
    public static void showAlertDuration(Context context, int alertType, String text, final Runnable runnable, final int duration) {
        final SweetAlertDialog dialogProgress = new SweetAlertDialog(context);
        dialogProgress.setContentText(text);
        dialogProgress.show();
        dialogProgress.changeAlertType(alertType);
        dialogProgress.findViewById(R.id.title_text).setVisibility(View.GONE);
        dialogProgress.findViewById(R.id.confirm_button).setVisibility(View.GONE);
        dialogProgress.findViewById(R.id.cancel_button).setVisibility(View.GONE);
        ((TextView) dialogProgress.findViewById(R.id.content_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ((TextView) dialogProgress.findViewById(R.id.title_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ((TextView) dialogProgress.findViewById(R.id.confirm_button)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ((TextView) dialogProgress.findViewById(R.id.cancel_button)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialogProgress.dismiss();
                runnable.run();
            }
        }, duration);
    }
    /**
     * Plain alert whose OK button only closes it; passes a null listener and showTitle false.
     */
    public static void showAlert(Context context, int messageBoxType, String title, String content) {
        showAlert(context, messageBoxType, title, content, context.getString(R.string.ok), null, false);
    }
    public static void showAlert(Context context, int messageBoxType, String title, String content, String confirmButton, SweetAlertDialog.OnSweetClickListener listener) {
        showAlert(context, messageBoxType, title, content, confirmButton, listener, null, null, false, false);
    }
    public static void showAlert(Context context, int messageBoxType, String title, String content, String confirmButton, SweetAlertDialog.OnSweetClickListener listener, boolean showTitle) {
        showAlert(context, messageBoxType, title, content, confirmButton, listener, null, null, showTitle, false);
    }
    /**
     * The general builder the other String overloads delegate to. A cancel button appears only
     * when cancelButton is non-empty. With messageBoxType -1 the title text is set and stays
     * visible. Any other type changes the icon and hides the title, unless showTitle turns it back
     * on.
     */
    public static void showAlert(Context context, int messageBoxType, String title, String content, String confirmButton, SweetAlertDialog.OnSweetClickListener listener, String cancelButton, SweetAlertDialog.OnSweetClickListener listener_cancel, boolean showTitle, boolean disableBackButton) {

        // alertType "-1" shows no icon.
        // show message type (error, success...)

        final SweetAlertDialog dialogProgress = new SweetAlertDialog(context);
        dialogProgress.setContentText(content); // message txt
        dialogProgress.setConfirmText(confirmButton); // confirm button txt
        if (listener != null) dialogProgress.setConfirmClickListener(listener); // set listener if not null
        if (cancelButton != null && !cancelButton.isEmpty()) {
            dialogProgress.setCancelText(cancelButton);
            dialogProgress.setCancelClickListener(listener_cancel);
        }
        // The key listener returns true for every key, not only Back, so once it is installed no
        // key event reaches the dialog's default handling.
        if (disableBackButton) {
            dialogProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Consume the back key so the dialog stays open.
                        return true;
                    }
                    // Other keys are consumed too
                    else return true;
                }
            });
        }
        dialogProgress.show();

        ((TextView) dialogProgress.findViewById(R.id.content_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ((TextView) dialogProgress.findViewById(R.id.title_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ((TextView) dialogProgress.findViewById(R.id.confirm_button)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ((TextView) dialogProgress.findViewById(R.id.cancel_button)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        if (messageBoxType != -1)
        {
            dialogProgress.changeAlertType(messageBoxType);
            dialogProgress.findViewById(R.id.title_text).setVisibility(View.GONE);
        }
        else
        {
            dialogProgress.setTitleText(title); // title txt
        }
        // Runs after the type branch so it can re-show a title hidden there.
        if (showTitle)
        {
            dialogProgress.setTitleText(title); // title txt
            dialogProgress.findViewById(R.id.title_text).setVisibility(View.VISIBLE);
        }

        dialogProgress.findViewById(R.id.confirm_button).setBackground(context.getResources().getDrawable(R.drawable.btn_blue));
        // Hidden only when both the text and the listener are null. The int-resource overloads
        // pass an empty string rather than null, so calls through them never hide the button here.
        if (confirmButton == null && listener == null)
        {
            // hide confirm button
            dialogProgress.findViewById(R.id.confirm_button).setVisibility(View.GONE);
        }
    }
    /**
     * Resource-ID variant with an OK button; the 0 passed for the cancel ID means no cancel
     * button.
     */
    public static void showAlert(Context context, int messageBoxType, int title, int content) {
        showAlert(context, messageBoxType, title, content, R.string.ok, null, 0, null, false);
    }
    public static void showAlert(Context context, int messageBoxType, int title, int content, int confirmButton, SweetAlertDialog.OnSweetClickListener listener) {
        showAlert(context, messageBoxType, title, content, confirmButton, listener, 0, null, false);
    }
    /**
     * Resolves each resource ID greater than 0 to text, using an empty string otherwise, then
     * delegates with showTitle false. An empty cancel text means the String overload adds no
     * cancel button.
     */
    public static void showAlert(Context context, int messageBoxType, int title, int content, int confirmButton, SweetAlertDialog.OnSweetClickListener listener, int cancelButton, SweetAlertDialog.OnSweetClickListener listener_cancel, boolean disableBackButton) {
        String _title = "", _content = "", _confirmButton = "", _cancelButton = "";
        if (title > 0) _title = context.getString(title);
        if (content > 0) _content = context.getString(content);
        if (confirmButton > 0) _confirmButton = context.getString(confirmButton);
        if(cancelButton > 0) _cancelButton = context.getString(cancelButton);
        showAlert(context, messageBoxType, _title, _content, _confirmButton, listener, _cancelButton, listener_cancel, false, disableBackButton);
    }

    /**
     * Reads a flag from the active institute's attendance_params in instituteLoginInfo; the result
     * is true only when the parameter's string form is exactly "1". Returns false when no login
     * info, data or params are cached, or when paramName is absent, since the JSONException is
     * caught. SettingsBuilder.ActiveAccount must be set.
     */
    public static Boolean getAttendanceParamValueBoolean(final String paramName) {

        Boolean result = false;

        String instituteID = SettingsBuilder.ActiveAccount.InstituteId;

        if (instituteLoginInfo.get(instituteID) == null) return result;
        if (instituteLoginInfo.get(instituteID).get("data") == null) return result;

        try {
            if (((LinkedTreeMap) instituteLoginInfo.get(instituteID).get("data")).get("attendance_params") == null)
                return result;
            LinkedTreeMap attendanceParamsArray = (LinkedTreeMap) ((LinkedTreeMap) instituteLoginInfo.get(instituteID).get("data")).get("attendance_params");
                // Normalizes campus_ip_ranges in the cached map itself: any value other than "0"
                // or "1" becomes "0" if it contains "*.*.*.*", else "1". Because the map is
                // shared, later reads see the normalized value. A missing key throws
                // NullPointerException, which this catch does not handle.
                if(!attendanceParamsArray.get("campus_ip_ranges").toString().equals("0") &&
                        !attendanceParamsArray.get("campus_ip_ranges").toString().equals("1"))
                {
                    if(attendanceParamsArray.get("campus_ip_ranges").toString().contains("*.*.*.*"))
                        attendanceParamsArray.put("campus_ip_ranges", "0");
                    else attendanceParamsArray.put("campus_ip_ranges", "1");
                }
            // Replace non-empty template values with a placeholder before parsing as JSON.
            if(!attendanceParamsArray.get("password_reset_email_template").equals(""))
                attendanceParamsArray.put("password_reset_email_template", "empty");
            if(!attendanceParamsArray.get("import_students_to_attendance_from_file_parameters").equals(""))
                attendanceParamsArray.put("import_students_to_attendance_from_file_parameters", "empty");
            if(!attendanceParamsArray.get("password_reset_email_template_subject").equals(""))
                attendanceParamsArray.put("password_reset_email_template_subject", "empty");
            // The map's toString() is in {key=value, ...} form, which org.json's lenient parser
            // accepts; the free-text fields were replaced above so that their content cannot split
            // or break that parse.
            JSONObject params = new JSONObject(attendanceParamsArray.toString());

            result = params.get(paramName).toString().equals("1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same lookup and in-place normalization as getAttendanceParamValueBoolean, but returns the
     * value's string form; null when nothing is cached or the parameter is missing.
     */
    public static String getAttendanceParamValueString(final String paramName) {

        String result = null;

        String instituteID = SettingsBuilder.ActiveAccount.InstituteId;

        if (instituteLoginInfo.get(instituteID) == null) return result;
        if (instituteLoginInfo.get(instituteID).get("data") == null) return result;

        try {
            if (((LinkedTreeMap) instituteLoginInfo.get(instituteID).get("data")).get("attendance_params") == null)
                return result;
            LinkedTreeMap attendanceParamsArray = (LinkedTreeMap) ((LinkedTreeMap) instituteLoginInfo.get(instituteID).get("data")).get("attendance_params");
            if(!attendanceParamsArray.get("campus_ip_ranges").toString().equals("0") &&
                    !attendanceParamsArray.get("campus_ip_ranges").toString().equals("1"))
            {
                if(attendanceParamsArray.get("campus_ip_ranges").toString().contains("*.*.*.*"))
                    attendanceParamsArray.put("campus_ip_ranges", "0");
                else attendanceParamsArray.put("campus_ip_ranges", "1");
            }

            // Replace non-empty template values with a placeholder before parsing as JSON.
            if(!attendanceParamsArray.get("password_reset_email_template").equals(""))
                attendanceParamsArray.put("password_reset_email_template", "empty");
            if(!attendanceParamsArray.get("import_students_to_attendance_from_file_parameters").equals(""))
                attendanceParamsArray.put("import_students_to_attendance_from_file_parameters", "empty");
            if(!attendanceParamsArray.get("password_reset_email_template_subject").equals(""))
                attendanceParamsArray.put("password_reset_email_template_subject", "empty");
            JSONObject params = new JSONObject(attendanceParamsArray.toString());

            result = params.get(paramName).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the server_time entry of the active institute's cached data as text, or an empty
     * string when any level is missing.
     */
    public static String getInstituteLoginInfoServerTime() {

        String result = "";

        String instituteID = SettingsBuilder.ActiveAccount.InstituteId;

        if (instituteLoginInfo.get(instituteID) == null) return result;
        if (instituteLoginInfo.get(instituteID).get("data") == null) return result;
        if (((LinkedTreeMap) instituteLoginInfo.get(instituteID).get("data")).get("server_time") == null) return result;

        result = ((LinkedTreeMap) instituteLoginInfo.get(instituteID).get("data")).get("server_time").toString();

        return result;
    }

    /**
     * Looks up keyword in the institute's cached string list,
     * instituteStrings[instituteID]["data"], which holds one map per entry. For the matching entry
     * it takes the column named by the default language code and falls back to the "tr" column
     * when that is missing or empty. Any exception, such as an unknown institute, leaves the
     * keyword itself as the result. An empty keyword gives an empty string, and a null keyword
     * throws before the try.
     */
    public static String getString(String instituteID, String keyword) {
        String result = keyword;
        if(keyword.isEmpty()) return "";
        try
        {
            ArrayList<Object> stringArray;
            stringArray = (ArrayList<Object>) instituteStrings.get(instituteID).get("data");
            // Stops at the first matching entry, so duplicate keywords resolve to the earliest one
            // in the list.
            for (int i = 0; i < stringArray.toArray().length; i++) {
                LinkedTreeMap item = (LinkedTreeMap) stringArray.get(i);
                if (item.get("keyword").equals(keyword)) {
                    if (((LinkedTreeMap) stringArray.get(i)).get(java.util.Locale.getDefault().getLanguage().toLowerCase()) == null ||
                            ((LinkedTreeMap) stringArray.get(i)).get(java.util.Locale.getDefault().getLanguage().toLowerCase()).toString().equals(""))
                        result = ((LinkedTreeMap) stringArray.get(i)).get("tr").toString();
                    else result = ((LinkedTreeMap) stringArray.get(i)).get(java.util.Locale.getDefault().getLanguage().toLowerCase()).toString();
                    break;
                }
            }
        } catch(Exception ex) {
            // Fall back to the keyword itself
        }
        return result;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID once and keeps it for the process; later calls leave the
     * stored ID unchanged. Call this before any request so the User-Agent does not begin with
     * null.
     */
    public static void loadParameters(Context context) {
        if(getAndroidID() == null) {
            AndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    public static void sendHttpGetRequest(String url, Callback callback) {
        _sendHttpGetRequest(url, null, callback);
    }

    public static void sendHttpGetRequest(String url, JSONObject jsonData, Callback callback) {
        _sendHttpGetRequest(url, jsonData, callback);
    }

    /**
     * Builds the request and enqueues it asynchronously; callback runs on an OkHttp worker thread,
     * not the UI thread. Despite the name, a non-null jsonData turns the request into a POST with
     * that JSON as its body.
     */
    private static void _sendHttpGetRequest(String url, JSONObject jsonData, Callback callback) {
        Request.Builder rBuilder = new Request.Builder()
                .url(url);
        String userAgent = "";
        String androidID = getAndroidID();
        // Signed-in form is androidID|UserUniqueID|UserToken. Without an active account, the
        // second and third fields are Anonymous and the MD5 of the device ID, "Anonymous" and
        // httpPassword joined together.
        if(SettingsBuilder.ActiveAccount != null){
            userAgent = androidID + "|" + SettingsBuilder.ActiveAccount.UserUniqueID;
            userAgent += "|" + SettingsBuilder.ActiveAccount.UserToken;
        }
        else {
            userAgent = androidID + "|" + "Anonymous";
            userAgent += "|" + md5(getAndroidID() + "Anonymous" + httpPassword);  // this can be insecure. Must be improved!
        }
        // First 10 digits of the millisecond clock, which are whole seconds while the clock has 13
        // digits: 1234567890123 becomes "1234567890".
        String requestTime = String.valueOf(System.currentTimeMillis()).substring(0,10);
        rBuilder = rBuilder.header("User-Agent", userAgent).header("Req-Time", requestTime);
        Request request = null;
        if (jsonData == null)
            request = rBuilder.build();
        else
            request = rBuilder.post(RequestBody.create(JSON, jsonData.toString())).build();

        // A new client per request from getOkHttpClientBuilder, with its response cache disabled.
        OkHttpClient.Builder builder = getOkHttpClientBuilder();

        builder.build().newCall(request).enqueue(callback);
    }

    public static final String httpPassword = "YOUR_HTTP_PASSWORD";
    public static String getAndroidID() {return AndroidID;}

    /**
     * Fetches the institute's parameters and caches them, showing the loading dialog until the
     * call ends. context must be an Activity, as every completion path casts it to reach
     * runOnUiThread. The empty JSONObject makes the request a POST with body {}.
     */
    public static void getInstituteLoginInfo(final Context context, final String instituteID, String serverURL) {

        showLoadingView(context, R.string.getting_institute_info_please_wait, 0);

        final String url = serverURL + "/public_methods/get_institute_params";

        final JSONObject jsonData = new JSONObject();

        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("ContentValues", e.getMessage(), e);
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoadingView();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Only a successful response replaces the cached entry. It keeps just the "data"
                // object, wrapped as {"data": ...}, so the getters can read
                // instituteLoginInfo.get(id).get("data"). A parse error is logged, and the
                // previous entry stays if there was one.
                if (response.isSuccessful()) {
                    final String responseData = response.body().string();
                    try {
                        JSONObject pObject = new JSONObject(responseData);
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("data", pObject.getJSONObject("data"));
                        Global.instituteLoginInfo.put(instituteID, new Gson().fromJson(dataObject.toString(), HashMap.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Closed on every path through onResponse, before the hop to the UI thread that
                // hides the loading dialog.
                response.close();

                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoadingView();
                    }
                });
            }
        };

        // If building or enqueuing throws, no callback will run, so the dialog is closed here
        // instead.
        try{
            sendHttpGetRequest(url, jsonData, callback);
        }catch (Exception e)
        {
            e.printStackTrace();
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeLoadingView();
                }
            });
        }

    }

    /**
     * True below the KitKat Watch API level, where getOkHttpClientBuilder sets explicit connection
     * specs.
     */
    public static boolean isOldOsVersion()
    {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT_WATCH;
    }

    /**
     * On old OS versions the client gets three connection specs in order: a custom one allowing
     * TLS 1.0 to 1.2 with four ECDHE-ECDSA cipher suites, then OkHttp's MODERN_TLS, then CLEARTEXT
     * so plain http URLs still work. Newer versions keep OkHttp's default specs. Caching is turned
     * off in both cases.
     */
    public static OkHttpClient.Builder getOkHttpClientBuilder()
    {
        OkHttpClient.Builder builder = null;
        if(isOldOsVersion())
        {
            builder = new OkHttpClient.Builder();
            builder.connectionSpecs(Arrays.asList(
                    new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                            .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0) // add tslVersions
                            .cipherSuites(
                                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, // add more cipher suites
                                    CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
                                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA
                            )
                            .build(),
                    ConnectionSpec.MODERN_TLS,
                    ConnectionSpec.CLEARTEXT));
        }
        else
        {
            builder = new OkHttpClient.Builder();
        }
        builder.cache(null);
        return builder;
    }

    public static final String BUNDLE_URL = "URL";

    public static final String HEADER = "HEADER";
}
