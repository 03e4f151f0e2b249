/*
 * doInBackground runs as a MetadataTask off the main thread. It fetches the status page from the
 * stream's own host and port, reads the body whole and passes it to parse, which builds the
 * StreamMetadata. An IOException at any step yields the empty instance.
 */
package com.ixlerel.dev145147.app653116;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status page, the 7.html page of its server, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * A page of another kind, or none, gives StreamMetadata.empty().
 */
public class StreamMetadataTask extends MetadataTask<String> {

    public StreamMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        try {
            final URL stream = new URL(uris[0]);
            final HttpURLConnection connection = (HttpURLConnection)
                    new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The servers send their status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                final InputStream in = connection.getInputStream();
                final ByteArrayOutputStream page = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                // Cancelling stops the read, and the part read so far is still parsed.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
                in.close();
                return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                // Disconnecting in finally releases the connection whether the read succeeds or
                // throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamMetadata.empty();
        }
    }

    static StreamMetadata parse(String page) {
        // Tags are stripped, and the limit of 7 keeps commas inside the song title, so
        // "<body>5,1,9,100,4,128,A - B, Live</body>" gives current 5, status 1, peak 9, max 100,
        // unique 4, bitrate 128 and title "A - B, Live".
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        try {
            final StreamMetadata metadata = new StreamMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }
}
