/*
 * Exercises the channel core on Robolectric. It covers ChannelCombineKit's registry and init, the
 * Unity message path through UnityNativeService and IPCMsg, the lifecycle fan-out from each
 * Base*Activity, and how ApplicationHolder makes string resources resolve. RecordingChannel stands
 * in for a real channel and logs each step's name, so a whole sequence can be compared with one
 * list. Most tests register on the shared ChannelCombineKit under ids 97 and 98; registryRules
 * builds its own kit.
 */
package com.talvavia.biz.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.jalvevel.lightteam.Game;
import com.jalvevel.unityplayer.R;
import com.talvavia.biz.channel.combine.ApplicationHolder;
import com.talvavia.biz.channel.combine.ChannelCombineKit;
import com.talvavia.biz.channel.combine.ChannelPlatform;
import com.talvavia.biz.channel.combine.internal.ChannelConstants;
import com.talvavia.biz.channel.combine.internal.IAuthor;
import com.talvavia.biz.channel.combine.internal.IChannelMain;
import com.talvavia.biz.channel.combine.internal.IIDVerify;
import com.talvavia.biz.channel.combine.internal.IPay;
import com.talvavia.biz.channel.combine.lifecycle.BaseActivity;
import com.talvavia.biz.channel.combine.lifecycle.BaseAppCompatActivity;
import com.talvavia.biz.channel.combine.lifecycle.BaseComponentActivity;
import com.talvavia.biz.channel.combine.lifecycle.BaseFragmentActivity;
import com.talvavia.biz.channel.unity.IPCMsg;
import com.talvavia.biz.channel.unity.UnityNativeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelCoreTest {

    /** A channel that records what reaches it and pays by echoing the pay data. */
    static class RecordingChannel extends IChannelMain {
        /**
         * Step names in arrival order; results and permissions include their request code.
         */
        final List<String> steps = new ArrayList<>();
        JsonObject config;
        /**
         * Whether init ran on the main looper, read by the threading test.
         */
        boolean initOnMainThread;

        @Override
        public void init(Activity activity, JsonObject config) {
            this.config = config;
            initOnMainThread = Looper.myLooper() == Looper.getMainLooper();
            steps.add("init");
        }

        @Override
        public IPay getPay() {
            // Pay succeeds at once and echoes the order info as success data, which is how the pay
            // test finds order_id in msg.
            return (activity, info, callback) -> callback.onSuccess(info);
        }

        @Override
        public IAuthor getAuthor() {
            // No author support, so a login request for this channel must end in an error.
            return null;
        }

        @Override
        public IIDVerify getIDVerify() {
            return null;
        }

        @Override public void onCreate(Activity a) { steps.add("create"); }
        @Override public void onRestart(Activity a) { steps.add("restart"); }
        @Override public void onStart(Activity a) { steps.add("start"); }
        @Override public void onResume(Activity a) { steps.add("resume"); }
        @Override public void onPause(Activity a) { steps.add("pause"); }
        @Override public void onStop(Activity a) { steps.add("stop"); }
        @Override public void onDestroy(Activity a) { steps.add("destroy"); }

        @Override
        public void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
            steps.add("result " + requestCode);
        }

        @Override
        public void onRequestPermissionsResult(Activity a, int requestCode, String[] permissions, int[] grantResults) {
            steps.add("permissions " + requestCode);
        }

        @Override
        public void doExit(Activity activity, Runnable defaultExit) {
            steps.add("exit");
            // Runs the default exit, so the caller's exit path still completes.
            defaultExit.run();
        }
    }

    @Test
    public void initSdkFromUnitysThreadInitialisesEachChannelOnTheUiThreadWithItsConfig() throws Exception {
        Game game = new Game();
        RecordingChannel channel = new RecordingChannel();
        JsonObject config = new JsonObject();
        config.addProperty("app_id", "recording");
        ChannelCombineKit.getInstance().register(97, new ChannelPlatform(() -> channel, config));

        // initSdk is called from a plain background thread, as Unity would call it, to show that
        // the channel's init still runs on the main thread.
        Thread unity = new Thread(game.activity::initSdk);
        unity.start();
        unity.join();
        // The checks wait for settle, because the channel's init is expected to arrive by way of
        // the main thread.
        game.device.settle();

        assertEquals(Arrays.asList("init"), channel.steps);
        assertTrue(channel.initOnMainThread);
        // The very JsonObject given at registration reaches init, not a copy.
        assertSame(config, channel.config);
    }

    @Test
    public void unityMessagesReachTheChannelAndItsAnswerComesBack() throws Exception {
        Game game = new Game();
        ChannelCombineKit.getInstance().register(98, new ChannelPlatform(RecordingChannel::new, new JsonObject()));
        game.activity.initSdk();

        // reqData picks the channel by channelId, and the channel receives the pay info that
        // carries order_id.
        JsonObject paid = game.ask("pay", 41, "{\"channelId\":98,\"order_id\":\"A1\"}");
        assertEquals(IPCMsg.CODE_SUCCESS, paid.get("code").getAsInt());
        assertTrue(paid.get("msg").getAsString().contains("\"order_id\":\"A1\""));
        // A request with no reqData answers with the general error code instead of throwing.
        assertEquals(IPCMsg.CODE_NORMAL_ERROR, game.ask("pay", 42, null).get("code").getAsInt());
        // login reaches a channel whose getAuthor is null and also reports the general error.
        assertEquals(IPCMsg.CODE_NORMAL_ERROR, game.ask("login", 43, "{\"channelId\":98}").get("code").getAsInt());
    }

    @Test
    public void unitysAnswerReachesTheWaitingNativeCallOnce() throws Exception {
        Game game = new Game();
        game.activity.initSdk();
        List<IPCMsg> answers = new ArrayList<>();
        JsonObject data = new JsonObject();
        data.addProperty("question", "volume");
        // Native code asks Unity a question; each answer is collected in answers.
        new IPCMsg("settings").sendReqData(data, answers::add);

        String sent = game.device.awaitMessage("NativeCallUnity", "\"uri\":\"settings\"");
        assertNotNull(sent);
        assertTrue(sent.contains("\"type\":1"));
        // The reqId IPCMsg chose is read from the outgoing message so the reply can name it.
        long reqId = com.google.gson.JsonParser.parseString(sent).getAsJsonObject().get("reqId").getAsLong();
        // type 2 marks a reply; rspData is JSON text escaped inside the outer JSON, carrying code
        // 200 and msg 80.
        String answer = "{\"uri\":\"settings\",\"type\":2,\"reqId\":" + reqId + ",\"rspData\":\"{\\\"code\\\":200,\\\"msg\\\":\\\"80\\\"}\"}";
        UnityNativeService.UnityCallNative(answer);
        // The same reply is sent twice, and only one answer may reach the callback, so the
        // duplicate must be dropped.
        UnityNativeService.UnityCallNative(answer);
        game.device.settle();

        assertEquals(1, answers.size());
        assertEquals("80", answers.get(0).getRspData().msg);
    }

    @Test
    public void everyBaseActivityHandsItsLifeToTheChannels() {
        RecordingChannel channel = new RecordingChannel();
        ChannelPlatform platform = new ChannelPlatform(() -> channel, new JsonObject());
        // All four Base*Activity variants must report the same sequence.
        for (Class<? extends Activity> type : Arrays.asList(BaseActivity.class, BaseAppCompatActivity.class,
                BaseComponentActivity.class, BaseFragmentActivity.class)) {
            // One channel instance serves every activity type, so its log is reset each round.
            channel.steps.clear();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            Activity activity = controller.get();
            Intent request = new Intent("pick");
            activity.startActivityForResult(request, 7);
            // Delivers a result as if the started activity had finished with RESULT_OK, which logs
            // "result 7".
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
            activity.onRequestPermissionsResult(3, new String[]{"p"}, new int[]{0});
            // Robolectric's restart runs onRestart and then onStart, which is why "start" appears
            // twice in the expected list.
            controller.pause().stop().restart().destroy();

            assertEquals(type.getSimpleName(), Arrays.asList("create", "start", "resume", "result 7", "permissions 3",
                    "pause", "stop", "restart", "start", "destroy"), channel.steps);
        }
        boolean[] exited = new boolean[1];
        // The default exit must run even when no activity is passed.
        platform.onExit(null, () -> exited[0] = true);
        assertTrue(exited[0]);
    }

    @Test
    public void theProviderHoldsTheApplicationSoTheTextsResolve() throws Exception {
        // Launching the game is enough to fill ApplicationHolder; nothing here sets it directly.
        new Game();
        assertSame(RuntimeEnvironment.getApplication(), ApplicationHolder.getApplication());
        // The constant must equal the string resource text, which requires the held Application.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pay_cancel),
                ChannelConstants.StringConstants.PAY_CANCEL);
    }

    @Test
    public void registryRules() {
        // A private kit, so this test's registrations leave the shared instance untouched.
        ChannelCombineKit kit = new ChannelCombineKit();
        List<String> order = new ArrayList<>();
        RecordingChannel first = new RecordingChannel();
        ChannelPlatform nine = new ChannelPlatform(() -> new RecordingChannel() {
            @Override
            public void init(Activity activity, JsonObject config) {
                order.add("9");
            }
        }, null);
        ChannelPlatform three = new ChannelPlatform(() -> new RecordingChannel() {
            @Override
            public void init(Activity activity, JsonObject config) {
                order.add("3");
            }
        }, null);
        // 9 is registered before 3, to show that init order follows the ids, not the order of
        // registration.
        kit.register(9, nine);
        kit.register(3, three);
        // A second registration under id 3 is ignored and the first one stays, as the assertSame
        // below checks.
        kit.register(3, new ChannelPlatform(() -> first, null));
        // A null platform is not kept, so id 4 counts as unregistered.
        kit.register(4, null);

        assertSame(three, kit.getChannelPlatform(3));
        // A null activity is passed; the overridden init methods never use it.
        kit.init(null);
        // Platforms are initialised in ascending id order, 3 before 9.
        assertEquals(Arrays.asList("3", "9"), order);
        try {
            kit.getChannelPlatform(4);
            fail("an unregistered platform must throw");
        } catch (RuntimeException expected) {
            // The error message names the missing id.
            assertTrue(expected.getMessage().contains("4"));
        }
    }
}
