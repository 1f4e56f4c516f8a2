/*
 * Holds the app's fixed string keys, grouped by topic into static nested classes that contain
 * nothing but public static final String constants. No class here has methods or changing state,
 * so there is no call order to follow: callers just read a constant such as Support.Subject. Many
 * groups carry a tableName constant, which sits next to the keys listed after it. Several groups
 * repeat the same key text under different constant names, so changing one literal does not change
 * its twins. Because every value is a compile-time constant, Java copies it into each class that
 * reads it, so that code must be recompiled to pick up a changed value.
 */
package com.zenvolor.eyoklama.Models;

/**
 * The outer class has no members of its own apart from the nested classes, so it acts only as a
 * namespace for them.
 */
public class InstituteModel {

    /**
     * The key text names Base64 data, the same naming pattern as Support.MessageFileDataBase64, so
     * what is stored under it is expected as encoded text rather than raw bytes.
     */
    public static class ErrorReport {
        public static final String LogFileBase64 = "log_file_data_base64";
    }

    /**
     * The first nine keys sit above a blank line and the last four below it; the lower block
     * starts with Messages, and the other three share its message_ prefix.
     */
    public static class Support {

        public static final String ID = "id";
        public static final String CreatedAt = "created_at";
        public static final String CreatedByType = "created_by_type";
        public static final String Status = "status";
        public static final String FirstSeenAt = "first_seen_at";
        public static final String LatestMessageDate = "latest_message_date";
        public static final String UnseenMessageCount = "unseen_message_count";
        public static final String Subject = "subject";
        public static final String TicketID = "ticket_id";

        /**
         * Messages is the list-level key, while MessageText, MessageFileName and
         * MessageFileDataBase64 share the message_ prefix.
         */
        public static final String Messages = "messages";
        public static final String MessageText = "message_text";
        public static final String MessageFileName = "message_file_name";
        public static final String MessageFileDataBase64 = "message_file_data_base64";

    }

    /**
     * Url holds only a short name, with no scheme or host, unlike the other constants, which name
     * fields. The keys after it have same-named fields in NotificationListModel.
     */
    public static class NotificationList {
        public static final String Url = "get_user_notifications";

        public static final String Notifications = "notifications";
        /**
         * NtfId has the same text as General.NtfId, so either constant yields "ntf_id".
         */
        public static final String NtfId = "ntf_id";
        public static final String SenderUserType = "sender_user_type";
        public static final String NtfTitle = "ntf_title";
        public static final String NtfContent = "ntf_content";
        public static final String NtfReadDate = "ntfd_read_datetime";
        public static final String NtfSendDate = "ntf_send_datetime";

    }

    /**
     * Name and Params are kept apart from the setting keys below them. Several settings come in
     * pairs, where a _for_admins variant sits next to the general key, as with UpdatePastAtt and
     * UpdatePastAttForAdmins.
     */
    public static class AttendanceParams {

        public static final String Name = "attendance_params";

        public static final String Params = "params";
        public static final String AttendanceMustStartedAtCourseHour = "attendance_must_started_at_course_hour";
        public static final String AttendanceCountMustEqualToCourseHours = "attendance_count_must_equal_to_course_hours";
        public static final String UpdatePastAtt = "update_past_att";
        public static final String UpdatePastAttForAdmins = "update_past_att_for_admins";
        public static final String UpdateSameDayAtt = "update_same_day_att";
        public static final String UpdateSameDayAttForAdmins = "update_same_day_att_for_admins";
        /**
         * The three method switches follow one pattern, attendance_method_<x>_active, and differ
         * only in the middle word: password, cbn or qrcode.
         */
        public static final String AttendanceMethodPasswordActive = "attendance_method_password_active";
        public static final String AttendanceMethodCbnActive = "attendance_method_cbn_active";
        public static final String AttendanceMethodQrCodeActive = "attendance_method_qrcode_active";
        public static final String ImportStudentsToAttendanceFromFileParameters = "import_students_to_attendance_from_file_parameters";
        public static final String SaveLocationInfo = "save_location_info";
        public static final String CampusIpRanges = "campus_ip_ranges";
        public static final String AllowBlockAttendance = "allow_block_attendance";
        public static final String AllowPastAttendance = "allow_past_attendance";
        public static final String PasswordResetEmailTemplate = "password_reset_email_template";
        public static final String PasswordResetEmailTemplateSubject = "password_reset_email_template_subject";
        public static final String TransferToSisActive = "transfer_to_sis_active";
        public static final String DaysCountForMobileLogUpload = "days_count_for_mobile_log_upload";
    }

