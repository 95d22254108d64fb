// The start program: Robolectric is the host here (there is no device), so this plays Android's part. It
// starts the server stand-in (stubs/server) at the address the app is pointed at, the treadmill stand-in
// (stubs/treadmill), lets Robolectric create MyApplication, creates the services it starts, opens the
// manifest's launcher and then each activity the app starts in turn, and prints what the last screen shows.
// Run: mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritix.treadmill.pub.connect.MHttpUrl;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ServerMain;
import treadmill.Treadmill;

@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        URI api = URI.create(MHttpUrl.HOST_NAME);
        ServerMain.start(api.getHost(), api.getPort(), MHttpUrl.SOCKET_PORT);
        try {
            new Treadmill();
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("application: " + app.getClass().getName());
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
                System.out.println("service started: " + cls.getName());
            }
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity shown = null;
            for (int i = 0; intent != null && i < 10; i++) {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                System.out.println("activity opened: " + cls.getName());
                shown = Robolectric.buildActivity(cls, intent).setup().get();
                settle();
                intent = shadowOf(shown).getNextStartedActivity();
            }
            System.out.println("screen shown: " + shown.getClass().getSimpleName());
            print(shown.getWindow().getDecorView(), shown);
        } finally {
            ServerMain.stop();
        }
    }

    // Lets the HTTP answers (xUtils worker threads) reach the main looper.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void print(View view, Activity activity) {
        if (!view.isShown()) {
            return;
        }
        String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? activity.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + (name == null ? "text" : name) + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && name != null && ((ImageView) view).getDrawable() != null) {
            System.out.println("  " + name + ": [image]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }
}
