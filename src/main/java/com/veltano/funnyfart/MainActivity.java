/*
 * Main screen of a fart-sound app that mostly drives FartService, which holds the active mode (1
 * timer, 2 movement, 3 sound, 4 tap) and the timer state, while this activity mirrors that state
 * in its own fields and widgets. onStart starts the service if it is not running, binds to it and
 * registers three receivers for its time, prompt and animation broadcasts; onStop undoes all of
 * this and stops the service only when isAppClosing is set. Choices made in the mode and time
 * dialogs reach the service through onDismiss, and taps reach it through onTouch. The activity
 * also runs in-app billing for ad removal (kept in the "BLOCK" preferences), the banner and
 * interstitial ads, the rate, apps and share dialogs, and a +1 button whose fallback depends on
 * Google Play services being present.
 */
package com.veltano.funnyfart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.examobile.applib.logic.Settings;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusOneButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

/**
 * Serves as touch, click and dismiss listener for its own views and for both mode dialogs, and as
 * Google Play services connection callback; each handler tells its sources apart by view id or by
 * dialog identity.
 */
public class MainActivity extends Activity implements OnTouchListener,
		OnClickListener, OnDismissListener, ConnectionCallbacks,
		OnConnectionFailedListener {

	Button optionsButton;
	Button aboutus;
	Button otherapps;
	Button fartServiceButton;
	ImageView banner;
	/**
	 * Prompt text for the current mode (launch, STOP, restart, shake, sound, tap); it also takes
	 * taps in timer and tap modes.
	 */
	TextView dymek;
	/**
	 * Countdown text in minutes:seconds, filled by timeReceiver and by onTouch and hidden whenever
	 * a mode other than the timer is chosen.
	 */
	TextView readyCounter;
	TextView infoBox;
	RelativeLayout mainLayout;
	Animation fartAnim;
	Animation buttonAnim;
	/**
	 * Activity's copy of the mode; it starts as 4 (tap) and is replaced by the service's value in
	 * onServiceConnected.
	 */
	int fartModeValue = 4;
	LastTickTimer timeToFartCounter;
	LastTickTimer countDownTimer;
	TelephonyManager telephonyManager;
	PhoneStateListener callStateListener;
	Dialog appsDialog;
	Dialog rateDialog;
	Dialog shareDialog;
	Dialog addsDialog;
	int amplitudeThreshold = 3600;
	/**
	 * Image animated with fartAnim on each fart, and a touch target while tap or timer mode is
	 * active.
	 */
	ImageView poducha;
	RelativeLayout pierdofon;
	AdView adView;
	MediaPlayer mediaPlayer;
	boolean touchFartAvailible = true;
	boolean moveFartAvailible = true;
	boolean noFartsNow = false;
	boolean wait = false;
	long initialTime;
	long timeToFart; // for timer
	Context context;
	FartModeDialog fartModeDialog;
	SoundMeter meter = new SoundMeter();
	boolean running = true;
	Thread t;
	double dataAmp = 0;
	int counter = 0;
	int fartCounter = 0;
	int fartCounterBeforePause;
	float accelX;
	float accelY;
	float lastX;
	float lastY;
	float movePower;
	Intent i;
	SharedPreferences interstitialCount;
	/**
	 * Preferences "BACK", holding showCounter, which rotates the exit flow in onBackPressed.
	 */
	SharedPreferences Back;
	/**
	 * Preferences "RATE", holding showRate; it becomes false once the user rates or declines for
	 * good in the rate dialog.
	 */
	SharedPreferences Rate;
	/**
	 * Preferences "BLOCK", holding haveAdds; false means ad removal was bought.
	 */
	SharedPreferences addBlock;
	private InterstitialAd interstitial;
	private AdRequest adRequest;
	long timeToContinue;
	int[] fartResources = { R.raw.fart_1 };
	boolean timeFartAllowed = true;
	BaseActivityReceiver receiver;
	boolean detectOrNot = true;
	double detectedAmp = 0;
	boolean timeSet;
	boolean isPaused = false;
	int fartModeBeforePause;
	long timeToFartBeforePause, timeToFartContinue;
	/**
	 * Product id matched against the inventory and the purchase result, and passed to
	 * launchPurchaseFlow.
	 */
	String skuAddBlock = "com.veltano.funnyfart.adblock";
	IabHelper mHelper;
	/**
	 * True unless ad removal is recorded; it gates the ad alert dialog in onCreate and the whole
	 * dialog and interstitial rotation in onBackPressed.
	 */
	boolean showAdds = true;

	private ProgressDialog mConnectionProgressDialog;
	private PlusClient mPlusClient;
	private ConnectionResult mConnectionResult;
	/**
	 * Request code of the connection resolution activity; onActivityResult reconnects the client
	 * when this code comes back with RESULT_OK.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	PlusOneButton mPlusOneButton;
	// The request code must be 0 or greater.
	private static final int PLUS_ONE_REQUEST_CODE = 0;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; handlers read and write its
	 * fields directly, so it is null from a bindService call until the connection callback runs.
	 */
	FartService serviceBinder;
	boolean serviceBinded = false;
	int phoneState = 0;
	boolean isRecreating = false;
	boolean serviceNotRunning = true;
	boolean isStoped = false;
	/**
	 * Set when the user leaves through share, shop, other apps or +1, and reset to false in
	 * onResume.
	 */
	boolean shopShareOther = false;
	boolean startService = true;
	/**
	 * Snapshot of the service's remaining seconds, taken in onTouch to fill readyCounter at once.
	 */
	long timeToFartInCounter = 0;
	long notNullTime = 0;
	boolean timeToFartCounterCounting = false;

	/**
	 * Receives the service's time broadcast and shows the remaining seconds; if serviceBinder is
	 * still null the NullPointerException is caught and a binding is requested instead.
	 */
	BroadcastReceiver timeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (readyCounter == null) {
					readyCounter = (TextView) findViewById(R.id.readycounter);
				}
				// Seconds are split as minutes and remainder without zero padding, e.g. 125 gives
				// 125/60 = 2 and 125 - 2*60 = 5, shown as "2:5".
				readyCounter.setText((int) (serviceBinder.timeToFartInService / 60)
						+ ":"
						+ (serviceBinder.timeToFartInService - (int) (serviceBinder.timeToFartInService / 60)
								* 60));
				// The broadcast is sticky, so it is removed here; otherwise registerReceiver in
				// the next onStart would deliver the old value again.
				removeStickyBroadcast(intent);
			} catch (NullPointerException e) {
				// Reached when the binding is missing; bindService is called only when
				// isMyServiceRunning finds no running instance.
				Intent i = new Intent(getBaseContext(), FartService.class);
				if (!isMyServiceRunning()) {
					bindService(i, connection, 0);
				}
			}
		}
	};

	/**
	 * Switches the prompt to restart and hides the countdown when the service sends this
	 * broadcast; the sticky copy is removed for the same reason as in timeReceiver.
	 */
	BroadcastReceiver dymekReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			dymek.setText(getString(R.string.restart));
			readyCounter.setVisibility(View.INVISIBLE);
			removeStickyBroadcast(intent);
		}
	};

	/**
	 * Plays the fart animation on poducha each time the service sends this broadcast.
	 */
	BroadcastReceiver poduchaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			poducha.startAnimation(fartAnim);
		}
	};

	/**
	 * Actions must match those the service sends; these filters are registered in onStart and
	 * unregistered in onStop.
	 */
	IntentFilter timeFilter = new IntentFilter(
			"com.veltano.funnyfart.timeBroadcast");
	IntentFilter dymekFilter = new IntentFilter(
			"com.veltano.funnyfart.dymekBroadcast");
	IntentFilter poduchaFilter = new IntentFilter(
			"com.veltano.funnyfart.poduchaBroadcast");

	boolean restartFromService = false;
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener;

	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		fartModeDialog = new FartModeDialog(this);
		// Window features have to be requested before setContentView, which is why this comes
		// before the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		adView = (AdView) findViewById(R.id.adView);
		Log.d("ON CREATE", "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

		addBlock = MainActivity.this.getSharedPreferences("BLOCK",
				Context.MODE_PRIVATE);
		// Defaults to true, so ads show until a purchase stores false; the banner is then hidden
		// on every later start.
		showAdds = addBlock.getBoolean("haveAdds", true);
		if (showAdds == false) {
			adView.setVisibility(View.INVISIBLE);
			showAdds = false;
		}

		this.context = this;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		optionsButton = (Button) findViewById(R.id.optionsbutton);
		dymek = (TextView) findViewById(R.id.textView1);
		dymek.setOnTouchListener(this);
		readyCounter = (TextView) findViewById(R.id.readycounter);
		pierdofon = (RelativeLayout) findViewById(R.id.pierdofon);
		optionsButton.setOnClickListener(this);
		aboutus = (Button) findViewById(R.id.aboutus);
		shop = (Button) findViewById(R.id.shop);
		share = (Button) findViewById(R.id.share);
		otherapps = (Button) findViewById(R.id.otherapps);
		poducha = (ImageView) findViewById(R.id.poducha);
		poducha.setOnTouchListener(this);
		fartAnim = AnimationUtils.loadAnimation(this, R.anim.fartanim);
		buttonAnim = AnimationUtils.loadAnimation(this, R.anim.button_anim);
		fartServiceButton = (Button) findViewById(R.id.fartservicebutton);
		fartServiceButton.setOnClickListener(this);
		aboutus.setOnClickListener(this);
		shop.setOnClickListener(this);
		share.setOnClickListener(this);
		otherapps.setOnClickListener(this);

		// Unlike the three service receivers, this one stays registered from here until onDestroy,
		// so finish and purchase requests arrive even while the activity is stopped.
		receiver = new BaseActivityReceiver();
		IntentFilter receiverFilter = new IntentFilter("com.examobile.applib.activity.AlertActivity.FINISH_REQUEST");
		receiverFilter.addAction("com.examobile.applib.activity.AlertActivity.BUY_ADBLOCK");
		registerReceiver(receiver, receiverFilter);

		// addsDialog
		if ((Settings.showAdAlert(getApplicationContext())) && showAdds) {
			// Ad removal offer, shown only when the Settings helper asks for an ad alert and ads
			// have not been removed; its remove button starts the purchase flow.
			addsDialog = new Dialog(this);
			addsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			addsDialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);// clear default background
			addsDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			addsDialog.setContentView(R.layout.removeadds);
			addsDialog.setCanceledOnTouchOutside(false);

			// Buttons and OnClickListeners
			Button btn1 = (Button) addsDialog.findViewById(R.id.removebtn);
			btn1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					buyAddBlock();
					addsDialog.dismiss();
				}
			});
			Button btn2 = (Button) addsDialog.findViewById(R.id.closebtn);
			btn2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					addsDialog.dismiss();
				}
			});
			addsDialog.show();
		}

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		InputStream is = getResources().openRawResource(R.raw.nib);
		// The raw resource is read line by line and the lines are joined without separators to
		// form the billing public key; on IOException whatever was read so far is used.
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr, 1000);
		StringBuilder builder = new StringBuilder();
		try {
			while (true) {
				String test = br.readLine();
				if (test == null)
					break;
				builder.append(test);
			}
			isr.close();
			is.close();
			br.close();

		} catch (IOException e1) {
			e1.printStackTrace();

		}
		String base64EncodedPublicKey = builder.toString();

		mHelper = new IabHelper(this, base64EncodedPublicKey);
		// On a failed setup mHelper becomes null, which makes buyAddBlock and onDestroy skip
		// billing; on success the inventory is queried with mGotInventoryListener.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d("INAPPPURCHASE",
							"Problem setting up In-app Billing: " + result);
					mHelper = null;
				} else {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}

			}
		});

		// If the inventory holds the ad removal product, the banner is hidden and haveAdds=false
		// is stored; showAdds itself is read from that stored flag at the next onCreate.
		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {

				if (result.isFailure()) {
				} else {
					// does the user own the ad block?
					if (inventory.hasPurchase(skuAddBlock)) {
						adView.setVisibility(View.INVISIBLE);
						addBlock = MainActivity.this.getSharedPreferences(
								"BLOCK", Context.MODE_PRIVATE);
						Editor addEditor = addBlock.edit();
						addEditor.putBoolean("haveAdds", false);
						addEditor.commit();
					}
				}
			}

		};

		// Puts the activity back as the shop button's listener, which the shop case removed when
		// it started the flow, then records ad removal on a successful purchase of skuAddBlock and
		// turns off showAdds for this run.
		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result,
					Purchase purchase) {
				shop.setOnClickListener(MainActivity.this);

				if (result.isFailure()) {
					Log.d("INAPPPURCHAS", "Error purchasing: " + result);
				} else if (purchase.getSku().equals(skuAddBlock)) {
					adView.setVisibility(View.INVISIBLE);
					addBlock = MainActivity.this.getSharedPreferences("BLOCK",
							Context.MODE_PRIVATE);
					Editor addEditor = addBlock.edit();
					addEditor.putBoolean("haveAdds", false);
					addEditor.commit();
					showAdds = false;
				}

			}
		};

		// Create the interstitial
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		// Create ad request
		adRequest = new AdRequest.Builder().build();

		// The ad is shown as soon as it loads, and both closing it and failing to load finish the
		// activity, so loadAd in onBackPressed is itself an exit path.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				interstitial.show();
				super.onAdLoaded();
			}

			@Override
			public void onAdClosed() {
				finish();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				finish();
			}
		});

		// plus one button
		mPlusClient = new PlusClient.Builder(this, this, this).setScopes()
				.build();

		// Progress bar to be displayed if the connection failure is not
		// resolved.
		mConnectionProgressDialog = new ProgressDialog(this);
		// onConnected dismisses this dialog and onConnectionFailed checks whether it is showing.
		mConnectionProgressDialog.setMessage("Signing in...");

		// Finding the Google+ PlusOneButton
		mPlusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);

			// Setting up a click listener
		mPlusOneButton.setOnPlusOneClickListener(new PlusOneButton.OnPlusOneClickListener() {
					@Override
					public void onPlusOneClick(Intent intent) {
						// Marked as leaving the app before the +1 intent, if any, is started with
						// PLUS_ONE_REQUEST_CODE.
						shopShareOther = true;
						// the intent may be null, so it is only started when present
						if (intent != null) {
							startActivityForResult(intent, PLUS_ONE_REQUEST_CODE);
						 }
					}
				});
	}
	
	
	
	/**
	 * Scans every running service reported by ActivityManager and compares class names with
	 * FartService; callers use it to decide whether startService is needed before binding.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (FartService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	

	/**
	 * Resets the leave and stop flags, resumes the banner, sets up the +1 button, and clears
	 * isAppClosing when returning from a pause.
	 */
	@SuppressLint("ShowToast")
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}

		// isStoped and startService are reset here; onStop sets isStoped back to true.
		isStoped = false;
		shopShareOther = false;
		startService = true;
		Log.d("ON RESUME", "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX "
				+ isPaused + " " + fartModeValue);

		mPlusOneButton.initialize("https://play.google.com/store/apps/details?id=com.veltano.funnyfart", PLUS_ONE_REQUEST_CODE);

		// if Google Play Services is not available then plus one button is set
		// with link to play link in browser
		if (Settings.isGooglePlayServicesAvailable(getApplicationContext()) == false) {
			// Without Google Play services the native +1 button is replaced by a plain button
			// whose icon shows whether the device is online.
			Log.d("GOOGLE PLAY UNAVAILIBLE", "GOOGLE PLAY UNAVAILIBLE");
			mPlusOneButton.setVisibility(View.GONE);
			plusOneButton = (Button) findViewById(R.id.plusOne);
			plusOneButton.setOnClickListener(this);
			plusOneButton.setVisibility(View.VISIBLE);
			if (Settings.isOnline(context))
				plusOneButton.setBackgroundResource(R.drawable.plus_one_normal);
			else
				plusOneButton.setBackgroundResource(R.drawable.plus_one_gray);

			// Replaces the activity as this button's listener, set just above; each tap checks
			// connectivity again, updates the icon, then opens the store page in a browser or
			// shows the helper's offline alert.
			plusOneButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (Settings.isOnline(context)) {
						plusOneButton
								.setBackgroundResource(R.drawable.plus_one_normal);
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=com.veltano.funnyfart"));
						startActivity(browserIntent);
					} else {
						plusOneButton
								.setBackgroundResource(R.drawable.plus_one_gray);
						Settings.showAlertOffline((Activity) context);
					}
				}
			});
		}

		Settings.isOnline(context);

		// Clears a closing flag left from before the pause, so the next onStop does not stop the
		// service when the activity was not actually closed.
		if (isPaused == true) {
			if (isAppClosing == true)
				isAppClosing = false;
		}

	}

	/**
	 * Starts the service when it is not running, so it outlives the binding, then binds with flags
	 * 0, which does not create the service by itself, and registers the three receivers; sticky
	 * broadcasts are delivered right at registration.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Connect the client.
		mPlusClient.connect();
		
		EasyTracker.getInstance(this).activityStart(this);
		
		Intent i = new Intent(getBaseContext(), FartService.class);
		if (!isMyServiceRunning()) {
			startService(i);
		}
		
		bindService(i, connection, 0);
		
		registerReceiver(timeReceiver, timeFilter);
		registerReceiver(dymekReceiver, dymekFilter);
		registerReceiver(poduchaReceiver, poduchaFilter);
	}
	
	

	/**
	 * Mirrors onStart by disconnecting, unregistering and unbinding; the service is stopped only
	 * when isAppClosing is true, so leaving with the home key keeps it running the chosen mode.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Disconnect the client.
		isStoped = true;
		Log.d("ON STOP", "ON STOP");
		mPlusClient.disconnect();
		EasyTracker.getInstance(this).activityStop(this);
		
		unregisterReceiver(timeReceiver);
		unregisterReceiver(dymekReceiver);
		unregisterReceiver(poduchaReceiver);
		
		if(connection != null)
		{
			unbindService(connection);
		}

		if (isAppClosing == true) {
			Log.d("APP IS CLOSING", "APP IS CLOSING");
			stopService(new Intent(getBaseContext(), FartService.class));
		} 

	}

	/**
	 * Destroys the banner, unregisters the finish and purchase receiver from onCreate and disposes
	 * the billing helper if its setup succeeded.
	 */
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		Log.d("ON DESTROY", "ON DESTROY");
		unregisterReceiver(receiver);

		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	// buttons
	public void onClick(View v) {

		// Dispatches on view id; only views that got this activity as click listener arrive here.
		switch (v.getId()) {
		case R.id.optionsbutton:
			// Opens the mode dialog only when neither it nor its time dialog is showing, and
			// restores a lost binding first.
			if (!fartModeDialog.isShowing()
					&& !fartModeDialog.timeDialog.isShowing()) {
				if(serviceBinder == null)
				{
					Intent i = new Intent(getBaseContext(), FartService.class);
					if (!isMyServiceRunning()) {
						startService(i);
					}
					bindService(i, connection, 0);
				}
				
				runFartModeDialog();
			} else {
				Log.d("DIALOG", "IS SHOWING TIME DIALOG");
			}

			break;
		// hides the app while the service keeps running the chosen mode
		case R.id.fartservicebutton:
			// The chosen mode lives in the service. Hiding the app is allowed for timer, movement
			// and sound modes. Tap mode (4) has nothing to run in the background, so it only shows
			// a hint and the app stays open. A lost binding is restored first.
			if (serviceBinder == null) {
				Intent i = new Intent(getBaseContext(), FartService.class);
				if (!isMyServiceRunning())
					startService(i);
				bindService(i, connection, 0);
				break;
			}
			// Branches on the service's mode rather than the local copy, because the service keeps
			// running the mode after the activity finishes.
			if (serviceBinder.fartModeValue == 4
					|| serviceBinder.fartModeValue == 1) {
				// A timer that is already counting just keeps running in the background, so the
				// activity finishes without touching it.
				if (serviceBinder.fartModeValue == 1 && serviceBinder.timeToFartCounterCounting == true) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.hiddentimer), Toast.LENGTH_SHORT)
							.show();
					finish();
				} else if ((serviceBinder.fartModeValue == 1)
						&& (serviceBinder.timeToFartInService != 0)) {
					// Timer with seconds left but not counting: mode 1 is started again with
					// restartingTimer false before the activity finishes.
					serviceBinder.restartingTimer = false;
					serviceBinder.startFartMode(1);
					Toast.makeText(getApplicationContext(),
							getString(R.string.hiddentimer), Toast.LENGTH_SHORT)
							.show();
					finish();
				} else if ((fartModeValue == 1)
						&& (serviceBinder.timeToFartInService == 0)
						&& serviceBinder.initialTime != 0) {
					// Timer that ran down to 0 after a time was set: the old counter is dropped
					// and mode 1 is started with restartingTimer true; this branch and the next
					// one test the activity's own fartModeValue.
					serviceBinder.timeToFartCounter = null;
					serviceBinder.restartingTimer = true;
					serviceBinder.startFartMode(1);
					Toast.makeText(getApplicationContext(),
							getString(R.string.hiddentimer), Toast.LENGTH_SHORT)
							.show();
					finish();
				} else if (fartModeValue == 4) {
					// In tap mode, and in mode 1 when no branch above matches, the activity stays
					// open; only tap mode shows the nomode hint.
					Toast.makeText(this, getString(R.string.nomode),
							Toast.LENGTH_LONG).show();
				}
			} else if (serviceBinder.fartModeValue == 2) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.hiddenmove), Toast.LENGTH_SHORT)
						.show();
				finish();
			} else if (serviceBinder.fartModeValue == 3) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.hiddensound), Toast.LENGTH_SHORT)
						.show();
				finish();
			} else {
				finish();
			}
			
			Log.d("VALUES IN ONCLICK", "fartModeValue=" +fartModeValue+ " timeToFartInCounter="+timeToFartInCounter +" initialTime="+initialTime);

			break;
		case R.id.share:
			shopShareOther = true;
			// Share dialog listing every activity that accepts ACTION_SEND with text/plain; the
			// adapter shows each app's label and icon.
			shareDialog = new Dialog(this);
			shareDialog.setTitle(R.string.sharetitle);
			shareDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			shareDialog.setContentView(R.layout.sharedialog);

			// list of apps that can share plain text
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			// The same type is set on the intent built for the chosen row, so the target matches
			// the query used to fill the list.
			sendIntent.setType("text/plain");
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			final PackageManager pm = getPackageManager();
			final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(
					sendIntent, 0);
			final ShareIntentListAdapter adapter = new ShareIntentListAdapter(
					this, R.layout.listelement, resolveInfos.toArray());
			ListView lv = (ListView) shareDialog.findViewById(R.id.lv);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					ResolveInfo info = (ResolveInfo) adapter.getItem(position);
					String packageName = info.activityInfo.packageName;
					// Packages whose name contains "android.gm" or "mail" get a subject and HTML
					// text with a link; every other app gets plain text with the bare store
					// address.
					if (packageName.contains("android.gm")
							|| packageName.contains("mail")) {
						String tmp = getString(R.string.mailpart1)
								+ "<a href=\""
								+ "https://play.google.com/store/apps/details?id=com.veltano.funnyfart"
								+ "\">" + "Funny Fart" + "</a>"
								+ getString(R.string.mailpart2);
						intent.putExtra(Intent.EXTRA_SUBJECT, "Funny Fart"
								+ getString(R.string.sharesubject));
						intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(tmp));
					} else {
						String tmp = getString(R.string.otherpart1) + " "
								+ "Funny Fart" + getString(R.string.otherpart2)
								+ "https://play.google.com/store/apps/details?id=com.veltano.funnyfart"
								+ getString(R.string.otherpart3);
						intent.putExtra(Intent.EXTRA_TEXT, tmp);
					}
					// Targets the chosen activity directly by package and class name, so no system
					// chooser appears.
					intent.setClassName(
							info.activityInfo.packageName,
							info.activityInfo.name);
					startActivity(intent);

					shareDialog.dismiss();

				}
			});
			shareDialog.show();
			break;

		case R.id.plusOne:
			shopShareOther = true;
			break;

		case R.id.aboutus:
			// About dialog with a transparent background and a close button.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(android.graphics.Color.TRANSPARENT));
			dialog.setContentView(R.layout.aboutus);
			Button close = (Button) dialog.findViewById(R.id.btnclose);

			close.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// getting app version
			TextView version = (TextView) dialog.findViewById(R.id.version);
			PackageInfo pInfo = null;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			String versionName = pInfo.versionName;
			// The shown version is versionName followed by a fixed ".164" suffix.
			version.setText(getString(R.string.versionTag) + versionName+".164");

			dialog.show();
			break;

		case R.id.shop:
			shopShareOther = true;
			buyAddBlock();
			// Detaches the shop button so repeated taps cannot start a second flow;
			// mPurchaseFinishedListener attaches it again.
			shop.setOnClickListener(null);
			break;

		case R.id.otherapps:
			shopShareOther = true;
			// Opens a store search for the publisher's apps through a chooser.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("market://search?q=pub:Sample+Studio"));
			startActivity(Intent.createChooser(intent, "wybierz akcje"));
			break;

		}

	}

	/**
	 * Handles only ACTION_UP while neither mode dialog is showing, and always returns true so the
	 * touch is consumed; modes 2 and 3 remove this listener in onDismiss and never reach here.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		Log.d("ON TOUCH", "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX fartModeValue="
				+fartModeValue + " "+timeToFart + "initialTime "+initialTime);

		if (!fartModeDialog.isShowing()
				&& !fartModeDialog.timeDialog.isShowing()) {

			if (event.getAction() == MotionEvent.ACTION_UP) {

				switch (fartModeValue) {
				// time fart - a touch stops a running timer or starts it again
				case 1:
					// A tap while the timer counts cancels it, allows time farts again and shows
					// the restart prompt; any other tap starts the timer again.
					if (serviceBinder.timeToFartCounterCounting == true) {
						if (serviceBinder.timeToFartCounter != null) {
							serviceBinder.timeToFartCounter.cancel();
						}
						serviceBinder.timeFartAllowed = true;
						serviceBinder.timeToFartCounterCounting = false;
						serviceBinder.timeToFartCounter = null;
						dymek.setText(getString(R.string.restart));
					} else {
						// Dropping the old counter and setting restartingTimer before
						// startFartMode(1) starts the countdown from the start; the prompt becomes
						// STOP.
						serviceBinder.timeToFartCounter = null;
						serviceBinder.restartingTimer = true;
						serviceBinder.startFartMode(1);
						readyCounter.setVisibility(View.VISIBLE);
						dymek.setText("STOP");
						// Shows the remaining seconds at once instead of waiting for the next time
						// broadcast, formatted as in timeReceiver.
						timeToFartInCounter = serviceBinder.timeToFartInService;
						readyCounter.setText((int) (timeToFartInCounter / 60)
								+ ":"
								+ (timeToFartInCounter - (int) (timeToFartInCounter / 60)
										* 60));
						
					}

					break;
				// tap mode - tap screen to fart
				case 4:
					// bindService only queues the connection, so serviceBinder is still null
					// during this tap and the tap plays nothing; later taps work once
					// onServiceConnected runs.
					if(serviceBinder == null)
					{
						Intent i = new Intent(getBaseContext(), FartService.class);
						if (!isMyServiceRunning()) {
							startService(i);
						}
						bindService(i, connection, 0);
					}
				
					// The service's touchFartAvailible decides whether a tap plays, not the
					// activity field of the same name.
					if (serviceBinder != null && serviceBinder.touchFartAvailible) {
						poducha.startAnimation(fartAnim);
						serviceBinder.startFartMode(4);
					}
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Both dialogs report dismissal to onDismiss here; timeSet is cleared so it is true only if
	 * the time dialog confirms a nonzero time.
	 */
	public void runFartModeDialog() {
		fartModeDialog.show();
		fartModeDialog.setOnDismissListener(this);
		fartModeDialog.timeDialog.setOnDismissListener(this);
		timeSet = false;

	}

	/**
	 * Pushes the dialog result to the service; dialogs are told apart by equals, and any dismissal
	 * clears isAppClosing.
	 */
	public void onDismiss(DialogInterface dialog) {

		isAppClosing = false;

		if (dialog.equals(fartModeDialog)) {
			optionsButton.setOnClickListener(this);
			// Modes 0 and 1 are skipped here; mode 1 is completed when the time dialog is
			// dismissed.
			if (fartModeDialog.getMode() == 1 || fartModeDialog.getMode() == 0)
				;
			else {

				// Picking the current mode again changes nothing, e.g. 4 then 4 sets
				// fartAlreadySet; picking 2 while on 4 stores 2 and starts it in the service.
				if (fartModeValue == fartModeDialog.getMode())
					fartAlreadySet = true;
				else {
					fartModeValue = fartModeDialog.getMode();
					fartAlreadySet = false;
				}

				noFartsNow = false;
				if (fartAlreadySet == false) {
					switch (fartModeValue) {
					case 2:
						this.serviceBinder.startFartMode(2);
						readyCounter.setVisibility(View.INVISIBLE);
						poducha.setOnTouchListener(null);
						dymek.setOnTouchListener(null);
						dymek.setText(R.string.shakeme);
						break;
					case 3:
						this.serviceBinder.startFartMode(3);
						readyCounter.setVisibility(View.INVISIBLE);
						poducha.setOnTouchListener(null);
						dymek.setOnTouchListener(null);
						dymek.setText(R.string.makesound);
						break;
					case 4:
						// Tap mode is only set, not started: farts come from onTouch, so the touch
						// listeners are attached again and the countdown is hidden.
						this.serviceBinder.setFartMode(4);
						readyCounter.setVisibility(View.INVISIBLE);
						touchFartAvailible = true;
						poducha.setOnTouchListener(this);
						dymek.setOnTouchListener(this);
						dymek.setText(R.string.tapme);
						break;
					}
				}
			}
		} else if (dialog.equals(fartModeDialog.timeDialog)) {
			optionsButton.setOnClickListener(this);
			// A time is applied only when it is nonzero and the set button was pressed;
			// setTimePressed is then cleared so the next dismissal does not reapply it.
			if ((fartModeDialog.getTime() == 0)
					|| (fartModeDialog.timeDialog.setTimePressed == false)) {
			} else {
				fartSetOnButton = true;
				fartModeDialog.timeDialog.setTimePressed = false;
				// All three service fields get the chosen seconds, so onServiceConnected later
				// sees initialTime equal to the remaining time and shows the launch prompt.
				serviceBinder.initialTime = serviceBinder.timeToFart = serviceBinder.timeToFartInService = fartModeDialog
						.getTime();
				if (serviceBinder.timeToFart != 0) {
					// If timer is counting and timeDialog screen is opened and
					// set timer button clicked - cancel the timer and clear
					// readyCounter TextView
					if (serviceBinder.timeToFartCounter != null) {
						// A countdown already running is cancelled and hidden before the new time
						// takes effect.
						serviceBinder.timeToFartCounter.cancel();
						serviceBinder.timeFartAllowed = true;
						serviceBinder.timeToFartCounterCounting = false;
						serviceBinder.timeToFartCounter = null;
						readyCounter.setVisibility(View.INVISIBLE);
					}
					timeSet = true;
					readyCounter.setVisibility(View.INVISIBLE);
					fartModeValue = fartModeDialog.getMode();
				}
			}
			// A zero time shows the timezero toast and leaves timeSet false, so the switch below
			// does not set the timer mode.
			if (fartModeDialog.getTime() == 0) {
				Toast.makeText(this, getString(R.string.timezero),
						Toast.LENGTH_LONG).show();
				timeSet = false;
			}
			noFartsNow = false;

			// Only mode 1 needs work here; it is set in the service without starting, and a tap on
			// dymek or poducha then starts it through onTouch.
			switch (fartModeValue) {
			// time fart
			case 1:
				running = false;
				if (timeSet) {
					this.serviceBinder.setFartMode(1);
					dymek.setText(getString(R.string.launch));
					poducha.setOnTouchListener(this);
					dymek.setOnTouchListener(this);
				}
				break;
			}
		}

		Log.d("FART MODE DIALOG", fartModeValue + "");
	}

	/**
	 * Dialogs are dismissed so none stays open over a paused activity; isPaused lets onResume
	 * clear isAppClosing.
	 */
	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
		isPaused = true;
		Log.d("ON PAUSE", "ON PAUSE");
		Log.d("APP IS CLOSING", "APP IS CLOSING=" + isAppClosing);
		if (fartModeDialog.isShowing())
			fartModeDialog.dismiss();
		if (fartModeDialog.timeDialog.isShowing())
			fartModeDialog.timeDialog.dismiss();
	}

	// handles finish and ad block purchase requests
	public class BaseActivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Finish requests close the activity; buy requests start the same purchase flow as the
			// shop button.
			if (intent.getAction().equals(
					"com.examobile.applib.activity.AlertActivity.FINISH_REQUEST")) {
				finish();
			} else if (intent.getAction().equals(
					"com.examobile.applib.activity.AlertActivity.BUY_ADBLOCK")) {
				buyAddBlock();

			}

		}
	}

	/**
	 * Runs only after a successful billing setup; request code 10001 must match the check in
	 * onActivityResult so the result reaches mHelper.
	 */
	public void buyAddBlock() {

		if (mHelper != null) {
			if (this != null && skuAddBlock != null
					&& mPurchaseFinishedListener != null) {
				// HANDLE PURCHASE START
				mHelper.launchPurchaseFlow(this, skuAddBlock, 10001,
						mPurchaseFinishedListener,
						"bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
			} else {
				Log.d("NULL POINTERS", "NULL POINTERS IN PURCHASE DATA");
			}
		}

	}

	Button shop;
	Button share;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands the purchase result to the helper, which then calls mPurchaseFinishedListener.
		if (requestCode == 10001) {
			mHelper.handleActivityResult(requestCode, resultCode, data);

		}

		// After a successful resolution the stored failure is dropped and the client connects
		// again.
		if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == RESULT_OK) {
			mConnectionResult = null;
			mPlusClient.connect();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Starts the resolution activity with REQUEST_CODE_RESOLVE_ERR when one exists, retrying
		// connect if the intent cannot be sent; the result is kept in mConnectionResult.
		Log.d("GOOGLE PLUS", "GOOGLE PLUS PROBLEM=" + result.toString());
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
			} catch (SendIntentException e) {
				mPlusClient.connect();
			}
		}

		if (mConnectionProgressDialog.isShowing()) {
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(this,
							REQUEST_CODE_RESOLVE_ERR);
				} catch (SendIntentException e) {
					mPlusClient.connect();
				}
			}
		}
		// Save the result.

		mConnectionResult = result;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mConnectionProgressDialog.dismiss();
	}

	@Override
	public void onDisconnected() {
		Log.d("Google API", "disconnected");
	}

	Button plusOneButton;

	// **************** apps DIALOG *****************************************
	public void showAppsDialog() {
		// Apps dialog from the back-press rotation; every button finishes the activity with
		// isAppClosing set, so onStop also stops the service, and touching outside does not cancel
		// it.
		appsDialog = new Dialog(this);

		appsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		appsDialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
		appsDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		appsDialog.setContentView(R.layout.appsdialog);

		// Buttons and OnClickListeners
		Button btn1 = (Button) appsDialog.findViewById(R.id.btn1);
		btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				appsDialog.dismiss();
				isAppClosing = true;
				finish();
			}
		});
		Button btn2 = (Button) appsDialog.findViewById(R.id.btn2);
		btn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				appsDialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("market://search?q=pub:Sample+Studio"));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Log.d("APPS DIALOG BUTTON INTENT", "XXXXXXXXXXXXXXXXXXXXX");
				startActivity(Intent.createChooser(intent, "wybierz akcje"));
				isAppClosing = true;
				finish();
			}
		});
		LinearLayout appdialog = (LinearLayout) appsDialog.findViewById(R.id.dialogapp);
		appdialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				appsDialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
					.parse("market://details?id=com.veltano.znaczeniaimion"));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(Intent.createChooser(intent, "wybierz akcje"));
				isAppClosing = true; 
				finish();
			}
		});
		appsDialog.setCanceledOnTouchOutside(false); appsDialog.show();
	}

	// **************** rate DIALOG *****************************************
	public void showRateDialog() {
		// Rate dialog from the back-press rotation; each button sets isAppClosing and finishes.
		Rate = getSharedPreferences("RATE", Context.MODE_PRIVATE);
		rateDialog = new Dialog(this);
		rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		rateDialog.getWindow().setBackgroundDrawableResource(
					android.R.color.transparent);
		rateDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		rateDialog.setContentView(R.layout.ratedialog);
		rateDialog.setCanceledOnTouchOutside(false);

		// Buttons and OnClickListeners
		Button btn1 = (Button) rateDialog.findViewById(R.id.btn1);
		// Rating stores showRate false, so onBackPressed stops offering this dialog, then opens
		// the store listing.
		btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Rate = getSharedPreferences("RATE", Context.MODE_PRIVATE);
				Editor editor = Rate.edit();
				editor.putBoolean("showRate", false);
				editor.commit();
				rateDialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("market://details?id=com.veltano.funnyfart"));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(Intent.createChooser(intent, "wybierz akcje"));
				isAppClosing = true;
				finish();
			}
		});
		// Closing without a choice stores nothing, so the dialog comes back in a later rotation.
		Button btn2 = (Button) rateDialog.findViewById(R.id.btn2);
		btn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				rateDialog.dismiss();
				isAppClosing = true;
				finish();
			}
		});
		// Declining for good stores showRate false as rating does, but opens nothing.
		Button btn3 = (Button) rateDialog.findViewById(R.id.btn3);
		btn3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Rate = getSharedPreferences("RATE", Context.MODE_PRIVATE);
				Editor editor = Rate.edit();
				editor.putBoolean("showRate", false);
				editor.commit();
				rateDialog.dismiss();
				isAppClosing = true;
				finish();
			}
		});
		rateDialog.show();
	}

	/**
	 * Links the activity to the bound service and copies its mode and timer values into the local
	 * fields, then sets the prompt for that mode.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			// binder makes an instance to service
			serviceBinder = ((FartService.MyBinder) binder).getService();
			// These copies keep onTouch and onDismiss in step with a mode the service kept running
			// while the activity was gone.
			fartModeValue = serviceBinder.fartModeValue;
			timeToFart = serviceBinder.timeToFartInService;
			initialTime = serviceBinder.initialTime;
			timeToFartCounterCounting = serviceBinder.timeToFartCounterCounting;
			Log.d("ON SERVICE CONNECTION", "fartModeValue="+serviceBinder.fartModeValue+"timeToFArt="+timeToFart+"nitialTIme="+initialTime);
			switch (fartModeValue) {
			case 1:
				// Example: initialTime 60 and remaining 60 means not started, so launch; remaining
				// 42 while counting shows STOP; 42 while not counting shows restart.
				if(serviceBinder.initialTime == serviceBinder.timeToFartInService)
					dymek.setText(R.string.launch);
				else if(serviceBinder.timeToFartCounterCounting == true)
					dymek.setText("STOP");
				else
					dymek.setText(R.string.restart);
				break;
			case 2:
				dymek.setText(R.string.shakeme);
				break;
			case 3:
				dymek.setText(R.string.makesound);
				break;
			case 4:
				dymek.setText(R.string.tapme);
				break;
			}
		}
		// Android calls this only when the service connection is lost unexpectedly, not on
		// unbindService, so the field stays set after onStop.
		public void onServiceDisconnected(ComponentName className) {
			serviceBinder = null;
		}
	};
	boolean serviceBind = false;
	boolean fartAlreadySet = false;
	boolean fartSetOnButton = false;
	boolean showApps = true;
	int showCounter = 0;
	boolean showRate = true;
	/**
	 * Set before every exit that should end the service, checked in onStop; onDismiss and onResume
	 * after a pause clear it.
	 */
	boolean isAppClosing = false;

	/**
	 * With ads on, each back press advances a counter stored in "BACK" and shows an apps dialog,
	 * the rate dialog or an interstitial, whose buttons or listener finish the activity; with ads
	 * off it closes at once.
	 */
	@Override
	public void onBackPressed() {
		Log.d("ON BACKPRESSED", "ON BACK PRESSED" + isAppClosing);
		Back = getSharedPreferences("BACK", Context.MODE_PRIVATE);
		showCounter = Back.getInt("showCounter", 0);
		Log.d("SHOW COUNTER", "SHOW COUNTER=" + showCounter);

		// showAdds comes from the stored flag or a purchase in this run.
		if (showAdds) {
			// Only a Polish display language takes this rotation; the name is compared as the
			// default locale writes it.
			if (Locale.getDefault().getDisplayLanguage().equals("polski")) {
				// Values of 4 or more are treated as 0.
				if (showCounter >= 4)
					showCounter = 0;
				if (showCounter == 3) {
					Log.d("Interstitial on Dismiss", "INTERSTITIAL sholul shown");
					showCounter = 0;
					Editor editor = Back.edit();
					editor.putInt("showCounter", showCounter);
					editor.commit();

					isAppClosing = true;
					interstitial.loadAd(adRequest);

				} else if (showCounter == 2) {
					// Stores 3 before choosing; with rating still allowed, the local counter goes
					// to 4 but 3 stays stored, so the next press loads the interstitial and stores
					// 0.
					showCounter++;
					Editor editor = Back.edit();
					editor.putInt("showCounter", showCounter);
					editor.commit();
					Rate = getSharedPreferences("RATE", Context.MODE_PRIVATE);
					showRate = Rate.getBoolean("showRate", true);

					if (showRate) {
						showCounter++;
						showRateDialog();
					} else {
						// With rating turned off, 4 is stored and the apps dialog shows; the next
						// press resets 4 to 0 and takes the 0 branch, e.g. 0, 1, 2, then 0 again,
						// each with the apps dialog.
						showCounter++;
						editor.putInt("showCounter", showCounter);
						editor.commit();
						showAppsDialog();
					}

				} else if (showCounter == 0 || showCounter == 1) {
					// Counter 0 or 1 advances to 1 or 2 and shows the apps dialog.
					showCounter++;
					Editor editor = Back.edit();
					editor.putInt("showCounter", showCounter);
					editor.commit();
					showAppsDialog();
				}
			} else {
				// In other languages the rotation is 0 rate, 1 interstitial, 2 rate, 3
				// interstitial, with 3 wrapping back to 0; other stored values also take this
				// interstitial branch and count up.
				if (showCounter != 0 && showCounter != 2) {
					if (showCounter == 3)
						showCounter = 0;
					else
						showCounter++;
					Editor editor = Back.edit();
					editor.putInt("showCounter", showCounter);
					editor.commit();

					Log.d("Interstitial on Dismiss", "INTERSTITIAL");
					// The flag is set before loading because the ad listener finishes the activity
					// on close or on load failure.
					isAppClosing = true;
					interstitial.loadAd(adRequest);
					Rate = getSharedPreferences("RATE", Context.MODE_PRIVATE);
					showRate = Rate.getBoolean("showRate", true);
				} else if ((showCounter == 0 || showCounter == 2))
				{
					// Counter 0 or 2 shows the rate dialog, or closes right away when rating is
					// turned off.
					showCounter++;
					Editor editor = Back.edit();
					editor.putInt("showCounter", showCounter);
					editor.commit();
					Rate = getSharedPreferences("RATE", Context.MODE_PRIVATE);
					showRate = Rate.getBoolean("showRate", true);

					if (showRate) {
						showRateDialog();
					} else {
						isAppClosing = true;
						finish();
					}

				}
			}
		} else {
			// Ad-free users close on the first press, and the service stops with them.
			isAppClosing = true; 
			finish(); }
		}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("ON SAVE INSTANCE STATE", "ON SAVE INSTANCE STATE");
		super.onSaveInstanceState(outState);
	}
	
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("ON RESTORE INSTANCE STATE", "ON RESTORE INSTANCE STATE");
    }

	// rows of the share dialog: label and icon of each app
	class ShareIntentListAdapter extends ArrayAdapter<Object> {
		boolean[] arrows;
		Activity context;
		Object[] items;
		int layoutId;

		/**
		 * Items are the ResolveInfo results of the share query passed as plain objects; the array
		 * is kept to fill rows by position.
		 */
		public ShareIntentListAdapter(Activity context, int layoutId,
				Object[] items) {
			super(context, layoutId, items);
			this.context = context;
			this.items = items;
			this.layoutId = layoutId;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(layoutId, null);
			TextView label = (TextView) row.findViewById(R.id.alert_app_name);
			label.setText(((ResolveInfo) items[pos]).activityInfo.applicationInfo
					.loadLabel(context.getPackageManager()).toString());
			ImageView image = (ImageView) row.findViewById(R.id.alert_app_img);
			image.setImageDrawable(((ResolveInfo) items[pos]).activityInfo.applicationInfo
					.loadIcon(context.getPackageManager()));
			return row;
		}
	}

}
