/*
 * The start: it plays the phone's part, and nothing more. Under Robolectric it launches the manifest's
 * MAIN/LAUNCHER activity, lets the main looper and the background tasks run as a device would, follows
 * each activity that is started, and for each screen prints its name and visible texts and saves a
 * picture under target/screens/. It is no test and asserts nothing; run it with `bash stubs/start.sh`.
 */
package com.mimenia.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.api.SipProfile;
import com.mimenia.mbuzzzglobal.service.ChatController;
import com.mimenia.mbuzzzglobal.service.SipService;
import com.mimenia.mbuzzzglobal.service.WakeUpServices;
import com.mimenia.mbuzzzglobal.ui.SipCallDelegate;
import com.mimenia.mbuzzzglobal.xmpp.XMPPHandler;
import com.mimenia.mbuzzzglobal.xmpp.XMPPService;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private final File out = new File(System.getProperty("screens", "target/screens"));

    @Test
    public void run() throws Exception {
        com.mimenia.stub.StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = new Phone(app);
        String user = System.getProperty("user.sub", ""), pass = System.getProperty("user.pass", "");
        if (!user.isEmpty()) { // a device that has signed up keeps these, as OtpActivity stores them
            app.getSharedPreferences("MyPrefs", 0).edit().putString("user", user).putString("pass", pass).commit();
            SipProfile account = new SipProfile(); // the SIP account row that OtpActivity saved at sign-up
            account.wizard = "BASIC";
            account.acc_id = "<sip:" + user + "@sip.example:5060>";
            account.reg_uri = "sip:sip.example:5060";
            account.realm = "*";
            account.username = user;
            account.data = pass;
            account.scheme = "Digest";
            account.transport = 1;
            app.getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
        }
        out.mkdirs();
        if (!user.isEmpty()) { // the user granted what the app asked for when signing up
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
        if (!user.isEmpty()) { // the phone creates a bound service on bind; Robolectric wants each binder named first
            phone.bindable(XMPPService.class, new Intent(app, XMPPService.class))
                    .bindable(SipService.class, new Intent(app, SipService.class),
                            new Intent("com.mimenia.mbuzzzglobal.service.SipService").setPackage(app.getPackageName()))
                    .bindable(ChatController.class, new Intent(app, ChatController.class))
                    .bindable(WakeUpServices.class, new Intent(app, WakeUpServices.class));
        }
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int n = 1; next != null && n <= 8; n++) {
            if (next.getComponent() == null) { // another app's screen, or a system one
                ResolveInfo other = app.getPackageManager().resolveActivity(next, 0);
                if (other == null) {
                    System.out.println("== " + n + " (outside the app) " + next);
                    next = shadowOf(app).getNextStartedActivity();
                    continue;
                }
                next.setClassName(app, other.activityInfo.name);
            }
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            next = null;
            for (int t = 0; t < 100 && next == null; t++) { // up to 10 s of device time
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                phone.runStartedServices();
                next = shadowOf(app).getNextStartedActivity();
            }
            show(n, activity);
        }
        if (!user.isEmpty()) {
            System.out.println("SIP account registered: " + SipCallDelegate.getRegistrationStat(app));
            System.out.println("chat logged in: " + (XMPPHandler.getInstance() != null && XMPPHandler.getInstance().checkConnection()));
        }
    }

    private void show(int n, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + n + " " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println(texts);
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(out, n + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("   picture: " + png);
    }

    private static void collect(View v, StringBuilder texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.append("   ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
