/*
 * Shows the configured site in a single WebView, with custom action-bar back and next buttons and
 * menu items for back, forward, home and refresh. onCreate loads the host whitelist into a set,
 * wires the buttons, starts loading the start page and installs a WebViewClient. That client shows
 * a loading overlay while a page loads, and on finish it swaps the button images to match the
 * view's history. Link clicks pass through shouldOverrideUrlLoading, which sends mailto links to
 * Util, keeps whitelisted hosts in the view and hands other hosts to an external app. Some
 * facebook.com pages are exceptions: they stay in the view or send it back to the last whitelisted
 * page.
 */
package com.ixbevo.ejinsight;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.Set;
import java.util.TreeSet;

public class MainActivity extends Activity {
	protected View loadingView;
	protected WebView wv;
	protected Menu mainMenu;
	/**
	 * Lookup is exact and case-sensitive, so a bare domain and its www form each need their own
	 * entry.
	 */
	protected Set<String> hostWhiteList;
	/**
	 * Set only when a followed link goes to a whitelisted host; the facebook.com popup handling
	 * reloads it.
	 */
	protected String lastWVPage;
	protected View searchPanel;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//--- restore host white list ---
		hostWhiteList = new TreeSet<String> ();
		for( String host : Config.inAppBrowserHostWhiteList ) {
			hostWhiteList.add(host);
		}

		//--- action bar ---

		ActionBar actionBar = getActionBar();
		View actionBarView = getLayoutInflater().inflate(R.layout.my_action_bar, null);
		actionBar.setCustomView(actionBarView);
		// Passing only DISPLAY_SHOW_CUSTOM replaces all display options, so only the inflated
		// custom view shows in the bar.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		//--- init view ---

		loadingView = findViewById(R.id.loadingView);
		// The overlay stays visible until the first onPageFinished hides it.
		loadingView.setVisibility (View.VISIBLE);
		wv = findViewById(R.id.webView);

		ImageView ib_actbar_back = findViewById (R.id.actionbar_back);
		ib_actbar_back.setOnClickListener( new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				onBackPressed ();
			}
		});

		View ib_actbar_next = findViewById(R.id.actionbar_next);
		ib_actbar_next.setOnClickListener( new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				onNextPressed ();
			}
		});


		wv.loadUrl (Config.MainWebSite.toString());
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				loadingView.setVisibility (View.GONE);
				wv.setAlpha(1.0f);

				ImageView ib_actbar_back = findViewById (R.id.actionbar_back);
				ImageView ib_actbar_next = findViewById (R.id.actionbar_next);

				// History is read when loading finishes, so the images match the page just shown;
				// on the first page canGoBack is false and the back button shows its off image.
				if (wv.canGoBack()) {
					ib_actbar_back.setImageResource( R.drawable.btn_back_on );
				} else {
					ib_actbar_back.setImageResource( R.drawable.btn_back_off );
				}

				if (wv.canGoForward()) {
					ib_actbar_next.setImageResource( R.drawable.btn_next_on );
				} else {
					ib_actbar_next.setImageResource( R.drawable.btn_next_off );
				}
			}

			@Override
			public void  onPageStarted (WebView view, String url, Bitmap favicon) {
				super.onPageStarted (view, url, favicon);
				
				loadingView.setVisibility (View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading (WebView view, String url) {
				// Returning true stops the WebView from loading the URL itself; false lets it load
				// in place.
				boolean ret = false;
				Uri u = Uri.parse (url);
				if (u != null) {
					Log.d ("NewsPortal", "Loading URL: " + u);

					//mailto:
					if (Util.handleMailToUrl (url, MainActivity.this)) {
						ret = true;
					}
					else {
						String host = u.getHost ();
						// URLs with no host return false and load in the view.
						if (host != null) {
							//white listed page
							if (hostWhiteList.contains (host)) {
								lastWVPage = url;
							}
							else {
								if (host.equals ("m.facebook.com") || host.equals ("www.facebook.com")) {
									//don't handle comment iframe evil redirect, close facebook popup, return to last WV view
									if (url.indexOf ("close_popup.php") > 0 || (url.indexOf ("m.facebook.com/plugins/") > 0 && url.indexOf("refsrc=https%3A%2F%2Fm.facebook.com%2Fplugins%2Fcomments.php") > 0)) {
										wv.loadUrl (lastWVPage);
										return true;
									}
									//don't handle FB share page
									else if (url.indexOf ("sharer/sharer.php") < 0) {
										return ret;
									}
								}
								//not white listed host
								Intent myIntent = new Intent (Intent.ACTION_VIEW, u);
								try {
									startActivity (myIntent);
								} catch (ActivityNotFoundException e) {
									// No installed app handles this link: it is not opened.
								}
								// The link counts as handled even when no app accepted it, so it
								// is neither opened externally nor loaded in place.
								ret = true;
							}
						}
					}
				}
				return ret;
			}
		});


		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// JavaScript is on, while local file and content-provider access stay off.
		webSettings.setAllowFileAccess (false);
		webSettings.setAllowContentAccess (false);
		webSettings.setSupportZoom (false);
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		mainMenu = menu;
		getMenuInflater ().inflate (R.menu.main_menu2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// Handle item selection
		boolean ret = true;
		switch (item.getItemId()) {
			case R.id.actionbar_back:
				onBackPressed ();
				break;
			case R.id.actionbar_next:
				onNextPressed ();
				break;
			case R.id.action_home:
				onHomePressed ();
				break;
			case R.id.action_refresh:
				wv_refresh ();
				break;
			default:
				// Ids not matched above go to the default handler, and its result is returned.
				ret = super.onOptionsItemSelected (item);
				break;
		}
		return ret;
	}

	public void onNextPressed () {
		wv.goForward ();
	}

	public void onHomePressed () {
		wv.loadUrl (Config.MainWebSite.toString());
	}

	public void wv_refresh () {
		wv.reload ();
	}


	@Override
	public void onBackPressed () {
		// The default handler is not called, so the back key only steps through web history; on
		// the first page the activity stays open.
		wv.goBack ();
	}
}
