/*
 * Collects static helpers that an Android app shares for several jobs: turning dates and numbers
 * into display text, parsing JSON date and numeric strings, validating user input, reading text
 * from files and streams, and showing short messages. The date formats and regex patterns are
 * static fields built once when the class loads and used by every caller. The number formatters
 * build a fresh java.util.Formatter on each call. Both error and message display go through
 * displayApplicationMessage, which walks the toast's view tree to center its text. getUserDeviceId
 * keeps one generated identifier in private shared preferences, so later calls return the same
 * value.
 */
package com.solrazo.ncx.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

public class StringDateUtil {
	
	/**
	 * Month name, day, four-digit year and 24-hour time, with month names in the device's default
	 * locale.
	 */
	public static final SimpleDateFormat NewsDateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss"); 
	public static final SimpleDateFormat AppDateFormat = new SimpleDateFormat("dd/MM/yyyy"); 
	/**
	 * Date-only pattern with no time zone set, so parsed values fall at midnight in the device's
	 * default zone.
	 */
	public static final SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
	/**
	 * Each address needs a local part of allowed symbols with optional dot-separated pieces, then
	 * an @, then at least one dotted domain label, and finally a label that neither starts nor
	 * ends with a hyphen.
	 */
	public  static final Pattern EMAIL_PATTERN = Pattern.compile(
	        "[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?");
	/**
	 * Optional plus sign and one to three digit country code, then an area code of digits
	 * optionally in brackets, then either five to seven digits or two digit groups (two-three and
	 * three-four) joined by a space, dot or hyphen.
	 */
	private static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile("\\+?([0-9]{1,3})?[-.\\s]?\\(?([0-9]{1,4})+\\)?[-.\\s]?([0-9]{5,7}|[0-9]{2,3}[-.\\s][0-9]{3,4})");

	public static String formatDateWithNewsDateFormat(Date date ){
		return NewsDateFormat.format( date );
	}
	
	public static String formatDateWithAppDateFormat(Date date ){
		return AppDateFormat.format( date );
	}
	
	/**
	 * DateFormat.parse reads from the start and ignores trailing text, so a value carrying a time
	 * after the date still yields just the date. Unparseable text prints the stack trace and
	 * returns null.
	 */
	public static Date getDateFromJsonValue( String value ){
		try {
			return utcDateFormat.parse(value);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds midnight at the start of the current day in the default time zone.
	 */
	public static Date getTodaysDate(){
	    Calendar cal=Calendar.getInstance();
	    cal.set(Calendar.HOUR, cal.getActualMinimum(Calendar.HOUR));
	    // HOUR is the 12-hour field, so AM must be forced as well; otherwise a call made in the
	    // afternoon would land on noon.
	    cal.set(Calendar.AM_PM, Calendar.AM);
	    cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
	    cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
	    cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));

	    return cal.getTime();
	}

	/**
	 * Calendar.add carries across month and year boundaries, and a negative numDays moves
	 * backwards.
	 */
	public static Date addDaysToDate(Date startDate, int numDays ){
		return incrementDate(startDate, Calendar.DAY_OF_YEAR, numDays );
	}

	private static Date incrementDate(Date startDate, int fieldForIncrement, int amount){
		TimeZone tz = TimeZone.getDefault();
		Calendar cal = Calendar.getInstance(tz);

		// A null start leaves the calendar at the current time, so the result is now plus the
		// amount.
		if( startDate != null ){
			cal.setTime(startDate);
		}

		cal.add(fieldForIncrement, amount);
		return cal.getTime();
	}

	/**
	 * Rejects null, blank text and the exact string null, which can arrive when a missing value
	 * has been written out as text. That last check is case-sensitive and untrimmed.
	 */
	public static boolean isValidString( String value ){
		if (value != null && value.trim().length() > 0 && !value.equals("null"))
			return true;
		return false;
	}
	
	public static String nullSafeGet(Object object){
		return object != null ? String.valueOf(object) : "";
	}
	
	/**
	 * Labels longer than lengthAllowed are cut to lengthAllowed minus 5 characters plus an
	 * ellipsis, so lengthAllowed must be at least 5. For example, a 12-character label with 10
	 * allowed becomes its first 5 characters followed by three dots. The length test uses the
	 * untrimmed label.
	 */
	public static String getTrimmedSymbolLabel( String symbolLabel, Integer lengthAllowed ){
		if( symbolLabel.length() > lengthAllowed ){
			return symbolLabel.trim().substring( 0, lengthAllowed - 5  ) + "..."; 
		} else {
			return symbolLabel.trim();
		}
	}
	
	/**
	 * Shows a modal dialog whose OK button only dismisses it, since no click listener is attached.
	 */
	public static void displayApplicationErrorOld( String title, String message, Activity sourceActivity ){
		AlertDialog.Builder adb = new AlertDialog.Builder( sourceActivity );
		adb.setTitle(title);
		adb.setMessage(message);
		adb.setPositiveButton(android.R.string.ok, null);
		adb.create().show();
	}
	
