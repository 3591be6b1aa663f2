/*
 * Starts a Cordova activity that registers the plugin named in plugin.xml. XPath reads the first
 * feature's name and its android-package class, and addService registers that pair before the
 * launch URL loads. makeWebView builds a web view that does not hand plugin results to JavaScript:
 * it stores each one in the public results map under its callback id, so tests can read any answer
 * directly.
 */
package com.jaltavo.plugins.WildTangent;

import android.os.Bundle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.w3c.dom.Document;

/** An app as the Cordova CLI builds it with this plugin: the feature that plugin.xml declares is registered. */
public class ExampleActivity extends CordovaActivity {
    /**
     * Keyed by callback id; a second result for the same id replaces the first, so only the latest
     * answer is visible.
     */
    public final Map<String, PluginResult> results = new HashMap<String, PluginResult>();
    public CordovaWebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        try {
            // The path is relative to the working directory, so tests must run where plugin.xml
            // sits.
            Document manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("plugin.xml"));
            XPath xpath = XPathFactory.newInstance().newXPath();
            // String evaluation takes the first matching node, so only the first declared feature
            // is registered.
            addService(xpath.evaluate("//feature/@name", manifest),
                    xpath.evaluate("//feature/param[@name='android-package']/@value", manifest));
        } catch (Exception e) {
            // A missing or malformed plugin.xml fails activity creation outright rather than
            // leaving the plugin unregistered.
            throw new RuntimeException(e);
        }
        loadUrl(launchUrl);
    }

    @Override
    protected CordovaWebView makeWebView() {
        webView = new CordovaWebView(this) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.put(callbackId, result);
            }

            @Override
            protected boolean setFrame(int left, int top, int right, int bottom) {
                // Robolectric's WebView has no engine to take the frame that layout gives it: the view takes it
                setLeft(left);
                setTop(top);
                setRight(right);
                setBottom(bottom);
                // Returning true reports that the frame changed, so width and height read back as
                // laid out.
                return true;
            }
        };
        return webView;
    }
}
