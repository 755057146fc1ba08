/*
 * Shows a start URL, read from a string resource, in a WebView behind a splash screen, and routes
 * each link either into the WebView or to an external app. onCreate inflates the layout, then
 * hands doCreateStuff to the main thread through mHandler. doCreateStuff builds the WebView,
 * attaches the chrome and view clients, and loads the start page unless saved state was restored.
 * The static firstLoad flag and starttime are shared by the progress, finish and error callbacks
 * and by showWebViewThread, which together decide when the splash screen is hidden, about two
 * seconds after start at the earliest. Lifecycle methods pause and resume WebView timers and
 * cookie sync, and the menu and the Back key drive the WebView history.
 */
package com.zalvodor.adrivo.boxen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;


public class Boxen extends Activity {
	private WebView webview;
	private Activity activity;
	/**
	 * Static, so once read from resources it stays set for later instances of this activity in the
	 * same process.
	 */
	private static String URL = null;

	Handler mHandler;
	long starttime = 0;


	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		if(URL==null) URL = getResources().getString(R.string.URL);
		activity = this;
		firstLoad = true;

		if(this.webview==null)
		{
			mHandler = new Handler();
			setContentView(R.layout.main);
			starttime = System.currentTimeMillis();

			// A tap hides the splash screen only after doCreateStuff has created the WebView.
			this.findViewById(R.id.splashScreen).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if(webview!=null)
					{
						findViewById(R.id.splashScreen).setVisibility(View.GONE);
						firstLoad = false;
					}

				}
			});

			// The thread only posts back to mHandler, so doCreateStuff still runs on the main
			// thread, after onCreate has returned, and any exception it throws is printed instead
			// of ending the activity.
			new Thread(){
				public void run() {

					mHandler.post (new Runnable(){
						public void run(){

							try
							{
								doCreateStuff(savedInstanceState);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}

						}});
				}}.start();
		}
	}

	public static boolean firstLoad = true;

	private void doCreateStuff(Bundle savedInstanceState)
	{
		if(URL==null) URL = getResources().getString(R.string.URL);
		webview = new WebView(this);
		webview.resumeTimers();
		((LinearLayout)this.findViewById(R.id.mainLayout)).addView(webview);
		// Restoring saved state brings back the history, which is why the start URL is loaded only
		// when there is no saved state.
		if (savedInstanceState != null)webview.restoreState(savedInstanceState);

		// A single dialog serves every load error, and each error overwrites its title and
		// message.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		CookieSyncManager.createInstance(this);

		webview.getSettings().setLoadsImagesAutomatically(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportMultipleWindows(false);
		webview.getSettings().setUserAgentString(webview.getSettings().getUserAgentString()+" "+getString(R.string.user_agent_suffix));
		webview.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, final int newProgress) {

				// Example: at 60 percent progress 2.5 s after start, the splash screen is hidden
				// at once; at 60 percent after 1 s nothing happens here.
				if(firstLoad&&newProgress>=60&&System.currentTimeMillis()-starttime>1999){

					findViewById(R.id.splashScreen).setVisibility(View.GONE);
					firstLoad = false;
				}
				// If loading completes before two seconds have passed, the flag is cleared and
				// showWebViewThread hides the splash screen once the remaining time has elapsed.
				if (firstLoad&&newProgress>=100) {
					firstLoad = false;
					if(System.currentTimeMillis()-starttime>1999) findViewById(R.id.splashScreen).setVisibility(View.GONE);
					else showWebViewThread();
				}

				ProgressBar bar = activity.findViewById(R.id.mainProgressBar);
				bar.setProgress(newProgress);
				if(newProgress>=100) bar.setVisibility(View.INVISIBLE);
				else bar.setVisibility(View.VISIBLE);
			}

		});


		webview.setWebViewClient ( new WebViewClient (){

			public boolean shouldOverrideUrlLoading (WebView view, String url)
			{


				// Links that are not market links are handled here, either inside the WebView or
				// by an external app.
				if (url == null||!url.startsWith("market://")) {  // look if it is a market internal link
					// No ?! load URL in our WebView
					int last = webview.copyBackForwardList().getCurrentIndex();
					String lastURL = "";
					// A link to the entry just before the current one is treated as Back, so
					// history does not gain a duplicate page.
					if(last>0)
					{
						lastURL = webview.copyBackForwardList().getItemAtIndex(last-1).getUrl();
						if(url.compareTo(lastURL)==0)
						{
							webview.goBack();
							return true;
						}
					}


					if(url.compareTo(URL)==0) webview.clearHistory(); // delete the history to have no Back option



					// A link that starts with the start URL loads inside the app. Any other link
					// also loads inside when the previous entry is off the start site or there is
					// none, since lastURL then stays empty. Only a link leaving the start site
					// from a page on it goes to another app.
					if(url.indexOf(URL)==0||lastURL.indexOf(URL)!=0)
					{
						webview.loadUrl(url);
					}
					else // the url leaves the start site, open it in an external application
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						try
						{
							startActivity(intent);
						}
						catch (ActivityNotFoundException e){
							Toast.makeText(activity, "Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
						}
					}

				} else {
					// if it is a market link, then start the loaded market app
					try
					{
						view.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW,
										Uri.parse(url)));
					}
					catch (ActivityNotFoundException e){
						Toast.makeText(activity, "Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
				// Returning true tells the WebView that this method handled the navigation itself.
				return true; // signal that the loading of the URL into the WebView is done

			};


			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				// loadUrl is asynchronous: the start page is the sole entry only once it has loaded.
				if(URL.equals(url)) webview.clearHistory();
				// If the progress callback has not yet hidden the splash screen, it is hidden
				// here. Clearing firstLoad stops the progress callback from acting on it again.
				if(firstLoad){
					findViewById(R.id.splashScreen).setVisibility(View.GONE);
					firstLoad = false;
					showWebViewThread();
				}
				 CookieSyncManager.getInstance().sync();
			};

			public void onReceivedError(WebView view, int errorCode,  String description, String failingUrl)
			{
				// The splash screen is removed so that the error toast and dialog are visible.
				if(firstLoad)
				{

					findViewById(R.id.splashScreen).setVisibility(View.GONE);
					firstLoad = false;
				}
				Toast.makeText(activity, getResources().getText(R.string.Text_error_occured)+description, Toast.LENGTH_SHORT).show();
				alertDialog.setTitle(getResources().getText(R.string.WORD_ERROR));
				alertDialog.setMessage(description);
				alertDialog.setButton(getResources().getText(R.string.Button_OK), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				});
				alertDialog.show();
			}
		});


		if (savedInstanceState == null) webview.loadUrl(URL);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Wrapped in try because the WebView is null if doCreateStuff never ran.
			webview.clearCache(true);
		}
		catch(Exception e)
		{

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		try
		{
			webview.saveState(outState);
		}
		catch(Exception e)
		{

		}
	}

	private static boolean isactive = false;

	@Override
	protected void onPause()
	{
		isactive = false;
		super.onPause();
		try
		{
			CookieSyncManager.getInstance().stopSync();
		}
		catch(Exception e)
		{

		}
		// The null check covers a pause that comes before the posted doCreateStuff has created the
		// WebView.
		if(webview!=null)  webview.pauseTimers();
	}

	@Override
	protected void onResume()
	{
		if(URL==null) URL = getResources().getString(R.string.URL);
		super.onResume();
		if(webview!=null)  webview.resumeTimers();
		isactive = true;
		try
		{
			CookieSyncManager.getInstance().startSync();
		}
		catch(Exception e)
		{

		}
	}

	private void showWebViewThread(){
		new Thread(){
			public void run() {
				try
					{

						// The wait fills out two seconds from start. Example: 500 ms elapsed gives
						// 1499 ms; past two seconds it is 200 ms; the upper clamp guards against a
						// negative elapsed time.
						long sleepD = 1999-(System.currentTimeMillis()-starttime);
						if(sleepD<0) sleepD = 200;
						if(sleepD>1999) sleepD = 1999;
						Thread.sleep(sleepD);
					}
					catch(Exception e){};

					// The hide is posted to mHandler because views may only be changed on the main
					// thread.
					mHandler.post (new Runnable(){
								  public void run(){


					    			findViewById(R.id.splashScreen).setVisibility(View.GONE);

								  }});
			}}.start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) 
		{
		case R.id.menu_about:
			// The about dialog is built by onCreateDialog.
			showDialog(R.id.dialog_about);
			handled = true;
			break;
		case R.id.menu_startpage:
			try
			{
				// History is cleared on both sides of loadUrl and again by onPageFinished, so Back
				// has no earlier page to return to.
				webview.clearHistory();
				webview.loadUrl(URL);
				webview.clearHistory();
			}
			catch (Exception e){
				Toast.makeText(this, "Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.menu_quit:
			finish();
			handled = true;
			break;
		
		}
		return handled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if(id==R.id.dialog_about)
		{
			return new AlertDialog.Builder(this)
				.setTitle(R.string.menu_about)
				.setMessage(R.string.about_text)
				.setPositiveButton(R.string.Button_OK, null)
				.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back steps through WebView history first. When there is no earlier page, the default
		// handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			try
			{
				if (webview.canGoBack()) 
				{
					webview.goBack();
					handled = true;
				}
			}
			catch (Exception e){
				Toast.makeText(this, "Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		if (!handled)
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

}
