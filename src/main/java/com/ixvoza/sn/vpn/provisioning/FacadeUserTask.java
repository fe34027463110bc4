/*
 * Runs one background HTTP exchange with the provisioning facade and yields either a parsed
 * FacadeUser or an ErrorResult. The first argument names the operation: "provisionUser", in any
 * case, POSTs the second argument as the body to one configured URL, and any other operation sends
 * a GET to a second URL built from the stored ACR preference. Headers are set right after the
 * connection object is created, before the body is written or the response code is read, since
 * those calls open the connection. A 200 or 201 body is parsed as a <user> document; other
 * outcomes map to ErrorResult codes.
 */
package com.ixvoza.sn.vpn.provisioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvoza.sn.vpn.R;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class FacadeUserTask extends AsyncTask<String, Void, Object> {

    /**
     * nextTag skips the prolog and whitespace and must land on the root START_TAG, which
     * FacadeUserParser then requires to be <user>.
     */
    private static FacadeUser parseUser(InputStream stream)
            throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the charset the document declares (UTF-8 if none).
        parser.setInput(stream, null);
        parser.nextTag();

        return new FacadeUserParser().parseUser(parser);
    }

    private Context context;
    private SharedPreferences preferences;

    public FacadeUserTask(Context context) {

        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * For non-provision operations the ACR is percent-encoded and substituted into the
     * url_facade_get format string; e.g. an ACR of "a b" becomes "a+b".
     */
    @Nullable
    private String buildUrl(@NonNull String operation) {

        String url;

        if (operation.equalsIgnoreCase("provisionUser")) {

            url = context.getString(R.string.url_facade);
        } else {

            String encodedACR = null;

            try {

                // Every Java platform must support US-ASCII, so this catch is not expected to run.
                encodedACR = URLEncoder.encode(preferences.getString("preferences.lifecycle.acr", ""), "US-ASCII");
            } catch (UnsupportedEncodingException e) {

                e.getMessage();
            }

            url = context.getString(R.string.url_facade_get, encodedACR);
        }

        return url;
    }

    private void discardResponse(@NonNull HttpURLConnection connection) throws IOException {

        // The body of an error response is not read.
    }

    /**
     * Must run before getResponseCode: setRequestMethod and setDoOutput are accepted only before
     * the connection is made, and getOutputStream opens it. getBytes() uses the platform default
     * charset.
     */
    private static void writeBody(@NonNull HttpURLConnection connection, @NonNull String body)
            throws IOException {

        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        OutputStream stream = new BufferedOutputStream(connection.getOutputStream());
        stream.write(body.getBytes());

        stream.flush();
        stream.close();
    }

    /**
     * Every value comes from string resources except the ACR, the operation name, a millisecond
     * timestamp and a random UUID, so each call gets a new timestamp and reference id. Each key is
     * set once, so HashMap iteration order does not affect the result.
     */
    @Nullable
    private HttpURLConnection addHeaders(@NonNull HttpURLConnection connection,
                                         @NonNull String operation) {

        String acr = preferences.getString("preferences.lifecycle.acr", "0");

        Map<String, String> headers = new HashMap<>();

        headers.put(context.getString(R.string.header_gig_ci_type),
                context.getString(R.string.header_gig_ci_type_acr));
        headers.put(context.getString(R.string.header_gig_ci_identifier), acr);
        headers.put(context.getString(R.string.header_gig_ti_application_id),
                context.getString(R.string.header_application_id));
        headers.put(context.getString(R.string.header_gig_ti_service_id), operation);
        headers.put(context.getString(R.string.header_gig_ti_service_version),
                context.getString(R.string.header_application_version));
        headers.put(context.getString(R.string.header_gig_ti_timestamp),
                Long.toString(System.currentTimeMillis()));
        headers.put(context.getString(R.string.header_gig_ti_reference_id),
                UUID.randomUUID().toString());
        headers.put(context.getString(R.string.header_gig_ti_identity_id),
                context.getString(R.string.header_gig_ti_identity_id_value));
        headers.put(context.getString(R.string.header_accept),
                "application/xml");
        headers.put(context.getString(R.string.header_content_type),
                "application/xml");
        headers.put(context.getString(R.string.header_authorization),
                context.getString(R.string.header_facade_authorization_value));

        for (Map.Entry<String, String> header : headers.entrySet()) {

            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        return connection;
    }

    @Nullable
    @Override
    protected Object doInBackground(String... values) {

        HttpURLConnection connection = null;
        InputStream stream = null;

        // values[0] is always required; values[1] is read only for provisionUser and must then be
        // present.
        String operation = values[0];

        String url = buildUrl(operation);

        try {

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection = addHeaders(connection, operation);

            if (operation.equalsIgnoreCase("provisionUser")) {

                writeBody(connection, values[1]);
            }

            // getResponseCode sends the request, with the body if one was written, and waits for
            // the status line.
            int responseCode = connection.getResponseCode();

            // Only 200 and 201 count as success; e.g. 204 or 404 returns ErrorResult(1026).
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode ==
                    HttpURLConnection.HTTP_CREATED) {

                stream = connection.getInputStream();

                return parseUser(stream);
            } else {

                discardResponse(connection);
                return new ErrorResult(1026);
            }
        } catch (IOException e) {

            e.getMessage();
            return new ErrorResult(1025);
        } catch (XmlPullParserException e) {

            e.getMessage();
            return new ErrorResult(1032);
        } finally {

            // Runs on every return path, including after a successful parse, so the stream and
            // connection are released.
            if (stream != null) {

                try {

                    stream.close();
                } catch (IOException e) {

                }
            }

            if (connection != null) {

                connection.disconnect();
            }
        }
    }
}
