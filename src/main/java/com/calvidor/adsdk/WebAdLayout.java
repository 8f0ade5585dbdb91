/*
 * Full-screen browser layer for an ad: a WebView filling a RelativeLayout, with a bottom bar of
 * back, forward and close buttons, entering with a slide or scale animation. Only a weak reference
 * to the activity is kept, so later steps go through getActivity and may find it gone. Callers
 * then fill it through loadUrl or loadHtml and, for splash ads, showImage, setClickUrl, setFsUrl
 * and setAdSkipListener. downloadFile saves a file over HTTP into the adwo folder and posts a
 * notification that opens it as a package.
 */
package com.calvidor.adsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 广告组件内容视图的定义.
 */
final class WebAdLayout extends FrameLayout {

	/**
	 * Read directly by the back, forward and load tasks, which assume the constructor got far
	 * enough to build it.
	 */
	protected WebView webView;
	Button forwardButton, backButton;
	RelativeLayout controlBar;
	/**
	 * Raw WeakReference, so this view does not keep the activity reachable; every get needs a cast
	 * and a null check.
	 */
	WeakReference activityRef;
	/**
	 * Written by both loadUrl and setClickUrl, so a later click address replaces the page address
	 * that LoadUrlTask reads.
	 */
	String url;
	private RelativeLayout contentLayout;
	private Button closeButton;
	private Drawable forwardIcon, backIcon, closeIcon;
	/**
	 * 下载通知.
	 */
	Notification notification = null;
	/**
	 * Used only by downloadFile, with notification id 0, so each finished download replaces the
	 * previous notice.
	 */
	NotificationManager notificationManager;

	/**
	 * Volatile, because downloadFile runs off the UI thread; while it is true, a second call still
	 * shows the start toast but skips the transfer.
	 */
	volatile boolean downloading = false;

	/**
	 * Static: holds the user agent of the most recently built web view, sent as the User-Agent
	 * header of downloads.
	 */
	static String userAgent;

	BrowserWebViewClient client;
	CloseHandler closeHandler;
	/** 重载按钮与其地址(recurl), 开屏广告的跳过按钮. */
	Button reloadButton, skipButton;
	String recUrl;
	AdSkipListener skipListener;
	/** 开屏广告: 点击地址(url), 上报地址, 广告 id, 动作类型, 覆盖在页面上的图片. */
	String reportUrl;
	/**
	 * Set by the first getTrackingUrl call, so the report address is handed out only once per
	 * layout.
	 */
	boolean reported;
	int adKey;
	byte actionType;
	/**
	 * The image view from showImage, kept so that setClickUrl can give it the same touch listener
	 * as the page.
	 */
	View overlayView;

