/*
 * Plain holder for a user's display name, language code and numeric id, with the field names
 * capitalized as they stand.
 */
package de.dorsatro.tordatro.models;

public class UserContext
{
	public String DisplayName;

	public String LanguageCode;

	public long UserId;
}
