/*
 * Signs the user in with Google Sign-In and reports each outcome as JSON through
 * XAMain.dybCallback. Calls must come in order: initParams takes the activity from XAMain.activity
 * and the client id from "gpClientId", then init builds the sign-in client, sends an "init"
 * callback and sets _inited, and only then do login and onActivityResult act. login either reuses
 * the last signed-in account or starts the sign-in screen, whose result comes back through
 * onActivityResult. Both paths end in loginGPBack, which sends the "login" callback.
 */
package com.prireza.sdks.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.prireza.interf.XAGameInterf;
import com.prireza.interf.XALifeCycleInterf;
import com.prireza.main.XAMain;
import com.prireza.util.XALog;

import org.json.JSONException;
import org.json.JSONObject;

public class GPLoginManager implements XALifeCycleInterf,XAGameInterf{
	
	/**
	 * Created lazily by sharedManager and returned on every later call.
	 */
	private static GPLoginManager gploginmanager = null;
	private Activity activity;
	/**
	 * Request code that ties the startActivityForResult call in login to the check in
	 * onActivityResult.
	 */
	private static final int RC_SIGN_IN = 9001;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Static, so setClientId changes it for every instance; init reads it once, when it builds the
     * sign-in options.
     */
    private static String clientId = "YOUR_CLIENT_ID.apps.googleusercontent.com";   
    /**
     * Set at the end of init; until then login and onActivityResult return without doing anything.
     */
    private boolean _inited = false;
	
	public static GPLoginManager sharedManager()
	{
		if (gploginmanager == null) {
			gploginmanager = new GPLoginManager();
		}
		return gploginmanager;
	} 
    
	public GPLoginManager()
	{
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		 
	}

	@Override
	public void onStart() {
		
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
	public void onRestart() {
		
	}

	@Override
	public void onNewIntent(Intent intent) {
		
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
	public void onConfigurationChanged(Configuration config) {
	
	}

	@Override
	public void init(JSONObject info) {
		// Needs the activity set by initParams. requestIdToken makes the signed-in account carry
		// an ID token, which loginGPBack forwards.
		mGoogleSignInClient = GoogleSignIn.getClient(activity, new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(clientId).build());
		JSONObject joCallBack = new JSONObject();
		try {
			joCallBack.put("code", 1);
			joCallBack.put("callbackType", "init");
			XAMain.dybCallback(joCallBack);
		} catch (JSONException e) {
			
			e.printStackTrace();
		} 
        
		_inited = true;
	}

	@Override
	public void login(JSONObject info) {
		if (!_inited) {
			return;
		}
		
		// A non-null account means a user is already signed in, so no sign-in screen is needed.
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
	    
        if (account == null) {
            // No account signed in yet: start the sign-in flow.
        	Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        	activity.startActivityForResult(signInIntent, RC_SIGN_IN);
        }else {
        	loginGPBack(account);
        }     
		
	}
	
	/**
	 * A null account gives code 0 and an empty token; a real account gives code 1 and its ID
	 * token. For example, a failed sign-in sends {"code":0,"token":"","callbackType":"login"}.
	 */
	private void loginGPBack(GoogleSignInAccount account) {
		
		int code = 0;
		String token = "";
		if (account != null) {
			code = 1;
			token = account.getIdToken();
		}
		JSONObject joCallBack = new JSONObject();
		try {
			joCallBack.put("code", code);
			joCallBack.put("token", token);
			joCallBack.put("callbackType", "login");
			XAMain.dybCallback(joCallBack);
		} catch (JSONException e) {
			
			e.printStackTrace();
		} 
	}
	@Override
	public void logout() {
		// The sign-out result is ignored and no callback is sent.
		mGoogleSignInClient.signOut()
				.addOnCompleteListener(activity, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
					}
				});
		
	}

	@Override
	public void exit() {	
		
	}

	@Override
	public void upUserInfo(JSONObject data) {
		
		
	}

	@Override
	public boolean initParams(JSONObject data) {
		XALog.I("GPLoginManager initParams: " + data.toString());
		boolean bret = false;
		// The activity is assigned even when the method then returns false.
		setActivity(XAMain.activity);
		try {
			// A missing key returns false and leaves clientId unchanged.
			if (!data.has("gpClientId")) {
				XALog.I("gpClientId cant be null");
				return bret;
			}
			setClientId(data.getString("gpClientId"));
			bret = true;
			XALog.I("GPLoginManager InitParams guid: " + getClientId());
		} catch (JSONException e) { 
			e.printStackTrace();
		}		
		
		return bret;
	}

	@Override
	public boolean inited() {
		return _inited;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!_inited) {
			return;
		}
		
        // Results for any other request code are ignored here.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
             
             try {
            	 	// getResult throws ApiException when the sign-in task failed, and that failure
            	 	// is reported as a null account.
            	 	GoogleSignInAccount account = task.getResult(ApiException.class);
            	 	loginGPBack(account);

             } catch (ApiException e) {
            	 	loginGPBack(null);
             }
            
        }
    }
	
	
	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		GPLoginManager.clientId = clientId;
	}

}
