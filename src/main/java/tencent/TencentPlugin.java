/*
 * Bridges the Flutter method channel "tencent_plugin" to the WeChat open SDK and the QQ Tencent
 * SDK. onMethodCall dispatches each call by name: registration, install checks, login, pay and
 * share requests. Some replies go straight back through MethodChannel.Result. Others arrive later
 * as channel events raised by the IUiListener fields, by onActivityResult or by the static
 * BroadcastReceivers, all through the static methodChannel. The channel, context and activity are
 * static and shared with AppContextHolder, which holds the app ids and the WeChat API object.
 * register_wx must run before any WeChat request, and register_qq before the first QQ call creates
 * the Tencent instance.
 */
package tencent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.tencent.connect.UnionInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both channel handler and activity-result listener, so QQ SDK results delivered to
 * onActivityResult reach the same listener objects that the login and share calls passed to the
 * SDK.
 */
public class TencentPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener, FlutterPlugin, ActivityAware {

    /**
     * Method names received from Dart, matched in onMethodCall's switch; a name changed here but
     * not on the Dart side falls through to notImplemented.
     */
    private static final String GET_USER_INFO_QQ = "get_user_info_qq";
    private static final String SHARE_TEXT_QQ = "share_text_qq";
    private static final String SHARE_IMAGE_QQ = "share_image_qq";

    private static final String SHARE_MUSIC_QQ = "share_music_qq";
    private static final String SHARE_WEB_PAGE_QQ = "share_web_page_qq";
    /**
     * JSON keys read from the QQ login response in qqLoginListener.
     */
    private static final String OPENID_KEY = "openid";
    private static final String ACCESS_TOKEN_KEY = "access_token";

    /**
     * Method name that makes qqAuthGetDeviceInfo set the Tencent SDK's static permission flag.
     */
    private static final String QQ_IS_AUTH_GET_DEVICE_INFO = "qq_is_auth_get_device_info";

    private static final String LOG_TAG = "TencentLog";  // 自定义filter tag
    /**
     * 需要保证与 Dart 中的方法名相同，即与 io.flutter.plugin.common.MethodChannel 关联的字符串
     */
    // 微信
    private static final String REGISTER_WX = "register_wx";
    private static final String IS_INSTALLED_WX = "is_installed_wx";
    private static final String AUTHORIZATION_WX = "authorization_wx";
    private static final String SHARE_TEXT_WX = "share_text_wx";
    private static final String SHARE_IMAGE_WX = "share_image_wx";
    private static final String SHARE_MUSIC_WX = "share_music_wx";
    private static final String SHARE_VIDEO_WX = "share_video_wx";
    private static final String SHARE_WEB_PAGE_WX = "share_web_page_wx";
    private static final String SHARE_MINI_PROGRAM_WX = "share_mini_program_wx";
    private static final String PAY_WX = "pay_wx";
    /**
     * 缩略图边长（像素）
     */
    private static final int THUMBNAIL_SIZE = 150;

    /**
     * Instance handed to the registrar in registerWith. onAttachedToEngine uses the engine-created
     * instance instead, so the two paths hold separate wxApi and tencent fields.
     */
    @SuppressLint("StaticFieldLeak")
    private static final TencentPlugin INSTANCE = new TencentPlugin();
    /**
     * Static so the static receivers below can reach Dart; every listener reads it when an event
     * fires, and the registration path that ran last decides its value.
     */
    public static MethodChannel methodChannel;
    /**
     * QQ method names, matched in onMethodCall alongside the WeChat ones.
     */
    private static final String REGISTER_QQ = "register_qq";
    private static final String AUTHORIZATION_QQ = "authorization_QQ";
    private static final String UNIONID_QQ = "unionid_QQ";
    private static final String IS_INSTALLED_QQ = "is_installed_qq";
    private static final String LOGOUT_QQ = "logout_qq";

    /**
     * Set during registration and read by the install checks, registerWx and receiver
     * registration, so those need a registration path to have run first.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * Activity the QQ SDK starts its screens from; replaced on each attach to an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity activity;
    /**
     * Set only by registerWx and used by every WeChat auth, pay and share request, so register_wx
     * must come first.
     */
    private IWXAPI wxApi;
    /**
     * Created lazily on the first QQ call that needs it, from the app id stored by register_qq.
     * The login listener later stores the token and openid on it.
     */
    private Tencent tencent;

