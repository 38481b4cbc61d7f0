/*
 * Checks JSONObjectHelper's put and typed getters, including skipped keys and the defaults for
 * missing or mistyped values, in plain JUnit without Robolectric.
 */
package com.belveria.lib;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class JSONObjectHelperTest {

    @Test
    public void paramsArePutAndReadWithDefaults() throws Exception {
        JSONObject prms = new JSONObject();
        JSONObjectHelper.put(prms, "to_be_called", "onMeasure");
        JSONObjectHelper.put(prms, "count", 3);
        JSONObjectHelper.put(prms, "level", 0.25);
        JSONObjectHelper.put(prms, "text", "three");
        JSONObjectHelper.put(prms, null, 1);
        JSONObjectHelper.put(prms, "", 2);
        // The null and empty keys are skipped, leaving four entries.
        assertEquals(4, prms.length());

        // getCPPFunction returns the value stored under to_be_called.
        assertEquals("onMeasure", JSONObjectHelper.getCPPFunction(prms));
        assertEquals("three", JSONObjectHelper.getString(prms, "text"));
        assertEquals("", JSONObjectHelper.getString(prms, "missing"));
        assertEquals(3, JSONObjectHelper.getInt(prms, "count"));
        assertEquals(0, JSONObjectHelper.getInt(prms, "missing"));
        // A value of the wrong type, like a missing one, yields 0 instead of an exception.
        assertEquals(0, JSONObjectHelper.getInt(prms, "text"));
        assertEquals(0.25, JSONObjectHelper.getDouble(prms, "level"), 0);
        assertEquals(0, JSONObjectHelper.getDouble(prms, "missing"), 0);
        assertEquals(0, JSONObjectHelper.getDouble(prms, "text"), 0);
    }
}
