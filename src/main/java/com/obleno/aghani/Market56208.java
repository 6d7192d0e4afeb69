/*
 * Opens an app-store page for a link fragment kept in a string resource. MarketUtils checks pick
 * the store, Amazon first, then Samsung, otherwise Google Play, and Analytics records the store
 * and address; every path ends by logging a Market view.
 */
package com.obleno.aghani;

import android.content.Context;
import android.widget.Toast;

public class Market56208 {

	public void runIntent(final Context context) {

		final String sublink = context.getApplicationContext().getResources()
				.getString(R.string.Market56208_sublink);

		if(MarketUtils.isAmazon()){
			String amazon_pkg_name = MarketUtils.getAmazonPackageName(sublink);
			// An empty package name means the fragment gave no Amazon target, so only a toast is
			// shown and no store is opened.
			if(amazon_pkg_name.length() > 0){
				String uri = "amzn" + "://apps/" + amazon_pkg_name;
				MarketUtils.openMarket(context, uri, "http" + "://www.amazon.com/gp/mas/dl/" + amazon_pkg_name);
				Analytics.trackMarketUri("Market",uri, null);
				Analytics.trackMarketName("Market", "Amazon", null);
				Analytics.send();
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if(MarketUtils.isSamsung()){
			String samsungAppsLink = MarketUtils.getSamsungAppsLink(context, sublink);
			// Unlike the Amazon branch, a null or empty Samsung link fails silently with no toast.
			if(samsungAppsLink != null && !samsungAppsLink.equals("")){
				MarketUtils.openMarket(context, samsungAppsLink, samsungAppsLink);
				Analytics.trackMarketUri("Market", samsungAppsLink, null);
				Analytics.trackMarketName("Market", "Samsung Apps", null);
				Analytics.send();
			}
		}
		else {
		String uri = "market" + "://" + sublink;
		String url;
		if (sublink.startsWith("details?")
				|| sublink.startsWith("developer?"))
			url = "http" + "://play.google.com/store/apps/" + sublink;
		else
			url = "http" + "://play.google.com/store/" + sublink;
			MarketUtils.openMarket(context, uri, url);
			Analytics.trackMarketUri("Market", uri, null);
			Analytics.trackMarketName("Market", "Google Play", null);
			Analytics.send();
		}

		Analytics.trackView("Market");
		Analytics.send();
	}

}
