package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host side of a run under Robolectric, standing in for what Android does around the app: it
 * gives the app this JVM's process id, installs the app's content providers on the Application at
 * start, runs each AsyncTask on a thread of its own (so that waitForWork sees a call's background
 * work even when an earlier call has used AsyncTask), and carries each activity
 * start that the app or a stand-in app asks for to its receiver: the app's own activities are
 * launched (an activity already running gets onNewIntent), WeChat's and Douyin's go to their
 * stand-ins, and any other is printed as opened outside the app.
 */
public final class Device {

    public final Application app;
    public final SignInServer server;
    public final WeChatApp weChat;
    public final DouyinApp douyin;
    private final Map<String, ActivityController<? extends Activity>> running = new HashMap<>();

    public Device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(task).start());
        server = SignInServer.get();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers != null) {
            for (ProviderInfo provider : info.providers) {
                ((ContentProvider) Class.forName(provider.name).getDeclaredConstructor().newInstance()).attachInfo(app, provider);
            }
        }
        weChat = new WeChatApp(this);
        douyin = new DouyinApp(this);
        synchronized (UnityPlayer.MESSAGES) {
            UnityPlayer.MESSAGES.clear();
        }
    }

    /** The text of the first UnitySendMessage to method whose text contains part, waiting up to 20 s; null if none. */
    public String awaitMessage(String method, String part) {
        String[] found = new String[1];
        waitFor(() -> {
            synchronized (UnityPlayer.MESSAGES) {
                for (String[] message : UnityPlayer.MESSAGES) {
                    if (message[1].equals(method) && message[2].contains(part)) {
                        found[0] = message[2];
                        return true;
                    }
                }
            }
            return false;
        }, 20000);
        return found[0];
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        running.put(type.getName(), controller);
        settle();
        return controller.get();
    }

    /** The running activity of that class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> type) {
        ActivityController<? extends Activity> controller = running.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the main looper and carries every activity start, until none is left. */
    public void settle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                route(intent);
            }
        } while (intent != null);
    }

    /** Settles until the condition holds or the time is up; true when it held. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Settles until the threads started since before have ended or sit idle, at most millis. */
    public void waitForWork(Set<Thread> before, long millis) {
        waitFor(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && thread.isAlive() && thread.getState() != Thread.State.WAITING) {
                    return false;
                }
            }
            return true;
        }, millis);
    }

    public static Set<Thread> threads() {
        return new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void route(Intent intent) {
        ComponentName component = intent.getComponent();
        String pkg = component != null ? component.getPackageName() : intent.getPackage();
        if (WeChatApp.PACKAGE.equals(pkg)) {
            weChat.handle(intent);
        } else if (DouyinApp.PACKAGE.equals(pkg)) {
            douyin.handle(intent);
        } else if (component != null && app.getPackageName().equals(pkg)) {
            try {
                ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
                String name = info.targetActivity != null ? info.targetActivity : info.name;
                ActivityController controller = running.get(name);
                if (controller != null && !((Activity) controller.get()).isFinishing() && info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
                    controller.newIntent(intent);
                } else {
                    System.out.println("Started " + name);
                    running.put(name, Robolectric.buildActivity((Class) Class.forName(name), intent).setup());
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot start " + intent, e);
            }
        } else {
            System.out.println("Opened outside the app: " + intent + " " + intent.getData());
        }
    }
}
