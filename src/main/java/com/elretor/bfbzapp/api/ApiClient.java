/*
 * Static helpers for every server call: each builds afinal AjaxParams, POSTs them to LOGIN_URL or
 * to a handler under BASE_URL, and decodes the response text with Gson into the class the caller
 * passes. request reports the result through ResultCallback. requestAndCache reports through
 * ExtraCallback, passes idList back as the extra, and can save the raw response in ConfigPrefs.
 * Both check connectivity before sending. The AppService.ashx calls all send one "content" field
 * holding JSON, so the payload, not the URL, tells them apart. The MessageService.ashx calls
 * select the operation with a "type" field instead.
 */
package com.elretor.bfbzapp.api;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elretor.bfbzapp.AppApplication;
import com.elretor.bfbzapp.entities.ADInfo;
import com.elretor.bfbzapp.entities.AdReleaseFinishDown;
import com.elretor.bfbzapp.entities.AgainIssueAD;
import com.elretor.bfbzapp.entities.CommonEntity;
import com.elretor.bfbzapp.entities.ConsumeRecord;
import com.elretor.bfbzapp.entities.ConsumeRecordDetails;
import com.elretor.bfbzapp.entities.DownloadBase;
import com.elretor.bfbzapp.entities.HomeInfo;
import com.elretor.bfbzapp.entities.LeaveNote;
import com.elretor.bfbzapp.entities.LoginEntity;
import com.elretor.bfbzapp.entities.MessageEntity;
import com.elretor.bfbzapp.entities.SelectProduct;
import com.elretor.bfbzapp.entities.SelectProductcLassify;
import com.elretor.bfbzapp.entities.SelectWebSite;
import com.elretor.bfbzapp.entities.UPloadBase;
import com.elretor.bfbzapp.entities.UploadBitmap;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.elretor.bfbzapp.share.NetworkUtils;

