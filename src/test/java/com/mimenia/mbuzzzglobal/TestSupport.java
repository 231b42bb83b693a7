package com.mimenia.mbuzzzglobal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.mimenia.stub.StubServer;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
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
}
