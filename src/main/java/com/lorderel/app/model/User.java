/*
 * Holds one account's profile and sign-in data, built from a server JSON object, from the copy
 * saved in the "userPref" preferences, or from four sign-up values, and turns it back into JSON or
 * request parameters. persist writes toJSONObject output under "user", and the Context constructor
 * reads it back through the JSONObject constructor, so the same 14 keys survive a save and reload.
 * The class keeps two name field pairs: first_name and last_name feed the request parameter
 * methods, while firstName and lastName feed the JSON methods. Static helpers also store and
 * format a playback rate in a separate "playerPref" file.
 */
package com.lorderel.app.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorderel.app.server.NameValue;
import com.lorderel.app.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    /**
     * Used only by putAllParams and toString; no constructor or JSON method sets it.
     */
    public String device_id;
    public String email;
    public String first_name;
    public String last_name;
    /**
     * Sent as its decimal text by putAllParams and stays 0 unless assigned from outside.
     */
    public int membership_status;
    public int promo_flag_1;
    public String cc_rc;
    public String bill1;
    public String bill2;
    public String city;
    public String state;
    public String zip;
    public String country;
    /**
     * Set only by the sign-up constructor and sent by putSignupParams; never saved to JSON.
     */
    public String password;


    public String authToken;
    public String id;
    /**
     * Filled from and written to "first_name" by the JSON methods, unlike first_name, which the
     * parameter methods use.
     */
    public String firstName;
    public String lastName;
    public String ccLfn;
    public String clubPricingDetails;
    /**
     * True only for an instance made by the four-argument sign-up constructor.
     */
    private boolean isSignup = false;

    /**
     * Rebuilds the saved user: with nothing stored, the "{}" default parses to an object with no
     * keys, so every copied field becomes "" and isEmpty() reports true. Parse errors are printed
     * and leave all fields null.
     */
    public User(Context ctx) {

        String strUser = ctx.getSharedPreferences("userPref",
                Context.MODE_PRIVATE).getString("user", "{}");

        if (strUser != null) {
            try {
                JSONObject userObj = new JSONObject(strUser);
                // Parsing is delegated to the JSON constructor so both paths read the same keys;
                // only the fields that toJSONObject writes are copied over.
                User cUser = new User(userObj);
                this.authToken = cUser.authToken;
                this.id = cUser.id;
                this.email = cUser.email;
                this.firstName = cUser.firstName;
                this.lastName = cUser.lastName;
                this.bill1 = cUser.bill1;
                this.bill2 = cUser.bill2;
                this.city = cUser.city;
                this.state = cUser.state;
                this.zip = cUser.zip;
                this.country = cUser.country;
                this.cc_rc = cUser.cc_rc;
                this.ccLfn = cUser.ccLfn;
                this.clubPricingDetails = cUser.clubPricingDetails;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null object leaves every field null; missing keys become "" through optString.
     */
    public User(JSONObject userObj) {

        if (userObj != null) {
            this.authToken = userObj.optString("auth_token", "");
            this.id = userObj.optString("id");
            this.email = userObj.optString("email");
            this.firstName = userObj.optString("first_name");
            this.lastName = userObj.optString("last_name");
            this.bill1 = userObj.optString("bill1");
            this.bill2 = userObj.optString("bill2");
            this.city = userObj.optString("city");
            this.state = userObj.optString("state");
            this.zip = userObj.optString("zip");
            this.country = userObj.optString("country");
            this.cc_rc = userObj.optString("cc_rc");
            this.ccLfn = userObj.optString("cc_lfn");
            this.clubPricingDetails = userObj.optString("club_pricing_details");

        }
    }

    public User(String first_name, String last_name, String email, String password) {
        this.first_name = first_name;
        this.last_name = last_name;
        this.email = email;
        this.password = password;
        this.isSignup = true;
    }

    /**
     * Appends the four sign-up pairs in a fixed order to the list the caller passes in.
     */
    public void putSignupParams(List<NameValue> params) {
        if (params == null)
            params = new ArrayList<>();

        params.add(new NameValue("first_name", this.first_name));
        params.add(new NameValue("last_name", this.last_name));
        params.add(new NameValue("email", this.email));
        params.add(new NameValue("password", this.password));
    }

    /**
     * Appends 14 pairs, using first_name and last_name rather than firstName and lastName, so a
     * user loaded from JSON sends null names unless those fields are set.
     */
    public void putAllParams(List<NameValue> params) {
        if (params == null)
            params = new ArrayList<>();

        params.add(new NameValue("device_id", this.device_id));
        params.add(new NameValue("auth_token", this.authToken));
        params.add(new NameValue("email", this.email));
        params.add(new NameValue("first_name", this.first_name));
        params.add(new NameValue("last_name", this.last_name));
        params.add(new NameValue("membership_status", Integer.toString(this.membership_status)));
        params.add(new NameValue("promo_flag_1", Integer.toString(this.promo_flag_1)));
        params.add(new NameValue("cc_rc", this.cc_rc));
        params.add(new NameValue("bill1", this.bill1));
        params.add(new NameValue("bill2", this.bill2));
        params.add(new NameValue("city", this.city));
        params.add(new NameValue("state", this.state));
        params.add(new NameValue("country", this.country));
        params.add(new NameValue("zip", this.zip));
    }

    public boolean isSignup() {
        return isSignup;
    }

    /**
     * Writes the same 14 keys the JSON constructor reads; org.json drops a key whose value is
     * null, so a null field comes back as "" after reload.
     */
    public JSONObject toJSONObject() {
        JSONObject userObj = new JSONObject();
        try {
            userObj.put("auth_token", this.authToken);
            userObj.put("id", this.id);
            userObj.put("email", this.email);
            userObj.put("first_name", this.firstName);
            userObj.put("last_name", this.lastName);
            userObj.put("bill1", this.bill1);
            userObj.put("bill2", this.bill2);
            userObj.put("city", this.city);
            userObj.put("state", this.state);
            userObj.put("zip", this.zip);
            userObj.put("country", this.country);
            userObj.put("cc_rc", this.cc_rc);
            userObj.put("cc_lfn", this.ccLfn);
            userObj.put("club_pricing_details", this.clubPricingDetails);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userObj;
    }

    /**
     * Treats a missing or blank id as no signed-in user, for example an id of "  " counts as
     * empty.
     */
    public boolean isEmpty() {
        return id == null || id.trim().length() <= 0;
    }

    /**
     * commit writes synchronously; a null context makes the call do nothing.
     */
    public void persist(Context ctx) {
        if (ctx != null) {
            SharedPreferences.Editor sedit = ctx.getSharedPreferences("userPref",
                    Context.MODE_PRIVATE).edit();

            sedit.putString("user", toJSONObject().toString());
            sedit.commit();
        }
    }

    /**
     * Removes only the stored copy; the fields of this instance stay as they are.
     */
    public void clearPreferance(Context ctx) {
        SharedPreferences thePrefer = ctx.getSharedPreferences("userPref",
                Context.MODE_PRIVATE);

        if (thePrefer.contains("user")) {
            SharedPreferences.Editor editor = thePrefer.edit();
            editor.remove("user");
            editor.commit();
        }
    }

    /**
     * Buckets the stored rate into a PLAY_BACK_RATES label. Each range excludes its lower bound
     * and includes its upper one. For example 1.25 gives index 2 and 2.0 gives index 5. Rates at
     * or below 1.10, above 2.10, or at the 1.0 default give index 1, "1.0x" (index 0 is "0.7x").
     */
    public static String getPlayRateXFormat(Context context) {
        float fSpeed = getPlayRate(context);

        if (fSpeed > 1.10f && fSpeed <= 1.35f)
            return Constants.PLAY_BACK_RATES[2];
        else if (fSpeed > 1.35f && fSpeed <= 1.65f)
            return Constants.PLAY_BACK_RATES[3];
        else if (fSpeed > 1.65f && fSpeed <= 1.85f)
            return Constants.PLAY_BACK_RATES[4];
        else if (fSpeed > 1.85f && fSpeed <= 2.10f)
            return Constants.PLAY_BACK_RATES[5];
        else
            return Constants.PLAY_BACK_RATES[1];
    }

    /**
     * Falls back to 1.0 both when there is no context and when no rate has been saved.
     */
    public static float getPlayRate(Context context) {
        if (context == null)
            return 1f;
        else {
            SharedPreferences pref = context.getSharedPreferences("playerPref",
                    Context.MODE_PRIVATE);
            return pref.getFloat("PlayRate", 1.0f);
        }
    }

    /**
     * Stores the rate as given with no range check; getPlayRateXFormat does the bucketing when it
     * reads it.
     */
    public static void setPlayRate(Context context, float fPlayBackRate) {
        if (context == null)
            return;

        SharedPreferences.Editor sharedPrefs = context.getSharedPreferences("playerPref",
                Context.MODE_PRIVATE).edit();
        sharedPrefs.putFloat("PlayRate", fPlayBackRate);
        sharedPrefs.commit();
    }

    @Override
    public String toString() {
        // Prints both name field pairs and the sign-up flag alongside the profile values.
        return "User{" +
                "device_id='" + device_id + '\'' +
                ", email='" + email + '\'' +
                ", first_name='" + first_name + '\'' +
                ", last_name='" + last_name + '\'' +
                ", membership_status=" + membership_status +
                ", promo_flag_1=" + promo_flag_1 +
                ", cc_rc='" + cc_rc + '\'' +
                ", bill1='" + bill1 + '\'' +
                ", bill2='" + bill2 + '\'' +
                ", city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", zip='" + zip + '\'' +
                ", country='" + country + '\'' +
                ", password='" + password + '\'' +
                ", authToken='" + authToken + '\'' +
                ", id='" + id + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", ccLfn='" + ccLfn + '\'' +
                ", clubPricingDetails='" + clubPricingDetails + '\'' +
                ", isSignup=" + isSignup +
                '}';
    }
}
