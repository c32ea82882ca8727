/*
 * Static helpers for SHA-1 and HMAC-SHA1 digests, for HTTP calls sent against Root's server URL,
 * and for formatting date ranges. Each request method takes its client from
 * AuthedAsyncHttpClientManager and joins the server URL to the relative path. formatStartEndDate
 * formats its dates piece by piece with formatDateFromGMT and compares the year, month and day
 * text as numbers through compareStringNumber. No state is kept between calls.
 */
package com.garvino.activites.util;

import android.util.Base64;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.garvino.activites.Root;
import com.garvino.activites.extend.JsonResponseHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CommonUtil {
    /**
     * Full pattern for a start date or a lone date. The SAME_* patterns below drop the leading
     * fields that a range's end shares with its start.
     */
    public static final String START_DATE_FORMAT = "yyyy年MM月dd日 HH:mm";
    public static final String START_END_DATE_SPLIT = " - ";
    public static final String YEAR_NUM_FORMAT = "yyyy";
    public static final String MONTH_NUM_FORMAT = "MM";
    public static final String DAY_NUM_FORMAT = "dd";
    public static final String SAME_YEAR_END_DATE_FORMAT = "MM月dd日 HH:mm";
    public static final String SAME_MONTH_END_DATE_FORMAT = "dd日 HH:mm";
    public static final String SAME_DAY_END_DATE_FORMAT = "HH:mm";

    /**
     * Hashes the text's bytes in the platform default charset and returns 40 lowercase hex
     * characters. If SHA-1 is unavailable, the stack trace is printed and the initial empty
     * digestStr is returned.
     */
    public static String SHA1(String text) {
        MessageDigest md = null;
        String digestStr = "";
        try
        {
            md = MessageDigest.getInstance("SHA-1");
            md.update(text.getBytes());

            byte[] digest = md.digest();

            digestStr = toHexString(digest);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return digestStr;
    }

    public static String toHexString(byte[] keyData) {

        // A null array gives null instead of a string.
        if (keyData == null) {
            return null;
        }
        int expectedStringLen = keyData.length * 2;
        StringBuilder sb = new StringBuilder(expectedStringLen);
        for (int i = 0; i < keyData.length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255, and the padding below makes
            // each byte exactly two characters: byte -1 gives "ff" and byte 10 gives "0a".
            String hexStr = Integer.toString(keyData[i] & 0x00FF, 16);
            if (hexStr.length() == 1) {
                hexStr = "0" + hexStr;
            }
            sb.append(hexStr);
        }
        return sb.toString();
    }

    public static String hmacSha1(String value, String key)
    {
        // Any failure is rethrown unchecked, so this method never returns null. Key and value
        // become bytes in the platform default charset.
        try {
            // Get an hmac_sha1 key from the raw key bytes
            byte[] keyBytes = key.getBytes();
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
            // Get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(value.getBytes());

            // NO_WRAP: no trailing newline, so the MAC can stand in an HTTP header.
            return new String(Base64.encode(rawHmac, Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * The response arrives later on jsonResponseHandler, and the returned RequestHandle lets the
     * caller cancel the call. The POST, PUT and DELETE variants follow the same steps, except that
     * DELETE sends no parameters.
     */
    public static RequestHandle sendGetRequest (String relUrl, RequestParams params, JsonResponseHandler jsonResponseHandler) {
        AuthedAsyncHttpClient httpClient = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
        RequestHandle requestHandle = httpClient.get(Root.getInstance().getServerUrl() + relUrl, params, jsonResponseHandler);
        return requestHandle;
    }

    public static RequestHandle sendPostRequest (String relUrl, RequestParams params, JsonResponseHandler jsonResponseHandler) {
        AuthedAsyncHttpClient httpClient = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
        RequestHandle requestHandle = httpClient.post(Root.getInstance().getServerUrl() + relUrl, params, jsonResponseHandler);
        return requestHandle;
    }

    public static RequestHandle sendPutRequest (String relUrl, RequestParams params, JsonResponseHandler jsonResponseHandler) {
        AuthedAsyncHttpClient httpClient = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
        RequestHandle requestHandle = httpClient.put(Root.getInstance().getServerUrl() + relUrl, params, jsonResponseHandler);
        return requestHandle;
    }

    public static RequestHandle sendDeleteRequest (String relUrl, JsonResponseHandler jsonResponseHandler) {
        AuthedAsyncHttpClient httpClient = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
        RequestHandle requestHandle = httpClient.delete(Root.getInstance().getServerUrl() + relUrl, jsonResponseHandler);
        return requestHandle;
    }

    public static String formatDateFromGMT(Date date) {

        return formatDateFromGMT(date, START_DATE_FORMAT);
    }

    /**
     * A null pattern falls back to START_DATE_FORMAT. Because the formatter is built without a
     * time zone, the date is rendered in the device's default zone.
     */
    public static String formatDateFromGMT(Date date, String dateFormatstr) {
        SimpleDateFormat sdf = null;
        if (dateFormatstr == null) {
            dateFormatstr = START_DATE_FORMAT;
        }
        sdf = new SimpleDateFormat(dateFormatstr);
        return sdf.format(date);
    }

    /**
     * Returns null when both dates are null. It returns one full date when only one date is given
     * or both are equal. Otherwise the earlier date becomes the start whatever the argument order.
     */
    public static String formatStartEndDate(Date startDate, Date endDate) {
        String fwdstr = null;
        if (startDate != null || endDate != null) {
            if (startDate == null) {
                fwdstr = formatDateFromGMT(endDate);
            } else if(endDate == null) {
                fwdstr = formatDateFromGMT(startDate);
            } else if (startDate.getTime() == endDate.getTime()) {
                fwdstr = formatDateFromGMT(startDate);
            } else {
                Date start = new Date(Math.min(startDate.getTime(), endDate.getTime()));
                Date end = new Date(Math.max(startDate.getTime(), endDate.getTime()));
                String yearStartStr = formatDateFromGMT(start, YEAR_NUM_FORMAT);
                String yearEndStr = formatDateFromGMT(end, YEAR_NUM_FORMAT);
                // Example: 09:00 and 18:00 on the same day pass all three checks and give the full
                // start, then " - ", then "18:00". A different day in the same month gives the end
                // as "dd日 HH:mm".
                if (compareStringNumber(yearStartStr, yearEndStr) != 0) {
                    fwdstr = formatDateFromGMT(start, START_DATE_FORMAT) + START_END_DATE_SPLIT + formatDateFromGMT(end, START_DATE_FORMAT);
                } else {
                    String monthStartStr = formatDateFromGMT(start, MONTH_NUM_FORMAT);
                    String monthEndStr = formatDateFromGMT(end, MONTH_NUM_FORMAT);
                    if (compareStringNumber(monthStartStr, monthEndStr) != 0) {
                        fwdstr = formatDateFromGMT(start, START_DATE_FORMAT) + START_END_DATE_SPLIT + formatDateFromGMT(end, SAME_YEAR_END_DATE_FORMAT);
                    } else {
                        String dayStartStr = formatDateFromGMT(start, DAY_NUM_FORMAT);
                        String dayEndStr = formatDateFromGMT(end, DAY_NUM_FORMAT);
                        if (compareStringNumber(dayStartStr, dayEndStr) != 0){
                            fwdstr = formatDateFromGMT(start, START_DATE_FORMAT) + START_END_DATE_SPLIT + formatDateFromGMT(end, SAME_MONTH_END_DATE_FORMAT);
                        } else {
                            fwdstr = formatDateFromGMT(start, START_DATE_FORMAT) + START_END_DATE_SPLIT + formatDateFromGMT(end, SAME_DAY_END_DATE_FORMAT);
                        }
                    }
                }
            }
        }
        return fwdstr;
    }

    /**
     * Parses both strings as decimal integers and returns their difference, so zero means equal
     * and "05" against "5" gives 0. Non-numeric text throws NumberFormatException.
     */
    public static int compareStringNumber(String a, String b) {
        int c = Integer.valueOf(a);
        int d = Integer.valueOf(b);
        return (c - d);
    }
}
