package sdk.main.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UtilsNetworking {
    /**
     * Form-encodes the value as UTF-8; null gives an empty string.
     */
    public static String urlEncodeString(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
