/*
 * Keeps the user's accounts as one JSON array string under the key "AccountList" in the same
 * private SharedPreferences file that SettingsBuilder uses. Each reading or changing method first
 * loads the whole list with getValue. Each changing method then edits that list in memory and
 * writes it all back with setValue, so every call is a full read-modify-write. AccountItem.getJson
 * and getValue are the two halves of the stored format and must use the same keys. Removing an
 * account by unique ID also clears reminders and the saved attendance screen state, and
 * getActiveAccountIndex depends on SettingsBuilder.ActiveAccount.
 */
package com.zenvolor.eyoklama.Utils.Settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.zenvolor.eyoklama.Global;
import com.zenvolor.eyoklama.R;
import com.zenvolor.eyoklama.Services.ReminderManager;
import com.zenvolor.eyoklama.Utils.SharedPreferenceManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountList extends BaseSettingItem {
    /**
     * Binds this item to the "AccountList" key, so accounts share one preferences file with
     * SettingsBuilder's ActiveAccountID and BuildNumber items.
     */
    public AccountList() {
        settingKey = "AccountList";
        preferencesFileName = SettingsBuilder.fileName;
    }

    // <editor-fold defaultstate="collapsed" desc="Inner Classes">
    public enum AccountTypes {
        /**
         * These numbers are what getJson stores under "AccountType" and what ToEnum maps back, so
         * changing them changes how saved accounts are read.
         */
        Student(0), Teacher(1);

        private int value;

        AccountTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over values(); any number other than 0 or 1 gives null, and getJson calls
         * AccountType.getValue(), so it needs a non-null type.
         */
        public static AccountTypes ToEnum(int value) {
            for (AccountTypes e : AccountTypes.values()) {
                if (e.getValue() == value)
                    return e;
            }
            return null;
        }

        /**
         * The result starts empty and only cases 0 and 1 replace it with a localized string
         * resource.
         */
        public String getText(Context context) {
            String result = "";
            switch (value) {
                case 0:
                    result = context.getString(R.string.student);
                    break;
                case 1:
                    result = context.getString(R.string.teacher);
                    break;
            }

            return result;
        }

        /**
         * Returns the constant names in declaration order, giving "Student" then "Teacher", not
         * the localized text from getText.
         */
        public static String[] getTexts() {
            AccountTypes[] values = AccountTypes.values();
            String[] items = new String[values.length];

            for (int i = 0; i < values.length; i++) {
                items[i] = values[i].name();
            }

            return items;
        }
    }

    /**
     * Non-static inner class, so every instance needs an enclosing AccountList; CreateNewItem and
     * getValue create items through this.
     */
    public class AccountItem {
        public String InstituteName, InstituteId, InstituteProjectName, InstituteLogoURL, InstituteServerURL;
        public String UserName, UserFirstName, UserLastName, UserUniqueID, UserNo, UserToken, UserTitle;
        public String InstituteBeaconUid;
        /**
         * A new item gets a fresh unique name plus ".png"; getValue overwrites it with the stored
         * name, so a loaded account keeps pointing at the same logo file.
         */
        protected String instituteLogoFileName = Global.getUniqueID() + ".png";
        public Bitmap InstituteLogo;
        public AccountTypes AccountType;
        public String DefaultPasswordInUse;

        /**
         * Keys must match those read in getValue, including the password flag's key
         * "DefaultPasswordInUser". JSONObject.put with a null value stores no key, and getValue's
         * getString on a missing key throws, which stops loading at that account. A JSONException
         * here is printed, and the fields put so far are returned.
         */
        public JSONObject getJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("InstituteName", InstituteName);
                jsonObject.put("InstituteId", InstituteId);
                jsonObject.put("InstituteProjectName", InstituteProjectName);
                jsonObject.put("InstituteLogoURL", InstituteLogoURL);
                jsonObject.put("InstituteServerURL", InstituteServerURL);
                jsonObject.put("InstituteLogoFileName", instituteLogoFileName);

                jsonObject.put("UserName", UserName);
                jsonObject.put("UserFirstName", UserFirstName);
                jsonObject.put("UserLastName", UserLastName);
                jsonObject.put("UserUniqueID", UserUniqueID);
                jsonObject.put("UserNo", UserNo);
                jsonObject.put("UserToken", UserToken);
                jsonObject.put("UserTitle", UserTitle);

                jsonObject.put("AccountType", AccountType.getValue());

                jsonObject.put("InstituteBeaconUid", InstituteBeaconUid);
                jsonObject.put("DefaultPasswordInUser", DefaultPasswordInUse);
            } catch (org.json.JSONException ex) {
                ex.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * Trims each part and joins the parts with single spaces. For example, an empty title with
         * "Ada" and "Lee" gives " Ada Lee", with a leading space.
         */
        public String getUserFullName() {
            return UserTitle.trim() + " " + UserFirstName.trim() + " " + UserLastName.trim();
        }

        public void setDefaultPasswordInUse(String defaultPasswordInUse) {
            DefaultPasswordInUse = defaultPasswordInUse;
        }
    }
    // </editor-fold>

    private Bitmap getInstituteLogo(Context context, final AccountItem item) {
        // Looks for the cached PNG in the external storage root under the item's file name;
        // decodeFile returns null when the file is missing or can't be decoded.
        String root = Environment.getExternalStorageDirectory().toString();
        File file = new File(root, item.instituteLogoFileName);

        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        // On a cache miss the logo is loaded asynchronously by Picasso, so the bitmap reaches
        // item.InstituteLogo only later, and this call still returns null. A failed load is
        // ignored.
        if (bitmap == null) {
            if (!item.InstituteLogoURL.isEmpty()) {
                Picasso.get().load(item.InstituteLogoURL).into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom from) {
                        item.InstituteLogo = bmp;
                    }

                    @Override
                    public void onBitmapFailed(final Exception e, Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        //Do Nothing.
                    }
                });
            }
        }
        return bitmap;
    }

    /**
     * Writes item.InstituteLogo as a PNG to the same path getInstituteLogo reads, after deleting
     * any existing file. InstituteLogo must be non-null. PNG is lossless, so the quality value of
     * 100 has no effect.
     */
    private void setInstituteLogo(final AccountItem item) {
        File file;
        String fileName;
        OutputStream out;
        try {
            String root = Environment.getExternalStorageDirectory().toString();
            file = new File(root, item.instituteLogoFileName);
            fileName = file.getPath();

            if (file.exists()) {
                file.delete();
                file = new File(fileName);
            }

            out = new FileOutputStream(file);
            item.InstituteLogo.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Count, GetItem and the methods below all re-read and re-parse the stored JSON, so they see
     * the latest committed list.
     */
    public int Count(Context context) {
        return getValue(context).size();
    }

    /**
     * An index outside 0..Count-1 throws IndexOutOfBoundsException from the list.
     */
    public AccountItem GetItem(Context context, int index) {
        return getValue(context).get(index);
    }

    public void AddItem(Context context, AccountItem accountItem) {
        List<AccountItem> accountItems = getValue(context);
        accountItems.add(accountItem);
        setValue(context, accountItems);
    }

    public void UpdateItem(Context context, int index) {
        List<AccountItem> accountItems = getValue(context);
        accountItems.remove(index);
        setValue(context, accountItems);
    }

    public void RemoveItem(Context context, String userUniqueID) {
        List<AccountItem> accountItems = getValue(context);

        if (!accountItems.isEmpty()) {
            int index = 0;

            Iterator<AccountItem> iterator = accountItems.iterator();
            // next() runs only while hasNext() is true, and a match ends the loop before the
            // increment, so index ends at the first match. For IDs [a, b, c], "b" gives 1, while
            // "z" runs out and gives 3, which equals size.
            while (iterator.hasNext() && !iterator.next().UserUniqueID.equals(userUniqueID)) {
                index++;
            }

            // No entry matched, so there is nothing to remove.
            if (index == accountItems.size())
                return;

            // Reminders and saved attendance state are cleared only after an account was actually
            // removed and saved.
            accountItems.remove(index);
            setValue(context, accountItems);

            //INFO: Hatırlatıcılar silinsin.
            ReminderManager.clearAllReminders(context);

            //INFO: Kayıtlı yoklama ekranı bilgileri silinsin.
            SharedPreferenceManager.clearAttendanceActivityBundle(context);
        }
    }

    /**
     * An empty list is left untouched; a bad index on a non-empty list throws.
     */
    public void RemoveItem(Context context, int index) {
        List<AccountItem> accountItems = getValue(context);

        if (!accountItems.isEmpty()) {
            accountItems.remove(index);
            setValue(context, accountItems);
        }
    }

    /**
     * Returns the position of the account whose ID matches SettingsBuilder.ActiveAccount. If none
     * matches, it returns 0, the same as the first account. With a non-empty list, ActiveAccount
     * must be set, for example by SettingsBuilder.Load.
     */
    public int getActiveAccountIndex(Context context) {
        List<AccountItem> accountItems = getValue(context);
        int i = 0;
        for (AccountItem item : accountItems) {
            if (item.UserUniqueID.equals(SettingsBuilder.ActiveAccount.UserUniqueID)) {
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * Needed because AccountItem is an inner class; the item is not stored until it is passed to
     * AddItem.
     */
    public AccountItem CreateNewItem() {
        return new AccountItem();
    }

    /**
     * Collects the unique ID of each account whose UserNo equals the given number. An empty result
     * means no match, and two or more mean the number appears in several accounts.
     */
    public List<String> FindAccountCount(Context context, String studentNumber) {
        List<String> uniqueIDs = new ArrayList<>();
        List<AccountItem> accountItems = getValue(context);

        for (AccountItem accountItem : accountItems) {
            if (accountItem.UserNo.equals(studentNumber)) {
                uniqueIDs.add(accountItem.UserUniqueID);
            }
        }
        return uniqueIDs;
    }

    public List<AccountItem> getValue(Context context) {
        // A missing key yields "", which new JSONArray rejects with a JSONException, so the result
        // is an empty list. A bad entry part-way keeps the accounts parsed before it.
        String jsonStr = getPreferences(context).getString(settingKey, "");
        List<AccountItem> arrayList = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                AccountItem accountItem = new AccountItem();

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                accountItem.InstituteName = jsonObject.getString("InstituteName");
                accountItem.InstituteId = jsonObject.getString("InstituteId");
                accountItem.InstituteProjectName = jsonObject.getString("InstituteProjectName");
                accountItem.InstituteLogoURL = jsonObject.getString("InstituteLogoURL");
                accountItem.InstituteServerURL = jsonObject.getString("InstituteServerURL");
                accountItem.instituteLogoFileName = jsonObject.getString("InstituteLogoFileName");

                accountItem.UserName = jsonObject.getString("UserName");
                accountItem.UserFirstName = jsonObject.getString("UserFirstName");
                accountItem.UserLastName = jsonObject.getString("UserLastName");
                accountItem.UserUniqueID = jsonObject.getString("UserUniqueID");
                accountItem.UserNo = jsonObject.getString("UserNo");
                accountItem.UserToken = jsonObject.getString("UserToken");
                accountItem.UserTitle = jsonObject.getString("UserTitle");
                accountItem.InstituteBeaconUid = jsonObject.getString("InstituteBeaconUid");

                // May be null if the stored number is neither 0 nor 1.
                accountItem.AccountType = AccountTypes.ToEnum(jsonObject.getInt("AccountType"));
                accountItem.DefaultPasswordInUse = jsonObject.getString("DefaultPasswordInUser");
                arrayList.add(accountItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return arrayList;
    }

    /**
     * Replaces the whole stored array with the given list; commit writes synchronously before
     * returning.
     */
    public void setValue(Context context, List<AccountItem> value) {
        JSONArray jsonArray = new JSONArray();
        for (AccountItem accountItem : value) {
            JSONObject jsonObject = accountItem.getJson();
            jsonArray.put(jsonObject);
        }
        getEditor(context).putString(settingKey, jsonArray.toString()).commit();
    }
}
