package com.ixlerel.dev145147.app653116;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass that downloads a file in the background and reports
 * its state through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED).
 * All extras of the starting intent are copied into each broadcast.
 * <p/>
 * An intent with the CANCEL action stops the current download.
 *
 * @see android.app.IntentService
 */
public class FileDownloader extends IntentService {

  /**
   * These fields are written on the IntentService worker thread and read in onStartCommand on the
   * main thread, so volatile keeps writes visible.
   */
  private volatile long timestamp;
  private volatile String fromUri;
  private volatile boolean cancelled;
  LocalBroadcastManager broadcastManager;
  DownloadProgressListener callback;

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Download the file into the specified path. If the path is a directory, the file name is
   * guessed from the URI. Returns null if the download failed.
   */
  private File downloadFile(String fromUri, String toPath, String acceptHeader,
                            Collection<String> unacceptableMimeTypes, boolean overwriteExisting,
                            Intent intent) {

    if ((fromUri != null) && (toPath != null)) {
      File toFile = new File(toPath);
      if (toFile.isDirectory()) {
        // With no Content-Disposition or MIME type given, the name comes from the URI alone.
        String filename = URLUtil.guessFileName(fromUri, null, null);
        if (filename != null) {
          toFile = new File(toFile, filename);
        }
        else {
          throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }
      }

      // If a file already exists at the path and we aren't overwriting existing files,
      // just return that existing file.
      if (!overwriteExisting && toFile.exists()) {
        // onHandleIntent still sends DOWNLOADED for this existing file unless a cancel arrived.
        return toFile;
      }

			WifiManager.WifiLock lock = null;
			
			// Keep the Wi-Fi radio awake during the download; the lock is released in the 'finally' block.
			WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE); 
			lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
      if (lock != null) {
      	// Not reference counted, so one release in the finally block frees it however often it was
      	// acquired.
      	lock.setReferenceCounted(false);
      	try {
    			// A failed acquire is only logged; the download goes on without the lock.
    			lock.acquire();
    		} catch (UnsupportedOperationException e) {
    			e.printStackTrace();
    		}
    	}
			
      try {
        String localPath = toFile.getAbsolutePath();
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev145147.app653116.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy all extras from the service intent through to the broadcast intent
        if (intent != null) {
          // Extras are copied first so the FROM_URI and TO_PATH put below override same-named
          // extras of the starting intent.
          broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ixlerel.dev145147.app653116.extra.TO_PATH", localPath);

        broadcastManager.sendBroadcast(broadcast);

        // The listener is kept in a field so a cancel from onStartCommand or onDestroy can reach
        // the running download.
        callback = new DownloadProgressListener(fromUri, new Intent(intent));

        DownloadUtils.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, callback);

        return toFile;

      } catch (IOException e) {
      	e.printStackTrace();
        // Returns null after reporting, so onHandleIntent sends no DOWNLOADED for this request.
        sendErrorBroadcast(fromUri, e.getMessage(), intent);
      }
			finally {
				if (lock != null && lock.isHeld()) {
					lock.release();
				}
			}
    }
    return null;
  }

  private void sendCancelledBroadcast(String fromUri, Intent intent) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixlerel.dev145147.app653116.FileDownloader.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    if (intent != null) {
      broadcast.putExtras(intent.getExtras());
    }
    broadcast.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", fromUri);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void sendErrorBroadcast(String fromUri, String errorMsg, Intent intent) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixlerel.dev145147.app653116.FileDownloader.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    if (intent != null) {
      broadcast.putExtras(intent.getExtras());
    }
    broadcast.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.ixlerel.dev145147.app653116.extra.ERROR_MESSAGE", errorMsg);
    broadcastManager.sendBroadcast(broadcast);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here so it exists before any onStartCommand or onHandleIntent call uses it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Flags both the service and the active listener; the listener returns the flag from
    // onProgress.
    cancelled = true;
    if (callback != null) {
      callback.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A CANCEL has done its work in onStartCommand; it is no download request.
    if ("com.ixlerel.dev145147.app653116.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
    fromUri = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI");
    // A missing timestamp reads as 0, which turns off the ordering check for cancels.
    timestamp = intent.getLongExtra("com.ixlerel.dev145147.app653116.extra.TIMESTAMP", 0);

    String toPath = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.TO_PATH");
    String acceptHeader = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev145147.app653116.extra.UNACCEPTABLE_MIME_TYPES");

    // Existing files are overwritten unless the caller passes false.
    boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev145147.app653116.extra.OVERWRITE", true);

    if ((fromUri != null) && (toPath != null)) {
      File file = downloadFile(fromUri,
              toPath,
              acceptHeader,
              unacceptableMimeTypes,
              overwrite,
              intent);

      // Checked before the success branch so a cancelled download never reports DOWNLOADED.
      if (cancelled) {
        sendCancelledBroadcast(fromUri, intent);
        return;
      }

      // An error will have been reported if the file could not be downloaded,
      // In this case file will be null
      if (file != null) {
        String localPath = file.getAbsolutePath();
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev145147.app653116.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
          broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ixlerel.dev145147.app653116.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(broadcast);
      }
    } else {
      sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null) {
        if (action.equals("com.ixlerel.dev145147.app653116.FileDownloader.action.CANCEL")) {
          String forUri = intent.getStringExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI");
          long cancelTimestamp =
                  intent.getLongExtra("com.ixlerel.dev145147.app653116.extra.TIMESTAMP", 0);
          boolean newer = true;
          // If both the stored timestamp and the timestamp from the cancellation intent are
          // non-zero, the cancellation timestamp must not be less than the stored timestamp
          // in order for the cancellation intent to apply.
          if ((cancelTimestamp != 0) && (timestamp != 0)) {
            // Example: stored 1000, cancel 999 is ignored, cancel 1000 applies.
            newer = cancelTimestamp >= timestamp;
          }
          // A null URI cancels whatever is running, an empty one cancels nothing, any other must
          // match the current download's URI.
          if ((forUri == null) || ((forUri.length() > 0) && forUri.equals(fromUri) && newer)) {
            cancelled = true;
            if (callback != null) {
              callback.cancelled = true;
            }
            sendCancelledBroadcast(fromUri, intent);
            stopSelf();
          }
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  final class DownloadProgressListener implements DownloadUtils.ProgressListener {
    
  	/**
  	 * Set from the main thread while the worker thread reads it through onProgress.
  	 */
  	volatile boolean cancelled;
    private Intent intent;
    private String fromUri;
    private long totalBytes;

    DownloadProgressListener(String fromUri, Intent intent) {
      this.fromUri = fromUri;
      this.intent = intent;
    }

    
    @Override
    public final int getBufferSize() {
    	// Example: 100 MB total gives 5 MB; 10 MB gives 0.5 MB, so the 2,097,152-byte minimum
    	// applies; an unset total of 0 also gives the minimum.
    	return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024); // 5% of the total size or 2Mb as min.
    }

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}


		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
      	Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev145147.app653116.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy all extras from the service intent through to the broadcast intent
        if (intent != null) {
          broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.ixlerel.dev145147.app653116.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ixlerel.dev145147.app653116.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("com.ixlerel.dev145147.app653116.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(broadcast);
			}
	    // Once cancelled, no further PROGRESS is sent, and the flag is returned to the downloader.
	    return cancelled;
		}
	}

}
