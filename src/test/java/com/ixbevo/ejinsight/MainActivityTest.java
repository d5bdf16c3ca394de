/*
 * Robolectric tests that drive MainActivity through its WebView. setUp builds a fresh resumed
 * activity for every test, then keeps the WebView, its shadow and the WebViewClient the activity
 * installed. Tests call the client's callbacks directly to act out page loads and link clicks,
 * then check the shadow's last loaded URL, its back, forward and reload counts, and the intents
 * the activity started. Tests seed shadow history with pushEntryToHistory before checking
 * navigation, because button images and back/forward calls depend on it. Mail tests register a
 * fake send handler in the shadow package manager, since the chooser or the toast path depends on
 * which MIME types resolve.
 */
package com.ixbevo.ejinsight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;
	private ShadowActivity shadowActivity;
	private WebView wv;
	private ShadowWebView shadowWv;
	private WebViewClient client;

	@Before
	public void setUp () {
		// setup() runs the full create, start and resume sequence, so the views, the action bar,
		// the menu and the first page load exist before any test runs.
		activity = Robolectric.buildActivity (MainActivity.class).setup ().get ();
		shadowActivity = shadowOf (activity);
		wv = activity.findViewById (R.id.webView);
		shadowWv = shadowOf (wv);
		// This is the client the activity installed on the WebView. Tests call its callbacks by
		// hand instead of waiting for real page events.
		client = shadowWv.getWebViewClient ();
	}

	@Test
	public void startShowsActionBarLoadingViewAndMainSite () {
		Intent launch = activity.getPackageManager ().getLaunchIntentForPackage ("com.ixbevo.ejinsight");
		assertEquals (MainActivity.class.getName (), launch.getComponent ().getClassName ());

		ActionBar actionBar = activity.getActionBar ();
		assertEquals (ActionBar.DISPLAY_SHOW_CUSTOM, actionBar.getDisplayOptions ());
		View custom = actionBar.getCustomView ();
		assertEquals (R.id.actionbar_custom, custom.getId ());
		assertTrue (custom.findViewById (R.id.actionbar_back) instanceof ImageView);
		assertTrue (custom.findViewById (R.id.actionbar_next) instanceof ImageView);

		assertEquals (View.VISIBLE, activity.findViewById (R.id.loadingView).getVisibility ());
		assertEquals (Config.MainWebSite.toString (), shadowWv.getLastLoadedUrl ());
		WebSettings settings = wv.getSettings ();
		assertTrue (settings.getJavaScriptEnabled ());
		assertFalse (settings.getAllowFileAccess ());
		assertFalse (settings.getAllowContentAccess ());
		assertFalse (settings.supportZoom ());
	}

	private int imageOf (int id) {
		// Returns the resource id the button's drawable was inflated from, so a test can compare
		// it directly with R.drawable ids such as btn_back_off.
		return shadowOf (((ImageView) activity.findViewById (id)).getDrawable ()).getCreatedFromResId ();
	}

	@Test
	public void pageProgressTogglesLoadingViewAndHistoryButtons () {
		View loadingView = activity.findViewById (R.id.loadingView);
		String page = "https://www.newsportal.example/a";

		// A finished load with empty history must hide the loading view and show both history
		// buttons in their off state.
		client.onPageFinished (wv, page);
		assertEquals (View.GONE, loadingView.getVisibility ());
		assertEquals (R.drawable.btn_back_off, imageOf (R.id.actionbar_back));
		assertEquals (R.drawable.btn_next_off, imageOf (R.id.actionbar_next));

		client.onPageStarted (wv, page, null);
		assertEquals (View.VISIBLE, loadingView.getVisibility ());

		shadowWv.pushEntryToHistory ("https://www.newsportal.example/1");
		shadowWv.pushEntryToHistory ("https://www.newsportal.example/2");
		shadowWv.pushEntryToHistory ("https://www.newsportal.example/3");
		// Three pushed entries leave the current position at index 2. One goBack moves it to index
		// 1, so both back (to 0) and forward (to 2) are possible, and both buttons must switch on.
		wv.goBack ();
		client.onPageFinished (wv, page);
		assertEquals (View.GONE, loadingView.getVisibility ());
		assertEquals (R.drawable.btn_back_on, imageOf (R.id.actionbar_back));
		assertEquals (R.drawable.btn_next_on, imageOf (R.id.actionbar_next));
	}

	@Test
	public void linkRoutingKeepsWhiteListAndSendsOthersOut () {
		String page = "https://www.newsportal.example/news/1";
		// An on-site page stays in the WebView (false) and must not start any outside activity.
		assertFalse (client.shouldOverrideUrlLoading (wv, page));
		assertNull (shadowActivity.getNextStartedActivity ());

		// Loading /other directly shows that after the popup-close URL is intercepted, the WebView
		// returns to page. That is the last URL the client let through, not the URL loaded most
		// recently.
		wv.loadUrl ("https://www.newsportal.example/other");
		assertTrue (client.shouldOverrideUrlLoading (wv, "https://m.facebook.com/dialog/close_popup.php?x=1"));
		assertEquals (page, shadowWv.getLastLoadedUrl ());
		wv.loadUrl ("https://www.newsportal.example/other");
		assertTrue (client.shouldOverrideUrlLoading (wv, "https://m.facebook.com/plugins/login.php?"
				+ "refsrc=https%3A%2F%2Fm.facebook.com%2Fplugins%2Fcomments.php"));
		assertEquals (page, shadowWv.getLastLoadedUrl ());

		// These two URLs are allowed to load inside the WebView even though they are not on the
		// main site.
		assertFalse (client.shouldOverrideUrlLoading (wv, "https://www.facebook.com/story.php?id=1"));
		assertFalse (client.shouldOverrideUrlLoading (wv, "about:blank"));
		assertNull (shadowActivity.getNextStartedActivity ());

		// Any other URL is intercepted and handed to an ACTION_VIEW intent whose data is the exact
		// URL.
		for (String outside : new String[] {"https://elsewhere.example/a", "https://www.facebook.com/sharer/sharer.php?u=x"}) {
			assertTrue (client.shouldOverrideUrlLoading (wv, outside));
			Intent view = shadowActivity.getNextStartedActivity ();
			assertEquals (Intent.ACTION_VIEW, view.getAction ());
			assertEquals (outside, view.getDataString ());
		}

		// With checkActivities on, starting an activity that nothing resolves fails. The client
		// must still report the URL as handled and start nothing.
		shadowOf (activity.getApplication ()).checkActivities (true);
		assertTrue (client.shouldOverrideUrlLoading (wv, "nohandler://elsewhere.example/a"));
		assertNull (shadowActivity.getNextStartedActivity ());
	}

	/**
	 * CATEGORY_DEFAULT is needed because implicit intents sent through startActivity only match
	 * filters that declare it. addDataType can throw MalformedMimeTypeException, hence the throws
	 * clause.
	 */
	private static IntentFilter sendFilter (String type) throws Exception {
		IntentFilter filter = new IntentFilter (Intent.ACTION_SEND);
		filter.addCategory (Intent.CATEGORY_DEFAULT);
		filter.addDataType (type);
		return filter;
	}

	/**
	 * Asserts that the URL was intercepted, then unwraps the ACTION_SEND intent that is carried
	 * inside the chooser's EXTRA_INTENT.
	 */
	private Intent sentBy (String url) {
		assertTrue (client.shouldOverrideUrlLoading (wv, url));
		Intent chooser = shadowActivity.getNextStartedActivity ();
		assertEquals (Intent.ACTION_CHOOSER, chooser.getAction ());
		return chooser.getParcelableExtra (Intent.EXTRA_INTENT);
	}

	@Test
	public void mailLinksOpenChooserOrToast () throws Exception {
		ShadowPackageManager pm = shadowOf (activity.getPackageManager ());
		ComponentName mailApp = new ComponentName ("mail.app", "mail.app.Send");
		pm.addActivityIfNotPresent (mailApp);
		pm.addIntentFilterForActivity (mailApp, sendFilter ("message/rfc822"));

		Intent send = sentBy ("mailto:a@x.example,b@y.example?cc=c@x.example&bcc=d@x.example"
				+ "&subject=Hi+there&body=Line%201%26more");
		assertEquals (Intent.ACTION_SEND, send.getAction ());
		assertEquals ("message/rfc822", send.getType ());
		assertArrayEquals (new String[] {"a@x.example", "b@y.example"}, send.getStringArrayExtra (Intent.EXTRA_EMAIL));
		assertArrayEquals (new String[] {"c@x.example"}, send.getStringArrayExtra (Intent.EXTRA_CC));
		assertArrayEquals (new String[] {"d@x.example"}, send.getStringArrayExtra (Intent.EXTRA_BCC));
		assertEquals ("Hi there", send.getStringExtra (Intent.EXTRA_SUBJECT));
		assertEquals ("Line 1&more", send.getStringExtra (Intent.EXTRA_TEXT));

		// An empty subject and a body value that itself contains '=' must both leave their extras
		// unset rather than put in empty or partial text.
		send = sentBy ("mailto:a@x.example?subject=&body=a=b");
		assertFalse (send.hasExtra (Intent.EXTRA_SUBJECT));
		assertFalse (send.hasExtra (Intent.EXTRA_TEXT));

		pm.clearIntentFilterForActivity (mailApp);
		// When the only handler accepts just text/plain, the send intent must fall back to that
		// type.
		pm.addIntentFilterForActivity (mailApp, sendFilter ("text/plain"));
		assertEquals ("text/plain", sentBy ("mailto:a@x.example").getType ());

		// With no filter left, nothing can send mail. The client shows the toast, starts no
		// activity and loads nothing new, so the main site is still the last URL.
		pm.clearIntentFilterForActivity (mailApp);
		assertTrue (client.shouldOverrideUrlLoading (wv, "mailto:a@x.example"));
		assertNull (shadowActivity.getNextStartedActivity ());
		assertEquals ("Your device is not configure to send any message yet!", ShadowToast.getTextOfLatestToast ());
		assertEquals (Config.MainWebSite.toString (), shadowWv.getLastLoadedUrl ());
	}

	@Test
	public void navigationButtonsAndBackKeyWalkHistory () {
		shadowWv.pushEntryToHistory ("https://www.newsportal.example/1");
		shadowWv.pushEntryToHistory ("https://www.newsportal.example/2");
		// With two history entries the back button's click calls goBack once. The forward click
		// then calls goForward once.
		activity.findViewById (R.id.actionbar_back).performClick ();
		assertEquals (1, shadowWv.getGoBackInvocations ());
		activity.findViewById (R.id.actionbar_next).performClick ();
		assertEquals (1, shadowWv.getGoForwardInvocations ());

		// A full press and release of the back key is sent. The expected second goBack shows the
		// key walks history instead of finishing the activity.
		activity.dispatchKeyEvent (new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent (new KeyEvent (KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals (2, shadowWv.getGoBackInvocations ());
		assertFalse (activity.isFinishing ());
	}

	@Test
	public void menuOffersBackForwardHomeAndRefresh () {
		shadowWv.pushEntryToHistory ("https://www.newsportal.example/1");
		shadowWv.pushEntryToHistory ("https://www.newsportal.example/2");
		// mainMenu is read from the activity's field, which must have been filled in when setup
		// created the options menu.
		Menu menu = activity.mainMenu;
		assertEquals (4, menu.size ());
		assertEquals ("Back", menu.findItem (R.id.actionbar_back).getTitle ().toString ());
		assertEquals ("Forward", menu.findItem (R.id.actionbar_next).getTitle ().toString ());

		assertTrue (menu.performIdentifierAction (R.id.actionbar_back, 0));
		assertEquals (1, shadowWv.getGoBackInvocations ());
		assertTrue (menu.performIdentifierAction (R.id.actionbar_next, 0));
		assertEquals (1, shadowWv.getGoForwardInvocations ());
		// Loading another URL first shows that the home item really reloads the main site rather
		// than leaving the last URL unchanged.
		wv.loadUrl ("https://www.newsportal.example/other");
		assertTrue (menu.performIdentifierAction (R.id.action_home, 0));
		assertEquals (Config.MainWebSite.toString (), shadowWv.getLastLoadedUrl ());
		assertTrue (menu.performIdentifierAction (R.id.action_refresh, 0));
		assertEquals (1, shadowWv.getReloadInvocations ());
	}
}
