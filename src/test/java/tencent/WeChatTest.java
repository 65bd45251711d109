/*
 * Tests the plugin's WeChat methods against the real SDK. registerWithWeChat installs a WeChat
 * package signed with the signature that the SDK itself holds, then registers. Requests are read
 * from the next activity started on the application. Answers are played by sending them with the
 * SDK's MMessageActV2 to the app's wxapi entry activity, then running the activity that the
 * manifest resolves. NATIVE graphics mode lets the thumbnail code really compress and decode image
 * bytes.
 */
package tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import io.flutter.plugin.common.MethodCall;

/**
 * Jobs 4-15: the requests WeChat receives, with the arguments Dart gave, and WeChat's answers back
 * to Dart through the app's wxapi entry activities.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeChatTest extends HostTest {
    private static final String APP_ID = "wx0123456789";
    /**
     * Action of the broadcast that SDK registration sends; registrations() counts these
     * broadcasts.
     */
    private static final String REGISTER_ACTION = "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER";

    /** WeChat installed, signed as the SDK checks; then Dart attaches the plugin and registers. */
    private void registerWithWeChat() throws Exception {
        // Reads the private signature constant by reflection, so the installed package passes the
        // SDK's signature check.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        // The install has to come before register_wx; without WeChat, registration answers false.
        host.attach(plugin);
        assertEquals(true, host.call("register_wx", args("appid", APP_ID)).get());
    }

    /** What WeChat receives: the request's extras. */
    private Bundle sentToWeChat() throws InterruptedException {
        Intent intent = awaitStarted();
        // The request must be an activity start aimed at WeChat's package, and its extras hold the
        // SDK's request fields.
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    /** WeChat answers the app (or opens it from a web page) by starting its wxapi entry activity. */
    private MethodCall answerFromWeChat(Bundle content, String command, String entryActivity) throws Exception {
        ShadowPendingIntent.reset();
        content.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args answer = new MMessageActV2.Args();
        answer.targetPkgName = activity.getPackageName();
        answer.targetClassName = activity.getPackageName() + ".wxapi." + entryActivity;
        answer.content = "weixin://" + command + "?appid=" + APP_ID;
        answer.bundle = content;
        answer.launchMode = 1;
        assertTrue(MMessageActV2.send(activity, answer));
        Intent started = awaitStarted();
        // the manifest declares the entry activity that WeChat starts
        ActivityInfo declared = activity.getPackageManager().resolveActivity(started, 0).activityInfo;
        // create() runs onCreate, which handles the intent and broadcasts the result; idling the
        // main looper then delivers that broadcast to the plugin's receiver.
        Robolectric.buildActivity(Class.forName(declared.name).asSubclass(Activity.class), started).create();
        shadowOf(Looper.getMainLooper()).idle();
        return host.nextToDart();
    }

    private static Bundle bundleOf(BaseResp resp) {
        Bundle bundle = new Bundle();
        // Serialises a response into the bundle form that the SDK sends.
        resp.toBundle(bundle);
        return bundle;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 300 by 200 PNG, used both as image data and as a thumbnail source.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A file the share fetches from (tests reach no network). */
    private static String fileUrl(byte[] content) throws Exception {
        File file = File.createTempFile("shared", null);
        Files.write(file.toPath(), content);
        // A file: URI, so the plugin's fetch of a URL reads these local bytes.
        return file.toURI().toString();
    }

    private List<Intent> registrations() {
        return shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> REGISTER_ACTION.equals(intent.getAction())).collect(Collectors.toList());
    }

    @Test
    public void withoutWeChatRegisterAndIsInstalledAnswerFalse() throws Exception {
        host.attach(plugin);
        // Both calls answer false when no WeChat package is installed.
        assertEquals(false, host.call("register_wx", args("appid", APP_ID)).get());
        assertEquals(false, host.call("is_installed_wx", null).get());
    }

    @Test
    public void registerKeepsTheApiAndRegistersAgainWhenWeChatRefreshes() throws Exception {
        // The app's target SDK is raised to UPSIDE_DOWN_CAKE for this test.
        activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
        registerWithWeChat();
        assertEquals(true, host.call("is_installed_wx", null).get());
        // Registration stores both the app id and the API in AppContextHolder, and sends one
        // registration broadcast.
        assertEquals(APP_ID, AppContextHolder.getWxAppId());
        assertNotNull(AppContextHolder.getWxApi());
        assertEquals(1, registrations().size());

        activity.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        shadowOf(Looper.getMainLooper()).idle();
        // A refresh broadcast, once the looper is idled, makes the plugin register a second time.
        assertEquals(2, registrations().size());
    }

    @Test
    public void authorizationSendsTheScopeAndWeChatsCodeReachesDart() throws Exception {
        registerWithWeChat();
        assertEquals(true, host.call("authorization_wx", args("scope", "snsapi_userinfo")).get());
        // The scope reaches WeChat unchanged.
        assertEquals("snsapi_userinfo", sentToWeChat().getString("_wxapi_sendauth_req_scope"));

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-code-1";
        MethodCall toDart = answerFromWeChat(bundleOf(resp), "sendresp", "WXEntryActivity");
        assertEquals("onWxAuthResponse", toDart.method);
        // The code from a SendAuth answer reaches Dart alone in the map.
        assertEquals(args("code", "auth-code-1"), toDart.arguments);
    }

    @Test
    public void payReachesWeChatAndItsAnswerReachesDart() throws Exception {
        registerWithWeChat();
        host.call("pay_wx", args("appid", APP_ID, "partnerid", "1900000109", "prepayid", "wx2017033010242291fcfe0db70013231072",
                "noncestr", "5K8264ILTKCH16CQ2502SI8ZNMTM67VS", "timestamp", "1490840662", "package", "Sign=WXPay", "sign", "C380BEC2BFD727A4B6845133519F3AD6"));
        Bundle request = sentToWeChat();
        // Each payment argument reaches WeChat as its matching _wxapi_payreq_ extra.
        assertEquals("1900000109", request.getString("_wxapi_payreq_partnerid"));
        assertEquals("wx2017033010242291fcfe0db70013231072", request.getString("_wxapi_payreq_prepayid"));
        assertEquals("Sign=WXPay", request.getString("_wxapi_payreq_packagevalue"));
        assertEquals("C380BEC2BFD727A4B6845133519F3AD6", request.getString("_wxapi_payreq_sign"));

        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = "cancelled";
        resp.transaction = "pay-1";
        resp.openId = "open-1";
        MethodCall toDart = answerFromWeChat(bundleOf(resp), "sendresp", "WXPayEntryActivity");
        assertEquals("onWxPayResponse", toDart.method);
        // Through WXPayEntryActivity, all four fields reach Dart; ERR_USER_CANCEL arrives as -2.
        assertEquals(args("errCode", -2, "errStr", "cancelled", "transaction", "pay-1", "openId", "open-1"), toDart.arguments);
    }

    @Test
    public void shareTextGoesToTheSceneDartNamed() throws Exception {
        registerWithWeChat();
        host.call("share_text_wx", args("text", "hello", "targetScene", "WXSceneTimeline"));
        Bundle request = sentToWeChat();
        assertEquals("hello", request.getString("_wxtextobject_text"));
        // The scene name is turned into the SDK's Timeline constant.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, request.getInt("_wxapi_sendmessagetowx_req_scene"));
    }

    @Test
    public void shareImageSendsTheImageAndAThumbnail() throws Exception {
        registerWithWeChat();
        host.call("share_image_wx", args("imageData", png(), "targetScene", "WXSceneFavorite"));
        Bundle request = sentToWeChat();
        // Image sharing sends both the image data and a thumbnail.
        assertNotNull(request.getByteArray("_wximageobject_imageData"));
        assertNotNull(request.getByteArray("_wxobject_thumbdata"));
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, request.getInt("_wxapi_sendmessagetowx_req_scene"));
    }

    /** A song, a video or a mini program's page is no image: the share still goes, without a thumbnail. */
    @Test
    public void shareMusicGoesWithoutAThumbnailFromTheSong() throws Exception {
        registerWithWeChat();
        // Bytes that are no image make the thumbnail come out as null.
        String song = fileUrl(new byte[]{'I', 'D', '3', 4, 0, 0});
        host.call("share_music_wx", args("musicUrl", song, "musicTitle", "Song",
                "musicDescription", "A song", "targetScene", "unknown"));
        Bundle request = sentToWeChat();
        assertEquals(song, request.getString("_wxmusicobject_musicUrl"));
        assertEquals("Song", request.getString("_wxobject_title"));
        assertEquals("A song", request.getString("_wxobject_description"));
        assertNull(request.getByteArray("_wxobject_thumbdata"));
        // The unknown scene name falls back to WXSceneSession.
        assertEquals(SendMessageToWX.Req.WXSceneSession, request.getInt("_wxapi_sendmessagetowx_req_scene"));
    }

    @Test
    public void shareVideoGoesWithoutAThumbnailFromTheVideo() throws Exception {
        registerWithWeChat();
        String video = fileUrl(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        host.call("share_video_wx", args("videoUrl", video, "videoTitle", "Clip",
                "videoDescription", "A clip", "targetScene", "WXSceneSession"));
        Bundle request = sentToWeChat();
        // The video URL is passed through unchanged.
        assertEquals(video, request.getString("_wxvideoobject_videoUrl"));
        assertEquals("Clip", request.getString("_wxobject_title"));
    }

    @Test
    public void shareWebPageTakesItsThumbnailFromTheUrl() throws Exception {
        registerWithWeChat();
        host.call("share_web_page_wx", args("webPageUrl", "https://example.org/page", "webPageTitle", "Page",
                "webPageDescription", "A page", "thumbnail", fileUrl(png()), "targetScene", "WXSceneSession"));
        Bundle request = sentToWeChat();
        assertEquals("https://example.org/page", request.getString("_wxwebpageobject_webpageUrl"));
        assertEquals("Page", request.getString("_wxobject_title"));
        // A thumbnail URL that points at a PNG gives thumbdata.
        assertNotNull(request.getByteArray("_wxobject_thumbdata"));

        host.call("share_web_page_wx", args("webPageUrl", "https://example.org/page", "webPageTitle", "Page",
                "thumbnail", fileUrl("<html></html>".getBytes()), "targetScene", "WXSceneSession"));
        // HTML at the thumbnail URL still sends the share, only without thumbdata.
        assertNull(sentToWeChat().getByteArray("_wxobject_thumbdata"));
    }

    /** WeChat refuses a mini program without a thumbnail: a page that is no image still gets its answer. */
    @Test
    public void shareMiniProgramAnswersWhetherWeChatTookIt() throws Exception {
        registerWithWeChat();
        // When the page is no image, the call answers false.
        assertEquals(false, host.call("share_mini_program_wx", args("miniProgramWebPageUrl",
                fileUrl("<html></html>".getBytes()), "miniProgramId", "gh_d43f693ca31f")).get());

        FlutterHost.Reply reply = host.call("share_mini_program_wx", args("miniProgramWebPageUrl", fileUrl(png()),
                "miniProgramWebPageTitle", "Mini", "miniProgramWebPageDescription", "A mini program",
                "miniProgramId", "gh_d43f693ca31f", "miniProgramPath", "pages/index"));
        Bundle request = sentToWeChat();
        // The answer, true, is read after the request has started; Reply.get idles the main looper
        // while it waits.
        assertEquals(true, reply.get());
        assertEquals("gh_d43f693ca31f", request.getString("_wxminiprogram_username"));
        assertEquals("pages/index", request.getString("_wxminiprogram_path"));
        assertEquals("Mini", request.getString("_wxobject_title"));
    }

    @Test
    public void weChatsAnswerToAShareReachesDart() throws Exception {
        registerWithWeChat();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        MethodCall toDart = answerFromWeChat(bundleOf(resp), "sendresp", "WXEntryActivity");
        assertEquals("onWxShareResponse", toDart.method);
        // A share answer through WXEntryActivity reaches Dart with its errCode.
        assertEquals(args("errCode", 0), toDart.arguments);
    }

    @Test
    public void aWebPageOpeningTheAppReachesDartWithItsExtInfo() throws Exception {
        registerWithWeChat();
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage(new WXAppExtendObject());
        req.message.messageExt = "from=web";
        Bundle content = new Bundle();
        req.toBundle(content);
        // Sent as sendreq, this goes to onReq, and Dart receives the ext string itself rather than
        // a map.
        MethodCall toDart = answerFromWeChat(content, "sendreq", "WXEntryActivity");
        assertEquals("h5WxLaunchApp", toDart.method);
        assertEquals("from=web", toDart.arguments);
    }
}
