/*
 * Drives the plugin through Cordova's plugin manager inside a Robolectric-built ExampleActivity.
 * exec sends an action with JSON-array arguments under a fresh callback id, and result drains the
 * main looper before reading what the web view stored for that id. The tests cover saving and
 * reloading settings, purchase outcomes set by the billing switch, the install prompt when binding
 * fails, a grant arriving after a restart, ad placement and scaling, interstitials, unknown
 * actions and unbinding on destroy. start gives each test a new activity, and unpaid resets the
 * static paid flag afterwards.
 */
package com.jaltavo.plugins.WildTangent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.wildtangent.igp.PurchaseServiceClient;
import com.wildtangent.igp.TestBilling;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WildTangentPluginTest {
    /**
     * One object holding the five fields init reads; the single quotes and bare names rely on
     * org.json's lenient parsing.
     */
    private static final String SETTINGS = "[{partner:'p1', site:'s1', game:'g1', publicSignature:'k1', userId:'u1'}]";

    private ActivityController<ExampleActivity> controller;
    private ExampleActivity activity;
    /**
     * Numbers each callback id so results from earlier execs in the same test are never read by
     * mistake.
     */
    private int callbacks;

    @Before
    public void start() {
        // setup drives the activity to visible, so onCreate has registered the plugin and the web
        // view has a laid-out size.
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void unpaid() {
        // The flag is static, so a test that sets it paid would otherwise make later tests'
        // purchases succeed.
        TestBilling.setPaid(false);
    }

    private String exec(String action, String args) {
        String callbackId = "WildTangent" + callbacks++;
        activity.webView.pluginManager.exec("WildTangent", action, callbackId, args);
        return callbackId;
    }

    private PluginResult result(String callbackId) {
        // Answers may be posted to the main looper; without idling, a purchase result is still
        // absent, as purchaseAnswersCanceledPaidOrFailed shows.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.results.get(callbackId);
    }

    private void assertResult(PluginResult.Status status, String message, PluginResult result) {
        // getStatus returns an int, hence the ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private static String settings() {
        // Joins the five static fields with spaces so one assertion checks them all.
        return GameSettings.PARTNER_NAME + " " + GameSettings.SITE_NAME + " " + GameSettings.GAME_NAME + " "
                + GameSettings.PUBLIC_SIGNATURE_KEY + " " + GameSettings.USER_ID;
    }

    private ViewGroup contentRoot() {
        // Child 0 of the content frame is the activity's content view, which the first exec is
        // expected to replace with a RelativeLayout.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void firstExecWrapsTheWebViewRootInARelativeLayout() {
        exec("closeAd", "[]");
        ViewGroup newRoot = contentRoot();
        assertTrue(newRoot instanceof RelativeLayout);
        // The web view sits in an intermediate parent inside the new root, hence the grandparent.
        assertSame(newRoot, activity.webView.getParent().getParent());
    }

    @Test
    public void initSavesTheSettingsAndAnswersAnErrorForAMissingField() {
        assertResult(PluginResult.Status.OK, null, result(exec("init", SETTINGS)));
        assertEquals("p1 s1 g1 k1 u1", settings());
        String saved = "";
        for (String key : new String[] {"PARTNER_NAME", "SITE_NAME", "GAME_NAME", "PUBLIC_SIGNATURE_KEY", "USER_ID"}) {
            // A missing key would append the text null; each value is followed by a space, so the
            // expected string ends with one.
            saved += prefs().getString("GameSettings." + key, null) + " ";
        }
        assertEquals("p1 s1 g1 k1 u1 ", saved);

        String noUserId = "[{partner:'p2', site:'s2', game:'g2', publicSignature:'k2'}]";
        // Expects org.json's missing-key message passed back as the error text.
        assertResult(PluginResult.Status.ERROR, "No value for userId", result(exec("init", noUserId)));
    }

    @Test
    public void loadValuesFromPrefsRestoresWhatInitSaved() {
        result(exec("init", SETTINGS));
        // Overwriting first proves the values come back from preferences, not from leftover
        // statics.
        GameSettings.PARTNER_NAME = GameSettings.SITE_NAME = GameSettings.GAME_NAME = "changed";
        GameSettings.PUBLIC_SIGNATURE_KEY = GameSettings.USER_ID = "changed";

        GameSettings.loadValuesFromPrefs(activity);

        assertEquals("p1 s1 g1 k1 u1", settings());
    }

    @Test
    public void purchaseAnswersCanceledPaidOrFailed() {
        String canceled = exec("purchaseItem", "['sword', 'request-1']");
        // The request id is saved before the service answers.
        assertEquals("request-1", prefs().getString("WildTangentPlugin.pendingPurchaseRequest", null));
        // No answer yet: the purchase resolves only once the looper runs the service connection.
        assertNull(activity.results.get(canceled));
        assertResult(PluginResult.Status.ERROR, "canceled", result(canceled));

        TestBilling.setPaid(true);
        assertResult(PluginResult.Status.OK, "{\"item\":\"shield\"}", result(exec("purchaseItem", "['shield', 'request-2']")));
        assertFalse(prefs().contains("WildTangentPlugin.pendingPurchaseRequest"));

        String failed = exec("purchaseItem", "['helmet', 'request-3']");
        ((WildTangentPlugin) activity.webView.pluginManager.getPlugin("WildTangent")).client.onPurchaseFailed(activity);
        assertResult(PluginResult.Status.ERROR, "invalid", result(failed));
    }

    @Test
    public void purchaseWithoutTheServiceOffersTheInstall() {
        // Makes bindService return false for the purchase service, so bind reports it unavailable.
        shadowOf(activity.getApplication()).declareComponentUnbindable(
                new ComponentName(PurchaseServiceClient.SERVICE_PACKAGE, PurchaseServiceClient.SERVICE_CLASS));

        assertResult(PluginResult.Status.ERROR, "WT Not installed", result(exec("purchaseItem", "['sword', 'request-1']")));

        // Accepting the install dialog is expected to start a VIEW intent for the site.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://m.wildtangent.com", site.getDataString());
    }

    @Test
    public void itemGrantedAfterARestartAnswersTheNextInitOnce() throws Exception {
        exec("purchaseItem", "['sword', 'request-1']");
        // Destroying and starting again gives a new activity while request-1 is still pending.
        controller.destroy();
        start();

        // Built through its no-argument constructor, so it has no context or item name of its own.
        PurchaseServiceClient rebuilt = (PurchaseServiceClient) GameSettings.ITEM_GRANTER.getDeclaredConstructor().newInstance();
        rebuilt.onPurchaseCanceled(activity);
        rebuilt.onPurchaseFailed(activity);
        rebuilt.grantItem(activity, "{\"item\":\"sword\"}");

        // The first init after the grant answers with the pending request id; the second answers
        // null, so the grant is delivered once.
        assertResult(PluginResult.Status.OK, "request-1", result(exec("init", SETTINGS)));
        assertResult(PluginResult.Status.OK, null, result(exec("init", SETTINGS)));
    }

    @Test
    public void injectAdPlacesAScaledAdThatMovesAndCloses() {
        result(exec("init", SETTINGS));
        // Fits the 150x125 ad space into the web view; for a 480x800 view, min(3.2, 6.4) gives
        // 3.2, so an ad at (10, 20) lands at (32, 64) sized 960x800.
        float scale = Math.min(activity.webView.getWidth() / 150f, activity.webView.getHeight() / 125f);
        // Zero would mean no layout happened; the setFrame override in ExampleActivity gives the
        // view its size.
        assertTrue(scale > 0);

        exec("injectAd", "[10, 20, 150, 125]");
        ViewGroup newRoot = contentRoot();
        // Index 0 holds the web view's container, so the ad is the second child.
        View ad = newRoot.getChildAt(1);
        assertEquals(10 * scale, ad.getX(), 0.001f);
        assertEquals(20 * scale, ad.getY(), 0.001f);
        assertEquals((int) (300 * scale), ad.getLayoutParams().width);
        assertEquals((int) (250 * scale), ad.getLayoutParams().height);

        exec("injectAd", "[30, 40, 150, 125]");
        // A second injectAd moves the existing ad rather than adding another.
        assertEquals(2, newRoot.getChildCount());
        assertEquals(30 * scale, ad.getX(), 0.001f);
        assertEquals(40 * scale, ad.getY(), 0.001f);

        exec("closeAd", "[]");
        // closeAd removes the ad, leaving only the container.
        assertEquals(1, newRoot.getChildCount());
    }

    @Test
    public void showInterstitialSucceedsWhenNoneIsAvailable() {
        result(exec("init", SETTINGS));
        // Having no interstitial available still answers OK, not an error.
        assertEquals(PluginResult.Status.OK.ordinal(), result(exec("showInterstitial", "[]")).getStatus());
    }

    @Test
    public void unknownActionAnswersInvalidAction() {
        // Cordova answers INVALID_ACTION when the plugin does not handle an action.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), result(exec("refund", "[]")).getStatus());
    }

    @Test
    public void destroyUnbindsThePurchaseClient() {
        result(exec("purchaseItem", "['sword', 'request-1']"));
        controller.destroy();
        // The single connection is the one bound for the purchase.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }
}
