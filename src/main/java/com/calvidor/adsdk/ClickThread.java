/*
 * Runs one ad click off the UI thread: it requests the ad's click URL through a direct or proxied
 * HttpURLConnection, then derives a destination string from the connection. That string is either
 * the final URL after redirects or the response body, depending on the ad's action type. The
 * callback's onClickStart fires before the request and onClickEnd fires after it, ahead of any
 * launch. A switch on the action type then turns the destination into an Intent (browser, dialer,
 * map, search, SMS, mail, media), starts it from the ad's context, and records the ad id in
 * AdIds.clickedAdIds.
 */
package com.calvidor.adsdk;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

final class ClickThread extends Thread {
    /**
     * Supplies the click URL, action type, context, optional view and optional callback; it is
     * read only, never replaced after construction.
     */
    private AdItem ad;

    ClickThread(AdItem ad) {
        this.ad = ad;
    }

    @Override
    public final void run() {

        // Stays null unless the request completes, which matters for type 1 below.
        URL url = null;

        // Captured once; it decides both how the destination is read and which Intent is built.
        byte type = this.ad.actionType;
        String adUrl = null;
        InputStream is = null;
        HttpURLConnection connection = null;
        try {
            // Notify the beginning of click
            if (this.ad.callback != null) {
                this.ad.callback.onClickStart();
            }
            
            String clickUrl;
            clickUrl = this.ad.clickUrl;

            if (this.ad.clickUrl.indexOf("clk?p0") > 0) {
                //添加当前时间
                SimpleDateFormat dateFormat =   new   SimpleDateFormat( "yyyyMMddHHmmss");
                
                Date date = new Date();
                
                clickUrl = this.ad.clickUrl + "&p1=" + dateFormat.format(date);
            }

            URL requestUrl;
            requestUrl = new URL(clickUrl);

            
        	
            // The connection mode picks direct access or an HTTP proxy on port 80; the proxy host
            // is stored as UTF-8 bytes and decoded here.
            if (AdIds.connectionMode == AdIds.DIRECT) {
                connection = (HttpURLConnection) requestUrl.openConnection();
                // This is HttpURLConnection's static setting, so it applies process-wide rather
                // than to this connection alone.
                HttpURLConnection.setFollowRedirects(true);
                connection.setConnectTimeout(AdSizes.TIMEOUT);
                connection.setReadTimeout(AdSizes.TIMEOUT);
            }else if(AdIds.connectionMode == AdIds.PROXY_A||AdIds.connectionMode == AdIds.PROXY_B){
            	Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(new String(AdSizes.PROXY_HOST_1,"utf-8"),80));
                connection = (HttpURLConnection) requestUrl.openConnection(proxy);
                HttpURLConnection.setFollowRedirects(true);
                connection.setConnectTimeout(AdSizes.TIMEOUT);
                connection.setReadTimeout(AdSizes.TIMEOUT);
            }else if(AdIds.connectionMode == AdIds.PROXY_C){
            	Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(new String(AdSizes.PROXY_HOST_2,"utf-8"),80));
                connection = (HttpURLConnection) requestUrl.openConnection(proxy);
                HttpURLConnection.setFollowRedirects(true);
                connection.setConnectTimeout(AdSizes.TIMEOUT);
                connection.setReadTimeout(AdSizes.TIMEOUT);
            }

            // Connect to the URL and get the response code
            connection.connect();
            // Reading the response code makes the request actually complete, so the getURL call
            // that follows reflects the address reached after any redirects.
            connection.getResponseCode();

