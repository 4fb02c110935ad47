/*
 * Static helpers for text: decimal formatting, duration text, URL encoding and decoding, zero
 * padding and masking, plus a blocking image load. formatDuration relies on padString for its
 * two-digit parts; the other helpers stand alone.
 */
package com.talvovio.tmk.codec;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;

public class TextUtil {

    /**
     * Format number with decimal pattern
     *
     * @param pattern (#0.00#)
     */
    public static String formatNumber(double value, String pattern) {
        // For example 3.14159 with #0.00 gives 3.14, and 5 gives 5.00.
        DecimalFormat formatter = new DecimalFormat(pattern);
        return formatter.format(value);
    }

    /**
     * Transform duration in miliseconds to day/hour/minute/second
     */
    public static String formatDuration(Long value) {
        // These constants are lengths in milliseconds, one day being 86400000.
        long daySecond = 1000 * 3600 * 24;
        long hourSecond = 1000 * 3600;
        long minuteSecond = 1000 * 60;
        long daysPart = value / daySecond;
        long hoursPart = (value - daysPart * daySecond) / hourSecond;
        long minutesPart = (value - daysPart * daySecond - hoursPart * hourSecond) / minuteSecond;
        long secondsPart = (value - daysPart * daySecond - hoursPart * hourSecond - minutesPart * minuteSecond) / 1000;

        // Zero days, hours or minutes are left out, while seconds are always shown. For example
        // 90061000 ms gives 1天01时01分01秒, 5000 ms gives 05秒, and one day plus five minutes gives
        // 1天05分00秒.
        String formattedDuration = "";
        formattedDuration += daysPart > 0 ? daysPart + "天" : "";
        formattedDuration += hoursPart > 0 ? padString(Long.toString(hoursPart), 2, 0) + "时" : "";
        formattedDuration += minutesPart > 0 ? padString(Long.toString(minutesPart), 2, 0) + "分" : "";
        formattedDuration += padString(Long.toString(secondsPart), 2, 0) + "秒";
        return formattedDuration;
    }

    /**
     * URL encode
     */
    public static String encodeUrl(String url) {
        String result = url;
        try {
            // Spaces become + here; on any exception the input is returned unchanged.
            result = URLEncoder.encode(url, "utf-8");
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * URL decode
     */
    public static String decodeUrl(String url) {
        String result = url;
        try {
            result = URLDecoder.decode(url, "utf-8");
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Pad "0" before or after original string
     *
     * @param position  0 for before, other for after
     */
    public static String padString(String sourceStr, int fixLength, int position) {
        String newString = sourceStr;
        // Adds one zero per pass until fixLength is reached; for example ("7", 2, 0) gives 07 and
        // ("7", 3, 1) gives 700. A string already that long is returned as is.
        while (newString.length() < fixLength) {
            StringBuffer sBuffer = new StringBuffer();
            if (position == 0) {
                sBuffer.append("0").append(newString);
            } else {
                sBuffer.append(newString).append("0");
            }
            newString = sBuffer.toString();
        }
        return newString;
    }

    // Masks all but len characters with '*'.
    // type: 0 keeps the head, 1 keeps the tail, 2 keeps the middle, 3 keeps both ends
    public static String maskText(String sourceStr, int len, int type){
        String maskedStr = "";
        int maskLen = sourceStr.length() - len;
        // When len covers the whole string, nothing is masked.
        if (maskLen <= 0) return sourceStr;
        switch (type){
            case 0:
                // With abcdefgh and len 3 this gives abc*****, and case 1 gives *****fgh.
                maskedStr = sourceStr.substring(0, len);
                for(int i=0; i<maskLen; i++){
                    maskedStr += "*";
                }
                break;
            case 1:
                for(int i=0; i<maskLen; i++){
                    maskedStr += "*";
                }
                maskedStr += sourceStr.substring(maskLen);
                break;
            case 2:
                int start, end;
                // An odd number of stars puts the extra one after the kept part: abcdefgh with len
                // 4 gives **cdef**, and with len 3 it gives **cde***.
                if (maskLen % 2 == 0) {
                    start = maskLen / 2 ;
                    end = maskLen / 2 ;
                } else {
                    start = (maskLen + 1) / 2 - 1;
                    end = (maskLen + 1) / 2 ;
                }
                for(int i=0; i<start; i++){
                    maskedStr += "*";
                }
                maskedStr += sourceStr.substring(start, start + len);
                for(int i=0; i<end; i++){
                    maskedStr += "*";
                }
                break;
            case 3:
                // An odd len keeps the extra character at the front: abcdefgh with len 4 gives
                // ab****gh, and with len 3 it gives ab*****h.
                if (len % 2 == 0) {
                    start = len / 2;
                } else {
                    start = (len + 1) / 2;
                    end = start - 1;
                }
                maskedStr = sourceStr.substring(0, start);
                for(int i=0; i<maskLen; i++){
                    maskedStr += "*";
                }
                maskedStr += sourceStr.substring(start + maskLen);
                break;
            // An unknown type returns an empty string, not the source.
            default:
                break;
        }
        return maskedStr;
    }

    public static Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;

        DisplayImageOptions opt = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // loadImageSync blocks the calling thread until the image is fetched from memory, disk or
        // network, so this should not run on the UI thread; ImageLoader must have been initialised
        // first.
        bitmap = ImageLoader.getInstance().loadImageSync(url, opt);

        return bitmap;
    }
}