    /**
     * Turns a QQ login result into a map sent to Dart as onQQAuthResponse; onError and onCancel
     * below only log, so Dart gets no event for them.
     */
    private final IUiListener qqLoginListener = new DefaultUiListener() {
        @Override
        public void onComplete(Object response) {
            Log.d(LOG_TAG, "QQ---onComplete");
            //登录成功之后获取OpenID，accessToken等信息
            final Map<String, Object> loginResp = new HashMap<>();
            // Defaults keep parsing from throwing on absent keys: a missing ret becomes -1 and
            // missing strings become empty.
            try {
                if (response instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) response;
                    // For example, {"ret":0,"openid":"a","access_token":"b"} yields errCode 0 with
                    // both values, while {"ret":100} or no ret at all yields errCode -1.
                    int ret = !jsonObject.isNull("ret") ? jsonObject.getInt("ret") : -1;
                    if (ret == 0) {
                        final String openId = !jsonObject.isNull(OPENID_KEY) ? jsonObject.getString(OPENID_KEY) : "";
                        final String accessToken = !jsonObject.isNull(ACCESS_TOKEN_KEY) ? jsonObject.getString(ACCESS_TOKEN_KEY) : "";
                        final String expires = !jsonObject.isNull("expires_in") ? jsonObject.getString("expires_in") : "";
                        // Both openid and token must be non-empty for success; expires_in may be
                        // empty and is still passed to setAccessToken.
                        if (!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken)) {
                            loginResp.put("errCode", 0);
                            loginResp.put("openID", openId);
                            loginResp.put("accessToken", accessToken);
                            //设置access_token和openId到Tencent中
                            tencent.setAccessToken(accessToken, expires);
                            tencent.setOpenId(openId);
                        } else {
                            loginResp.put("errCode", -1);
                        }
                        Log.d(LOG_TAG, "");
                    } else {
                        loginResp.put("errCode", -1);
                    }
                }
            } catch (JSONException e) {
                loginResp.put("errCode", -1);
            }
            // Sent in every onComplete case; if the response is not a JSONObject, the map is empty
            // and carries no errCode.
            methodChannel.invokeMethod("onQQAuthResponse", loginResp);

        }

        @Override
        public void onError(UiError uiError) {
            Log.d(LOG_TAG, "QQ---onError" + uiError.errorCode);
            Log.d(LOG_TAG, "QQ---onError" + uiError.errorDetail);
            Log.d(LOG_TAG, "QQ---onError" + uiError.errorMessage);


        }

        @Override
        public void onCancel() {
            Log.d(LOG_TAG, "QQ---onCancel");

        }
    };

    /**
     * Sends the bare unionid string, not a map, to Dart as onQQGetUnionid; a null response or
     * missing key is only logged.
     */
    private final IUiListener unionIdListener = new DefaultUiListener() {
        @Override
        public void onComplete(final Object response) {
            if (response != null) {
                JSONObject jsonObject = (JSONObject) response;
                try {
                    // getString throws JSONException when unionid is absent, and the catch turns
                    // that into a log line with no Dart event.
                    String unionid = jsonObject.getString("unionid");
                    methodChannel.invokeMethod("onQQGetUnionid", unionid);
                } catch (Exception e) {
                    Log.d(LOG_TAG, "QQ---onComplete--no unionid");
                }
            } else {
                Log.d(LOG_TAG, "QQ---onComplete--no unionid");
            }
        }

        @Override
        public void onError(UiError e) {
            Log.d(LOG_TAG, "QQ---onError" + e.errorCode);

        }

        @Override
        public void onCancel() {
            Log.d(LOG_TAG, "QQ---onCancel");

        }
    };
    /**
     * Shared by every QQ and QZone share and by onActivityResult for the share request codes;
     * reports the result to Dart as onQQShareResponse.
     */
    private final IUiListener qqShareListener = new DefaultUiListener() {
        @Override
        public void onCancel() {
            Log.d(LOG_TAG, "qq分享的监听---onCancel");
        }

        @Override
        public void onComplete(Object response) {
            Log.d(LOG_TAG, "qq分享的监听---onComplete---" + response.toString());
            final Map<String, Object> shareResp = new HashMap<>();
            try {
                if (response instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) response;
                    int ret = !jsonObject.isNull("ret") ? jsonObject.getInt("ret") : -1;
                    // Unlike login, ret is passed through unchanged: ret 0 gives errCode 0 and a
                    // missing ret gives -1. A non-JSON response sends an empty map.
                    shareResp.put("errCode", ret);
                }
            } catch (JSONException e) {
                shareResp.put("errCode", -1);
                Log.d(LOG_TAG, "qq分享的监听---" + e.getMessage());
            }
            methodChannel.invokeMethod("onQQShareResponse", shareResp);

        }

        // Share errors and cancels are only logged; Dart receives no onQQShareResponse for them.
        @Override
        public void onError(UiError uiError) {
            Log.d(LOG_TAG, "qq分享的监听---onError" + uiError.errorCode);
            Log.d(LOG_TAG, "qq分享的监听---onError" + uiError.errorDetail);
            Log.d(LOG_TAG, "qq分享的监听---onError" + uiError.errorMessage);
        }
    };

    /**
     * Runs on a new thread because the thumbnail is fetched over the network, which Android
     * forbids on the main thread.
     */
    private void shareVideoWx(final MethodCall call) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(LOG_TAG, "分享视频到微信");
                String videoUrl = call.argument("videoUrl");
                String videoTitle = call.argument("videoTitle");
                String videoDescription = call.argument("videoDescription");
                String targetScene = call.argument("targetScene");
                final WXVideoObject video = new WXVideoObject();
                video.videoUrl = videoUrl;
                final WXMediaMessage msg = new WXMediaMessage(video);
                msg.title = videoTitle;
                msg.description = videoDescription;
                try {
                    // The thumbnail is decoded from the video URL itself. If the stream is not an
                    // image, decodeStream returns null and createScaledBitmap throws; the catch
                    // then lets the message go out without thumbData.
                    Bitmap bm = BitmapFactory.decodeStream(new URL(videoUrl).openStream());
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true);
                    msg.thumbData = ShareUtils.bmpToByteArray(thumbBmp, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final SendMessageToWX.Req req = new SendMessageToWX.Req();
                // Type prefix plus current millis, e.g. "video" at millis 123 gives "video123".
                req.transaction = buildTransaction("video");
                req.message = msg;
                req.scene = ShareUtils.parseScene(targetScene, SendMessageToWX.Req.WXSceneSession);
                wxApi.sendReq(req);
            }
        }).start();
    }

    /**
     * Friend sends a link card through shareToQQ with one imageUrl string; any other targetScene,
     * null included, goes to QZone with an image list.
     */
    private void shareWebPageToQq(final MethodCall call) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String targetScene = call.argument("targetScene");
                String title = call.argument("title");
                String summary = call.argument("summary");
                String networkImageUrl = call.argument("networkImageUrl");
                String targetUrl = call.argument("targetUrl");
                String appName = call.argument("appName");
                final Bundle params = new Bundle();
                // Compared against the literal, so a null targetScene safely picks the QZone
                // branch.
                if ("Friend".equals(targetScene)) {

                    Log.d(LOG_TAG, "分享网页到QQ");
                    params.putInt("req_type", 1);
                    params.putString("title", title);
                    if (!TextUtils.isEmpty(summary)) {
                        params.putString("summary", summary);
                    }
                    if (!TextUtils.isEmpty(networkImageUrl)) {
                        Uri imageUri = Uri.parse(networkImageUrl);
                        if (TextUtils.equals(ContentResolver.SCHEME_FILE, imageUri.getScheme())) {
                            String localImageUrl = imageUri.getPath();
                            params.putString("imageUrl", localImageUrl);
                        } else {
                            params.putString("imageUrl", networkImageUrl);
                        }
                    }
                    params.putString("targetUrl", targetUrl);
                    if (!TextUtils.isEmpty(appName)) {
                        params.putString("appName", appName);
                    }
                    // Same lazy creation as every QQ share, using the app id from register_qq and
                    // the current activity.
                    if (tencent == null) {
                        tencent = Tencent.createInstance(AppContextHolder.getQqAppId(), activity);
                    }
                    tencent.shareToQQ(activity, params, qqShareListener);
                } else {
                    Log.d(LOG_TAG, "分享网页到QZone");
                    params.putInt("req_type", 1);
                    params.putString("title", title);
                    if (!TextUtils.isEmpty(summary)) {
                        params.putString("summary", summary);
                    }
                    // QZone takes a list, which stays empty when no image URL is given; the
                    // imageUrl key is still set.
                    ArrayList<String> imageUrlList = new ArrayList<>();
                    if (!TextUtils.isEmpty(networkImageUrl)) {
                        Uri imageUri = Uri.parse(networkImageUrl);
                        if (TextUtils.equals(ContentResolver.SCHEME_FILE, imageUri.getScheme())) {
                            String localImageUrl = imageUri.getPath();
                            imageUrlList.add(localImageUrl);
                        } else {
                            imageUrlList.add(networkImageUrl);
                        }
                    }
                    params.putStringArrayList("imageUrl", imageUrlList);
                    params.putString("targetUrl", targetUrl);
                    if (tencent == null) {
                        tencent = Tencent.createInstance(AppContextHolder.getQqAppId(), activity);
                    }
                    tencent.shareToQzone(activity, params, qqShareListener);
                }
            }
        }).start();
    }

    /**
     * Runs on a thread because it may download the thumbnail. Thumbnail bytes from Dart take
     * precedence over the thumbnail URL.
     */
    private void shareWebPageToWx(final MethodCall call) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(LOG_TAG, "分享网页到微信");
                String webPageUrl = call.argument("webPageUrl");
                String webPageTitle = call.argument("webPageTitle");
                String webPageDescription = call.argument("webPageDescription");
                String targetScene = call.argument("targetScene");
                String thumbnail = call.argument("thumbnail");
                byte[] imageData = call.argument("imageData");
                final WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = webPageUrl;
                final WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = webPageTitle;
                msg.description = webPageDescription;
                try {
                    if (imageData == null) {
                        // Only reached when no bytes were given; a null or bad thumbnail URL
                        // throws into the catch, and the page is then shared without thumbData.
                        Bitmap bm = BitmapFactory.decodeStream(new URL(thumbnail).openStream());
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true);
                        msg.thumbData = ShareUtils.bmpToByteArray(thumbBmp, true);
                    } else {
                        // Bytes from Dart are used as is, without scaling to THUMBNAIL_SIZE.
                        msg.thumbData = imageData;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = ShareUtils.parseScene(targetScene, SendMessageToWX.Req.WXSceneSession);
                wxApi.sendReq(req);
            }
        }).start();
    }

    /**
     * Looks up the QQ package by name; NameNotFoundException means it is not installed, and false
     * is returned.
     */
    private boolean isQqInstalled() {
        PackageManager pm = appContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo("com.tencent.mobileqq",
                    PackageManager.GET_SIGNATURES);
            Log.d(LOG_TAG, "是否安装了QQ---" + (packageInfo != null));
            return (packageInfo != null);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * transaction字段用于唯一标识一个请求
     */
    private String buildTransaction(final String type) {
        // For example, "img" at millis 123 gives "img123" and a null type gives "123"; two
        // requests of one type in the same millisecond share a string.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Registered by registerWx for WeChat's refresh broadcast. It re-registers the stored app id
     * with the stored API object and does nothing until one has been stored.
     */
    public static BroadcastReceiver appRegisterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppContextHolder.getWxApi() != null) {
                AppContextHolder.getWxApi().registerApp(AppContextHolder.getWxAppId());
            }
        }
    };
    /**
     * Forwards the code extra in a map as onWxAuthResponse; code is null if the broadcast lacks
     * it.
     */
    public static BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra("code");
            Map<String, Object> params = new HashMap<>();
            params.put("code", code);
            methodChannel.invokeMethod("onWxAuthResponse", params);
        }
    };
    /**
     * errCode defaults to -1 when the extra is missing.
     */
    public static BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int errCode = intent.getIntExtra("errCode", -1);
            Map<String, Object> params = new HashMap<>();
            params.put("errCode", errCode);
            methodChannel.invokeMethod("onWxShareResponse", params);
        }
    };
    /**
     * errCode defaults to -3 here when absent, not -1 as in shareReceiver. All four fields go to
     * Dart as onWxPayResponse, and the string fields may be null.
     */
    public static BroadcastReceiver payReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int errCode = intent.getIntExtra("errCode", -3);
            String errStr = intent.getStringExtra("errStr");
            String transaction = intent.getStringExtra("transaction");
            String openId = intent.getStringExtra("openId");
            Log.d(LOG_TAG, "支付返回的结果---errCode:" + errCode);
            Log.d(LOG_TAG, "支付返回的结果---errStr:" + errStr);
            Log.d(LOG_TAG, "支付返回的结果---transaction:" + transaction);
            Log.d(LOG_TAG, "支付返回的结果---openId:" + openId);
            Map<String, Object> params = new HashMap<>();
            params.put("errCode", errCode);
            params.put("errStr", errStr);
            params.put("transaction", transaction);
            params.put("openId", openId);
            methodChannel.invokeMethod("onWxPayResponse", params);
        }
    };
    /**
     * Sends the EXTINFO string itself, not a map, as h5WxLaunchApp.
     */
    public static BroadcastReceiver jumpAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extInfo = intent.getStringExtra("EXTINFO");
            Log.d(LOG_TAG, "跳转app---extInfo:" + extInfo);
            methodChannel.invokeMethod("h5WxLaunchApp", extInfo);
        }
    };
    /**
     * Kept so onDetachedFromActivity can remove this listener from the same binding it was added
     * to.
     */
    private ActivityPluginBinding activityBinding;

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // Registrar-based path: unlike onAttachedToEngine, it takes the activity straight from the
        // registrar and registers the static INSTANCE as both result listener and call handler.
        Log.d(LOG_TAG, "registerWith");
        methodChannel = new MethodChannel(registrar.messenger(), "tencent_plugin");
        appContext = registrar.context();
        activity = registrar.activity();
        // Each action string must match the broadcast that carries that result. The channel is
        // created first because the receivers send through it as soon as a broadcast arrives.
        registerAppReceiver(payReceiver, "com.info_valley.plugin.tencent_plugin.wxapi.WXPayEntryActivity");
        registerAppReceiver(authReceiver, "com.info_valley.plugin.tencent_plugin.wxapi.WXEntryActivity.Authorization");
        registerAppReceiver(shareReceiver, "com.info_valley.plugin.tencent_plugin.wxapi.WXEntryActivity.Shared");
        registerAppReceiver(jumpAppReceiver, "com.info_valley.plugin.tencent_plugin.wxapi.WXEntryActivity.JUMPAPPMESSAGE");
        registrar.addActivityResultListener(INSTANCE);
        methodChannel.setMethodCallHandler(INSTANCE);
    }

    private static void registerAppReceiver(BroadcastReceiver receiver, String action) {
        // From TIRAMISU on, an export flag is passed; RECEIVER_NOT_EXPORTED means only broadcasts
        // from inside this app reach these receivers.
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
    }

    /**
     * Replies true once the QQ login screen is started, not when login ends; the outcome reaches
     * Dart later as onQQAuthResponse through qqLoginListener. Replies false without starting login
     * when QQ is not installed.
     */
    private void authorizeByQq(MethodCall call, final MethodChannel.Result result) {
        Log.d(LOG_TAG, "QQ授权---authorizationByQQ");
        // Created even when QQ turns out not to be installed below.
        if (tencent == null) {
            tencent = Tencent.createInstance(AppContextHolder.getQqAppId(), activity);
        }
        String scope = call.argument("scope");
        boolean canOpen = false;
        if (isQqInstalled()) {
            canOpen = true;
            // The returned code is only logged; the reply to Dart depends solely on the install
            // check.
            final int code = tencent.login(activity, scope, qqLoginListener);
            Log.d(LOG_TAG, "QQ授权的结果---" + code);
        }
        result.success(canOpen);
    }

    /**
     * Replies at once with sendReq's boolean, i.e. whether the request was handed to WeChat; the
     * auth code itself is not part of this reply.
     */
    private void authorizeByWx(MethodCall call, MethodChannel.Result result) {
        Log.d(LOG_TAG, "通过微信授权");
        String scope = call.argument("scope");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = scope;
        req.state = "wx_sdk_sample_org";
        result.success(wxApi.sendReq(req));
    }

    /**
     * Replies with whether QQ is installed, not whether a lookup started. The lookup runs only
     * when a session from an earlier QQ login is valid, and its result goes through
     * unionIdListener.
     */
    private void getUnionIdFromQq(MethodChannel.Result result) {
        boolean isQqInstalled = isQqInstalled();
        if (isQqInstalled) {
            if (tencent != null && tencent.isSessionValid()) {
                UnionInfo unionInfo = new UnionInfo(appContext, tencent.getQQToken());
                unionInfo.getUnionId(unionIdListener);
            } else {
                Log.d(LOG_TAG, "QQ---onError - please login frist");
            }
        }
        result.success(isQqInstalled);
    }

    private void getUserInfoQq() {
        // Only writes a log line on Android, under a tag different from LOG_TAG.
        Log.d("tencentlog", "getUserInfoQQ---android not api");
    }

    /**
     * Replies directly with the package check; the call's arguments are not read.
     */
    private void replyQqInstalled(MethodCall call, MethodChannel.Result result) {
        result.success(isQqInstalled());
    }

    /**
     * Same package lookup as isQqInstalled but for WeChat. packageInfo stays null after
     * NameNotFoundException, so the reply is false.
     */
    private void isWxInstalled(final MethodChannel.Result result) {
        PackageManager pm = appContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo("com.tencent.mm",
                    PackageManager.GET_SIGNATURES);
            Log.d(LOG_TAG, "是否安装了WX" + (packageInfo != null));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        result.success(packageInfo != null);
    }

    /**
     * Replies true whether or not a Tencent instance existed to log out.
     */
    private void logoutQq(final MethodChannel.Result result) {
        if (tencent != null) {
            tencent.logout(appContext);
        }
        result.success(true);
    }

    /**
     * Copies each order field unchanged from the lowercase Dart key, e.g. prepayid to prepayId and
     * package to packageValue; a missing key leaves that field null.
     */
    private void payWithWx(MethodCall call) {
        String appId = call.argument("appid");
        String partnerId = call.argument("partnerid");
        String prepayId = call.argument("prepayid");
        String nonceStr = call.argument("noncestr");
        String timeStamp = call.argument("timestamp");
        String packageValue = call.argument("package");
        String sign = call.argument("sign");
        Log.d(LOG_TAG, "payWX---appId---" + appId);
        Log.d(LOG_TAG, "payWX---partnerId---" + partnerId);
        Log.d(LOG_TAG, "payWX---prepayId---" + prepayId);
        Log.d(LOG_TAG, "payWX---nonceStr---" + nonceStr);
        Log.d(LOG_TAG, "payWX---timeStamp---" + timeStamp);
        Log.d(LOG_TAG, "payWX---sign---" + sign);
        Log.d(LOG_TAG, "payWX---packageValue---" + packageValue);
        PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.packageValue = packageValue;
        request.sign = sign;
        request.extData = "app data"; // optional
        wxApi.sendReq(request);
    }

    /**
     * Sets the Tencent SDK's static permission flag to true whatever the arguments, and replies
     * true; being static, the flag covers instances created later too.
     */
    private void qqAuthGetDeviceInfo(MethodCall call, final MethodChannel.Result result) {
        Log.d(LOG_TAG, "QQ授权true---qqAuthGetDeviceInfo");
        Tencent.setIsPermissionGranted(true);
        result.success(true);
    }

    /**
     * Only stores the QQ app id. The Tencent instance is built from it later, so calling this
     * after a QQ call has created the instance leaves that instance's id unchanged.
     */
    private void registerQq(MethodCall call, final MethodChannel.Result result) {
        Log.d(LOG_TAG, "QQ注册---registerQQ");
        String appId = call.argument("appId");
        Log.d(LOG_TAG, "QQ注册---registerQQ == " + appId);
        AppContextHolder.setQqAppId(appId);
        result.success(true);
    }

    /**
     * Creates the WeChat API object, registers the app id and stores both in AppContextHolder so
     * the static appRegisterReceiver can re-register later; replies with registerApp's result.
     */
    private void registerWx(MethodCall call, final MethodChannel.Result result) {
        String appId = call.argument("appid");
        AppContextHolder.setWxAppId(appId);
        wxApi = WXAPIFactory.createWXAPI(appContext, appId);
        boolean registered = wxApi.registerApp(appId);
        AppContextHolder.setWxApi(wxApi);
        // Registered as exported on TIRAMISU and later, unlike the plugin's own receivers, so this
        // broadcast can arrive from another app.
        IntentFilter refreshFilter = new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(appRegisterReceiver, refreshFilter, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(appRegisterReceiver, refreshFilter);
        }
        result.success(registered);
    }

    /**
     * Shares a local image to QQ. Bytes from Dart are first written as a PNG to external storage;
     * otherwise imageUri is taken as an existing file path.
     */
    private void shareImageToQq(final MethodCall call) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String targetScene = call.argument("targetScene");
                String imageUri = call.argument("imageUri");
                String appName = call.argument("appName");
                byte[] imageData = call.argument("imageData");
                Log.d(LOG_TAG, "分享纯图片到QQ");
                String path;
                File targetFile;
                if (imageData != null) {
                    // The file is named from the current millis, e.g. 123.png under the external
                    // storage root.
                    path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + System.currentTimeMillis() + ".png";
                    Log.d(LOG_TAG, "r分享纯图片到QQ---picture path-" + path);
                    targetFile = new File(path);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                        // PNG is lossless, so the quality value 90 has no effect on the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A write failure ends the share here, with nothing sent to QQ or Dart.
                        return;
                    }
                } else {
                    path = imageUri;
                    targetFile = new File(path);
                }
                // Files at or above this byte size are dropped with only a log line, and Dart gets
                // no event.
                if (targetFile.length() >= 5242880L) {
                    Log.d(LOG_TAG, "doShareImageToQQ is error picture size over 100MB");
                    return;
                }
                final Bundle params = new Bundle();
                params.putString("imageLocalUrl", path);
                params.putString("appName", appName);
                params.putInt("req_type", 5);
                // Any scene other than Friend adds cflag 1 to the request.
                if (!"Friend".equals(targetScene)) {
                    params.putInt("cflag", 1);
                }
                if (tencent == null) {
                    tencent = Tencent.createInstance(AppContextHolder.getQqAppId(), activity);
                }
                tencent.shareToQQ(activity, params, qqShareListener);
            }
        }).start();
    }

    /**
     * Bytes from Dart take precedence over downloading imageUrl. The full bitmap goes into the
     * image object and a scaled copy becomes the thumbnail.
     */
    private void shareImageToWx(final MethodCall call) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(LOG_TAG, "分享图片到微信");
                String imageUrl = call.argument("imageUrl");
                String targetScene = call.argument("targetScene");
                byte[] imageData = call.argument("imageData");
                final WXMediaMessage message = new WXMediaMessage();
                try {
                    Bitmap bitmap;
                    if (imageData != null) {
                        bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    } else {
                        bitmap = BitmapFactory.decodeStream(new URL(imageUrl).openStream());
                    }
                    final WXImageObject imageObject = new WXImageObject(bitmap);
                    // Both sides are set to THUMBNAIL_SIZE, so the image is stretched to a square,
                    // e.g. 1200x800 becomes 150x150.
                    Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true);
                    message.mediaObject = imageObject;
                    bitmap.recycle();
                    message.thumbData = ShareUtils.bmpToByteArray(thumbnail, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("img");
                req.message = message;
                req.scene = ShareUtils.parseScene(targetScene, SendMessageToWX.Req.WXSceneSession);
                wxApi.sendReq(req);
            }
        }).start();
    }

    /**
     * The only share method that replies to Dart. sendReq's result is posted to the main looper
     * because a Flutter Result must be answered on the platform thread.
     */
    private void shareMiniProgramToWx(final MethodCall call, final MethodChannel.Result result) {
        new Thread(new Runnable() {
            /**
             * 小程序消息构造
             */
            @Override
            public void run() {

                Log.d(LOG_TAG, "分享小程序到微信");
                String miniProgramWebPageUrl = call.argument("miniProgramWebPageUrl");
                String miniProgramWebPageTitle = call.argument("miniProgramWebPageTitle");
                String miniProgramWebPageDescription = call.argument("miniProgramWebPageDescription");
                String miniProgramId = call.argument("miniProgramId");
                String miniProgramPath = call.argument("miniProgramPath");
                final WXMiniProgramObject miniProgramObject = new WXMiniProgramObject();
                miniProgramObject.webpageUrl = miniProgramWebPageUrl;
                miniProgramObject.miniprogramType = 0; // 正式版:0；测试版:1；体验版:2
                miniProgramObject.userName = miniProgramId; // 小程序的原始ID
                miniProgramObject.path = miniProgramPath; // 小程序页面路径
                final WXMediaMessage msg = new WXMediaMessage(miniProgramObject);
                msg.title = miniProgramWebPageTitle;
                msg.description = miniProgramWebPageDescription;
                try {
                    // The thumbnail is decoded from the web page URL; any failure is caught and
                    // the message is sent without thumbData.
                    Bitmap bm = BitmapFactory.decodeStream(new URL(miniProgramWebPageUrl).openStream());
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true);
                    msg.thumbData = ShareUtils.bmpToByteArray(thumbBmp, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("miniProgram");
                req.message = msg;
                // The scene is fixed to a chat session; targetScene is not read by this method.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                final boolean reqResult = wxApi.sendReq(req);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        result.success(reqResult);
                    }
                });
            }
        }).start();
    }

    private void shareMusicToQq(final MethodCall call) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String targetScene = call.argument("targetScene");
                String title = call.argument("title");
                String summary = call.argument("summary");
                String imageUri = call.argument("imageUri");
                String targetUrl = call.argument("targetUrl");
                String musicUrl = call.argument("musicUrl");
                String appName = call.argument("appName");
                // Returns with nothing sent to QQ and no event to Dart.
                if (!"Friend".equals(targetScene)) {
                    // 仅支持分享给QQ好友
                    return;
                } else {
                    Log.d(LOG_TAG, "分享音乐到QQ");
                    // 分享音乐
                    final Bundle params = new Bundle();
                    params.putInt("req_type", 2);
                    params.putString("title", title);
                    params.putString("summary", summary);
                    params.putString("targetUrl", targetUrl);
                    params.putString("imageUrl", imageUri);
                    params.putString("audio_url", musicUrl);
                    params.putString("appName", appName);
                    // cflag 1 is set unconditionally here, unlike shareImageToQq, where it depends
                    // on the scene.
                    params.putInt("cflag", 1);
                    if (tencent == null) {
                        tencent = Tencent.createInstance(AppContextHolder.getQqAppId(), activity);
                    }
                    tencent.shareToQQ(activity, params, qqShareListener);
                }
            }
        }).start();
    }

    /**
     * As with video, the thumbnail is decoded from the media URL itself; if that fails, the
     * message goes out without thumbData.
     */
    private void shareMusicToWx(final MethodCall call) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(LOG_TAG, "分享音乐到微信");
                String musicUrl = call.argument("musicUrl");
                String musicTitle = call.argument("musicTitle");
                String musicDescription = call.argument("musicDescription");
                String targetScene = call.argument("targetScene");
                final WXMusicObject music = new WXMusicObject();
                music.musicUrl = musicUrl;
                final WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = music;
                msg.title = musicTitle;
                msg.description = musicDescription;
                try {
                    Bitmap bm = BitmapFactory.decodeStream(new URL(musicUrl).openStream());
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true);
                    msg.thumbData = ShareUtils.bmpToByteArray(thumbBmp, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("music");
                req.message = msg;
                req.scene = ShareUtils.parseScene(targetScene, SendMessageToWX.Req.WXSceneSession);
                wxApi.sendReq(req);
            }
        }).start();
    }

    /**
     * Both branches share a link card with title, summary and targetUrl. Friend uses only the
     * first image of the list, while QZone takes the whole list.
     */
    private void shareTextToQq(final MethodCall call) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String targetScene = call.argument("targetScene");
                String title = call.argument("title");
                String summary = call.argument("summary");
                String targetUrl = call.argument("targetUrl");
                // Arrives from Dart as a list here, unlike shareImageToQq, where imageUri is a
                // single path string.
                final ArrayList<String> imageUri = call.argument("imageUri");
                String appName = call.argument("appName");
                final Bundle params = new Bundle();
                if ("Friend".equals(targetScene)) {
                    Log.d(LOG_TAG, "分享给QQ好友");
                    params.putInt("req_type", 1);
                    params.putString("title", title);
                    params.putString("summary", summary);
                    params.putString("targetUrl", targetUrl);
                    if (imageUri != null && !imageUri.isEmpty()) {
                        params.putString("imageUrl", imageUri.get(0));
                    }
                    params.putString("appName", appName);
                    params.putInt("cflag", 1);
                    if (tencent == null) {
                        tencent = Tencent.createInstance(AppContextHolder.getQqAppId(), activity);
                    }
                    tencent.shareToQQ(activity, params, qqShareListener);
                } else {
                    Log.d(LOG_TAG, "分享到QQ空间");
                    params.putInt("req_type", 0);
                    //分享标题
                    params.putString("title", title);
                    params.putString("summary", summary);
                    params.putString("targetUrl", targetUrl);
                    // The list is passed even when null, unlike the Friend branch, which checks it
                    // first.
                    params.putStringArrayList("imageUrl", imageUri);
                    if (tencent == null) {
                        tencent = Tencent.createInstance(AppContextHolder.getQqAppId(), activity);
                    }
                    tencent.shareToQzone(activity, params, qqShareListener);
                }
            }
        }).start();
    }

    /**
     * The same text fills both the text object and the message description.
     */
    private void shareTextToWx(final MethodCall call) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(LOG_TAG, "分享文本到微信好友");
                String text = call.argument("text");
                String targetScene = call.argument("targetScene");
                final WXTextObject textObject = new WXTextObject();
                textObject.text = text;
                final WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = textObject;
                msg.description = text;
                final SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("text");
                req.message = msg;
                req.scene = ShareUtils.parseScene(targetScene, SendMessageToWX.Req.WXSceneSession);
                wxApi.sendReq(req);
            }
        }).start();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes QQ SDK results: 11101 goes to the login listener and 10103 or 10104 to the share
        // listener, returning the SDK's handled flag. The other logged codes and unknown ones
        // return false, so other listeners may take them.
        Log.d(LOG_TAG, "onActivityResult---" + resultCode);
        switch (requestCode) {
            case 10100:
                Log.d(LOG_TAG, "REQUEST_API");
                break;
            case 11101:
                Log.d(LOG_TAG, "REQUEST_LOGIN");
                return Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
            case 10103:
            case 10104:
                Log.d(LOG_TAG, "REQUEST_QQ_SHARE---REQUEST_QZONE_SHARE");
                return Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
            case 10105:
                Log.d(LOG_TAG, "REQUEST_QQ_FAVORITES");
                break;
            case 10106:
                Log.d(LOG_TAG, "REQUEST_SEND_TO_MY_COMPUTER");
                break;
            case 10107:
                Log.d(LOG_TAG, "REQUEST_SHARE_TO_TROOP_BAR");
                break;
            default:
                Log.d(LOG_TAG, "default");
        }


        return false;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // The activity and result listener are set here, not in onAttachedToEngine, because both
        // need an activity binding.
        Log.d(LOG_TAG, "onAttachedToActivity");
        activity = binding.getActivity();
        activityBinding = binding;
        binding.addActivityResultListener(this);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Sets up the channel, application context and the four plugin receivers; the activity
        // comes later through onAttachedToActivity.
        Log.d(LOG_TAG, "onAttachedToEngine");
        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "tencent_plugin");
        appContext = binding.getApplicationContext();
        registerAppReceiver(payReceiver, "com.info_valley.plugin.tencent_plugin.wxapi.WXPayEntryActivity");
        registerAppReceiver(authReceiver, "com.info_valley.plugin.tencent_plugin.wxapi.WXEntryActivity.Authorization");
        registerAppReceiver(shareReceiver, "com.info_valley.plugin.tencent_plugin.wxapi.WXEntryActivity.Shared");
        registerAppReceiver(jumpAppReceiver, "com.info_valley.plugin.tencent_plugin.wxapi.WXEntryActivity.JUMPAPPMESSAGE");
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromActivity() {
        Log.d(LOG_TAG, "onDetachedFromActivity");
        // Removes the listener from the stored binding; the static activity keeps its last value.
        activityBinding.removeActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        Log.d(LOG_TAG, "onDetachedFromActivityForConfigChanges");
        // Treated as a full detach; onReattachedToActivityForConfigChanges adds the listener
        // again.
        onDetachedFromActivity();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        Log.d(LOG_TAG, "onDetachedFromEngine");
        // Unregisters the four receivers that onAttachedToEngine registered.
        appContext.unregisterReceiver(payReceiver);
        appContext.unregisterReceiver(authReceiver);
        appContext.unregisterReceiver(shareReceiver);
        appContext.unregisterReceiver(jumpAppReceiver);
    }

    @Override
    public void onMethodCall(MethodCall call, @NonNull MethodChannel.Result result) {
        // Dispatches on the method name, and any name not listed gets notImplemented;
        // getPlatformVersion replies "Android " plus the release string.
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;
            case REGISTER_WX:
                registerWx(call, result);
                break;
            case AUTHORIZATION_WX:
                authorizeByWx(call, result);
                break;
            case IS_INSTALLED_WX:
                isWxInstalled(result);
                break;
            case PAY_WX:
                payWithWx(call);
                break;
            case SHARE_TEXT_WX:
                shareTextToWx(call);
                break;
            case SHARE_IMAGE_WX:
                shareImageToWx(call);
                break;
            case SHARE_MUSIC_WX:
                shareMusicToWx(call);
                break;
            case SHARE_VIDEO_WX:
                shareVideoWx(call);
                break;
            case SHARE_WEB_PAGE_WX:
                shareWebPageToWx(call);
                break;
            case SHARE_MINI_PROGRAM_WX:
                shareMiniProgramToWx(call, result);
                break;
            case IS_INSTALLED_QQ:
                replyQqInstalled(call, result);
                break;
            case REGISTER_QQ:
                registerQq(call, result);
                break;
            case AUTHORIZATION_QQ:
                authorizeByQq(call, result);
                break;
            case UNIONID_QQ:
                getUnionIdFromQq(result);
                break;
            case LOGOUT_QQ:
                logoutQq(result);
                break;
            case QQ_IS_AUTH_GET_DEVICE_INFO:
                qqAuthGetDeviceInfo(call, result);
                break;
            case SHARE_TEXT_QQ:
                shareTextToQq(call);
                break;
            case SHARE_IMAGE_QQ:
                shareImageToQq(call);
                break;

            case SHARE_MUSIC_QQ:
                shareMusicToQq(call);
                break;
            case SHARE_WEB_PAGE_QQ:
                shareWebPageToQq(call);
                break;
            case GET_USER_INFO_QQ:
                getUserInfoQq();
                break;
            default:
                result.notImplemented();
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        Log.d(LOG_TAG, "onReattachedToActivityForConfigChanges");
        // Reattaching runs the normal attach, taking the new activity and adding the result
        // listener again.
        onAttachedToActivity(binding);
    }
}
