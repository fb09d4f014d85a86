/*
 * Carries club membership pricing and offer texts parsed from JSON, plus the member's city, state,
 * zip, renewal day and deactivation values. Every value is kept as the string received.
 * isClubMember is the only derived result and is read from membership_status. The no-argument
 * constructor gives a blank model; the JSON constructor fills each field from its own key.
 */
package com.lorderel.app.model;

import com.lorderel.app.util.ViewUtil;

import org.json.JSONObject;

public class ClubPricingModel {
    /**
     * membership_status: 1 means club member, anything else means not a club member.
     */
    public String annual_confirmation_text;
    public String annual_button_text;
    public String annual_nothanks_text;
    public String bill1;
    public String bill2;
    public String button_text;
    public String city;
    public String club_price;
    public String club_price_ann;
    public String club_pricing_added_info;
    public String club_pricing_details;
    public String club_status;
    public String confirmation_text;
    public String free_trial_label;
    public String membership_status;
    public String mm_renew_day;
    public String state;
    public String zip;
    /**
     * This field and the offer fields through secondOfferText are read from all-lowercase keys
     * such as "deactivateday" and "firstoffertext", unlike the snake_case keys used for the fields
     * above.
     */
    public String deactivateDay;
    public String deactivateText;
    public String firstOfferButtonText;
    public String firstOfferConfirmationText;
    public String firstOfferNoThanksText;
    public String firstOfferText;
    public String firstOfferTitle;
    public String secondOfferButtonText;
    public String secondOfferNoThanksText;
    public String secondOfferText;
    public String deactivateDate;

    /**
     * Sets most fields to "". deactivateDay, deactivateText and the first and second offer fields
     * are not set here and stay null, so callers cannot assume every string is non-null.
     */
    public ClubPricingModel() {
        annual_confirmation_text = "";
        annual_button_text = "";
        annual_nothanks_text = "";
        bill1 = "";
        bill2 = "";
        button_text = "";
        city = "";
        club_price = "";
        club_price_ann = "";
        club_pricing_added_info = "";
        club_pricing_details = "";
        club_status = "";
        confirmation_text = "";
        free_trial_label = "";
        membership_status = "";
        mm_renew_day = "";
        state = "";
        zip = "";
        deactivateDate = "";
    }


    /**
     * Missing keys come back from optString as "". A null object leaves every field null.
     */
    public ClubPricingModel(JSONObject json) {
        if (json != null) {
            annual_confirmation_text = json.optString("annual_confirmation_text");
            annual_button_text = json.optString("annual_button_text");
            annual_nothanks_text = json.optString("annual_nothanks_text");
            bill1 = json.optString("bill1");
            bill2 = json.optString("bill2");
            button_text = json.optString("button_text");
            city = json.optString("city");
            club_price = json.optString("club_price");
            club_price_ann = json.optString("club_price_ann");
            club_pricing_added_info = json.optString("club_pricing_added_info");
            club_pricing_details = json.optString("club_pricing_details");
            club_status = json.optString("club_status");
            confirmation_text = json.optString("confirmation_text");
            free_trial_label = json.optString("free_trial_label");
            membership_status = json.optString("membership_status");
            mm_renew_day = json.optString("mm_renew_day");
            state = json.optString("state");
            zip = json.optString("zip");

            deactivateDay = json.optString("deactivateday");
            deactivateText = json.optString("deactivatetext");
            firstOfferButtonText = json.optString("firstofferbuttontext");
            firstOfferConfirmationText = json.optString("firstofferconfirmationtext");
            firstOfferNoThanksText = json.optString("firstoffernothankstext");
            firstOfferText = json.optString("firstoffertext");
            firstOfferTitle = json.optString("firstoffertitle");
            secondOfferButtonText = json.optString("secondofferbuttontext");
            secondOfferNoThanksText = json.optString("secondoffernothankstext");
            secondOfferText = json.optString("secondoffertext");

            // deactivateDate comes from "deactivate_date" and is kept apart from deactivateDay,
            // which is read from "deactivateday".
            deactivateDate = json.optString("deactivate_date");
        }
    }

    /**
     * membership_status is run through ViewUtil.parseInt and compared with 1, so "1" means member.
     * Any text that does not parse to 1 means non-member.
     */
    public boolean isClubMember() {
        int status = ViewUtil.parseInt(membership_status);
        return status == 1;
    }

}
