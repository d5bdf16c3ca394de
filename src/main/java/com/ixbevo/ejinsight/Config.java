/*
 * Holds the start page the web view opens and the hosts it keeps inside the app.
 */
package com.ixbevo.ejinsight;

import android.net.Uri;

public class Config {

	public static Uri MainWebSite = Uri.parse ("https://www.newsportal.example/");
	public static String[] inAppBrowserHostWhiteList = {"test.newsportal.example", "www.newsportal.example", "newsportal.example"};
}
