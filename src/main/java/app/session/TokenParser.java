package app.session;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public class TokenParser
{
    /**
     * A JSON object which stores all the claims of the parsed token.
     */
    private JSONObject claims;

    /**
     * Constructor which initializes the parser with a token.
     *
     * @param token The token to be parsed.
     */
    public TokenParser(String token)
    {
        this.parseToken(token);
    }

    /**
     * Simple utility method to retrieve the token payload from the encoded JWT String.
     */
    private void parseToken(String token)
    {
        try
        {
            // Get the second of three parts (the body) from the token.
            String[] split = token.split("\\.");
            // A JWT payload is base64url without padding.
            byte[] data = Base64.decode(split[1], Base64.URL_SAFE);
            String body = new String(data, "UTF-8");

            // Construct a JSON object containing all entries from the decoded token body.
            this.claims = new JSONObject(body);
        }
        catch(Exception e)
        {
            DiagnosticLog.error(
                "id_token or access_token couln't be decoded, exception: " +
                    e.getMessage());
        }
    }

    /**
     * Get a JWT's claim.
     *
     * @param name The claim's name.
     * @return The claim's value as a String, or {@code null} if the claim is an array or can't be read.
     */
    public String getClaim(String name)
    {
        try
        {
            // If the token failed to parse, claims is null, and the exception here makes the
            // method return null.
            Object claimObject = this.claims.get(name);

            // Arrays return null; numbers and booleans come back as their string form.
            return (claimObject instanceof JSONArray) ?
                null :
                claimObject.toString();
        } catch(Exception e) {
            return null;
        }
    }
}
