/*
 * Checks that ParamsJsonKt.toJson turns a string map into a JSONObject with one string value per
 * entry.
 */
package com.heytap.nearx.track.adapter;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParamsJsonTest {
    @Test
    public void mapBecomesJsonObject() throws Exception {
        // A LinkedHashMap keeps insertion order, though the assertions below look values up only
        // by key.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("event", "start");
        params.put("count", "3");
        JSONObject json = ParamsJsonKt.toJson(params);
        assertEquals(2, json.length());
        assertEquals("start", json.getString("event"));
        assertEquals("3", json.getString("count"));
    }
}