	/**
	 * corners sets the padding, eta the animation length in milliseconds and effect its kind; the
	 * four flags shape the web view and the bar.
	 */
	WebAdLayout(Activity activity, final int corners, long eta, String effect, boolean isBelowTitleBar, boolean showBottomBar, boolean enableBottomBar, boolean transparent) {
		super(activity);
		closeHandler = new CloseHandler(this);

		activityRef = new WeakReference(activity);
		setId(WebAdLayout.GENERAL_ID);
		// If the activity is already collected, the constructor returns early with no children,
		// leaving webView, controlBar and the buttons null.
		if ((activity = (Activity) activityRef.get()) == null)
			return;

		// The notification is built once here and reused by downloadFile, which only fills in its
		// text and intent.
		notificationManager = (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
		notification = new Notification(android.R.drawable.ic_popup_reminder, "程序下载完成", System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_SOUND;

		activity.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		// 建立内容框架
		setWillNotDraw(false);
		// The padding is corners sixteenths of a dp: with density 2.0 and corners 8, 0.0625 * 2.0
		// * 8 = 1 pixel on each side.
		int effectPadding = (int) (0.0625f * activity.getResources().getDisplayMetrics().density * corners);
		setPadding(effectPadding, effectPadding, effectPadding, effectPadding);

		contentLayout = new RelativeLayout(activity);
		contentLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// 建立WEBVIEW
		if ((activity = (Activity) activityRef.get()) == null)
			return;
		webView = new WebView(activity);
		webView.setId(WEB_ID);
		RelativeLayout.LayoutParams webParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		webView.setLayoutParams(webParam);

		client = new BrowserWebViewClient(this);
		webView.setWebViewClient(client);
		webView.setWebChromeClient(new WebChromeHandler(this));
		// Before 4.2 a page's script reaches every method of a bridge object through reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			webView.addJavascriptInterface(new JsInterface(this), "interface");
		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setGeolocationEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setAllowFileAccess(false);
		// Captured here so that downloadFile can present the same user agent as the page.
		userAgent = webSettings.getUserAgentString();
		if (isBelowTitleBar)
			webParam.addRule(RelativeLayout.BELOW, 100);

		contentLayout.addView(webView);
		if (transparent) {
			// Colour 0 is fully transparent, letting the translucent activity show through both
			// layers.
			webView.setBackgroundColor(0);
			contentLayout.setBackgroundColor(0);
		} else {
			webView.setBackgroundColor(Color.WHITE);
			contentLayout.setBackgroundColor(Color.WHITE);
		}
		// 建立底栏
		controlBar = new RelativeLayout(activity);
		// The bar is 40 raw pixels tall whatever the screen density, pinned to the bottom over the
		// full-size web view.
		RelativeLayout.LayoutParams controlParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 40);
		controlParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		controlBar.setBackgroundColor(Color.LTGRAY);
		controlBar.setId(CONTROL_ID);

		closeButton = new Button(activity);
		closeButton.setBackgroundColor(Color.BLACK);
		final AssetManager am = activity.getAssets();
		// try-with-resources closes the asset stream; if loading fails, closeIcon stays null and
		// the button keeps its black background.
		try (InputStream icon = am.open("adwo_x.png")) {
			closeIcon = Drawable.createFromStream(icon, "adwo_x.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		setupCloseButton(enableBottomBar);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		controlBar.addView(closeButton, rlp);

		forwardButton = new Button(activity);
		// If the icon cannot be loaded, the button falls back to a text arrow on grey.
		try (InputStream icon = am.open("adwo_right_arrow.png")) {
			forwardIcon = Drawable.createFromStream(icon, "adwo_right_arrow.png");
		} catch (IOException e) {
			forwardButton.setBackgroundColor(Color.LTGRAY);
			forwardButton.setText(">>");
			forwardButton.setTextColor(Color.BLACK);
			e.printStackTrace();
		}
		// The setup methods act only when enabled; with false the button keeps its defaults and
		// gets no click listener.
		setupForwardButton(enableBottomBar);

		backButton = new Button(activity);
		try (InputStream icon = am.open("adwo_left_arrow.png")) {
			backIcon = Drawable.createFromStream(icon, "adwo_left_arrow.png");
		} catch (IOException e) {
			backButton.setBackgroundColor(Color.LTGRAY);
			backButton.setText("<<");
			backButton.setTextColor(Color.BLACK);
			e.printStackTrace();
		}

		backButton.setId(301);
		setupBackButton(enableBottomBar);

		backButton.setId(BACK_ID);
		RelativeLayout.LayoutParams clp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		clp1.addRule(RelativeLayout.CENTER_VERTICAL);
		controlBar.addView(backButton, clp1);

		forwardButton.setId(FORWARD_ID);

		RelativeLayout.LayoutParams clp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Forward is placed right of back through back's ID, so BACK_ID must be set on back before
		// this rule is built.
		clp2.addRule(RelativeLayout.RIGHT_OF, backButton.getId());
		clp2.addRule(RelativeLayout.CENTER_VERTICAL);
		controlBar.addView(forwardButton, clp2);

		// INVISIBLE, not GONE, keeps back's space, so forward's RIGHT_OF rule still lays it out.
		backButton.setVisibility(View.INVISIBLE);
		forwardButton.setVisibility(View.INVISIBLE);

		contentLayout.addView(controlBar, controlParam);
		if (showBottomBar)
			controlBar.setVisibility(View.VISIBLE);
		else
			controlBar.setVisibility(View.INVISIBLE);

		addView(contentLayout);

		// A null effect falls back to the default slide from the top.
		if (effect == null)
			effect = "toptobottom";

		// 创建过渡动画
		if (effect.equals("toptobottom")) {
			// Y goes from -1 to 0 of the view's own height, so it slides down from one full height
			// above.
			final TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0);
			animation.setDuration(eta);
			animation.setAnimationListener(new SlideDownAnimationListener(this));
			startAnimation(animation);
		} else if (effect.equals("explode")) {
			// X scales from 1.1 to 0.9 and Y from 0.1 to 0.9 around the centre, so it grows
			// vertically while narrowing.
			final Animation animation = new ScaleAnimation(1.1f, 0.9f, 0.1f, 0.9f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(eta);
			animation.setAnimationListener(new ExplodeAnimationListener(this));
			startAnimation(animation);
		} else {
			// Any other effect string slides up from one full height below.
			final TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0);
			animation.setDuration(eta);
			animation.setAnimationListener(new SlideUpAnimationListener(this));
			startAnimation(animation);
		}
	}

	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final Rect src = new Rect(canvas.getClipBounds());
		final Rect dst = new Rect(src);
		dst.inset(0, 0);

		final Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
	}

	final void loadUrl(final String url) {
		this.url = url;
		final LoadUrlTask urlTask = new LoadUrlTask(this);
		// The task runs at once on the caller's thread, not posted, so loadUrl must be called on
		// the UI thread like any WebView call.
		urlTask.run();
	}

	final void loadHtml(final String html) {
		// With a null base URL, relative links in the HTML have no origin to resolve against.
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}

	/** 在页面上覆盖显示图片, 打开链接时移除. */
	final void showImage(final String imageUrl) {
		final WebView image = new WebView(getContext());
		image.setBackgroundColor(Color.WHITE);
		image.loadDataWithBaseURL(null, "<html><body style=\"margin:0\"><img src=\"" + imageUrl + "\" width=\"100%\"/></body></html>", "text/html", "UTF-8", null);
		overlayView = image;
		// Index 1 inserts the image above the web view (index 0) but below the control bar and any
		// later children, so the bar still shows.
		contentLayout.addView(image, 1, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	}

	final void setAdType(final byte type) {
		actionType = type;
	}

	final void setFsUrl(final String fsUrl) {
		reportUrl = fsUrl;
	}

	/** 点击地址: 触摸页面时打开. */
	final void setClickUrl(final String clickUrl) {
		url = clickUrl;
		final WebViewTouchListener touchListener = new WebViewTouchListener(this, getActivity());
		webView.setOnTouchListener(touchListener);
		// The overlay gets the listener only if showImage ran before this call.
		if (overlayView != null)
			overlayView.setOnTouchListener(touchListener);
	}

	final void setAdId(final int adId) {
		adKey = adId;
	}

	/** 页面加载完成时上报一次展示. */
	final String getTrackingUrl() {
		// The first call returns reportUrl, which is null if setFsUrl was never called; later
		// calls return null, so the page reports only once.
		if (reported)
			return null;
		reported = true;
		return reportUrl;
	}

	final void setRecUrl(final String recUrl) {
		this.recUrl = recUrl;
		// Repeated calls only update recUrl; the centred reload button in the bar is created once.
		if (reloadButton != null)
			return;
		reloadButton = new Button(getContext());
		reloadButton.setText("刷新");
		reloadButton.setOnClickListener(new ReloadClickListener(this));
		final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		controlBar.addView(reloadButton, rlp);
	}

	final String getReloadUrl() {
		return recUrl;
	}

	/** 开屏广告: 加入跳过按钮, show(true) 后可见. */
	final void setAdSkipListener(final AdSkipListener listener) {
		skipListener = listener;
		skipButton = new Button(getContext());
		skipButton.setText("跳过");
		skipButton.setOnClickListener(new SkipClickListener(this));
		skipButton.setVisibility(View.INVISIBLE);
		final RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		slp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Added last, it draws above the page and any overlay; ALIGN_PARENT_RIGHT with no vertical
		// rule puts it at the top right.
		contentLayout.addView(skipButton, slp);
	}

	final void show(final boolean shown) {
		// Does nothing until setAdSkipListener has created the button.
		if (skipButton != null)
			skipButton.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
	}

	static void dismiss(final View overlayView) {
		// View.post runs the hide on the view's UI thread, so this may be called from any thread;
		// a null view is ignored.
		if (overlayView != null)
			overlayView.post(() -> overlayView.setVisibility(View.GONE));
	}

	/** 关闭所在的 Activity, animate 时淡出. */
	static void dismiss(final WebAdLayout adView, final boolean animate) {
		// The animated path sends a message to closeHandler, which runs on the looper of the
		// thread that built this layout; the plain path finishes at once.
		if (animate)
			adView.closeHandler.sendEmptyMessage(CLOSE_WINDOW);
		else if (adView.getActivity() != null)
			adView.getActivity().finish();
	}

	static void sendReport(final String url) {
		AdIds.ping(url);
	}

	/** 下载图片到 adwo/ 目录. */
	static void startDownload(final WebAdLayout adView, final String url, final Activity activity) {
		// The task's run is called directly, so it executes synchronously on the calling thread.
		new ImageDownloadTask(adView.client, url, activity).run();
	}

	/**
	 * Returns if the button was never built; otherwise, when enabled, gives it its icon, its
	 * listener and the enabled state.
	 */
	protected final void setupForwardButton(final boolean enabled) {
		if (forwardButton == null)
			return;
		if (enabled) {
			forwardButton.setBackgroundDrawable(forwardIcon);
			forwardButton.setOnClickListener(new ForwardClickListener(this));
			forwardButton.setEnabled(true);
		}
	}

	protected final void setupBackButton(final boolean enabled) {
		if (backButton == null)
			return;
		if (enabled) {
			backButton.setBackgroundDrawable(backIcon);
			backButton.setOnClickListener(new BackClickListener(this));
			backButton.setEnabled(true);
		}
	}

	protected final void setupCloseButton(final boolean enabled) {
		// Same pattern for close: disabled leaves it black with no listener, so it cannot close
		// the page.
		if (closeButton == null)
			return;
		if (enabled) {
			closeButton.setBackgroundDrawable(closeIcon);
			closeButton.setOnClickListener(new BrowserCloseClickListener(this));
			closeButton.setEnabled(true);
		}
	}

	/**
	 * Returns null once the activity has been collected.
	 */
	final Activity getActivity() {
		return (Activity) activityRef.get();
	}

	/**
	 * This method does blocking network and file I/O, so it must not run on the UI thread; its
	 * dialog and toast are sent there through runOnUiThread.
	 */
	final void downloadFile(final String url, final Activity activity) {
		// The name is the text after the last slash: a URL ending in /dl/app.apk gives app.apk,
		// and any query string stays part of it.
		final String name = url.substring(url.lastIndexOf("/") + 1);
		final String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			String message = "需要有 SD 卡才能下载" + name;
			String title = "无 SD 卡";
			// MEDIA_SHARED means the card is mounted over USB, so that case gets its own title and
			// message.
			if (state.equals(Environment.MEDIA_SHARED)) {
				message = "SD 卡正忙。要允许下载，请在通知中选择\"关闭USB 存储\"";
				title = "SD 卡不可用";
			}
			final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(message).setPositiveButton("OK", null);
			activity.runOnUiThread(dialog::show); // a dialog shows on the UI thread, as the toasts do
			return;
		}
		// The toast is posted before the busy check, so it also appears when a running download
		// makes this call skip.
		activity.runOnUiThread(new DownloadStartToastTask(this, activity, name));
		if (!downloading) {
			downloading = true;
			final HttpClient client = new DefaultHttpClient();
			final HttpGet request = new HttpGet(url);
			request.setHeader("User-Agent", userAgent);
			try {
				final HttpResponse response = client.execute(request);
				final StatusLine status = response.getStatusLine();
				// Any status other than 200 ends quietly with no file and no notification.
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					final File dir = new File(Environment.getExternalStorageDirectory() + "/adwo/");
					if (!dir.exists())
						dir.mkdir();
					final File file = new File(Environment.getExternalStorageDirectory() + "/adwo/", name);
					// An existing file is reused and FileOutputStream truncates it; if it cannot
					// be created, the return still passes through finally, which clears
					// downloading.
					if (!file.exists() && !file.createNewFile())
						return;
					try (final InputStream input = response.getEntity().getContent();
							final FileOutputStream output = new FileOutputStream(file)) {
						// Copies one byte per read until read returns -1; both streams are closed
						// by the try.
						int temp;
						while ((temp = input.read()) != -1)
							output.write(temp);
					}

					final Uri uri = Uri.fromFile(file);
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The package-archive type makes a tap on the notification open the file with
					// the package installer.
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					// FLAG_CANCEL_CURRENT with request code 0 drops any earlier pending intent, so
					// only the latest file is opened.
					final PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
					if (notification != null && pIntent != null) {
						notification.setLatestEventInfo(activity,name + "下载完成", name + "下载完成,请安装使用", pIntent);
					}
					notificationManager.notify(0, notification);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit, so a failed or finished download never leaves the busy flag
				// set.
				downloading = false;
			}
		}
	}

	/**
	 * View IDs used by the RelativeLayout rules; CLOSE_WINDOW is the message code that
	 * CloseHandler matches.
	 */
	final static int FORWARD_ID = 303;
	final static int BACK_ID = 302;
	final static int GENERAL_ID = 15062;
	final static int WEB_ID = 200;
	final static int CONTROL_ID = 300;
	final static int CLOSE_WINDOW = 2;
}