    /**
     * Code and Message sit above a block of other keys, while every Per constant shares the per_
     * prefix. Data has the same text as General.Data.
     */
    public static class InstituteParam {

        public static final String Code = "code";
        public static final String Message = "message";

        public static final String Data = "data";
        public static final String ServerTime = "server_time";
        public static final String Student = "student";
        public static final String Academician = "academician";
        public static final String SemesterYear = "semester_year";
        public static final String LoginMethods = "login_methods";
        public static final String Periods = "periods";
        public static final String HideAcademicianUserNameAtLogin = "hide_academician_user_name_at_login";
        public static final String ErrorDetails = "error_details";

        public static final String PerId = "per_id";
        public static final String PerName = "per_name";
        public static final String PerCode = "per_code";
        public static final String PerCodeAtIntegratedSoftware = "per_code_at_integrated_software";
        public static final String PerCourseHourMultiplier = "per_course_hour_multiplier";
        public static final String PerActive = "per_active";
        public static final String PerLastDateForBaseSync = "per_last_date_for_base_sync";


    }

    /**
     * Courses has the same text as StudentAttendanceInfo.ListName and AcademicProgram.tableName.
     * The sch_ keys match CourseDaySchedule, and CalWeekStartDate and CalWeekNumber match Calendar
     * and OldWeekAttendance.
     */
    public static class CoursesTime {

        public static final String Courses = "courses";

        public static final String SchDayNumber = "sch_day_number";
        public static final String SchStartTime = "sch_start_time";
        public static final String SchEndTime = "sch_end_time";
        public static final String DayOfCourse = "day_of_course";

        /**
         * ClsId and ClsName carry the same text as Classroom.Id and Classroom.Name.
         */
        public static final String ClsId = "cls_id";
        public static final String ClsName = "cls_name";
        public static final String CouId = "cou_id";
        public static final String CouName = "cou_name";
        public static final String CtCode = "ct_code";
        public static final String CalWeekStartDate = "cal_week_start_date";
        public static final String CalWeekNumber = "cal_week_number";
        public static final String AsAssistant = "as_assistant";

    }

    /**
     * ListName is "courses", the same text as CoursesTime.Courses. Every practical key here has a
     * theoretical counterpart: hour, limit, mandatory flag, and attended, exempted and
     * not-attended count, plus not-attended limit, percent and total course count. A change made
     * to one side therefore has a twin on the other.
     */
    public static class StudentAttendanceInfo {

