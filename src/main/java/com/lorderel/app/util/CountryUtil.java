/*
 * Converts between a country spinner's position and a short country code, in the fixed order US,
 * AUS, CA, NZ, UK for positions 0 to 4.
 */
package com.lorderel.app.util;

import android.widget.Spinner;

import com.lorderel.app.R;

public class CountryUtil {
	public static String getSelection(Spinner countrySpinner){
		int selection = 0;
		if(countrySpinner!=null){
			selection = countrySpinner.getSelectedItemPosition();
		}
		// A null spinner reads as position 0. Any other position outside 0 to 4, including none
		// selected, also yields "US".
		switch(selection){
		case 0:
			return "US";
			
		case 1:
			return "AUS";
			
		case 2:
			return "CA";
			
		case 3:
			return "NZ";
		case 4:
			return "UK";
			
			
			default:
				return "US";
		}
	}
	
	/**
	 * Matches either the array entry or the code, ignoring case. With no match, or a null
	 * selection, position 0 is used. country_array needs at least five entries.
	 */
	public static void setSelection(Spinner countrySpinner, String selection){
		if(countrySpinner!=null){
			int selectionPosition = 0;
			String countryArray[] = countrySpinner.getResources().getStringArray(R.array.country_array);
			
			for (int i = 0; i < countryArray.length; i++) {
			
			// Each pass checks the same five entries in order, so every pass picks the same
			// position and the first matching entry or code wins. For example, "nz" reaches
			// position 3 when no earlier entry matches it.
			if(countryArray[0].equalsIgnoreCase(selection)||"US".equalsIgnoreCase(selection)){
				selectionPosition = 0;
				continue;
			}
			if(countryArray[1].equalsIgnoreCase(selection)||"AUS".equalsIgnoreCase(selection)){
				selectionPosition = 1;

				continue;
			}
			if(countryArray[2].equalsIgnoreCase(selection)||"CA".equalsIgnoreCase(selection)){
				selectionPosition = 2;

				continue;
			}
			if(countryArray[3].equalsIgnoreCase(selection)||"NZ".equalsIgnoreCase(selection)){
				selectionPosition = 3;

				continue;
			}
			if(countryArray[4].equalsIgnoreCase(selection)||"UK".equalsIgnoreCase(selection)){
				selectionPosition = 4;

				continue;
			}
			
			
			}
			countrySpinner.setSelection(selectionPosition);
		}
	}
}
