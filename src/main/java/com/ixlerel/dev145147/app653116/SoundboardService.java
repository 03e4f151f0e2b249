/*
 * A soundboard form of AudioService that plays on the ring stream, takes transient audio focus and
 * pauses when audio becomes noisy. Commands arrive as intents in onStartCommand, which dispatches
 * on the action string to the inherited play, pause, skip, stop, rewind and URL handlers. The
 * noisy receiver feeds a PAUSE intent back through that same path. requestFocus and restoreFocus
 * track focus in the shared focusState field, using an AudioFocusRequest from API 26 and
 * stream-based calls below it. The position, URL and playback callbacks are left empty.
 */
package com.ixlerel.dev145147.app653116;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{

    /**
     * Built once by getAudioFocusRequest and reused, so abandoning focus passes the same request
     * that was used to gain it.
     */
    protected AudioFocusRequest focusRequest = null;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Pause playback.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Never sent: it is handed straight to this service's onStartCommand, which routes
                // the PAUSE action to pause(true).
                Intent i = new Intent("com.ixlerel.dev145147.app653116.soundboard.action.PAUSE", null, context, AudioService.class);
                i.putExtra("com.ixlerel.dev145147.app653116.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(i, 0, 0);
            }
        }
    };

    @Override
    final void play( final Intent i ) {
        // if already playing - restart from the beginning
        if ( playbackState == PlaybackState.Playing ) {
            if ( controller != null && controller.supports( PlaybackController.MediaCommand.SEEK_TO ) ) {
                controller.seek( 0 );
            }
        }
        super.play( i );
    }

	@Override
	protected final void onPositionChanged( final String url, final long position ) { }

	@Override
	final int getServiceType() { return 1; }
	
	@Override
    final int getStreamType() {
		// Playback volume follows the ringer stream rather than the media stream.
		return AudioManager.STREAM_RING;
	}

	@Override
	protected final void onUrlChanged( final String url ) { }

	@Override
	public final String getPlayAction() { return "com.ixlerel.dev145147.app653116.soundboard.action.PLAY"; }
	
	@Override
	public final String getPauseAction() { return "com.ixlerel.dev145147.app653116.soundboard.action.PAUSE"; }
	
	@Override
	public final String getStopAction() { return "com.ixlerel.dev145147.app653116.soundboard.action.STOP"; }
	
	@Override
	public final String getSkipAction() { return "com.ixlerel.dev145147.app653116.soundboard.action.SKIP"; }

	@Override
	public final String getRewindAction() { return "com.ixlerel.dev145147.app653116.soundboard.action.REWIND"; }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            // Asks for short-term focus that may duck others, accepts a delayed grant, and with
            // setWillPauseWhenDucked(true) the listener is told of ducking instead of the system
            // lowering volume itself.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }

        return focusRequest;
    }

	@Override
	final void restoreFocus() {
        // focusState drops to NoFocus only when abandoning succeeds; a failed or skipped abandon
        // leaves it Focused.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if( focusState == FocusState.Focused ) {
                if (focusListener != null && focusListener.abandonAudioFocus(getAudioFocusRequest())) {
                    focusState = FocusState.NoFocus;
                }
            }
        } else if( focusState == FocusState.Focused ) {
            if ( focusListener != null && focusListener.abandonFocus() ) {
                focusState = FocusState.NoFocus;
            }
        }
	}
	
	@Override
    public IBinder onBind( Intent intent ) {
		return new ServiceBinder<>( this );
	}

    @Override
    public void onCreate() {
        super.onCreate();

        // auto-pause when headset is un-plugged
        try {
            // Registered on the application context; any failure is swallowed, so the service
            // still starts.
            getApplicationContext().registerReceiver( noisyReceiver,new IntentFilter( AudioManager.ACTION_AUDIO_BECOMING_NOISY ) );
        } catch( Exception ignored ) { }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Failures are swallowed, for example when the receiver was never registered.
            getApplicationContext().unregisterReceiver( noisyReceiver );
        } catch( Exception ignored ) { }
    }

    @Override
    public void onPrepared( MediaPlayer mp ) {

        // Once the player is prepared, the state becomes Playing and the notification shows the
        // title followed by the localized playing label in parentheses.
        setPlaybackState( PlaybackState.Playing );

        setNotificationText( getTitle() + " (" + getString( R.string.audio_notification_playing ) + ")" );

        updateNotification();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// A null intent, such as on a restart without one, is ignored.
		if ( intent != null ) {
			final String action = intent.getAction();

			if ( "com.ixlerel.dev145147.app653116.soundboard.action.PLAY".equals( action ) ) {
                play( intent );
			} else if ( "com.ixlerel.dev145147.app653116.soundboard.action.PAUSE".equals( action ) ) {
                pause( true );
			} else if ( "com.ixlerel.dev145147.app653116.soundboard.action.SKIP".equals( action ) ) {
                skip();
			} else if ( "com.ixlerel.dev145147.app653116.soundboard.action.STOP".equals( action ) ) {
                stop();
			} else if ( "com.ixlerel.dev145147.app653116.soundboard.action.REWIND".equals(action) ) {
                rewind();
			} else if ( "com.ixlerel.dev145147.app653116.soundboard.action.URL".equals( action ) ) {
                playUrl( intent );
			} else if ( "com.ixlerel.dev145147.app653116.soundboard.action.PAUSE_IF_PLAYING".equals( action ) ) {
                pauseIfPlaying();
			} else if ( "com.ixlerel.dev145147.app653116.soundboard.action.PLAY_IF_PAUSED".equals( action ) ) {
				playIfPaused( intent );
			}
		}
		// Tells the system not to recreate the service after killing it unless new intents are
		// pending.
		return START_NOT_STICKY;
	}

	@Override
	protected final void onPlaybackStopped() { }

	@Override
	protected final void onPlaybackPaused() { }

	@Override
	protected final void onPlaybackCompleted() { }

	@Override
	protected final void onBufferingEnded() { }

	// ===========================================================
    // audio-focus helper methods
	// ===========================================================

    @Override
    final void requestFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Requests only when not already Focused; on success focusState becomes Focused, and
            // restoreFocus later abandons it.
            if( focusState != FocusState.Focused ) {
                if (focusListener != null && focusListener.requestAudioFocus(getAudioFocusRequest())) {
                    focusState = FocusState.Focused;
                }
            }
        } else if( focusState != FocusState.Focused ) {
            // Before API 26, focus is requested for STREAM_MUSIC through the listener.
            if( focusListener != null && focusListener.requestFocus( AudioManager.STREAM_MUSIC ) ) {
                focusState = FocusState.Focused;
            }
        }
	}

}
