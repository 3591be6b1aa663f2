/*
 * Purchase-service client that receives granted items and routes them one of two ways. An instance
 * built with a callback hands the item data straight to that callback and clears the
 * pending-purchase preference keys. An instance with no callback only sets the completed flag, so
 * WildTangentPlugin's init can report the stored request on its next run. The preference keys are
 * shared with WildTangentPlugin's savePurchaseRequest and getPendingCompletedPurchases.
 */
package com.jaltavo.plugins.WildTangent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.wildtangent.igp.PurchaseServiceClient;

import org.apache.cordova.CallbackContext;

public class ItemGranter  extends PurchaseServiceClient {
    private final String TAG = "ItemGranter";
    
    private CallbackContext _callback;
    
    /**
     * Leaves _callback null, so grantItem takes the preference-flag path and the cancel and
     * failure handlers report nothing.
     */
    public ItemGranter(){
    	
    	Log.d(TAG, "Rebind constructor");
    }
    
    public ItemGranter(Context context, String gameName, CallbackContext callback)
    {
      super(context, gameName);
      _callback = callback;
    }

    public String grantItem(Context context, String itemData)
    {
        Log.d(TAG, "Granting item: " + itemData);
        // Either a live callback receives itemData, or the grant is recorded for init to pick up
        // later.
        if(_callback == null){
            markPendingPurchaseCompleted(context);
        }else{
            _callback.success(itemData);
            clearPendingPurchase(context);
        }
        // The item data reaches the caller only through the callback, never through this return
        // value.
        return null;
    }

    private void markPendingPurchaseCompleted(Context context){
        // save to shared preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
  	  	SharedPreferences.Editor editor = sharedPref.edit();
  	  	
  	  	// Only the flag is set; the request string stored earlier by the plugin stays in place so
  	  	// init can return it.
  	  	editor.putBoolean("WildTangentPlugin.pendingPurchaseRequestCompleted", true);
  	  	
  	  	editor.commit();
    }
    
    private void clearPendingPurchase(Context context){
        // remove from shared preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
  	  	SharedPreferences.Editor editor = sharedPref.edit();
  	  	// Removing both keys makes a later getPendingCompletedPurchases return null, so a grant
  	  	// already delivered is not reported a second time.
  	  	editor.remove("WildTangentPlugin.pendingPurchaseRequest");
  	  	editor.remove("WildTangentPlugin.pendingPurchaseRequestCompleted");
  	  	editor.commit();
    }
    
    @Override
    public void onPurchaseCanceled(Context context)
    {
    	// Cancellation sends the error string "canceled", and failure below sends "invalid".
    	if(_callback != null)
    	    _callback.error("canceled");
    }
    public void onPurchaseFailed(Context context)
    {
    	if(_callback != null)
    	    _callback.error("invalid");
    }

    /**
     * Returns the shared static user id that init loaded.
     */
    public String getUserId_2()
    {
        return GameSettings.USER_ID;
    }

}
