/*
 * Singleton that fetches stroke order data from the server URL in preferences. Results come back
 * as the raw response text. A 404 becomes null. Other failures, such as a status other than 200, a
 * wrong content type or an IOException, surface as unchecked RuntimeExceptions for the calling
 * loader to handle. One HttpClient is shared by all calls.
 */
package org.solvonex.kanjirecognizer.sod;

import android.util.Log;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.solvonex.recognizer.HttpClients;
import org.solvonex.recognizer.PreferencesBase;
import org.solvonex.recognizer.RecognizerApplication;
import org.solvonex.recognizer.uitl.UnicodeUtils;

public class HttpStrokeOrderSource implements StrokeDataSource {
    private static HttpStrokeOrderSource INSTANCE = new HttpStrokeOrderSource();

    private static final String TAG = HttpStrokeOrderSource.class.getSimpleName();
    /**
     * Created once with the singleton and reused for every request.
     */
    private HttpClient httpClient = HttpClients.createHttpClient(60000);

    private HttpStrokeOrderSource() {
    }

    public static HttpStrokeOrderSource getInstance() {
        return INSTANCE;
    }

    @Override
    public String getStrokeDataByUnicode(String unicodeNumber) {
        try {
            // The URL is the configured base, then the unicode number, then "?f=json"; the base
            // must therefore end where a code can be appended directly.
            String url = PreferencesBase.getStrokeOrderServerUrl(RecognizerApplication.getInstance()) + unicodeNumber + "?f=json";
            HttpGet request = new HttpGet(url);
            HttpResponse response = httpClient.execute(request);
            // A 404 means the character is unknown, and null is returned to match the database
            // source. Its body is consumed so that the connection is released.
            if (response.getStatusLine().getStatusCode() == 404) {
                EntityUtils.consumeQuietly(response.getEntity());
                return null;
            }
            HttpEntity entity = response.getEntity();
            // Any status other than 200 or 404 has its body drained before the exception is
            // thrown.
            if (response.getStatusLine().getStatusCode() != 200) {
                if (entity != null) {
                    entity.consumeContent();
                }
                Log.w(TAG, "Got error status: " + response.getStatusLine());
                throw new RuntimeException("Server error: " + response.getStatusLine());
            }
            Header contentType = entity.getContentType();
            // A response without this type, such as an HTML page, is drained and rejected instead
            // of being returned as stroke data.
            if (contentType == null || !contentType.getValue().contains("application/x-javascript")) {
                Log.w(TAG, "Invalid content type: " + contentType);
                EntityUtils.consumeQuietly(entity);
                throw new RuntimeException(
                        "Invalid response. Check your Internet connection using a browser and make sure you are authenticated to your proxy server, if using one.");
            }
            return entity != null ? EntityUtils.toString(entity) : null;
        } catch (IOException e) {
            // The interface declares no checked exceptions, so I/O failures are wrapped.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getStrokeDataByKanji(String kanji) {
        // The kanji is converted to its unicode number and the request goes through the same path.
        return getStrokeDataByUnicode(UnicodeUtils.toUnicodeNumber(kanji));
    }
}
