/*
 * Launches the app's launcher activity under Robolectric and gives the other tests their shared
 * start. launch takes the activity class from the package manager's launch intent, started polls
 * until the WebView exists, and webView finds it in the main layout. The start test prints the
 * splash state, the loaded URL, the user agent and the menu titles instead of asserting them.
 */
package com.zalvodor.adrivo.boxen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/**
 * The start: Robolectric is Boxen's host here. Starts Boxen from the manifest's launcher intent and
 * prints the first screen. Run by name (see README); `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxenStart {

	/** Starts the launcher activity as Android would, then lets its posted start create the WebView. */
	static ActivityController<Boxen> launch(Context context) throws Exception
	{
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The manifest decides which activity starts. asSubclass throws ClassCastException if that
		// activity is not a Boxen.
		Class<? extends Boxen> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Boxen.class);
		return started(Robolectric.buildActivity((Class<Boxen>) launcher, intent).setup());
	}

	/** Waits for Boxen's start thread, then runs what it posted to the main looper. */
	static ActivityController<Boxen> started(ActivityController<Boxen> controller) throws Exception
	{
		// Polls at most 250 times with a 20 ms sleep, which is about 5 s. On timeout it still
		// returns the controller, so webView can give callers null.
		for (int i = 0; i < 250 && webView(controller.get()) == null; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return controller;
	}

	static WebView webView(Boxen boxen)
	{
		LinearLayout layout = boxen.findViewById(R.id.mainLayout);
		// The WebView is expected as the layout's second child, so a count of 0 or 1 means it is
		// not added yet. The cast throws if that child is another kind of view.
		return layout.getChildCount() > 1 ? (WebView) layout.getChildAt(1) : null;
	}

	@Test
	public void start() throws Exception
	{
		Boxen boxen = launch(RuntimeEnvironment.getApplication()).get();
		WebView webView = webView(boxen);
		System.out.println("Splash visible: " + boxen.findViewById(R.id.splashScreen).isShown());
		System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("User agent: " + webView.getSettings().getUserAgentString());
		Menu menu = new RoboMenu(boxen);
		boxen.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) System.out.println("Menu: " + menu.getItem(i).getTitle());
	}
}
