/*
 * Checks the screen's side features against shadows of the package manager, network, dialogs and
 * started activities: sharing, the about box, ad-removal purchases, the publisher's apps, the +1
 * button, back-press offers, the library's broadcasts and sign-in. Purchases are faked through
 * IabHelper.setBoughtForTests. The BLOCK and RATE preferences are read or written to steer ads and
 * the rating offer. back() builds a fresh screen for each press, so the press sequences show state
 * that outlives a single activity.
 */
package com.veltano.funnyfart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

/** The screen's buttons, dialogs, purchases, exits and sign-in. */
public class ScreenTest extends HostTest {
	static final String LINK = "https://play.google.com/store/apps/details?id=com.veltano.funnyfart";
	static final String AD_BLOCK = "com.veltano.funnyfart.adblock";

	/**
	 * Builds the minimal ResolveInfo a share-list entry needs; the activity class is the package
	 * name plus .Send, which the tests check in the started intent.
	 */
	static ResolveInfo sharingApp(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Send";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		return info;
	}

	/**
	 * Ads count as on unless haveAdds has been stored as false.
	 */
	boolean haveAds() {
		return app.getSharedPreferences("BLOCK", Context.MODE_PRIVATE).getBoolean("haveAdds", true);
	}

	@Test
	public void shareSendsMailAppsASubjectAndOthersPlainText() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, sharingApp("com.example.mail"));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, sharingApp("com.example.chat"));
		start();
		click(R.id.share);
		ListView list = (ListView) activity.shareDialog.findViewById(R.id.lv);
		// Entries follow the order the apps were registered. Position 0 is the mail app, which
		// gets a subject and a Spanned text whose link span holds LINK.
		list.performItemClick(null, 0, 0);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.mail.Send", mail.getComponent().getClassName());
		assertNotNull(mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Spanned text = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertEquals(LINK, text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
		assertFalse(activity.shareDialog.isShowing());
		// The chat app at position 1 gets plain text containing LINK and no subject.
		list.performItemClick(null, 1, 1);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.chat.Send", chat.getComponent().getClassName());
		assertNull(chat.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(chat.getStringExtra(Intent.EXTRA_TEXT).contains(LINK));
	}

	@Test
	public void aboutShowsTheVersionAndCloses() {
		start();
		click(R.id.aboutus);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("Version 1.0.164", ((TextView) about.findViewById(R.id.version)).getText().toString());
		about.findViewById(R.id.btnclose).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void unpaidPurchaseLeavesAdsAndReattachesTheShopButton() {
		start();
		click(R.id.shop);
		// Without a purchase, the shop button gets the activity back as its listener and ads stay
		// on.
		assertSame(activity, shadowOf(activity.shop).getOnClickListener());
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
		assertTrue(haveAds());
	}

	@Test
	public void paidPurchaseHidesTheBannerAndIsRemembered() {
		start();
		IabHelper.setBoughtForTests(AD_BLOCK);
		click(R.id.shop);
		assertEquals(View.INVISIBLE, activity.adView.getVisibility());
		IabHelper.setBoughtForTests(null);
		// The purchase is cleared before this screen is created, so its hidden banner and missing
		// ad offer come from what the earlier purchase stored.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals(View.INVISIBLE, next.adView.getVisibility());
		assertNull(next.addsDialog);
	}

	@Test
	public void removeAdsOfferClosesOrStartsThePurchase() {
		start();
		assertTrue(activity.addsDialog.isShowing());
		activity.addsDialog.findViewById(R.id.closebtn).performClick();
		// This is set only after close was clicked, so the banner stays: close does not buy, while
		// remove, below, does.
		IabHelper.setBoughtForTests(AD_BLOCK);
		idle(0);
		assertFalse(activity.addsDialog.isShowing());
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
		activity.addsDialog.show();
		activity.addsDialog.findViewById(R.id.removebtn).performClick();
		idle(0);
		assertFalse(activity.addsDialog.isShowing());
		assertEquals(View.INVISIBLE, activity.adView.getVisibility());
	}

	@Test
	public void ownedAdBlockHidesTheBannerAtStart() {
		IabHelper.setBoughtForTests(AD_BLOCK);
		start();
		assertEquals(View.INVISIBLE, activity.adView.getVisibility());
		assertFalse(haveAds());
	}

	@Test
	public void otherAppsOpensAChooserForThePublishersApps() {
		start();
		click(R.id.otherapps);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent store = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("market://search?q=pub:Sample+Studio", store.getDataString());
	}

	@Test
	public void plusOneWithPlayServicesStartsItsIntent() {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
		start();
		// With Play services present, the plain plusOne view is hidden and mPlusOneButton starts
		// its intent with request code 0.
		assertEquals(View.GONE, activity.findViewById(R.id.plusOne).getVisibility());
		activity.mPlusOneButton.performClick();
		ShadowActivity.IntentForResult plusOne = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(0, plusOne.requestCode);
		assertEquals(LINK, plusOne.intent.getDataString());
	}

	@Test
	public void plainPlusOneOpensTheStoreOnlineAndAlertsOffline() {
		start();
		assertEquals(View.GONE, activity.mPlusOneButton.getVisibility());
		click(R.id.plusOne);
		assertEquals(LINK, shadowOf(activity).getNextStartedActivity().getDataString());
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the plain button starts nothing, shows an alert and turns gray.
		shadowOf(network).setActiveNetworkInfo(null);
		click(R.id.plusOne);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(R.drawable.plus_one_gray,
				shadowOf(activity.plusOneButton.getBackground()).getCreatedFromResId());
	}

	@Test
	public void backPressWithAdsOffersRatingThenExits() {
		start();
		activity.onBackPressed();
		assertTrue(activity.rateDialog.isShowing());
		activity.rateDialog.findViewById(R.id.btn2).performClick();
		assertTrue(activity.isFinishing());
	}

	/** Presses back on a new screen and tells what followed: rate, apps, ad or exit. */
	String back() {
		start();
		activity.onBackPressed();
		// isFinishing is read before the looper runs: finishing at once counts as exit, and
		// finishing only after posted work runs counts as ad.
		boolean exited = activity.isFinishing();
		idle(0);
		if (activity.rateDialog != null && activity.rateDialog.isShowing())
			return "rate";
		if (activity.appsDialog != null && activity.appsDialog.isShowing())
			return "apps";
		return exited ? "exit" : activity.isFinishing() ? "ad" : "none";
	}

	String backs(int presses) {
		String shown = back();
		for (int i = 1; i < presses; i++)
			shown += " " + back();
		return shown;
	}

	void answerRating() {
		app.getSharedPreferences("RATE", Context.MODE_PRIVATE).edit().putBoolean("showRate", false).commit();
	}

	@Test
	public void backPressCounterCycles() {
		// One counter runs across the presses. Odd presses offer rating until it is answered, and
		// even presses show the ad. After answering, odd presses exit (presses 6 to 9 give ad exit
		// ad exit), and with haveAdds false every press exits.
		assertEquals("rate ad rate ad rate", backs(5));
		answerRating();
		assertEquals("ad exit ad exit", backs(4));
		app.getSharedPreferences("BLOCK", Context.MODE_PRIVATE).edit().putBoolean("haveAdds", false).commit();
		assertEquals("exit exit", backs(2));
	}

	@Test
	public void backPressExitsWhenTheAdFailsToLoadOffline() {
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		// Offline, the second press still ends with the screen finishing once the looper runs, so
		// it reads as ad.
		assertEquals("rate ad", backs(2));
	}

	@Test
	public void backPressCounterCyclesInPolish() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("pl", "PL"));
		try {
			// In a Polish locale, the apps dialog takes presses 1, 2 and 5, rating takes press 3
			// and the ad takes press 4; once rating is answered, every press shows apps.
			assertEquals("apps apps rate ad apps", backs(5));
			answerRating();
			assertEquals("apps apps apps apps", backs(4));
		} finally {
			// Restored in finally, since the default locale is global and would leak into later
			// tests.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void onlyTheExitPathsStopTheService() {
		start();
		// Pausing and stopping alone leave the service running.
		controller.pause().stop();
		assertNull(shadowOf(app).getNextStoppedService());
		start();
		activity.onBackPressed();
		// Only after btn3 in the rating dialog does stopping the screen stop FartService.
		activity.rateDialog.findViewById(R.id.btn3).performClick();
		controller.pause().stop();
		assertEquals(FartService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void libraryBroadcastsBuyTheAdBlockAndFinish() {
		start();
		IabHelper.setBoughtForTests(AD_BLOCK);
		app.sendBroadcast(new Intent("com.examobile.applib.activity.AlertActivity.BUY_ADBLOCK"));
		idle(0);
		// The buy broadcast hides the banner without finishing; the finish broadcast then closes
		// the screen.
		assertEquals(View.INVISIBLE, activity.adView.getVisibility());
		assertFalse(activity.isFinishing());
		app.sendBroadcast(new Intent("com.examobile.applib.activity.AlertActivity.FINISH_REQUEST"));
		idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void signInConnectsOnStartResolvesAndDisconnectsOnStop() {
		start();
		// Starting the screen fills mConnectionResult; a failure carrying a resolution starts it
		// with request code 9000.
		assertNotNull(ReflectionHelpers.getField(activity, "mConnectionResult"));
		PendingIntent resolution = PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class),
				PendingIntent.FLAG_IMMUTABLE);
		activity.onConnectionFailed(new ConnectionResult(4, resolution));
		assertEquals(9000, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		activity.onActivityResult(9000, Activity.RESULT_OK, null);
		// An OK result clears mConnectionResult, and after the looper runs it is filled again;
		// onStop clears it.
		assertNull(ReflectionHelpers.getField(activity, "mConnectionResult"));
		idle(0);
		assertNotNull(ReflectionHelpers.getField(activity, "mConnectionResult"));
		activity.onActivityResult(9000, Activity.RESULT_OK, null);
		activity.onStop();
		idle(0);
		assertNull(ReflectionHelpers.getField(activity, "mConnectionResult"));
	}
}