        public static final String ListName = "courses";
        public static final String DepName = "dep_name";
        public static final String CouDepartment = "cou_department";
        public static final String CouPracticalCourseHour = "cou_practical_course_hour";
        public static final String CouPracticalCourseLimit = "cou_practical_course_limit";
        public static final String CouTheoreticalCourseHour = "cou_theoretical_course_hour";
        public static final String CouTheoreticalCourseLimit = "cou_theoretical_course_limit";
        public static final String CsAttendance = "cs_attendance";
        public static final String CsAttendanceMandatory = "cs_attendance_mandatory";
        public static final String CsIsPracticalMandatory = "cs_is_practical_mandatory";
        public static final String CsIsTheoreticalMandatory = "cs_is_theoretical_mandatory";
        public static final String CouName = "cou_name";
        public static final String CouID = "cou_id";
        public static final String CtType = "ct_type";
        public static final String PracticalAttendedCount = "practical_attended_count";
        public static final String PracticalExemptedCount = "practical_exempted_count";
        public static final String PracticalNotAttendedCount = "practical_not_attended_count";
        public static final String PracticalNotAttendedLimitAsHour = "practical_not_attended_limit_as_hour";
        public static final String PracticalNotAttendedPercent = "practical_not_attended_percent";
        public static final String SchCount = "sch_count";
        public static final String TheoreticalAttendedCount = "theoretical_attended_count";
        public static final String TheoreticalExemptedCount = "theoretical_exempted_count";
        public static final String TheoreticalNotAttendedCount = "theoretical_not_attended_count";
        public static final String TheoreticalNotAttendedLimitAsHour = "theoretical_not_attended_limit_as_hour";
        public static final String TheoreticalNotAttendedPercent = "theoretical_not_attended_percent";
        public static final String TotalPracticalCourseCount = "total_practical_course_count";
        public static final String TotalTheoreticalCourseCount = "total_theoretical_course_count";
        public static final String WeekCount = "week_count";
    }


    /**
     * ChangeLog and Version share two key texts: Comment and VersionComment are both "comment",
     * and ChangeLogData and VersionChangeLog are both "change_log_data".
     */
    public static class ChangeLog {
        public static final String tableName = "change_log";
        /**
         * The same key text appears again as Institute.AndroidBuildNumber.
         */
        public static final String AndroidBuildNumber = "android_build_number";
        public static final String VersionString = "version_string";
        public static final String Comment = "comment";
        public static final String ChangeDate = "change_date";
        public static final String ChangeLogData = "change_log_data";
    }

    /**
     * Keyword keys pair with show flags for each audience: StudentMessageKeyword goes with
     * ShowStudent, and AcademicianMessageKeyword goes with ShowAcademician. message2Kw has no
     * matching flag. The tableName text is the same as General.Alert.
     */
    public static class Alert {
        public static final String tableName = "alert";
        public static final String StudentMessageKeyword = "student_message_kw";
        public static final String AcademicianMessageKeyword = "academician_message_kw";
        public static final String ShowStudent = "show_student";
        public static final String ShowAcademician = "show_academician";
        public static final String message2Kw = "message2_kw";
    }

    /**
     * Current and OldAttendances use the same key text for attendance id, day, week, attendance
     * counts, start time and attst_id, and differ in tableName. Current adds a temporary id, a
     * type and a status, while OldAttendances adds SchType.
     */
    public static class Current {
        public static final String tableName = "current";
        public static final String AttendanceID = "att_id";
        public static final String LessonDayOfWeek = "sch_day_number";
        public static final String Week = "att_week_number";
        public static final String CountOfAttendance = "att_attendance_number";
        public static final String CountOfPlannedAttendance = "att_planned_attendance_count";
        public static final String StartDateTime = "att_start_time";
        public static final String StudentAttendanceID = "attst_id";
        /**
         * This key differs from StudentAttendanceID only by its _temp suffix, so the two must not
         * be swapped.
         */
        public static final String StudentTempAttendanceID = "attst_id_temp";
        public static final String AttendanceType = "attst_type";
        public static final String Status = "att_status";

    }

    public static class OldAttendances {
        public static final String tableName = "past";
        public static final String AttendanceID = "att_id";
        public static final String LessonDayOfWeek = "sch_day_number";
        public static final String SchType = "sch_type";
        public static final String Week = "att_week_number";
        public static final String CountOfAttendance = "att_attendance_number";
        public static final String CountOfPlannedAttendance = "att_planned_attendance_count";
        public static final String StartDateTime = "att_start_time";
        public static final String StudentAttendanceID = "attst_id";
    }

    /**
     * Holds only a table name, with no field keys of its own.
     */
    public static class AttendanceStudent {
        public static final String tableName = "yoklama_ogrenci";
    }