            url = connection.getURL();
            
            
        } catch (MalformedURLException e) {
            // Failures are only logged; execution continues to the destination step with whatever
            // url and connection were obtained.
            Log.w("Adwo SDK", "Malformed click URL.  Will try to follow anyway." + this.ad.clickUrl);
        } catch (IOException e) {
            Log.w("Adwo SDK", "Could not determine final click destination URL.  Will try to follow anyway.  " + this.ad.clickUrl);
        }

        // Type 1 uses the final redirected address as the destination; every other type treats the
        // response body as its payload (a URL, phone number, map query and so on).
        if (type == 1) {
            try{
            // If the request failed, url is null and the exception is caught, leaving adUrl null
            // so no Intent is launched.
            adUrl = url.toString();
            }catch(Exception e){
                Log.e("Adwo SDK", "Could not get ad click url from  server.");
            }
            if (connection != null) {
                connection.disconnect();
            }
        } else {
            try {
                is = connection.getInputStream();
                if (is != null) {
                    // Read the data from the stream
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int inByte;
                    // Copies the body one byte at a time until end of stream, then decodes the
                    // whole body as UTF-8 in one go.
                    while ((inByte = is.read()) != -1) {
                        baos.write(inByte);
                    }
                    adUrl = new String(baos.toByteArray(), "UTF-8");
                }
            } catch (Exception e) {
                Log.e("Adwo SDK", "Connection off " + adUrl);
            } finally {
                // Stream and connection are released whether or not reading succeeded; errors
                // while closing are ignored.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception ignorable) {
                }
            }
        }

        // Notify the completion of click
        if (this.ad.callback != null) {
            // Fires after the network work and before the activity launch, even when no
            // destination was obtained.
            this.ad.callback.onClickEnd();
        }

        if (adUrl != null) {
            String data = null;
            String label = "";
            Intent intent = new Intent();


            // Types not listed here leave the Intent empty apart from the flag added below.
            switch (type) {
            case 1:
            case 2:
                // handle potential .apk urls
                if (adUrl.indexOf(".apk") > 0) {
                	intent = new Intent();
                	intent.setAction(Intent.ACTION_VIEW);
                	intent.setData(Uri.parse(adUrl));
                	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	if (ad.view != null) {
                		AdIds.notifyClick(ad.view);
                	}
                    break;
                }
                try {
                    intent.setClass(ad.context, AdwoAdBrowserActivity.class);
                    // resolveActivity returns null when the host app has not declared the SDK
                    // browser activity; throwing then routes to the fallback below.
                    if (ad.context.getPackageManager().resolveActivity(intent, 0) == null) {
                        throw new ActivityNotFoundException(); // not declared by the host app
                    }
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("url", adUrl);
                } catch (ActivityNotFoundException e1) {
                    // The fallback hands the URL to whatever app handles ACTION_VIEW for it,
                    // usually the system browser.
                    intent = new Intent();
                    try {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(adUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AdIds.log("CONFIGURATION ERROR:  com.calvidor.adsdk.AdwoAdBrowserActivity must be registered in your AndroidManifest.xml file. ");
                    } catch (Exception e) {

                    }
                }
                if (ad.view != null) {
                    AdIds.notifyClick(ad.view);
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                try{
                	intent.setAction(Intent.ACTION_VIEW);
                    // Trimmed because leading or trailing whitespace in the body would otherwise
                    // end up in the parsed URI.
                    String trimmedUrl = adUrl.trim();
                    intent.setData(Uri.parse(trimmedUrl));
                } catch(NullPointerException npe){
                    npe.printStackTrace();
                    break;
                }

                break;

            case 8: // make phone call
                try {
                	intent.setAction(Intent.ACTION_DIAL);
                    // A body such as "5551234" becomes "tel:5551234"; ACTION_DIAL opens the dialer
                    // without placing the call.
                    adUrl = "tel:" + adUrl;
                    intent.setData(Uri.parse(adUrl));
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                break;

            case 9:// SearchMap MapMode
                try {
                    // A payload "31.2,121.5|Shop" gives data "31.2,121.5" and label "Shop",
                    // producing "q=31.2,121.5(Shop)&z=22"; without "|" the label stays empty and
                    // the query ends in "()".
                    if(adUrl.contains("|")){
                    int index = adUrl.indexOf("|");
                    data = adUrl.substring(0, index);
                    label = adUrl.substring(index + 1);
                    }else{
                        data = adUrl;
                    }
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    intent.setData(Uri.parse("http://maps.google.com/maps?q=" + data + "(" + label + ")&z=22"));
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                break;

            case 10: // Search Web
                String query;
                try{
                	// The whole payload becomes the web search query, replacing the Intent built
                	// above.
                	intent = new Intent(android.content.Intent.ACTION_WEB_SEARCH);
                    query = adUrl;
                    intent.putExtra(SearchManager.QUERY, query);
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            case 12: // SendSMS
                String phone = null;
                String smsBody = null;
                // "5551234|Hi" splits into phone "5551234" and body "Hi"; without "|" the body
                // extra is null.
                if (adUrl.indexOf("|") >= 0) {
                    phone = adUrl.substring(0, adUrl.indexOf("|"));
                    smsBody = adUrl.substring(adUrl.indexOf("|") + 1);
                } else {
                    phone = adUrl;
                }
                try {
                    intent.setAction(Intent.ACTION_SENDTO);
                    
                    intent.setData(Uri.parse("smsto:" + phone));
                    intent.putExtra("sms_body", smsBody);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 13: // SendMail
                try {
                	intent.setAction(Intent.ACTION_SEND);
                    String address = null;
                    String body = null;
                    String title = null;
                    // The payload is address, then subject, then body, separated by "|"; with a
                    // single "|" everything after it is the subject and the body is null.
                    if (adUrl.contains("|")) {
                        int index = adUrl.indexOf("|");
                        address = adUrl.substring(0, index);
                        String rest = adUrl.substring(index + 1);

                        index = rest.indexOf("|");
                        title = index < 0 ? rest : rest.substring(0, index);
                        body = index < 0 ? null : rest.substring(index + 1);
                    } else {
                        address = adUrl;
                    }
                    intent.setData(Uri.parse(address));
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    intent.setType("message/rfc822");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 14: // mp3
                // The extension check is case-sensitive and needs the URL to end with it, so a
                // trailing query string does not match.
                if (adUrl.endsWith(".mp3") || adUrl.endsWith(".wav")) {
                	intent.setAction(Intent.ACTION_VIEW);
                    String mimeType = AdSizes.getMimeType(adUrl);
                    intent.setDataAndType(Uri.parse(adUrl), mimeType);
                }
                // fall through to the video check
            case 15: // mp4
                // Type 14 falls through to this check as well; an audio URL fails it, so the
                // Intent built above is kept.
                if (adUrl.endsWith(".3gp") || adUrl.endsWith(".mp4") || adUrl.endsWith(".mpeg")) {
                	intent.setAction(Intent.ACTION_VIEW);
                    String mimeType = AdSizes.getMimeType(adUrl);
                    intent.setDataAndType(Uri.parse(adUrl), mimeType);
                }
                break;
            }// end switch

            // Required because the context may not be an Activity, and starting an activity from a
            // non-Activity context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                this.ad.context.startActivity(intent);
                // The ad id is recorded only when an activity was actually started.
                AdIds.clickedAdIds.add(this.ad.adId);
            } catch (ActivityNotFoundException e) {
                Log.e("Adwo SDK", "Could not intent to " + adUrl, e);
            }

        }
        if (this.ad.view != null) {
            AdIds.notifyClick(this.ad.view);
        }
    }
}
