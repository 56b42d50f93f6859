package com.cyleren.android.ads.common.mraid.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyleren.android.ads.api.CylerenAdView;
import com.cyleren.android.ads.api.CylerenCustomWebview;
import com.cyleren.android.ads.common.BaseManager;
import com.cyleren.android.ads.network.ConnectionManager;
import com.cyleren.android.ads.util.Constants;
import com.cyleren.android.ads.util.IntentUtils;
import com.cyleren.android.ads.util.Utility;
import com.cyleren.android.ads.webview.WebViewFullscreenActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MraidAdController extends BaseManager implements Constants.MraidJsonKeys, Constants.MraidCommands, View.OnClickListener, PopupWindow.OnDismissListener, BaseManager.BrowserCallBack, Constants.VideoAdParameters {

	/**
	 * Milliseconds per second; the header's close-button delay is given in seconds.
	 */
	private static final int ONE_SEC = 1000;
	private ImageView mBillBoardCloseBtn;
	private CylerenCustomWebview mAdChildView;
	/**
	 * Last orientation properties set by the page, replayed on getOrientationProperties; null
	 * until the page sets them.
	 */
	private MraidOrientationProperty mMraidOrientationProperty;
	/**
	 * Popup that holds the moved web view during expand, resize or billboard display; its
	 * dismissal reaches HandleCommandClose through onDismiss.
	 */
	private PopupWindow mExpandView;
	/**
	 * Saved by setResizeProperties and read by a later resize command, which does not use its own
	 * arguments.
	 */
	private Map<String, Object> mResizeArguments;
	/**
	 * mHideProgress keeps a hide request made before the billboard progress bar exists;
	 * mShouldShowCloseBtn is false when the page draws its own close control or during resize;
	 * mIsOrientationSet tells close to restore the ad view's previous orientation.
	 */
	private boolean mHideProgress, mShouldShowCloseBtn = true, mIsOrientationSet = false;
	private ProgressBar mBillBoardProgressBar;
	/**
	 * True while the popup is a resize rather than an expand, which suppresses the overlay present
	 * and dismiss notifications.
	 */
	private boolean mIsResize = false;
	/**
	 * Static, so every controller shares one receiver; each expand, resize or billboard display
	 * replaces it.
	 */
	private static OrientationBroadcastReceiver mOrientationChangeReceiver;
	/**
	 * Points to the most recently constructed controller and is cleared by cleanUp.
	 */
	public static BrowserCallBack sBrowserCallbackListener;
	private CylerenAdView mAdView;

	/**
	 * Hands the ad response posted by the constructor to the parser.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Only message 0 carries a response. The handler runs on the looper of the thread that
			// built the controller, after the constructor has returned, so the listener is never
			// called from inside the constructor.
			switch (msg.what) {
			case 0:
				String response = msg.getData().getString("response");
				invokeParser(response, getHeaderWrapper().getAllHeaders());
				break;

			default:
				break;
			}
			return true;
		}
	});

	/**
	 * Registers itself as the shared browser callback and stores the headers, then posts the
	 * response to the handler instead of parsing it inline.
	 */
	public MraidAdController(String response, Map<String, String> headers, AdDownloadListener listener, CylerenAdView adView) {
		sBrowserCallbackListener = this;
		mAdDownloadListener = listener;
		mAdView = adView;
		invokeHeaderWrapper(headers);
		Bundle bundle = new Bundle();
		bundle.putString("response", response);
		Message msg = handler.obtainMessage(0);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void invokeParser(String response, Map<String, String> headers) {
		// An empty or null response reports a null ad and stops listening for configuration
		// changes.
		if (TextUtils.isEmpty(response)) {
			setAd(null);
			// unregister the receiver
			if (mOrientationChangeReceiver != null)
				mOrientationChangeReceiver.unregister();
			mAdDownloadListener.onAdDownloaded(null);
		} else {
			String htmlData = "<!-- saved from url=(0014)about:internet --><!DOCTYPE html>";

			// Fragments are wrapped so that an "<html" tag always exists for the insertion points
			// below.
			if (!response.contains("<html")) {
				response = "<html>" + response + "</html>";
			}
			response = htmlData + response;

			// insertScriptAt is the index just past the '>' of the opening html tag. Every later
			// insertion goes to this same index, so each new piece lands ahead of the pieces
			// inserted before it.
			int insertScriptAt = -1;
			int htmlEnd = -1;
			int start = response.indexOf("<html");
			if (start > -1) {
				htmlEnd = response.indexOf('>', start);
				if (htmlEnd > -1) {
					insertScriptAt = htmlEnd + 1;
				}
			}

			if (insertScriptAt > -1) {
				response = response.substring(0, insertScriptAt) + "<script>" + Utility.loadJavaScriptFiles(mAdView.getContext(), "mraid.js", getClass()) + "</script>"
						+ response.substring(insertScriptAt, response.length());
			}

			// The head search starts where the html tag closed. A head tag found there gets reset
			// styles and a fixed viewport right after its '>'.
			start = response.indexOf("<head", htmlEnd);
			if (start > -1) {
				int end = response.indexOf('>', start) + 1;
				if (end > -1) {
					response = response.substring(0, end)
							+ "<style>*{border:0px  margin:0px  padding:0px } img{display: block;margin-left: auto;margin-right: auto}body{margin:0px;}</style> <meta name=\"viewport\"content=\"width=device-width,height=device-height,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0\" />"
							+ response.substring(end, response.length());
				}
			}

			// With no head tag, a whole head is placed at insertScriptAt, ahead of the bridge
			// script. For the fragment <div>ad</div> with no head found, the result is the prefix,
			// then <html>, the caching flag script, this head, the mraid.js script, and finally
			// <div>ad</div></html>.
			if (start == -1) {

				String head_data = "<head><style>*{border:0px  margin:0px  padding:0px } img{display: block;margin-left: auto;margin-right: auto}body{margin:0px;}</style><meta name=\"viewport\" content=\"width=device-width,height=device-height,initial-scale=1.0,minimum-scale=1.0, maximum-scale=1.0\" /></head>";

				if (insertScriptAt != -1) {
					response = response.substring(0, insertScriptAt) + head_data + response.substring(insertScriptAt, response.length());
				}
			}
			// The caching flag is added unless the disable-media-cache header is exactly "1"; a
			// null map, a missing key, an empty value or "0" all add it.
			if (headers == null || !headers.containsKey("X-CYLEREN-DISABLE-MEDIACACHE") || TextUtils.isEmpty(headers.get("X-CYLEREN-DISABLE-MEDIACACHE"))
					|| !headers.get("X-CYLEREN-DISABLE-MEDIACACHE").equals("1")) {
				response = response.substring(0, insertScriptAt) + "<script>" + "var cylerenIsCachingEnabled=1;" + "</script>" + response.substring(insertScriptAt, response.length());
			}
			setAd(response);
			mAdDownloadListener.onAdDownloaded(response);
		}

	}

	/**
	 * Sizes are display pixels converted to dp. The ad's own size comes from the view's current
	 * width and height, which are 0 before layout. The ready event goes last, so the page has
	 * every property before it reacts.
	 */
	public void callDefaultEventsOfJS() {
		// fire events
		DisplayMetrics metrics = mAdView.getContext().getResources().getDisplayMetrics();
		float width = Utility.convertPixelsToDp(metrics.widthPixels);
		float height = Utility.convertPixelsToDp(metrics.heightPixels);

		MraidScreenSizeProperty mraidScreenSize = MraidScreenSizeProperty.createWithSize(width, height);

		fireChangeEventForProperty(mraidScreenSize);

		// Inline video is always reported as supported; the other four features are probed on the
		// device.
		MraidSupportsProperty mraidSupports = new MraidSupportsProperty().withTel(IntentUtils.isTelAvailable(mAdView.getContext()))
				.withSms(IntentUtils.isSmsAvailable(mAdView.getContext())).withCalendar(IntentUtils.isCalendarAvailable(mAdView.getContext()))
				.withStorePicture(IntentUtils.isStorePictureSupported(mAdView.getContext())).withInlineVideo(true);

		fireChangeEventForProperty(mraidSupports);

		MraidPlacementTypeProperty placementProperty = MraidPlacementTypeProperty.createWithType(mAdView.getPlacementType());
		fireChangeEventForProperty(placementProperty);

		MraidViewableProperty viewableProperty = MraidViewableProperty.createWithViewable(true);
		fireChangeEventForProperty(viewableProperty);

		MraidStateProperty stateProperty = MraidStateProperty.createWithViewState(CylerenAdView.ViewState.DEFAULT);
		fireChangeEventForProperty(stateProperty);

		MraidSizeChangeProperty sizeChangeProperty = MraidSizeChangeProperty.createWithSize(Utility.convertPixelsToDp(mAdView.getWidth()),
				Utility.convertPixelsToDp(mAdView.getHeight()));
		fireChangeEventForProperty(sizeChangeProperty);

		fireReadyEvent();
	}

	public void handleMraidJsCallBack(String url) {
		String command = url.substring(url.indexOf("mraid://") + 8);
		try {
			JSONObject commandObj = new JSONObject(command);
			if (commandObj != null) {
				runCommand(commandObj);
			}
			fireNativeCommandCompleteEvent(url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private void runCommand(JSONObject commandObj) {

		String method = null;
		Map<String, Object> arguments = new HashMap<String, Object>();

		try {
			// If args is missing, getJSONObject throws before functionName is read, so method
			// stays null, maps to UNSPECIFIED, and nothing runs.
			JSONObject argsObj = commandObj.getJSONObject("args");

			method = commandObj.getString("functionName");
			if (argsObj != null) {
				arguments = Utility.toMap(argsObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Commands with no case below, such as getMaxSize or getScreenSize, are accepted and
		// ignored.
		MraidJavascriptCommand mraidJavascriptCommand = MraidJavascriptCommand.fromString(method);

		switch (mraidJavascriptCommand) {
		// Close only dismisses a showing popup; the rest of the teardown happens in onDismiss.
		case CLOSE:
			if (mExpandView != null && mExpandView.isShowing()) {
				dismissExpandView();
			}
			break;
		case EXPAND:
			HandleCommandExpand(arguments);
			break;
		case USECUSTOMCLOSE:
			handleCustomCloseCommand(arguments);
			break;
		case OPEN:
			HandleCommandOpen(arguments);
			break;
		case RESIZE:
			// Resize uses the map saved by the last setResizeProperties, so that call must come
			// first; otherwise the map is null and nothing happens.
			HandleCommandResize(mResizeArguments);
			break;
		case SET_RESIZE_PROPERTIES:
			setResizeArguments(arguments);
			break;
		case SET_ORIENTATION_PROPERTIES:
			setOrientationPropertiesToAdview(arguments);
			break;
		case GET_ORIENTATION_PROPERTIES:
			if (mMraidOrientationProperty != null)
				fireChangeEventForProperty(mMraidOrientationProperty);
			break;
		case PLAY_VIDEO:
			HandleCommandPlayVideo(arguments);
			break;
		case STORE_PICTURE:
			HandleStorePictureCommand(arguments);
			break;
		case SUPPORTS:
			handleSupportCommand();
			break;

		case CREATE_CALENDAR_EVENT:
			handleCommandCreateCalendarEvent(arguments);
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("unchecked")
	private void setOrientationPropertiesToAdview(Map<String, Object> arguments) {
		// Both allowOrientationChange and forceOrientation must be present. The property is echoed
		// to the page first. Then landscape or portrait is forced on the host activity and flagged
		// for restore on close, while none or any other value leaves the orientation alone. The ad
		// view's context must be an Activity.
		if (arguments != null && arguments.containsKey("orientationProperties")) {
			JSONObject orientationPropertyObj;
			try {
				orientationPropertyObj = new JSONObject((Map<String, Object>) arguments.get("orientationProperties"));
				if (orientationPropertyObj != null) {
					if (orientationPropertyObj.has("allowOrientationChange") && orientationPropertyObj.has("forceOrientation")) {

						mMraidOrientationProperty = MraidOrientationProperty.createWithType(orientationPropertyObj.optBoolean("allowOrientationChange", true), orientationPropertyObj.getString("forceOrientation"));
						fireChangeEventForProperty(mMraidOrientationProperty);

						// no orientation is forced when forceOrientation is none
						if (!orientationPropertyObj.getString("forceOrientation").equals("none")) {
							if (orientationPropertyObj.getString("forceOrientation").equals("landscape")) {
								mIsOrientationSet = true;
								((Activity) mAdView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							} else if (orientationPropertyObj.getString("forceOrientation").equals("portrait")) {
								mIsOrientationSet = true;
								((Activity) mAdView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Only a value equal to the string "true" hides the built-in close button; any other non-null
	 * value shows it, and a missing key keeps the current choice. The flag takes effect when the
	 * next popup is built.
	 */
	private void handleCustomCloseCommand(Map<String, Object> arguments) {
		if (arguments != null) {
			if (arguments.get("shouldUseCustomClose") != null) {
				if (arguments.get("shouldUseCustomClose").equals("true"))
					mShouldShowCloseBtn = false;
				else
					mShouldShowCloseBtn = true;
			}
		}
	}

	private void setResizeArguments(Map<String, Object> arguments) {
		mResizeArguments = arguments;
	}
	
	/**
	 * Registers a new orientation receiver in place of one that an earlier expand or resize left
	 * registered.
	 */
	private void replaceOrientationReceiver() {
		if (mOrientationChangeReceiver != null)
			mOrientationChangeReceiver.unregister();
		mOrientationChangeReceiver = new OrientationBroadcastReceiver();
		mOrientationChangeReceiver.register(mAdView.getContext());
	}

	/**
	 * Order matters here. The receiver is replaced, the close and lock flags are read, and the
	 * full-screen popup is built with -1, -1. The orientation is then locked to the ad view's
	 * previous orientation if asked, and only after that are the events sent. The reported size is
	 * the whole display in dp, not the popup.
	 */
	private void HandleCommandExpand(Map<String, Object> arguments) {

		replaceOrientationReceiver();

		boolean shouldLockOrientation = false;
		mIsResize = false;
		if (arguments != null) {
			if (arguments.containsKey("shouldUseCustomClose")) {

				if (arguments.get("shouldUseCustomClose").equals("true"))
					mShouldShowCloseBtn = false;
				else
					mShouldShowCloseBtn = true;
			}
			if (arguments.containsKey("lockOrientation")) {
				if (arguments.get("lockOrientation").equals("true"))
					shouldLockOrientation = true;
				else
					shouldLockOrientation = false;
			}
		}

		showExpandPopup(-1, -1);
		if (shouldLockOrientation) {
			lockOrientation(null);
		}
		
		DisplayMetrics metrics = mAdView.getContext().getResources().getDisplayMetrics();
		final float width = Utility.convertPixelsToDp(metrics.widthPixels);
		final float height = Utility.convertPixelsToDp(metrics.heightPixels);
		// On KitKat and above, the size event follows the expanded state by 200 ms; below KitKat
		// both fire at once.
		if (Utility.isKitkatAndAbove()) {
			fireChangeEventForProperty(MraidStateProperty.createWithViewState(CylerenAdView.ViewState.EXPANDED));
			mAdView.postDelayed(new Runnable() {
				@Override
				public void run() {
					fireChangeEventForProperty(MraidSizeChangeProperty.createWithSize(width, height));
					Log.d("kitkat", "expand in 500ms "+MraidSizeChangeProperty.createWithSize(width, height).toString());
				}
			}, 200);
		} else {
			fireChangeEventForProperty(MraidStateProperty.createWithViewState(CylerenAdView.ViewState.EXPANDED));
			fireChangeEventForProperty(MraidSizeChangeProperty.createWithSize(width, height));
		}

	}

	/**
	 * A null argument means the ad view's previous orientation. Only the landscape constant gives
	 * landscape; every other value, including reverse or sensor orientations, gives portrait. The
	 * flag makes close restore the previous orientation.
	 */
	private void lockOrientation(Integer orientation) {
		int requestedOrientation = 0;
		if (orientation == null)
			requestedOrientation = mAdView.getPreviousOrientation();
		else
			requestedOrientation = orientation;
		if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			((Activity) mAdView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			((Activity) mAdView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mIsOrientationSet = true;

	}

	/**
	 * Reached from onDismiss, so every close path ends here. It takes the web view out of the
	 * popup and restores the orientation if one was forced. A banner then gets the view back,
	 * centered at the header's ad size, and the page is told it is in the default state again;
	 * other ad types stop and destroy the view. Refresh resumes in both cases, balancing the pause
	 * in showExpandPopup.
	 */
	public void HandleCommandClose() {
		if (mExpandView != null) {

			// A resize never sent the present notification, so it sends no dismiss either.
			if (!mIsResize)
				mAdView.willDismissOverLay();
			((ViewGroup) mExpandView.getContentView()).removeView(mAdChildView);

			if (mIsOrientationSet) {
				mIsOrientationSet = false;
				((Activity) mAdView.getContext()).setRequestedOrientation(mAdView.getPreviousOrientation());
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utility.convertDpToPixel(getHeaderWrapper().getHeaderAdWidth()), Utility.convertDpToPixel(getHeaderWrapper().getHeaderAdHeight()));
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			if (getHeaderWrapper().getAdType() == CylerenAdView.UX_BANNER) {
				mAdView.addView(mAdChildView, params);
				fireChangeEventForProperty(MraidStateProperty.createWithViewState(CylerenAdView.ViewState.DEFAULT));
				fireChangeEventForProperty(MraidSizeChangeProperty.createWithSize(getHeaderWrapper().getHeaderAdWidth(), getHeaderWrapper().getHeaderAdHeight()));
			} else {
				mAdChildView.setLayoutParams(params);
				mAdChildView.stopLoading();
				mAdChildView.destroy();
			}
			mAdView.resumeRefresh();

		}

	}

	/**
	 * tel, sms and market links go to outside apps through ACTION_VIEW, each only when the
	 * matching feature is available; market is gated on a browser being available. Any other
	 * scheme counts as a click and opens in the full-screen web view activity with the header's
	 * orientation, or -1 without headers.
	 */
	private void HandleCommandOpen(Map<String, Object> arguments) {
		if (arguments != null) {
			if (arguments.get("url") != null) {
				String url = (String) arguments.get("url");
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				if ("tel".equals(scheme) || "sms".equals(scheme) || "market".equals(scheme)) {
					Intent openIntent = new Intent(Intent.ACTION_VIEW);

					if ("sms".equals(uri.getScheme())) {
						// For sms:123;body=Hi%20there the data becomes sms:123 and the body
						// becomes Hi there: ";body=" is found at index 7 in the raw text, so the
						// decoded text is cut from index 13.
						if (uri.toString().contains(";")) {
							openIntent.setData(Uri.parse(uri.toString().substring(uri.toString().indexOf("sms:"), uri.toString().indexOf(";"))));
							openIntent.putExtra("sms_body", Uri.decode(uri.toString()).substring(uri.toString().indexOf(";body=") + 6));
						} else {
							openIntent.setData(Uri.parse(uri.toString()));
						}
						if (IntentUtils.isSmsAvailable(mAdView.getContext())) {
							openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							mAdView.willLeaveApp();
							mAdView.getContext().startActivity(openIntent);
						}
					} else if ("tel".equals(uri.getScheme())) {
						if (IntentUtils.isTelAvailable(mAdView.getContext())) {
							openIntent.setData(uri);
							openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							mAdView.willLeaveApp();
							mAdView.getContext().startActivity(openIntent);
						}
					} else {
						if (IntentUtils.isBrowserAvailable(mAdView.getContext())) {
							openIntent.setData(uri);
							openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							mAdView.willLeaveApp();
							mAdView.getContext().startActivity(openIntent);
						}
					}
				} else {
					// Only banners announce an overlay here, and the click is tracked before the
					// activity starts.
					if (mAdView.getUxType() == CylerenAdView.UX_BANNER) {
						mAdView.willPresentOverLay();
					}
					fireClickEvent(url);
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					bundle.putInt("screen_orientation", getHeaderWrapper() != null ? getHeaderWrapper().getHeaderOrientation(mAdView.getRequestedOrientation()) : -1);
					Intent openIntent = new Intent(mAdView.getContext(), WebViewFullscreenActivity.class);
					openIntent.putExtras(bundle);
					openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mAdView.getContext().startActivity(openIntent);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void HandleCommandResize(Map<String, Object> arguments) {
		if (arguments != null && arguments.get("resizeProperties") != null) {

			// to register the orientationChangeBroadcastReceiver
			replaceOrientationReceiver();

			mShouldShowCloseBtn = false;
			Map<String, Object> resizeArgs = (HashMap<String, Object>) arguments.get("resizeProperties");
			mIsResize = true;
			try {
				if (resizeArgs.get("width") instanceof String && resizeArgs.get("height") instanceof String) {
					showExpandPopup(Integer.valueOf((String) resizeArgs.get("width")), Integer.valueOf((String) resizeArgs.get("height")));
				} else {
					showExpandPopup((Integer) resizeArgs.get("width"), (Integer) resizeArgs.get("height"));
				}
				fireChangeEventForProperty(MraidStateProperty.createWithViewState(CylerenAdView.ViewState.RESIZED));
				float width = Float.parseFloat(String.valueOf(resizeArgs.get("width")));
				float height = Float.parseFloat(String.valueOf(resizeArgs.get("height")));
				fireChangeEventForProperty(MraidSizeChangeProperty.createWithSize(width, height));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}
	}

	private void handleCommandCreateCalendarEvent(Map<String, Object> arguments) {

		if (arguments != null) {
			// All five fields must be present; they are passed as strings to build the calendar
			// intent.
			if (arguments.get("start") != null && arguments.get("end") != null && arguments.get("location") != null && arguments.get("summary") != null && arguments.get("description") != null) {
				Intent calIntent = Utility.getCalendarEvent((String) arguments.get("start"), (String) arguments.get("end"), (String) arguments.get("location"), (String) arguments.get("summary"),
						(String) arguments.get("description"));
				mAdView.getContext().startActivity(calIntent);
			}
		}

	}

	private void handleSupportCommand() {
	}

	private void HandleCommandPlayVideo(Map<String, Object> arguments) {
		if (arguments != null) {
			if (arguments.get("uri") != null) {
				Intent videoPlayerIntent = new Intent(Intent.ACTION_VIEW);
				videoPlayerIntent.setDataAndType(Uri.parse((String) arguments.get("uri")), "video/*");
				mAdView.getContext().startActivity(videoPlayerIntent);
			}
		}

	}

	/**
	 * The picture is named after the uri's file base name, so a uri ending in /img/cat.png is
	 * stored as cat. On a successful download the bitmap goes into the media store with an empty
	 * description; a failure is only logged.
	 */
	private void HandleStorePictureCommand(Map<String, Object> arguments) {

		if (arguments != null && arguments.get("uri") != null) {

			final String baseName = FilenameUtils.getBaseName((String) arguments.get("uri"));
			ConnectionManager manager = new ConnectionManager();
			manager.downloadPictureToStore(new Response.Listener<Bitmap>() {

				@Override
				public void onResponse(Bitmap response, Map<String, String> headers) {
					MediaStore.Images.Media.insertImage(mAdView.getContext().getContentResolver(), response, baseName, "");
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d("cyleren", error.toString());
				}
			}, (String) arguments.get("uri"));
		}

	}

	/**
	 * While registered, it reports the new display size to the page after each configuration
	 * change. mContext doubles as the registration flag, so repeated register or unregister calls
	 * do nothing.
	 */
	class OrientationBroadcastReceiver extends BroadcastReceiver {
		private Context mContext;

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast delivered after unregister finds mContext null and is ignored.
			if (isRegistered()) {
				if (intent.getAction().equals("android.intent.action.CONFIGURATION_CHANGED")) {
					DisplayMetrics metrics = mAdView.getContext().getResources().getDisplayMetrics();
					final float width = Utility.convertPixelsToDp(metrics.widthPixels);
					final float height = Utility.convertPixelsToDp(metrics.heightPixels);
					// This uses the same 200 ms delay on KitKat and above as expand does.
					if (Utility.isKitkatAndAbove()) {
						mAdView.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								fireChangeEventForProperty(MraidSizeChangeProperty.createWithSize(width, height));
								Log.d("kitkat", "onreceive onrientation change wifth :" + width + "  height :" + height );
							}
						}, 200);
					} else
						fireChangeEventForProperty(MraidSizeChangeProperty.createWithSize(width, height));
				}
			}
		}

		private boolean isRegistered() {
			return mContext != null;
		}

		/**
		 * Registers only once; a later call with another context is ignored until unregister runs.
		 */
		public void register(Context context) {
			if (!isRegistered()) {
				mContext = context;
				mContext.registerReceiver(this, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
			}
		}

		public void unregister() {
			if (isRegistered()) {
				mContext.unregisterReceiver(this);
				mContext = null;
			}
		}
	}

	/**
	 * Maps the page's functionName values to commands by exact, case-sensitive match;
	 * usecustomclose is all lower case, unlike the others.
	 */
	enum MraidJavascriptCommand {
		CLOSE("close"), EXPAND("expand"), USECUSTOMCLOSE("usecustomclose"), OPEN("open"), RESIZE("resize"), GET_RESIZE_PROPERTIES("getResizeProperties"), GET_EXPAND_PROPERTIES("getExpandProperties"), SET_RESIZE_PROPERTIES(
				"setResizeProperties"), SET_EXPAND_PROPERTIES("setExpandProperties"), SET_ORIENTATION_PROPERTIES("setOrientationProperties"), GET_ORIENTATION_PROPERTIES("getOrientationProperties"), GET_PLACEMENT_TYPE(
				"getPlacementType"), PLAY_VIDEO("playVideo"), STORE_PICTURE("storePicture"), GET_CURRENT_POSITION("getCurrentPosition"), GET_DEFAULT_POSITION("getDefaultPosition"), GET_MAX_SIZE("getMaxSize"), SUPPORTS(
				"supports"), GET_SCREEN_SIZE("getScreenSize"), CREATE_CALENDAR_EVENT("createCalendarEvent"), UNSPECIFIED("");

		private String mCommand;

		MraidJavascriptCommand(String command) {
			mCommand = command;
		}

		/**
		 * A null or unknown name gives UNSPECIFIED, which runCommand ignores.
		 */
		private static MraidJavascriptCommand fromString(String string) {
			for (MraidJavascriptCommand command : MraidJavascriptCommand.values()) {
				if (command.mCommand.equals(string)) {
					return command;
				}
			}
			return MraidJavascriptCommand.UNSPECIFIED;
		}
	}

	/**
	 * Inject <code>js</code> into the webView/mAdChildView
	 * 
	 * @param js
	 */
	@SuppressLint("NewApi")
	protected void injectJavaScript(String js) {
		// Targets the popup web view while it is live, else the ad view's first or second child if
		// that child is a WebView; when none fits, the script is dropped. KitKat and above use
		// evaluateJavascript, older versions a javascript: URL.
		if (js != null) {
			if (mAdChildView != null && !mAdChildView.isDestroyed()) {
				if (Utility.isKitkatAndAbove())
					mAdChildView.evaluateJavascript(js, null);
				else
					mAdChildView.loadUrl("javascript:" + js);
			} else if (mAdView.getChildAt(0) instanceof WebView) {
				if (Utility.isKitkatAndAbove())
					((WebView) mAdView.getChildAt(0)).evaluateJavascript(js, null);
				else
					((WebView) mAdView.getChildAt(0)).loadUrl("javascript:" + js);
			} else if (mAdView.getChildAt(1) instanceof WebView) {
				if (Utility.isKitkatAndAbove())
					((WebView) mAdView.getChildAt(1)).evaluateJavascript(js, null);
				else
					((WebView) mAdView.getChildAt(1)).loadUrl("javascript:" + js);
			}

		}
	}

	/**
	 * Wrap <code>property</code> in "{ }" chars and pass it to injectJavaScript().
	 * 
	 * @param property
	 */
	public void fireChangeEventForProperty(MraidProperty property) {
		// property.toString() must give the members of a JSON object without braces, which are
		// added here.
		String json = "{" + property.toString() + "}";
		String js = "window.mraidbridge.fireChangeEvent(" + json + ");";
		injectJavaScript(js);
	}

	protected void fireChangeEventForProperties(ArrayList<MraidProperty> properties) {
		// ArrayList.toString gives [a, b]; the brackets are cut and braces added, so two
		// properties become {a, b}. An empty list gives {}, which is still fired.
		String props = properties.toString();
		if (props.length() >= 2) {
			String json = "{" + props.substring(1, props.length() - 1) + "}";
			String js = "window.mraidbridge.fireChangeEvent(" + json + ");";
			injectJavaScript(js);
		}
	}

	public void fireEvent(String mClickUrl) {
		// The argument goes in as raw JavaScript, so it must already be a valid expression.
		String js = "window.mraidbridge.fireChangeEvent(" + mClickUrl + ");";
		injectJavaScript(js);
	}

	/*
	 * Methods for firing Event
	 */
	public void fireReadyEvent() {
		String js = "window.mraidbridge.fireReadyEvent();";
		injectJavaScript(js);
	}

	public void fireNativeCommandCompleteEvent(String command) {
		// JSONObject.quote turns the URL into a quoted, escaped JavaScript string literal.
		String js = "window.mraidbridge.nativeCallComplete(" + JSONObject.quote(command) + ");";
		injectJavaScript(js);
	}

	@Override
	public void cleanUp() {
		// Stops the shared receiver and drops the static listener reference.
		if (mOrientationChangeReceiver != null)
			mOrientationChangeReceiver.unregister();
		sBrowserCallbackListener = null;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// The close button id is looked up by name at run time, so the layout must define
		// iv_close_button.
		if (id == (mAdView.getContext().getResources().getIdentifier("iv_close_button", "id", mAdView.getContext().getPackageName()))) {
			mAdView.willDismissOverLay();
			dismissExpandView();
		}
	}

	/**
	 * The given web view must be a CylerenCustomWebview; it fills the popup. The key listeners are
	 * set only after the popup exists, because they attach to its content. A hide request made
	 * earlier through hideBillBoardProgress is applied and cleared here.
	 */
	public void showBillboardAd(WebView adWebview, boolean isOrientationSet) {
		mOrientationChangeReceiver = new OrientationBroadcastReceiver();
		mOrientationChangeReceiver.register(mAdView.getContext());
		mIsResize = false;
		mAdChildView = (CylerenCustomWebview) adWebview;
		View layout = initnShowPopup(adWebview, -1, -1, true);
		setBackKeyListnrToPopup();
		setBackKeyListnrToWebView();
		mBillBoardProgressBar = (ProgressBar) layout.findViewById(mAdView.getContext().getResources().getIdentifier("pb_billBoard_progress", "id", mAdView.getContext().getPackageName()));
		if (mHideProgress) {
			mBillBoardProgressBar.setVisibility(View.GONE);
			mHideProgress = false;
		}
		mBillBoardCloseBtn = (ImageView) layout.findViewById(mAdView.getContext().getResources().getIdentifier("iv_close_button", "id", mAdView.getContext().getPackageName()));
		setCloseDelaywrtHeader(adWebview);
		mIsOrientationSet = isOrientationSet;
		// A header orientation other than -1 is locked in; -1 calls setPrevOrientation on the ad
		// view instead.
		if (getHeaderWrapper() != null && getHeaderWrapper().getHeaderOrientation(mAdView.getRequestedOrientation()) != -1) {
			lockOrientation((getHeaderWrapper() != null) ? getHeaderWrapper().getHeaderOrientation(mAdView.getRequestedOrientation()) : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (getHeaderWrapper() != null && getHeaderWrapper().getHeaderOrientation(mAdView.getRequestedOrientation()) == -1) {
			mAdView.setPrevOrientation();
		}
	}

	/**
	 * The header delay is in seconds, so 5 shows the button after 5000 ms; without headers it is 0
	 * and the button appears on the next posted run. A negative delay keeps the button hidden but
	 * attaches its listener, and custom close hides it with no listener.
	 */
	private void setCloseDelaywrtHeader(WebView adWebview) {
		if (mShouldShowCloseBtn) {
			int delay = (getHeaderWrapper() != null) ? getHeaderWrapper().getCloseButtonDelay() : 0;

			if (delay < 0) {
				mBillBoardCloseBtn.setVisibility(View.GONE);
				mBillBoardCloseBtn.setOnClickListener(this);
			} else {
				adWebview.postDelayed(new Runnable() {
					@Override
					public void run() {
						mBillBoardCloseBtn.setOnClickListener(MraidAdController.this);
						mBillBoardCloseBtn.setVisibility(View.VISIBLE);
					}
				}, delay * ONE_SEC);
			}
		} else
			mBillBoardCloseBtn.setVisibility(View.GONE);
	}

	/**
	 * Acts only when the ad view's first child is the custom web view, which is moved out of the
	 * ad view into the popup; otherwise nothing is shown. Refresh stays paused until
	 * HandleCommandClose resumes it. The progress bar is always hidden, and the close button
	 * follows mShouldShowCloseBtn.
	 */
	private void showExpandPopup(int width, int height) {

		if ((mAdView.getChildAt(0) instanceof CylerenCustomWebview)) {
			mAdChildView = (CylerenCustomWebview) mAdView.getChildAt(0);
			mAdView.removeViewAt(0);
			View layout = initnShowPopup(mAdChildView, width, height, false);
			mAdView.pauseRefresh();
			ProgressBar progressBar = (ProgressBar) layout.findViewById(mAdView.getContext().getResources().getIdentifier("pb_billBoard_progress", "id", mAdView.getContext().getPackageName()));
			progressBar.setVisibility(View.GONE);
			ImageView closeBtn = (ImageView) layout.findViewById(mAdView.getContext().getResources().getIdentifier("iv_close_button", "id", mAdView.getContext().getPackageName()));
			if (mShouldShowCloseBtn) {
				closeBtn.setVisibility(View.VISIBLE);
				closeBtn.setOnClickListener(MraidAdController.this);
			} else
				closeBtn.setVisibility(View.GONE);
			// The header orientation is locked only when the ad view also reports a specific
			// orientation.
			if (getHeaderWrapper() != null && getHeaderWrapper().getHeaderOrientation(mAdView.getRequestedOrientation()) != -1 && mAdView.isSpecificOrientation()) {
				lockOrientation((getHeaderWrapper() != null) ? getHeaderWrapper().getHeaderOrientation(mAdView.getRequestedOrientation()) : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}

	/**
	 * Wraps the given view in the billboard layout resource and schedules the popup to show,
	 * returning its content view at once, before it is on screen. Only a plain expand announces an
	 * overlay. Interstitials wrap their content; other types fill the popup.
	 */
	private View initnShowPopup(View webView, int width, int height, boolean isBillboard) {

		if (!(mIsResize) && !(isBillboard)) {
			mAdView.willPresentOverLay();
		}

		LayoutInflater layoutInflater = (LayoutInflater) mAdView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(mAdView.getContext().getResources().getIdentifier("cyleren_billboard_layout", "layout", mAdView.getContext().getPackageName()), null);
		Rect rectf = new Rect();
		webView.getLocalVisibleRect(rectf);
		final int OFFSET_X = rectf.left;
		final int OFFSET_Y = mAdView.getTop();

		RelativeLayout.LayoutParams params;
		// if banner leave width and height to adjust to ad width and height
		if (mAdView.getUxType() == CylerenAdView.UX_INTERSTITIAL) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		} else {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		}
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		webView.setLayoutParams(params);
		layout.addView(webView, 0);
		// The popup is focusable, so it receives key events such as back.
		mExpandView = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		if (!isBillboard)
			mExpandView.setBackgroundDrawable(new BitmapDrawable());
		// -1 is MATCH_PARENT, not a size in dp
		mExpandView.setWidth(width == ViewGroup.LayoutParams.MATCH_PARENT ? width : Utility.convertDpToPixel(width));
		mExpandView.setHeight(height == ViewGroup.LayoutParams.MATCH_PARENT ? height : Utility.convertDpToPixel(height));
		mExpandView.setOnDismissListener(this);
		// This lets the content view take focus for the back-key listener that is set later.
		mExpandView.getContentView().setFocusableInTouchMode(true);
		((Activity) layout.getContext()).findViewById(android.R.id.content).post(new Runnable() {
			@Override
			public void run() {
				// Showing is posted to the activity's content view, so it runs after the current
				// pass. The pixel offsets are converted to dp before being used as offsets from
				// the center.
				mExpandView.showAtLocation(layout, Gravity.CENTER, Utility.convertPixelsToDp(OFFSET_X), Utility.convertPixelsToDp(OFFSET_Y));
			}
		});
		return mExpandView.getContentView();
	}

	private void setBackKeyListnrToPopup() {
		Log.i("cyleren", "setBackKeyListnrToPopup");

		if (mExpandView != null)
			mExpandView.getContentView().setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					// Back is consumed on key down whether or not the popup closes. It dismisses
					// only when the billboard close button is visible, so a hidden or
					// still-delayed button also blocks back.
					if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
						if (mBillBoardCloseBtn.getVisibility() == View.VISIBLE) {
							if (!mIsResize)
								mAdView.willDismissOverLay();
							dismissExpandView();
						}
						return true;
					} else {
						Log.i("cyleren", "dismiss");
						return false;
					}
				}
			});
	}

	/**
	 * Applies the same back rule to the popup's first child, the ad web view, which holds focus
	 * while the page is shown; onCallBack reinstalls it.
	 */
	public void setBackKeyListnrToWebView() {
		if (mExpandView != null)
			if (((ViewGroup) mExpandView.getContentView()).getChildAt(0) != null)
				((ViewGroup) mExpandView.getContentView()).getChildAt(0).setOnKeyListener(new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {

						if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
							if (mBillBoardCloseBtn.getVisibility() == View.VISIBLE) {
								if (!mIsResize)
									mAdView.willDismissOverLay();
								dismissExpandView();
							}

							return true;
						}

						else
							return false;
					}
				});
	}

	public void hideBillBoardProgress() {
		// The flag covers a call that arrives before showBillboardAd has found the bar.
		mHideProgress = true;
		if (mBillBoardProgressBar != null)
			mBillBoardProgressBar.setVisibility(View.GONE);
	}

	@Override
	public void onDismiss() {
		HandleCommandClose();
		if (mOrientationChangeReceiver != null)
			mOrientationChangeReceiver.unregister();
	}

	@Override
	public void onCallBack(boolean isBackPressed) {
		if (!isBackPressed) {
			mAdView.willDismissOverLay();
			dismissExpandView();
		} else {
			setBackKeyListnrToWebView();
			if (mAdView.getUxType() == CylerenAdView.UX_BANNER && !mIsResize) {
				mAdView.willDismissOverLay();
			}
		}

	}

	/**
	 * dismiss leads to onDismiss, which restores the ad; unregistering again afterwards does
	 * nothing, because unregister checks its own state.
	 */
	public void dismissExpandView() {
		if (mExpandView != null)
			mExpandView.dismiss();
		if (mAdView != null)
			mAdView.dismissDummyPopupImmediately();

		// unregister the orientationChangeBroadcastReceiver
		if (mOrientationChangeReceiver != null)
			mOrientationChangeReceiver.unregister();

	}

	public void fireClickEvent(String url) {
		// isClickTracked on the ad view limits tracking to one call per ad view, however many
		// opens follow.
		if (mAdView != null && !mAdView.isClickTracked) {
			mAdView.isClickTracked = true;
			ConnectionManager connectionManager = new ConnectionManager();
			connectionManager.fireClickTrackEvent(mAdView.mAdvertisingId, url);
		}
	}

}
