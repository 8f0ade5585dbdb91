/*
 * Builds the binary ad request and decodes the server's binary replies into FSAd and AdItem
 * objects. encodeRequest writes two placeholder length bytes, then fixed single-byte fields and
 * tagged, length-prefixed fields and tables, and fills in the length at the end. parseFSAd and
 * parseAdInfo wrap decoders that move one cursor through the reply: a one-byte reply is a status
 * code, a reply under 7 bytes is incomplete, and anything longer is a fixed header followed by
 * fields that each start with a tag byte. Every field reader rethrows IndexOutOfBoundsException,
 * so a truncated reply ends in the wrapper as ERR_INCOMM.
 */
package com.calvidor.adsdk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * this class does two things: 1. handle the request build 2: handle the response
 * parse
 */

final class AdPacketCodec {

	private static final String LOG_TAG = "Adwo SDK";

	/**
	 * Tag bytes: the decoders compare the byte at the cursor with them, and encodeRequest writes
	 * them before its fields. Go by their use, not their names: decodeAdInfo reads a list of
	 * strings under T_HA_VER and the icon URL under T_TRACKER.
	 */
	private static final byte T_AID = -95;
	private static final byte T_ICON = -94;
	private static final byte T_IMAGE = -93;
	private static final byte T_IMPR = -92;
	private static final byte T_CLICK = -91;
	private static final byte T_HTML = -86;
	private static final byte T_SDK_VER = 83;
	private static final byte T_COUNT_VER = 67;
	private static final byte T_HA_VER = -90;
	private static final byte T_APP_KEY = 80;
	private static final byte T_UA = 69;
	private static final byte T_IMSI = 73;
	private static final byte T_LONG_LA = 76;
	private static final byte T_MAC = 77;
	private static final byte T_AND_ID = 66;
	private static final byte T_TRACKER = -89;
	private static final byte T_MIME = -88;

	/**
	 * Values a one-byte reply may hold; both decoders map each one to an ErrorCode label.
	 * F_AUTO_INSTALL is the exception: decodeAdInfo uses it as a field tag.
	 */
	private static final byte F_INEXIST_PID = -29;
	private static final byte F_INACTIVATED_PID = -28;
	private static final byte F_INVALID = -25;
	private static final byte F_NOAD = -23;
	private static final byte F_SERVERBUSY = -32;
	private static final byte F_SERVERABNORMAL = -26;
	private static final byte F_ND_INCOMPLETE = -27;
	private static final byte F_AD_NUL = -24;
	private static final byte F_ADTYPE = -31;
	private static final byte F_UNKNOWN = -30;
	private static final byte F_AUTO_INSTALL = 75;// K

	/**
	 * Turns a signed byte into its unsigned value, 0..255.
	 */
	private static final int INT_MASK = 0xff;

	/**
	 * Joins two bytes, high byte first. The low byte is masked so its sign bit does not spread:
	 * 0x01 and (byte) 0x80 give 0x0180 = 384. The result is signed, so a high byte of 0x80 or more
	 * gives a negative length. A negative length makes new String throw IndexOutOfBoundsException,
	 * which ends in ERR_INCOMM.
	 */
	private static short toShort(byte high, byte low) {
		return (short) ((high << 8) | (low & 0xff));
	}

	/**
	 * Never returns null: an error reply comes back as an FSAd with its error set. A null array is
	 * not caught here.
	 */
	protected static FSAd parseFSAd(byte[] ret) {
		// A reply cut inside a field ends here (the field readers rethrow it): ERR_INCOMM.
		try {
			return decodeFSAd(ret);
		} catch (IndexOutOfBoundsException e) {
			Log.e(LOG_TAG, "Error in receiving data");
			FSAd errorAd = new FSAd();
			// Uses the same code and label as a one-byte F_SERVERABNORMAL reply.
			errorAd.setError(new ErrorCode(F_SERVERABNORMAL, "ERR_INCOMM"));
			return errorAd;
		}
	}

