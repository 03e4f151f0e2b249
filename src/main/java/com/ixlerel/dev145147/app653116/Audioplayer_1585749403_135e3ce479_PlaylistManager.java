/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static query methods can read progress
 * from any ContextWrapper without a service instance. A load reads a file through PlaylistLoader
 * and fills the static loadedPlaylist. An expand needs that playlist to be present, rebuilds it
 * with tracks from string-array resources through PlaylistBuilder, and may then save it. A cancel
 * intent is acted on in onStartCommand on the main thread, which flags the running loader and
 * builder before stopping the service.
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

import com.ixlerel.dev145147.app653116.Playlist.PlaylistBuilder;
import com.ixlerel.dev145147.app653116.Playlist.PlaylistLoader;
import com.ixlerel.dev145147.app653116.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585749403_135e3ce479_PlaylistManager extends IntentService
{
    public static String prefix()
    {
    	 return "com.ixlerel.dev145147.app653116.Audioplayer_1585749403_135e3ce479.PlaylistManager.";
    }

    static class Constants
    {
    	static final String PREFERENCES_NAME = "com.ixlerel.dev145147.app653116.Audioplayer_1585749403_135e3ce479.PlaylistManager";
    	
    	static final String ACTION_LOAD = prefix() + "action.LOAD";
    	static final String ACTION_EXPAND = prefix() + "action.EXPAND";
    	static final String ACTION_SAVE = prefix() + "action.SAVE";
    	static final String ACTION_CANCEL = prefix() + "action.CANCEL";
    	
    	static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILES_RES_ID";
    	static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.TITLES_RES_ID";
    	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    	static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.PLAYLIST_ID";  	
    	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.MAX_AGE_MILLISECS";
    	static final String EXTRA_FILENAME = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.FILENAME";
    	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    	static final String EXTRA_STATUS = "com.ixlerel.dev145147.app653116.PlaylistManager.extra.STATUS";
    	
    	/**
    	 * Applies to load intents that lack the max-age extra; loadIntent passes 0 instead, which
    	 * turns the age check off.
    	 */
    	static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    	static final int DEFAULT_RES_ID = 0;
    	static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;
    	
    	static final String ACTION_PLAYLIST_LOADED = prefix() + "broadcast.PLAYLIST_LOADED";
    	static final String ACTION_PLAYLIST_SAVED = prefix() + "broadcast.PLAYLIST_SAVED";
    	static final String ACTION_PLAYLIST_EXPANDED = prefix() + "broadcast.PLAYLIST_EXPANDED";
    	static final String ACTION_PLAYLIST_NOT_LOADED = prefix() + "broadcast.PLAYLIST_NOT_LOADED";
    	static final String ACTION_ERROR = prefix() + "broadcast.ERROR";
    }
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns UNKNOWN when no status has been stored yet; if the stored text is not a
	 * PlaylistStatus constant name, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status; 
	}
	
	/**
	 * Updates the field first and then the preferences, so the instance check in onDestroy and the
	 * static readers agree; status changes go through here rather than through the field alone.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus("STATUS", status);
	}
	
	private void putStatus(final String key, final PlaylistStatus status)
	{	
		SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit(); // MUST explicitly commit the edit
			}
		}
	}
	
	/**
	 * Also true while EXPANDING, so callers treat an expand as part of loading.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Created on the worker thread but cancelled from the main thread in onStartCommand and
	 * onDestroy, hence volatile; savePlaylist replaces loader with a writer.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;
	
	/**
	 * A max age of 0 skips the staleness test in loadPlaylist, so a file of any age is read.
	 */
	static Intent loadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(Constants.ACTION_LOAD, null, context, Audioplayer_1585749403_135e3ce479_PlaylistManager.class);
		intent.putExtra(Constants.EXTRA_FILENAME, filename);
	    intent.putExtra(Constants.EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
	    return intent;
	}
	
	/**
	 * Static, so it outlives a single service instance; it stays null until a load or expand
	 * succeeds or setLoadedPlaylist is called.
	 */
	private static Playlist loadedPlaylist;
	
	static Playlist getLoadedPlaylist()
	{
	    return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(final Playlist playlist)
	{
	    loadedPlaylist = playlist;
	}
	
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
    	Playlist playlist = null;
    	loader = new PlaylistLoader();
		if (loader != null)
		{
	    	try
			{
	    		// Taken before the file is opened, so the age is measured from the moment of the
	    		// request.
	    		long now = System.currentTimeMillis();
	    		loader.open(this, filename);
	    		// A cancelled or failed open leaves the status at LOADING and returns null;
	    		// onHandleIntent then reports either a cancel or a not-loaded broadcast.
	    		if (loader.isCancelled() || loader.hasFailed()) // cancelled or failed
	    		{
	    			;
	    		}
	    		else	
	    		{
	    			long playlistAge = now - loader.timestamp;
	    			// Example: with the one-day default of 86,400,000 ms and a timestamp
	    			// 90,000,000 ms before now, the age exceeds the limit and the status becomes
	    			// STALE without reading. A timestamp in the future gives a negative age, which
	    			// is also stale. A max age of 0 skips this test entirely.
	    			if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) // an age of maxAgeMillis is ok
	    			{
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    			else
	    			{
	    				// The file is read only after the age is accepted; AudioService is
	    				// notified here, before onHandleIntent sends the broadcast.
	    				playlist = loader.read(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				AudioService.onPlaylistLoaded(playlist);	
	    			}
	    		}
			}
	    	catch (FileNotFoundException e)
	    	{
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
	    	catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
    
    public Audioplayer_1585749403_135e3ce479_PlaylistManager()
    {
        super(Audioplayer_1585749403_135e3ce479_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// a save in progress is not interrupted
    	if (status != PlaylistStatus.SAVING)
 		{
    		// The loader is stopped by setting its state directly; a loader still writing during
    		// SAVING is left to finish.
    		if (loader != null && (loader.isPending() || loader.isRunning()))
    		{
    			loader.state = LoaderState.CANCELLED;
    		}
 		}
    	
    	// Unlike the loader, the builder is cancelled whatever the status is.
    	if (builder != null && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}
    	super.onDestroy();
    }
    
    /**
     * Set only on the main thread by a cancel intent and read by the worker; nothing resets it, so
     * it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy, so a cancel
            // takes effect here instead of waiting its turn in the queue.
            if (Constants.ACTION_CANCEL.equals(action))
            {
            	cancelled = true;
            	
            	if (loader != null)
        		{
        			loader.state = LoaderState.CANCELLED;
        		}
            	
            	if (builder != null)
    			{
    				builder.cancel();
    			}
            	
            	stopSelf();  // stop even before the onHandleIntent(Intent)
            } 
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

   @Override
   protected void onHandleIntent(final Intent intent)
   {
	   if (intent != null)
	   {
		   final String action = intent.getAction();
           if (Constants.ACTION_LOAD.equals(action))
           {
        	   // LOADING is recorded before the filename is checked, so a missing filename moves
        	   // the status from LOADING to ERROR_LOADING.
        	   setStatus(PlaylistStatus.LOADING);
           
        	   final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
        	   final long maxAgeMillis = intent.getLongExtra(Constants.EXTRA_MAX_AGE_MILLISECS, Constants.DEFAULT_MAX_AGE_MILLISECS);	     		
        	   
        	   if (filename == null || "".equals(filename))
        	   {
        		   setStatus(PlaylistStatus.ERROR_LOADING);
        		   broadcastError(filename, null);
        		   return;
        	   }
        	  
        	   Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        	   
        	   // This check runs after loadPlaylist, so a cancel wins even when a playlist was
        	   // already read; that playlist is then not broadcast.
        	   if (cancelled || (loader != null && loader.isCancelled())  || (builder != null && builder.isCancelled()))
        	   {
        		   setStatus(PlaylistStatus.CANCELLED_LOADING);
        		   broadcastError(filename, null);
        	   	   return;
        	   }
        	   
        	   if (playlist != null)
        	   {
        		   broadcastPlaylistLoadedAction(filename, playlist);
        	   }
        	   else
        	   {
        		   // Covers stale, not-found, read-error and failed-open cases; the status extra
        		   // carried by the broadcast tells them apart.
        		   broadcastPlaylistNotLoadedAction(filename);
        	   }
           }
           else if (Constants.ACTION_EXPAND.equals(action))
           {
        	   setStatus(PlaylistStatus.EXPANDING);
        	   
        	   // Taken as a local snapshot, so a later change to the static field does not affect
        	   // this expand.
        	   Playlist playlist = loadedPlaylist;
        	   if (playlist == null)
        	   {
        		   setStatus(PlaylistStatus.ERROR_EXPANDING);
        		   broadcastError(null, null);
        		   return;
        	   }
        	   String loadedPlaylistId = playlist.id;

        	   // All four IDs are needed; the default 0 is not a valid resource ID, and
        	   // getStringArray throws Resources.NotFoundException for it.
        	   final int filesResId = intent.getIntExtra(Constants.EXTRA_FILES_RES_ID, Constants.DEFAULT_RES_ID);
        	   final int titlesResId = intent.getIntExtra(Constants.EXTRA_TITLES_RES_ID, Constants.DEFAULT_RES_ID);
        	   final int descriptionsResId = intent.getIntExtra(Constants.EXTRA_DESCRIPTIONS_RES_ID, Constants.DEFAULT_RES_ID);
        	   final int trackTypesResId = intent.getIntExtra(Constants.EXTRA_TRACK_TYPES_RES_ID, Constants.DEFAULT_RES_ID);
        	   
        	   final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
        	   // Example: with a null filename and the save extra set to true, this is true, and
        	   // savePlaylist then rejects the null name with ERROR_SAVING.
        	   boolean saveAfterExpanding = !"".equals(filename)  && intent.getBooleanExtra(Constants.EXTRA_SAVE_AFTER_EXPANDING, Constants.DEFAULT_SAVE_AFTER_EXPANDING);
        	          	   
        	   Playlist expandedPlaylist = null;
        	   if (cancelled)
         	   {
        		   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		   broadcastError(null, playlist.id);
         		   return;
         	   }
        	   else if (playlist != null)
        	   {
                    Resources res = getResources();
     				if (res != null)
     				{
     					// The builder reuses the loaded playlist's id, name and settings, so the
     					// expanded playlist keeps the same id and only its tracks change.
     					builder = new PlaylistBuilder(playlist.id, playlist.name);
     					if (builder != null)
     					{
    	     				String[] files = res.getStringArray(filesResId);
    	     				String[] titles = res.getStringArray(titlesResId);
    	     				String[] descriptions = res.getStringArray(descriptionsResId);
    	     				String[] trackTypes = res.getStringArray(trackTypesResId);
    	     				
    	     				builder.source = playlist.source;
    	     				builder.shuffleMode = playlist.shuffleMode;
    	     				builder.repeatMode = playlist.repeatMode;
    	     				builder.className = playlist.className;
    	     				
    	     				expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
     					}
     				}
        	   }  
        	   
        	   // The builder may have been cancelled from the main thread while addTracks or build
        	   // ran.
        	   if (builder != null && builder.isCancelled())
        	   {
        		   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		   broadcastError(null, loadedPlaylistId);
        	   	   return;
        	   }
        	   
        	   if (expandedPlaylist != null )
        	   {
        		   setStatus(PlaylistStatus.EXPANDED);
        		   // AudioService gets the expanded playlist, which the broadcast below also
        		   // makes the loadedPlaylist.
        		   AudioService.onPlaylistExpanded(expandedPlaylist);
        		   
        		   broadcastExpandedPlaylistLoadedAction(expandedPlaylist);
        	   
	        	   // Saving changes the status from EXPANDED to SAVING, then to SAVED or
	        	   // ERROR_SAVING, and sends a second broadcast after the expanded one.
	        	   if (saveAfterExpanding)
	        	   {
	        		   savePlaylist(expandedPlaylist, filename);
	        	   }
        	   }
        	   else
        	   {
        		   setStatus(PlaylistStatus.ERROR_EXPANDING);
        		   broadcastError(null, loadedPlaylistId);
        	   }
           }
           else if (Constants.ACTION_SAVE.equals(action))
           {
        	   // Saves whatever loadedPlaylist holds at this moment; if it is null, savePlaylist
        	   // reports ERROR_SAVING.
        	   setStatus(PlaylistStatus.SAVING);
        	   final Playlist playlist = loadedPlaylist;
        	   final String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
        	   savePlaylist(playlist, filename);
           }
           else if (Constants.ACTION_CANCEL.equals(action))
           {    
            	// handled in onStartCommand
           }
        }
   }
   
   /**
    * loadedPlaylist is replaced before the broadcast goes out, so a receiver that calls
    * getLoadedPlaylist gets the expanded playlist.
    */
   private void broadcastExpandedPlaylistLoadedAction(final Playlist expandedPlaylist)
   {
	    if (expandedPlaylist != null)
	    {
			Intent intent = new Intent();
			intent.setAction(Constants.ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			loadedPlaylist = expandedPlaylist;
			intent.putExtra(Constants.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		  	broadcaster.sendBroadcast(intent);
	   }
   }

   private void broadcastPlaylistLoadedAction(final String filename, final Playlist playlist)
   {
	    if (playlist != null)
	    {
			Intent intent = new Intent();
			intent.setAction(Constants.ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set before sending for the same reason, so receivers find the new playlist already
			// in place.
			loadedPlaylist = playlist;
			intent.putExtra(Constants.EXTRA_FILENAME, filename);
			intent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlist.id);
		  	broadcaster.sendBroadcast(intent);
	   }
   }
   
   private void broadcastPlaylistNotLoadedAction(final String filename)
   {
		Intent intent = new Intent();
		intent.setAction(Constants.ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers see why nothing was loaded, for example STALE or
		// NOT_FOUND.
		intent.putExtra(Constants.EXTRA_STATUS, status.name());
		intent.putExtra(Constants.EXTRA_FILENAME, filename);
	  	broadcaster.sendBroadcast(intent);
   }
   
   private void savePlaylist(final Playlist playlist, final String filename)
   {
	   // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
	   // any file.
	   if (playlist == null || filename == null || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    	    broadcastError(filename, null);
    	    return;
    	}
    	
	    setStatus(PlaylistStatus.SAVING);
		// Because the status is SAVING, onDestroy leaves this writer running.
		loader = new PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.write(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
		}
   }
   
   /**
    * The status extra is always present; the filename and playlist id extras are added only when
    * they are non-null, so receivers must allow for them to be missing.
    */
   private void broadcastError(final String filename, final String playlistId)
   {
	    Intent intent = new Intent();
		intent.setAction(Constants.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Constants.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(Constants.EXTRA_FILENAME, filename);		
		}
		if (playlistId != null)
		{
			intent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlistId); 
		}
	  	broadcaster.sendBroadcast(intent);
   }
   
   private void broadcastSaved(final String filename)
   {
	    Intent intent = new Intent();
		intent.setAction(Constants.ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Constants.EXTRA_FILENAME, filename);
	  	broadcaster.sendBroadcast(intent);
   }
}
