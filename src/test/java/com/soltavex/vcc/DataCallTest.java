/*
 * Tests the a_json calls and the domain index through the page bridge. Each test checks both the
 * call's answer and the JSON files the app writes under files/json, and for bad input it checks
 * the error code the app records in errorInfo.
 */
package com.soltavex.vcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.update.ConfigStore;

import java.nio.file.Files;

/** a_json: the page's data files and the account settings in sys.json. */
@RunWith(RobolectricTestRunner.class)
public class DataCallTest extends AppTestBase {

    @Before
    public void start() {
        startApp();
    }

    @Test
    public void gatewayFilesUseTheSelectedIndex() throws Exception {
        // Selecting domain 2 makes the gateway data use the suffix _2, so setJson for gateways
        // writes gateways_2.json.
        call("a_setPosDomain", "2");
        assertEquals("2", call("a_getPosDomainId"));
        assertEquals("ok", call("a_json", "setJson", "gateways", "{\"n\":1}"));
        assertEquals("{\"n\":1}", readFile(jsonFile("gateways_2")));
        assertEquals("{\"n\":1}", call("a_json", "getJson", "gateways"));

        // data is cached until renewJson reads it again
        assertEquals("ok", call("a_json", "setJson", "data", "{\"d\":1}"));
        assertEquals("{\"d\":1}", call("a_json", "getJson", "data"));
        // Writing the file behind the app's back shows that getJson keeps returning the cached
        // value until renewJson reads the file again.
        java.nio.file.Files.write(jsonFile("data").toPath(), "{\"d\":2}".getBytes());
        assertEquals("{\"d\":1}", call("a_json", "getJson", "data"));
        assertEquals("ok", call("a_json", "renewJson", "data"));
        assertEquals("{\"d\":2}", call("a_json", "getJson", "data"));
    }

    @Test
    public void boundPhoneIsSavedAndRead() throws Exception {
        // The input keys account_authkey and expire_time come back from getPhoneStr as vid_authkey
        // and vid_expire_time, while vid keeps its name.
        assertEquals("ok", call("a_json", "setBoundPhoneNum",
                "{\"phone_number\":\"13800000000\",\"vid\":7,\"account_authkey\":\"k1\",\"expire_time\":99}"));
        assertEquals("13800000000", call("a_json", "getBoundPhoneNum"));
        JSONObject phone = new JSONObject(call("a_json", "getPhoneStr"));
        assertEquals(7, phone.getInt("vid"));
        assertEquals("k1", phone.getString("vid_authkey"));
        assertEquals(99, phone.getInt("vid_expire_time"));
        JSONObject sys = new JSONObject(readFile(jsonFile("sys")));
        assertEquals("13800000000", sys.getString("bound_phone_number"));

        // The file and the in-memory config hold different passwords, so the test sees that
        // clearLoginPass empties both.
        Files.write(jsonFile("sys").toPath(), sys.put("login_password", "qrs").toString().getBytes());
        ConfigStore.instance.config.loginPassword = "pass";
        assertEquals("ok", call("a_json", "clearLoginPass"));
        assertEquals("", new JSONObject(readFile(jsonFile("sys"))).getString("login_password"));
        assertEquals("", ConfigStore.instance.config.loginPassword);
    }

    @Test
    public void badJsonIsAnErrorWithItsCode() throws Exception {
        // Unparseable input answers "error"; the phone setter records 112, and the question setter
        // given only one of its keys records 116.
        assertEquals("error", call("a_json", "setBoundPhoneNum", "not json"));
        assertEquals(112, App.instance.errorInfo.code);
        assertEquals("error", call("a_json", "setQuestionStr", "{\"question1_index\":1}"));
        assertEquals(116, App.instance.errorInfo.code);
        Files.write(jsonFile("sys").toPath(), "not json".getBytes());
        // Resetting the code to 0 shows that 116 is set again, this time by clearLoginPass reading
        // the broken sys.json.
        App.instance.errorInfo.code = 0;
        assertEquals("error", call("a_json", "clearLoginPass"));
        assertEquals(116, App.instance.errorInfo.code);
    }

    @Test
    public void questionsAreSavedAndRead() throws Exception {
        // All three index and answer pairs are given; with only question1_index the same call
        // answered "error" in the test above.
        assertEquals("ok", call("a_json", "setQuestionStr", "{\"question1_index\":1,\"question1_ans\":\"a\","
                + "\"question2_index\":2,\"question2_ans\":\"b\",\"question3_index\":3,\"question3_ans\":\"c\"}"));
        JSONObject q = new JSONObject(call("a_json", "getQuestionStr"));
        assertEquals(3, q.getInt("question3_index"));
        assertEquals("b", q.getString("question2_ans"));
        assertEquals(2, new JSONObject(readFile(jsonFile("sys"))).getInt("question2_index"));
    }

    @Test
    public void messagesAreAddedOnceAndCleared() throws Exception {
        // Clearing leaves two messages in the file, so the first one added lands at index 2.
        assertEquals("ok", call("a_json", "clearMessage"));
        assertEquals(2, new JSONArray(readFile(jsonFile("messages"))).length());
        assertEquals("ok", call("a_json", "addMessage", "vnet", "node online"));
        // The second identical add leaves the count at 3, so a message with the same type and
        // content is not appended twice.
        assertEquals("ok", call("a_json", "addMessage", "vnet", "node online"));
        JSONArray messages = new JSONArray(readFile(jsonFile("messages")));
        assertEquals(3, messages.length());
        assertEquals("node online", messages.getJSONObject(2).getString("content"));
        // A type the app does not know is refused with "error".
        assertEquals("error", call("a_json", "addMessage", "unknown", "x"));
        assertTrue(call("a_json", "clearMessage").equals("ok"));
        assertEquals(2, new JSONArray(readFile(jsonFile("messages"))).length());
    }
}
