/*
 * Handles one ad click on a background thread: it bumps the per-ad click count, builds an Intent
 * from the ad's action type and clickUrl, and starts it through the ad's context. Afterwards, if
 * the ad is neither loaded nor installed, it sends a GET to the ad's description URL as the charge
 * request, then pings the impression URLs and marks the ad loaded. Because loaded is set only at
 * the end of run, a second run for the same AdItem skips the charge request and the case 3–7
 * action. Click counts live in the shared AdIds.clickCounts map, which WebViewTouchListener also
 * writes.
 */
package com.calvidor.adsdk;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Used to parse the action code of the ad that was returned from the ad
 * server, and initiate the corresponding action. */
final class AdClickThread extends Thread {
    /**
     * The clicked ad; run reads its action type, URLs and context from it and sets its loaded flag
     * at the end.
     */
    private AdItem ad;  // The ad that was clicked.

    /** Constructor. */
    AdClickThread(AdItem ad) {
        this.ad = ad;
    }

    /** Implements the Runnable interface. */
    @Override
    public final void run() {
        // Selects the switch branch below; a value with no matching case leaves i without an
        // action or data.
        byte actionType = ad.actionType;  // The action to be taken.
        String url = ad.clickUrl;  // The URL associated with the ad (if any).

        // First, attempt to do what the ad requested (launch mail client,
        // makes phone calls, etc).
        if (url != null) {
            // Count the clicks on this ad.
            if ((AdIds.clickCounts.containsKey(ad.adId))){
                // Counts are shorts keyed by adId; the cast wraps past 32767, so the 32768th click
                // stores -32768.
                short counts =(short)(AdIds.clickCounts.get(ad.adId)+1);
                AdIds.clickCounts.put(ad.adId,counts);
            }else{
                // First recorded click for this adId.
                AdIds.clickCounts.put(ad.adId,(short)1);
            }
            
            // One Intent is built by the switch and started once after it; some branches replace
            // it with a new Intent.
            Intent i = new Intent();
            switch (actionType) {
                case 1: // open URL in browser
                case 2: // open URL in Browser for OTA test
                    try {
                        // Explicit target: the SDK's in-app browser activity, which resolves only
                        // if the host manifest declares it.
                        i.setClass(ad.context, AdwoAdBrowserActivity.class);
                        // resolveActivity returns null when no such activity is declared; throwing
                        // here reuses the catch below as the fallback path.
                        if (ad.context.getPackageManager().resolveActivity(i, 0) == null) {
                            throw new ActivityNotFoundException(); // not declared in the host's manifest
                        }
                        i.setAction(Intent.ACTION_VIEW);
                        i.putExtra("url", url);
                        // The recurl extra is added only when the ad has an icon URL.
                        if(ad.iconUrl!=null)
                        	i.putExtra("recurl", ad.iconUrl);
                    } catch (android.content.ActivityNotFoundException e) {
                        // If the browser activity wasn't declared in the manifest
                        i = new Intent();
                        try {
                            // Fallback: a fresh Intent opens the URL directly in the stock browser
                            // component, and the missing manifest entry is logged.
                            i.setComponent(new ComponentName("com.android.browser",
                                                             "com.android.browser.BrowserActivity"));
                            i.setAction(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            AdIds.log("CONFIGURATION ERROR:  " +
                            		"com.calvidor.adsdk.AdwoAdBrowserActivity must be " +
                            		"registered in your AndroidManifest.xml file. ");
                        } catch (Exception ee) {
                        }
                    }
                    
                    /* Ping the impression tracking URLs. */
                    if (ad.impressions != null) {
                        // Types 1 and 2 ping their impressions here, before the charge step; the
                        // later ping loop skips these types so each click pings once.
                        int numImpressionURLs = ad.impressions.size();
                        if (numImpressionURLs != 0) {
                            for (int j=0; j<ad.impressions.size(); j++) {
                            	AdIds.ping((String)ad.impressions.get(j));
                            }
                        }
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: // open URL in the system browser, or download an APK
                    // Only the first click of an ad opens the browser or starts a download, since
                    // loaded is set at the end of run.
                    if (!ad.loaded) {
                        try {
                            String targetUrl = url.trim();
                            // A trimmed URL ending in .apk is handed to the ad's
                            // downloadAndInstall instead of being opened; any other URL goes to
                            // the stock browser.
                            if (!targetUrl.endsWith(".apk")) {
                                i.setComponent(new ComponentName("com.android.browser",
                                                                 "com.android.browser.BrowserActivity"));
                                i.setAction(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(targetUrl));
                                break;
                            }
                            ad.downloadAndInstall(targetUrl, ad.context);
                            break;
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 8: // initiate a phone call
                    try {
                        // Build the URL. "tel" = telephone.
                        String telUrl = "tel:" + url;
                        // Tell the OS that we want to initiate a phone call.
                        i.setAction(Intent.ACTION_DIAL);
                        // Call the number.
                        i.setData(Uri.parse(telUrl));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 9: // show a point on Google Maps
                    // Only the first bar splits: '40.7,-74.0|Shop' gives coordinates '40.7,-74.0'
                    // and name 'Shop'; without a bar the name is empty and the query ends in '()'.
                    String locationCoords; // lat and long.
                    String locationName; // name to display beneath map pin.
                
                    // Check if there is a name to display above the map pin.
                    if (url.contains("|")) {
                        int first = url.indexOf("|");
                        locationCoords = url.substring(0, first);
                        locationName = url.substring(first+1);
                    } else {
                        locationCoords = url;
                        locationName = "";
                    }
                    try {
                        // Tell the OS that we want to launch a web page.
                        i.setAction(Intent.ACTION_VIEW);
                        // Google Maps URL with the name of the map pin;
                        // "z=22" sets the zoom level.
                        i.setData(Uri.parse("http://maps.google.com/maps?" + "q=" +
                        		locationCoords + "(" + locationName + ")&z=22"));
                	} catch (Exception e) {
                		e.printStackTrace();
                        // Tell the OS that we want to launch a web page.
                        i.setAction(Intent.ACTION_VIEW);
                        // Specify the URL.
                        i.setData(Uri.parse("http://maps.google.com/maps?" + "q=" +
                        		locationCoords + "(" + locationName + ")&z=22"));
                	}
                    break;
                case 13: // Send email
                    try {
                        String emailAddress = null;
                    	String emailSubject = null;
                    	String emailBody  = null;
                    
                    	if (url.contains("|")) {
                        	// address|subject|body
                        	int first = url.indexOf("|");
                        	emailAddress = url.substring(0, first);
                        	emailBody = url.substring(first + 1);
                        	// Searched within the remainder, so any further bar stays part of the
                        	// body.
                        	int last = emailBody.indexOf("|");
                        	emailSubject = last < 0 ? emailBody : emailBody.substring(0, last);
                        	emailBody = last < 0 ? null : emailBody.substring(last + 1);
                    	} else {
                    		emailAddress = url;
                    	}
                     
                    	Intent intent = new Intent();
                    	intent.setAction(Intent.ACTION_SEND);
                    	intent.setData(Uri.parse(emailAddress));
                    	intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});
                    	intent.putExtra(Intent.EXTRA_TEXT, emailBody);
                    	intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    	intent.setType("message/rfc822");
                    	// Wraps the send Intent in a chooser so the user picks the mail app; i now
                    	// refers to the chooser.
                    	i = Intent.createChooser(intent, "Select Email Application:");
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                    break;
                case 12: // Send an SMS
                    try {
                    	String smsNumber = null;
                    	String smsContent = null;
                    	// '5551234|Hello' gives number '5551234' and body 'Hello'; without a bar
                    	// the sms_body extra is null.
                    	if (url.contains("|")) {
                    		int smsMark = url.indexOf("|");
                    		smsNumber = url.substring(0, smsMark);
                    		smsContent = url.substring(smsMark + 1);                    		                    		
                    	} else {
                    		smsNumber = url;
                    	}
                    	i.setAction(Intent.ACTION_SENDTO);
                    	i.setData(Uri.parse("smsto:" + smsNumber));
                    	i.putExtra("sms_body", smsContent);
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                    break;
                case 10: // Use web search
                    try {
                    	// Replaces i with a web-search Intent whose query is the whole clickUrl.
                    	i = new Intent(Intent.ACTION_WEB_SEARCH);
                    	i.putExtra(SearchManager.QUERY, url);
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                    break;
                case 14: // Play audio (sound file)
                    // Only these extensions get an action and a MIME type from
                    // AdSizes.getMimeType; other URLs leave i without either.
                    if (url.endsWith(".mp3") || url.endsWith(".wav")) {
                    	i.setAction(android.content.Intent.ACTION_VIEW);
                    	String mimeType = AdSizes.getMimeType(url);
                    	i.setDataAndType(Uri.parse(url), mimeType);
                    }
                    break;
                case 15: // Play video or animation
                    // Same pattern as audio, for the three video extensions.
                    if (url.endsWith(".3gp") || url.endsWith(".mp4")
                    		|| url.endsWith(".mpeg")) {
                        	i.setAction(android.content.Intent.ACTION_VIEW);
                        	String mimeType = AdSizes.getMimeType(url);
                        	i.setDataAndType(Uri.parse(url), mimeType);
                    }
                    break;
            }

            // Fire off the intent.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting from ad.context needs FLAG_ACTIVITY_NEW_TASK when that context is not an
            // Activity; if nothing handles i, the error is logged and the thread goes on to the
            // charge step.
            try {
                ad.context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                Log.e("Adwo SDK", "Could not intent to " + url, e);
            }
        }

	// Charge step: runs only while the ad is neither loaded nor installed, so repeat clicks log
	// instead. It issues a GET to description with the SDK timeout and user agent and only logs
	// the response code.
	if (!(ad.loaded || ad.installed)) {
		if (ad.description != null) {
			InputStream is = null;
			HttpURLConnection conn = null;
			try {
				String finalUrl = ad.description;
				if (ad.description.indexOf("clk?p0") > 0) {
					finalUrl = ad.description;
				}

				// Create connection
				URL url2 = new URL(finalUrl);
				conn = (HttpURLConnection) url2.openConnection();
				conn.setConnectTimeout(AdSizes.timeout);
				conn.setReadTimeout(AdSizes.timeout);
				conn.setRequestProperty("User-Agent", AdIds.userAgent);

				// Begin connection
				conn.connect();

				// Get response data
				is = conn.getInputStream();

				// Check result
				if (conn.getResponseCode() == 200) {
					Log.v("Adwo SDK", "Charging successfully.");
				}

			} catch (IOException e) {
				// Network failures are only logged; the click action above has already been
				// started.
				Log.w("Adwo SDK", "Could not determine final click destination URL. "
								+ " Will try to follow anyway.  " + ad.description);
			} finally {
				// Closing is best effort; failures while closing are ignored.
				try {
					if (is != null) {
						is.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
				} catch (Exception e) {
				}
			}
		}
	} else {
		Log.e("Adwo SDK", "This ad had already been clicked. ");
	}

	// Runs even when url is null, so an ad without a click URL still pings its impressions.
	if (ad.impressions != null && actionType != 1 && actionType != 2){
		int numImpressionURLs = ad.impressions.size();
		if (numImpressionURLs != 0) {
			for (int j=0; j<ad.impressions.size(); j++) {
			    AdIds.ping((String)ad.impressions.get(j));
			}
		}
	}
	// Marks the ad handled; later runs for it skip the charge request and the case 3–7 action.
	ad.loaded = true;
    }
}
