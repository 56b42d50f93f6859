/*
 * Lets Unity script code drive a single CylerenAdView and Flurry sessions from one object. The
 * constructor builds the view from UnityPlayer.currentActivity, and later calls queue their work
 * behind that step, so each load, cache or setter call acts on the view the constructor made;
 * setPosition attaches that view to the activity's content once and afterwards only changes its
 * gravity. Ad events come back through setAdListener and setViewMandatoryListener as
 * UnitySendMessage calls, with an empty string payload, to the object named by
 * setCallbackHandlerName. getIdThread reads the Google advertising id by reflection on the calling
 * thread and reports it to Unity in the same way.
 */
package com.cyleren.android.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;
import com.cyleren.android.ads.api.ViewMandatoryListener;
import com.cyleren.android.ads.api.CylerenAdView;
import com.cyleren.android.ads.common.RefreshHandler;
import com.cyleren.android.ads.common.CylerenAdListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * Bridge between Unity scripts and one CylerenAdView. Every call that touches the view is posted to
 * the UI thread with runOnUiThread, so it runs after the call returns, in posting order.
 */
public class UnityBridge {
	private String CYLEREN_ANDROID_UNITY_PLUGIN_VERSION_CODE = "1.0.1";
	/**
	 * Position codes for setPosition, numbered row by row over a 3x3 grid: 1 to 3 are the top row
	 * from left to right, 4 to 6 the middle row, and 7 to 9 the bottom row.
	 */
	final int TOP_LEFT = 1;
	final int TOP_CENTER = 2;
	final int TOP_RIGHT = 3;
	final int CENTER_LEFT = 4;
	final int CENTER = 5;
	final int CENTER_RIGHT = 6;
	final int BOTTOM_LEFT = 7;
	final int BOTTOM_CENTER = 8;
	final int BOTTOM_RIGHT = 9;
	/**
	 * Becomes true once the ad view has been added to the activity's content, so that
	 * addContentView runs only once and later setPosition calls only change the gravity.
	 */
	boolean viewAdded = false;

	Activity activity;
	CylerenAdView adView;
	int mUxType;
	RefreshHandler refreshHandler;
	String zoneId;
	LinearLayout layout;
	FrameLayout frame;
	String callbackHandlerName;
	/**
	 * Holds the state string from the most recent didFailedToLoadAd or didFailedToCacheAd
	 * callback.
	 */
	String adState;
	int position;
	/**
	 * Created on the first setPosition call that finds a view and reused afterwards; each later
	 * call changes only its gravity.
	 */
	FrameLayout.LayoutParams layoutParams;
	/**
	 * Gates most diagnostic logging; the advertising-id Log.i and Log.v calls in getIdThread are
	 * not gated by it.
	 */
	boolean log_Enabled = false;
	boolean toast_enabled = false;
	int seconds;
	CylerenAdListener mAdListener;
	RefreshHandler.RefreshListener refreshListener;
	/**
	 * Filled by getIdThread when ad tracking is not limited, and cleared by it when tracking is
	 * limited.
	 */
	String mAdvertisingId;
	boolean isLimitAdTrackingEnabled;

