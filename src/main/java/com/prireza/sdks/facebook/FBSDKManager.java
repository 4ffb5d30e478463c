/*
 * Connects a game runtime to Facebook login, sharing, app-event logging and rewarded video ads,
 * and reports each outcome to XAMain.dybCallback as a flat JSON object of strings. sharedManager
 * lazily builds one instance, binds it to XAMain.activity, creates the shared CallbackManager and
 * ShareDialog, and starts Audience Network setup. init must run next: it registers the login
 * callback and sets the flag that login checks. Login and share results only arrive if the host
 * forwards onActivityResult into the shared CallbackManager. The isActivityShare flag carries a
 * weekly-share marker from shareWeekly to the share callbacks.
 */
package com.prireza.sdks.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.prireza.interf.XAGameInterf;
import com.prireza.interf.XALifeCycleInterf;
import com.prireza.interf.XAShareInterf;
import com.prireza.interf.XAStatInterf;
import com.prireza.main.XAMain;
import com.prireza.util.XALog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FBSDKManager implements XAGameInterf, XALifeCycleInterf, XAShareInterf, XAStatInterf {
    /**
     * Set only by sharedManager; the inner callback classes reach the instance through this static
     * field.
     */
    private static FBSDKManager fbsdkManager = null;
    /**
     * Stays null until initFacebookSDK runs; afterwards both the share dialog callback and the
     * login callback are registered on it.
     */
    private CallbackManager callbackManager = null;
    private ShareDialog shareDialog;

    private final static String USERID_KEY = "userId";
    private final static String TOKEN = "token";
    private final static String SHARE_TYPE = "shareType";
    private final static String SHARE_LINK = "shareLink";
    private final static String SHARE_PIC = "sharePic";
    private final static String SHARE_WEEKLY = "shareWeekly";
    private final static String SHARE_VIDEO = "shareVideo";

    private static final String PUBLIC_PROFILE = "public_profile";
    private static final String EMAIL = "email";
    /**
     * Set to true only by shareWeekly, and cleared by every share callback and by shareLink when
     * the dialog cannot show, so it never outlives one share attempt.
     */
    private boolean isActivityShare = false;


    /**
     * Becomes true only at the end of init; until then login does nothing.
     */
    private boolean _inited = false;
    private Activity activity;
    /**
     * Created on the first video request and reused by every later one.
     */
    private RewardedVideoAd rewardedVideoAd;

    /**
     * The lifecycle hooks from here to onConfigurationChanged do nothing; onActivityResult is the
     * only lifecycle method with effect.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {


    }

    @Override
    public boolean inited() {
        return _inited;
    }

    @Override
    public void login(JSONObject params) {
        if (_inited) {
            Log.d("FBSDKManager", "=================start Facebook Login===================");
            LoginManager.getInstance().setLoginBehavior(LoginManager.getInstance().getLoginBehavior());
            // The outcome comes back through onActivityResult and the CallbackManager to the
            // FacebookLoginCallback that init registered, so a login call made before init returns
            // without effect.
            LoginManager.getInstance().logInWithReadPermissions(activity, getPermissionList());
        }
    }

    @Override
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null only if initFacebookSDK has not run, which sharedManager prevents once the instance
        // exists.
        if (null != callbackManager) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }


    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        // Replacing the activity later does not rebuild the share dialog, which keeps the activity
        // it was built with.
        this.activity = activity;
    }

    /**
     * A successful login reports code "0" with userId and token, and an error reports code "1"
     * with the message; a cancel sends nothing, so the script gets no login reply in that case.
     */
    private class FacebookLoginCallback implements FacebookCallback<LoginResult> {

        @Override
        public void onSuccess(LoginResult loginResult) {
            AccessToken accessToken = loginResult.getAccessToken();
            Log.d("FBSDKManager", "access token received");
            fbsdkManager.onLoginSuccess(accessToken);
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            // Ends any session before the error is reported.
            LoginManager.getInstance().logOut();
            Map<String, String> tempMap = new HashMap<String, String>();
            tempMap.put("callbackType", "login");
            tempMap.put("code", "1");
            tempMap.put("error", error.getMessage());
            fbsdkManager.sendMessageToJS(tempMap);
            error.printStackTrace();

        }
    }

    /**
     * Builds a new list on each call, in the order public_profile then email.
     */
    private ArrayList<String> getPermissionList()
    {
        ArrayList<String> permissionList = new ArrayList<>();
        permissionList.add(PUBLIC_PROFILE);
        permissionList.add(EMAIL);
        return permissionList;
    }

    @Override
    public void exit() {

    }

    /**
     * Needs the activity to be set first, because the share dialog is built against it. Share
     * replies use the code "0" for success, "1" for error and "2" for cancel.
     */
    private void initFacebookSDK() {

        callbackManager = CallbackManager.Factory.create();

        shareDialog = new ShareDialog(getActivity());

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

            @Override
            public void onCancel() {
                Log.d("FBSDKManager", "share cancel");
                Map<String, String> tempMap = new HashMap<String, String>();
                tempMap.put("callbackType", "share");
                tempMap.put("code", "2");
                fbsdkManager.isActivityShare = false;
                fbsdkManager.sendMessageToJS(tempMap);
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("FBSDKManager", "share error");
                fbsdkManager.isActivityShare = false;
                Map<String, String> tempMap = new HashMap<String, String>();
                tempMap.put("callbackType", "share");
                tempMap.put("code", "1");
                fbsdkManager.sendMessageToJS(tempMap);
            }

            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d("FBSDKManager", "share success");
                Map<String, String> tempMap = new HashMap<String, String>();
                tempMap.put("callbackType", "share");
                tempMap.put("code", "0");
                // Only a share that shareWeekly started carries the extra isActivityShare "1" key.
                if (fbsdkManager.isActivityShare) {
                    tempMap.put("isActivityShare", "1");
                }
                fbsdkManager.isActivityShare = false;
                fbsdkManager.sendMessageToJS(tempMap);
            }
        });
    }

    /**
     * Example reply: callbackType "login", code "0", userId and token taken from the access token.
     */
    private void onLoginSuccess(AccessToken result) {
        Map<String, String> tempMap = new HashMap<String, String>();
        tempMap.put("callbackType", "login");
        tempMap.put("code", "0");
        tempMap.put(USERID_KEY, result.getUserId());
        tempMap.put(TOKEN, result.getToken());
        fbsdkManager.sendMessageToJS(tempMap);
    }

    /**
     * Copies each entry into a JSONObject and hands it to XAMain.dybCallback; if building fails
     * with JSONException, the stack trace is printed and nothing is sent.
     */
    private void sendMessageToJS(Map<String, String> parameters) {

        try {
            JSONObject json = new JSONObject();
            for (String key : parameters.keySet()) {

                json.put(key, parameters.get(key));
            }

            Log.d("FBSDKManager", "===================sendMessageToJS=================");
            XAMain.dybCallback(json);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void shareLink(String url, String quote) {

        Log.d("FBSDKManager", "===================shareLink=================");

        // When the dialog cannot show link content, the user gets a toast, the weekly flag is
        // reset and the script receives no share reply.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).setQuote(quote)
                    .build();
            shareDialog.show(content);
        } else {
            isActivityShare = false;
            Toast.makeText(getActivity(), "no install facebook", Toast.LENGTH_LONG).show();
        }
    }

    private void sharePicture(String imagePath, String caption) {
        Log.d("FBSDKManager", "===================sharePicture=================");
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            // BitmapFactory.decodeFile returns null when the path cannot be decoded, and that
            // result goes straight into the photo builder.
            Bitmap image = BitmapFactory.decodeFile(imagePath);
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(image)
                    .setCaption(caption)
                    .build();

            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            shareDialog.show(content);
        } else {
            // This branch leaves isActivityShare unchanged and sends no reply to the script.
            Toast.makeText(getActivity(), "no install facebook", Toast.LENGTH_LONG).show();
        }

    }

    // Shares the link and marks the share so the success callback reports it as an activity share
    private void shareWeekly(String url, String title, String imageUrl) {
        isActivityShare = true;
        shareLink(url, title);
    }

    public static FBSDKManager sharedManager() {

        if (fbsdkManager == null) {
            fbsdkManager = new FBSDKManager();

            fbsdkManager.setActivity(XAMain.activity);
            fbsdkManager.initFacebookSDK();

            AudienceNetworkAds.buildInitSettings(XAMain.activity)
                    .withInitListener(new AudienceNetworkAds.InitListener() {
                        @Override
                        public void onInitialized(AudienceNetworkAds.InitResult result) {
                            Log.d("ad", result.getMessage());
                        }
                    })
                    .initialize();


        }
        return fbsdkManager;
    }

    @Override
    public boolean initParams(JSONObject params) {
        // Accepts any params without reading them.
        return true;
    }

    @Override
    public void init(JSONObject params) {

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback());
        Log.d("FBSDKManager", "===================initParams FaceBook SDK=================");
        Map<String, String> tempMap = new HashMap<String, String>();
        tempMap.put("callbackType", "init");
        tempMap.put("resultCode", "0");

        Log.d("FBSDKManager", "===================initParams FaceBook SDK===222==============");
        fbsdkManager.sendMessageToJS(tempMap);
        Log.d("FBSDKManager", "===================initParams FaceBook SDK====333=============");
        _inited = true;
    }

    @Override
    public void share(JSONObject params) {

        try {
            Log.d("FBSDKManager", "===================share=================");
            String shareType = params.getString(SHARE_TYPE);
            Log.d("FBSDKManager", "===================share=================" + shareType);
            if (shareType.equals(SHARE_LINK)) {
                String url = params.getString("url");
                String title = params.getString("title");
                shareLink(url, title);
            } else if (shareType.equals(SHARE_PIC)) {
                String imagePath = params.getString("imagePath");
                String title = params.getString("title");
                sharePicture(imagePath, title);
            } else if (shareType.equals(SHARE_WEEKLY)) {
                String url = params.getString("url");
                String title = params.getString("title");
                String imageUrl = params.getString("imageUrl");
                shareWeekly(url, title, imageUrl);
            } else if (shareType.equals(SHARE_VIDEO)){
                // The first request builds the ad together with a listener that shows it once it
                // has loaded; later requests reload the same ad object without building a new
                // config.
                if(rewardedVideoAd == null){
                    rewardedVideoAd = new RewardedVideoAd(this.activity, "YOUR_PLACEMENT_ID");
                    RewardedVideoAdListener listener = new RewardedVideoAdListener() {
                        @Override
                        public void onError(Ad ad, AdError error) {
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            // Show the ad as soon as it is loaded
                            if(rewardedVideoAd != null && rewardedVideoAd.isAdLoaded()){
                                rewardedVideoAd.show();
                            }

                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {
                        }

                        @Override
                        public void onRewardedVideoCompleted() {
                            Log.v("complete", "complete");
                            Map<String, String> tempMap = new HashMap<String, String>();
                            tempMap.put("callbackType", "shareVideo");
                            tempMap.put("resultCode", "0");
                            Log.d("FBSDKManager", "===================shareVideo FaceBook SDK===222==============");
                            fbsdkManager.sendMessageToJS(tempMap);
                        }

                        @Override
                        public void onRewardedVideoClosed() {
                        }
                    };
                    // Request an ad
                    rewardedVideoAd.loadAd(rewardedVideoAd.buildLoadAdConfig().withAdListener(
                            listener
                    ).build());
                } else {
                    rewardedVideoAd.loadAd();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getChannelFlag() {
        // Returns the constant 2 whatever the state.
        return 2;
    }

    @Override
    public void upload(JSONObject params) {

        try {
            // Returns early here, so the closing XALog.I line does not run for this input.
            if(!params.has("eventType")) {
                XALog.E("eventType cant be null");
                return;
            }
            String eventType = params.getString("eventType");
            switch (eventType) {
                case "login":
                    break;

                case "complete_registration": {
                    // to fb
                    AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
                    Bundle parameters = new Bundle();
                    parameters.putString("fb_registration_method",
                            params.optString("method"));
                    logger.logEvent("fb_mobile_complete_registration", parameters);
                    logger.flush();
                }
                break;
                case "guide_completed": {
                    // to fb
                    AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
                    Bundle parameters = new Bundle();
                    parameters.putString("fb_success", "true");
                    parameters.putString("fb_content_id", params.optString("tid"));
                    parameters.putString("fb_content", params.optString("content"));
                    logger.logEvent("fb_mobile_tutorial_completion", parameters);
                    logger.flush();
                }
                break;
                case "setLevel": {
                    // to fb
                    AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
                    Bundle parameters = new Bundle();
                    parameters.putString("fb_level", params.optString("level"));
                    logger.logEvent("fb_mobile_level_achieved", parameters);
                    logger.flush();
                }

                break;
                case "onChargeSuccess": {
                    // Defaults for missing keys are orderId "", product "", amount "0" and
                    // currencyType "USD".
                    String orderId = params.has("orderId") ?  params.getString("orderId") : "";
                    String product = params.has("product") ? params.getString("product") : "";
                    String amount = params.has("amount") ? params.getString("amount") : "0";
                    String currencyType = params.has("currencyType") ? params.getString("currencyType") : "USD";
                    AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
                    Bundle parameters = new Bundle();
                    parameters.putString("orderId", orderId);
                    parameters.putString("name", product);
                    // Example: amount "4.99" with currencyType "EUR" logs a purchase of 4.99
                    // euros. A non-numeric amount makes BigDecimal throw NumberFormatException,
                    // and an unknown currency code makes Currency.getInstance throw
                    // IllegalArgumentException. The catch below handles only JSONException, so
                    // either of these leaves the method.
                    logger.logPurchase(new BigDecimal(amount), Currency.getInstance(currencyType), parameters);
                    logger.flush();
                }
                break;
            }

            // Runs after the switch for every eventType that reached it.
            AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
            Bundle parameters = new Bundle();
            Iterator<String> iterator = params.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                // getString returns numbers and booleans in their string form, so every param
                // value becomes a string entry in the bundle.
                parameters.putString(key, params.getString(key));
            }
            logger.logEvent(eventType, parameters);
            logger.flush();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Also runs after a caught JSONException.
        XALog.I("FBSDKManager upload: " + params.toString());
    }

    @Override
    public void upUserInfo(JSONObject userInfo) {

    }
}
