package com.calvidor.adsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * Handles navigation and the adwo:// JavaScript bridge commands of the ad displayer.
 */
public final class AdDisplayerWebViewClient extends WebViewClient {
    AdDisplayer displayer;
    protected AdDisplayerWebViewClient(final AdDisplayer displayer) {
        super();
        this.displayer = displayer;
    }

    @Override
    public final void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        if (this.displayer.webView.canGoBack() == false) {
            if (this.displayer.backButton != null)
                this.displayer.backButton.setVisibility(View.INVISIBLE);
        } else {
            this.displayer.buttonBar.setVisibility(View.VISIBLE);
            if (this.displayer.backButton != null)
                this.displayer.backButton.setVisibility(View.VISIBLE);
        }
        if (this.displayer.webView.canGoForward() == false) {
            if (this.displayer.forwardButton != null)
                this.displayer.forwardButton.setVisibility(View.INVISIBLE);
        } else {
            this.displayer.buttonBar.setVisibility(View.VISIBLE);
            if (this.displayer.forwardButton != null)
                this.displayer.forwardButton.setVisibility(View.VISIBLE);
        }
        if (this.displayer.fsAd != null && this.displayer.fsAd.fsUrl.equalsIgnoreCase(url)) {
            if (this.displayer.fsListener != null)
                this.displayer.fsListener.onLoadAdComplete();

            AdIds.showClickParamsScript = null; // the ad's id and the time are this load's own
            if (AdIds.showClickParamsScript == null) {
                final StringBuilder sb = new StringBuilder();
                sb.append("javascript:function adwoDoGetShowClickMonitorLinkParams(){ var adwoParamSet = new Object();adwoParamSet.uid ='").append(AdIds.uid).append("'; ");
                sb.append("adwoParamSet.cid='").append(AdIds.cid).append("';");
                sb.append("adwoParamSet.uidtype=2;adwoParamSet.adid=").append(this.displayer.fsAd.adid).append(";");
                sb.append("adwoParamSet.ts=").append(System.currentTimeMillis()).append("; return adwoParamSet;");
                sb.append("};");
                AdIds.showClickParamsScript = sb.toString();
            }
            view.loadUrl(AdIds.showClickParamsScript);

            if (AdIds.sdkAttributesScript == null) {
                final StringBuilder sb = new StringBuilder();
                sb.append("javascript:function adwoDoGetSDKAttributes(){ var obj = new Object();obj.platform='Android'; ");
                sb.append("obj.version='3.0';obj.systemVersion='").append(AdIds.systemVersion).append("';");
                sb.append("obj.deviceModel='").append(new String(AdIds.deviceModel)).append("'; obj.nettype=");
                sb.append(AdIds.netType).append(";obj.mcc_mnc='").append(AdIds.mcc).append("_").append(AdIds.mnc).append("'; return obj;");
                sb.append("};");
                AdIds.sdkAttributesScript = sb.toString();
            }
            view.loadUrl(AdIds.sdkAttributesScript);
        }
    }

    @Override
    public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, String url) {
        if (url != null) {
            if (url.startsWith("http") || url.startsWith("https")) {
                if (url.endsWith(".mp3") || url.endsWith(".wav") || url.endsWith(".mp4") ||
                        url.endsWith(".3gp") || url.endsWith(".mpeg")) {
                    AdUtils.playMedia(this.displayer.context, url);
                    return true;
                } else if (url.endsWith(".apk")) {
                    new ApkDownloadThread(this, url).start();
                    return true;
                } else if (url.endsWith(".jpeg") || url.endsWith(".gif") || url.endsWith(".png") ||
                        url.endsWith(".bmp") || url.endsWith(".jpg")) {
                    new ImageDownloadThread(this, url).start();
                    return true;
                } else {
                    view.loadUrl(url);
                    return true;
                }
            } else if (url.startsWith("tel")) {
                try {
                    final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    this.displayer.context.startActivity(intent);
                } catch (final Exception e) {
                    Log.e("Adwo SDK", "Could not intent to " + url, e);
                }
                return true;
            } else if (url.startsWith("sms")) {
                AdUtils.sendSms(this.displayer.context, url);
                return true;
            } else if (url.startsWith("market")) {
                AdUtils.openMarket(this.displayer.context, url);
                return true;
            } else if (url.startsWith("mailto")) {
                AdUtils.sendMail(this.displayer.context, url);
                return true;
            } else if (url.startsWith("adwo://")) {
                try {
                    final String command = url.substring(7);
                    final StringTokenizer tokenizer = new StringTokenizer(command, "&");
                    String text = tokenizer.nextToken();
                    if ("adwoOpenURL".equalsIgnoreCase(text)) {
                        // get #1 param: openType, string_number
                        text = tokenizer.nextToken();
                        final int openType = Integer.decode(text.substring(text.indexOf("_") + 1));
                        // get #2 param: orientationType, string_number
                        text = tokenizer.nextToken();
                        final int orientationType = Integer.decode(text.substring(text.indexOf("_") + 1));
                        // get #3 param: animationType, string_number
                        text = tokenizer.nextToken();
                        final int animationType = Integer.decode(text.substring(text.indexOf("_") + 1));
                        // get #4 param: url, string_url
                        text = tokenizer.nextToken();
                        url = text.substring(text.indexOf("_") + 1);
                        if (openType == 0) {
                            try {
                                final Intent intent = new Intent();
                                final ComponentName cmp = new ComponentName("com.android.browser",
                                        "com.android.browser.BrowserActivity");
                                intent.setComponent(cmp);
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                this.displayer.context.startActivity(intent);
                            } catch (final Exception e) {
                                view.loadUrl("javascript:adwoURLOpenFailed(" + JSONObject.quote(command) + ");");
                            }
                            return true;
                        } else if (openType == 1) {
                            return true;
                        } else if (openType == 2 && url.endsWith(".apk")) {
                            new ApkOpenDownloadThread(this, command).start();
                            return true;
                        } else {
                            return true;
                        }
                    } else if ("adwoVibrate".equalsIgnoreCase(text)) {
                        if (AdWebView.busy == false) {
                            AdWebView.busy = true;
                            final Vibrator vibrator = (Vibrator) this.displayer.context.getSystemService(Context.VIBRATOR_SERVICE);
                            // get vibrate count
                            text = tokenizer.nextToken();
                            final int count = Integer.decode(text.substring(text.indexOf("_") + 1));
                            int maxTime = 1000;
                            if (count > 1) {
                                final long[] pattern = new long[count * 2];
                                int j = 0;
                                for (int i = 0; i < count; i++) {
                                    pattern[j] = 100;
                                    j++;
                                    pattern[j] = 500;
                                    j++;
                                }
                                vibrator.vibrate(pattern, count);
                                maxTime = maxTime * count;
                            } else {
                                final long[] pattern = new long[]{
                                        0, 1000
                                };
                                vibrator.vibrate(pattern, 1);
                            }
                            view.postDelayed(new VibratorCancelTask(this, vibrator), maxTime);
                        }
                        return true;
                    } else if ("adwoCloseAd".equalsIgnoreCase(text)) {
                        this.displayer.dismissDisplayer();
                        if (this.displayer.fsListener != null)
                            this.displayer.fsListener.onAdDismiss();
                        return false;
                    } else if ("adwoFSAdShowCount".equalsIgnoreCase(text)) {
                        this.displayer.fsAd.showAction();
                        return true;
                    } else if ("adwoPlayAudio".equalsIgnoreCase(text)) {
                        if (AdWebView.busy == false) {
                            // get audio repeat count value
                            text = tokenizer.nextToken();
                            final int audioRepeatCount = Integer.decode(text.substring(text.indexOf("_") + 1));
                            // get audio url
                            text = tokenizer.nextToken();
                            url = text.substring(text.indexOf("_") + 1);
                            AdWebView.busy = true;
                            new AudioPlayThread(this, url, audioRepeatCount).start();
                        }
                        return true;
                    } else if ("adwoFetchLocation".equalsIgnoreCase(text)) {
                        // get coordinate.latitude
                        text = tokenizer.nextToken();
                        AdIds.latitude = Double.parseDouble(text.substring(text.indexOf("_") + 1));
                        // get coordinate.longitude
                        text = tokenizer.nextToken();
                        AdIds.longitude = Double.parseDouble(text.substring(text.indexOf("_") + 1));
                        AdIds.locationFetched = true;
                        return true;
                    } else if ("adwoPageDidLoad".equalsIgnoreCase(text)) {
                        AdWebView.lastPageLoadTime = System.currentTimeMillis();
                        return true;
                    } else if ("adwoFetchAudioPower".equalsIgnoreCase(text)) {
                        // interval_<ms> starts the microphone level reports, interval_0 stops them
                        text = tokenizer.nextToken();
                        final long interval = Long.decode(text.substring(text.indexOf("_") + 1));
                        this.displayer.powerHandler.removeMessages(6);
                        if (this.displayer.audioMonitor != null) {
                            this.displayer.audioMonitor.release();
                            this.displayer.audioMonitor = null;
                        }
                        if (interval > 0) {
                            final MediaRecorder recorder = new MediaRecorder();
                            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                            recorder.setOutputFile("/dev/null");
                            recorder.prepare();
                            recorder.start();
                            this.displayer.audioMonitor = recorder;
                            this.displayer.powerInterval = interval;
                            this.displayer.powerHandler.sendEmptyMessage(6);
                        }
                        return true;
                    } else if ("adwoAdClickCount".equalsIgnoreCase(text)) {
						try {
							this.displayer.fsAd.clickAction();
							text = tokenizer.nextToken();
							url = text.substring(text.indexOf("_") + 1);
							view.loadUrl(new StringBuilder("javascript:").append(url).append("();").toString());

							Short clickCount = null;
                        	if (AdIds.clickCounts.containsKey(this.displayer.fsAd.adid)) {
                        		clickCount = AdIds.clickCounts.get(this.displayer.fsAd.adid);
                        		clickCount = (short) (clickCount + 1);
                        		AdIds.clickCounts.put(this.displayer.fsAd.adid, clickCount);
                        	} else {
                        		AdIds.clickCounts.put(this.displayer.fsAd.adid, (short)1);
                        	}
						} catch (Exception e) {
							e.printStackTrace();
						}
                        return true;
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }
}
