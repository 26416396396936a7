/*
 * Hosts a mobile shop site in two WebViews inside one full-screen activity: webView1 is the main
 * view, and webView2 shows goods pages. The field intb picks the visible view (0 main, 1 goods),
 * and ckmenu brings every view and button in line with it. The main page calls back through the
 * OpenTaobao bridge, and those calls are sent to the UI thread through cwjHandler. The toast field
 * doubles as a "page is loading" flag: page starts set it, while page finishes and ckmenu clear
 * it. hbi counts back steps so the back key eventually falls through to default handling.
 */
package com.belralix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class BelralixActivity extends Activity {
	// Static so setNetworkMethod can start the settings screen; onCreate sets it before
	// initPopupWindow inflates with it.
	private static Context mContext;
	private WebView webview;
	private LinearLayout bfrbtns;
	private WebView webView1;
	private WebView webView2;
	// When above 0, gourl opens links outside the app; at its initial 0 they go to the goods view.
	private int allUrl = 0;
	private ImageButton gotuancu;
	private ImageButton gotuancu0;
	private ImageButton reloadBtn;
	private ImageButton goreload;
	private TextView titletext;
	private ImageButton forwardBtn;
	private ImageButton backBtn;
	private ImageButton menuBtn;

	private ImageButton homeBtn;

	private PopupWindow popupWindow;
	private View mPopupWindowView;
	private ImageButton gotaobao0;

	private String vercode;
	private String version;

	final Activity context = this;
	// Non-null while a loading tip is shown; reload buttons and onPageStarted test it to avoid
	// stacking tips or reloading twice.
	private Toast toast = null;

	// Selects the visible view: 0 main, 1 goods; the reload tips also name cases 2 and 3.
	private int intb = 0;
	// Back steps taken in the main view; from 4 onward the back key is passed to the default
	// Activity handling.
	private int hbi = 0;

	// Set once the goods view has shown its placeholder text, so updateUI shows it only the first
	// time.
	private Boolean hastb = false;

	// Address handed from postUpdate to updateUI.
	private String goUrl = null;

	@SuppressLint("InflateParams")
	private void initPopupWindow() {
		// 1、初始化PopupWindow视图
		initPopupWindowView();
		// 2、构造PopupWindow对象
		popupWindow = new PopupWindow(mPopupWindowView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// Focusable plus outside-touchable with a background lets a tap outside the menu dismiss
		// it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true); // 设置可触摸弹出框以外
		popupWindow.setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
	}

	private void initPopupWindowView() {
		// Must run before the PopupWindow is built, since the window wraps this inflated view;
		// each item opens its dialog and then closes the menu.
		mPopupWindowView = LayoutInflater.from(mContext).inflate(
				R.layout.popupwindowmenu, null);
		TextView t1 = (TextView) mPopupWindowView.findViewById(R.id.text_index);
		t1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fdialog();
				popupWindow.dismiss();
			}
		});
		TextView t2 = (TextView) mPopupWindowView.findViewById(R.id.text_exit);
		t2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rdialog();
				popupWindow.dismiss();
			}
		});
		TextView t3 = (TextView) mPopupWindowView.findViewById(R.id.text_about);
		t3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adialog();
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * 返回版本名称 传入参数1=versionCode 0=versionName
	 */
	public static String getAppVersionName(Context context, int up) {
		// The empty string is the result when the package lookup fails or the name is null.
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			// With up set to 1 the version code replaces the name, turned into a string, e.g. code
			// 7 gives "7".
			if (up == 1) {
				versionName = String.valueOf(pi.versionCode);
			}
			if (versionName == null) {
				versionName = "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	/**
	 * 查网络是否可用
	 */
	public static boolean isConn(Context context) {
		boolean bisConnFlag = false;
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = conManager.getActiveNetworkInfo();
		// Only true when an active network exists and reports itself available; no active network
		// gives false.
		if (network != null) {
			bisConnFlag = conManager.getActiveNetworkInfo().isAvailable();
		}
		return bisConnFlag;
	}

	/**
	 * 网络设置
	 */
	public static void setNetworkMethod(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("网络设置提示").setMessage("网络连接不可用,是否进行设置?")
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = null;
						// Builds newer than API 10 use the standard wireless settings action;
						// older ones address the settings component directly.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
							intent = new Intent(
									Settings.ACTION_WIRELESS_SETTINGS);
						} else {
							intent = new Intent();
							ComponentName com = new ComponentName(
									"com.android.settings",
									"com.android.settings.WirelessSettings");
							intent.setComponent(com);
							intent.setAction(Intent.ACTION_VIEW);
						}
						mContext.startActivity(intent);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void showPopupWindow() {
		if (!popupWindow.isShowing()) {
			// Toggles: a second tap on the menu button closes the open menu; the dropdown is
			// shifted 50 pixels left of the button.
			popupWindow.showAsDropDown(menuBtn, -50, 0);
		} else {
			popupWindow.dismiss();
		}
	}

	// Exposed to the main page as "openTB"; bridge methods can be called off the UI thread, so
	// those that touch views go through cwjHandler.
	class OpenTaobao {

		/**
		 * Offers the network settings dialog only when isConn reports no usable network.
		 */
		public void ckNet() {
			if (!isConn(getApplicationContext()))
				setNetworkMethod(BelralixActivity.this);
		}

		public String gC() {
			return vercode;
		}

		public String gV() {
			return version;
		}

		/**
		 * Always hands the address to another app, whatever allUrl holds.
		 */
		public boolean oturl(String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			return true;
		}

		public boolean gourl(String url) {
			if (allUrl > 0) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} else {
				postUpdate(1, url);
			}
			return true;
		}

		public boolean bkurl(String url) {
			postUpdate(0, url);
			return true;
		}

		/**
		 * Switches back to the main view and shows the page's text as a long toast; ckmenu runs
		 * first so it cancels any older tip.
		 */
		public boolean ts(final String content) {
			cwjHandler.post(new Runnable() {
				public void run() {
					intb = 0;
					ckmenu();
					toast = Toast.makeText(context, content, Toast.LENGTH_LONG);
					toast.show();
				}
			});
			return true;
		}
	}

	final Handler cwjHandler = new Handler();

	/** Shows the goods (1) or main (0) view with the page's address, on the UI thread. */
	final void postUpdate(final int tb, final String url) {
		cwjHandler.post(new Runnable() {
			public void run() {
				intb = tb;
				goUrl = url;
				updateUI();
			}
		});
	}

	// First goods request: intb 1 with hastb false writes placeholder text into webView2, sets
	// hastb, then calls itself once; the second pass takes the else branch and loads goUrl, so
	// recursion stops there.
	private void updateUI() {
		ckmenu();
		if (intb == 1) {
			if (!hastb) {
				webView2
						.loadUrl("javascript:document.body.innerHTML='<center><br /><br />正在打开淘宝商品……</ceter>';");
				hastb = true;
				updateUI();
			} else {
				toast = Toast
						.makeText(context, "正在打开淘宝商品", Toast.LENGTH_LONG);
				toast.show();
				webView2.loadUrl(goUrl);
			}
		} else {
			toast = Toast.makeText(context, "正在进行操作", Toast.LENGTH_LONG);
			toast.show();
			webView1.loadUrl(goUrl);
		}
	}

	protected void adialog() {
		new AlertDialog.Builder(context)
				.setTitle("关于聚优美手机版")
				.setMessage(
						"当前版本" + version + "(" + vercode
								+ ")\n\n电脑版网址www.shop.example")
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	protected void ckmenu() {
		// intb 0 shows webView1, goreload and gotuancu0; intb 1 shows bfrbtns, webView2 and
		// gotaobao0; gotuancu shows for any value but 0.
		webView1.setVisibility(intb == 0 ? View.VISIBLE : View.GONE);
		goreload.setVisibility(intb == 0 ? View.VISIBLE : View.GONE);
		bfrbtns.setVisibility(intb == 1 ? View.VISIBLE : View.GONE);
		webView2.setVisibility(intb == 1 ? View.VISIBLE : View.GONE);
		gotuancu0.setVisibility(intb == 0 ? View.VISIBLE : View.GONE);
		gotaobao0.setVisibility(intb == 1 ? View.VISIBLE : View.GONE);
		gotuancu.setVisibility(intb == 0 ? View.GONE : View.VISIBLE);
		// Cancelling here also clears the loading flag, so a view switch allows a fresh loading
		// tip.
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}

	protected void fdialog() {
		new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage("确定刷新聚优美首页?\n可直接点顶部图标进入，建议无法进入时才刷新！")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Confirming switches to the main view and reloads the shop home
								// with the version name as a parameter.
								intb = 0;
								ckmenu();
								toast = Toast.makeText(context, "聚优美首页加载中……",
										Toast.LENGTH_LONG);
								toast.show();
								webView1.loadUrl("http://m.shop.example/?adr="
										+ version);
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	protected void rdialog() {
		AlertDialog.Builder rbtn = new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage("确定退出?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Clears cache and history of both views, then ends the whole
								// process instead of just finishing the activity.
								webView2.clearCache(true);
								webView2.clearHistory();
								webView1.clearCache(true);
								webView1.clearHistory();
								android.os.Process
										.killProcess(android.os.Process
												.myPid());
							}
						});
		String tbB = "取消";
		// Reached with hbi above 3 only from the menu, since the back key stops calling rdialog at
		// 4; declining then sets hbi to -3, allowing seven more back steps (−3 up to 4) before the
		// limit applies again.
		if (hbi > 3)
			tbB = "不,后退";
		rbtn.setNegativeButton(tbB, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				hbi = hbi > 3 ? -3 : 0;
				dialog.dismiss();
			}
		}).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		// Set before initPopupWindow, which inflates through mContext.
		mContext = this;
		initPopupWindow();
		bfrbtns = (LinearLayout) findViewById(R.id.bfr_btns);
		webView1 = (WebView) findViewById(R.id.webview);
		webView2 = (WebView) findViewById(R.id.webview2);
		gotuancu = (ImageButton) findViewById(R.id.go_tuancu);
		gotuancu0 = (ImageButton) findViewById(R.id.go_tuancu0);
		gotaobao0 = (ImageButton) findViewById(R.id.go_taobao0);
		goreload = (ImageButton) findViewById(R.id.go_reload);

		reloadBtn = (ImageButton) findViewById(R.id.reload_btn);
		titletext = (TextView) findViewById(R.id.title_text);
		forwardBtn = (ImageButton) findViewById(R.id.forward_btn);
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		menuBtn = (ImageButton) findViewById(R.id.menu_btn);
		homeBtn = (ImageButton) findViewById(R.id.home_btn);

		// Read before the first load because the start address and the about dialog embed it.
		version = getAppVersionName(context, 0);
		vercode = getAppVersionName(context, 1);

		webView1.getSettings().setJavaScriptEnabled(true);
		webView2.getSettings().setJavaScriptEnabled(true);
		webView1.getSettings().setSupportZoom(true);
		webView1.getSettings().setBuiltInZoomControls(true);
		webView2.getSettings().setSupportZoom(true);
		webView2.getSettings().setBuiltInZoomControls(true);
		webView1.setWebViewClient(new MyWebViewClient());
		webView2.setWebViewClient(new MyWebViewClient());
		webView1.setWebChromeClient(new MyWebChromeClient());
		webView2.setWebChromeClient(new MyWebChromeClient());
		webView1.setDownloadListener(new MyDownLoadListener());
		webView2.setDownloadListener(new MyDownLoadListener());
		// Runs after every view lookup, since it touches all of them; it starts in the main view.
		ckmenu();
		if (toast == null) {
			toast = Toast.makeText(context, "欢迎使用聚优美，页面加载中……",
					Toast.LENGTH_LONG);
			toast.show();
		}
		gotuancu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intb = 0;
				ckmenu();
			}
		});
		gotaobao0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});
		gotuancu0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				intb = 0;
				ckmenu();
				// Calls a function the main page defines, passing 112.
				webView1.loadUrl("javascript:refan(112);");
			}
		});
		goreload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While a load tip is showing, a tap only refreshes the tip and does not reload
				// again.
				if (toast == null) {
					toast = Toast.makeText(context, "聚优美页面刷新中……",
							Toast.LENGTH_LONG);
					toast.show();
					webView1.reload();
				} else {
					toast.cancel();
					toast = Toast.makeText(context, "加载中请稍等……",
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
		homeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intb = 0;
				ckmenu();
				// If the loaded page has an element with id menuindex its ifre() runs; otherwise
				// the page navigates to the shop home with the version attached.
				webView1
						.loadUrl("javascript:if(document.getElementById('menuindex')){ifre();}else{self.location='http://m.shop.example/?v="
								+ version + "';}");
			}
		});
		forwardBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Forward and back act only on the visible view; nothing happens when it has no
				// history that way.
				if (intb == 0 && webView1.canGoForward())
					webView1.goForward();
				else if (intb == 1 && webView2.canGoForward())
					webView2.goForward();
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (intb == 0 && webView1.canGoBack())
					webView1.goBack();
				else if (intb == 1 && webView2.canGoBack())
					webView2.goBack();
			}
		});
		reloadBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (toast == null) {
					String tbtip = intb == 1 ? "淘宝" : intb == 2 ? "热门推荐"
							: intb == 3 ? "VIP专享" : "聚优美";
					toast = Toast.makeText(context, tbtip + "页面刷新中……",
							Toast.LENGTH_LONG);
					toast.show();
					if (intb == 1)
						webView2.reload();
					else
						webView1.reload();
				} else {
					toast.cancel();
					toast = Toast.makeText(context, "加载中请稍等……",
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
		menuBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPopupWindow();
			}
		});
		OpenTaobao openTaobao = new OpenTaobao();
		// Added before the first load so the start page can reach the bridge.
		webView1.addJavascriptInterface(openTaobao, "openTB");
		webView1.loadUrl("http://m.shop.example/?ismobile=1&adr=" + version);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back in the main view counts toward hbi; back in the goods view goes back a page and
		// also returns to the main view; with no history the exit dialog appears.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && hbi < 4) {
			Boolean ishb = false;
			if (intb == 0 && webView1.canGoBack()) {
				webView1.goBack();
				hbi = hbi + 1;
				ishb = true;
			} else if (intb == 1 && webView2.canGoBack()) {
				webView2.goBack();
				ishb = true;
			}
			if (intb == 1 && ishb) {
				intb = 0;
				ckmenu();
			} else if (!ishb)
				rdialog();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item order values 4, 6, 5 list home, about, exit in that sequence.
		menu.add(Menu.NONE, 1, 4, "聚优美首页");
		menu.add(Menu.NONE, 3, 6, "退出");
		menu.add(Menu.NONE, 4, 5, "关于");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1: {
			fdialog();
			break;
		}
		case 2: {
			intb = 1;
			ckmenu();
			// Setting hastb skips the placeholder text updateUI would write on the first goods
			// load.
			hastb = true;
			toast = Toast.makeText(context, "淘宝首页加载中……", Toast.LENGTH_LONG);
			toast.show();
			webView2.loadUrl("http://m.taobao.com/?v=1&ttid=YOUR_TTID");
			break;
		}
		case 3:
			rdialog();
			break;
		case 4:
			adialog();
			break;
		default:
			break;
		}
		return true;
	}

	final class MyWebViewClient extends WebViewClient {
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (toast == null) {
				String tbtip = intb == 1 ? "淘宝" : intb == 2 ? "热门推荐"
						: intb == 3 ? "VIP专享" : "聚优美";
				toast = Toast.makeText(context, tbtip + "页面加载中……",
						Toast.LENGTH_LONG);
				toast.show();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// the bridged main view keeps to the shop; other apps take their own links
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// http links: from webView1 to a host other than the shop they open in another app,
			// while any other http link stays in its view. Other schemes go to another app when
			// one can handle them, otherwise the view tries them itself.
			if (url.startsWith("http") ? view == webView1
					&& !"m.shop.example".equals(intent.getData().getHost())
					: intent.resolveActivity(getPackageManager()) != null)
				startActivity(intent);
			else
				view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Both views share the toast field, so a finish in either view clears the flag.
			if (toast != null) {
				toast.cancel();
				toast = null;
			}
		}
	}

	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Scales 0–100 to the activity's 0–10000 progress range, e.g. 50 becomes 5000.
			context.setProgress(progress * 100);
		}
	}

	public class MyDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Downloads are handed to another app by URL; the other arguments go unused.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
	}
}
