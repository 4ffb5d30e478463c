/*
 * Buys a Google Play in-app product through IabHelper, consumes it, and reports each outcome to
 * XAMain.dybCallback as a "work" JSON message. The expected order is initParams, which sets the
 * activity, public key and product prefix; then init, which sets up the helper asynchronously and,
 * on success, registers the purchase broadcast receiver, queries inventory and sets _inited; then
 * workParams, which builds the SKU; and finally work, which launches the purchase flow. The
 * purchase result arrives through onActivityResult and the helper, reaching
 * mPurchaseFinishedListener. A new purchase is consumed directly; on an already-owned error the
 * inventory is queried, and mGotInventoryListener consumes every owned purchase. Every consumption
 * path ends in callback.
 */
package com.prireza.sdks.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.prireza.interf.XALifeCycleInterf;
import com.prireza.interf.XAWorkInterf;
import com.prireza.main.XAMain;
import com.prireza.sdks.googleplay.util.IabBroadcastReceiver;
import com.prireza.sdks.googleplay.util.IabHelper;
import com.prireza.sdks.googleplay.util.IabResult;
import com.prireza.sdks.googleplay.util.Inventory;
import com.prireza.sdks.googleplay.util.Purchase;
import com.prireza.util.XALog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GPWorkManager implements XALifeCycleInterf, XAWorkInterf,
		IabBroadcastReceiver.IabBroadcastListener {
	static final String TAG = "GPBilling";	 
	private Activity activity;
	/**
	 * The full SKU, built by workParams as productCode followed by the caller's item.
	 */
	private String workItem;
	/**
	 * Passed as the last argument of launchPurchaseFlow.
	 */
	private String workVerify;
	private static GPWorkManager _gpworkmanager = null;
	/**
	 * Error codes that callback prefixes to the IabResult text, for example GP_CODE_BUY_ERR gives
	 * "10004:" followed by the result.
	 */
	public final int GP_CODE_MUL_ERR = 10001;
	public final int GP_CODE_ASYNC_ERR = 10002;
	public final int GP_CODE_CONSUMING_ERR = 10003;
	public final int GP_CODE_BUY_ERR = 10004;
	public final int GP_CODE_NOT_INIT_ERR = 10000;

	private String base64EncodedPublicKey = "";
	/**
	 * Prefix put in front of every workItem received in workParams.
	 */
	private String productCode = "";
	/**
	 * Set only inside the setup listener after setup succeeds; workParams refuses purchases until
	 * then.
	 */
	private boolean _inited = false;

	// The helper object
	IabHelper mHelper;
	private IabBroadcastReceiver mBroadcastReceiver;
	
	/**
	 * Runs after setup, after each purchases-updated broadcast, and after an already-owned
	 * purchase error, so each of these ends by consuming whatever the account still owns.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			XALog.D(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				_gpworkmanager.callback(GP_CODE_NOT_INIT_ERR + ":"
						+ result, null);
				return;
			}
			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				_gpworkmanager.callback(GP_CODE_MUL_ERR + ":"
						+ result, null);
				return;
			}

			XALog.D(TAG, "Query inventory was successful.");

			// Consume every purchase still owned.
			List<Purchase> purchases = inventory.getAllPurchases();
			// When nothing is owned, no callback is sent at all. Otherwise the consumption results
			// are reported by mConsumeMultiFinishedListener.
			if (purchases != null && purchases.size() > 0) {
				try {
					mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
					return;
				} catch (IabHelper.IabAsyncInProgressException e) {
					complain("Error consuming gas. Another async operation in progress.");
					_gpworkmanager.callback(GP_CODE_ASYNC_ERR + ":"
							+ result, null);
				}
			}

			XALog.D(TAG,
					"Initial inventory query finished; enabling main UI.");
		}
	};
	
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results) {
            // purchases and results are read at the same index, so both lists are expected to have
            // equal length.
            final int size = purchases.size();
            for(int index =0; index < size; ++index)
            {
            	Purchase purchase = purchases.get(index);
            	IabResult result = results.get(index);
            	
            		 XALog.D(TAG, "OnConsumeMultiFinishedListener finished. Purchase: " + purchase + ", result: " + result);
                    

                    // if we were disposed of in the meantime, quit.
                    if (mHelper == null) {
                    	// Returns on the first item, so the remaining purchases in the list are
                    	// not reported.
                    	_gpworkmanager.callback(GP_CODE_NOT_INIT_ERR + ":"
								+ result, null);
                        return;
                    }

                    // if it's a successful consumption, report the purchase.
                    if (result.isSuccess()) {
                         XALog.D(TAG, "OnConsumeMultiFinishedListener successful. Provisioning.");
                       
                    	// A successful consumption sends the purchase's own JSON with code "1".
                    	_gpworkmanager.callback(null, purchase);
                    }
                    else {
                        complain("Error while consuming: " + result);
                    	// Even though a purchase is passed, callback takes its error branch
                    	// because the error string is non-null.
                    	_gpworkmanager.callback(GP_CODE_CONSUMING_ERR + ":"
								+ result, purchase);
                    }
            }
            XALog.D(TAG, "End consumption flow.");
		}
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase,
				IabResult result) {
			XALog.D(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				_gpworkmanager.callback(GP_CODE_NOT_INIT_ERR + ":"
						+ result, null);
				return;
			}

			if (result.isSuccess()) {
				_gpworkmanager.callback(null, purchase);
			} else {
				complain("Error while consuming: " + result);
				_gpworkmanager.callback(GP_CODE_CONSUMING_ERR + ":"
						+ result, purchase);
			}
			XALog.D(TAG, "End consumption flow.");
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result,
				Purchase purchase) {
			XALog.D(TAG, "Purchase finished: " + result
					+ ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				_gpworkmanager.callback(GP_CODE_NOT_INIT_ERR + ":"
						+ result, null);
				return;
			}

			if (result.isFailure()) {
				// Response 7: the item is already owned, so query the
				// inventory to consume it.
				if (result.getResponse() == 7) {

					try {
						// The owned item is then consumed by mGotInventoryListener and reported as
						// a success.
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						complain("Error querying inventory. Another async operation in progress.");
						_gpworkmanager.callback(GP_CODE_ASYNC_ERR + ":"
								+ result, purchase);
					}
				} else {
					complain("Error purchasing: " + result);
					_gpworkmanager.callback(GP_CODE_BUY_ERR + ":"
							+ result, purchase);
				}

			} else {
				XALog.D(TAG, "Purchase is gas. Starting gas consumption.");
				try {
					// A purchase is reported to the game only after consumption succeeds.
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					complain("Error consuming gas. Another async operation in progress.");
					_gpworkmanager.callback(GP_CODE_CONSUMING_ERR + ":"
							+ result, purchase);
				}
			}
		}
	};

	/**
	 * The listeners call back through this shared instance.
	 */
	public static GPWorkManager sharedManager() {
		if (_gpworkmanager == null) {
			_gpworkmanager = new GPWorkManager();
		}
		return _gpworkmanager;
	}

	public GPWorkManager() {

	}

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		// very important:
		if (mBroadcastReceiver != null) {
			// The receiver exists only if setup succeeded, so the null check covers a failed or
			// unfinished setup.
			activity.unregisterReceiver(mBroadcastReceiver);
		}
		// very important:
		XALog.D(TAG, "Destroying helper.");
		if (mHelper != null) {
			// mHelper is set to null afterwards so that listeners still pending see null and send
			// a GP_CODE_NOT_INIT_ERR callback.
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}

	void complain(String message) {
		XALog.E(TAG, "**** TrivialDrive Error: " + message);
	}

	@Override
	public void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has
		// changed
		XALog.D(TAG,
				"Received broadcast notification. Querying inventory.");
		try {
			// A purchases-updated broadcast reruns the inventory query, which consumes and reports
			// any new purchases.
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			complain("Error querying inventory. Another async operation in progress.");
		}
	}
	
	/**
	 * Success needs both a null error and a non-null purchase. The message is the purchase's
	 * original JSON plus code "1", its signature and callbackType. Anything else sends code "0"
	 * with the error text, with a null error becoming "". For example, callback("10002:x", null)
	 * sends {"code":"0","error":"10002:x","callbackType":"work"}. The code is a string here,
	 * unlike the integer used in the login callbacks.
	 */
	private void callback(String error, Purchase purchase)
	{		
		try {
		if (error == null && purchase != null) {				
	           XALog.I(TAG, "GPWorkManager Callback OriginalJson: " + purchase.getOriginalJson());
			JSONObject joMessage = new JSONObject(purchase.getOriginalJson());
			
			joMessage.put("code", "1");
			joMessage.put("signature", purchase.getSignature());
			joMessage.put("callbackType", "work");
			XAMain.dybCallback(joMessage);
		}
		else{
			JSONObject joMessage = new JSONObject();
			joMessage.put("code", "0");
			error = (error == null) ? "" : error;
			joMessage.put("error", error);	
			joMessage.put("callbackType", "work");
			XAMain.dybCallback(joMessage);
		}

	} catch (JSONException e) {
		e.printStackTrace();
	}
}
	
	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getBase64EncodedPublicKey() {
		return base64EncodedPublicKey;
	}

	public void setBase64EncodedPublicKey(String base64EncodedPublicKey) {
		this.base64EncodedPublicKey = base64EncodedPublicKey;
	}

	public Activity getActivity() {
		return activity;
	}
	
	public String getWorkItem() {
		return workItem;
	}

	public void setWorkItem(String workItem) {
		this.workItem = workItem;
	}

	public String getWorkVerify() {
		return workVerify;
	}

	public void setWorkVerify(String workVerify) {
		this.workVerify = workVerify;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onRestart() {


	}

	@Override
	public void onResume(){
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onNewIntent(Intent intent) {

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
	public void work() {
		try {
			// GP_CODE_MUL_ERR is passed as the request code, and the result comes back through
			// onActivityResult to mHelper.
			mHelper.launchPurchaseFlow(this.getActivity(), this.getWorkItem(), GP_CODE_MUL_ERR,
					mPurchaseFinishedListener, this.getWorkVerify());
		} catch (IabHelper.IabAsyncInProgressException e) {
			complain("Error launching purchase flow. Another async operation in progress.");
		}

	}

	@Override
	public void init(JSONObject info) {
		XALog.D(TAG, "Creating IAB helper.");
		// Needs the activity and key set by initParams.
		mHelper = new IabHelper(this.activity, this.base64EncodedPublicKey);
		// The helper's debug logging is on only when XALog.debugMode is 1.
		mHelper.enableDebugLogging(XALog.debugMode == 1);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		XALog.D(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				XALog.D(TAG, "Setup finished.");

				// On failure _inited stays false, so workParams shows the "cant pay!" toast and
				// returns false.
				if (!result.isSuccess()) {
					complain("Problem setting up in-app billing: " + result);
					Toast.makeText(
							activity.getApplicationContext(),
							"Problem setting up in-app billing: " + result,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				// Important: Dynamically register for broadcast messages about
				// updated purchases.
				mBroadcastReceiver = new IabBroadcastReceiver(
						GPWorkManager.this);
				IntentFilter broadcastFilter = new IntentFilter(
						"com.android.vending.billing.PURCHASES_UPDATED");
				// Registered on the activity; onDestroy unregisters it.
				activity.registerReceiver(mBroadcastReceiver,
						broadcastFilter);

				XALog.D(TAG,
						"Setup successful. Querying inventory.");
				try {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					complain("Error querying inventory. Another async operation in progress.");
				}
				
				// Set even when the inventory query threw, because only setup success is required.
				_inited = true;
			}
		});

	}

	@Override
	public boolean initParams(JSONObject data) {
		boolean bret = false;
		XALog.I(TAG, "GPWorkManager initParams: " + data.toString());
		setActivity(XAMain.activity);
		try {
			if (!data.has("gpBase64EncodedPublicKey")) {
				XALog.I("gpBase64EncodedPublicKey cant be null");
				return bret;

			} 
			if (!data.has("gpProductCode")) {
				XALog.I("gpProductCode cant be null");
				return bret;

			} 
			setBase64EncodedPublicKey(data
					.getString("gpBase64EncodedPublicKey"));
			setProductCode(data.getString("gpProductCode"));
			bret = true;
			XALog.I(TAG, "GPWorkManager InitParams Base64EncodedPublicKey: "
					+ getBase64EncodedPublicKey());
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		return bret;

	}

	@Override
	public boolean workParams(JSONObject data) {
		XALog.I(TAG, "GPWorkManager workParams: " + data.toString());
		boolean bret = false;
		if (!_inited){
			// runOnUiThread posts the toast onto the activity's UI thread.
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity.getApplicationContext(),
							"cant pay!", Toast.LENGTH_SHORT).show();
					}
			});
			return bret;
		}
		try {
			if (!data.has("workItem")) {
				XALog.E(TAG, "workItem cant be null");
				return bret;
			} 
			if (!data.has("workVerify")){
				XALog.E(TAG, "workVerify cant be null");
				return bret;
			}
			
			// For example, a productCode of "com.game." with a workItem of "gem100" gives the SKU
			// "com.game.gem100".
			setWorkItem(getProductCode() + data.getString("workItem"));
			setWorkVerify(data.getString("workVerify"));
			bret = true;			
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
		XALog.D(TAG, "onActivityResult(" + requestCode + ","
				+ resultCode + "," + data);
		// Pass on the activity result to the helper for handling
		if (mHelper != null) {
			// Every request code is passed on, and the helper decides which results belong to it.
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}
}
