/*
 * Static view and text helpers: setting the visibility of several views while skipping nulls,
 * cutting strings to a length, and lenient number parsing that returns 0 instead of throwing.
 */
package com.lorderel.app.util;

import android.view.View;

public class ViewUtil
{
	public static void setVisibility(int visibility, View... views)
	{
		for(View v:views)
		{
			if(v != null)
			{
				v.setVisibility(visibility);
			}
		}
	}
	public static String truncate(String s, int length)
	{
		// For example, truncate("hello", 3) gives "hel". A null string or a length of 0 or less
		// gives "".
		if(length > 0 && s != null)
		{
			return s.length() > length ? s.substring(0, length) : s;
		}
		else
		{
			return "";
		}
	}

	public static int parseInt(String s)
	{
		int result = 0;

		if(s != null)
		{
			// Keeps digits, '+', '-', '.', 'x' and 'X'. "Rs 1,250" becomes "1250" and returns
			// 1250; "12.5" is kept whole, Integer.parseInt throws, and the result is 0.
			s = s.replaceAll("[^\\d+xX.-]", "").trim();
			if(s.length() > 0)
			{
				try
				{
					return Integer.parseInt(s);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	public static long parseLong(String s)
	{
		long result = 0;

		if(s != null)
		{
			// Uses the same filter as parseInt, so "1,700,000 ms" becomes "1700000"; an overflow
			// or a leftover '.' returns 0.
			s = s.replaceAll("[^\\d+xX.-]", "").trim();
			if(s.length() > 0)
			{
				try
				{
					return Long.parseLong(s);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public static float parseFloat(String s)
	{
		float result = 0;

		if(s != null)
		{
			// "12.5 min" becomes "12.5" and returns 12.5f; input with no digits left, such as
			// "n/a", returns 0.
			s = s.replaceAll("[^\\d+xX.-]", "").trim();
			if(s.length() > 0)
			{
				try
				{
					return Float.parseFloat(s);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
