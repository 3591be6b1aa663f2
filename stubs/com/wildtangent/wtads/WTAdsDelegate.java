/* Stand-in for the WildTangent SDK's ads delegate. */
package com.wildtangent.wtads;

public interface WTAdsDelegate {
    void appShouldPause();

    void appShouldResume();

    void browserDidHide();

    void browserWillDisplay();

    void wtadsReady();
}
