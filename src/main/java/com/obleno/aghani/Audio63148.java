/*
 * A list screen that shows one bundled audio playlist and controls a separate player service and a
 * download-cache service. onStart binds both services and registers three receivers, and onStop
 * saves the playlist, unbinds and unregisters. In between, the receivers feed service and
 * playlist-manager broadcasts back into the seek bar, buttons and title. The playlist is either
 * built at once from resource arrays or loaded and expanded in the background by
 * Audio63148_PlaylistManager, which hands results back through a static current playlist. Repeat
 * and shuffle modes live in shared preferences and are applied to both the activity's playlist and
 * the service, and a per-row context menu offers ringtone, share and track-info actions.
 */
package com.obleno.aghani;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio63148 extends SherlockListActivity implements View.OnClickListener {
	//Music Player
	boolean cacheServiceBound;
    /**
     * Package-visible so the receivers can reset it; onStop nulls it, and updateSeekBar looks it
     * up again on every call.
     */
    SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime; the receivers check it for null before they touch its
     * visibility.
     */
    TextView timeCurrentView;
    private TextView timeTotalView;

    private ImageView backgroundImage;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One toast, created on first use by showStatus, that is reused for every status message.
     */
    private Toast statusToast = null;
    
    /**
     * Non-null exactly while registered, which stops onStart from registering it a second time.
     */
    private Audio63148$AudioServiceReceiver audioServiceReceiver;

    private ServiceConnection playerConnection = new SecondaryAudioServiceConnection(this);

    /**
     * Started when playback pauses and stopped on preparing, playing and stopping, so the elapsed
     * time flashes only while paused.
     */
    ProgressUpdater2 currentTimeBlinker = new ProgressUpdater2(new SecondaryVisibilityBlinker(this));
    
  //Track Info
    private CacheStateUpdateTask cacheRefreshTask;
    
    private static boolean isFirstStart = true;
    
    private static UpNavigationChecker upNavigationChecker = new UpNavigationChecker();

    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean configRetained;

    /**
     * When true, the next updateListAdapter call that has both a playlist and a service may
     * auto-play track 0, then clears it.
     */
    boolean needsInitialSelection;
    
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, written to and read back from the saved instance
     * state.
     */
    int trackInfoScrollY;

    /**
     * True while the track-info dialog is up; saved with the instance state so that a recreated
     * screen knows it was open.
     */
    boolean showingTrackInfo;

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details dialog 3 fetches. It is saved with the instance state, and its presence
     * makes onCreate load the playlist with an age limit of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running track-info fetch, cancelled in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * List scroll state from the saved bundle, applied once in onResume and then dropped.
     */
    private Parcelable listState;
    
    private ServiceConnection cacheServiceConnection = new SecondaryCacheServiceConnection(this);

    /**
     * Null until the cache connection supplies it. Cache actions then fall back to sending intents
     * to AudioCacheService.
     */
    AudioCacheService audioCacheService;
    
    /**
     * Set by the player connection; onStop unbinds when this or serviceBindRequested is true.
     */
    boolean serviceConnected = false;
    
    /**
     * Set as soon as bindService is called for the player, before any connection is reported. It
     * keeps onStart from binding twice and lets onStop unbind a bind that is still pending.
     */
    private boolean serviceBindRequested = false;

  //Ringtone
    private Audio63148$SetRingtoneReceiver setRingtoneReceiver;
    
    private Audio63148$PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Null until it has been built or loaded; with an expandable playlist it stays null until the
     * manager's first reply.
     */
    Playlist playlist;
    
    PlaylistLoadTask loadingTask;
    /**
     * Added to list positions to form playlist indices; nothing in this class assigns it, so it
     * stays 0 and positions equal indices.
     */
    private int listOffset;
    /**
     * Chooses between loading through the playlist manager and building directly, and decides
     * whether onStop and onRestart touch the manager.
     */
    private boolean playlistIsExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * shows the spinner once the item is created.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;

    /**
     * Nulled by playTrackAt and onStop. updateSeekBar treats null as a sign that the title must be
     * fetched again from the service.
     */
    private TextView trackTitleView;

    /**
     * Null until the player connection supplies it and again after onDestroy. Most player actions
     * are skipped while it is null.
     */
    AudioService audioService;

    /**
     * Last title passed to setTrackTitle, kept even when no view exists. It is saved with the
     * instance state and compared with the no-track text by the receiver.
     */
    String statusText;
    
  //Share Intent
    private boolean shareActionEnabled = true;
    
  //ActionBarSherlock
    int themeId = -1;
    
  //Podcast
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    boolean showTimeOnNextBlink = false;
    
    /**
     * Gate the ringtone, notification, alarm and share context-menu entries and their handlers;
     * all four stay true in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

	/**
	 * Used from onPrepareDialog to report track-info failures in a separate message instead of
	 * inside the dialog callback.
	 */
	private final Handler handler = new Handler();
    
    /**
     * Posted one second ahead by updateSeekBar whenever the service is playing.
     */
    Runnable progressRunnable = new SecondaryProgressUpdater(this);
    
    /**
     * Display rotation captured in onCreate; -1 means no display was available.
     */
    private int screenRotation = -1;
	
	/**
	 * Builds "Title (Album, Artist, Year)", leaving out empty parts and their commas, and appends
	 * the URI when the item allows link sharing. For example, the title "Song" with no album, the
	 * artist "Band" and the year "1999" gives "Song (Band, 1999)". The result is wrapped in the
	 * listening_to string.
	 */
	private String formatTrackTitle(AudioItem item) {
		String result = (item != null ? item.getTitle() : "");
		if (result != null && result.length() > 0) {
			String album = item.getAlbum();
			String artist = item.getArtist();
			String year = item.getYear();
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			if (hasAlbum || hasArtist || hasYear) {
				result += " (";
				if (hasAlbum) {
					result = result + album;
					if (hasArtist) {
						result = result + ", " + artist;
					}
					if (hasYear) {
						result = result + ", " + year;
					}
				} else if (hasArtist) {
					result = result + artist;
					if (hasYear) {
						result = result + ", " + year;
					}
				} else if (hasYear) {
					result = result + year;
				}
				result += ")";
			}
			if (item.isLinkShareable()) {
				if (result.length() > 0) {
					result += " ";
				}
				result += item.getUri();
			}
		} else {
			// Without a title the URI is used on its own, and the shareable check does not apply.
			// A null item gives "", which is still wrapped in listening_to.
			String path = (item != null ? item.getUri() : "");
			if (path != null && path.length() > 0) {
				result = item.getUri();
			} else {
				result = "";
			}
		}
		return getString(R.string.listening_to, result);
	}

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for the ringtone type only, that the device
     * has telephony. Each failed check shows a long toast. If all pass, the item, the playlist
     * folder and the type are handed to SetRingtoneService.
     */
    private void setAsRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        if (playlist != null) {
	        	AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
	        	if (item != null) {
	        		if (item.getTrackType().isLiveStream()) {
						// ringtoneTypeName throws for any type other than ringtone, notification
						// or alarm, and only those three are passed from onContextItemSelected.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
        			} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
        				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        		} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.obleno.aghani.SetRingtoneService.AUDIO_ITEM", item);
						String cacheFolder = playlist.getFolder();
						intent.putExtra("com.obleno.aghani.SetRingtoneService.AUDIO_FOLDER", cacheFolder);
						intent.putExtra("com.obleno.aghani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
	        		}
	        	} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
	        } else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing ageLimit as the maximum
     * age in milliseconds. The reply comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ageLimit) {
		Intent intent = new Intent("com.obleno.aghani.Audio63148.PlaylistManager.action.LOAD", null,
				this, Audio63148_PlaylistManager.class);
		intent.putExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME", "Audio63148_playlist.json");
		intent.putExtra("com.obleno.aghani.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
		startService(intent);
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the playlist into the existing
     * one. It then restores the scroll position that saveListPosition stored in this activity's
     * private preferences. Nothing happens when list is null.
     */
    void updateListAdapter(ListView list) {
	    if (list != null) {
	        if (this.getListAdapter() == null) {
	            this.setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63148));
	        } else {
			    // Assumes that the only adapter ever set is the PlaylistAdapter created above.
			    PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
	        }
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// With nothing saved, the list scrolls to row 0 at offset 0.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(index, top);
			}
			// Auto-plays track 0 at most once per needsInitialSelection: when the service has
			// played nothing yet, or when it is stopped and holds a different playlist.
			if (needsInitialSelection && (playlist != null) && (audioService != null)) {
		        boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isStopped() && (!isThisPlaylist))) {
					this.playTrackAt(0);
				}
				// Cleared whether or not a track was started, so only the first qualifying adapter
				// update can auto-play.
				needsInitialSelection = false;
			}
	    }
	  }

    // Hands the new playlist to the service, keeping the service's current track selected in it
    void syncServicePlaylist(Playlist newPlaylist) {
	    if (audioService != null && newPlaylist != null) {
		    Playlist audioPlaylist = audioService.getPlaylist();
		    if (audioPlaylist != null) {
			    Playlist.syncState();
			    // Only a service playlist that differs from the activity's playlist needs
			    // reconciling. If it is also a different playlist from newPlaylist, the method
			    // returns without handing newPlaylist over.
			    if (!audioPlaylist.isEqualTo(playlist)) {
				    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
					    return;
				    }
				    // The service's index is trusted only when it still points at the item the
				    // service is playing. Otherwise the item is looked up in newPlaylist first by
				    // identity and then by URI. For example, a service index of 3 while the
				    // playing item sits at 5 in the new list gives 5.
				    int trackIndex = audioPlaylist.getCurrentIndex();
				    if ((trackIndex == -1) || (!AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
					    AudioItem activeItem = audioService.getCurrentItem();
					    trackIndex = (activeItem != null ? newPlaylist.indexOf(activeItem) : -1);
					    if (trackIndex == -1 && activeItem != null) {
						    trackIndex = newPlaylist.indexOfUri(activeItem.getUri());
					    }
				    }
				    // An index of -1 or out of range leaves newPlaylist's own current index as it
				    // was.
				    if (newPlaylist.isValidIndex(trackIndex)) {
					    newPlaylist.setCurrentIndex(trackIndex);
				    }
			    }
			    // Copies the service's state, so the new playlist reports the same state as the
			    // player.
			    newPlaylist.setPlayerState(audioService.getState());
		    }
		    // Also reached when the service had no playlist, which gives it this one.
		    audioService.setPlaylist(newPlaylist);
		    audioService.refreshPlaylist();
	    }
    }

    /**
     * Starts a cache-state refresh in the background, cancelling one still running.
     */
    void refreshCacheState() {
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheStateUpdateTask();
        cacheRefreshTask.activity = this;
        cacheRefreshTask.execute();
    }

    /**
     * False when the cache service is unbound or the URI is null or empty; otherwise true only if
     * the cache service's file path for the URI exists on disk.
     */
    boolean isCached(String uri) {
	    return audioCacheService != null && uri != null && uri.length() > 0
			    && new File(audioCacheService.getFilePath(uri)).exists();
    }

    void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			// SHUFFLE shows the on icon; every other order shows the off icon.
			switch (playOrder) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

    /**
     * Applies the order to the activity's playlist, shuffling it for SHUFFLE, and then to the
     * service's playlist. It redraws the indicator, stores the mode under PLAYLIST_MODE for
     * getShuffleMode, and shows a toast only for a non-empty message.
     */
    private void setShuffleMode(PlayOrder newMode, String statusMessage) {
		if (playlist != null) {
			playlist.setPlayOrder(newMode);
			if (newMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioPlaylist != null) {
			audioPlaylist.setPlayOrder(newMode);
			if (newMode == PlayOrder.SHUFFLE) {
				// The service's copy is reshuffled only when its order differs from the activity's
				// freshly shuffled order, or when the activity has no playlist. This keeps the two
				// orders alike when they already match.
				boolean reshuffle = (playlist != null ? (!audioPlaylist.hasSameOrder(playlist)) : true);
				if (reshuffle) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences prefs = getSharedPreferences("com.obleno.aghani.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes synchronously, so a getShuffleMode call straight afterwards reads
				// the new value.
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showStatus(statusMessage);
		}
    }

    void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

    /**
     * Sets the mode on the service itself rather than on its playlist, then on the activity's
     * playlist. It redraws the indicator and stores the mode under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode newMode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}
		updateRepeatIndicator(newMode);
		SharedPreferences prefs = getSharedPreferences("com.obleno.aghani.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showStatus(statusMessage);
		}
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showStatus(String text) {
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
    }

    void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when the caller says playing and the service also holds this
		// playlist; in every other case play is shown. Exactly one of the two buttons ends up
		// visible.
		isPlaying = (isPlaying && isPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Marks the index in the playlist, hands the playlist to the service with auto-resume off and
     * starts the service's play action at that index. Nothing plays while audioService is null.
     */
    void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// Requires a list adapter, since getListAdapter() returning null would throw here. The
		// item is read from the adapter, not from the playlist.
		AudioItem selection = (AudioItem) getListAdapter().getItem(position);
		if (selection != null) {
			if (audioService != null) { 
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.obleno.aghani.extra.TRACK_INDEX", position);
				startService(intent);
				// Forces the next updateSeekBar to fetch the new title from the service.
				trackTitleView = null;
				// Binds only when no connection has been reported; the flag lets onStop unbind
				// even if the connection never arrives.
				if (!serviceConnected) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Already connected, so the seek bar is refreshed at once.
					updateSeekBar();
				}
			}
		}
    }

    private void setTotalTime(String totalTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

    @SuppressWarnings("hiding")
	private String ringtoneTypeName(int type) {
    	String result = "";
    	switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return result;
    }

    void setCurrentTime(String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
    }

    /**
     * statusText is recorded even when the view cannot be found, so saved state and the receivers
     * still see the latest title.
     */
    final void setTrackTitle(String newTitle) {
	    statusText = newTitle;
		if (trackTitleView == null) {
		    trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

    /**
     * Builds an empty playlist shell with the fixed id and the current modes and stores it as the
     * manager's current playlist. It then starts an EXPAND request that names the four resource
     * arrays and asks for a save afterwards, and shows the spinner. If build returns null, a toast
     * is shown and the list is rebuilt from the existing playlist.
     */
    final void expandPlaylist() {
		final Intent intent = new Intent("com.obleno.aghani.Audio63148.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio63148_PlaylistManager.class);
		
	    PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
		// Concatenated, this is the same id that onCreate gives the directly built playlist.
		String audioRoot = "Audio63148/";
		String cacheRoot = "playlist_469571_503402_63148";
		Playlist newPlaylist = playlistBuilder
			.setPlaylistId(audioRoot + cacheRoot)
			.setExpansionMode(ExpansionMode.AUTOMATIC)
			.setPlayOrder(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setOwnerClassName(this.getClass().getName())
			.build();
 		if (newPlaylist != null) {
			// Stored before the service is started; PlaylistManagerReceiver later reads the shared
			// slot through getCurrentPlaylist.
			Audio63148_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.obleno.aghani.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio63148_track_files);
			intent.putExtra("com.obleno.aghani.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio63148_track_titles);
			intent.putExtra("com.obleno.aghani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio63148_track_descriptions);
			intent.putExtra("com.obleno.aghani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio63148_track_types);
			intent.putExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME",
					"Audio63148_playlist.json");
			intent.putExtra("com.obleno.aghani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(this.getListView());
		}
    }

    /**
     * With no stored value the preference default makes the result OFF, and an unknown stored name
     * makes valueOf throw. The playlist and service fallbacks run only if getSharedPreferences
     * returns null.
     */
    final RepeatMode getRepeatMode() {
		RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.obleno.aghani.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			result = RepeatMode.valueOf(modeName);
		}
		if (result == null) {
		    if (playlist != null) {
		        result = playlist.getRepeatMode();
		    } else if (audioService != null) {
		    	result = audioService.getRepeatMode();
		    } else {
		    	result = RepeatMode.OFF;
		    }
		}
		return result;
	}

    /**
     * Same scheme as getRepeatMode: the default is SEQUENTIAL, and the playlist and service
     * fallbacks apply only when there are no preferences.
     */
    final PlayOrder getShuffleMode() {
		PlayOrder result = null;
		SharedPreferences prefs = getSharedPreferences("com.obleno.aghani.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name());
			result = PlayOrder.valueOf(modeName);
		}
		if (result == null) {
		    if (playlist != null) {
		        result = playlist.getPlayOrder();
		    } else if (audioService != null) {
		    	result = audioService.getPlayOrder();
		    } else {
		    	result = PlayOrder.SEQUENTIAL;
		    }
		}
		return result;
	}

    /**
     * Stores the first visible row and its pixel offset, which updateListAdapter reads back,
     * together with the playlist's player state and current index. For example, row 12 scrolled up
     * by 30 pixels is saved as listIndex 12 and listTop -30.
     */
    private void saveListPosition() {
		int listIndex = this.getListView().getFirstVisiblePosition();
		View item = this.getListView().getChildAt(0);
		// An empty list has no child view, so the offset falls back to 0.
		int top = (item == null) ? 0 : item.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", top);
			    if (playlist != null) {
			    	editor.putString("playerState", playlist.getPlayerState().name());
			    	editor.putInt("currentTrack", playlist.getCurrentIndex());
			    }
				editor.commit();
			}
		}
    }

    /**
     * Means the service holds this playlist, whatever its play state; false when either the
     * service or the playlist is missing.
     */
    final boolean isPlaylistPlaying() {
		return ((audioService != null) && (playlist != null)
				? playlist.isSamePlaylist(audioService.getPlaylist()) : false);
    }

    private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony.
		return (manager == null ? true :
			(manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Prefers the service's now-playing text when it is prepared, ignoring the no-track string,
     * and appends the URI for link-shareable items. Otherwise it formats the playlist's current
     * item, and when the text is still empty it falls back to the action bar title.
     */
    private Intent createShareIntent() {
		String shareText = "";
		if (audioService != null && audioService.isPrepared()) {
			String itemTitle = audioService.getNowPlayingText();
			if (itemTitle != null && itemTitle.length() > 0
					&& !itemTitle.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, itemTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
			    if (item.isLinkShareable()) {
				    if (shareText.length() > 0) {
					    shareText += " ";
				    }
				    shareText += item.getUri();
			    }
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareText = formatTrackTitle(playlist.getCurrentItem());
		}
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain"); //$NON-NLS-1$
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText); //$NON-NLS-1$
		return shareIntent;
    }

    /**
     * Before the menu exists, the request is only remembered in progressPending, and
     * onCreateOptionsMenu calls this again once the refresh item is found.
     */
    private void showRefreshProgress() {
	    if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
	    } else {
		    progressPending = true;
	    }
    }

    final void hideRefreshProgress() {
	    if (refreshMenuItem != null) {
		    refreshMenuItem.setActionView(null);
	    }
	    // Cleared even without a menu item, so a hidden spinner is not brought back later by the
	    // pending flag.
	    progressPending = false;
    };
    
    /**
     * Enabled only while the service holds this playlist. When the service is prepared, the seek
     * bar's maximum becomes the duration and the progress and both time labels are filled in, with
     * -1 for position or duration shown as 0:00. A service that is not prepared leaves the bar
     * enabled at 0.
     */
    final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// A null title view is the signal left by playTrackAt and onStop that the
					// title needs refreshing.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Schedules progressRunnable to run in one second; this happens only while
						// the service reports that it is playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call.
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
    
    /**
     * Puts the activity's playlist into the manager's shared slot and then starts a SAVE to the
     * same JSON file that loadPlaylist reads.
     */
    final void savePlaylist() {
		Intent intent = new Intent("com.obleno.aghani.Audio63148.PlaylistManager.action.SAVE",
				null, this, Audio63148_PlaylistManager.class);
		intent.putExtra("com.obleno.aghani.PlaylistManager.extra.FILENAME",
				"Audio63148_playlist.json");
		Audio63148_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 	
	    super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
	    AnalyticsLifecycle.onBackPressed(this);
	    super.onBackPressed();
    }

    /**
     * Dispatches the click by view id. Play, pause and stop go to the service, prev and next
     * either go to the service or move the local selection, and the two indicator boxes change the
     * modes.
     */
    @Override
    public void onClick(View v) {
		if (v != null) {
			int id = v.getId(); 
			//Play
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Resumes at the playlist's current index, or at 0 without a playlist;
					// PLAYER_TYPE 0 matches the bind intent used in onStart.
					int position = (playlist != null ? playlist.getCurrentIndex() : 0);
	                intent.putExtra("com.obleno.aghani.extra.TRACK_INDEX", position);
	                intent.putExtra("com.obleno.aghani.extra.PLAYER_TYPE", 0);
					startService(intent);
					//Analytics
                    Analytics.trackEvent("Audio", "Play", "Audio63148");
				}
	        //Pause
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			//Stop
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			//Prev
			} else if (id == R.id.prev) {
				// When the service is not on this playlist, only the local selection moves and the
				// rows are redrawn; nothing starts playing.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			//Next
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			//Shuffle
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between two states, and the new state's message is shown as a
				// toast.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			//Repeat
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				RepeatMode oldMode = getRepeatMode();
				switch (oldMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

    /**
     * The item id carries the list position that onCreateContextMenu put there, and listOffset
     * turns it into a playlist index. The group id picks the action: 1 to 3 set ringtone,
     * notification or alarm sounds, 4 shares and 6 shows track info. Groups 11 to 19 handle cache,
     * play, pause, stop and reset actions, and anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean processed = true;
		int id = item.getItemId();
		if (id != -1) {
			int groupId = item.getGroupId();
			int index = listOffset + id;
			if (groupId == 1) {
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
			} else if (groupId == 2) {
				if (notificationEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
			} else if (groupId == 3) {
				if (alarmEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
			} else if (groupId == 4) {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selection = playlist.getItem(index);
						if (selection != null) {
							String shareText = (selection != null ? formatTrackTitle(selection) : "");
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			} else if (groupId == 6) {
				if (playlist != null) {
					AudioItem selection = playlist.getItem(index);
					if (selection != null) {
						pendingTrackInfoItem = selection;
						showDialog(3);
					}
				}
			} else if (groupId == 11) {
				if (playlist != null) {
					AudioItem selection = playlist.getItem(index);
					if (selection != null) {
						if (selection.isDownloadable()) {
							if (!selection.getTrackType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(selection.getUri(), false, true);
								} else {
									Intent intent = new Intent("com.obleno.aghani.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.obleno.aghani.extra.FROM_URI", selection.getUri());
									intent.putExtra("com.obleno.aghani.extra.AUTOPLAY", true);
									startService(intent);
								}
                                //Analytics
                                Analytics.trackEvent("Audio", "Play", "Audio63148");
							}
						}
					}
				}
			} else if (groupId == 12) {
				if (playlist != null) {
					AudioItem selection = playlist.getItem(index);
					if (selection != null) {
						if (selection.isDownloadable()) {
							if (!selection.getTrackType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(selection.getUri(), false, false);
								} else {
									Intent intent = new Intent("com.obleno.aghani.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.obleno.aghani.extra.FROM_URI", selection.getUri());
									intent.putExtra("com.obleno.aghani.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
			} else if (groupId == 13) {
				if (playlist != null) {
					AudioItem selection = playlist.getItem(index);
					if (selection != null) {
						if (audioCacheService != null) {
							audioCacheService.cancelDownload(selection.getUri());
						}
					}
				}
			} else if (groupId == 14) {
				playTrackAt(index);
              //Analytics
                Analytics.trackEvent("Audio", "Play", "Audio63148");
			} else if (groupId == 15) {
				playTrackAt(index);
				//Analytics
                Analytics.trackEvent("Audio", "Play", "Audio63148");
			} else if (groupId == 16) {
				boolean isCurrent = false;
				if (audioService != null && playlist != null) {
					isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isCurrent) {
            	        audioService.refreshPlaylist();
            	        audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
				}
			} else if (groupId == 17) {
				boolean isCurrent = false;
				if (audioService != null && playlist != null) {
					isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isCurrent) {
            	        audioService.refreshPlaylist();
            	        audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
				}
			} else if (groupId == 18) {
            	boolean adapterChanged = false;
				if (audioService != null && playlist != null) {
					boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isCurrent) {
                        audioService.refreshPlaylist();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
        					audioCacheService.setProgress(playlist.getItemKey(index), 0);
        				}
                        adapterChanged = true;
					} else if (audioCacheService != null) {
        				audioCacheService.setProgress(playlist.getItemKey(index), 0);
        				adapterChanged = true;
        			}
				}
				if (adapterChanged) {
        			BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (groupId == 19) {
				if (playlist != null) {
					AudioItem selection = playlist.getItem(index);
					if (selection != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(selection.getUri());
						} else {
							Intent intent = new Intent("com.obleno.aghani.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obleno.aghani.extra.FROM_URI", selection.getUri());
							startService(intent);
						}
					}
				}
			} else {
				processed = super.onContextItemSelected(item);
			}
		} else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}

    /**
     * Inflates the controls, wires the click listeners, sets up the action bar, the context menu
     * and the background, and restores dialog and title state. It then starts or resumes getting
     * the playlist, picks the music volume stream and records the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	// The inflated controls get no ID of their own.
        	stub.setInflatedId(View.NO_ID);
        	View inflated = stub.inflate();
        	if (inflated == null) {
        		stub.setVisibility(View.GONE);
        	} else {
            	TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
            	if (trackTitle != null) {
            		try {
                		trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
            		} catch (IllegalArgumentException e) {}
            	}
        	}
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        View shuffleView = findViewById(R.id.indicator_shuffle_box);
        if (shuffleView != null) {
        	shuffleView.setOnClickListener(this);
        }
        View repeatView = findViewById(R.id.indicator_repeat_box);
        if (repeatView != null) {
        	repeatView.setOnClickListener(this);
        }
        
      //Analytics
        Analytics.init(this);
        
        //Action Bar
    	if (themeId == -1) {
            // Resolved only once; afterwards the field keeps the resolved theme.
            themeId = ActionBarHelper.getThemeId(this);
    	}
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, upNavigationChecker.shouldUseHomeAsUp(this, "classic"));
		    ActionBarHelper.applyTheme(this, actionBar, themeId);
	    }
        
        //List
    	ListView lv = this.getListView();
    	registerForContextMenu(lv);
    	
    	//Background
    	backgroundImage = (ImageView) findViewById(R.id.background_image);
    	if (backgroundImage != null) {
    		ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio63148_background_image);
        }
    	View frosting = findViewById(R.id.background_frosting);
    	if (frosting != null) {
	    	frosting.setBackgroundColor(0x7F333333);
    	}
    	
    	//Track Info
    	boolean isShowTrackInfo = false;
    	if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
    		// A pending fetch counts as showing track info, which later forces a fresh playlist
    		// load.
    		if (pendingTrackInfoItem != null) {
    			isShowTrackInfo = true;
    		} else {
    			isShowTrackInfo = showingTrackInfo;
    		}
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is restored before the service reconnects, so the last text shows at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
    		progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    	    playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}

    	//Playlist
	    needsInitialSelection = false;
	    // If a manager job from an earlier instance is still running, no new load starts; the
	    // receiver registered in onStart handles its reply.
	    boolean wasPlaylistManagerRunning = Audio63148_PlaylistManager.isLoadingOrExpanding(this);
	    if (!wasPlaylistManagerRunning) {
	    	playlistIsExpandable = Playlist.isExpandable(this,
	    			R.array.Audio63148_track_types, R.array.Audio63148_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The age limit is 0 when track info was showing or being fetched; otherwise it is
                // one day, 1000*60*60*24 = 86,400,000 ms.
                long ageLimit = ((showingTrackInfo) || (isShowTrackInfo) ? 0 : 1000 * 60 * 60 * 24);
                loadPlaylist(ageLimit);
            } else {
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // and the list is filled at once.
                playlist = playlistBuilder
                		.setPlaylistId("Audio63148/playlist_469571_503402_63148")
                		.setTracks(this, R.array.Audio63148_track_files,
                				R.array.Audio63148_track_titles,
                				R.array.Audio63148_track_descriptions,
                				R.array.Audio63148_track_types)
                		.setExpansionMode(ExpansionMode.AUTOMATIC)
                		.setPlayOrder(getShuffleMode())
                		.setRepeatMode(getRepeatMode())
                		.setOwnerClassName(this.getClass().getName())
                		.build();
		        updateListAdapter(lv);
            }
	    } else {
	    	// Without a saved bundle these flags were never restored, so they are recomputed from
	    	// the resources.
	    	if (savedInstanceState == null) {
		    	playlistIsExpandable = Playlist.isExpandable(this,
		    			R.array.Audio63148_track_types, R.array.Audio63148_track_files);
	            needRefreshAction = playlistIsExpandable;
	    	}
	    	// The spinner is shown again only for a running expansion, not for a plain load.
	    	if (Audio63148_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
	    	}
	    }

    	//Volume
    	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	//Analytics
        AnalyticsLifecycle.onCreate(this);
        //Activity Helper
        ActivityHelper.setup(this);
        //Rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
        	screenRotation = display.getRotation();
        }
    }
    
    /**
     * Each entry's item id is the list position rather than the playlist index, and
     * onContextItemSelected adds listOffset again. An invalid index adds no entries at all, and
     * the ringtone entry also needs telephony.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Assumes the menu was opened from the registered list view, whose menu info is the
		// adapter type.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		
	    if (playlist != null && playlist.isValidIndex(index)) {
		    AudioItem selection = playlist.getItem(index);
		    if (selection != null) {
			    menu.setHeaderTitle(selection.getTitle());
			    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
		    } else {
			    menu.setHeaderTitle(R.string.audio_context_menu_title);
		    }
		    if (ringtoneEnabled && hasTelephony()) {
		        menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
		    }
		    if (notificationEnabled) {
	            menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
		    }
		    if (alarmEnabled) {
	            menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
		    }
	        if (shareEnabled) {
			    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		    }
	    }
	}
    
    /**
     * Dialog 2 inflates the track-info view and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Dialog 3 is the indeterminate progress shown while track info is
     * fetched. Dialog 0 comes from DialogHelper.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case 0:
		    result = DialogHelper.createDialog(this);
			break;
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new ClearFlagOnClickListener(this))
				.setOnCancelListener(new ClearFlagOnCancelListener(this))
		        .create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
		    progress.setMessage(getString(R.string.getting_track_info));
		    progress.setIndeterminate(true);
		    progress.setOnCancelListener(new CancelTaskOnCancelListener(this));
		    result = progress;
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

    /**
     * The share provider receives an intent built now, so its text reflects playback at the time
     * the menu is created. The refresh item is kept only when needRefreshAction is set, and a
     * pending spinner is applied to it.
     */
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	if (shareActionEnabled) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
    			ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
    			if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
    			}
    		}
    	} else {
        	menu.removeItem(R.id.share);
    	}
		ActionBarHelper.addMenuItems(inflater, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any track-info fetch and drops the service and background image references so that
     * they are not held after the screen is gone.
     */
    @Override
    protected void onDestroy() {
		AnalyticsLifecycle.onDestroy(this);
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		//Clean up
		audioService = null;
        if (backgroundImage != null) {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
	}

    /**
     * A negative index is ignored; the superclass is still called in either case.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
	    int index = listOffset + position;
	    if (index >= 0) {
			playTrackAt(index);
			//Analytics
            Analytics.trackEvent("Audio", "Play", "Audio63148");
	    }
		super.onListItemClick(l, v, position, id);
    };

    /**
     * The shuffle entries leave result false, so ActionBarHelper.handleOptionsItem and the
     * superclass also see them. The repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
    	switch (item.getItemId()) {
	    	case R.id.stop:
	            if (audioService != null) {
		            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	            }
	            result = true;
	    		break;
        case R.id.refresh:
                // The scroll position is saved first, so updateListAdapter can restore it once the
                // expanded playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                //Analytics
                Analytics.trackEvent("Audio", "Refresh", "Audio63148");
                Analytics.trackEvent("Audio", "Refresh", null);
                result = true;
            break;
	    	case R.id.share:
	    		startActivity(createShareIntent());
	    		result = true;
	    		break;
			case R.id.shuffle_mode_on:
				setShuffleMode(PlayOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
                if (playlist != null) {
                    // The index is taken from the service's playlist only when it is this
                    // playlist; otherwise -1 leads to the no-current-track toast.
                    int index = isPlaylistPlaying() ? audioService.getPlaylist().getCurrentIndex() : -1;
                    if (playlist.isValidIndex(index)) {
                        getListView().setSelection(index - listOffset);
                        result = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
				break;
	    }
	    if (result || ActionBarHelper.handleOptionsItem(this, item)) {
			return true;
		}
    	return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
	    AnalyticsLifecycle.onPause(this);
	    super.onPause();

		// The scroll position is saved on every pause, so a later updateListAdapter restores it.
		saveListPosition();
	    
	    configRetained = false;
    }

    /**
     * Dialog 2 fills in the title and hides the heading, line and text of each empty field. Dialog
     * 3 starts the fetch that matches the item: stream info for live streams, local metadata for
     * assets, remote lookup otherwise. Dialog 0 is prepared by DialogHelper.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							view.setText(trackInfoTitle);
						} else {
							view.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					view = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					view = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					view = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted rather than run immediately, so it executes after the
								// dialog's current layout pass.
								scrollView.post(new ScrollToPositionRunnable(this, scrollView));
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					SecondaryStreamInfoCallback callback = new SecondaryStreamInfoCallback(this, item);
					RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(callback);
					trackInfoTask = task;
					task.execute(item.getUri());
				} else {
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						MetadataLoadTask task = new MetadataLoadTask(callback);
						trackInfoTask = task;
						try {
							String assetPath = item.getUri();
							// The playlist is still null while it loads after a restart.
							String cacheFolder = (playlist != null ? playlist.getFolder() : null);
				            // A null or empty folder leaves the plain URI; otherwise a folder
				            // "Audio63148" and URI "a.mp3" give "Audio63148/a.mp3".
				            assetPath = (cacheFolder == null || "".equals(cacheFolder) ? assetPath :
				              cacheFolder + "/" + assetPath);
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(afd);
						} catch (IOException e) {
							// On failure the fetch state is cleared and the error is reported in a
							// posted message rather than inside onPrepareDialog.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// No item to fetch; the problem is reported in a posted message and logged to
				// analytics.
				if (handler != null) {
					handler.post(new NullItemRunnable(this));
				}
				//Analytics
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
	    	DialogHelper.prepareDialog(dialog);
	    }
	}

    /**
     * Ticks the submenu entries that match the stored modes each time the menu is shown; an
     * unrecognised repeat mode ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				PlayOrder currentOrder = getShuffleMode();
				MenuItem subMenuItem = subMenu.findItem((currentOrder == PlayOrder.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on));
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
    
    /**
     * Only expandable playlists are refreshed. An EXPANDED status expands again; a SAVED status
     * loads with a one-day age limit.
     */
    @Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
	        AnalyticsLifecycle.onRestart();
	    	PlaylistStatus status = Audio63148_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
	    	}
		}
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, when the list applies it.
		listState = savedInstanceState.getParcelable("listState");
	}	

    @Override
    protected void onResume() {
	    super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
	    AnalyticsLifecycle.onResume(this);
    }

    @Override    
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

    /**
     * The dialog's scroll offset is recorded only while track info is showing; the other fields
     * are saved every time.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
	}

    /**
     * Binds the player with a START intent unless it is connected or a bind is pending, binds the
     * cache service, and registers each of the three receivers once. The seek bar is then
     * refreshed.
     */
    @Override
    protected void onStart() {
	    super.onStart();
	    
	    //Analytics
	    AnalyticsLifecycle.onStart(this);
	    
	    //Action Bar
	    ActionBarHelper.updateTheme(getSupportActionBar(), themeId);
	    
	    //Podcast
	    playbackSource = PodcastPreferences.getPlaybackSource(this);
	    
	    //Player
	    if (!serviceConnected && !serviceBindRequested) {
	    	// Set before bindService, so a second onStart before the connection arrives does not
	    	// bind again.
	    	serviceBindRequested = true;
	    	Intent intent = new Intent("com.obleno.aghani.audio.action.START", null, this, AudioService.class);
	    	intent.putExtra("com.obleno.aghani.extra.PLAYER_TYPE", 0);
	    	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	    if (!cacheServiceBound) {
	    	cacheServiceBound = true;
	    	bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
	    }
	    if (audioServiceReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.obleno.aghani.broadcast.STATE_CHANGED");
			filter.addAction("com.obleno.aghani.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obleno.aghani.broadcast.POSITION_CHANGED");
			filter.addAction("com.obleno.aghani.broadcast.TRACK_CHANGED");
			filter.addAction("com.obleno.aghani.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63148$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
        
        //Ringtone
        if (setRingtoneReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.obleno.aghani.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obleno.aghani.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio63148$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
        
        //Playlist
        if (playlistManagerReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.obleno.aghani.Audio63148.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obleno.aghani.Audio63148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obleno.aghani.Audio63148.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obleno.aghani.Audio63148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obleno.aghani.Audio63148.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63148$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
        // Runs after the receivers are registered, so the seek bar reflects the service if it is
        // already connected.
        updateSeekBar();
        
        //Analytics
        Analytics.startSession(this, "Audio");
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache refresh, unbinds by the bind flags and unregisters every receiver. The cached views
     * are dropped so that they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio63148_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceConnected || serviceBindRequested) {
        	unbindService(playerConnection);
        	serviceConnected = false;
        	serviceBindRequested = false;
        }
        if (cacheServiceBound) {
        	unbindService(cacheServiceConnection);
        	cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
        	unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
    		unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}
        // A null title view makes updateSeekBar refresh the title after the next start.
        trackTitleView = null;
        seekBar = null;
        this.hideRefreshProgress();
        AnalyticsLifecycle.onStop(this);
        Analytics.endSession(this);
    }

    @Override
	protected void onUserLeaveHint() {
	}

}
