/*
 * Tests the EkbMgrCsp service end to end by sending it MX XML requests through MxFrameworkExample
 * and comparing the XML answers it returns. The request, parm and invalid helpers build request
 * text and expected answer fragments, and the answers must match them character for character. The
 * send helpers start the framework on first use, with the package these tests treat as authorized
 * and the shared in-memory client. A test that needs another caller or client must therefore call
 * start before its first send. Afterwards, the client's stored settings show what the service
 * wrote, since a name never set reads as "".
 */
package com.symbol.mxmf.csp.ekbmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.symbol.ekb.EKbClientCsp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Each job of the service, run through MxFrameworkExample as the framework runs it, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class EkbMgrCspTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own framework and
     * client.
     */
    private final MxFrameworkExample framework = new MxFrameworkExample();
    private final EKbClientCsp client = new EKbClientCsp();
    /**
     * Set only by start, so stop() is called only when a controller exists; without this guard,
     * framework.stop() would dereference a null controller.
     */
    private boolean started;

    @After
    public void stop() {
        if (started) {
            framework.stop();
        }
    }

    /**
     * Calling this again without framework.stop() would replace the controller and leave the first
     * service undestroyed.
     */
    private void start(String caller, EKbClientCsp keyboardClient) {
        framework.start(caller, keyboardClient);
        started = true;
    }

    /**
     * A null logD sends the request with no LogD extra.
     */
    private String send(String request, String logD) throws Exception {
        if (!started) {
            start("com.symbol.mxmf", client);
        }
        return framework.send(request, logD);
    }

    /**
     * Wraps the entries in a version 7.1 EnterpriseKeyboard request and sends it with no LogD
     * extra.
     */
    private String send(String entries) throws Exception {
        return send(request("7.1", entries), null);
    }

    /**
     * A null version omits the attribute, so request("7.1", "X") gives a wap-provisioningdoc
     * holding characteristic type="EnterpriseKeyboard" version="7.1" around X.
     */
    private static String request(String version, String entries) {
        return "<wap-provisioningdoc><characteristic type=\"EnterpriseKeyboard\""
                + (version == null ? "" : " version=\"" + version + "\"") + ">" + entries
                + "</characteristic></wap-provisioningdoc>";
    }

    private static String parm(String name, String value) {
        return "<parm name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    /**
     * Attributes are written desc, name, value, the order the answers show them in, because
     * answers are matched as exact strings.
     */
    private static String invalid(String name, String value) {
        return "<parm-error desc=\"Invalid parameter value\" name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    @Test
    public void queryAnswersVersionAndClientValuesAndRejectsUnknownNames() throws Exception {
        // The keyboard client stores the setting under the upper-case name, while the answer
        // reports it under the request's name.
        client.setEkbSetting("AUTOCAPITALIZATION", "1");
        String answer = send("<parm-query name=\"Version\"/><parm-query name=\"AutoCapitalization\"/>"
                + "<parm-query name=\"Colour\"/>");
        // Answers keep request order: Version is answered without the client, AutoCapitalization
        // from the client, and the unknown name gets an error with no value attribute.
        assertEquals("<wap-provisioningdoc><characteristic type=\"EnterpriseKeyboard\" version=\"7.1\">"
                + parm("Version", "1.0") + parm("AutoCapitalization", "1")
                + "<parm-error desc=\"Unsupported parameter\" name=\"Colour\"/></characteristic></wap-provisioningdoc>",
                answer);
    }

    @Test
    public void setStoresValidValuesAndEchoesTheOthersWithErrors() throws Exception {
        String answer = send(parm("AutoCapitalization", "2") + parm("Flick", "3") + parm("Colour", "red"));
        assertTrue(answer.contains("version=\"7.1\">" + parm("AutoCapitalization", "2") + invalid("Flick", "3")
                + "<parm-error desc=\"Unsupported parameter\" name=\"Colour\" value=\"red\"/>"));
        // Only the accepted entry reaches the client; FLICK still reads "", so the rejected value
        // was never written.
        assertEquals("2", client.getEkbSetting("AUTOCAPITALIZATION"));
        assertEquals("", client.getEkbSetting("FLICK"));
    }

    @Test
    public void anotherCallerGetsThePermissionError() throws Exception {
        // Started before any send, so the lazy start with the authorized package does not happen.
        start("com.other.app", client);
        String answer = send(parm("AutoCapitalization", "1"));
        // The description joins "EkbMgrCsp" and the package name with no space between them.
        assertEquals("<wap-provisioningdoc><characteristic-error desc=\"EkbMgrCspcom.other.app is Unauthorized!\""
                + " type=\"Permission Error\"/></wap-provisioningdoc>", answer);
        assertEquals("", client.getEkbSetting("AUTOCAPITALIZATION"));
        // A package whose name differs only in case, or a uid with no package, is another caller too.
        for (String caller : new String[] {"com.Symbol.mxmf", null}) {
            // Stops the previous service before binding a new one for the next caller.
            framework.stop();
            start(caller, client);
            // With a null caller, the string concatenation expects "null is Unauthorized!".
            assertTrue(send(parm("AutoCapitalization", "1")).contains(caller + " is Unauthorized!"));
        }
        assertEquals("", client.getEkbSetting("AUTOCAPITALIZATION"));
    }

    @Test
    public void dsdVersionsAreComparedAsFloats() throws Exception {
        // The answer carries version 7.1, the supported version, rather than the requested 7.2.
        assertEquals("<wap-provisioningdoc><characteristic-error desc=\"The DSD version is higher than current"
                + " supported DSD\" type=\"EnterpriseKeyboard\" version=\"7.1\"/></wap-provisioningdoc>",
                send(request("7.2", parm("AutoCapitalization", "1")), null));
        assertEquals("", client.getEkbSetting("AUTOCAPITALIZATION"));
        // "7.10" read as a float is 7.1, equal to the supported version, so it is accepted;
        // compared segment by segment, 10 would exceed 2 and be refused.
        assertTrue(send(request("7.10", parm("AutoCapitalization", "1")), null).contains(parm("AutoCapitalization", "1")));
        // A request without a version attribute is handled like a supported one.
        assertTrue(send(request(null, parm("Flick", "1")), null).contains(parm("Flick", "1")));
    }

    @Test
    public void anAbsentKeyboardClientIsReported() throws Exception {
        // A null client makes the keyboard component unbindable.
        start("com.symbol.mxmf", null);
        assertEquals("<wap-provisioningdoc><characteristic-error desc=\"Please install EKB Client\""
                + " type=\"EnterpriseKeyboard\" version=\"7.1\"/></wap-provisioningdoc>",
                send("<parm-query name=\"Flick\"/>"));
    }

    @Test
    public void requestsWithoutEntriesOrTheCharacteristicCannotBeHandled() throws Exception {
        String error = "<wap-provisioningdoc><characteristic-error desc=\"the request could not be handled\""
                + " type=\"EnterpriseKeyboard\" version=\"7.1\"/></wap-provisioningdoc>";
        // An empty request does not parse, so no characteristic is found.
        assertEquals(error, send("", null));
        // A characteristic of another type is not read; the error still names EnterpriseKeyboard.
        assertEquals(error, send("<wap-provisioningdoc><characteristic type=\"Clock\">"
                + parm("Flick", "1") + "</characteristic></wap-provisioningdoc>", null));
    }

    @Test
    public void theLogDExtraSwitchesDebugLinesUntilChangedAgain() throws Exception {
        String request = request("7.1", "<parm-query name=\"Flick\"/>");
        // Turns debug off first, so the check below does not depend on the service's initial
        // setting.
        send(request, "false");
        // Clears the logs so lines from the first request are not counted.
        ShadowLog.clear();
        // Without the extra, the previous "false" still holds.
        send(request, null);
        assertFalse(debugLines().contains("validateCaller()"));
        send(request, "true");
        assertTrue(debugLines().contains("validateCaller()"));
    }

    private static String debugLines() {
        StringBuilder lines = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EkbMgrCsp")) {
            lines.append(item.msg).append('\n');
        }
        return lines.toString();
    }

    @Test
    public void valueRangesDependOnTheSetting() throws Exception {
        // Each entry, including a repeated name, is checked on its own: KeyLongPressDelayMode
        // accepts 1 but not 2, AutoCorrection accepts 2 but not -1, a non-numeric "on" is refused,
        // and volume 250 is accepted.
        String answer = send(parm("KeyLongPressDelayMode", "1") + parm("KeyLongPressDelayMode", "2")
                + parm("AutoCorrection", "2") + parm("AutoCorrection", "-1") + parm("SoundOnKeypress", "on")
                + parm("KeypressSoundVolume", "250"));
        assertTrue(answer.contains(parm("KeyLongPressDelayMode", "1") + invalid("KeyLongPressDelayMode", "2")
                + parm("AutoCorrection", "2") + invalid("AutoCorrection", "-1") + invalid("SoundOnKeypress", "on")
                + parm("KeypressSoundVolume", "250")));
    }

    @Test
    public void tabsNeedAShownFocusTab() throws Exception {
        // Without SelectPreferTab the first shown tab is the focus tab.
        assertTrue(send(parm("ShowAlphaNumericTab", "0") + parm("ShowNumericTab", "1"))
                .contains(parm("ShowAlphaNumericTab", "0") + parm("ShowNumericTab", "1")));
        // The previous send stored ShowAlphaNumericTab 0 in the client, so this request is judged
        // against that stored state and refused.
        assertTrue(send(parm("ShowNumericTab", "0"))
                .contains(invalid("ShowNumericTab", "0")));
        // With it, the tab it names must be shown, for every tab entry of the request.
        assertTrue(send(parm("SelectPreferTab", "2") + parm("ShowNumericTab", "1"))
                .contains(invalid("SelectPreferTab", "2") + invalid("ShowNumericTab", "1")));
        // 5 names no tab, so it is refused on its own.
        assertTrue(send(parm("SelectPreferTab", "5")).contains(invalid("SelectPreferTab", "5")));
    }

    @Test
    public void selectPreferTabEchoesTheRequestedIndex() throws Exception {
        // Reports the focus tab as element id 9 instead of the index the request uses.
        EKbClientCsp elementIds = new EKbClientCsp() {
            @Override
            public synchronized String getEkbSetting(String name) {
                // The keyboard keeps the focus tab as an element id: 9 is the numeric tab.
                return name.equals("SELECTPREFERTAB") ? "9" : super.getEkbSetting(name);
            }
        };
        start("com.symbol.mxmf", elementIds);
        // The answer echoes the requested index 1, not the stored id 9.
        String answer = send(parm("SelectPreferTab", "1") + parm("ShowNumericTab", "1"));
        assertTrue(answer.contains(parm("SelectPreferTab", "1") + parm("ShowNumericTab", "1")));
    }

    @Test
    public void remapsAreRefusedInLegacyNavigationWhileTheirTabIsShown() throws Exception {
        String shown = parm("ShowSymbolTab", "1") + parm("ShowAlphaNumericTab", "1") + parm("ShowNumericTab", "1");
        String remaps = parm("RemapNumericP3", "a") + parm("RemapNumericP4", "b") + parm("RemapAlphaP1", "c");
        // NavigationMode 2 refuses every remap whose tab is shown, whatever its position in the
        // request.
        assertTrue(send(shown + parm("NavigationMode", "2") + remaps).contains(
                invalid("RemapNumericP3", "a") + invalid("RemapNumericP4", "b") + invalid("RemapAlphaP1", "c")));
        assertTrue(send(shown + parm("NavigationMode", "1") + remaps).contains(
                parm("RemapNumericP3", "a") + parm("RemapNumericP4", "b") + parm("RemapAlphaP1", "c")));
        // "0" reads the keyboard's own value, here set before the request's NavigationMode is.
        client.setEkbSetting("NAVIGATIONMODE", "legacy");
        // The remap comes before NavigationMode in the request, yet it is judged by the client's
        // "legacy" value.
        assertTrue(send(shown + parm("RemapNumericP3", "a") + parm("NavigationMode", "0"))
                .contains(invalid("RemapNumericP3", "a")));
        // "LEGACY" is refused like "legacy", so the mode is compared ignoring case.
        assertTrue(send(shown + parm("NavigationMode", "LEGACY") + parm("RemapNumericP3", "a"))
                .contains(invalid("RemapNumericP3", "a")));
        assertTrue(send(shown + parm("NavigationMode", "modern") + parm("RemapNumericP3", "a"))
                .contains(parm("RemapNumericP3", "a")));
    }

    @Test
    public void aClientThatNeverConnectsIsReportedAbsentAndUsedOnceItConnects() throws Exception {
        // Started explicitly so framework.service exists before the direct call below.
        start("com.symbol.mxmf", client);
        client.setEkbSetting("FLICK", "1");
        String query = request("7.1", "<parm-query name=\"Flick\"/>");
        // The main looper is not run, so the connection is not delivered while the request waits.
        FutureTask<String> task = new FutureTask<>(() -> framework.service.processXmlRequest(query, null));
        new Thread(task).start();
        // The 60-second bound only keeps the test from hanging; the service answers by itself that
        // the client is absent.
        assertTrue(task.get(60, TimeUnit.SECONDS).contains("Please install EKB Client"));
        // send idles the main looper, so this time the connection arrives and the client's value
        // is read.
        assertTrue(send(query, null).contains(parm("Flick", "1")));
    }

    @Test
    public void aRequestAfterTheClientDisconnectsBindsItAgain() throws Exception {
        String query = "<parm-query name=\"Flick\"/>";
        client.setEkbSetting("FLICK", "1");
        // This first request binds the original client, which answers 1.
        assertTrue(send(query).contains(parm("Flick", "1")));
        EKbClientCsp reinstalled = new EKbClientCsp();
        reinstalled.setEkbSetting("FLICK", "2");
        // Puts a second client behind the same intent before the disconnect.
        framework.installClient(reinstalled);
        // Disconnects the first bound connection, as if the keyboard app had gone away.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0)
                .onServiceDisconnected(MxFrameworkExample.EKB_COMPONENT);
        // The next request binds again and now reaches the reinstalled client, which answers 2.
        assertTrue(send(query).contains(parm("Flick", "2")));
    }
}