	// launch a temporary notification
	public static void displayApplicationError( String title, String message, Activity sourceActivity ){
		// The toast shows only the message; the title is not displayed.
		displayApplicationMessage(title, message, sourceActivity);
	}
	
	public static void displayApplicationMessage( String title, String message, Activity sourceActivity ){
		Toast toast = Toast.makeText(sourceActivity.getApplicationContext(), message, Toast.LENGTH_LONG); 
		//Make sure the text is centered on the view
		centerText(toast.getView());
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show(); 
	}

    /**
     * Searches depth-first and centers each TextView it reaches; a null view matches neither check
     * and is left alone.
     */
    private static void centerText(View toastView) {
        //If the view that got passed in is a TextView, then center the text in the view
        if (toastView instanceof TextView) {
            ((TextView) toastView).setGravity(Gravity.CENTER);
            return;
        }

        //If the view is a ViewGroup, loop through its children to see if there's a TextView child
        if (toastView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) toastView;
            for (int i=0;i<viewGroup.getChildCount();++i) {
                centerText(viewGroup.getChildAt(i));
            }
        }
    }
    
	/**
	 * Returns null when date or format is null, and an empty string for a blank format. Otherwise
	 * a new formatter is built for each call, so format dd/MM gives the day and month with two
	 * digits each.
	 */
	public static String formatDateValue(Date date, String format ){
		if( date != null && format != null ){
			format = format.trim();
			if( format.length() == 0 ){
				return "";
			} else { 
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				return sdf.format(date);
			}
		}
		
		return null;
	}

	/**
	 * Scales by the largest suffix whose threshold is passed and shows two decimals. For example,
	 * 250,000,000 exceeds 100,000,000 and becomes 0.25 followed by B, while 150,000 becomes 0.15
	 * followed by M. Each threshold is a tenth of its divisor, so values just above it start at
	 * 0.10. Values at or below 100,000, including all negatives, fall through to whole numbers
	 * with grouping separators.
	 */
	public static String getBigNumber(final Number number){
		if(number == null){
			return null;
		}
		
		String retVal = null;
		final Double num = number.doubleValue();

		if(num > 100000000000.0){
			retVal = StringDateUtil.doubleToString(num/1000000000000.0) + "T";
		} else if(num > 100000000.0){
			retVal = StringDateUtil.doubleToString(num/1000000000.0) + "B";
		} else if(num > 100000.0){
			retVal = StringDateUtil.doubleToString(num/1000000.0) + "M";
		} else {
			// The Double is passed on as a Number and truncated by longValue, so 99,999.9 shows as
			// 99,999.
			retVal = formatNumberTo0DP(num);
		}
		
		return retVal;
	}
	
	/**
	 * A Formatter with no destination writes into its own StringBuilder, which out returns; the
	 * default locale decides the decimal mark.
	 */
	public static String doubleToString(final Double d) {
		return d == null ? "" : ((new Formatter()).format("%1$.2f", d).out()).toString();
	}

	public static String formatNumberTo2DP(final Number number){
		if(number == null){
			return null;
		}
		final Double num = number.doubleValue();
		return ((new Formatter()).format("%1$,.2f", num).out()).toString();
	}
	
	public static String formatNumber(final Number number, final int dp){
		if(number == null){
			return null;
		}
		final Double num = number.doubleValue();
		// dp becomes the precision in the format string, so dp 3 turns 1234.5 into 1,234.500 with
		// grouping.
		return ((new Formatter()).format("%1$,."+dp+"f", num).out()).toString();
	}
	
	public static String formatNumberNoSep(final Number number, final int dp){
		if(number == null){
			return null;
		}
		final Double num = number.doubleValue();
		// Same as formatNumber but without grouping separators, so 1234.5 at dp 1 gives 1234.5.
		return ((new Formatter()).format("%1$."+dp+"f", num).out()).toString();
	}
	
	public static String formatNumberTo0DP(final Number number){
		if(number == null){
			return null;
		}
		final Long num = number.longValue();
		// longValue drops any fraction before formatting, so 1234.9 becomes 1,234.
		return ((new Formatter()).format("%1$,d", num).out()).toString();
	} 
	
	/**
	 * Joins elements with commas and no spaces, using each element's string form, so a null
	 * element appears as the text null. A null or empty array gives an empty string.
	 */
	public static String getStringSequence( Object[] strings ){
		if( strings != null && strings.length > 0 ){
			StringBuffer buffer = new StringBuffer();
			for( int i = 0; i < strings.length; i++ ){
				if( i > 0 ){
					buffer.append( "," );
				}
				
				buffer.append( strings[ i ]  );
			}
			
			return buffer.toString();
		} else {
			return "";
		}
	}
	
	/**
	 * FileReader decodes with the platform default charset. Text is read in 16K-character chunks
	 * until read reports end of stream, and the finally block closes the reader even when a read
	 * fails.
	 */
	public static String readFile(final String fileName) throws IOException {
	    Reader reader = new FileReader(fileName);
	    final StringBuilder fileData = new StringBuilder();
	    final char[] buf = new char[16384];
	    int read = 0;
	    try {
	      while ((read = reader.read(buf)) > 0) {
	        fileData.append(buf, 0, read);
	      }
	    } finally {
	      reader.close();
	    }
	    return fileData.toString();
	  }
	
    /**
     * Reads until end of stream and leaves the stream open, so the caller stays responsible for
     * closing it.
     */
    public static String streamToString(InputStream is) throws IOException {
        String str = "";
        final char[] b = new char[1024];
        final StringBuilder sb = new StringBuilder(10240);
        // Decoded as one UTF-8 stream, so a character split across two reads stays whole.
        final Reader reader = new InputStreamReader(is, "UTF-8");
        int nSize = reader.read(b, 0, b.length);
        while (nSize > 0) {
            str = new String(b, 0, nSize);
            sb.append(str);
            nSize = reader.read(b, 0, b.length);
        }
        return sb.toString();
    }
    
	/**
	 * month is 1-based and is shifted to Calendar's 0-based index, and the time is set to midnight
	 * the same way as in getTodaysDate. Calendar is lenient by default, so day 32 of month 1 rolls
	 * over to the first day of month 2.
	 */
	public static Date getDateFromParts( int year, int month, int day ){
	    Calendar cal=Calendar.getInstance();
	    cal.set(Calendar.YEAR, year);
	    cal.set(Calendar.MONTH, month - 1);
	    cal.set(Calendar.DAY_OF_MONTH, day);
	    cal.set(Calendar.HOUR, cal.getActualMinimum(Calendar.HOUR));
	    cal.set(Calendar.AM_PM, Calendar.AM);
	    cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
	    cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
	    cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));

	    return cal.getTime();
	}
	
    /**
     * The first call stores a random UUID in private preferences, and commit writes it
     * synchronously. Every later call on the device then returns the same string until the app's
     * data is cleared.
     */
    public static String getUserDeviceId( Activity activity ){
    	String uniqueID = null;
    	SharedPreferences prefs = activity.getSharedPreferences( Constants.USER_INFO_SETTINGS, Context.MODE_PRIVATE);
    	if( prefs.contains(Constants.USER_INFO_USER_DEVICE_ID) ){
    		uniqueID = prefs.getString(Constants.USER_INFO_USER_DEVICE_ID, null);
    	}

    	if (uniqueID == null) {
    		uniqueID = UUID.randomUUID().toString();
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putString(Constants.USER_INFO_USER_DEVICE_ID, uniqueID);
    		editor.commit();
    	}
    	
		return uniqueID;
    } 
    
    /**
     * Returns null for null, blank or unparseable text instead of throwing.
     */
    public static Double getDoubleValue( String value ){
    	try {
	    	if( value != null  && value.trim().length() > 0 ){
	    		return Double.parseDouble( value );
	    	} else {
	    		return null;
	    	}
    	} catch( Exception ex ){
    		return null;
    	}
    } 
    
    /**
     * Turns underscore-joined codes into readable text, so ACCOUNT_NOT_FOUND becomes ACCOUNT NOT
     * FOUND; null yields an empty string.
     */
    public static String formatServerResponseMessage( String serverMessage ){
    	if( serverMessage != null ){
    		return serverMessage.replaceAll("_", " ");
    	} else {
    		return "";
    	}
    } 
    
	/**
	 * Like isValidString, but accepts the literal text null.
	 */
	public static boolean isValidInput( String value ){
		if (value != null && value.trim().length() > 0 )
			return true;
		return false;
	}

	/**
	 * Accepts one address or several separated by semicolons, each trimmed and required to match
	 * in full. split drops trailing empty pieces, so a trailing semicolon still passes, while an
	 * empty string splits into one empty entry and fails.
	 */
	public static boolean isValidEmailAddress( String emailInput ) {
		if (emailInput == null) {
			return false;
		} else {
	        String[] emails = emailInput.split(";");
	        for (String email : emails) {
	        	if (!EMAIL_PATTERN.matcher(email.trim()).matches()) {
	        		return false;
	        	}
	        }
		}
		
		return true;
    }
	
	public static boolean isValidPhoneNumber( String phoneNumber ) {
		if( phoneNumber == null  ) {
			return false;
		} else {
			// matches requires the whole string to fit. For example, +1 555 1234567 passes: the
			// plus sign, country digit 1, a space, area 555, a space, then seven digits.
			return PHONE_NUMBER_PATTERN.matcher(phoneNumber).matches();
		}
	}
	
}