	public UnityBridge(final String zoneId, final int mUxType) {
		this.activity = UnityPlayer.currentActivity;
		this.zoneId = zoneId;
		this.mUxType = mUxType;
		if (log_Enabled) {
			Log.i("Log", "Zone id " + zoneId);
			Log.i("Log", "M Ux type " + mUxType);
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Activity.runOnUiThread runs this at once when the caller is on the UI thread and
				// otherwise queues it, so in both cases the view exists before any runnable this
				// bridge posts later.
				adView = new CylerenAdView(activity, zoneId, mUxType);
			}
		});
	}

	public void loadAd() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Guards against a view that does not exist yet or has been set to null; in that
				// case the call does nothing.
				if (adView != null) {
					adView.loadAd();

				}
			}
		});
	}

	/**
	 * The position is stored on the calling thread, and the switch below uses the captured
	 * parameter. For example, setPosition(3) gives TOP|RIGHT, and any code outside 1 to 9, such as
	 * 0, gives the same bottom-centre gravity as 8.
	 */
	public void setPosition(final int position) {
		this.position = position;
		if (log_Enabled) {
			Log.i("Log", "banner ad position is : " + position);
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adView != null) {
					// If the view was null here, viewAdded stays false, so a later setPosition
					// call will still add the view.
					if (!viewAdded) {
						layoutParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT);
						activity.addContentView(adView, layoutParams);
						viewAdded = true;
					}
					switch (position) {
					case BOTTOM_CENTER:
						layoutParams.gravity = Gravity.BOTTOM
								| Gravity.CENTER_HORIZONTAL;
						break;
					case CENTER:
						layoutParams.gravity = Gravity.CENTER;
						break;
					case BOTTOM_LEFT:
						layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
						break;
					case BOTTOM_RIGHT:
						layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
						break;
					case TOP_LEFT:
						layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
						break;
					case TOP_RIGHT:
						layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
						break;
					case TOP_CENTER:
						layoutParams.gravity = Gravity.TOP
								| Gravity.CENTER_HORIZONTAL;
						break;
					case CENTER_LEFT:
						layoutParams.gravity = Gravity.CENTER_VERTICAL
								| Gravity.LEFT;
						break;
					case CENTER_RIGHT:
						layoutParams.gravity = Gravity.CENTER_VERTICAL
								| Gravity.RIGHT;
						break;
					default:
						layoutParams.gravity = Gravity.BOTTOM
								| Gravity.CENTER_HORIZONTAL;
						break;
					}
					// Setting gravity on the params object alone does not move the view;
					// setLayoutParams applies the change and requests a new layout.
					adView.setLayoutParams(layoutParams);
				}
			}
		});
	}

	public void showAd() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adView != null) {
					adView.showAd();
				}
			}
		});
	}

	public void cancelAd() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adView != null) {
					adView.cancelAd();
				}
			}
		});
	}

	public void loadAdWithOrientation(final int adOrientation) {
		// Read on the calling thread when the call is made, not inside the runnable. If the
		// activity has already requested the target orientation, no ad is loaded, and codes other
		// than 0 and 1 do nothing.
		int current = activity.getRequestedOrientation();
		// 0 = landscape ad, 1 = portrait ad
		if (adOrientation == 0) {
			if (current != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (adView != null) {
							adView.loadAdWithOrientation(adOrientation);
							// The orientation is requested after the load call, inside the same
							// runnable, and only when the view exists.
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						}
					}
				});

			}
		} else if (adOrientation == 1) {
			if (current != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (adView != null) {
							adView.loadAdWithOrientation(adOrientation);

							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					}
				});

			}
		}
	}

	public void cacheAdWithOrientation(final int adOrientation) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Pass-through with the same null guard as cacheAd and loadAd.
				if (adView != null) {
					adView.cacheAdWithOrientation(adOrientation);
				}
			}
		});

	}

	public void cacheAd() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (adView != null) {
					adView.cacheAd();
				}
			}
		});
	}

	/**
	 * To get GAID
	 */

	public void getIdThread() {
		// Runs synchronously on the calling thread and is not posted. Google Play services is
		// reached only by reflection, so the code has no compile-time link to it. If a class,
		// method or field is missing, or a call throws, the catches return silently and no advId
		// message is sent.
		try {
			Class<?> googlePlayServicesUtilClass = Class
					.forName("com.google.android.gms.common.GooglePlayServicesUtil");
			Class types[] = new Class[1];
			types[0] = Context.class;
			Method isGooglePlayServicesAvailableMethod = googlePlayServicesUtilClass
					.getMethod("isGooglePlayServicesAvailable", types);

			Object returnValue = isGooglePlayServicesAvailableMethod
					.invoke(null, activity);
			int isGooglePlayServicesAvailableMethodReturnValue = ((Number) returnValue)
					.intValue();
			Class<?> connectionResultClass = Class
					.forName("com.google.android.gms.common.ConnectionResult");

			// ConnectionResult.SUCCESS is also read by reflection, and the availability result is
			// compared against that value.
			Field field = connectionResultClass.getField("SUCCESS");
			Object value = field.get(null);

			int connectionResultSuccessReturnValue = ((Number) value)
					.intValue();
			if (log_Enabled) {
				Log.i("google", "connectionResultSuccessReturnValue:"
						+ connectionResultSuccessReturnValue);
				Log.i("google", "isGooglePlayServicesAvailableMethodReturnValue:"
						+ isGooglePlayServicesAvailableMethodReturnValue);
			}

			if (isGooglePlayServicesAvailableMethodReturnValue == connectionResultSuccessReturnValue) {

				Class<?> advertisingIdClientClass = Class
						.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
				// Reuses the single-Context parameter array from the availability check, because
				// getAdvertisingIdInfo also takes one Context.
				Method getAdvertisingIdInfoMethod = advertisingIdClientClass
						.getMethod("getAdvertisingIdInfo", types);

				Object object = getAdvertisingIdInfoMethod.invoke(null,
						activity);

				// An empty parameter array for looking up the no-argument getters on the info
				// object.
				Class typesAdvertisingIdInfo[] = new Class[0];

				Class<?> advertisingIdInfoClass = object.getClass();
				Method isLimitAdTrackingEnabledMethod = advertisingIdInfoClass
						.getMethod("isLimitAdTrackingEnabled",
								typesAdvertisingIdInfo);

				Object objectLAT = isLimitAdTrackingEnabledMethod
						.invoke(object);
				boolean isLAT = ((Boolean) objectLAT).booleanValue();
				if (log_Enabled) {
					Log.i("google", "LAT is ====> " + isLAT);
				}

				isLimitAdTrackingEnabled = isLAT;
				// The id is read only when limit-ad-tracking is off. It is then copied into this
				// bridge, into the view's own field if the view exists, and sent to Unity as an
				// advId message.
				if (isLimitAdTrackingEnabled == false) {
					Method getIdMethod = advertisingIdInfoClass.getMethod("getId",
							typesAdvertisingIdInfo);
					Object objectId = getIdMethod.invoke(object);
					String advID = (String) objectId;
					Log.i("google", "ADVID is ====> " + advID);
					mAdvertisingId = advID;
					if (adView != null) adView.mAdvertisingId = advID;
					if (mAdvertisingId != null) {
						UnityPlayer.UnitySendMessage(callbackHandlerName,"advId", mAdvertisingId);
	    				Log.v("Unity", "Device Advertisement Id: " + mAdvertisingId);
					    
					}
					

				} else {
					// Only the bridge's copy is cleared; any id already stored on the view stays
					// there.
					mAdvertisingId = null;
					if (log_Enabled) {
						Log.i("google", "Cant get ADVID");
						
					}
				}
			} else {
				if (log_Enabled) {
					Log.i("google", "Cant get ADVID");
					
				}
			}
		} catch (ClassNotFoundException e) {
			
		} catch (NoSuchMethodException e) {
			
		} catch (IllegalAccessException e) {
			
		} catch (IllegalArgumentException e) {
			
		} catch (InvocationTargetException e) {
			
		} catch (NoSuchFieldException e) {
			
		} catch (Exception e) {

		}

	}

	public void setAdListener() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// There is no null check here, so the view must exist when this runs; the
				// constructor's earlier runnable creates it first. Each event is forwarded only
				// when callbackHandlerName is set, and the event's name is used as the Unity
				// method name.
				adView.setAdListener(new CylerenAdListener() {

					@Override
					public CylerenAdView didFailedToLoadAd(String adState) {
						UnityBridge.this.adState = adState;
						if (callbackHandlerName != null) {
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"didFailedToLoadAd", "");
							if (toast_enabled) {
								Toast.makeText(activity, "didFailedToLoadAd",
										Toast.LENGTH_SHORT).show();
							}
						}
						// The failure callbacks have no view parameter, so adView here refers to
						// the bridge's field, which is returned unchanged.
						return adView;
					}

					@Override
					public void adViewDidCacheAd(CylerenAdView adView) {
						super.adViewDidCacheAd(adView);
						// The parameter hides the field, so the qualified name is needed to
						// replace the bridge's view with the one from the event; later bridge
						// calls then use that view.
						UnityBridge.this.adView = adView;
						if (callbackHandlerName != null) {
							if (toast_enabled) {
								Toast.makeText(activity, "adViewDidCacheAd",
										Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"adViewDidCacheAd", "");
						}
					}

					@Override
					public void adViewDidLoadAd(CylerenAdView adView) {
						super.adViewDidLoadAd(adView);
						UnityBridge.this.adView = adView;
						if (callbackHandlerName != null) {
							if (toast_enabled) {
								Toast.makeText(activity, "adViewDidLoadAd",
										Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"adViewDidLoadAd", "");
						}
					}

					@Override
					public CylerenAdView didFailedToCacheAd(String adState) {
						UnityBridge.this.adState = adState;
						if (callbackHandlerName != null) {
							if (toast_enabled) {
								Toast.makeText(activity, "didFailedToCacheAd",
										Toast.LENGTH_SHORT).show();
							}

							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"didFailedToCacheAd", "");
						}
						return adView;
					}

					@Override
					public void didInteractWithAd(CylerenAdView adView) {
						super.didInteractWithAd(adView);
						UnityBridge.this.adView = adView;
						if (callbackHandlerName != null) {
							if (toast_enabled) {
								Toast.makeText(activity, "didInteractWithAd",
										Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"didInteractWithAd", "");
						}
					}

					@Override
					public void willDismissOverlay(CylerenAdView adView) {
						super.willDismissOverlay(adView);
						UnityBridge.this.adView = adView;
						if (callbackHandlerName != null) {
							if (toast_enabled) {
								Toast.makeText(activity, "willDismissOverlay",
										Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"willDismissOverlay", "");
						}
					}

					@Override
					public void willLeaveApp(CylerenAdView adView) {
						super.willLeaveApp(adView);
						UnityBridge.this.adView = adView;
						if (callbackHandlerName != null) {
							if (toast_enabled) {
								Toast.makeText(activity, "willLeaveApp",
										Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"willLeaveApp", "");
						}
					}

					@Override
					public void willPresentOverlay(CylerenAdView adView) {
						super.willPresentOverlay(adView);
						UnityBridge.this.adView = adView;
						if (callbackHandlerName != null) {
							if (toast_enabled) {
								Toast.makeText(activity, "willPresentOverlay",
										Toast.LENGTH_SHORT).show();
							}
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"willPresentOverlay", "");
						}
					}
				});
			}
		});
	}

	public void setViewMandatoryListener() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Forwards connection failures to Unity as onConnectionFailure, under the same
				// handler-name condition as the ad listener.
				adView.setViewMandatoryListener(new ViewMandatoryListener() {

					@Override
					public void onConnectionFailure() {
						if (callbackHandlerName != null) {
							UnityPlayer.UnitySendMessage(callbackHandlerName,
									"onConnectionFailure", "");
						}
					}
				});
			}
		});
	}

	public void setRefresh(final boolean refresh) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This and the setters below follow one pattern: the value is captured as final,
				// and the view method is called on the UI thread with no null guard.
				adView.setRefresh(refresh);
			}
		});
	}

	public void setRefreshRate(final int refreshRate) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setRefreshRate(refreshRate);
			}
		});
	}

	public void setAge(final String age) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setAge(age);
			}
		});
	}

	public void setCity(final String city) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setCity(city);
			}
		});
	}

	public void setCountry(final String country) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setCountry(country);
			}
		});
	}

	public void setDOB(final Date dob) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setDOB(dob);
			}
		});
	}

	public void setEmail(final String email) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setEmail(email);
			}
		});
	}

	public void setGender(final String gender) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setGender(gender);
			}
		});
	}

	public void pauseRefresh() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.pauseRefresh();
			}
		});
	}

	public void resumeRefresh() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.resumeRefresh();
			}
		});
	}

	public void stopRefresh() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.stopRefresh();
			}
		});
	}

	public void setTestDevices(final String testDeviceAvdIds) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// String.split drops trailing empty entries and does not trim, so "a, b," gives
				// the two entries "a" and " b".
				String[] arr = testDeviceAvdIds.split(",");
				adView.setTestDevices(arr);
			}
		});
	}

	public void setCallbackHandlerName(String pCallbackHandlerName) {
		// Set directly on the calling thread, not posted. Listener callbacks and getIdThread read
		// this value when they fire, so a later change redirects later messages.
		callbackHandlerName = pCallbackHandlerName;
	}

	public void setTimeOut(final int seconds) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The view's timeout is set from the parameter only; the bridge's own seconds
				// field is not updated.
				adView.setTimeOut(seconds);
			}
		});
	}

	public void setBlockAd(final boolean isBlocking) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setBlockAd(isBlocking);
			}
		});
	}

	public void setShowAdsSessionCount(final int showAdsAfterSession) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setShowAdsSessionCount(showAdsAfterSession);
			}
		});
	}

	public void setDisplayOffline(final boolean pDispOffline) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setDisplayOffline(pDispOffline);
			}
		});
	}
	public void setLanguageOfArticle(final String loa ){
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Like the other setters, this passes the value through unchanged.
				adView.setLanguageOfArticle(loa);
				
			}
		});
	}
	public void setSection(final String section){
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				adView.setSection(section);
				
			}
		});
	}
	
	public void setUserDidIAP(final boolean userDidIAP) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Passes the in-app purchase flag to the view on the UI thread.
				adView.setUserDidIAP(userDidIAP);
			}
		});
	}
	
	public void setUserDidIncent(final boolean userDidIncent) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setUserDidIncent(userDidIncent);
			}
		});
	}
	
	public void setLoginId(final String loginId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Passes the login id string to the view on the UI thread.
				adView.setLoginId(loginId);
			}
		});
	}
	
	
//	=================================== Unity Methods to call Flurry Method=======================================


	
	public void doOnEndSessionForFlurry() {
		// Ends the Flurry session with the activity the bridge captured at construction, which is
		// the same context doOnStartSessionForFlurry uses.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FlurryAgent.onEndSession(activity);
			}
		});
	}
	
	public void doOnStartSessionForFlurry(final String appId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Starts a Flurry session for the given app key, using the bridge's activity as
				// the context.
				FlurryAgent.onStartSession(activity,appId);
			}
		});
	}
	
	
	
	
	
}