	/**
	 * Reply layout: bytes 0-3 are the ad id, bytes 4-6 are skipped, bytes 7-8 give the click URL
	 * length, then come the URL and one ad-type byte. After that come tagged fields: text, icon
	 * URL, full-screen URL, impressions, click beacons and HTML. The reply may stop after the
	 * impressions or after the click beacons.
	 */
	private static FSAd decodeFSAd(byte[] ret) {

		FSAd errorAd = new FSAd();

		// A single byte is a status code, not an ad.
		if (ret.length == 1) {

			ErrorCode adError = null;
			if (ret[0] == F_INEXIST_PID) {
				Log.e(LOG_TAG, "Adwo_Pid inexist");
				adError = new ErrorCode(ret[0], "ERR_INEXIST_PID");
			} else if (ret[0] == F_SERVERBUSY) {
				Log.e(LOG_TAG, "Server busy");
				adError = new ErrorCode(ret[0], "ERR_SERVERBUSY");
			} else if (ret[0] == F_INACTIVATED_PID) {
				Log.e(LOG_TAG, "Adwo_Pid inactive");
				adError = new ErrorCode(ret[0], "ERR_INACTIVATED_PID");
			} else if (ret[0] == F_ADTYPE || ret[0] == F_AD_NUL) {
				Log.e(LOG_TAG, "No ad available: " + ret[0]);
				adError = new ErrorCode(ret[0], "ERR_NOAD_IP");
			} else if (ret[0] == F_NOAD) {
				Log.e(LOG_TAG, "No ad available: " + ret[0]);
				adError = new ErrorCode(ret[0], "ERR_NOAD_LOWRANK");
			} else if (ret[0] == F_INVALID) {
				Log.e(LOG_TAG, "No ad available: " + ret[0]);
				adError = new ErrorCode(ret[0], "ERR_NOAD_IP");
			} else if (ret[0] == F_UNKNOWN) {
				Log.e(LOG_TAG, "Unknown Error");
				adError = new ErrorCode(ret[0], "ERR_UNKNOWN");
			}

			else if (ret[0] == F_SERVERABNORMAL) {
				Log.e(LOG_TAG, "Error in receiving data");
				adError = new ErrorCode(ret[0], "ERR_INCOMM");
			} else if (ret[0] == F_ND_INCOMPLETE) {
				Log.e(LOG_TAG, "Error in request data");
				adError = new ErrorCode(ret[0], "ERR_REQDATA");
			} else {
				Log.e(LOG_TAG, "Unknown Error " + ret[0]);
				adError = new ErrorCode(ret[0], "OTHER_ERROR");
			}
			errorAd.setError(adError);
			return errorAd;
		} else if (ret.length < 7) {
			ErrorCode adError = new ErrorCode(ret[0], "ERR_INCOMM");
			Log.e(LOG_TAG, "Error in receiving data");
			errorAd.setError(adError);
			return errorAd;
		}

		FSAd ad = new FSAd();

		int i = 0;
		int adId = readInt(ret, i);
		i += 4;
		ad.adid = adId;

		// header bytes 4 to 6 are skipped
		i += 3;

		// Java evaluates arguments left to right, so the first i++ reads the high byte, at offset
		// 7. The URL starts at offset 9.
		short _clickURLLen = toShort(ret[i++], ret[i++]);

		try {
			// Only UnsupportedEncodingException is caught here, so a length past the end goes
			// straight up to parseFSAd. A length of 0 stores an empty string.
			String clickURL = new String(ret, i, _clickURLLen, "UTF-8");
			ad.clickURL = clickURL;
			i += _clickURLLen;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		ad.adType = ret[i++];

		// Each tag check uses up one byte whether or not it matches. On a mismatch the field's
		// body is not skipped, so the next check reads the byte after it. Example: with a 10-byte
		// click URL, the ad type is at offset 19 and this tag at offset 20.
		if (ret[i++] == T_AID) {
			// This field's length is a single unsigned byte (0..255). The other string fields use
			// two-byte lengths.
			short nameLen = (short) (ret[i++] & INT_MASK);
			try {
				if (nameLen != 0) {
					ad.text = new String(ret, i, nameLen,
							"UTF-8");
					i += nameLen;
				}
			} catch (Exception e) {
				// Index errors are passed on so the wrapper reports ERR_INCOMM. Other exceptions
				// are only printed, and the cursor stays where it was.
				if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;
				e.printStackTrace();
			}

		}

		if (ret[i++] == T_ICON) {
			short iconImgLen = toShort(ret[i++], ret[i++]);
			try {
				if (iconImgLen != 0) {
					ad.imgURL = new String(ret, i, iconImgLen,
							"UTF-8");
					i += iconImgLen;
				}

			} catch (Exception e) {
				if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;
				e.printStackTrace();
			}
		}

		if (ret[i++] == T_IMAGE) {
			short imgNumLen = toShort(ret[i++], ret[i++]);
			try {
				if (imgNumLen != 0) {
					ad.fsUrl = new String(ret, i, imgNumLen,
							"UTF-8");
					i += imgNumLen;
				}

			} catch (Exception e) {
				if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;
				e.printStackTrace();
			}
		}

		// The first impression URL has its own length. If that length is above 1, a two-byte count
		// follows, then that many length-prefixed URLs. Example: first length 20, count 2 gives
		// three URLs. A first length of 0 or 1 reads no count.
		if (ret[i++] == T_IMPR) {
			short impNumLen = toShort(ret[i++], ret[i++]);
			try {
				if (impNumLen != 0) {
					String _imp = new String(ret, i, impNumLen,
							"UTF-8");
					ad.beaconUrlList.add(_imp);
					i += impNumLen;
				}
			} catch (Exception e) {
				if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;
				e.printStackTrace();
			}
			if (impNumLen > 1) {
				short _len = toShort(ret[i++], ret[i++]);

				try {
					if (_len != 0) {
						for (int ii = 0; ii < _len; ii++) {
							short impNumLen1 = toShort(ret[i++], ret[i++]);
							String _imp = new String(ret, i, impNumLen1,
									"UTF-8");
							ad.beaconUrlList.add(_imp);
							i += impNumLen1;
						}
					}
				} catch (Exception e) {
					// Other exceptions are dropped silently; the list keeps the URLs already
					// added.
					if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;
				}
			}

		}

		// The reply may end here; the ad is returned with the fields read so far.
		if (i >= ret.length) {
			return ad;
		}

		if (ret[i++] == T_CLICK) {
			// Number of click beacons. Each one follows with its own two-byte length.
			short clickNum = toShort(ret[i++], ret[i++]);

			try {
				if (clickNum != 0) {
					for (int ii = 0; ii < clickNum; ii++) {
						short clickNumLen = toShort(ret[i++], ret[i++]);
						String _click = new String(ret, i, clickNumLen,
								"UTF-8");
						ad.clickBeacons.add(_click);
						i += clickNumLen;
					}
				}
			} catch (Exception e) {
				if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;
			}

		}
		if (i >= ret.length) {
			return ad;
		}

		// HTML has a four-byte length, so it can be longer than the 32767 bytes a short allows. It
		// is the last field, so the cursor is not moved past it.
		if (ret[i++] == T_HTML) {// html content
			int _len = readInt(ret, i);
			i += 4;

			try {
				if (_len != 0) {
					ad.htmlContent = new String(ret, i, _len, "UTF-8");
				}
			} catch (Exception e) {
				if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;
				e.printStackTrace();
			}

		}

		return ad;
	}

	/**
	 * Never returns null. A truncated reply gives an AdItem whose errorCode has the same code and
	 * label as a one-byte F_SERVERABNORMAL reply.
	 */
	protected static AdItem parseAdInfo(byte[] ret) {
		// A reply cut inside a field ends here (the field readers rethrow it): ERR_INCOMM.
		try {
			return decodeAdInfo(ret);
		} catch (IndexOutOfBoundsException e) {
			Log.e(LOG_TAG, "Error in receiving data");
			AdItem errorAd = new AdItem();
			errorAd.errorCode = new ErrorCode(F_SERVERABNORMAL, "ERR_INCOMM");
			return errorAd;
		}
	}

	/**
	 * Uses the same status codes, header and tag rule as decodeFSAd, but fills AdItem. The T_ICON
	 * body goes to downloadUrl, the T_IMAGE body to imageUrl and description, then come
	 * impressions and clicks. After those come the F_AUTO_INSTALL flag, a string list under
	 * T_HA_VER, the icon URL under T_TRACKER and the MIME type. The reply may stop after any field
	 * from the image onward.
	 */
	private static AdItem decodeAdInfo(byte[] ret) {
		AdItem ad = new AdItem();
		if (ret.length == 1) {

			ErrorCode adError = null;
			if (ret[0] == F_INEXIST_PID) {
				Log.e(LOG_TAG, "Adwo_Pid inexist");
				adError = new ErrorCode(ret[0], "ERR_INEXIST_PID");
			} else if (ret[0] == F_SERVERBUSY) {
				Log.e(LOG_TAG, "Server busy");
				adError = new ErrorCode(ret[0], "ERR_SERVERBUSY");
			} else if (ret[0] == F_INACTIVATED_PID) {
				Log.e(LOG_TAG, "Adwo_Pid inactive");
				adError = new ErrorCode(ret[0], "ERR_INACTIVATED_PID");
			} else if (ret[0] == F_ADTYPE || ret[0] == F_AD_NUL) {
				Log.e(LOG_TAG, "No ad available: " + ret[0]);
				adError = new ErrorCode(ret[0], "ERR_NOAD_IP");
			} else if (ret[0] == F_NOAD) {
				Log.e(LOG_TAG, "No ad available: " + ret[0]);
				adError = new ErrorCode(ret[0], "ERR_NOAD_LOWRANK");
			} else if (ret[0] == F_INVALID) {
				Log.e(LOG_TAG, "No ad available: " + ret[0]);
				adError = new ErrorCode(ret[0], "ERR_NOAD_IP");
			} else if (ret[0] == F_UNKNOWN) {
				Log.e(LOG_TAG, "Unknown Error");
				adError = new ErrorCode(ret[0], "ERR_UNKNOWN");
			}

			else if (ret[0] == F_SERVERABNORMAL) {
				Log.e(LOG_TAG, "Error in receiving data");
				adError = new ErrorCode(ret[0], "ERR_INCOMM");
			} else if (ret[0] == F_ND_INCOMPLETE) {
				Log.e(LOG_TAG, "Error in request data");
				adError = new ErrorCode(ret[0], "ERR_REQDATA");
			} else {
				Log.e(LOG_TAG, "Unknown Error " + ret[0]);
				adError = new ErrorCode(ret[0], "OTHER_ERROR");
			}
			ad.errorCode = adError;
			return ad;
		} else if (ret.length < 7) {
			ErrorCode adError = new ErrorCode(ret[0], "ERR_INCOMM");
			Log.e(LOG_TAG, "Error in receiving data");
			ad.errorCode = adError;
			return ad;
		}

		int i = 0;
		int adId = readInt(ret, i);
		i += 4;
		ad.adId = adId;

		// header bytes 4 to 6 are skipped
		i += 3;

		short _clickURLLen = toShort(ret[i++], ret[i++]);

		try {
			String clickURL = new String(ret, i, _clickURLLen, "UTF-8");

			// An ad without a click URL sends length 0: it is shown inline, not in a popup.
			if (_clickURLLen != 0)
				ad.clickUrl = clickURL;
			i += _clickURLLen;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Read at offset 9 plus the click URL length.
		ad.actionType = ret[i++];

		if (ret[i++] == T_AID) {
			short nameLen = (short) (ret[i++] & INT_MASK);
			try {
				if (nameLen != 0) {
					ad.name = new String(ret, i, nameLen, "UTF-8");
					i += nameLen;
				}
			} catch (Exception e) {
				if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;
				e.printStackTrace();
			}

		}

		if (ret[i++] == T_ICON) {
			short iconImgLen = toShort(ret[i++], ret[i++]);
			try {
				if (iconImgLen != 0) {
					ad.downloadUrl = new String(ret, i, iconImgLen, "UTF-8");
					i += iconImgLen;
				}

			} catch (Exception e) {
				if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;
				e.printStackTrace();
			}
		}

		if (ret[i++] == T_IMAGE) {
			short imgNumLen = toShort(ret[i++], ret[i++]);
			try {
				if (imgNumLen != 0) {
					ad.imageUrl = new String(ret, i, imgNumLen,
							"UTF-8");
					ad.description = ad.imageUrl; // the charge URL AdClickThread requests on the first click
					i += imgNumLen;
				}

			} catch (Exception e) {
				if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;
				e.printStackTrace();
			}
		}

		// Unlike decodeFSAd, this reply may end right after the image field.
		if (i >= ret.length) {
			return ad;
		}

		if (ret[i++] == T_IMPR) {
			short impNumLen = toShort(ret[i++], ret[i++]);
			try {
				if (impNumLen != 0) {
					String _imp = new String(ret, i, impNumLen,
							"UTF-8");
					ad.impressions.add(_imp);
					i += impNumLen;
				}
			} catch (Exception e) {
				if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;
				e.printStackTrace();
			}

			// As in decodeFSAd, the extra impression count is read only when the first URL's
			// length is above 1.
			if (impNumLen > 1) {
				short _len = toShort(ret[i++], ret[i++]);

				try {
					if (_len != 0) {
						for (int ii = 0; ii < _len; ii++) {
							byte b1 = ret[i++];
							byte b2 = ret[i++];
							System.out.println(b1);
							System.out.println(b2);
							short len = toShort(b1, b2);
							System.out.println(len);
							String _imp = new String(ret, i, len,
									"UTF-8");
							ad.impressions.add(_imp);
							i += len;
						}
					}
				} catch (Exception e) {
					if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;
				}
			}
		}

		if (i >= ret.length) {
			return ad;
		}

		if (ret[i++] == T_CLICK) {
			short clickNum = toShort(ret[i++], ret[i++]);

			try {
				if (clickNum != 0) {
					for (int ii = 0; ii < clickNum; ii++) {
						short clickNumLen = toShort(ret[i++], ret[i++]);
						String _click = new String(ret, i, clickNumLen,
								"UTF-8");
						ad.clicks.add(_click);
						i += clickNumLen;
					}
				}
			} catch (Exception e) {
				if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;
			}
		}

		// The outer try passes on only index errors. Any other exception is dropped, and decoding
		// goes on to the next field.
		try {
			if (i >= ret.length) {
				return ad;
			}

			if (ret[i++] == F_AUTO_INSTALL) {
				// Counts the bytes of flag data that follow, which are copied into bf. autoInstall
				// becomes true only for exactly 2 bytes whose second byte is 1, for example [x,
				// 1]. It becomes false only for exactly 3 bytes whose second byte is 0. Any other
				// shape leaves the AdItem's starting value.
				short boolNum = toShort(ret[i++], ret[i++]);
				try {
					if (boolNum != 0) {
						// A negative count throws NegativeArraySizeException, which the catch
						// below drops. The cursor is then left just after the count.
						byte[] bf = new byte[boolNum];
						for (int ii = 0; ii < bf.length; ii++) {
							bf[ii] = ret[i++];
						}
						if (boolNum == 2 && bf[1] == 1)
							ad.autoInstall = true;
						if (boolNum == 3 && bf[1] == 0)
							ad.autoInstall = false;
					}
				} catch (Exception e) {
					if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;
				}

			}
		} catch (Exception e) {
			if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;

		}

		try {
			if (i >= ret.length) {
				return ad;
			}

			// Two-byte count, then that many length-prefixed strings, all added to trackers.
			if (ret[i++] == T_HA_VER) {
				short packageNum = toShort(ret[i++], ret[i++]);
				try {
					if (packageNum != 0) {
						for (int ii = 0; ii < packageNum; ii++) {
							short packageNumLen = toShort(ret[i++], ret[i++]);
							String _package = new String(ret, i, packageNumLen,
									"UTF-8");
							System.out.println("packageName " + _package);
							ad.trackers.add(_package);
							i += packageNumLen;
						}
					}
				} catch (Exception e) {
					if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;
				}

			}
		} catch (Exception e) {
			if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;

		}

		try {
			if (i >= ret.length) {
				return ad;
			}

			// The icon URL arrives under this tag.
			if (ret[i++] == T_TRACKER) {
				short iconUrlLen = toShort(ret[i++], ret[i++]);
				try {
					if (iconUrlLen != 0) {
						ad.iconUrl = new String(ret, i, iconUrlLen,
								"UTF-8");
						i += iconUrlLen;
					}
				} catch (Exception e1) {
					if (e1 instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e1;
					e1.printStackTrace();
				}

			}
		} catch (Exception e) {
			if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;

		}

		try {
			if (i >= ret.length) {
				return ad;
			}

			// MIME type is the last field, so the cursor is not moved past it.
			if (ret[i++] == T_MIME) {
				short mimeLen = toShort(ret[i++], ret[i++]);
				try {
					if (mimeLen != 0) {
						ad.mimeType = new String(ret, i, mimeLen,
								"UTF-8");
					}

				} catch (Exception e) {
					if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
			if (e instanceof IndexOutOfBoundsException) throw (IndexOutOfBoundsException) e;

		}
		return ad;
	}

	/**
	 * Reads four bytes, high byte first. Example: 00 00 01 02 gives 258. A first byte of 0x80 or
	 * more gives a negative int.
	 */
	private static int readInt(byte[] b, int offset) {
		int n = 0;
		n += (b[offset + 0] & 0xff) << 24;
		n += (b[offset + 0 + 1] & 0xff) << 16;
		n += (b[offset + 0 + 2] & 0xff) << 8;
		n += (b[offset + 0 + 3] & 0xff) << 0;
		return n;
	}

	/**
	 * Writes the high byte first, the opposite of toShort. Example: 300 gives 0x01, 0x2C.
	 */
	private static byte[] shortToBytes(short s) {
		byte[] b = new byte[2];
		b[0] = (byte) ((s & 0xFF00) >> 8);
		b[1] = (byte) (s & 0xFF);
		return b;
	}

	/**
	 * Writes the IEEE 754 bit pattern as 8 bytes, high byte first.
	 */
	private static byte[] doubleToBytes(double d) {
		long value = Double.doubleToLongBits(d);
		byte[] byteRet = new byte[8];
		for (int i = 0; i < 8; i++) {
			byteRet[i] = (byte) ((value >> 8 * (7 - i)) & 0xFF);
		}
		return byteRet;
	}

	/**
	 * Writes four bytes, high byte first, the reverse of readInt.
	 */
	private static byte[] intToBytes(int value) {
		byte[] src = new byte[4];
		src[0] = (byte) (value >>> 24);
		src[1] = (byte) (value >>> 16);
		src[2] = (byte) (value >>> 8);
		src[3] = (byte) (value);
		return src;
	}

	/**
	 * upidHash is written raw, with no tag or length. combo and countCombo must map Integer keys
	 * to Short values: any other type throws ClassCastException, and a null map throws
	 * NullPointerException. HashMap order is unspecified, so entry order on the wire can vary.
	 */
	protected static byte[] encodeRequest(byte ver, byte osType, byte isp,
			byte brand, byte screenStyle, boolean isTrackerValid,
			byte[] upidHash, byte[] imsiHash, byte[] macIdHash,
			byte[] androidIdHash, short appVerCode, byte sdkver, byte lang,
			byte[] appPKHash, boolean isLongLaValid, double latitude,
			double longitude, byte locationStyle, short comboNumber,
			String userAgent, HashMap combo, HashMap countCombo) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			// Two-byte slot, filled in with the body length once everything is written.
			byte[] headLen = new byte[2];
			baos.write(headLen);

			/* Token body */
			baos.write(locationStyle);

			baos.write(ver);

			baos.write(osType);

			baos.write(isp);

			baos.write(brand);

			baos.write(screenStyle);
			// Writes 0 when isTrackerValid is true and 1 when it is false.
			if (isTrackerValid)
				baos.write(0x00);
			else
				baos.write(0x01);

			baos.write(upidHash);
			// Each optional hash is a tag, a one-byte length and the bytes. Null writes the tag
			// and a 0 length. The length must be at most 255 to fit its byte.
			if (imsiHash != null) {
				baos.write(T_IMSI);
				baos.write((byte) imsiHash.length);
				baos.write(imsiHash);
			} else {
				baos.write(T_IMSI);
				baos.write(0x00);
			}

			if (macIdHash != null) {
				baos.write(T_MAC);
				baos.write((byte) macIdHash.length);
				baos.write(macIdHash);
			} else {
				baos.write(T_MAC);
				baos.write(0x00);
			}

			if (androidIdHash != null) {
				baos.write(T_AND_ID);
				baos.write((byte) androidIdHash.length);
				baos.write(androidIdHash);
			} else {
				baos.write(T_AND_ID);
				baos.write(0x00);
			}

			baos.write(shortToBytes(appVerCode));

			baos.write(sdkver);
			baos.write(lang);

			if (appPKHash != null) {
				baos.write(T_APP_KEY);
				baos.write((byte) appPKHash.length);
				baos.write(appPKHash);
			} else {
				baos.write(T_APP_KEY);
				baos.write(0x00);
			}

			if (userAgent != null) {
				baos.write(T_UA);
				byte[] _useragent = userAgent.getBytes("UTF-8");
				// its length is one byte: a longer agent is cut to 255 bytes
				baos.write((byte) Math.min(_useragent.length, 255));
				baos.write(_useragent, 0, Math.min(_useragent.length, 255));
			} else {
				baos.write(T_UA);
				baos.write(0x00);
			}

			// 0x10 is the 16 bytes of the two 8-byte doubles that follow.
			if (isLongLaValid) {
				baos.write(T_LONG_LA);
				byte[] latitudeBytes = doubleToBytes(latitude);
				baos.write((byte) 0x10);
				baos.write(latitudeBytes);
				baos.write(doubleToBytes(longitude));
			} else {
				baos.write(T_LONG_LA);
				baos.write(0x00);
			}

			// write count number
			baos.write(T_COUNT_VER);
			// A two-byte entry count, then 6 bytes for each entry: an int key and a short value.
			// Example: 2 entries take 2 + 12 bytes.
			baos.write(shortToBytes((short) (countCombo.size())));
			Iterator iter = countCombo.entrySet().iterator();

			while (iter.hasNext()) {

				Map.Entry entry = (Map.Entry) iter.next();
				int key = (Integer) entry.getKey();
				short val = (Short) entry.getValue();
				baos.write(intToBytes(key));
				baos.write(shortToBytes(val));
			}

			// write multi content
			baos.write(T_SDK_VER);
			baos.write(shortToBytes((short) (combo.size())));
			Iterator iter1 = combo.entrySet().iterator();

			while (iter1.hasNext()) {

				Map.Entry entry = (Map.Entry) iter1.next();
				int key = (Integer) entry.getKey();
				short val = (Short) entry.getValue();
				baos.write(intToBytes(key));
				baos.write(shortToBytes(val));
			}

			baos.write(shortToBytes(comboNumber));
			baos.write(shortToBytes(AdSizes.requestSuffix));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// fill the length area
		byte[] ret = baos.toByteArray();
		// The length does not count its own two bytes. Example: a 120-byte array gives 118,
		// written as 0x00, 0x76. Any bits above 16 are lost.
		long headLen = ret.length - 2;
		ret[0] = (byte) ((headLen & 0xff00) >> 8);
		ret[1] = (byte) (headLen & 0xff);
		return ret;
	}
}
