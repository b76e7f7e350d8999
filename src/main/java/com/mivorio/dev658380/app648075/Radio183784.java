/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives playback by
 * sending start-service intents to a bound AudioService rather than playing audio itself. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Radio183784_PlaylistManager, which reports back through broadcasts that PlaylistManagerReceiver
 * handles. onStart binds the audio service and registers three receivers, and onStop saves,
 * unbinds and unregisters them, so UI updates only flow between those calls. Most playback UI work
 * is gated by isPlaybackActive, which requires the service to hold a playlist that isSameAs this
 * activity's. Track details use two managed dialogs: dialog 3 starts a background fetch, and its
 * result fills the trackInfo fields shown by dialog 2.
 */
package com.mivorio.dev658380.app648075;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio183784 extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ContextMenuCallback,
		PlaylistAdapter.ItemClickListener {

	private static boolean initialized = true;
	/**
	 * Static, so every instance shares one helper; isHelperEnabled asks it to check this activity
	 * with the key "none".
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppTheme, and share texts use it to look
	 * up the app name.
	 */
	int themeId = -1;
	/**
	 * Context menu group (1, 2 or 3) and playlist position kept while a settings screen or
	 * permission request is outstanding, so the result callbacks know what to apply; -1 in both
	 * means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private int layoutBackgroundColor;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the previous
     * one.
     */
    private Toast toast = null;
    /**
     * Placeholders until applyThemeColors replaces them from the toolbar theme or from a color
     * passed to applyColors.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Last text given to setTrackTitle, even when no title view was found; it is saved in the
	 * instance state and checked against the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * serviceBound is true only after onServiceConnected; bindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice before the connection arrives, and
	 * onStop unbinds in either case.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Switches for the context menu entries and for showing share as a toolbar action; in the
	 * shown code they keep these starting values.
	 */
	private boolean ringtoneEnabled = false,
			notificationEnabled = false,
			alarmEnabled = false,
			shareEnabled = true,
			shareAction = false;

	/**
	 * Flipped on each blink tick; the tick hides the time when this is false and shows it when
	 * true.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on that thread's looper;
	 * fetch callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated by onCreateDialog(2) and reused by onPrepareDialog to fill the rows and by
	 * onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Content of the track info dialog; all of these are saved and restored so an open dialog
	 * shows the same data after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; set before showDialog(3), cleared once a result or
	 * failure arrives or the progress dialog is cancelled, and saved as a parcelable under
	 * GettingTrackInfo.
	 */
	AudioItem pendingItem;
	/**
	 * The running details fetch, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml with a live item's uri to decide whether a metadata fetch is needed;
	 * volatile makes a write from one thread visible to reads on another, and the value is carried
	 * through the instance state.
	 */
	volatile String lastHtml;

	/**
	 * True when the resource arrays say the playlist has to be expanded by the playlist manager;
	 * then it is loaded from and saved to the JSON file, and the menu keeps its refresh action.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh start with no saved state; whichever of onServiceConnected and
	 * refreshList first sees both the playlist and the service may start track 0, then clears it
	 * so this happens once.
	 */
	private boolean initialLoad;
	/**
	 * Set when the framework asks for a retained instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The toolbar refresh item, or null before the menu exists or when the refresh action was
	 * removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh spinner was requested before the menu existed, so
	 * onCreateOptionsMenu can show it; saved as StartProgressWhenActionReady.
	 */
	private boolean actionProgress;
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open; its OK button and cancel listener clear it, and a true value
	 * forces the playlist to reload with a zero maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist; manager broadcasts may replace it, and it is handed to the service,
	 * so both may hold the same object.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object; the checks below allow
			// audioService to come back null.
			audioService = (AudioService)((AudioServiceBinder)service).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// Resumes the blinking time display when the service is already paused on this
			// playlist.
			if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused
					&& blinkController != null)
				blinkController.start();

			if (playlist != null && audioService != null) {
				Playlist playlistCopy = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives this activity's list with
				// player type 3 and autoplay off; nothing starts playing here.
				if (playlistCopy == null || playlistCopy.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(playlistCopy)) {
					playlist = playlistCopy;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlistCopy);
				}
				// On a fresh start, track 0 is played when the service is stopped, or when it is
				// paused on a different playlist; a service paused on this playlist is left
				// paused.
				if (initialLoad) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
						playTrack(0);
					initialLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps the last reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Each activity selects its own cache file in the cache service as soon as it
			// connects.
			audioCacheService = (AudioCacheService)((AudioServiceBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("Radio183784_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The loader is dropped along with the cache connection.
			playlistLoader = null;
		}
	};
	/**
	 * Each tick toggles the time label, so repeated ticks flash it while playback is paused;
	 * because blinkVisible starts false the first tick hides it, and every caller that stops
	 * blinking makes the label visible again.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reads the service position into the seek bar and time label and reposts itself after 1000 ms
	 * only while the service is playing, so the chain ends by itself once playback stops; a
	 * position of -1 shows "0:00".
	 */
	private Runnable positionUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
				else {
					int position = audioService.getPosition();
					if (position != -1)
						setCurrentTime(TimeFormatter.format(position));
					else
						setCurrentTime("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Delegates to the shared static helper.
	 */
	@Override
	protected boolean isHelperEnabled() {
		return activityHelper.check(this, "none");
	}

	@Override
	protected void setContentLayout() {
	    setContentView(R.layout.audio_main);
	}

	/**
	 * A color of -1 keeps the current controls background; toolbarColor goes to applyThemeColors,
	 * where -1 means read the color from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int color, int toolbarColor) {
		if (color != -1) {
			layoutBackgroundColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(layoutBackgroundColor);
		}

		applyThemeColors(toolbarColor);
	}

	/**
	 * Produces "Title (artist, album, year)", including only the non-empty parts, then the URL
	 * when the item shows its source. For example, title "Song", artist "A" and year "1999" give
	 * "Song (A, 1999)". An empty title falls back to the URL, and a null item to an empty text.
	 * A non-empty result is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem currentItem) {
		String description = "";

		if (currentItem != null) {
			description = currentItem.title;
			if (description != null && description.length() > 0) {
				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum)
							description += ", " + album;
						if (hasYear)
							description += ", " + year;
					}
					else if (hasAlbum) {
						description += album;
						if (hasYear)
							description += ", " + year;
					}
					else if (hasYear)
						description += year;
					description += ")";
				}
				if (currentItem.hasShareableUri())
					description += " " + currentItem.uri;
			}
			else {
				String url = currentItem.uri;
				if (url != null && url.length() > 0)
					description = currentItem.uri;
				else
					description = "";
			}
		}

		return description.length() == 0 ? description : getString(R.string.listening_to, description);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop only send intents to the service; the UI changes later when the service
	 * broadcasts its new state. Play first hands over the playlist and passes its current index,
	 * or 0 without a playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int viewId = v.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
				startService(playIntent);
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev) {
			if (isPlaybackActive()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.next) {
			if (isPlaybackActive()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (viewId == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
			// counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * Called with a fetched result; the task and pending item are cleared at once, and the dialog
	 * work is posted to the handler. A null or empty result shows only the item title; otherwise
	 * the song title is appended after a blank line and a block of stream statistics is built.
	 * Artist, album and year are emptied so dialog 2 hides those rows.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The progress dialog is removed rather than just dismissed, so a later
					// showDialog(3) builds a new one.
					removeDialog(3);

					if (result == null || result == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String newLine = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A non-zero status reads as online; the following lines list current and
						// unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast =
								(result.status != 0 ? getString(R.string.metadata_status_online) : getString(
										R.string.metadata_status_offline)) + newLine
										+ getString(R.string.metadata_current_listeners, result.currentListeners,
												result.uniqueListeners) + newLine
										+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
										+ getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
										+ getString(R.string.metadata_bitrate, result.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}

		return;
	}

	/**
	 * Each entry's item id carries the playlist position and its group id the action, which
	 * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share. An invalid position leaves the menu empty, and a null item gets a generic
	 * header with no info entry.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry also requires a device with telephony.
		if (ringtoneEnabled && isPhoneAvailable())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

	@Override
	public String[] getActivityClasses() {
	    return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Negative positions are ignored, so only a real row starts playback.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0)
			playTrack(position);
	}

    /**
     * True for a non-null uri that differs from lastHtml; for example, with lastHtml null every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * False when the cache service is not connected or the uri is empty; otherwise checks whether
	 * a file exists at the path the cache service maps the uri to.
	 */
	private boolean isCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * The item id is the playlist position, and -1 hands the item to the superclass. Groups 1 to 3
	 * first ask the user to allow writing system settings when that is not yet possible, which
	 * resumes through onActivityResult; otherwise they go straight to the storage permission step.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean returnValue = true;
		final int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings())
							requestWritePermission(1, position);
						else
							requestWriteSettings(1, position);
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings())
							requestWritePermission(2, position);
						else
							requestWriteSettings(2, position);
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings())
							requestWritePermission(3, position);
						else
							requestWriteSettings(3, position);
					}
					break;
				// Share text comes from getNowPlayingText; an item with neither title nor uri
				// yields an empty text, which falls back to listening_to with the app name.
				case 4: {
					if (shareEnabled) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String itemDesc = getNowPlayingText(audioItem);
								if (itemDesc.length() == 0)
									itemDesc = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, itemDesc);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				}
				// Track info stores the item and shows the progress dialog; onPrepareDialog for
				// dialog 3 then starts the matching fetch.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.type.isLive()) {
								pendingItem = audioItem;
								showDialog(3);
							}
							else {
								pendingItem = audioItem;
								showDialog(3);
							}
						}
					}
					break;
				// Groups 11 and 12 download a cacheable, non-live item, with autoplay true or
				// false; a connected cache service is called directly, otherwise the same request
				// goes to AudioCacheService as a DOWNLOAD intent.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent startIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
								startIntent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
								startService(startIntent);
							}
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent startIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
								startIntent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
								startService(startIntent);
							}
						}
					}
					break;
				}
				// Cancelling needs the connected cache service; without it the request is dropped.
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// Groups 14 and 15 both play the selected track.
				case 14: {
					playTrack(position);
					break;
				}
				case 15: {
					playTrack(position);
					break;
				}
				// Pause and stop (16, 17) are sent only when the service is playing this playlist
				// and the position is its current track.
				case 16: {
					boolean isPlaying = false;

					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
							isPlaying = true;
						}
					}

					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(startIntent);
					}
					break;
				}
				case 17: {
					boolean isPlaying = false;

					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
							isPlaying = true;
						}
					}

					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(startIntent);
					}
					break;
				}
				// Restart: when the position is the service's current track of this playlist,
				// playback seeks to 0; the cached progress for the uri is reset to 0 whenever the
				// cache service is connected, and the list is redrawn only if something changed.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean isPlaying = false;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
							isPlaying = true;
						}

						boolean refresh = false;
						if (isPlaying) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(position), 0);
							refresh = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							refresh = true;
						}

						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Deletes the cached copy, either directly through the connected cache service or
				// with a DELETE intent to AudioCacheService.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							}
							else {
								Intent startIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
								startService(startIntent);
							}
						}
					}
					break;
				}
				default:
					returnValue = super.onContextItemSelected(item);
					break;
			}
		}
		else
			returnValue = super.onContextItemSelected(item);

		return returnValue;
	}

	/**
	 * Builds the controls and list, restores saved dialog and menu state, then chooses where the
	 * playlist comes from; the service binding and receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean trackInfoPending;
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Radio183784_activity_title);

		// The music_controls stub is replaced by the radio controls layout; NO_ID leaves the
		// inflated root's id as its layout declares it instead of overriding it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
			themeId = AppTheme.getThemeId(this);

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was running, or an open info dialog, counts as pending so the saved
			// playlist is not reused below.
			trackInfoPending = showingTrackInfo || pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			actionProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		initialLoad = savedInstanceState == null;
		// If the manager is not already loading, an expandable playlist is requested with a LOAD
		// intent, and the manager later broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a fixed
		// playlist is built from the resource arrays right away and shown.
		if (!Radio183784_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio183784_track_types,
					R.array.Radio183784_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// a saved playlist is reused for up to one day unless track info is being shown
				long maxAge = showingTrackInfo || trackInfoPending ? 0L : 86400000L;
				Intent loadIntent = new Intent("com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.action.LOAD",
						null, this, Radio183784_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME",
						"Radio183784_playlist.json");
				loadIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio183784/radio_playlist_648075_658380_183784";
				Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Radio183784_track_files,
						R.array.Radio183784_track_titles, R.array.Radio183784_track_descriptions,
						R.array.Radio183784_track_types);
				filled.loadMode = Playlist.LoadMode.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.activityClassName = getClass().getName();

				this.playlist = filled.build();
				refreshList();
			}
		}
		else {
			// A load already in progress is left running; on a fresh start the expandable flag is
			// recomputed, and an ongoing expansion shows the refresh spinner.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio183784_track_types,
						R.array.Radio183784_track_files);
			if (Radio183784_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 asks applyThemeColors to read the control color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info dialog, and its inflated view is kept in trackInfoView for
	 * onPrepareDialog; OK and cancel both clear showingTrackInfo so a closed dialog is not
	 * restored. Dialog 3 is the indeterminate progress dialog, and cancelling it cancels a running
	 * fetch and removes it; with no running task, cancel does nothing more.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			return builder.create();
		}
		case 3: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The share item becomes an always-shown action only when shareAction is set, and is removed
	 * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * requested before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (actionProgress)
				showRefreshProgress();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels a running details fetch and drops the service reference once the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	/**
	 * Share prefers the service's now-playing text while the service is active, skipping the
	 * no_track placeholder, and then appends a space and the current item's URI when it may be
	 * shared; otherwise it uses the playlist's current item. For example, text "Song" with a
	 * shareable item gives listening_to("Song"), a space and its URI; an empty result falls back
	 * to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;

		switch (item.getItemId()) {
		case R.id.share: {
			String description = "";

			if (audioService != null && audioService.isActive()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track)))
					description = getString(R.string.listening_to, trackTitle);

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (description.length() > 0)
						description += " ";
					description += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = getNowPlayingText(playlist.getCurrentItem());
			}

			if (description.length() == 0)
				description = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);

            startActivity(shareIntent);
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.refresh:
			savePlaybackPrefs();
			expandPlaylist();
			break;
		// Shuffle and repeat items return false, so the superclass still gets the selection after
		// the mode is changed.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			returnValue = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			returnValue = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				returnValue = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				returnValue = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				returnValue = false;
			break;
		case R.id.goto_current_track:
		    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			returnValue = false;
			break;
		}

		// When the item was handled here the short-circuit skips the superclass call.
		return returnValue || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position and playback state every time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPrefs();
		retainingInstance = false;
	}

	/**
	 * For dialog 2 each section is shown only when its value is non-empty: heading, divider and
	 * text become VISIBLE together, or GONE together.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// track info dialog
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog's layout, restoring the
						// offset saved before recreation.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts the info fetch for pendingItem. Live items use MetadataTask,
			// assets use AssetTrackInfoTask on an asset descriptor, and other items use StreamInfoTask on
			// the URL. Every path ends in dialog 2.
			final AudioItem item = pendingItem;

			if (item != null) {
				if (item.type.isLive()) {
					// A live uri equal to lastHtml is not fetched again; dialog 2 opens with the
					// title only.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						MetadataTask task = new MetadataTask(new TrackInfoDownloadListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
						showTrackInfo(item, ShoutcastInfo.empty());
				}
				else {
					pendingItem = item;
					DetailsCallback resultHandler = new Radio183784$16(this, item);

					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(resultHandler);
						trackInfoTask = task;

						try {
							String from = item.uri;
							// Asset paths are relative to the playlist folder, or to the default
							// folder without a playlist; an empty folder leaves the uri as it is.
							String folder = playlist != null ? playlist.folder : "Radio183784/radio_playlist_648075_658380_183784";
							if (folder != null && !"".equals(folder)) {
								from = folder + "/" + from;
							}

							AssetFileDescriptor afd = getAssets().openFd(from);
							task.execute(afd);
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else {
						StreamInfoTask task = new StreamInfoTask(resultHandler);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// With no pending item the progress dialog is removed in a posted runnable, after
				// the current showDialog call has finished.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the context menu group passed by requestWritePermission, so group 3 maps
	 * to type 4, matching getTypeName's 1, 2 and 4. A denial or empty result does nothing, and the
	 * pending values are cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsRingtone(pendingIndex, 1);
					}
				}
				break;
			case 2:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsRingtone(pendingIndex, 2);
					}
				}
				break;
			case 3:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsRingtone(pendingIndex, 4);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Refreshes the ad on restart only for expandable playlists.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable)
			AdManager.refresh();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror the reads in onCreate. The dialog's scroll offset is read from the live view
	 * only while dialog 2 is open; otherwise it is not written and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", actionProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with BIND_AUTO_CREATE, which creates the service if needed, and registers the three
	 * receivers; onStop nulls them, so each start registers them again. The final update shows
	 * current state when the service is already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev658380.app648075.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, and cancels cache syncing.
	 * Unbinding also happens when a bind was only requested, because bindService already
	 * registered the connection. The view references are cleared so later lookups find the views
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio183784_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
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

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to their names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String typeName;

		switch (type) {
		case 1:
			typeName = getString(R.string.ringtone);
			break;
		case 2:
			typeName = getString(R.string.notification_sound);
			break;
		case 4:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaybackActive())
				return;

			if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action)) {
				// The state name is parsed with valueOf, so a missing or unknown name throws.
				String state = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState) {
				// Playing stops the blinking and leaves the time visible; Paused starts blinking.
				case Playing:
					updatePlaybackUi();
					updatePlayControls(true);
					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayControls(false);
					if (blinkController != null)
						blinkController.start();
					break;
				// Stopped resets the seek bar and time and clears a shown title, leaving the
				// no_track text in place.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayControls(false);
					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayControls(true);
					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				}

				// The list is redrawn after every state change so rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals(action)) {
				int position;

				if (seekBar != null) {
					position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track; a non-empty one is blanked when the service is
				// stopped and a title other than no_track is already shown.
				String nowPlaying = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");

				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					}
				}
				else
					nowPlaying = getString(R.string.no_track);

				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev658380.app648075.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist on a background thread and returns
	 * whether anything changed, so onPostExecute redraws the list on the UI thread; cancellation
	 * is checked before each item.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio183784 radio;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean notifyAdapter = false;

			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean delete = CacheSettings.isCacheEnabled();
				boolean download = CacheSettings.isAutoDownloadEnabled();
				boolean isCurrentPlaylist;
				boolean isCurrentItem;
				AudioItem item;
				AudioItem currentItem;
				boolean hasItem;
				String uri;

				if (radio.audioService != null) {
					isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					isCurrentItem = false;

					// When the service plays another playlist the current item is the empty item,
					// so no playlist item counts as current.
					currentItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, count = radio.playlist.size(); i < count; ++i) {
						if (isCancelled())
							break;

						item = radio.playlist.getItem(i);
						if (item != null) {
							CacheItem.CacheState state;

							uri = item.uri;
							isCurrentItem = item.isSameAs(currentItem);
							hasItem = radio.audioCacheService.hasItem(uri);

							if (hasItem) {
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								// Downloaded items lose their downloaded mark
								// unless cleanup is enabled and the file is still on disk.
								if (cacheItem.downloaded && !(delete && radio.isCachedFile(uri))) {
									radio.audioCacheService.setDownloaded(uri, false);
									notifyAdapter = true;
								}

								state = cacheItem.state;
								// Queued items are downloaded only with auto-download on, and only
								// when cacheable and not live.
								if (download && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive())
										radio.audioCacheService.download(item.uri, false, false);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										notifyAdapter = true;
									}
								}
							}
							// The current item's mark follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isCurrentPlaylist && isCurrentItem) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										notifyAdapter = true;
									}
									else {
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										notifyAdapter = true;
									}
								}
								else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									notifyAdapter = true;
								}
							}
						}
					}
				}
				else {
					// Without the service only the downloaded marks are checked.
					for (int i = 0, count = radio.playlist.size(); i < count; ++i) {
						if (isCancelled())
							break;

						item = radio.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							hasItem = radio.audioCacheService.hasItem(uri);

							if (hasItem && radio.audioCacheService.getItem(uri).downloaded
									&& !(delete && radio.isCachedFile(uri))) {
								radio.audioCacheService.setDownloaded(uri, false);
								notifyAdapter = true;
							}
						}
					}
				}
			}

			return new Boolean(notifyAdapter);
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled run leaves the list as it is.
			if (!isCancelled()) {
				boolean notifyAdapter = ((Boolean)result).booleanValue();
				if (notifyAdapter && radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * With -1 the primary color comes from the toolbar theme's text color, or keeps its previous
	 * value when the theme attribute does not resolve. The secondary color starts equal to the
	 * primary and takes the themed color with the primary as fallback. Only the primary color
	 * tints the play, pause and stop buttons and the title and time texts.
	 */
	private void applyThemeColors(int playerControlsColor) {
		if (playerControlsColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
			primaryColor = playerControlsColor;

		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
		}

		ImageView temp = (ImageView)findViewById(R.id.play);
		if (temp != null)
			temp.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		temp = (ImageView)findViewById(R.id.pause);
		if (temp != null)
			temp.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);
		temp = (ImageView)findViewById(R.id.stop);
		if (temp != null)
			temp.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Replaces the refresh icon with a spinner; before the menu exists it only sets actionProgress
	 * so onCreateOptionsMenu applies it later.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			actionProgress = false;
		}
		else
			actionProgress = true;
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		actionProgress = false;
	}

	/**
	 * Runs only when the service plays this playlist. The title is taken from the service only
	 * when trackTitleView is null, as after playTrack or onStop. Removing the updater before
	 * posting keeps a single chain; two calls in a row would otherwise produce two updates a
	 * second.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaybackActive()) {
			if (audioService.isActive()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				if (position != -1)
					setCurrentTime(TimeFormatter.format(position));
				else
					setCurrentTime("0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(positionUpdater);
					currentTimeView.postDelayed(positionUpdater, 1000);
				}
			}
			else
				setCurrentTime("0:00");

			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this playlist, play in
	 * every other case.
	 */
	private void updatePlayControls(boolean playing) {
		boolean showPause = playing && isPlaybackActive();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps its playlist, then scrolls to the
	 * row saved by savePlaybackPrefs.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_radio183784));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int playlistIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(playlistIndex);
			}
			// Second place where a fresh start may play track 0, with the same rule as
			// onServiceConnected.
			if (initialLoad && playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
					playTrack(0);
				initialLoad = false;
			}
		}
	}

	/**
	 * The manager reads its input from a static slot, so a template playlist carrying folder,
	 * modes and activity name is set there before the EXPAND intent. The resource ids tell it what
	 * to expand, and SAVE_AFTER_EXPANDING makes it write the JSON file. The spinner stays until
	 * PLAYLIST_EXPANDED or an ERROR arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio183784_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio183784/radio_playlist_648075_658380_183784";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = getClass().getName();

		Radio183784_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio183784_track_files);
		expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio183784_track_titles);
		expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio183784_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio183784_track_types);
		expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME",
				"Radio183784_playlist.json");
		expandIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * A stored PLAYLIST_MODE wins and is parsed with valueOf, so an unknown name throws; without
	 * one the mode comes from the playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String storedMode = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * The cursor moves first, and the item is then read through the adapter, which must hold this
	 * playlist. Without an item or a service nothing is sent, though the cursor has still moved.
	 * Clearing trackTitleView makes the next updatePlaybackUi take the title from the service.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(index);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Hands a replacement playlist to the service while keeping its current track. If the
	 * service's list differs from the activity's and is not the same playlist as the new one, the
	 * service keeps its list. Otherwise the current item is located in the new list by identity,
	 * then by uri; for example, an item that moved from index 3 to 5 makes 5 current.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSameAs(newPlaylist))
						return;

					int itemIndex = serviceList.getCurrentIndex();

					if (itemIndex == -1
							|| !AudioItem.areSame(serviceList.getItem(itemIndex), audioService.getCurrentItem())) {
						AudioItem temp = audioService.getCurrentItem();
						if (temp != null) {
							itemIndex = newPlaylist.indexOf(temp);
							if (itemIndex == -1)
								itemIndex = newPlaylist.indexOfUri(temp.uri);
						}
						else
							itemIndex = -1;
					}

					if (newPlaylist.isValidIndex(itemIndex))
						newPlaylist.setCurrentIndex(itemIndex);
				}
				// The playback state is copied so the new list reports what the service is doing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Needs mounted external storage; live streams are refused, and so is a ringtone on a device
	 * without telephony. Otherwise SetRingtoneService receives the item, its folder and the type,
	 * and reports back through broadcasts.
	 */
	private void setAsRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);

				if (item != null) {
					if (item.type.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
								Toast.LENGTH_LONG).show();
					else if (!isPhoneAvailable() && type == 1)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
					Toast.LENGTH_LONG).show();
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, together with the playlist's
	 * state and index, in this activity's preferences; commit writes synchronously.
	 */
	private void savePlaybackPrefs() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so it must be set before the SAVE
	 * intent starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.action.SAVE",
				null, this, Radio183784_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME",
				"Radio183784_playlist.json");
		Radio183784_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private boolean isPlaybackActive() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Runtime check from API 23; earlier versions grant the right at install, so true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Assumes a phone when no TelephonyManager is returned; PHONE_TYPE_NONE means no telephony.
	 */
	private boolean isPhoneAvailable() {
		boolean avaliable = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
			avaliable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return avaliable;
	}

	/**
	 * Stores the pending action first so a later permission result can finish it. The request code
	 * is the group type, which onRequestPermissionsResult routes on; with the permission already
	 * granted the action runs here, mapping group 3 to alarm type 4.
	 */
	private void requestWritePermission(final int type, final int position) {
		pendingType = type;
		pendingIndex = position;

		boolean hasPermission = ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;

		if (!hasPermission) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// After an earlier denial a confirmation dialog explains the request; declining or
			// cancelling clears the pending values.
			if (showRationale) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio183784.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							pendingType = -1;
							pendingIndex = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
		else {
			switch (type) {
				case 1:
					setAsRingtone(position, 1);
					break;
				case 2:
					setAsRingtone(position, 2);
					break;
				case 3:
					setAsRingtone(position, 4);
					break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Opens the system screen for granting this app the write-settings right with request code 50;
	 * onActivityResult continues from there.
	 */
	private void requestWriteSettings(final int type, final int position) {
		pendingType = type;
		pendingIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev658380.app648075"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Code 50 continues to the storage permission step when settings can now be written and an
	 * action is still pending; otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1)
						requestWritePermission(pendingType, pendingIndex);
				}
				else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist objects and stores it
	 * under PLAYLIST_MODE, which getShuffleMode reads first; a null or empty message shows no
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist current = null;
		if (audioService != null)
			current = audioService.getPlaylist();
		if (current != null)
			current.shuffleMode = shuffleMode;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service gets the mode through its setter and the mode is stored under REPEAT_MODE; a
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * One listener serves both buttons, so callers switch on the button value.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
			DialogInterface.OnCancelListener cancelCallback) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, callback)
				.setNegativeButton(android.R.string.cancel, callback)
				.setOnCancelListener(cancelCallback)
				.create()
				.show();
	}

	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Receives results from the playlist manager while the activity is started.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrent = true;

			if ("com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the old one, and false without a service, so the hand-over below only
				// runs with a service.
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(
								playlist)))
					isCurrent = false;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list gets repeat OFF and the stored shuffle mode, is synced to the
				// service, shown, and saved back through the manager.
				Playlist loaded = Radio183784_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlaybackActive()
						&& audioService.getState() == AudioService.PlaybackState.Paused
						&& blinkController != null)
						blinkController.start();
				}
			}
			else if ("com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(
								playlist)))
					isCurrent = false;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Same hand-over as a load but without saving, since the expand request asked the
				// manager to save; the spinner is hidden even when no playlist came back.
				Playlist expanded = Radio183784_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					if (isCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev658380.app648075.Radio183784.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");

				if (status != null) {
					// The status name is parsed with valueOf; only ERROR_EXPANDING affects the UI,
					// by hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev658380.app648075.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
