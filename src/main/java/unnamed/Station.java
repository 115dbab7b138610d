/*
 * Holds one playable entry: an immutable URL, info text and recordable flag, plus a name and
 * artist that may change during playback. resolveStreamUrl turns the URL into one a player can
 * open, fetching and scanning playlist files line by line on the calling thread. getTrackTitle
 * joins the two mutable fields into one display line.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

/**
 * A radio station, or a saved recording played back (recordable). While it plays, the service
 * stores the current track in name and artist.
 */
public class Station {

    private String name;
    private String artist;
    private final String url;
    private final String streamInfo;
    private final boolean recordable;

    public Station(String name, String url, String streamInfo, boolean recordable) {
        this.name = name;
        this.url = url;
        this.streamInfo = streamInfo;
        this.recordable = recordable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getStreamInfo() {
        return streamInfo;
    }

    public boolean isRecordable() {
        return recordable;
    }

    /** The track line, "Artist - Title". */
    public String getTrackTitle() {
        return artist + " - " + name;
    }

    /**
     * Blocking. A .pls or .m3u playlist is fetched and its first stream URL returned; any other
     * URL is the stream itself. Null when the playlist can't be read or names no stream.
     */
    public String resolveStreamUrl(Context context) {
        // The extension check is case-insensitive, so .PLS counts too; the US locale keeps
        // lower-casing independent of the device language.
        String path = url.toLowerCase(Locale.US);
        if (!path.endsWith(".pls") && !path.endsWith(".m3u")) {
            // Any other URL, including one with a query after the extension, is returned unchanged
            // without a network call.
            return url;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new URL(url).openStream(), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // .pls entries read "File1=<url>"; .m3u lists URLs between #-comments.
                line = line.trim().replaceFirst("^File\\d+=", "");
                // Trimming first lets indented lines or CRLF line endings match. Blank lines,
                // #-comments and other keys such as Title1= are skipped because they don't begin
                // with a scheme.
                if (line.startsWith("http://") || line.startsWith("https://")) {
                    return line;
                }
            }
        } catch (IOException e) {
            // A failed fetch is only printed, and the method then returns null, the same as for a
            // playlist without a stream.
            e.printStackTrace();
        }
        return null;
    }
}