    /**
     * The first four keys carry the same text as Institute.Id, ServerURL, Logo and Project. Note
     * that the constant is spelled ServerUrl here but ServerURL in Institute.
     */
    public static class Version {
        public static final String tableName = "version";
        public static final String Id = "ku_id";
        public static final String ServerUrl = "ku_sistem";
        public static final String Logo = "ku_logo";
        public static final String Project = "ku_proje";
        public static final String VersionNo = "version_no";
        public static final String VersionDate = "version_date";
        public static final String VersionComment = "comment";
        public static final String VersionChangeLog = "change_log_data";
    }

    /**
     * Type uses "attst_type", the same key as Current.AttendanceType, rather than a stu_ key like
     * the others in this group.
     */
    public static class Students {
        public static final String tableName = "student";
        public static final String StudentID = "stu_id";
        public static final String StudentNo = "stu_school_number";
        public static final String Name = "stu_name";
        public static final String Surname = "stu_lastname";
        public static final String Type = "attst_type";
        public static final String Photo = "stu_photo_url";
    }

    /**
     * The tableName text is the same as AttendanceRequest.BeaconInfo.
     */
    public static class BeaconInfo {
        public static final String tableName = "att_beacon";
        public static final String UID = "id";
        public static final String Battery = "pil";
    }

    /**
     * Blank lines split the keys into three blocks: the core attendance fields, the bea_ beacon
     * fields, and the bkey fields. Type and Duration have the same text as AttendanceInfo.Method
     * and AttendanceInfo.Duration.
     */
    public static class AttendanceRequest {
        public static final String AttendanceID = "att_id";
        public static final String ClassId = "cls_id";
        public static final String SchId = "sch_id";
        public static final String Week = "att_week_number";
        public static final String Type = "att_type";
        public static final String AttPass = "att_pass";
        public static final String Duration = "att_duration";
        public static final String CountOfPlannedAttendance = "att_planned_attendance_count";
        public static final String AttAttendanceNumber = "att_attendance_number";
        public static final String AttStartedType = "att_started_type";
        public static final String WillIpCheck = "will_ip_check";
        public static final String Latitide = "lat";
        public static final String Longitude = "lng";
        public static final String SchDate = "sch_date";

        public static final String BeaconMajor = "bea_major";
        public static final String BeaconMinor = "bea_minor";
        public static final String BeaconInfo = "att_beacon";
        public static final String BeaconUid = "bea_uid";

        public static final String BName = "bkey";
        public static final String Bkey = "bkey";
        public static final String BkeyList = "bkey_list";
    }

    /**
     * Default maps to attme_selected, a flag key, not a value; AttendanceDuration.Default follows
     * the same pattern with attdu_selected.
     */
    public static class AttendanceMethod {
        public static final String tableName = "method";
        public static final String Code = "attme_code";
        public static final String Name = "attme_name";
        public static final String Default = "attme_selected";
    }

    public static class AttendanceDuration {
        public static final String tableName = "duration";
        public static final String Default = "attdu_selected";
        public static final String Duration = "attdu_duration";
    }

    /**
     * This is the largest attendance group. Password is "att_password" while
     * AttendanceRequest.AttPass is "att_pass", so the two are different keys and cannot be used in
     * place of each other.
     */
    public static class AttendanceInfo {
        public static final String tableName = "attendance";
        public static final String AttendanceID = "att_id";
        public static final String AttendanceExist = "attendance_exist";
        public static final String LessonID = "cou_id";
        public static final String ProgramID = "sch_id";
        public static final String AttendanceDay = "sch_day_number";
        public static final String CountOfAttendance = "att_attendance_number";
        public static final String CountOfExistAttendances = "attendance_exist";
        public static final String CountOfPlannedAttendance = "att_planned_attendance_count";
        public static final String Status = "att_status";
        public static final String Method = "att_type";
        public static final String Password = "att_password";
        public static final String NewPassword = "new_password";
        public static final String Duration = "att_duration";
        public static final String Locked = "att_lock";
        public static final String StudentAttendanceID = "attst_id";
        public static final String StartDateTime = "att_start_time";
        public static final String ServerDateTime = "att_server_date";
        public static final String EndDateTime = "att_end_time";
        public static final String StatusExplain = "durumu";
        public static final String AttInfo = "attendance_info";
    }

