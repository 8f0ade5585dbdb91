/*
 * Encodes ad requests and decodes ad responses in a compact big-endian binary format.
 * parseResponse turns a server reply into an AdItem or null, reading fields in a fixed order and
 * calling available before each read. buildRequest writes the request fields into a stream in a
 * fixed order, then patches the first two bytes with the length of what follows. The private
 * helpers convert shorts and doubles to and from big-endian bytes.
 */
package com.calvidor.adsdk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class AdProtocol {

	private static final String LOG_TAG = "Zentra SDK";

    /**
     * Convert 2 bytes (Big-Endian) into a short.
     */
    private static short toShort (byte b1, byte b2) {
        // The cast keeps only 16 bits of the shifted b1, and b2 is masked so its sign does not
        // spill into the high byte. For example, 0x01 and 0xF4 give 0x01F4, which is 500. A high
        // byte of 0x80 or more gives a negative short.
        return (short) ((b1 << 8) | ((short) b2 & 0x00FF));
    }

    /**
     * Check that count bytes can be read from data at offset.
     */
    private static boolean available(byte[] data, int offset, int count) {
        // With offset already known to be non-negative, comparing count with length minus offset
        // cannot overflow. A negative count, such as a length read as a negative short, fails. For
        // example, with length 10 and offset 8, a count of 2 passes and a count of 3 fails.
        if (offset >= 0 && count >= 0 && count <= data.length - offset) {
            return true;
        }
        Log.e(LOG_TAG, "Error in receiving data");
        return false;
    }

    // check the return Error number
    protected static AdItem parseResponse(byte response[]) {
        // A one-byte reply is a status code, not an ad; each code is logged and null is returned.
        if (response.length == 1) {
            if(response[0] == (byte) 0xe3) {
                Log.e(LOG_TAG,"Zentra_Pid inexist");
            } 
            else if(response[0] == (byte) 0xe0) {
            	Log.e(LOG_TAG,"Server busy");
            }
            else if(response[0] == (byte) 0xe4) {
            	Log.e(LOG_TAG,"Zentra_Pid inactive");
            }
            else if (response[0] == (byte) 0xe1 || response[0] == (byte) 0xe8
                      || response[0] == (byte) 0xe7 || response[0] == (byte) 0xe9) {
                Log.e(LOG_TAG,"No ad available: " + response[0]);
            } else if (response[0] == (byte) 0xe2) {
                Log.e(LOG_TAG,"Unknown Error");
            } else if (response[0] == (byte) 0xe6) {
                Log.e(LOG_TAG,"Error in receiving data");
            } else if (response[0] == (byte) 0xe5) {
                Log.e(LOG_TAG,"Error in request data");
            }
            else {
                Log.e(LOG_TAG,"Unknown Error " + response[0]);
            }
            return null;
        }
        // The ad id and the three skipped bytes take seven bytes, so anything shorter cannot hold
        // this header.
        if (response.length < 7) {
            Log.e(LOG_TAG, "Error in receiving data");
            return null;
        }

        // now parse the ad response
        AdItem adData = new AdItem();

        int offset = 0;

        adData.adId = 0;

        // The four bytes form the ad id in big-endian order, and masking each with 0xFF stops sign
        // extension. For example, 00 00 01 02 gives 258.
        adData.adId += ((int)response[offset++] & 0xFF) << 24;

        adData.adId += ((int)response[offset++] & 0xFF) << 16;

        adData.adId += ((int)response[offset++] & 0xFF) << 8;

        adData.adId += ((int)response[offset++] & 0xFF) << 0;
        // skip 3 bytes
        offset++;
        // Together with the increment just before it, this moves offset from 4 to 7, past three
        // bytes the parser does not use.
        offset++;
        offset++;

        // length of ad text
        if (!available(response, offset, 2)) {
            return null;
        }
        // The text length is a two-byte big-endian count, read before the bounds check on the text
        // itself; a negative value fails that check.
        short text_length = toShort (response[offset++], response[offset++]);
        if (!available(response, offset, text_length)) {
            return null;
        }

        // read ad text
        try {
            // If the charset is rejected, the catch only prints the trace and offset is not
            // advanced past the text.
            adData.text = new String(response, offset, text_length, "UTF-8");
            offset += text_length;
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // Two bytes are required here: the action type and the subtitle marker.
        if (!available(response, offset, 2)) {
            return null;
        }
        adData.actionType = response[offset++];

        // subtitle?
        int subtitleUrl_exist = response[offset++];
        // The subtitle block follows only this marker. Its length is a single unsigned byte from 0
        // to 255, unlike the two-byte lengths used elsewhere.
        if (subtitleUrl_exist == -95){
            if (!available(response, offset, 1)) {
                return null;
            }
            short subtitleUrl_length = (short)(response[offset++]&0xFF);
            if (!available(response, offset, subtitleUrl_length)) {
                return null;
            }
            try {
            	// A zero length leaves subtitle unset and offset unchanged.
            	if(subtitleUrl_length != 0){
            		adData.subtitle = new String(response, offset, subtitleUrl_length, "UTF-8");
                    offset += subtitleUrl_length;
            	}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
            // The image, click and caption blocks each start with a marker byte that must be
            // present. A marker that does not match skips only that block and moves on to the next
            // marker.
            if (!available(response, offset, 1)) {
                return null;
            }
            int imageUrl_exist = response[offset++];
            if(imageUrl_exist == -94){
            // length of image url
            if (!available(response, offset, 2)) {
                return null;
            }
            short imageUrl_length = toShort (response[offset++], response[offset++]);
            if (!available(response, offset, imageUrl_length)) {
                return null;
            }

            // read image url
            try {
            	if(imageUrl_length != 0){
                adData.imageUrl = new String(response, offset, imageUrl_length, "UTF-8");
                offset += imageUrl_length;
            	}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

            if (!available(response, offset, 1)) {
                return null;
            }
            int clickUrl_exist = response[offset++];
            if(clickUrl_exist == -93){
        // length of click url
        if (!available(response, offset, 2)) {
            return null;
        }
        short clickUrl_length = toShort (response[offset++], response[offset++]);
        if (!available(response, offset, clickUrl_length)) {
            return null;
        }

        // read click url
        try {
        	if(clickUrl_length != 0){
            adData.clickUrl = new String(response, offset, clickUrl_length, "UTF-8");
            offset += clickUrl_length;
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
            }
            if (!available(response, offset, 1)) {
                return null;
            }
            int captionUrl_exist = response[offset++];
            // The caption is the last field read, so any bytes after it are ignored.
            if(captionUrl_exist == -92){
        // length of caption
        if (!available(response, offset, 2)) {
            return null;
        }
        short caption_length = toShort (response[offset++], response[offset++]);
        if (!available(response, offset, caption_length)) {
            return null;
        }

        // read caption
        try {
        	if(caption_length != 0){
            adData.caption = new String(response, offset, caption_length, "UTF-8");
        	}
		} catch (Exception e) {
		}
        }
        // Reached only when every present block fit in the buffer; a field whose block was absent
        // keeps whatever value AdItem starts with.
        return adData;
    }


    private static byte[] shortToBytes(short n) {
        byte[] bytes = new byte[2];
        // For example, 500 (0x01F4) gives 0x01 and 0xF4; the masks keep the 16-bit pattern of a
        // negative short.
        bytes[0] = (byte)((n & 0xFF00) >> 8);
        bytes[1] = (byte)(n & 0x00FF);
        return bytes;
    }

    private static byte[] doubleToBytes(double value) {
        long bits = Double.doubleToLongBits (value);
        byte[] out = new byte[8];
        int i=0;
        for(i = 0; i<8;i++) {
            // Byte i takes the bits from (7 - i) * 8 upward, so byte 0 holds the sign and high
            // exponent bits and the output is big-endian IEEE 754.
            out[i] = (byte) ((bits >> (8-i-1)*8) & 0xff);
        }
        return out;
    }

    /**
     * Build the request message; the first two bytes hold the length of the rest.
     */
    public static byte[] buildRequest(
        byte msgType, byte majorVersion, byte minorVersion,
        byte channelCode, byte provinceCode, boolean equipmentId,
        byte[] equipmentIdContent, byte adRequestType, short adNumber,
        byte[] keywords, byte[] screenSize, byte[] carrierId,
        short localeCode, short date, short constantadSize,
        byte sequenceId, byte connectionType, byte[] phoneToken,
        byte[] phoneTokenId, boolean bLocation, double GPS_Longitude,
        double GPS_Latitude, byte subMsgType, short adsizeLen, 
        Integer[] suggestedAdsize,  short gpsAccuracy)
    {
        // OutputStream.write(byte[]) declares IOException, so all the writes sit inside the try.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] ret;
        byte[] header = new byte[2];	// for the length of request

        try {
            // These two placeholder bytes reserve the length slot and are overwritten at the end,
            // once the total is known.
            data.write (header);

            data.write (subMsgType);
            data.write (msgType);
            data.write (majorVersion);
            data.write (minorVersion);
            data.write (channelCode);
            data.write (provinceCode);

            // 0x00 if equipmentId is set, 0x01 otherwise
            if (equipmentId) {
                data.write (0x00);
            } else {
                data.write (0x01);
            }

            // This is written with no length prefix, and it must not be null, because writing a
            // null array throws NullPointerException, which the IOException catch does not handle.
            data.write (equipmentIdContent);

            // only request types 0 and 3 are sent, anything else becomes 0
            if (adRequestType == 0 || adRequestType == 3) {
            	data.write (adRequestType);
            } else {
				data.write (0x00);
            }

            data.write (shortToBytes (adNumber));

            // Each optional byte array is sent as a tag byte, then a one-byte length, then the
            // bytes; null sends the tag with length 0.
            if (keywords != null) {
                data.write (0x49);
                data.write ((byte) keywords.length);
                data.write (keywords);
            } else {
                data.write (0x49);
                data.write ((byte) 0x00);
            }

            data.write (shortToBytes ((short) 0x0000));
            data.write (shortToBytes ((short) 0x0000));

            if (screenSize != null) {
                data.write (0x4d);
                data.write ((byte) screenSize.length);
                data.write (screenSize);
            } else {
                data.write (0x4d);
                data.write ((byte) 0x00);
            }

            if (carrierId != null) {
                data.write (0x42);
                data.write ((byte) carrierId.length);
                data.write (carrierId);
            } else {
                data.write (0x42);
                data.write ((byte) 0x00);
            }

            data.write (shortToBytes (constantadSize));
            data.write (sequenceId);
            data.write (connectionType);
            if (phoneToken != null) {
                data.write (0x4E);
                data.write ((byte) phoneToken.length);
                data.write (phoneToken);
            } else {
                data.write (0x4e);
                data.write ((byte) 0x00);
            }

            if (phoneTokenId != null) {
                data.write (0x50);
                data.write ((byte) phoneTokenId.length);
                data.write (phoneTokenId);
            } else {
                data.write (0x50);
                data.write ((byte) 0x00);
            }

            // With a location, the tag is followed by a length byte and then the longitude and
            // latitude, each from doubleToBytes. Without one, the tag carries length 0.
            if (bLocation == true) {
                data.write(0x4C);

                byte[] longitude = doubleToBytes(GPS_Longitude);
                //16 bytes: longitude and latitude
                data.write(0x10);
                data.write(longitude);
                data.write(doubleToBytes(GPS_Latitude));
            } else {
                data.write((byte)0x4C);
                data.write((byte)0x00);
            }           
            // adsizeLen is written as the count and drives the loop, so suggestedAdsize needs at
            // least that many non-null entries. Each entry becomes four big-endian bytes, so 320
            // becomes 00 00 01 40.
            data.write(shortToBytes(adsizeLen));
            for(int j=0; j<adsizeLen; j++)
            {
            	int value = suggestedAdsize[j];
            	byte[] sizeBytes = new byte[4];
            	sizeBytes[0] = (byte)(value >>> 24);
            	sizeBytes[1] = (byte)(value >>> 16);
            	sizeBytes[2] = (byte)(value >>> 8);
            	sizeBytes[3] = (byte)value;
                data.write(sizeBytes);
            }
            data.write(shortToBytes(gpsAccuracy));

        } catch (IOException e) {
            e.printStackTrace();
        }

        ret = data.toByteArray();

        // The stored length excludes the two header bytes. For example, a 60-byte array stores 58,
        // as the bytes 0x00 and 0x3A.
        short size = (short)(ret.length - 2);
        ret[0] = (byte)((size & 0xFF00) >> 8);
        ret[1] = (byte)(size & 0x00FF);

        return ret;
    }
}
