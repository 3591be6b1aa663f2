/*
 * Bridges JavaScript calls from a Cordova app to an ad SDK and an in-app purchase service client.
 * execute dispatches each action name to a private handler. Most UI work is posted to the
 * activity's UI thread. When the plugin starts, it wraps the web view's parent in a RelativeLayout
 * (newRoot) so that ad views can be layered over the page. init must run before injectAd or
 * showInterstitial, because it creates wtAds. A purchase request is stored in shared preferences
 * when the service binds, and the next init returns it only if it is marked completed, then clears
 * it.
 */
package com.jaltavo.plugins.WildTangent;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.wildtangent.igp.PurchaseServiceClient;
import com.wildtangent.wtads.AdView;
import com.wildtangent.wtads.InterstitialDelegate;
import com.wildtangent.wtads.WTAds;
import com.wildtangent.wtads.WTAdsAPI;
import com.wildtangent.wtads.WTAdsDelegate;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WildTangentPlugin extends CordovaPlugin implements WTAdsDelegate, InterstitialDelegate{
	
	/**
	 * The single active purchase binding: purchaseItem unbinds and replaces it, and onDestroy
	 * unbinds it.
	 */
	PurchaseServiceClient client;
	WTAds wtAds;

	AdView adView;
	/**
	 * Set by swapRootView on the UI thread. injectAd adds ad views to it, so it must exist before
	 * an ad is injected.
	 */
	RelativeLayout newRoot;

    /**
     * Held until the interstitial hides or reports no ad. A second showInterstitial call
     * overwrites it.
     */
    private CallbackContext interstitialCallback;
	
	private final String TAG = "CORDOVA_WILD_TANGENT";
	
	@Override
	public void initialize(final CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);
        // The swap is posted to the UI thread, so it happens after initialize returns.
        swapRootView();
		
	}
	
	/**
	 * Returning false for an unknown action lets Cordova report it as invalid. A JSON parsing
	 * error is sent to callback.error, yet the method still returns true.
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callback)
	{
		Boolean isValidAction = true;
		
		try
		{
			if(action.equals("init")){
			    init(args.getJSONObject(0), callback);
			}else if(action.equals("purchaseItem")){
			    purchaseItem(args.getString(0), args.getString(1), callback);
			}else if(action.equals("injectAd")){
                // Arguments are x, y, width and height in the page's own units. injectAd scales
                // them to pixels.
                injectAd((float)args.getDouble(0), (float)args.getDouble(1), (float)args.getDouble(2), (float)args.getDouble(3));
            }else if(action.equals("closeAd")){
                closeAd();
            }else if(action.equals("showInterstitial")){
                showInterstitial(callback);
            }
			else{
				// plugin couldn't handle action
				isValidAction = false;
			}
		}catch(JSONException e){
			callback.error(e.getMessage());
		}
		
		// returning to JavaScript to signal whether or not this class handled the given action
		return isValidAction;
	}
	
	/**
	 * Settings are parsed and persisted first. The SDK object is then built on the UI thread, and
	 * the callback receives either a completed pending request string or null.
	 */
	private void init(JSONObject values, CallbackContext callback) throws JSONException
	{
	    Log.d(TAG, "Setting GameSettings with " + values.toString());
        GameSettings.loadValuesFromJSON(values);
        GameSettings.saveValuesToPrefs(cordova.getActivity());
        
        cordova.getActivity().runOnUiThread(new Runnable() {
             public void run() {
                 wtAds = new WTAds(GameSettings.GAME_NAME, GameSettings.PARTNER_NAME, GameSettings.SITE_NAME, GameSettings.USER_ID, cordova.getActivity(), null, WildTangentPlugin.this);
                 
                 String pending = getPendingCompletedPurchases();
                 
                 callback.success(pending);
                 Log.d(TAG, "Called init callback");
                 
                 // Clearing right after reporting means a completed purchase is delivered to
                 // JavaScript at most once. Passing null also resets the completed flag to false.
                 savePurchaseRequest(null);
                 Log.d(TAG, "Cleared pending requests");
             }
            });
	}
	
	private void purchaseItem(String productId, String purchaseRequest, CallbackContext callback){
		Log.d(TAG, "Purchase request for " + productId);
	    Context context = cordova.getActivity();
	    
	    // The previous binding is released before its reference is replaced, so it is not left
	    // bound.
	    if(client != null)
	        client.unbind();
	    
	    // init the service client with the needed values
	    client = new ItemGranter(context, productId, callback);
	    
	    // bind them together and let us know whether we successfully connected
	    boolean bindSuccess = client.bind();
	    
	    // The request is stored only when the bind succeeds, so it survives an app restart until a
	    // later init reads it.
	    if(bindSuccess){
	    	
	    	savePurchaseRequest(purchaseRequest);
	    }else{
	    	Log.e(TAG, "The WildTangent Games App must be installed for item purchases.  Would you like to visit wildtangent.com to download it?");
	    	showWTInstallDialog();
	    	callback.error("WT Not installed");
	    }
	}
	
	/**
	 * Writes the request string and resets the completed flag to false in the same edit. commit()
	 * writes synchronously, so the values are stored before the method returns.
	 */
	private void savePurchaseRequest(String purchaseRequest){
		Log.d(TAG, "Saving purchase request: " + purchaseRequest);
    	// save to shared preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
  	  	SharedPreferences.Editor editor = sharedPref.edit();
  	  	
  	  	editor.putString("WildTangentPlugin.pendingPurchaseRequest", purchaseRequest);
  	  	editor.putBoolean("WildTangentPlugin.pendingPurchaseRequestCompleted", false);
  	  	
  	  	editor.commit();
	}
	
	/**
	 * Returns the stored request only when the completed flag is true. For example, a stored "abc"
	 * with the flag false yields null.
	 */
	private String getPendingCompletedPurchases(){
        // read from shared preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
        String purchaseRequest = sharedPref.getString("WildTangentPlugin.pendingPurchaseRequest", null);
        Boolean purchaseCompleted = sharedPref.getBoolean("WildTangentPlugin.pendingPurchaseRequestCompleted", false);
        
        Log.d(TAG, "Pending purchase request: " + purchaseRequest);
        
        if(!purchaseCompleted)
        	purchaseRequest = null;
        
        return purchaseRequest;
	}
	
	@Override
	public void onDestroy(){
		
		if(client != null)
		    client.unbind();
	}
	
	private void showWTInstallDialog(){
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// If no activity can handle the view intent, the exception is caught and the click
				// has no effect.
				try{
					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri u = Uri.parse("http://m.wildtangent.com");
					i.setData(u);
					cordova.getActivity().startActivity(i);
				} catch (ActivityNotFoundException ane) {

				}
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
		builder.setMessage("The WildTangent Games App must be installed for item purchases.  Would you like to visit wildtangent.com to download it?");
		builder.setPositiveButton("OK", dialogListener);
		builder.setNegativeButton("Cancel", null);
		AlertDialog dialog = builder.create();

		dialog.show();		
		
	}

    /**
     * The web view's parent is detached from the content view before it is added to the
     * RelativeLayout, because an Android view may have only one parent.
     */
    private void swapRootView(){
        cordova.getActivity().runOnUiThread(new Runnable(){
            public void run(){

                Context ctx = cordova.getActivity();
                ViewGroup origRoot = (ViewGroup) webView.getParent();
                ViewGroup contentView = (ViewGroup) origRoot.getParent();

                contentView.removeView(origRoot);
                newRoot = new RelativeLayout(ctx);
                newRoot.addView(origRoot, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                cordova.getActivity().setContentView(newRoot);

            }
        });
    }

    /**
     * scale = min(webView width / w, webView height / h). For example, a 1080x1920 view with w=360
     * and h=640 gives min(3, 3) = 3, so x=30 becomes 90 px and the ad's layout is 900x750.
     */
    private void injectAd(final float x, final float y, final float w, final float h){
        cordova.getActivity().runOnUiThread(new Runnable(){
            public void run(){
                float widthScale = webView.getWidth() / w;
                float heightScale = webView.getHeight() / h;
                float scale = Math.min(widthScale, heightScale);

                // An existing ad is only moved. Its layout size stays as it was first set.
                if(adView != null){
                    adView.getView().setX(x * scale);
                    adView.getView().setY(y * scale);
                }else{
                    adView = wtAds.registerAdView(WTAdsAPI.AdSizes.AdSize300x250, null, null);
                    adView.getView().setX(x * scale);
                    adView.getView().setY(y * scale);
                    adView.getView().setBackgroundColor(Color.BLUE);
                    // The 300x250 layout matches the requested AdSize300x250, scaled like the
                    // position.
                    newRoot.addView(adView.getView(), new RelativeLayout.LayoutParams((int)(300 * scale), (int)(250 * scale)));
                }
            }
        });
    }

    private void showInterstitial(CallbackContext callback){
        // The callback is stored before posting, so the delegate methods can find it when the SDK
        // reports back.
        interstitialCallback = callback;

        cordova.getActivity().runOnUiThread(new Runnable(){
            public void run(){

                wtAds.interstitial(WildTangentPlugin.this, true);
            }
        });

    }

    private void closeAd(){
        cordova.getActivity().runOnUiThread(new Runnable(){
            public void run(){
                // Nulling adView after removing it makes the next injectAd register a fresh ad
                // view.
                if(adView != null){
                    ViewGroup parent = (ViewGroup) adView.getView().getParent();
                    parent.removeView(adView.getView());
                    adView = null;
                }
            }
        });
    }
    
	/**
	 * The delegate callbacks with empty bodies need no action from this plugin.
	 */
	@Override
	public void appShouldPause() {
		
	}

	@Override
	public void appShouldResume() {
		
	}

	@Override
	public void browserDidHide() {
		
	}

	@Override
	public void browserWillDisplay() {
		
	}

	@Override
	public void interstitialClosing(int reason) {
		
	}

	@Override
	public void interstitialDidHide() {
        // Resolves the pending call once and clears it, so a later event cannot reuse it.
        if(interstitialCallback != null){
            interstitialCallback.success();
            interstitialCallback = null;
        }
	}

	@Override
	public void interstitialReady() {
		
	}

	@Override
	public void interstitialAdNotAvailable() {
        // Reports success even when no ad was available, so the JavaScript caller continues the
        // same way in both cases.
        if(interstitialCallback != null){
            interstitialCallback.success();
            interstitialCallback = null;
        }
	}

	@Override
	public void interstitialWillDisplay() {
		
	}

	@Override
	public void wtadsReady() {
		
	}

}