    /**
     * Classrooms is a plural key, unlike the cls_ field keys around it.
     */
    public static class Classroom {
        public static final String tableName = "classroom";
        public static final String Id = "cls_id";
        public static final String Building = "cls_building";
        public static final String Name = "cls_name";
        public static final String Capacity = "cls_capacity";
        public static final String Status = "cls_status";
        public static final String Classrooms = "classrooms";
    }

    /**
     * All six sch_ keys here also appear in other groups, for example CoursesTime and
     * AcademicProgram, with the same text.
     */
    public static class CourseDaySchedule {
        public static final String tableName = "course_day_schedule";
        public static final String SchId = "sch_id";
        public static final String SchDayNumber = "sch_day_number";
        public static final String SchStartTime = "sch_start_time";
        public static final String SchEndTime = "sch_end_time";
        public static final String SchType = "sch_type";
        public static final String SchGroup = "sch_group";
    }

    /**
     * Shares its three week keys with Calendar and differs in tableName and in its last key.
     * Attendances is "attendance", the same text as AttendanceInfo.tableName.
     */
    public static class OldWeekAttendance {
        public static final String tableName = "calendar_past_active";
        public static final String WeekNo = "cal_week_number";
        public static final String StartDate = "cal_week_start_date";
        public static final String EndDate = "cal_week_end_date";
        public static final String Attendances = "attendance";
    }

    /**
     * Schedule is "schedule", the same text as StudentLessonDetails.Schedule.
     */
    public static class Calendar {
        public static final String tableName = "calendar";
        public static final String WeekNo = "cal_week_number";
        public static final String StartDate = "cal_week_start_date";
        public static final String EndDate = "cal_week_end_date";
        public static final String Schedule = "schedule";
    }

    /**
     * LessonID, LessonName and AcNameSurname match StudentLessonDetails. DailyPeriod maps to
     * "cou_attendance", while the student group uses "cs_attendance".
     */
    public static class AcademicLessonDetails {
        public static final String tableName = "course_info";
        public static final String LessonID = "cou_id";
        public static final String LessonName = "cou_name";
        public static final String AcNameSurname = "ac_name_lastname";
        public static final String CalendarID = "cou_cal_type";
        public static final String DailyPeriod = "cou_attendance";
        public static final String DepartmentName = "cou_department";
        public static final String ProgramID = "sch_id";
        public static final String DayOfWeek = "sch_day_number";
        public static final String StartTime = "sch_start_time";
    }

    /**
     * Shares its three cou and ac keys with AcademicLessonDetails but reads cs_attendance rather
     * than cou_attendance.
     */
    public static class StudentLessonDetails {
        public static final String tableName = "course";
        public static final String LessonID = "cou_id";
        public static final String LessonName = "cou_name";
        public static final String AcNameSurname = "ac_name_lastname";
        public static final String CsAttendance = "cs_attendance";
        public static final String Schedule = "schedule";
    }

    /**
     * Each key shared with StudentAttendanceInfo has the same text, but this group leaves out the
     * attended and exempted counts and has its own tableName.
     */
    public static class CourseStatus {
        public static final String tableName = "course_statuses";
        public static final String CouId = "cou_id";
        public static final String CouName = "cou_name";
        public static final String CouDepartment = "cou_department";
        public static final String CouPracticalCourseHour = "cou_practical_course_hour";
        public static final String CouPracticalCourseLimit = "cou_practical_course_limit";
        public static final String CouTheoreticalCourseHour = "cou_theoretical_course_hour";
        public static final String CouTheoreticalCourseLimit = "cou_theoretical_course_limit";
        public static final String CsAttendance = "cs_attendance";
        public static final String CsAttendanceMandatory = "cs_attendance_mandatory";
        public static final String CsIsPracticalMandatory = "cs_is_practical_mandatory";
        public static final String CsIsTheoreticalMandatory = "cs_is_theoretical_mandatory";


