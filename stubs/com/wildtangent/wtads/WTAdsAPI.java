/* Stand-in for the WildTangent SDK's ads API: the ad sizes that the plugin asks for. */
package com.wildtangent.wtads;

public interface WTAdsAPI {
    enum AdSizes { AdSize300x250 }
}
