/*
 * Fetches the student's per-course attendance from the institute server and shows it as a table,
 * with one row per course holding theory and practice counts and progress bars. onCreate loads the
 * layout and calls initComponents, which configures the table and then starts the request. The
 * response callback parses a JSON object and, when its "error" flag is false, hands the "courses"
 * array to setUpTableData on the main thread. A loading view is shown before the request, and the
 * error outcomes close it and show an error alert.
 */
package com.zenvolor.eyoklama;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.zenvolor.eyoklama.Utils.BaseActivity;
import com.zenvolor.eyoklama.Utils.Settings.SettingsBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AbsenceStatusActivity extends BaseActivity {

    /**
     * Rows and separators are only ever appended here and never cleared, so every run of
     * setUpTableData adds a full new set of rows.
     */
    private TableLayout tableLayout;

    /**
     * Shows the loading view, then sends a GET to the active account's server; every UI step in
     * the callbacks is wrapped in runOnUiThread so it runs on the main thread whichever thread
     * delivers the callback.
     */
    private void getAttendanceInfo() {
        Global.showLoadingViewAsync(AbsenceStatusActivity.this, R.string.please_wait2, 0);
        Global.sendHttpGetRequest(SettingsBuilder.ActiveAccount.InstituteServerURL + "/terminal/student_attendance_info_v3", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Global.closeLoadingView();
                Log.e(className, e.getMessage(), e);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Global.showAlert(AbsenceStatusActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.unexpected_error);
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a successful response with a body is parsed. Any other response is closed,
                // and the loading view gives way to the error alert.
                if (response.isSuccessful() && response.body() != null) {
                    // The body is read once into a string and reused for the authority check, the
                    // JSON parse and the fallback text check in the catch block.
                    String rContent = response.body().string();

                    // Parsing and all later UI updates for a successful response happen only when
                    // this returns true.
                    if (handleAuthorityViolation(AbsenceStatusActivity.this, rContent)) {
                        JSONObject data;
                        try {
                            data = new JSONObject(rContent);
                            // A response with "error": true shows the alert; the loading view is
                            // still closed by the shared step below.
                            if (data.getBoolean("error")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Global.showAlert(AbsenceStatusActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.unexpected_error);
                                            }
                                        });
                                    }
                                });

                            } else {
                                final JSONArray arr = data.getJSONArray("courses");

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // setUpTableData calls Context.getColor(int), which needs
                                        // API 23; on older devices the table stays empty but the
                                        // loading view still closes.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            setUpTableData(arr);
                                        }
                                    }
                                });
                            }

                            // Runs after either branch, so the loading view closes both after an
                            // error alert and after the table is filled.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Global.closeLoadingView();
                                }
                            });

                        } catch (Exception ex) {
                            ex.printStackTrace();

                            // On a parse failure, the loading view closes. If the raw body contains
                            // "error" in any letter case, nothing more is shown; otherwise the
                            // error alert follows.
                            if (rContent.toLowerCase().contains("error")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Global.closeLoadingView();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Global.closeLoadingView();
                                        Global.showAlert(AbsenceStatusActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.unexpected_error);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // The body was not read on this path, so closing the response releases its
                    // connection.
                    response.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Global.closeLoadingView();
                            Global.showAlert(AbsenceStatusActivity.this, SweetAlertDialog.ERROR_TYPE, R.string.error, R.string.unexpected_error);
                        }
                    });
                }
            }
        });
    }

    /**
     * The table's columns are set before the request starts, so the rows that arrive later go into
     * an already configured table.
     */
    private void initComponents() {
        tableLayout = findViewById(R.id.lytAbsenceTable);
        setupTable();

        getAttendanceInfo();
    }

    /**
     * Turns each course object into one inflated row; the inner switch fills the name, theory and
     * practice columns in turn. Any JSON or view error stops the loop and is only logged: rows
     * already added stay, and the failing row is never added because addView comes last.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void setUpTableData(JSONArray arr) {
        int numberOfCourses = arr.length();

        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            //Fill table
            for (int i = 0; i < numberOfCourses; i++) {

                // With a null parent, the layout_ attributes on the row's root element are not
                // applied at inflation; the row gets TableLayout's defaults when it is added.
                TableRow rowView = (TableRow) inflater.inflate(R.layout.row_attendace_absense, null);

                TextView lessonName = rowView.findViewById(R.id.txtLessonName);
                TextView theory = rowView.findViewById(R.id.txtTeorik);
                TextView practice = rowView.findViewById(R.id.txtUygulama);
                LinearProgressIndicator theoryBar = rowView.findViewById(R.id.progressTheorical);
                LinearProgressIndicator practiceBar = rowView.findViewById(R.id.progressPractical);

                for (int j = 0; j < 3; j++) {
                    switch (j) {
                        case 0:
                            lessonName.setText(arr.getJSONObject(i).getString("cou_name"));
                            break;
                        case 1:
                            double theory_not_attended_percentages = arr.getJSONObject(i).getDouble("theoretical_not_attended_percent");
                            double theory_attended_count = arr.getJSONObject(i).getDouble("theoretical_attended_count");
                            double theory_total_course_count = arr.getJSONObject(i).getDouble("total_theoretical_course_count");

                            int clr;
                            // The band comes from the absence percentage: 40–60 yellow, above 60
                            // to 80 orange, above 80 to 100 red. Anything else, such as 30, a
                            // negative value or above 100, uses the default color; for example
                            // 60.5 falls into orange.
                            if (theory_not_attended_percentages >= 40 && theory_not_attended_percentages <= 60)//sarı
                                clr = getColor(R.color.yellow);
                            else if (theory_not_attended_percentages > 60 && theory_not_attended_percentages <= 80)//turuncu
                                clr = getColor(R.color.orange);
                            else if (theory_not_attended_percentages > 80 && theory_not_attended_percentages <= 100)//kırmızı
                                clr = getColor(R.color.red);
                            else
                                clr = getColor(R.color.supportChatFileSender);
                            theoryBar.setIndicatorColor(clr);
                            // The animated setProgress(int, boolean) needs API 24, and a zero
                            // total skips the division; in both cases the bar keeps its layout
                            // default. The value is the attended share, not the absence share, and
                            // the cast truncates: 2 of 3 gives 66.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                if (theory_total_course_count != 0)
                                    theoryBar.setProgress((int) ((theory_attended_count / theory_total_course_count) * 100f), true);

                            // The label uses getString on the same keys, so it shows the JSON
                            // values as the server sent them, such as "7/10", rather than the
                            // doubles read above.
                            theory.setText(arr.getJSONObject(i).getString("theoretical_attended_count") + "/" + arr.getJSONObject(i).getString("total_theoretical_course_count"));

                            break;
                        case 2:

                            double practical_not_attended_percentages = arr.getJSONObject(i).getDouble("practical_not_attended_percent");
                            double practical_attended_count = arr.getJSONObject(i).getDouble("practical_attended_count");
                            double practical_total_course_count = arr.getJSONObject(i).getDouble("total_practical_course_count");

                            int practice_clr;
                            // Practice uses the same color bands and progress rules as theory, but
                            // on the practical fields.
                            if (practical_not_attended_percentages >= 40 && practical_not_attended_percentages <= 60)//sarı
                                practice_clr = getColor(R.color.yellow);
                            else if (practical_not_attended_percentages > 60 && practical_not_attended_percentages <= 80)//turuncu
                                practice_clr = getColor(R.color.orange);
                            else if (practical_not_attended_percentages > 80 && practical_not_attended_percentages <= 100)//kırmızı
                                practice_clr = getColor(R.color.red);
                            else
                                practice_clr = getColor(R.color.supportChatFileSender);

                            practiceBar.setIndicatorColor(practice_clr);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                if (practical_total_course_count != 0)
                                    practiceBar.setProgress((int) ((practical_attended_count / practical_total_course_count) * 100f), true);


                            practice.setText(arr.getJSONObject(i).getString("practical_attended_count") + "/" + arr.getJSONObject(i).getString("total_practical_course_count"));
                            break;


                    }


                }


                // A separator goes before every row except the first, so n courses give n−1 lines,
                // each 1 px high and dark gray.
                if (i != 0) {
                    View splittingLine = new View(this);//Seperating line
                    splittingLine.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    splittingLine.setBackgroundColor(Color.rgb(51, 51, 51));
                    tableLayout.addView(splittingLine);
                }
                tableLayout.addView(rowView);
            }
        } catch (Exception ex) {
            Log.e(className, "setUpTableData: ", ex);
        }
    }

    private void setupTable() {
        // All three columns stretch, so extra width is shared between the name, theory and
        // practice columns.
        tableLayout.setColumnStretchable(0, true);
        tableLayout.setColumnStretchable(1, true);
        tableLayout.setColumnStretchable(2, true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initComponents, because it finds the table by id in this
        // content view.
        setContentView(R.layout.activity_absence_status);
        setupHeader(getString(R.string.devamsizlik_durumunuz));
        initComponents();


    }
}
