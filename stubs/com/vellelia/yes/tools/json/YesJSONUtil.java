package com.vellelia.yes.tools.json;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the app framework (the host program): JSON helpers.
 */
public class YesJSONUtil {
    public static JSONObject toJSONObject(Map<String, Object> map) {
        return new JSONObject(map);
    }
}
