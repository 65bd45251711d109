/*
 * Two helpers for WeChat shares: one compresses a bitmap to JPEG bytes, and one maps a scene name
 * sent from Dart to the SDK's scene constant.
 */
package tencent;

import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.ByteArrayOutputStream;

public class ShareUtils {

    /**
     * 压缩位图为字节数组（缩略图），needRecycle 为 true 时回收位图
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Compression comes before the optional recycle, since a recycled bitmap can no longer be
        // compressed; the bitmap passed in must not already be recycled.
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * Dart 传来的场景名：WXSceneSession（会话）、WXSceneTimeline（朋友圈）、WXSceneFavorite（收藏），其他取默认值
     */
    public static int parseScene(String targetScene, int defaultScene) {
        // Names must match exactly and case-sensitively; null or any other string, for example
        // "unknown", returns defaultScene.
        if ("WXSceneSession".equals(targetScene)) {
            return SendMessageToWX.Req.WXSceneSession;
        } else if ("WXSceneTimeline".equals(targetScene)) {
            return SendMessageToWX.Req.WXSceneTimeline;
        } else if ("WXSceneFavorite".equals(targetScene)) {
            return SendMessageToWX.Req.WXSceneFavorite;
        }
        return defaultScene;
    }
}
