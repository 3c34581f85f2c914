package com.quarofen.core.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers that convert between Date, Calendar and ISO-8601-style strings, and compare
 * instants against the current device clock.
 */
public class DateUtils {

	/**
	 * Has no offset field, so parsing and formatting use the device default time zone. Locale.US
	 * keeps the digits and symbols fixed whatever the device locale is.
	 */
	private static DateFormat dateFormatterIso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);	
	/**
	 * The 'Z' letter reads and writes offsets without a colon, as in -0300. The colon is removed
	 * before parsing and inserted after formatting.
	 */
	private static DateFormat dateFormatterIso8601WithTz = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);	
	
	/**
	 * Verifies if the time elapsed since compare is more than the time interval.
	 */	
	public static boolean differenceWithCurrentDateMoreThanTimeInterval(Date compare, int timeIntervalInSeconds) {		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(compare);
		return differenceWithCurrentDateMoreThanTimeInterval(calendar, timeIntervalInSeconds);		
	}
	
	
	/**
	 * Verifies if the time elapsed since compare is more than the time interval.
	 */	
	public static boolean differenceWithCurrentDateMoreThanTimeInterval(Calendar compare, int timeIntervalInSeconds) {		
		return differenceWithCurrentDateMoreThanTimeIntervalInMiliseconds(compare, timeIntervalInSeconds * 1000);
	}
	
	public static boolean differenceWithCurrentDateMoreThanTimeIntervalInMiliseconds(Calendar compare, int timeIntervalInMiliseconds) {
		// A null compare counts as older than any interval, so it returns true.
		boolean result = true;
		if (compare != null) {
			long difference = DateUtils.getDifferenceWithCurrentTimeIntervalInMiliseconds(compare);
			// Equality counts as not more. For an interval of 60 s (60000 ms), a difference of
			// exactly 60000 returns false.
			if (difference <= timeIntervalInMiliseconds) result = false;
		}
		return result;
	}
	
	/**
	 * Verifies if the time elapsed since compare is less than the time interval.
	 */	
	public static boolean differenceWithCurrentDateLessThanTimeInterval(Date compare, int timeIntervalInSeconds) {		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(compare);
		return differenceWithCurrentDateLessThanTimeIntervalInMiliseconds(calendar, timeIntervalInSeconds * 1000);
	}
	
	
	/**
	 * Verifies if the time elapsed since compare is less than the time interval.
	 */	
	public static boolean differenceWithCurrentDateLessThanTimeInterval(Calendar compare, int timeIntervalInSeconds) {		
		return differenceWithCurrentDateLessThanTimeIntervalInMiliseconds(compare, timeIntervalInSeconds * 1000);
	}
	
	public static boolean differenceWithCurrentDateLessThanTimeIntervalInMiliseconds(Calendar compare, int timeIntervalInMiliseconds) {
		// A null compare also returns true here, so a null date is both "more than" and "less
		// than" every interval.
		boolean result = true;
		if (compare != null) {
			long difference = DateUtils.getDifferenceWithCurrentTimeIntervalInMiliseconds(compare);
			// A compare in the future gives a negative difference, which is less than any
			// non-negative interval.
			if (difference >= timeIntervalInMiliseconds) result = false;
		}
		return result;
	}
	
	public static long getDifferenceWithCurrentTimeIntervalInMiliseconds(Calendar compare) {
		long compareTime = compare.getTimeInMillis();
		long nowTime = Calendar.getInstance().getTimeInMillis();
		
		// Positive when compare lies in the past.
		return nowTime - compareTime;		
	}
	
	public static boolean isToday(Date date) {
        
		Calendar otherDay = Calendar.getInstance();		
		otherDay.setTime(date);
        
		Calendar today = Calendar.getInstance();
        
        // Fields are read in the device default zone, so the same instant can be "today" on one
        // device and not on another.
        return (today.get(Calendar.DAY_OF_YEAR) == otherDay.get(Calendar.DAY_OF_YEAR) &&
                today.get(Calendar.MONTH) == otherDay.get(Calendar.MONTH) &&
                today.get(Calendar.YEAR) == otherDay.get(Calendar.YEAR) &&
                today.get(Calendar.ERA) == otherDay.get(Calendar.ERA) );
	}
	
	/**
	 * Method to convert a date string (with or without timezone) to a Date instance using the following format:
	 * 
	 * yyyy-MM-ddTHH:mm:ss
	 */
	public static Date dateByUsingIso8601Format(String iso8601) {
		Date formatted = null;
		// Null or blank input returns null without logging.
		if (StringUtils.isNotBlank(iso8601)) {
			
			// try first without timezone; text left after the time (an offset) fails this try
			try {				
				ParsePosition position = new ParsePosition(0);
				formatted = dateFormatterIso8601.parse(iso8601, position);
				if (position.getIndex() < iso8601.length()) formatted = null;
			} catch (Exception e) {
				Log.d(DateUtils.class.getName(), "Error parsing iso8601 without timezone. Going to try with timezone.");
			}
			
			// try with timezone
			if (formatted == null) {
				try {
					String normalized;
					// normalize timezone format (sometimes it will come as -03:00 and others as -0300)
					if (StringUtils.equals(StringUtils.substring(iso8601, iso8601.length()-3, iso8601.length()-2), ":")) {
						normalized = StringUtils.substring(iso8601, 0, iso8601.length()-3) + StringUtils.substring(iso8601, iso8601.length()-2);
					} else {
						normalized = iso8601;
					}

					formatted = dateFormatterIso8601WithTz.parse(normalized);				
				} catch (Exception e) {
					Log.d(DateUtils.class.getName(), "Error parsing iso8601.");
				}
			}
		}		
		// Null when the input is blank or neither pattern parses it.
		return formatted;
	}
	
	/**
	 * Method to convert a date string (with or without timezone) to a Calendar instance using the following format:
	 * 
	 * yyyy-MM-ddTHH:mm:ss
	 */
	public static Calendar calendarByUsingIso8601Format(String iso8601) {
		Date dateByUsingIso8601Format = dateByUsingIso8601Format(iso8601);
		Calendar calendar = null;
		if (dateByUsingIso8601Format != null) {
			// The result uses the default zone, whatever offset the string carried.
			calendar = Calendar.getInstance();
			calendar.setTime(dateByUsingIso8601Format);
		}
		return calendar;
	}
	
	
	/**
	 * This function takes a date and converts it into a string in iso8601 format.
	 * This string can be indicated if timezone is to be included or no
	 * @param date
	 * @param includeTimezoneOffset
	 */
	public static String stringByUsingIso8601Format(Date date, boolean includeTimezoneOffset) {
		String dateString = null;
		if (date != null) {
			if (includeTimezoneOffset) {
				dateString = dateFormatterIso8601WithTz.format(date);
				// Inserts a colon into the offset, for example "...-0300" becomes "...-03:00".
				// This is the reverse of the normalization in dateByUsingIso8601Format.
				dateString = dateString.substring(0, dateString.length()-2) + ":" + dateString.substring(dateString.length()-2);
			}
			else {
				dateString = dateFormatterIso8601.format(date);		
			}
		}
		return dateString;
	}
	
	/**
	 * This function takes a calendar and converts it into a string in iso8601 format.
	 * This string can be indicated if timezone is to be included or no
	 * @param calendar
	 * @param includeTimezoneOffset
	 */
	public static String stringByUsingIso8601Format(Calendar calendar, boolean includeTimezoneOffset) {
		// A null calendar maps to a null string.
		return calendar == null ? null : DateUtils.stringByUsingIso8601Format(calendar.getTime(), includeTimezoneOffset);
	}
}
