/*
 * Drives the plugin's QQ methods the way Dart and QQ would. A test calls a channel method through
 * FlutterHost, then reads the request the plugin started for a result on the test activity. QQ's
 * reply is played by handing the host's result listeners a RESULT_OK intent that carries a JSON
 * string, and the test then reads what the plugin sent to Dart. QQ counts as installed only once a
 * test adds its package to Robolectric's package manager.
 */
package tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import io.flutter.plugin.common.MethodCall;

/**
 * Jobs 16-27: what QQ receives for each request, with the arguments Dart gave, and QQ's answers,
 * handed by the host to the plugin's onActivityResult, back to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class QqTest extends HostTest {
    private static final String APP_ID = "1104567890";

    /**
     * Runs before every test. Registration must answer true, and the app id it registers is the
     * "appid" that sentToQq expects on every request. QQ is not installed at this point.
     */
    @Before
    public void registerQq() throws Exception {
        host.attach(plugin);
        assertEquals(true, host.call("register_qq", args("appId", APP_ID)).get());
    }

    /** What QQ receives: the request, started for a result from the plugin's activity. */
    private ShadowActivity.IntentForResult sentToQq() throws InterruptedException {
        // Polls for up to about five seconds (250 tries, 20 ms apart), because some requests are
        // started off the test thread.
        ShadowActivity.IntentForResult started = await(() -> shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Tencent.QQ_PACKAGE, started.intent.getPackage());
        assertEquals(APP_ID, started.intent.getStringExtra("appid"));
        return started;
    }

    /** QQ answers: the host hands the activity result to the plugin. */
    private MethodCall answerFromQq(int requestCode, String json) throws InterruptedException {
        // The assertion needs at least one listener to claim the result. nextToDart returns null,
        // not an exception, if the plugin sent nothing within five seconds.
        assertTrue(host.deliverActivityResult(requestCode, Activity.RESULT_OK,
                new Intent().putExtra(Tencent.KEY_RESPONSE, json)));
        return host.nextToDart();
    }

    /**
     * Installs QQ and asks for login, then checks that the request uses REQUEST_LOGIN and carries
     * the scope unchanged. It answers with ret 0, an openid, a token and expires_in, and returns
     * the plugin's resulting call to Dart.
     */
    private MethodCall logIn() throws Exception {
        install(Tencent.QQ_PACKAGE);
        assertEquals(true, host.call("authorization_QQ", args("scope", "get_simple_userinfo")).get());
        ShadowActivity.IntentForResult login = sentToQq();
        assertEquals(Tencent.REQUEST_LOGIN, login.requestCode);
        assertEquals("get_simple_userinfo", login.intent.getStringExtra("scope"));
        return answerFromQq(login.requestCode,
                "{\"ret\":0,\"openid\":\"OPENID1\",\"access_token\":\"TOKEN1\",\"expires_in\":\"7776000\"}");
    }

    /**
     * With no QQ package installed, all three methods answer false and nothing is started.
     */
    @Test
    public void withoutQqNothingStarts() throws Exception {
        assertEquals(false, host.call("is_installed_qq", null).get());
        assertEquals(false, host.call("authorization_QQ", args("scope", "all")).get());
        assertEquals(false, host.call("unionid_QQ", null).get());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Once QQ is installed, the device-info permission check answers true.
     */
    @Test
    public void qqIsInstalledAndGrantsItsPermission() throws Exception {
        install(Tencent.QQ_PACKAGE);
        assertEquals(true, host.call("is_installed_qq", null).get());
        assertEquals(true, host.call("qq_is_auth_get_device_info", null).get());
    }

    @Test
    public void loginReachesDartWithTheOpenIdAndToken() throws Exception {
        MethodCall toDart = logIn();
        assertEquals("onQQAuthResponse", toDart.method);
        // The openid and token arrive renamed to openID and accessToken; expires_in is not in the
        // map.
        assertEquals(args("errCode", 0, "openID", "OPENID1", "accessToken", "TOKEN1"), toDart.arguments);
    }

    /**
     * Simulates a rotation: the plugin is detached and then reattached to a second host that holds
     * a new activity, and the first host's empty listener list shows the plugin removed itself
     * there. The channel call still goes through the first host, whose handler was set when the
     * plugin attached to the engine. The request is read from the new activity, because the
     * activity field was reassigned, and the new host delivers the answer.
     */
    @Test
    public void afterARotationQqStartsFromTheNewActivityAndItsAnswerComesBack() throws Exception {
        install(Tencent.QQ_PACKAGE);
        plugin.onDetachedFromActivityForConfigChanges();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterHost rotated = new FlutterHost(activity);
        plugin.onReattachedToActivityForConfigChanges(rotated);
        assertTrue(host.resultListeners.isEmpty());

        host.call("authorization_QQ", args("scope", "all"));
        assertTrue(rotated.deliverActivityResult(sentToQq().requestCode, Activity.RESULT_OK,
                new Intent().putExtra(Tencent.KEY_RESPONSE, "{\"ret\":0,\"openid\":\"O\",\"access_token\":\"T\"}")));
        // The call to Dart still arrives on the first host, which is the engine's messenger.
        assertEquals("onQQAuthResponse", host.nextToDart().method);
    }

    @Test
    public void loginAnswerWithoutAnOpenIdIsAnError() throws Exception {
        install(Tencent.QQ_PACKAGE);
        host.call("authorization_QQ", args("scope", "all"));
        // With ret 0 but no openid, errCode is -1.
        MethodCall toDart = answerFromQq(sentToQq().requestCode, "{\"ret\":0,\"access_token\":\"TOKEN1\"}");
        assertEquals(args("errCode", -1), toDart.arguments);
        // A nonzero ret also gives -1, and this answer arrives without any login request having
        // been started first.
        assertEquals(args("errCode", -1), answerFromQq(Tencent.REQUEST_LOGIN, "{\"ret\":100030}").arguments);
    }

    /**
     * After login, unionid_QQ answers true and sends onQQGetUnionid with non-null arguments. After
     * logout it still answers true, but nothing is in Dart's queue when the queue is checked.
     */
    @Test
    public void unionIdReachesDartAfterLoginAndNotAfterLogout() throws Exception {
        logIn();
        assertEquals(true, host.call("unionid_QQ", null).get());
        MethodCall toDart = host.nextToDart();
        assertEquals("onQQGetUnionid", toDart.method);
        assertNotNull(toDart.arguments);

        assertEquals(true, host.call("logout_qq", null).get());
        assertEquals(true, host.call("unionid_QQ", null).get());
        assertTrue(host.toDart.isEmpty());
    }

    /**
     * QQ is never installed in this test, yet share requests still start. For Friend, the request
     * uses REQUEST_QQ_SHARE with req_type 1, and only the first URL in imageUri is sent, as a
     * single imageUrl string.
     */
    @Test
    public void shareTextGoesToAFriendOrToQZone() throws Exception {
        host.call("share_text_qq", args("title", "T", "summary", "S", "targetUrl", "https://example.org",
                "imageUri", new ArrayList<>(Arrays.asList("https://example.org/1.png", "https://example.org/2.png")), "appName", "App",
                "targetScene", "Friend"));
        ShadowActivity.IntentForResult friend = sentToQq();
        assertEquals(Tencent.REQUEST_QQ_SHARE, friend.requestCode);
        assertEquals(1, friend.intent.getIntExtra("req_type", -1));
        assertEquals("T", friend.intent.getStringExtra("title"));
        assertEquals("https://example.org/1.png", friend.intent.getStringExtra("imageUrl"));

        host.call("share_text_qq", args("title", "T", "summary", "S", "targetUrl", "https://example.org",
                "imageUri", new ArrayList<>(Arrays.asList("https://example.org/1.png")), "targetScene", "QZone"));
        // For QZone, the request uses REQUEST_QZONE_SHARE with req_type 0, and the whole list is
        // sent as a string-array extra.
        ShadowActivity.IntentForResult qZone = sentToQq();
        assertEquals(Tencent.REQUEST_QZONE_SHARE, qZone.requestCode);
        assertEquals(0, qZone.intent.getIntExtra("req_type", -1));
        assertEquals(Arrays.asList("https://example.org/1.png"), qZone.intent.getStringArrayListExtra("imageUrl"));

        host.call("share_text_qq", args("title", "T", "targetUrl", "https://example.org", "targetScene", "Friend"));
        // Without imageUri, the request has no imageUrl.
        assertNull(sentToQq().intent.getStringExtra("imageUrl"));
    }

    @Test
    public void shareImageSendsAFileOrWritesTheImageData() throws Exception {
        // A local path is sent unchanged as imageLocalUrl, with req_type 5 and, for Friend, cflag
        // 0.
        host.call("share_image_qq", args("imageUri", "/sdcard/picture.png", "appName", "App", "targetScene", "Friend"));
        Bundle friend = sentToQq().intent.getExtras();
        assertEquals("/sdcard/picture.png", friend.getString("imageLocalUrl"));
        assertEquals(5, friend.getInt("req_type"));
        assertEquals(0, friend.getInt("cflag"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Raw imageData is first written to a file, and that file's path is sent instead; QZone
        // sets cflag 1.
        host.call("share_image_qq", args("imageData", png.toByteArray(), "targetScene", "QZone"));
        Bundle qZone = sentToQq().intent.getExtras();
        assertTrue(new File(qZone.getString("imageLocalUrl")).length() > 0);
        assertEquals(1, qZone.getInt("cflag"));

        // the image cannot be written where QQ reads it: nothing is shared
        ShadowEnvironment.setExternalStorageDirectory(new File(activity.getCacheDir(), "missing").toPath());
        host.call("share_image_qq", args("imageData", png.toByteArray(), "targetScene", "Friend"));
        // The pause gives the share's thread time to start a request, if it were going to, before
        // the check.
        Thread.sleep(200);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void shareMusicGoesToFriendsOnly() throws Exception {
        // This QZone call comes first, so if it had started anything, sentToQq would read that
        // request and the request-code check would fail.
        host.call("share_music_qq", args("title", "Song", "musicUrl", "https://example.org/a.mp3", "targetScene", "QZone"));
        host.call("share_music_qq", args("title", "Song", "summary", "S", "imageUri", "https://example.org/a.png",
                "targetUrl", "https://example.org", "musicUrl", "https://example.org/a.mp3", "appName", "App",
                "targetScene", "Friend"));
        ShadowActivity.IntentForResult music = sentToQq();
        assertEquals(Tencent.REQUEST_QQ_SHARE, music.requestCode);
        assertEquals(2, music.intent.getIntExtra("req_type", -1));
        // For Friend, req_type is 2 and the music URL travels as audio_url.
        assertEquals("https://example.org/a.mp3", music.intent.getStringExtra("audio_url"));
        Thread.sleep(200);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void shareWebPageGoesToAFriendOrToQZone() throws Exception {
        host.call("share_web_page_qq", args("title", "Page", "summary", "S", "networkImageUrl", "file:///sdcard/a.png",
                "targetUrl", "https://example.org/page", "appName", "App", "targetScene", "Friend"));
        ShadowActivity.IntentForResult friend = sentToQq();
        assertEquals(Tencent.REQUEST_QQ_SHARE, friend.requestCode);
        assertEquals("/sdcard/a.png", friend.intent.getStringExtra("imageUrl"));
        assertEquals("https://example.org/page", friend.intent.getStringExtra("targetUrl"));

        host.call("share_web_page_qq", args("title", "Page", "networkImageUrl", "https://example.org/a.png",
                "targetUrl", "https://example.org/page", "targetScene", "QZone"));
        ShadowActivity.IntentForResult qZone = sentToQq();
        assertEquals(Tencent.REQUEST_QZONE_SHARE, qZone.requestCode);
        // For QZone, the https image URL is sent as a one-element array.
        assertEquals(Arrays.asList("https://example.org/a.png"), qZone.intent.getStringArrayListExtra("imageUrl"));
    }

    @Test
    public void qqsAnswerToAShareReachesDart() throws Exception {
        // No share was started first; the ret value arrives in Dart as errCode.
        MethodCall toDart = answerFromQq(Tencent.REQUEST_QZONE_SHARE, "{\"ret\":0}");
        assertEquals("onQQShareResponse", toDart.method);
        assertEquals(args("errCode", 0), toDart.arguments);
    }

    @Test
    public void getUserInfoOnlyLogs() throws Exception {
        host.call("get_user_info_qq", null);
        // get(0) assumes this is the first line logged under the tag in this test; nothing goes to
        // Dart.
        assertEquals("getUserInfoQQ---android not api", ShadowLog.getLogsForTag("tencentlog").get(0).msg);
        assertTrue(host.toDart.isEmpty());
    }
}
