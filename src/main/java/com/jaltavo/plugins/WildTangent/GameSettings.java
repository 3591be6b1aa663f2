/*
 * Holds five static game-identity strings that the plugin and the item granter read.
 * loadValuesFromJSON fills them from a JSON object. saveValuesToPrefs writes them to the app's
 * default shared preferences under "GameSettings."-prefixed keys. loadValuesFromPrefs reads them
 * back. The fields are plain static state, so every reader sees whichever load ran last.
 */
package com.jaltavo.plugins.WildTangent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSettings {
	/**
	 * The fields start as empty strings and stay that way until a load method assigns them.
	 */
	public static String PARTNER_NAME = "";
	public static String SITE_NAME = "";
	public static String GAME_NAME = "";
	public static String PUBLIC_SIGNATURE_KEY = "";
	public static String USER_ID = "";
 
	public static final boolean USE_SIGNATURES = false;

    public static final Class<?> ITEM_GRANTER = ItemGranter.class;
    
    /**
     * getString throws JSONException for a missing key. Because the fields are assigned in order,
     * a missing "game" leaves PARTNER_NAME and SITE_NAME already updated while GAME_NAME,
     * PUBLIC_SIGNATURE_KEY and USER_ID keep their old values.
     */
    public static void loadValuesFromJSON(JSONObject values) throws JSONException
    {
        PARTNER_NAME = values.getString("partner");
        SITE_NAME = values.getString("site");
        GAME_NAME = values.getString("game");
        PUBLIC_SIGNATURE_KEY = values.getString("publicSignature");
        USER_ID = values.getString("userId");
    }
    
    public static void saveValuesToPrefs(Context ctx)
    {
        // save to shared preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
  	  	SharedPreferences.Editor editor = sharedPref.edit();
  	  	editor.putString("GameSettings.PARTNER_NAME", PARTNER_NAME);
  	  	editor.putString("GameSettings.SITE_NAME", SITE_NAME);
  	  	editor.putString("GameSettings.GAME_NAME", GAME_NAME);
  	  	editor.putString("GameSettings.PUBLIC_SIGNATURE_KEY", PUBLIC_SIGNATURE_KEY);
  	  	editor.putString("GameSettings.USER_ID", USER_ID);
  	  	// commit writes synchronously, so the values are on disk when this method returns.
  	  	editor.commit();
        
    }
    public static void loadValuesFromPrefs(Context ctx)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

  	  	// Each default is the field's current value, so a key that was never saved leaves that
  	  	// field unchanged; for example, before any save the field stays "".
  	  	PARTNER_NAME = sharedPref.getString("GameSettings.PARTNER_NAME", PARTNER_NAME);
  	  	SITE_NAME = sharedPref.getString("GameSettings.SITE_NAME", SITE_NAME);
  	  	GAME_NAME = sharedPref.getString("GameSettings.GAME_NAME", GAME_NAME);
  	  	PUBLIC_SIGNATURE_KEY = sharedPref.getString("GameSettings.PUBLIC_SIGNATURE_KEY", PUBLIC_SIGNATURE_KEY);
  	  	USER_ID = sharedPref.getString("GameSettings.USER_ID", USER_ID);
    }
}
