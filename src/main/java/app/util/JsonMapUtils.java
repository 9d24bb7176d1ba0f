/*
 * Writes a string-to-string map as a JSON object into a StringBuilder supplied by the caller.
 */
package app.util;

import org.json.JSONObject;

import java.util.HashMap;

public abstract class JsonMapUtils
{
    //Does only handle strings!
    public static void appendJsonMap(StringBuilder str, HashMap<String, String> parameter)
    {
        str.append("{");
        // A comma goes before every entry except the first; an empty map yields {}.
        boolean isFirst = true;

        for ( String key : parameter.keySet() )
        {
            if ( !isFirst )
            {
                str.append(",");
            }

            String val = parameter.get(key);
            str.append(JSONObject.quote(key));
            str.append(":");

            // Null values become JSON null rather than a quoted string. Entry order follows the
            // HashMap's iteration order.
            if ( val == null )
            {
                str.append("null");
            }
            else
            {
                str.append(JSONObject.quote(val));
            }

            isFirst = false;
        }

        str.append("}");
    }

}
