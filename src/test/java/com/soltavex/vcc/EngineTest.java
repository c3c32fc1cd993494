/*
 * Drives the app's background service and its native engine through the page calls that
 * AppTestBase sends, then checks the JavaScript callback the app writes back. The service tests
 * write sys.json before the app starts, so the stored phone MAC decides whether the engine starts
 * or the service stops itself. The other engine tests start the engine stub in
 * TaskRunner.nativeLib by hand with InitEx and Start, because no service runs for them. The
 * upgrade-list tests run an embedded FTP server on loopback port 21, and the ajax test runs an
 * HttpStub; each test stops its server when it ends.
 */
package com.soltavex.vcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import app.update.TaskRunner;

/** MyService and the engine behind a_vnet and a_ac, the AC's FTP upgrade list, and a_miniac_ajax. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest extends AppTestBase {

    /** sys.json as the app writes it, with the phone's MAC already known. */
    private void knownPhone(String mac) throws Exception {
        // Must run before startApp, because a first start with no file on disk writes its own
        // sys.json with an empty phone_mac (MainActivityStartTest checks this).
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "json");
        // The json directory does not exist before the first start; mkdirs simply returns false
        // when it already does.
        dir.mkdirs();
        // Only phone_mac varies from caller to caller; the other keys hold fixed values.
        JSONObject sys = new JSONObject().put("template_index", 0).put("vid", 5).put("vid_authkey", "key")
                .put("vid_expire_time", 0).put("question1_index", 0).put("question2_index", 0)
                .put("question3_index", 0).put("phone_mac", mac).put("bound_phone_number", "139");
        Files.write(new File(dir, "sys.json").toPath(), sys.toString().getBytes("UTF-8"));
    }

    /** Starts the app and, as Android would for its bind, creates MyService and waits for its start. */
    private MyService startWithService() throws Exception {
        startApp();
        // On start the activity binds to MyService, and Robolectric records that bind as the next
        // started service, which is read back here.
        Intent bind = shadowOf(activity).getNextStartedService();
        assertEquals("com.soltavex.vcc.BIND_MY_SERVICE", bind.getAction());
        // Robolectric does not run services by itself, so the service is built from the same
        // intent and created here.
        MyService service = Robolectric.buildService(MyService.class, bind).create().get();
        // onBind is called by hand after create, in the same order the system would use.
        service.onBind(bind);
        // Waits up to 5 s for the engine thread so the engine state has settled before the
        // asserts; after the timeout the test carries on regardless.
        MyService.serverThread.join(5000);
        return service;
    }

    @Test
    public void serviceStartsTheEngineWithThePhone() throws Exception {
        knownPhone("aa:bb:cc:dd:ee:ff");
        MyService service = startWithService();
        assertTrue(TaskRunner.nativeLib.started);
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serviceStopsItselfWhenTheEngineRefuses() throws Exception {
        knownPhone("aa:bb:cc:dd:ee:ff");
        startApp();
        // Clearing the loaded phoneMac after start makes the service find no phone, so the engine
        // refuses and the service stops itself.
        App.instance.configStore.config.phoneMac = "";
        // Built with no bind intent, unlike startWithService, because only create's outcome is
        // under test.
        MyService service = Robolectric.buildService(MyService.class).create().get();
        MyService.serverThread.join(5000);
        assertFalse(TaskRunner.nativeLib.started);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void vnetWaitsForTheEngineThenAnswersThePage() throws Exception {
        startApp();
        // The engine has not started yet, so the query is held and no answer reaches the page
        // within 100 ms.
        call("a_vnet", "classifyToProc", "{\"type\":\"query\"}", "onVnet");
        idle(100);
        assertNull(lastJs());

        // No service runs in this test, so the test starts the engine stub itself and sets its
        // started flag by hand.
        TaskRunner.nativeLib.InitEx("{\"phone_mac\":\"aa\"}", "{}");
        TaskRunner.nativeLib.Start();
        TaskRunner.nativeLib.started = true;
        call("a_vnet", "classifyToProc", "{\"type\":\"query\"}", "onVnet");
        waitFor(() -> lastJs() != null);
        // The reply echoes the request's type as reply_type and adds the phone_mac that was passed
        // to InitEx.
        assertEquals("onVnet('{\"reply_code\":\"OK\",\"reply_type\":\"query\",\"phone_mac\":\"aa\"}')", lastJs());

        // two tasks at once at most: the third is answered at once
        call("a_vnet", "classifyToProc", "{}", "first");
        // The first and second requests stay pending and fill both task slots.
        call("a_vnet", "classifyToProc", "{}", "second");
        call("a_vnet", "classifyToProc", "{}", "third");
        assertTrue(lastJs().startsWith("third('{\"reply_code\":\"NOSTART\""));
    }

    @Test
    public void smartConnectionAnswersThePageThenStops() throws Exception {
        startApp();
        // The config MAC matches the MAC given to InitEx, and the reply's mac field carries that
        // value.
        App.instance.configStore.config.phoneMac = "aa:bb:cc:dd:ee:ff";
        TaskRunner.nativeLib.InitEx("{\"phone_mac\":\"aa:bb:cc:dd:ee:ff\"}", "{}");
        TaskRunner.nativeLib.Start();
        TaskRunner.nativeLib.started = true;
        call("a_vnet", "mt7681", "Home 2G", "pw", "onMt");
        assertEquals("onMt('{\"reply_code\":\"OK\",\"reply_type\":\"mt7681\",\"ssid\":\"Home 2G\",\"mac\":\"aa:bb:cc:dd:ee:ff\"}')",
                waitForJs("onMt("));
        // A smart connection leaves scanning on. stopSmartConnection only clears smartSsid, and
        // scanning ends at stopScan.
        assertTrue(TaskRunner.nativeLib.scanning);

        call("a_vnet", "stopSmartConnection");
        waitForTasks();
        assertNull(TaskRunner.nativeLib.smartSsid);
        call("a_vnet", "stopScan");
        waitForTasks();
        assertFalse(TaskRunner.nativeLib.scanning);
        // led_on takes an LED index and "1" or "0", which the stub stores as true or false under
        // that index.
        call("a_vnet", "led_on", "7", "1");
        waitForTasks();
        assertEquals(true, TaskRunner.nativeLib.leds.get(7));
        call("a_vnet", "led_on", "7", "0");
        waitForTasks();
        assertEquals(false, TaskRunner.nativeLib.leds.get(7));
    }

    @Test
    public void acRequestGoesToTheEngine() throws Exception {
        startApp();
        // The second InitEx argument sets ac_server_type 4; seeing it in the reply shows the
        // request went to the engine configured with it.
        TaskRunner.nativeLib.InitEx("{\"phone_mac\":\"aa\"}", "{\"ac_server_type\":4}");
        TaskRunner.nativeLib.Start();
        call("a_ac", "ac_get_aps_rsp", "{\"type\":\"aps\"}", "onAps");
        waitFor(() -> lastJs() != null);
        assertEquals("onAps('{\"reply_code\":\"OK\",\"reply_type\":\"aps\",\"ac_server_type\":4}')", lastJs());
    }

    /** versionNew.txt stores printable ASCII mirrored, c as 158 - c. */
    private static byte[] mirrored(String text) {
        // Worked example: 'A' (65) becomes 93 (']'). Bytes outside 32..126, such as \r and \n, are
        // kept, so the line breaks survive. Applying the map twice restores the text, because 158
        // - (158 - c) = c.
        byte[] out = text.getBytes();
        for (int i = 0; i < out.length; i++) {
            if (out[i] >= 32 && out[i] <= 126) {
                out[i] = (byte) (158 - out[i]);
            }
        }
        return out;
    }

    /**
     * Port 21 is fixed, so only one server can run at a time and the port must be free. The single
     * user ftpuser has write permission and uses home as its home directory, and passing a
     * different password lets a test make the app's login fail.
     */
    private FtpServer ftp(File home, String password) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("ftpuser");
        user.setPassword(password);
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    private String upgradeCheck(String installed) throws Exception {
        // Clears earlier scripts so that waitForJs returns this call's onUpgrade answer and not a
        // stale one.
        scripts().clear();
        call("a_ac", "downloadUpgradeVFile", installed, "onUpgrade");
        return waitForJs("onUpgrade(");
    }

    @Test
    public void upgradeListIsReadFromTheAcFtpServer() throws Exception {
        startApp();
        File home = Files.createTempDirectory("ftp").toFile();
        FtpServer server = ftp(home, "<FTP_PASSWORD>");
        try {
            // The server has no versionNew.txt yet, so the answer is state 7.
            assertEquals("onUpgrade('{\"state\":7}')", upgradeCheck("AP3 3.2.21"));

            // The list begins with a different model, so the check has to pick the line that
            // starts with the installed model.
            Files.write(new File(home, "versionNew.txt").toPath(), mirrored("OTHER 9.9\r\nAP3 3.2.22\r\n"));
            // A listed 3.2.22 against an installed 3.2.21 reports new_sw, while an equal version
            // reports check_over.
            assertEquals("onUpgrade('{\"state\":0, \"new_sw\":\"3.2.22\"}')", upgradeCheck("AP3 3.2.21"));
            assertEquals("onUpgrade('{\"state\":0, \"check_over\":\"3.2.22\"}')", upgradeCheck("AP3 3.2.22"));
            // A model the list does not contain gives state 7, the same answer as a missing file.
            assertEquals("onUpgrade('{\"state\":7}')", upgradeCheck("AP9 1.0"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusedFtpLoginIsState1() throws Exception {
        startApp();
        // The server password differs from the one the app sends, so the login is refused and the
        // answer is state 1.
        FtpServer server = ftp(Files.createTempDirectory("ftp").toFile(), "another");
        try {
            assertEquals("onUpgrade('{\"state\":1}')", upgradeCheck("AP3 3.2.21"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void miniacAjaxPostsToThePageUrl() throws Exception {
        startApp();
        // Port 0 lets the system choose a free port, which port() then reports.
        try (HttpStub web = new HttpStub(0)) {
            web.bodies.put("/ajax", "{\"ok\":1}".getBytes());
            String base = "http://localhost:" + web.port();
            call("a_miniac_ajax", base + "/ajax", "a=1&b=2", "onAjax");
            waitFor(() -> lastJs() != null);
            // The callback text is the HTTP status, a space, then the response body; the form body
            // reaches the server unchanged.
            assertEquals("onAjax('200 {\"ok\":1}')", lastJs());
            assertEquals("a=1&b=2", web.lastRequestBody);

            call("a_miniac_ajax", base + "/missing", "a=1", "onMissing");
            waitFor(() -> lastJs().startsWith("onMissing"));
            // The stub sends 404 with no body, so only the status is passed on.
            assertEquals("onMissing('404')", lastJs());
        }
        // The stub is closed by now; the connection to local port 9 fails, and the app answers
        // 412.
        call("a_miniac_ajax", "http://localhost:9/ajax", "a=1", "onDown");
        waitFor(() -> lastJs().startsWith("onDown"));
        assertEquals("onDown('412')", lastJs());
    }
}
