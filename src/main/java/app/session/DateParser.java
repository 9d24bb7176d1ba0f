package app.session;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class DateParser
{
	/**
	 * The RFC 1123 date format.
	 */
	private static final String[] rfcPatterns = {
			"EEE, d MMM yy HH:mm:ss zzz",
			"EEE, d MMM yyyy HH:mm:ss zzz",
			"EEE, d MMM yyyy HH:mm zzz",
			"EEE, d MMM yyyy",
			"d MMM yyyy HH:mm:ss zzz",
			"d MMM yyyy HH:mm zzz",
			"d MMM yyyy HH:mm:ss",
			"d MMM yyyy HH:mm"
	};

	/**
	 * The ISO 8601 date formats.
	 */
	private static final String[] isoPatterns = {
			"yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ",
			"yyyy'-'MM'-'dd'T'HH':'mm':'ss.SSSZZZ",
			"yyyy'-'MM'-'dd'T'HH':'mm':'ss"
	};

	/**
	 * Private method to parse a date string to a specific Java Date object.
	 * @param dateString The string which has to match one of the patterns.
	 * @param rfc Whether the RFC patterns are used instead of the ISO patterns.
	 * @return The {@code java.util.Date} or {@code null} on parse failure.
	 */
	private static Date parseDate(String dateString, boolean rfc)
	{
		// Patterns are tried in array order and the first to parse wins, so more lenient patterns
		// must stay after stricter ones.
		int patternNumber = rfc ? rfcPatterns.length : isoPatterns.length;
		// Loop through all patterns and try parsing them to a Date object.
		for(int pattern = 0; pattern < patternNumber; pattern++)
		{
			String dateFormatPattern = rfc ? rfcPatterns[pattern] : isoPatterns[pattern];
			// The locale does not matter because we have only English characters in all our formats.
			SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern, Locale.US);
			// Lenient parsing can accept a shorter pattern and ignore trailing text, so the order
			// of patterns affects the result.
			try {
				// Parse string to date. This does not necessarily return a Date.
				Date parsedDate = dateFormat.parse(dateString);
				// Only return the date if really no exception occurred.
				if(parsedDate != null)
					return parsedDate;
			} catch(Exception e) {
				// Parse error. The pattern check will continue.
				e.printStackTrace();
			}
		}
		// Pattern parse failed. Return null instead of the Date object.
		return null;
	}

	/**
	 * Method to parse an ISO string to a specific Java Date object.
	 * @param dateString The ISO 8601 date string.
	 * @return The {@code java.util.Date} or {@code null} on parse failure.
	 */
	public static Date parseIso(String dateString)
	{
		return parseDate(dateString, false);
	}

	/**
	 * Method to parse an RFC string to a specific Java Date object.
	 * @param dateString The RFC 1123 date string.
	 * @return The {@code java.util.Date} or {@code null} on parse failure.
	 */
	public static Date parseRfc(String dateString)
	{
		return parseDate(dateString, true);
	}
}
