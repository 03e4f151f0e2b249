/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each status change goes into the volatile status
 * field and, synchronously, into private SharedPreferences, so the static readStatus and is...
 * helpers can answer from any component without a service instance. A load stores its result in
 * the static currentPlaylist; a later expand reads it, replaces it with the built list and may
 * save it. Cancel intents are acted on in onStartCommand on the main thread, which sets the
 * cancelled flag and marks the shared loader and expander so the running handler sees them.
 */
package com.ixlerel.dev145147.app653116;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585752153_6814a73e16_PlaylistManager extends IntentService
{
    /**
     * Held in fields so that onStartCommand and onDestroy, on the main thread, can mark the worker
     * thread's current loader or expander cancelled; volatile makes the newest instance visible
     * there.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and never cleared, so once set, every later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status passed to setStatus; the broadcasts take their status
	 * extra from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance: a list loaded here lets a later expand,
	 * even in a new instance, start from it, and callers read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1585752153_6814a73e16_PlaylistManager()
	{
		super("Audioplayer_1585752153_6814a73e16_PlaylistManager");
	}
	
	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as no limit, so the
	 * file is read however old it is; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent( Context context
			                      , String filename
			                      )
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585752153_6814a73e16_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
		return intent;
	}
	
	/**
	 * Opens the file, compares its timestamp with the age limit and reads it only when fresh.
	 * Returns null when the loader was cancelled or failed (status left as the caller set it),
	 * when the data is stale (STALE), or on an I/O error (NOT_FOUND or ERROR_LOADING). On success
	 * it sets FRESH and hands the list to AudioService before returning.
	 */
	private Playlist loadPlaylist( final String filename
                                 , final long maxAgeMillis
	                             )
	{
		Playlist playlist = null;
		// Any IOException other than FileNotFoundException leaves this as ERROR_LOADING.
		PlaylistStatus errorState = PlaylistStatus.ERROR_LOADING;
    	// Stored in the field before opening so that a cancel arriving mid-load can mark it.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null)
    	{			                		
    		try
    		{
    			// Taken before open, so the age is measured from when this load started.
    			long now = System.currentTimeMillis();
    			loader.open(this, filename);
    			if (!loader.isCancelled() && !loader.hasFailed())
    			{
        			long deltaT = now - loader.timestamp;
    				// Fresh if no limit (<= 0) or 0 <= age <= limit. For example, with a limit of
    				// 86,400,000 and timestamp 1,000 ms before now, the age is 1,000 and the data
    				// counts as fresh. A timestamp later than now gives a negative age, which
    				// counts as stale.
    				boolean fresh = (maxAgeMillis <= 0L) || ((deltaT >= 0L) && (deltaT <= maxAgeMillis));	            				            				
    				if (fresh)
    				{
    					playlist = loader.read(this);
    					setStatus(PlaylistStatus.FRESH);
    					AudioService.onPlaylistLoaded(playlist);
    				}
    				else
    				{
    					setStatus(PlaylistStatus.STALE);
    				}	            					
    			}
    			return playlist;
    		}
    		catch (FileNotFoundException e)
    		{
    			errorState = PlaylistStatus.NOT_FOUND;
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    		}
    		// Reached only through a caught exception, since the try block always returns.
    		setStatus(errorState);
    	} 
    	
    	return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works from other
	 * components; a key that was never written yields UNKNOWN. The stored name must match a
	 * PlaylistStatus constant, since valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PERSISTED_STATUS))
        {
        	status = PlaylistStatus.valueOf(prefs.getString(PERSISTED_STATUS, PlaylistStatus.UNKNOWN.name()));
        }   
        return status;
	}
	
	public static String getPackagePrefix()
	{
		return MY_PACKAGE_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These three checks each read the persisted status once.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{		
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}	

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}		
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{		
		// While saving, the loader is writing rather than reading, so it is left unmarked and a
		// write in progress is not flagged cancelled.
		if (status != PlaylistStatus.SAVING)
		{
	        if (loader != null)
	        {
	        	if (loader.isRunning()	|| loader.isPending())
	        	{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        }				
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier request is still being handled. The cancel intent is still passed to super, which
	 * queues it; onHandleIntent does nothing for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    if (intent != null)
	    {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action))
	        {
	        	cancelled = true;
		        if (loader != null)
		        {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        
				if (expander != null)
					expander.cancel();
		        this.stopSelf();
	        }
	    }
	    
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
	    if (intent != null)
	    {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action))
	        {
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Without the extra the limit is one day (86,400,000 ms); createLoadIntent always
	        	// passes 0, meaning no limit.
	        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
	        	// A null or empty name skips loading and reports ERROR_LOADING.
	        	if ((filename != null) && !("".equals(filename)))
	        	{	        		
	        		playlist = loadPlaylist(filename, maxAgeMillis);
	        		// Cancellation wins over the result: even a playlist that was read is dropped,
	        		// and CANCELLED_LOADING is reported.
	        		if (cancelled || (loader != null && loader.isCancelled()))
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        			return;
	        		}
	        		else if ((expander != null) && expander.isCancelled())
	    			{
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        			return;			        			
	    			}

	        		if (playlist != null)
	        		{
        				Intent broadcast = new Intent();
						broadcast.setAction("com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so that receivers calling getCurrentPlaylist
                        // see the new list.
                        setCurrentPlaylist(playlist);
                        broadcastManager.sendBroadcast(broadcast.putExtra(EXTRA_FILENAME, filename)
                                            .putExtra(EXTRA_PLAYLIST_ID, playlist.id));
	        		}
	        		else
	        		{
	        			Intent broadcast = new Intent();
						broadcast.setAction("com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells why nothing was returned, for example STALE for
                        // data older than the limit or NOT_FOUND for a missing file; a loader that
                        // failed leaves it at LOADING.
                        broadcastManager.sendBroadcast(broadcast.putExtra(EXTRA_STATUS, status.name())
                                .putExtra(EXTRA_FILENAME, filename));
	        		}
	        	}
	        	else
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING); 
	        	// Expansion needs a list already in currentPlaylist; without one it reports
	        	// ERROR_EXPANDING with no id.
	        	Playlist original = currentPlaylist;
	        	if (original != null)
	        	{
	        		String id = original.id;
		        	// Each of the four ids must name a string array resource. They default to 0
		        	// when absent, and getStringArray throws Resources.NotFoundException for an id
		        	// it cannot find.
		        	int resIDFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int resIDTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int resIDDescs = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
		        	int resIDTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// A null filename passes the empty test, but savePlaylist then rejects it and
		        	// reports ERROR_SAVING.
		        	boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	Playlist playlist = null;
		        	if (cancelled)
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, id);
		        		return;
		        	}
		        	else if (original != null)
		        	{
		        		Resources res = getResources();
		        		if (res != null)
		        		{
		        			// The builder takes the original id and name, so the expanded list
		        			// keeps the same id. It is stored in the field so that a cancel can
		        			// reach it while tracks are added.
		        			expander = new Playlist.PlaylistBuilder(original.id, original.name);
			        		if (expander != null)
			        		{
			        			// The arrays are read, then shuffle, repeat, source and className
			        			// are copied from the original, so the expanded list keeps those
			        			// settings.
			        			String[] files = res.getStringArray(resIDFiles);
			        			String[] titles = res.getStringArray(resIDTitles);
	    	                    String[] descs = res.getStringArray(resIDDescs);
	    	                    String[] trackTypes = res.getStringArray(resIDTrackTypes);
	    	                    //
	    	                    // add entries to the target list
	    	                    //
	    	                    expander.shuffleMode = original.shuffleMode;
	    	                    expander.repeatMode = original.repeatMode;
	    	                    expander.source = original.source;
	    	                    expander.className = original.className;
	    	                    playlist = expander.addTracks(files, titles, descs, trackTypes).build();
			        		}		    	                    
		        		}
		        	}
		        	
	    			// A cancel during the build takes precedence over a built list.
	    			if ((expander != null) && expander.isCancelled())
	    			{
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, id);			        			
	    			}	        		
		        	else if (playlist != null)
		        	{
		        		setStatus(PlaylistStatus.EXPANDED);
		                // AudioService gets the expanded list, not the original one.
		                AudioService.onPlaylistExpanded(playlist);
	        			if (playlist != null)
	        			{
	        				Intent broadcast = new Intent();
	    					broadcast.setAction("com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        setCurrentPlaylist(playlist);
	    			        broadcastManager.sendBroadcast(broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id));	        				
	        			}
			        	// Saving runs inline on this worker thread after the expanded broadcast,
			        	// moving the status to SAVING and then to SAVED or ERROR_SAVING.
			        	if (saveAfter)
			        		savePlaylist(playlist, filename);
		        	}
		        	else
		        	{
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, id);
		        	}
	        	}
	        	else
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
	        	// Saves whatever currentPlaylist holds; a null list or filename ends in
	        	// ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(currentPlaylist, filename);		        	
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// cancellation is handled in onStartCommand
	        }
	    }
	}
	
	/**
	 * Writes the playlist through a loader built around it, reusing the loader field. The status
	 * stays SAVING during the write, which keeps onDestroy from marking the loader cancelled.
	 * Success broadcasts PLAYLIST_SAVED with the file name; a null list, a null or empty name, or
	 * an IOException sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist( Playlist playlist
                             , final String fileName
	                         )
	{
    	if ((playlist != null)
    		&& (fileName != null)
    		&& !("".equals(fileName))
    		)
    	{
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null)
	        {
            	try
            	{	    
            		loader.write(this, fileName);
            		setStatus(PlaylistStatus.SAVED);
            		broadcastPlaylistSaved(fileName);
            		return;
            	}
            	catch (IOException e)
            	{
            		e.printStackTrace();
            	}	 
	        }
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Every status change goes through here so that the field and the persisted copy stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
        saveStatus(PERSISTED_STATUS, newStatus);
	}
	
	private void saveStatus( String key
			               , PlaylistStatus status      )
	{
    	SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor edit = prefs.edit();
    		if (edit != null)
    		{		    			
    			edit.putString(key, status.name());
    			// commit writes synchronously, so readStatus sees the new status as soon as
    			// setStatus returns.
    			edit.commit();
    		} 
    	}
	}
	
	/**
	 * Carries the current status name; the filename and playlist id extras are added only when
	 * given, so receivers must expect either to be missing.
	 */
	private void broadcastError( String filename
			                   , String playlistId  )
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);		    			        
        broadcastManager.sendBroadcast(broadcast);
	}	
	
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);		        	
        broadcastManager.sendBroadcast(broadcast);
	}
		
	/**
	 * Actions routed by onHandleIntent; ACTION_CANCEL is also acted on early in onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.action.CANCEL";
	/**
	 * Extra keys shared by request and result intents; EXTRA_FILENAME appears in both.
	 */
	public static final String EXTRA_FILENAME = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MSECS = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCS_RES_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	//
	private static final String MY_PACKAGE_PREFIX = "com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager.";
	/**
	 * Preferences file and key under which setStatus persists the status name.
	 */
	private static final String MY_PREFS_NAME = "com.ixlerel.dev145147.app653116.Audioplayer_1585752153_6814a73e16.PlaylistManager";	
	private static final String PERSISTED_STATUS = "STATUS";
}
