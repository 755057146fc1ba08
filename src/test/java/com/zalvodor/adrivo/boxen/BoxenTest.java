/*
 * Checks Boxen's behaviour after launch by calling its WebViewClient and WebChromeClient callbacks
 * directly, so no real page ever loads. Each test starts from a fresh launch in the @Before
 * method, which stores the controller, activity, WebView and start URL that the small helpers
 * read. Two custom shadows record WebView timer and cookie-sync calls in static flags, and the
 * lifecycle test reads these flags.
 */
package com.zalvodor.adrivo.boxen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCookieSyncManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** What Boxen does after launch, each through Boxen started from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BoxenTest.TimerShadow.class, BoxenTest.SyncShadow.class})
public class BoxenTest {
	// Reassigned by launch(), which some tests call again partway through to get a fresh activity
	// with its splash showing.
	private ActivityController<Boxen> controller;
	private Boxen boxen;
	private WebView web;
	private String url;

	@Before
	public void launch() throws Exception
	{
		controller = BoxenStart.launch(RuntimeEnvironment.getApplication());
		boxen = controller.get();
		web = BoxenStart.webView(boxen);
		url = boxen.getString(R.string.URL);
	}

	// These helpers read the current web field, so after a relaunch or recreate they follow the
	// new WebView.
	private ShadowWebView page() { return shadowOf(web); }
	private WebViewClient client() { return page().getWebViewClient(); }
	private WebChromeClient chrome() { return page().getWebChromeClient(); }
	private int visibility(int id) { return boxen.findViewById(id).getVisibility(); }

	@Test
	public void splashGoesOnTapFinishedPageOrEnoughProgress() throws Exception
	{
		boxen.findViewById(R.id.splashScreen).performClick();
		assertEquals(View.GONE, visibility(R.id.splashScreen));

		launch();
		client().onPageFinished(web, url);
		assertEquals(View.GONE, visibility(R.id.splashScreen));

		launch();
		chrome().onProgressChanged(web, 80);
		assertEquals(View.VISIBLE, visibility(R.id.splashScreen));
		// Moving starttime back 2000 ms makes the activity look 2 s old. Progress 80 right after
		// launch keeps the splash, but the lower progress of 60 hides it once time has passed, so
		// elapsed time is expected to count, not progress alone.
		boxen.starttime -= 2000;
		chrome().onProgressChanged(web, 60);
		assertEquals(View.GONE, visibility(R.id.splashScreen));

		launch();
		// Starting 1900 ms back, full progress leaves the splash up at first, so its hiding is
		// expected to run later as work on the main looper.
		boxen.starttime = System.currentTimeMillis() - 1900;
		chrome().onProgressChanged(web, 100);
		assertEquals(View.VISIBLE, visibility(R.id.splashScreen));
		// After the sleep, about 2.5 s have passed since starttime, and only then does idling run
		// the pending work.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, visibility(R.id.splashScreen));
	}

	@Test
	public void progressBarFollowsTheLoad()
	{
		chrome().onProgressChanged(web, 40);
		assertEquals(40, ((ProgressBar) boxen.findViewById(R.id.mainProgressBar)).getProgress());
		assertEquals(View.VISIBLE, visibility(R.id.mainProgressBar));
		chrome().onProgressChanged(web, 100);
		// INVISIBLE, not GONE, keeps the bar's place in the layout once the load ends.
		assertEquals(View.INVISIBLE, visibility(R.id.mainProgressBar));
	}

