// Stand-in for Capacitor's Android runtime (not served for a Maven build): the JSON object that a
// plugin hands to the web front end.
package com.getcapacitor;

import org.json.JSONObject;

/**
 * Adds nothing to JSONObject, unlike Capacitor's, which adds typed getters.
 */
public class JSObject extends JSONObject {
}
