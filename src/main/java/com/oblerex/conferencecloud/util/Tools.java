package com.oblerex.conferencecloud.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.oblerex.conferencecloud.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * Request building, plain GET requests to the web service and small UI helpers shared by the
 * screens and tasks.
 */
public class Tools {
    private static final int TIMEOUT_MS = 15000;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * Joins the pairs as key=value with "&". Values are sent as given, so callers encode them.
     */
    public static String paramsToString(Hashtable<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0)
                sb.append('&');
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * GETs url?params and returns the whole body, or null when the request fails or the server
     * does not answer 200.
     */
    public static InputStream sendGetRequestStream(String url, String params) {
        byte[] body = readBody(url, params);
        return body == null ? null : new ByteArrayInputStream(body);
    }

    /**
     * The body of url?params as text, or "" when the request fails.
     */
    public static String sendGetRequest(String url, String params) {
        byte[] body = readBody(url, params);
        return body == null ? "" : new String(body, StandardCharsets.UTF_8);
    }

    private static byte[] readBody(String url, String params) {
        HttpURLConnection conn = null;
        try {
            String full = (params == null || params.isEmpty()) ? url : url + "?" + params;
            conn = (HttpURLConnection) new URL(full).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                body.write(buf, 0, n);
            in.close();
            return body.toByteArray();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Names a Moodle course section that came without a name: section 0 is the general one; in
     * the weeks format a section is the week's date range counted from the course start (in
     * seconds); in any other format it is the topic's number.
     */
    public static String GetMoodelFolderName(Context context, String sectionFormat, String startDate, String section) {
        int index = Integer.parseInt(section.trim());
        if (index == 0)
            return context.getString(R.string.moodle_general);
        if (sectionFormat.equalsIgnoreCase("weeks")) {
            long start = Long.parseLong(startDate.trim()) * 1000 + (index - 1) * 7 * DAY_MS;
            SimpleDateFormat fmt = new SimpleDateFormat(context.getString(R.string.moodle_week_date), Locale.getDefault());
            return fmt.format(new Date(start)) + " - " + fmt.format(new Date(start + 6 * DAY_MS));
        }
        return context.getString(R.string.moodle_topic, index);
    }
}