        public static final String DepName = "dep_name";
        public static final String CtType = "ct_type";
        public static final String PracticalNotAttendedCount = "practical_not_attended_count";
        public static final String PracticalNotAttendedLimitAsHour = "practical_not_attended_limit_as_hour";
        public static final String PracticalNotAttendedPercent = "practical_not_attended_percent";
        public static final String SchCount = "sch_count";
        public static final String TheoreticalNotAttendedCount = "theoretical_not_attended_count";
        public static final String TheoreticalNotAttendedLimitAsHour = "theoretical_not_attended_limit_as_hour";
        public static final String TheoreticalNotAttendedPercent = "theoretical_not_attended_percent";
        public static final String TotalPracticalCourseCount = "total_practical_course_count";
        public static final String TotalTheoreticalCourseCount = "total_theoretical_course_count";
        public static final String WeekCount = "week_count";
    }

    /**
     * The tableName "courses" has the same text as CoursesTime.Courses and
     * StudentAttendanceInfo.ListName.
     */
    public static class AcademicProgram {
        public static final String tableName = "courses";
        public static final String ProgramID = "sch_id";
        public static final String LessonID = "cou_id";
        public static final String LessonName = "cou_name";
        public static final String StudentCount = "student_count";
        public static final String StudentStatus = "cs_status";
        public static final String LessonDayOfWeek = "sch_day_number";
        public static final String LessonStartTime = "sch_start_time";
        public static final String LessonEndTime = "sch_end_time";
        public static final String CalendarDate = "cal_date";
        public static final String DepartmentName = "cou_department";
        public static final String SchDate = "sch_date";
        public static final String SchGroup = "sch_group";
        public static final String EaaCourseInfo = "eaa_course_info";
    }

    /**
     * Constant names and key text differ here: UserName maps to "user_email", and FirstName maps
     * to "user_name". Code after the given name must use FirstName, not UserName.
     */
    public static class UserAccount {

        public static final String tableName = "user";
        public static final String UniqueID = "user_uniq";
        public static final String Type = "user_type";
        public static final String UserName = "user_email";
        public static final String Password = "user_pass";
        public static final String FirstName = "user_name";
        public static final String LastName = "user_lastname";
        public static final String Title = "user_title";
        public static final String UserNo = "user_number";
        public static final String DefaultPasswordInUser = "default_password_in_use";
        public static final String AllUserIds = "all_user_ids";
    }

    /**
     * Id, Logo, ServerURL and Project have the same text as the Version group, and
     * AndroidBuildNumber matches ChangeLog.
     */
    public static class Institute {
        public static final String tableName = "kurum_liste";
        public static final String Name = "ku_adi";
        public static final String Logo = "ku_logo";
        public static final String ServerURL = "ku_sistem";
        public static final String Id = "ku_id";
        public static final String GrupKodu = "grup_kodu";
        public static final String Project = "ku_proje";
        public static final String BeaconsUid = "beacons_common_uid";
        public static final String AndroidBuildNumber = "android_build_number";
    }

    /**
     * Holds keys not tied to one group. Data repeats InstituteParam.Data, NtfId repeats
     * NotificationList.NtfId, and Alert matches Alert.tableName. ErrorCode and ErrorMessage differ
     * from InstituteParam's plain "code" and "message" keys.
     */
    public static class General {
        public static final String Data = "data";
        public static final String Error = "error";
        public static final String Token = "token";
        public static final String ErrorCode = "error_code";
        public static final String ErrorMessage = "error_message";
        public static final String HasError = "has_error";
        public static final String EmailSentTo = "email_sent_to";
        public static final String Alert = "alert";
        public static final String Reason = "reason";
        public static final String NtfProviderClientId = "ntf_provider_client_id";
        public static final String NtfId = "ntf_id";
        public static final String WaitingDuration = "waiting_duration";
    }

}
