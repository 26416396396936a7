/*
 * Tests BelralixActivity under Robolectric by building a fresh activity before each test and
 * reading the main and goods web views and the package info that the expected URLs and texts are
 * built from. Small helpers drive the activity: they click views, answer the latest alert dialog,
 * press back, finish page loads and run work queued on the main looper. The tests cover startup,
 * the popup and options menus, confirm dialogs, counting back steps before exit, the buttons, and
 * the JavaScript bridge registered on the main view. Bridge calls post their view changes, so
 * every bridge call is followed by a run of the main looper before anything is asserted.
 */
package com.belralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BelralixActivityTest {
	/**
	 * Rebuilt in start for every test, so no state carries from one test to the next.
	 */
	private BelralixActivity activity;
	private WebView main;
	private WebView goods;
	/**
	 * Supplies versionName and versionCode, which appear in the loaded URLs, the about text and
	 * the bridge answers.
	 */
	private PackageInfo manifest;

	@Before
	public void start() throws Exception {
		// setup() drives the activity through create, start and resume, so its views and the
		// startup load and toast exist before any test runs.
		activity = Robolectric.buildActivity(BelralixActivity.class).setup()
				.get();
		main = (WebView) activity.findViewById(R.id.webview);
		goods = (WebView) activity.findViewById(R.id.webview2);
		// Flags 0 is enough because only versionName and versionCode are read.
		manifest = activity.getPackageManager().getPackageInfo(
				activity.getPackageName(), 0);
	}

	/**
	 * The bridge is looked up by the name it was registered under on the main view, and the
	 * startup test asserts that it exists.
	 */
	private BelralixActivity.OpenTaobao bridge() {
		return (BelralixActivity.OpenTaobao) shadowOf(main)
				.getJavascriptInterface("openTB");
	}

	/** Runs what the bridge posted to the main looper. */
	private void runPosted() {
		// Bridge methods queue their work on the main looper, so until idle runs, the web views
		// show none of the changes.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the bridge as the page does, from a thread of its own, and runs what that posted. */
	private void fromPage(Runnable calls) throws InterruptedException {
		// Joining before runPosted makes sure every post the page thread made is queued before the
		// looper is run.
		Thread page = new Thread(calls);
		page.start();
		page.join();
		runPosted();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button)
				.performClick();
		// Idling after the click lets any work that the dialog's handler posted take effect before
		// the test checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void back() {
		// Calls onKeyDown directly, skipping dispatch, so the activity's own back handling is what
		// the tests exercise.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(
				KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private void pageFinished(WebView view) {
		// Marks a load as finished, which ends the loading toast; without it a reload click only
		// asks the user to wait (see reloadWhileToastIsUpOnlyAsksToWait).
		shadowOf(view).getWebViewClient().onPageFinished(view, "http://m.shop.example/");
	}

	private String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()
				.toString();
	}

	private String negativeText() {
		return ShadowAlertDialog.getLatestAlertDialog()
				.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString();
	}

	@Test
	public void startShowsShopHomeFullScreenWithGoodsHidden() {
		assertEquals("http://m.shop.example/?ismobile=1&adr="
				+ manifest.versionName, shadowOf(main).getLastLoadedUrl());
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("欢迎使用") && toast.endsWith("，页面加载中……"));
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.VISIBLE, main.getVisibility());
		// The goods view and all three button groups start hidden, so only the main view shows.
		for (int id : new int[] { R.id.webview2, R.id.bfr_btns, R.id.go_tuancu, R.id.go_taobao0 })
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		assertNotNull(bridge());
	}

	@Test
	public void menuButtonOpensAndClosesPopup() {
		click(R.id.menu_btn);
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View menu = popup.getContentView();
		assertEquals("首页", ((TextView) menu.findViewById(R.id.text_index)).getText().toString());
		assertEquals("退出", ((TextView) menu.findViewById(R.id.text_exit)).getText().toString());
		assertEquals("关于", ((TextView) menu.findViewById(R.id.text_about)).getText().toString());
		// A second click on the same button dismisses the very popup that the first click opened.
		click(R.id.menu_btn);
		assertFalse(popup.isShowing());
	}

	@Test
	public void popupHomeAsksThenRefreshesShopHome() {
		click(R.id.menu_btn);
		shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.text_index).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// The refresh from the popup drops ismobile=1 and keeps only adr, unlike the startup URL.
		assertEquals("http://m.shop.example/?adr=" + manifest.versionName,
				shadowOf(main).getLastLoadedUrl());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("首页加载中……"));
	}

	@Test
	public void exitClearsBothViewsAndEndsProcess() {
		// Menu item ids follow menuKeyListsHomeAboutExit: 1 is home, 4 is about and 3 is exit.
		shadowOf(activity).clickMenuItem(3);
		assertEquals("确定退出?", message());
		answer(DialogInterface.BUTTON_POSITIVE);
		for (WebView view : new WebView[] { main, goods }) {
			assertTrue(shadowOf(view).wasClearCacheCalled());
			assertTrue(shadowOf(view).wasClearHistoryCalled());
		}
		// ShadowProcess only records the kill, so the test JVM keeps running and the call can be
		// checked.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void confirmDialogsCancelChangeNothing() {
		shadowOf(activity).clickMenuItem(1);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("http://m.shop.example/?ismobile=1&adr="
				+ manifest.versionName, shadowOf(main).getLastLoadedUrl());
		shadowOf(activity).clickMenuItem(3);
		assertEquals("取消", negativeText());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(shadowOf(main).wasClearCacheCalled());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void exitAfterMoreThanThreeBackStepsOffersGoingBackFromMinusThree() {
		shadowOf(main).setCanGoBack(true);
		for (int i = 0; i < 4; i++)
			back();
		shadowOf(activity).clickMenuItem(3);
		// Four steps are more than three, so the exit dialog's negative button offers to go back
		// rather than to cancel.
		assertEquals("不,后退", negativeText());
		// Answering that button leaves the count at -3, which is where the next presses start
		// counting from.
		answer(DialogInterface.BUTTON_NEGATIVE);
		// from -3, six more steps stay at three or below, the seventh passes it
		for (int i = 0; i < 6; i++)
			back();
		shadowOf(activity).clickMenuItem(3);
		assertEquals("取消", negativeText());
		// The seventh press takes the count from 3 to 4, above three again, so the offer to go
		// back returns.
		back();
		shadowOf(activity).clickMenuItem(3);
		assertEquals("不,后退", negativeText());
	}

	@Test
	public void aboutShowsVersionAndDesktopSite() {
		shadowOf(activity).clickMenuItem(4);
		String about = message();
		assertTrue(about, about.startsWith("当前版本" + manifest.versionName + "("
				+ manifest.versionCode + ")"));
		assertTrue(about, about.contains("www.shop.example"));
	}

	@Test
	public void menuKeyListsHomeAboutExit() {
		// Sending the key through the decor view makes the activity build its options menu, just
		// as pressing the key on a device does.
		activity.getWindow().getDecorView().dispatchKeyEvent(
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals(3, menu.size());
		// The menu order differs from the id order: home, then about, then exit.
		int[] ids = { 1, 4, 3 };
		String[] titles = { "首页", "关于", "退出" };
		for (int i = 0; i < 3; i++) {
			assertEquals(ids[i], menu.getItem(i).getItemId());
			assertTrue(menu.getItem(i).getTitle().toString().endsWith(titles[i]));
		}
	}

	@Test
	public void backStepsBackInMainViewElseAsksToExit() {
		shadowOf(main).setCanGoBack(true);
		back();
		assertEquals(1, shadowOf(main).getGoBackInvocations());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(main).setCanGoBack(false);
		// With no history, goBack is not called again (the count stays 1), and the press asks to
		// exit instead.
		back();
		assertEquals(1, shadowOf(main).getGoBackInvocations());
		assertEquals("确定退出?", message());
	}

	@Test
	public void backOnGoodsViewStepsBackAndReturnsToMainView() throws Exception {
		bridge().gourl("http://goods.example/1");
		runPosted();
		assertEquals(View.VISIBLE, goods.getVisibility());
		shadowOf(goods).setCanGoBack(true);
		// One back press both steps the goods view back and hides it, putting the main view in
		// front without an exit dialog.
		back();
		assertEquals(1, shadowOf(goods).getGoBackInvocations());
		assertEquals(View.GONE, goods.getVisibility());
		assertEquals(View.VISIBLE, main.getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void buttonsActOnTheShownView() throws Exception {
		click(R.id.home_btn);
		String home = shadowOf(main).getLastLoadedUrl();
		// The home button runs a javascript: URL that sets self.location with v=versionName
		// instead of loading the URL directly.
		assertTrue(home, home.startsWith("javascript:")
				&& home.contains("self.location='http://m.shop.example/?v=" + manifest.versionName + "'"));
		// Two entries give the main view an earlier page to step back to and then forward again.
		shadowOf(main).pushEntryToHistory("http://m.shop.example/a");
		shadowOf(main).pushEntryToHistory("http://m.shop.example/b");
		click(R.id.back_btn);
		assertEquals(1, shadowOf(main).getGoBackInvocations());
		click(R.id.forward_btn);
		assertEquals(1, shadowOf(main).getGoForwardInvocations());
		// Finishing the startup load first clears its toast; otherwise reload would only ask to
		// wait.
		pageFinished(main);
		click(R.id.reload_btn);
		assertEquals(1, shadowOf(main).getReloadInvocations());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("页面刷新中……"));
		// Finishing again clears the toast that the first reload showed, so go_reload reloads too,
		// bringing the count to 2.
		pageFinished(main);
		click(R.id.go_reload);
		assertEquals(2, shadowOf(main).getReloadInvocations());
		click(R.id.go_tuancu0);
		assertEquals("javascript:refan(112);", shadowOf(main).getLastLoadedUrl());

		// With the goods view shown, reload_btn acts on the goods view, not the main view, and
		// shows the goods-site message.
		bridge().gourl("http://goods.example/1");
		runPosted();
		pageFinished(goods);
		click(R.id.reload_btn);
		assertEquals(1, shadowOf(goods).getReloadInvocations());
		assertEquals("淘宝页面刷新中……", ShadowToast.getTextOfLatestToast());
		click(R.id.go_tuancu);
		assertEquals(View.VISIBLE, main.getVisibility());
		assertEquals(View.GONE, goods.getVisibility());
	}

	@Test
	public void reloadWhileToastIsUpOnlyAsksToWait() {
		// No page has finished, so the startup toast is still up and neither reload button calls
		// reload.
		click(R.id.reload_btn);
		click(R.id.go_reload);
		assertEquals(0, shadowOf(main).getReloadInvocations());
		assertEquals("加载中请稍等……", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bridgeServesThePage() throws Exception {
		final BelralixActivity.OpenTaobao bridge = bridge();
		assertEquals(String.valueOf(manifest.versionCode), bridge.gC());
		assertEquals(manifest.versionName, bridge.gV());
		// The outside address opens through an ACTION_VIEW intent instead of loading in a web
		// view.
		bridge.oturl("http://outside.example/");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://outside.example/", view.getDataString());
		bridge.gourl("http://goods.example/1");
		runPosted();
		assertEquals("http://goods.example/1", shadowOf(goods).getLastLoadedUrl());
		assertEquals("正在打开淘宝商品", ShadowToast.getTextOfLatestToast());
		// bkurl loads its address into the main view and hides the goods view.
		bridge.bkurl("http://m.shop.example/back");
		runPosted();
		assertEquals("http://m.shop.example/back", shadowOf(main).getLastLoadedUrl());
		assertEquals("正在进行操作", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, goods.getVisibility());
		// The goods view is shown again, so the assertion after the page-thread call shows the
		// main view visible once more.
		bridge.gourl("http://goods.example/1");
		runPosted();
		fromPage(new Runnable() {
			public void run() {
				bridge.ts("hello");
			}
		});
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.getVisibility());
		// a second call before the first is shown keeps each call's own address
		fromPage(new Runnable() {
			public void run() {
				bridge.gourl("http://goods.example/2");
				bridge.bkurl("http://m.shop.example/back2");
			}
		});
		// Both posts ran after both calls, yet each view got the address passed in its own call,
		// not the later one.
		assertEquals("http://goods.example/2", shadowOf(goods).getLastLoadedUrl());
		assertEquals("http://m.shop.example/back2", shadowOf(main).getLastLoadedUrl());
	}

	@Test
	public void gourlOpensWaitingPageOnlyTheFirstTime() throws Exception {
		final List<String> loads = new ArrayList<String>();
		// Replacing the client records each URL the goods view starts loading, in order.
		goods.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loads.add(url);
			}
		});
		// The shadow now runs client callbacks on every load, so each load reaches onPageStarted.
		shadowOf(goods).performSuccessfulPageLoadClientCallbacks();
		bridge().gourl("http://goods.example/1");
		runPosted();
		bridge().gourl("http://goods.example/2");
		runPosted();
		// Three loads: the javascript: waiting page, then both goods URLs; the second gourl skips
		// the waiting page.
		assertEquals(3, loads.size());
		assertTrue(loads.get(0), loads.get(0).startsWith("javascript:")
				&& loads.get(0).contains("正在打开淘宝商品……"));
		assertEquals("http://goods.example/1", loads.get(1));
		assertEquals("http://goods.example/2", loads.get(2));
	}

	@Test
	public void ckNetAsksForWirelessSettingsOnlyWithoutNetwork() {
		// Robolectric starts with an active network, so no dialog is shown.
		bridge().ckNet();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ConnectivityManager connectivity = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, ckNet shows a dialog whose positive button opens the wireless
		// settings.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		bridge().ckNet();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void pagesLoadInPlaceWithToastsAndDownloadsGoOutside() throws Exception {
		WebViewClient client = shadowOf(main).getWebViewClient();
		// A same-site URL loads in the main view and returns true.
		assertTrue(client.shouldOverrideUrlLoading(main, "http://m.shop.example/x"));
		assertEquals("http://m.shop.example/x", shadowOf(main).getLastLoadedUrl());
		// An address on another host is not loaded in the main view; an outside activity is
		// started for it instead.
		client.shouldOverrideUrlLoading(main, "http://other.example/");
		assertEquals("http://m.shop.example/x", shadowOf(main).getLastLoadedUrl());
		assertEquals("http://other.example/", shadowOf(activity).getNextStartedActivity().getDataString());
		pageFinished(main);
		// Finishing the page cancels the loading toast that is currently shown.
		assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
		int shown = ShadowToast.shownToastCount();
		// Each page start shows exactly one new toast, which for the main view has no goods-site
		// prefix.
		client.onPageStarted(main, "http://m.shop.example/x", null);
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.endsWith("页面加载中……") && !toast.startsWith("淘宝"));
		shadowOf(main).getWebChromeClient().onProgressChanged(main, 50);
		// A download is handed to an outside activity with the download URL as its data.
		shadowOf(main).getDownloadListener().onDownloadStart(
				"http://m.shop.example/app.apk", "", "", "", 1);
		assertEquals("http://m.shop.example/app.apk",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void goodsPageStartingNamesGoodsSite() throws Exception {
		bridge().gourl("http://goods.example/1");
		runPosted();
		pageFinished(goods);
		// A page starting in the goods view names the goods site in its loading toast.
		shadowOf(goods).getWebViewClient().onPageStarted(goods, "http://goods.example/1", null);
		assertEquals("淘宝页面加载中……", ShadowToast.getTextOfLatestToast());
	}
}
