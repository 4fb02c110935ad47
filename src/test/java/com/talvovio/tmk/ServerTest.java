/*
 * Checks that the app's own postRequest reaches the test server and that a GetProductClass reply
 * carries Code 1 and a non-empty InfoList.
 */
package com.talvovio.tmk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ServerTest extends ShopTest {
    @Test
    public void postRequestReachesTheStandInServer() throws Exception {
        JSONObject o = new JSONObject(app.postRequest("getdata?action=GetProductClass&", "&pNum=1"));
        assertEquals(1, o.getInt("Code"));
        assertTrue(o.getJSONArray("InfoList").length() > 0);
    }
}
