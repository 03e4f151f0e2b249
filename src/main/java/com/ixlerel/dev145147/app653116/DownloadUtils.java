package com.ixlerel.dev145147.app653116;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL over HTTP into a file.
 */
public final class DownloadUtils {

    /** Follows a download; it is told of the progress after every getBufferSize() bytes. */
    public interface ProgressListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Asks for the types of acceptHeader and refuses an answer of one of the unacceptable MIME types,
     * or other than 200, with an IOException. The file appears only once it is whole; a download
     * that fails or that the listener stops leaves none.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        final File partial = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            final String contentType = connection.getContentType();
            final String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            final File dir = toFile.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            boolean stopped = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(partial);
            try {
                final byte[] buffer = new byte[8192];
                long progress = 0;
                long nextReport = listener.getBufferSize();
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progress += n;
                    if (progress >= nextReport) {
                        stopped = listener.onProgress(progress);
                        nextReport = progress + listener.getBufferSize();
                    }
                }
                if (!stopped) {
                    stopped = listener.onProgress(progress);
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                partial.delete();
                return;
            }
            toFile.delete();
            if (!partial.renameTo(toFile)) {
                throw new IOException("Cannot write " + toFile);
            }
        } catch (IOException e) {
            partial.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}
