package com.calvidor.adsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Full Screen Ad Data.
 *
 */
public final class FSAd implements Parcelable {

    // ad id
    protected int adid = -1;
    // ad text
    protected String text = null;

    protected String clickURL = null;

    protected String imgURL = null;

    // ad type
    protected byte adType;

    protected List beaconUrlList = new ArrayList();

    protected String fsUrl = null;

    protected List clickBeacons = new ArrayList();

    protected String htmlContent = null;

    // size of the full screen ad in dp; the reply carries none, so 0 until the displayer gives
    // it the screen's size
    protected int width;

    protected int height;

    private ErrorCode err = null;

    protected final void setError(ErrorCode err) {
        this.err = err;
    }

    public final ErrorCode getError() {
        return err;
    }

    /**
     * Every branch returns the parsed ad. It is logged as received only if it has no error, has
     * text or an image URL, and neither of those is empty.
     */
    protected static FSAd createAdMeta(byte[] sb) {
        FSAd ad = AdPacketCodec.parseFSAd(sb);
        if (ad.err != null) {
            return ad;
        }
        if (ad.text == null && ad.imgURL == null) {
            return ad;
        }
        if (ad.text != null && ad.text.length() == 0) {
            return ad;
        }
        if (ad.imgURL != null && ad.imgURL.length() == 0) {
            return ad;
        }
        Log.d("Adwo SDK", "Get an ad from Adwo servers.");
        return ad;
    }

    protected FSAd() {
    }

    /**
     * Reports one show: the impression beacons are requested (AdIds.ping leaves the UI thread).
     */
    protected final void showAction() {
        sendBeacons(beaconUrlList);
    }

    /**
     * Reports one click: the click beacons are requested (AdIds.ping leaves the UI thread).
     */
    protected final void clickAction() {
        sendBeacons(clickBeacons);
    }

    private static void sendBeacons(List urls) {
        for (int i = 0; i < urls.size(); i++) {
            AdIds.ping((String) urls.get(i));
        }
    }

    /**
     * Whether the given ad item has the same text, image URL or full screen URL.
     */
    @Override
    public final boolean equals(Object o) {
        // Only an AdItem can match, so another FSAd never equals this one. One equal non-null
        // field among text, image URL and full screen URL is enough, checked in that order.
        boolean r = false;
        if (o instanceof AdItem) {
            AdItem other = (AdItem) o;
            boolean match = false;

            if (text != null && other.text != null
                    && text.equals(other.text)) {
                match = true;
            } else if (imgURL != null && other.imageUrl != null
                    && imgURL.equals(other.imageUrl)) {
                match = true;
            } else if (fsUrl != null && other.downloadUrl != null
                    && fsUrl.equals(other.downloadUrl)) {
                match = true;
            }
            r = match;
        }
        return r;
    }

    /**
     * Create the int value according to current object.
     */
    @Override
    public final int hashCode() {
        // This is the identity hash. It does not depend on the fields that equals compares.
        return super.hashCode();
    }

    public static final Parcelable.Creator CREATOR = new FSAdParcelCreator();

    /**
     * Override describeContents().
     *
     * @return the int value.
     */
    public final int describeContents() {
        return 0;
    }

    /**
     * Override writeToParcel().
     *
     * @param parcel Given Parcel.
     * @param flags  Given flags.
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        // This write order is the parcel layout, and the creator has to read the same fields in
        // the same order. The beacon lists and the error are not written.
        parcel.writeInt(adid);
        parcel.writeString(text);
        parcel.writeString(clickURL);
        parcel.writeString(imgURL);
        parcel.writeByte(adType);
        parcel.writeString(fsUrl);
        parcel.writeString(htmlContent);
    }
}
