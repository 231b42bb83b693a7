package com.mimenia.mbuzzzglobal;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.mimenia.mbuzzzglobal.api.SipManager;
import com.mimenia.mbuzzzglobal.api.SipProfile;
import com.mimenia.mbuzzzglobal.service.SipService;
import com.mimenia.mbuzzzglobal.service.WakeUpServices;
import com.mimenia.mbuzzzglobal.ui.SipCallDelegate;
import com.mimenia.mbuzzzglobal.ui.incall.InCallActivity;
import com.mimenia.start.Phone;
import com.mimenia.stub.StubServer;

import org.json.JSONObject;
import org.pjsip.pjsua.pjsua;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stand-in server, device time that runs with real time, and a signed-up user. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the web-services stand-in (once per JVM). Prosody is started by .ci/run / stubs/prosody/start.sh. */
    public static void server() {
        try {
            StubServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper and the background threads run for ms of real and device time. */
    public static void run(long ms) {
        await(() -> false, ms);
    }

    /** Runs the main looper and the background threads until the condition holds or ms have passed. */
    public static boolean await(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    /** A plain GET to the stand-in, as the tests' own client. */
    public static JSONObject get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.hasNext() ? s.next() : "{}");
        }
    }

    /**
     * Signs a phone number up at the stand-in the way the OTP screens do, and returns
     * {subscriberId, password}; nothing is stored on the device.
     */
    public static String[] signUpAtServer(String phone) throws Exception {
        server();
        get("http://service.example/dialer/OtpRequest?Mobile=" + phone + "&OpCode=030517");
        JSONObject r = get("http://service.example/dialer/OtpUserCreation?Mobile=" + phone + "&Otp="
                + StubServer.lastOtp(phone) + "&FirstName=&MiddleName=&LastName=&OpCode=030517");
        return new String[]{r.getString("subscriberId"), r.getString("password")};
    }

    /**
     * A device signed up with this number and SIP up, as after sign-up: user and password kept, the
     * account row saved, the app's permissions granted, SipService and WakeUpServices bindable, the
     * delegate restarted, the account registered and the delegate bound (after its 4 s timer).
     * Shut the returned phone down after the test.
     */
    public static Phone sipUp(Application app, String number) throws Exception {
        String[] user = signUpAtServer(number);
        prefs(app).edit().putString("user", user[0]).putString("pass", user[1]).commit();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        SipProfile account = new SipProfile();
        account.wizard = "BASIC";
        account.acc_id = "<sip:" + user[0] + "@sip.example:5060>";
        account.reg_uri = "sip:sip.example:5060";
        account.realm = "*";
        account.username = user[0];
        account.data = user[1];
        account.scheme = "Digest";
        account.transport = 1;
        app.getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
        Phone phone = new Phone(app)
                .bindable(SipService.class, new Intent(app, SipService.class),
                        new Intent("com.mimenia.mbuzzzglobal.service.SipService").setPackage(app.getPackageName()))
                .bindable(WakeUpServices.class, new Intent(app, WakeUpServices.class));
        SipCallDelegate.SipCallDelegateRestart(app);
        Field bound = SipCallDelegate.class.getDeclaredField("service"); // set when its own bind completes
        bound.setAccessible(true);
        boolean up = await(() -> {
            try {
                phone.runStartedServices();
                return SipCallDelegate.getRegistrationStat(app) && bound.get(SipCallDelegate.getInstance(app)) != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }, 8000);
        if (!up) throw new AssertionError("SIP did not come up");
        return phone;
    }

    /**
     * The call the engine got for the last in-call screen started, as "callee X-calltype" (null if none);
     * the far end then hangs up, so that the next call can be placed. Other started screens are dropped.
     */
    public static String placedCall(Application app) {
        String placed = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(InCallActivity.class.getName())) {
                int id = i.getIntExtra(SipManager.EXTRA_CALL_ID, -1);
                pjsua.CallInfo call = pjsua.call_get_info(id);
                placed = call.remoteUri.replaceAll("^sip:|@.*$", "") + " " + call.headers.get("X-calltype");
                pjsua.call_hangup(id, 200);
            }
        }
        run(100);
        return placed;
    }

    private static ProxySelector systemProxies;

    /** From now on, the URLs the app opens (the JDK asks the proxy selector for each; proxies as the system properties say). */
    public static List<URI> openedUrls() {
        List<URI> urls = Collections.synchronizedList(new ArrayList<>());
        if (systemProxies == null) systemProxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                urls.add(uri);
                return systemProxies.select(uri);   // still honours http(s).proxyHost
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        return urls;
    }

    /** The last of those URLs whose path ends with name, its query decoded as a server decodes it; null if none. */
    public static String lastUrl(List<URI> urls, String name) {
        String last = null;
        synchronized (urls) {
            for (URI u : urls)
                if (u.getPath().endsWith(name)) last = u.getScheme() + "://" + u.getHost() + u.getPath() + "?" + u.getRawQuery();
        }
        try {
            return last == null ? null : URLDecoder.decode(last, "UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
