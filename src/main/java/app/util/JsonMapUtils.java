package app.util;

import java.util.HashMap;

public abstract class JsonMapUtils
{
    //Does only handle strings!
    public static void appendJsonMap(StringBuilder str, HashMap<String, String> parameter)
    {
        str.append("{");
        boolean isFirst = true;

        // HashMap order is not defined, so the key order in the output can differ from one run to
        // another.
        for ( String key : parameter.keySet() )
        {
            if ( !isFirst )
            {
                str.append(",");
            }

            String val = parameter.get(key);
            str.append("\"");
            str.append(key);
            str.append("\":");

            if ( val == null )
            {
                str.append("null");
            }
            else
            {
                str.append("\"");
                str.append(val);
                str.append("\"");
            }

            isFirst = false;
        }

        str.append("}");
    }

}