import java.io.ByteArrayInputStream;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class ApiClient {
    // A run or a test points these at another server with -Dapi.base.url / -Dapi.login.url.
    private static final String BASE_URL = System.getProperty("api.base.url", "http://service.example/webservice/");
    private static final String LOGIN_URL = System.getProperty("api.login.url", "https://login.example/login/index");

    /**
     * requestCode is handed back unchanged, so one listener can tell apart several requests it
     * started.
     */
    public static interface ResultCallback<T> {
        public void onSuccess(int requestCode, T obj);

        public void onFailure(int requestCode);
    }

    /**
     * extra carries the idList given to requestAndCache, so delete and mark-read callers learn
     * which ids a result belongs to; getMessages passes null.
     */
    public interface ExtraCallback<T> {
        public void onSuccess(int requestCode, T obj, String extra);

        public void onFailure(int requestCode, String extra);
    }

    private static <T> void request(String url, AjaxParams params,
                                    final ResultCallback<T> callback, final int requestCode,
                                    final Class<T> clz) {


        // The check runs on the calling thread, so when offline a toast is shown and onFailure
        // fires before request returns, without any network call.
        if (!NetworkUtils.isNetworkAvailable(AppApplication.getAppContext())) {

            Toast.makeText(AppApplication.getAppContext(), "网络未连接!",
                    Toast.LENGTH_SHORT).show();
            if (callback != null) {
                callback.onFailure(requestCode);
            }
        } else {
            FinalHttp fh = new FinalHttp();
            fh.post(url, params, new AjaxCallBack<String>() {

                @Override
                public void onSuccess(String t) {

                    try {
                        Gson gson = new Gson();
                        // Gson returns null for an empty body; that case goes to the failure
                        // branch instead of being reported as success.
                        T result = gson.fromJson(t, clz);

                        if (callback != null && result != null) {
                            callback.onSuccess(requestCode, result);
                        } else {
                            callback.onFailure(requestCode);
                        }
                    } catch (Exception ex) {

                        ex.printStackTrace();
                        if (callback != null) {
                            callback.onFailure(requestCode);
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {

                    if (callback != null) {
                        callback.onFailure(requestCode);
                    }
                }
            });
        }
    }

    //key不为空且idList为空时，先缓存返回的原始数据，再解析
    private static <T> void requestAndCache(String url, AjaxParams params,
                                            final ExtraCallback<T> callback, final int requestCode,
                                            final Class<T> clz, final String key, final String idList) {

        // Unlike request, no toast is shown when offline; the failure still carries idList so the
        // caller can act on those ids.
        if (!NetworkUtils.isNetworkAvailable(AppApplication.getAppContext())) {

            if (callback != null) {
                callback.onFailure(requestCode, idList);
            }
        } else {
            FinalHttp fh = new FinalHttp();
            fh.post(url, params, new AjaxCallBack<String>() {

                @Override
                public void onSuccess(String t) {
                    // The raw text is cached only for a non-empty key with no idList, and before
                    // parsing, so a body Gson rejects still replaces the old cached value.
                    // Example: getMessagesCached with key "k" stores the page, while
                    // deleteMessages passes ids, so it never writes the cache even with a key.
                    if (!TextUtils.isEmpty(key) && TextUtils.isEmpty(idList)) {
                        ConfigPrefs.putString(key, t);
                    }
                    try {
                        Gson gson = new Gson();
                        // There is no null check here, so an empty body reaches onSuccess with a
                        // null result; request treats the same case as a failure.
                        T result = gson.fromJson(t, clz);
                        if (callback != null) {
                            callback.onSuccess(requestCode, result, idList);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onFailure(requestCode, idList);
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {

                    if (callback != null) {
                        callback.onFailure(requestCode, idList);
                    }
                }
            });
        }
    }

    /**
     * 登陆
     */

    public static void login(String name, String pwd,
                             final ResultCallback<LoginEntity> callback,
                             final int requestCode, final Class<LoginEntity> clz) {

        // Login is the only call sent to LOGIN_URL; the credentials go as plain form fields name
        // and pwd.
        AjaxParams params = new AjaxParams();
        params.put("name", name);
        params.put("pwd", pwd);
        request(LOGIN_URL, params, callback,
                requestCode, clz);
    }

    /**
     * 获取消息，每页15条
     *
     * @param userId 用户id
     * @param index  索引
     */
    public static void getMessages(String userId, int index,
                                   final ExtraCallback<MessageEntity> callback, final int requestCode, final Class<MessageEntity> clazz) {
        // Same request with no cache key, so the response is never stored.
        getMessagesCached(userId, index, callback, requestCode, clazz, null);
    }

    public static void getMessagesCached(String userId, int index,
                                         final ExtraCallback<MessageEntity> callback, final int requestCode,
                                         final Class<MessageEntity> clazz, final String cacheKey) {
        AjaxParams params = new AjaxParams();
        params.put("type", "1");
        params.put("userid", userId);
        params.put("state", "-1");
        // The page index is sent as text, and the page size is fixed at 15 rows.
        params.put("Index", "" + index);
        params.put("rows", "15");
        requestAndCache(BASE_URL + "MessageService.ashx", params, callback,
                requestCode, clazz, cacheKey, null);
    }

    /**
     * 根据消息ID删除消息
     *
     * @param userId 用户id
     * @param ids    要删除的消息标识
     */
    public static void deleteMessages(String userId, String ids,
                                      final ExtraCallback<CommonEntity> callback, final int requestCode,
                                      final Class<CommonEntity> clz, final String cacheKey) {
        AjaxParams params = new AjaxParams();
        params.put("type", "3");
        params.put("userid", userId);
        params.put("ids", ids);
        // ids is passed as idList, so this response is never cached, and the same ids come back as
        // the extra on success or failure.
        requestAndCache(BASE_URL + "MessageService.ashx", params, callback,
                requestCode, clz, cacheKey, ids);
    }

    /**
     * 根据消息ID修改消息状态
     *
     * @param userId 用户id
     * @param ids    要修改的消息标识
     */
    public static void markMessagesRead(String userId, String ids,
                                        final ExtraCallback<CommonEntity> callback, final int requestCode,
                                        final Class<CommonEntity> clz, final String cacheKey) {
        AjaxParams params = new AjaxParams();
        params.put("type", "2");
        params.put("userid", userId);
        params.put("ids", ids);
        params.put("state", "1");

        // Same endpoint as deleteMessages; only type 2 and the extra state field differ. ids again
        // becomes the callback extra.
        requestAndCache(BASE_URL + "MessageService.ashx", params, callback,
                requestCode, clz, cacheKey, ids);
    }

    /**
     * 获取留言
     *
     * @param userId 用户id
     */
    public static void getLeaveNotes(String userId,
                                     final ResultCallback<LeaveNote> callback, final int requestCode,
                                     final Class<LeaveNote> clz) {
        AjaxParams params = new AjaxParams();
        params.put("type", "4");
        params.put("userid", userId);
        // Uses request, not requestAndCache, so no caching happens and the offline toast is shown.
        request(BASE_URL + "MessageService.ashx", params, callback,
                requestCode, clz);
    }


    /**
     * 需要上传的图片
     */

    public static void uploadBitmap(final Bitmap bitmap, int code,
            final Class<UploadBitmap> clazz, final ResultCallback<UploadBitmap> callback, UPloadBase uPloadBase) {
        // The bitmap is converted by NetworkUtils.bitmapToBytes and sent as the stream field
        // "headimg", next to the JSON "content".
        byte[] bmpBytes = NetworkUtils.bitmapToBytes(bitmap);
        AjaxParams params = new AjaxParams();
        params.put("content", toJson(uPloadBase));
        params.put("headimg", new ByteArrayInputStream(bmpBytes));
        request(BASE_URL + "AppService.ashx", params, callback, code,
                clazz);
    }

    /**
     * 下载数据上传
     */

    public static void postDownloadInfo(final int code, final Class<DownloadBase> clazz
            , final ResultCallback<DownloadBase> callback, UPloadBase uPloadBase) {
        // postDownloadInfo, postDownloadRecord and postDownloadState send identical requests; they
        // differ only in the UPloadBase the caller fills in.
        AjaxParams params = new AjaxParams();

        params.put("content", toJson(uPloadBase));

        request(BASE_URL + "AppService.ashx", params, callback, code,
                clazz);

    }

    /**
     * 广告下载结束上传
     */

    public static void postAdReleaseFinish(final int code, final Class<AdReleaseFinishDown> clazz
            , final ResultCallback<AdReleaseFinishDown> callback, final String content) {
        AjaxParams params = new AjaxParams();
        // Unlike the other AppService posts, this one takes content that is already serialised, so
        // the caller must supply the JSON itself.
        params.put("content", content);

        request(BASE_URL + "AppService.ashx", params, callback, code,
                clazz);
    }
    /**
     * 广告发布上传
     */

    public static void postAdInfo(final int code, final Class<ADInfo> clazz
            , final ResultCallback<ADInfo> callback, UPloadBase uPloadBase) {
        AjaxParams params = new AjaxParams();
        // Ad publishing uses the same single-field JSON form; the server's reply is decoded into
        // ADInfo.
        params.put("content", toJson(uPloadBase));

        request(BASE_URL + "AppService.ashx", params, callback, code,
                clazz);
    }


    /**
     * 下载记录上传
     */

    public static void postDownloadRecord(final int code, final Class<DownloadBase> clazz
            , final ResultCallback<DownloadBase> callback, UPloadBase uPloadBase) {
        AjaxParams params = new AjaxParams();

        params.put("content", toJson(uPloadBase));

        request(BASE_URL + "AppService.ashx", params, callback, code,
                clazz);
    }

    /**
     * 重发广告上传
     */

    public static void postAgainIssueAd(final int code, final Class<AgainIssueAD> clazz
            , final ResultCallback<AgainIssueAD> callback, UPloadBase uPloadBase) {
        AjaxParams params = new AjaxParams();

        params.put("content", toJson(uPloadBase));

        request(BASE_URL + "AppService.ashx", params, callback, code,
                clazz);
    }

    /**
     * 下载状态上传
     */

    public static void postDownloadState(final int code, final Class<DownloadBase> clazz
            , final ResultCallback<DownloadBase> callback, UPloadBase uPloadBase) {
        AjaxParams params = new AjaxParams();

        params.put("content", toJson(uPloadBase));

        request(BASE_URL + "AppService.ashx", params, callback, code,
                clazz);
    }

    /**
     * 网站list
     */

    public static void postSelectWebSite(final int code, final Class<SelectWebSite> clazz
            , final ResultCallback<SelectWebSite> callback, UPloadBase uPloadBase) {
        AjaxParams params = new AjaxParams();

        params.put("content", toJson(uPloadBase));

        request(BASE_URL + "AppService.ashx", params, callback, code,
                clazz);
    }

    /**
     * 获取消费记录
     */


    public static void postConsumeRecord(final int code, final Class<ConsumeRecord> clazz
            , final ResultCallback<ConsumeRecord> callback, UPloadBase uPloadBase) {
        AjaxParams params = new AjaxParams();

        params.put("content", toJson(uPloadBase));

        request(BASE_URL + "AppService.ashx", params, callback, code,
                clazz);
    }

    /**
     * 获取消费记录详情
     */


    public static void postConsumeRecordDetails(final int code, final Class<ConsumeRecordDetails> clazz
            , final ResultCallback<ConsumeRecordDetails> callback, UPloadBase uPloadBase) {
        AjaxParams params = new AjaxParams();

        params.put("content", toJson(uPloadBase));

        request(BASE_URL + "AppService.ashx", params, callback, code,
                clazz);
    }

    /**
     * 获取产品list
     */


    public static void postSelectProduct(final int code, final Class<SelectProduct> clazz
            , final ResultCallback<SelectProduct> callback, UPloadBase uPloadBase) {
        AjaxParams params = new AjaxParams();

        params.put("content", toJson(uPloadBase));

        request(BASE_URL + "AppService.ashx", params, callback, code,
                clazz);
    }

    /**
     * 获取产品类别list
     */


    public static void postSelectProductClassify(final int code, final Class<SelectProductcLassify> clazz
            , final ResultCallback<SelectProductcLassify> callback, UPloadBase uPloadBase) {
        AjaxParams params = new AjaxParams();

        params.put("content", toJson(uPloadBase));

        request(BASE_URL + "AppService.ashx", params, callback, code,
                clazz);
    }
    /**
     * 获取首页数据
     */


    public static void postHomeInfo(final int code, final Class<HomeInfo> clazz
            , final ResultCallback<HomeInfo> callback, UPloadBase uPloadBase) {
        AjaxParams params = new AjaxParams();

        // Every AppService call, this one included, goes to the same URL with a single field, so a
        // wrong UPloadBase reaches the server unchanged and is decoded into whatever clazz says.
        params.put("content", toJson(uPloadBase));

        request(BASE_URL + "AppService.ashx", params, callback, code,
                clazz);
    }

    /**
     * Object 转为json
     */
    public static String toJson(Object object) {
        // A new Gson is made on each call; a null object serialises to the text "null".
        Gson gson = new Gson();
        return gson.toJson(object);
    }
}
