package com.symbol.mxmf.csp.ekbmgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.symbol.ekb.EKbClientCsp;
import com.symbol.ekb.ICspEkbService;
import com.symbol.mxmf.IMxFrameworkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Does the MX framework's part, with Robolectric as the device: binds EkbMgrCsp, puts the keyboard
 * client stand-in behind the intent that the service binds, names the calling package and sends
 * each request to processXmlRequest on a worker thread while the main looper runs.
 * Run from the project's root (see README.md):
 * mvn -B -q test -Dtest=MxFrameworkExample -Drequests=FILE,FILE [-Dcaller=PKG] [-DLogD=true|false] [-DnoClient=true]
 */
@RunWith(RobolectricTestRunner.class)
public class MxFrameworkExample {
    static final ComponentName EKB_COMPONENT = new ComponentName("com.symbol.mxmf.csp.enterprisekeyboard",
            "com.symbol.ekb.EKbClientCsp");
    private static final int CALLER_UID = 10123;

    private ServiceController<EkbMgrCsp> controller;
    IMxFrameworkService service;

    /** Binds the service for the caller's package, with the keyboard client, or none when it is null. */
    void start(String caller, ICspEkbService.Stub client) {
        Application application = RuntimeEnvironment.getApplication();
        ShadowBinder.setCallingUid(CALLER_UID);
        shadowOf(application.getPackageManager()).setNameForUid(CALLER_UID, caller);
        if (client == null) {
            shadowOf(application).declareComponentUnbindable(EKB_COMPONENT);
        } else {
            installClient(client);
        }
        controller = Robolectric.buildService(EkbMgrCsp.class).create();
        service = IMxFrameworkService.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    /** Makes the client the service that binding the keyboard client's intent reaches. */
    void installClient(ICspEkbService.Stub client) {
        Intent intent = new Intent("com.symbol.ekb.ekbclientcsp").setComponent(EKB_COMPONENT);
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, EKB_COMPONENT, client);
    }

    /** Sends one request, with the LogD extra when it is not null, and returns the answer. */
    String send(String request, String logD) throws Exception {
        Map<String, String> extras = new HashMap<>();
        if (logD != null) {
            extras.put("LogD", logD);
        }
        FutureTask<String> task = new FutureTask<>(() -> service.processXmlRequest(request, extras));
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    void stop() {
        controller.destroy();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        start(System.getProperty("caller", "com.symbol.mxmf"),
                Boolean.getBoolean("noClient") ? null : new EKbClientCsp());
        for (String file : System.getProperty("requests").split(",")) {
            String answer = send(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"), System.getProperty("LogD"));
            System.out.println(answer);
        }
        stop();
    }
}
