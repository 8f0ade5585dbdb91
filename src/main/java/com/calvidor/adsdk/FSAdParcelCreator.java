/*
 * Rebuilds an FSAd from a Parcel, reading its fields in a fixed order that must match the order
 * they were written. The impression and click beacon lists are not read back.
 */
package com.calvidor.adsdk;

import android.os.Parcel;
import android.os.Parcelable;

final class FSAdParcelCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel p) {
		FSAd ad = new FSAd();
		ad.adid = p.readInt();
		ad.text = p.readString();
		ad.clickURL = p.readString();
		ad.imgURL = p.readString();
		ad.adType = p.readByte();
		ad.fsUrl = p.readString();
		ad.htmlContent = p.readString();
		return ad;
	}

	@Override
	public Object[] newArray(int size) {
		return new FSAd[size];
	}

}
