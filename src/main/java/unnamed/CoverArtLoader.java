/*
 * Builds a track.getInfo query from the title, artist and API key, reads the whole JSON reply in
 * one step and returns the last non-empty image URL of the track's album. The base address comes
 * from a system property, which the tests set to redirect the lookup. Every failure, including a
 * reply without track or album, is logged and becomes null, so callers need only a null check.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** Looks a track's cover up with a Last.fm-style track.getInfo call. */
public final class CoverArtLoader {

    /** The system property that points the lookup at another address. */
    public static final String URL_PROPERTY = "radiow.coverart.url";
    private static final String DEFAULT_URL = "https://ws.audioscrobbler.com/2.0/";

    /** The largest album image URL, or null on an error answer or a failure. */
    public static String fetch(String title, String artist, String apiKey) {
        try {
            // Each parameter is URL-encoded; a null artist, title or key is sent as an empty
            // value.
            String query = System.getProperty(URL_PROPERTY, DEFAULT_URL)
                    + "?method=track.getInfo&format=json&api_key=" + encode(apiKey)
                    + "&artist=" + encode(artist) + "&track=" + encode(title);
            String body;
            try (InputStream in = new URL(query).openStream()) {
                body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
            // The images come from small to large.
            JSONArray images = new JSONObject(body).getJSONObject("track")
                    .getJSONObject("album").getJSONArray("image");
            // Walking backwards returns the largest entry first. Entries with an empty #text are
            // skipped, and if all are empty the loop falls through to null.
            for (int i = images.length() - 1; i >= 0; i--) {
                String image = images.getJSONObject(i).optString("#text");
                if (!image.isEmpty()) {
                    return image;
                }
            }
        } catch (Exception e) {
            Logger.d("CoverArtLoader", "no cover art: " + e);
        }
        return null;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
