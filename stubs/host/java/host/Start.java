/*
 * Runs the app under Robolectric: agrees to the privacy screen, then replays each calls-file line
 * through reflection, waiting up to 15 seconds for threads it started before the next line.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.bytedance.ttgame.tob.framework.service.annotation.IService;
import com.bytedance.ttgame.tob.framework.service.common.ServiceManager;
import com.github.zenrono.ApkPatch;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jalvevel.unityplayer.R;
import com.unity3d.player.MyActivity;
import com.unity3d.player.PrivacyPolicyActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

/**
 * The start: the app on a Robolectric device, and the game's C# played by a calls file. It takes
 * the privacy screen's agree button, opens MyActivity, then makes each call of the file (-Dcalls,
 * default stubs/host/calls.json) as Unity's AndroidJavaObject would, printing each return value;
 * the stand-in UnityPlayer prints each UnitySendMessage.
 *
 * <p>Calls file: one call a line, a JSON array of the method and its arguments. A bare name is a
 * MyActivity method; full.class.Name.method a static one. An Activity or Context parameter takes the
 * current activity and no argument; a JSON array goes to an Object[] parameter. Blank lines and
 * lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** A service as the game's SDK registers them, for GBUnityBridge.callServiceMethod. */
    public interface EchoService extends IService {
        String echo(String text, int times);
    }

    @Test
    public void run() throws Exception {
        Device device = new Device();
        ServiceManager.registerService(EchoService.class, (text, times) -> String.join(" ", java.util.Collections.nCopies(times, text)));

        PrivacyPolicyActivity privacy = device.launch(PrivacyPolicyActivity.class, new Intent());
        for (int id : new int[]{R.id.user_agreement_text, R.id.privacy_policy_link, R.id.cancel_button, R.id.agree_button}) {
            System.out.println("Privacy screen shows: " + ((TextView) privacy.findViewById(id)).getText());
        }
        System.out.println("Taking the agree button");
        privacy.findViewById(R.id.agree_button).performClick();
        device.settle();
        MyActivity activity = device.current(MyActivity.class);
        System.out.println("MyActivity running: " + (activity != null && !activity.isFinishing()));
        ApkPatch.context = activity;

        String calls = System.getProperty("calls", "stubs/host/calls.json");
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            Set<Thread> before = Device.threads();
            try {
                Object result = call(device.current(MyActivity.class), JsonParser.parseString(line).getAsJsonArray());
                System.out.println("  returned: " + result);
            } catch (Throwable e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("  threw: " + cause);
            }
            device.waitForWork(before, 15000);
        }
        System.out.println("Messages to Unity: " + UnityPlayer.MESSAGES.size());
    }

    private static Object call(Activity activity, JsonArray call) throws Exception {
        String name = call.get(0).getAsString();
        Class<?> type = MyActivity.class;
        if (name.contains(".")) {
            type = Class.forName(name.substring(0, name.lastIndexOf('.')));
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        // Takes the first public method whose name and argument count fit, in getMethods order,
        // whereas AndroidJavaObject picks by a signature built from the C# argument types.
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || (type != MyActivity.class && !Modifier.isStatic(method.getModifiers()))) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            Object[] args = new Object[params.length];
            int next = 1;
            for (int i = 0; i < params.length; i++) {
                if (Context.class.isAssignableFrom(params[i])) {
                    args[i] = activity;
                } else if (next < call.size()) {
                    args[i] = convert(call.get(next++), params[i]);
                } else {
                    args = null;
                    break;
                }
            }
            // The next == call.size() check rejects a method that would leave arguments unused.
            if (args != null && next == call.size()) {
                return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : activity, args);
            }
        }
        throw new NoSuchMethodException(call.toString());
    }

    private static Object convert(JsonElement value, Class<?> type) {
        if (value.isJsonNull()) {
            return null;
        } else if (type == int.class || type == Integer.class) {
            return value.getAsInt();
        } else if (type == long.class || type == Long.class) {
            return value.getAsLong();
        } else if (type == boolean.class || type == Boolean.class) {
            return value.getAsBoolean();
        } else if (type == float.class || type == Float.class) {
            return value.getAsFloat();
        } else if (type == double.class || type == Double.class) {
            return value.getAsDouble();
        } else if (type == String.class) {
            return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        } else if (type == Object[].class || type == Object.class) {
            if (value.isJsonArray()) {
                Object[] items = new Object[value.getAsJsonArray().size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = convert(value.getAsJsonArray().get(i), Object.class);
                }
                return items;
            }
            if (value.getAsJsonPrimitive().isNumber()) {
                double number = value.getAsDouble();
                // Whole numbers become Integer, so 2.0 passes as 2 and 2.5 stays Double 2.5.
                return number == Math.rint(number) ? (Object) value.getAsInt() : (Object) number;
            }
            return value.getAsJsonPrimitive().isBoolean() ? (Object) value.getAsBoolean() : value.getAsString();
        }
        throw new IllegalArgumentException("cannot pass " + value + " as " + type);
    }
}