	@Test
	public void linksStayInTheSiteAndLeaveItOutside()
	{
		// A link to the start URL is expected to be taken over (true) and to clear history.
		assertTrue(client().shouldOverrideUrlLoading(web, url));
		assertTrue(page().wasClearHistoryCalled());
		// Pushed entries fake a back stack, which ShadowWebView does not build from real
		// navigation. With a single entry, even an outside link is expected to load in the
		// WebView.
		page().pushEntryToHistory(url);
		client().shouldOverrideUrlLoading(web, "http://other.example/");
		assertEquals("http://other.example/", page().getLastLoadedUrl());

		// With two entries, a same-site link loads in place. An outside link instead goes to an
		// ACTION_VIEW intent and leaves the last loaded URL unchanged.
		page().pushEntryToHistory(url + "a");
		client().shouldOverrideUrlLoading(web, url + "b");
		assertEquals(url + "b", page().getLastLoadedUrl());
		client().shouldOverrideUrlLoading(web, "http://other.example/");
		assertEquals(url + "b", page().getLastLoadedUrl());
		Intent out = shadowOf(boxen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://other.example/", out.getDataString());
		client().shouldOverrideUrlLoading(web, "market://details?id=x");
		assertEquals("market://details?id=x", shadowOf(boxen).getNextStartedActivity().getDataString());
		// checkActivities(true) makes startActivity throw when no activity resolves the intent,
		// and each of the two failed links is then expected to show a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		client().shouldOverrideUrlLoading(web, "http://other.example/");
		client().shouldOverrideUrlLoading(web, "market://details?id=x");
		assertEquals(2, ShadowToast.shownToastCount());

		// When there is history, the start URL is expected to step back once instead of loading,
		// and to start no activity.
		client().shouldOverrideUrlLoading(web, url);
		assertEquals(1, page().getGoBackInvocations());
		assertEquals(url + "b", page().getLastLoadedUrl());
		assertNull(shadowOf(boxen).getNextStartedActivity());
	}

	@Test
	public void loadErrorShowsToastAndDialog()
	{
		// A connection error is expected to hide the splash and to show both a toast and an Error
		// dialog whose message is the description.
		client().onReceivedError(web, WebViewClient.ERROR_CONNECT, "no connection", url);
		assertEquals(View.GONE, visibility(R.id.splashScreen));
		assertEquals("An error occurred: no connection", ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle());
		assertEquals("no connection", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void optionsMenuShowsAboutLoadsStartPageAndQuits()
	{
		shadowOf(boxen).clickMenuItem(R.id.menu_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("About", shadowOf(about).getTitle());
		assertEquals(boxen.getString(R.string.about_text), shadowOf(about).getMessage());

		// Loading another page first lets the start-page item show up as a real reload of url.
		web.loadUrl(url + "a");
		shadowOf(boxen).clickMenuItem(R.id.menu_startpage);
		assertEquals(url, page().getLastLoadedUrl());
		assertTrue(page().wasClearHistoryCalled());
		assertFalse(boxen.isFinishing());
		shadowOf(boxen).clickMenuItem(R.id.menu_quit);
		assertTrue(boxen.isFinishing());
	}

	private void back()
	{
		// Sends a full press, down and then up, as a hardware back key would.
		boxen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		boxen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backStepsBackThenLeaves()
	{
		// Two entries let the first back step inside the WebView. After that goBack the shadow has
		// nothing left, so the second back is expected to finish the activity.
		page().pushEntryToHistory(url);
		page().pushEntryToHistory(url + "a");
		back();
		assertEquals(1, page().getGoBackInvocations());
		assertFalse(boxen.isFinishing());
		back();
		assertTrue(boxen.isFinishing());
	}

	@Test
	public void rotationKeepsThePage() throws Exception
	{
		page().pushEntryToHistory(url);
		page().pushEntryToHistory(url + "a");
		// recreate rebuilds the activity as a rotation would, and started waits for the new
		// WebView. The fields are reassigned because the old ones point at the destroyed instance.
		boxen = BoxenStart.started(controller.recreate()).get();
		web = BoxenStart.webView(boxen);
		assertEquals(url + "a", page().getLastLoadedUrl());
		assertTrue(web.canGoBack());
	}

	/** Records what Robolectric's shadows leave unrecorded: WebView timers and cookie sync. */
	@Implements(WebView.class)
	public static class TimerShadow extends ShadowWebView {
		/**
		 * The flag is static, so the test reads it from the class without a shadow instance.
		 * Nothing resets it between tests.
		 */
		static boolean paused;
		@Implementation protected void pauseTimers() { paused = true; }
		@Implementation protected void resumeTimers() { paused = false; }
	}

	// Like TimerShadow, it keeps cookie-sync state in a static flag that the lifecycle test reads.
	@Implements(CookieSyncManager.class)
	public static class SyncShadow extends ShadowCookieSyncManager {
		static boolean syncing;
		@Implementation protected void startSync() { syncing = true; }
		@Implementation protected void stopSync() { syncing = false; }
	}

	@Test
	public void pauseStopsTimersAndSyncResumeStartsThemDestroyClearsCache()
	{
		// Pause, then resume, checks both directions of each flag. Destroy is reached through
		// pause and stop, the order the lifecycle requires.
		controller.pause();
		assertTrue(TimerShadow.paused);
		assertFalse(SyncShadow.syncing);
		controller.resume();
		assertFalse(TimerShadow.paused);
		assertTrue(SyncShadow.syncing);
		controller.pause().stop().destroy();
		assertTrue(page().wasClearCacheCalled());
	}
}
