/*
 * Lets the user switch two reminders on or off and pick a time for each, storing the choices in
 * SharedPreferenceManager and passing them to ReminderManager. onCreate builds the views.
 * initSpinners fills the time pickers and preselects the stored values, and initSwitches restores
 * the on/off state. Each change is written to preferences first, then ReminderManager is called
 * with true for the first reminder and false for the second.
 */
package com.zenvolor.eyoklama;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zenvolor.eyoklama.Services.ReminderManager;
import com.zenvolor.eyoklama.Utils.BaseActivity;
import com.zenvolor.eyoklama.Utils.SharedPreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class ReminderSettingsActivity extends BaseActivity {

    /**
     * One manager shared by every listener on this screen.
     */
    private ReminderManager reminderManager = new ReminderManager();
    private TextView firstReminderTxtView, secondReminderTxtView;
    private Switch firstReminderSwitch, secondReminderSwitch;
    private Spinner firstReminderSpinner, secondReminderSpinner;
    private List<String> firstReminderItems = new ArrayList<>();
    private List<String> secondReminderItems = new ArrayList<>();

    private void initComponents() {

        firstReminderTxtView = (TextView) findViewById(R.id.firstReminderTxtView);
        secondReminderTxtView = (TextView) findViewById(R.id.secondReminderTxtView);
        firstReminderSwitch = (Switch) findViewById(R.id.firstReminderSwitch);
        secondReminderSwitch = (Switch) findViewById(R.id.secondReminderSwitch);
        firstReminderSpinner = (Spinner) findViewById(R.id.firstReminderSpinner);
        secondReminderSpinner = (Spinner) findViewById(R.id.secondReminderSpinner);

        initSpinners();
        initSwitches();
    }

    private void initSpinners() {

        // Hour options 1 to 23, with the singular unit only for 1: 23 items in all.
        for (int i = 1; i <= 23; i++) {
            if (i == 1)
                firstReminderItems.add(i + " " + getString(R.string.hour_lowercase));
            else
                firstReminderItems.add(i + " " + getString(R.string.hours_lowercase));
        }

        // Minute options 5, 10, up to 55: 11 items.
        for (int i = 5; i <= 55; i += 5) {
            secondReminderItems.add(i + " " + getString(R.string.minutes_lowercase));
        }

        ArrayAdapter<String> firstAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, firstReminderItems);
        ArrayAdapter<String> secondAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, secondReminderItems);

        firstReminderSpinner.setAdapter(firstAdapter);
        secondReminderSpinner.setAdapter(secondAdapter);

        // A turned-off reminder's spinner cannot be changed until its switch is turned on.
        firstReminderSpinner.setEnabled(SharedPreferenceManager.getFirstReminderStatus());
        secondReminderSpinner.setEnabled(SharedPreferenceManager.getSecondReminderStatus());

        // Finds the stored hour by stripping the unit text and parsing the number; for example, "5
        // hours" gives 5. Removing the plural before the singular matters when the singular word
        // is part of the plural. If no item matches, the spinner keeps position 0.
        for (int i = 0; i < firstReminderItems.size(); i++) {
            int currentSpinnerValue = Integer.parseInt(firstReminderItems.get(i).replace(getString(R.string.hours_lowercase), "")
                    .replace(getString(R.string.hour_lowercase), "").trim());
            if (currentSpinnerValue == SharedPreferenceManager.getFirstReminderTime()) {
                firstReminderSpinner.setSelection(i);
                break;
            }
        }

        // Same lookup for the minutes list; for example, "15 minutes" gives 15.
        for (int i = 0; i < secondReminderItems.size(); i++) {
            int currentSpinnerValue = Integer.parseInt(secondReminderItems.get(i).replace(getString(R.string.minutes_lowercase), "")
                    .replace(getString(R.string.minutes_lowercase), "").trim());
            if (currentSpinnerValue == SharedPreferenceManager.getSecondReminderTime()) {
                secondReminderSpinner.setSelection(i);
                break;
            }
        }

        // Spinner delivers a selection event when it is first laid out, as well as on a user
        // choice.
        firstReminderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int i, long l) {

                // The status check keeps a turned-off reminder's time from being stored or passed
                // to ReminderManager.
                if (SharedPreferenceManager.getFirstReminderStatus()) {
                    String text = adapter.getItemAtPosition(i).toString()
                            .replace(getString(R.string.hours_lowercase), "")
                            .replace(getString(R.string.hour_lowercase), "").trim();
                    // Parsing relies on the item text being a number plus the unit word.
                    int time = Integer.parseInt(text);
                    SharedPreferenceManager.setFirstReminderTime(ReminderSettingsActivity.this, time);
                    reminderManager.getNotificationData(ReminderSettingsActivity.this, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        secondReminderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int i, long l) {

                if (SharedPreferenceManager.getSecondReminderStatus()) {
                    // Strips both minute forms, though every item in this list uses the plural.
                    String text = adapter.getItemAtPosition(i).toString()
                            .replace(getString(R.string.minutes_lowercase), "")
                            .replace(getString(R.string.minute_lowercase), "").trim();
                    int time = Integer.parseInt(text);
                    SharedPreferenceManager.setSecondReminderTime(ReminderSettingsActivity.this, time);
                    reminderManager.getNotificationData(ReminderSettingsActivity.this, false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void initSwitches() {

        // The checked state is set before the listeners are attached, so restoring it neither
        // writes preferences nor calls ReminderManager.
        firstReminderSwitch.setChecked(SharedPreferenceManager.getFirstReminderStatus());
        secondReminderSwitch.setChecked(SharedPreferenceManager.getSecondReminderStatus());

        firstReminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // The status is saved before ReminderManager is called, and the spinner's enabled
                // state follows it, so the spinner listener's status check sees the new value.
                SharedPreferenceManager.setFirstReminderStatus(ReminderSettingsActivity.this, b);
                firstReminderSpinner.setEnabled(b);

                // Turning on calls getNotificationData for the first reminder (true); turning off
                // calls clearGivenTypeReminder for the same type.
                if (b)
                    reminderManager.getNotificationData(ReminderSettingsActivity.this, true);
                else
                    reminderManager.clearGivenTypeReminder(ReminderSettingsActivity.this, true);
            }
        });

        secondReminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                SharedPreferenceManager.setSecondReminderStatus(ReminderSettingsActivity.this, b);
                secondReminderSpinner.setEnabled(b);

                // Same as the first switch, with false selecting the second reminder.
                if (b)
                    reminderManager.getNotificationData(ReminderSettingsActivity.this, false);
                else
                    reminderManager.clearGivenTypeReminder(ReminderSettingsActivity.this,false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initComponents looks up the views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_settings);
        setupHeader(getString(R.string.reminder_settings));
        initComponents();
    }
}
