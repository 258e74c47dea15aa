/*
 * Converts a string-to-string map into an org.json JSONObject, one key per entry, and serves as
 * the base class of EventReporter.
 */
package com.oppo.statistics.util;

import java.util.Map;

import org.json.JSONObject;

import com.oppo.statistics.debug.ErrorLogger;

// +-------------------------------------------------- */
//  NAME            DESCRIPTION                         */
//  case            Android中Json封装的通用类              */
// +-------------------------------------------------- */
public class JsonUtils {

    // Json 封装
    public static JSONObject toJson(Map<String,String> map) {
        JSONObject jsonObject = new JSONObject();
        // Null and empty maps both yield an empty object rather than null, so callers can call
        // toString on the result.
        if( map == null || map.isEmpty()) return jsonObject;
        try {
            for( String key : map.keySet()) {
                jsonObject.put(key,map.get(key));
            }
        }catch (Exception e) {
            // If put throws, the error is logged and the object is returned with the entries added
            // so far.
            ErrorLogger.log("NearMeStatistics",e);
        }
        return jsonObject;
    }

}
