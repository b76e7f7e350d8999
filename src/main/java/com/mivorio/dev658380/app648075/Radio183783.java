/*
 * Shows this screen's list of radio and audio tracks and drives playback through a bound
 * AudioService. The playlist is either built directly from resource arrays or obtained from
 * Radio183783_PlaylistManager, which loads a saved file or expands the resource list and replies
 * with broadcasts that PlaylistManagerReceiver handles. The activity and the service share the
 * Playlist object. isPlaylistActive tells whether the service is playing this playlist, and the
 * playback UI and most broadcast handling only run while it is true. Context-menu actions cover a
 * track-info dialog filled by background tasks, setting a track as a ringtone after a
 * write-settings and storage permission chain, sharing, and cache download, delete and reset.
 * onStart binds the service and registers the receivers, and onStop undoes both; instance state
 * carries the track-info dialog and refresh-spinner flags across recreation.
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
import android.media.RingtoneManager;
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

/**
 * Buttons and playlist rows all call back into this class: it is the click listener for the player
 * buttons and the adapter's context-menu and item-click callback.
 */
public class Radio183783 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCallback, PlaylistAdapter.ItemClickListener {
	private static boolean sEnabled = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
	 * with the key "none".
	 */
	private static ActivityHelper sAdHelper = new ActivityHelper();

	/**
	 * Joined as PLAYLIST_FOLDER + "/" + PLAYLIST_FILENAME to form the playlist folder, which is
	 * also the asset path prefix when track info is read from a bundled file.
	 */
	private static final String PLAYLIST_FOLDER = "Radio183783"; // no ending slash
	private static final String PLAYLIST_FILENAME = "radio_playlist_648075_658380_183783";
	/**
	 * The single file name used for every load, save and expand request sent to the playlist
	 * manager, so all three operate on the same stored playlist.
	 */
	private static final String JSON_FILENAME = "Radio183783_playlist.json";

	/**
	 * Ids for the managed showDialog mechanism; onCreateDialog builds and onPrepareDialog fills
	 * the dialog for each id.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Values 1 to 3 are used both as runtime-permission request codes and as pendingRequestCode
	 * values; REQUEST_WRITE_SETTINGS is only the activity-result code for the system
	 * write-settings screen.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed on one
	 * side only would silently restore null, false or 0.
	 */
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Holds progressShowing, so a refresh spinner that was requested before the menu existed is
	 * still shown after recreation.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Only replaced when applyColors receives a colour other than -1.
	 */
	private int controlsColor;

	/**
	 * Mirrors the text last put on the track title, set only through setTrackTitle; it is saved in
	 * instance state and compared with the no_track string when stop broadcasts arrive.
	 */
	private String statusText;

	/**
	 * -1 means not yet resolved; onCreate resolves it once from AppTheme.
	 */
	int themeId = -1;

	/**
	 * Set when audioConnection connects and cleared in onDestroy; most callers null-check it,
	 * because it is null until the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Filled by cacheConnection; while audioCacheService is null, the cache actions in
	 * onContextItemSelected start AudioCacheService with an intent instead of calling it directly.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and dropped in onStop so no background pass outlives the visible activity.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog and filled in
	 * onPrepareDialog; onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the dialog's scroll view, saved on recreation and reapplied by a post in
	 * onPrepareDialog; showTrackInfo resets it to 0 for new content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is still being fetched; while non-null it is saved as a parcelable, so after
	 * recreation onPrepareDialog for the progress dialog restarts the fetch.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch for the info dialog; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * hasNewHtml treats a URI equal to this value as having nothing new, so a live item with that
	 * URI skips the metadata fetch and gets empty stream info at once.
	 */
	volatile String lastBadHtml; // html that did not contain Mp3 information

	/**
	 * Computed from the track resource arrays; when true, onStop saves the playlist, onRestart
	 * refreshes ads and onCreate goes through the playlist manager.
	 */
	private boolean playlistExpandable;
	/**
	 * True only when the activity starts without saved state. Whichever of refreshPlaylistView or
	 * onServiceConnected first sees both a playlist and the service may auto-start track 0, then
	 * clears it so this happens at most once.
	 */
	private boolean initialLoad;

	// Set while the activity is retained across a configuration change.
	private boolean configRetained;

	/**
	 * Assumed non-null after onCreate; several methods call getAdapter on it without checking.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu entry, null until onCreateOptionsMenu runs and also when needRefreshAction
	 * is false; showRefreshProgress and hideRefreshProgress need it to swap the action view.
	 */
	private MenuItem refreshItem;
	/**
	 * True means a spinner was requested while refreshItem was null; onCreateOptionsMenu shows it
	 * once the item exists, and showRefreshProgress clears the flag when it can show the spinner
	 * directly.
	 */
	private boolean progressShowing; // start this showing
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is meant to be open. The dialog's OK and cancel handlers clear
	 * it, and onCreate uses it to avoid auto-expanding while the dialog is restored.
	 */
	boolean showingTrackInfo;

	/**
	 * May be replaced by the service's own instance when both hold the same content, so that the
	 * adapter and the service share one current index and playback state.
	 */
	private Playlist playlist;
	private PlaylistLoader pendingLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Replaced in onStart with the stored default play mode.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so quick successive messages replace each other instead of queueing.
	 */
	private Toast toast = null;

	/**
	 * The pending permission request's request code, or -1 when none is
	 * pending.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Passed to service to set ringtone.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Initial translucent white, replaced by applyThemeColors; accentColorLight starts equal and
	 * is derived from it in the same method.
	 */
	private int accentColor = 0xdfffffff;
	private int accentColorLight = 0xdfffffff;

	/**
	 * Decide which context-menu entries onCreateItemContextMenu offers; onContextItemSelected
	 * checks the same flags again before acting.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareInActionBar = false;

	/**
	 * Only true between onServiceConnected and either a disconnect or onStop.
	 */
	private boolean serviceBound = false;
	// Set once a bind has been requested, until onStop unbinds.
	private boolean bindRequested = false;
	/**
	 * Created with the activity, so posted runnables run on the UI thread; background fetch
	 * results reach the dialogs through it.
	 */
	private final Handler handler = new Handler();

	// BlinkController is for toggling the currentTimeView visibility to show the
	// stream is paused.
	private boolean blinkOn = false;

	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * On connect, takes the service from the binder, refreshes the controls, restarts the pause
	 * blinker if needed and reconciles the service playlist with this one.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Assumes the binder is an AudioServiceBinder; the service comes from
			// serviceReference.get() and may be null, which the later checks allow for.
			AudioServiceBinder binder = (AudioServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Called before the playlist reconciliation, so the title and time reflect whatever
			// the service was already playing.
			updatePlaybackUi();

			// Make sure the blinker is running if paused.
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// An empty service takes this playlist. A service holding the same content keeps its
			// instance, and the activity and adapter switch to it so the selection and state match
			// what is playing. Any other service playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					// The service has no playlist yet, so hand it ours.
					audioService.setPlaylist(playlist);
					// Each place in this class that hands the service a playlist sets playerType
					// to 3 in the same way.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// Same content in the service: use the service's instance.
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}

				// Example: on a fresh launch with the service stopped, track 0 starts. With the
				// service paused on a different playlist, track 0 also starts. Paused on this same
				// playlist, nothing is started. refreshPlaylistView applies the same rule.
				if (initialLoad) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	/**
	 * Once connected, points the cache service at this screen's own cache file, so its records
	 * stay separate.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("Radio183783_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// A pending loader tied to the lost cache connection is dropped.
			pendingLoader = null;
		}
	};

	/**
	 * Each run shows the time view if blinkOn was set and hides it otherwise, then flips the flag,
	 * so successive runs make the paused time blink.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Toggle.
				blinkOn = !blinkOn;
			}
		}
	});

	// Updates the playback position once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// The updater reposts itself only while the service reports playing, so the one-second
			// chain ends by itself on pause or stop; updatePlaybackUi starts it again.
			if (audioService != null) {
				// Posts on the seek bar when there is one, otherwise on the time view. A position
				// of -1 shows "0:00".
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Format:
	 *  Title (Album, Artist, Year)
	 *
	 * @param item
	 * @return
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Example: title "Song", album "A", year "1999" gives "Song (A, 1999)", plus " <uri>" when
		// shareable. Without a title only the URI is used. A null item gives an empty result.
		String s = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				s = item.title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The details in brackets are joined with ", " in the fixed order album, artist,
				// year. Example: no album, artist "B" and year "2001" give "Song (B, 2001)"; with
				// none of the three there are no brackets at all.
				if (hasAlbum || hasArtist || hasYear) {
					s += " (";
				}

				if (hasAlbum) {
					s += album;
					if (hasArtist) {
						s += ", " + artist;
					}

					if (hasYear) {
						s += ", " + year;
					}
				} else if (hasArtist) {
					s += artist;

					if (hasYear) {
						s += ", " + year;
					}
				} else if (hasYear) {
					s += year;
				}

				if (hasAlbum || hasArtist || hasYear) {
					s += ")";
				}

				// The item's URI is added only when the item reports a shareable URI, separated by
				// one space.
				if (item.hasShareableUri()) {
					if (s.length() > 0) {
						s += " ";
					}

					s += item.uri;
				}
			} else {
				// An untitled item falls back to its raw URI, without checking whether it is
				// shareable.
				if (item.uri != null && item.uri.length() > 0) {
					s = item.uri;
				}
			}
		}

		// An empty result stays empty rather than wrapped, so callers can tell and substitute the
		// app name.
		return s.length() == 0 ? s : getString(R.string.listening_to, s);
	}

	/**
	 * Shows the info dialog for an item, given stream info that may be null or the empty sentinel.
	 * It clears the task and item first, so onSaveInstanceState no longer treats a fetch as
	 * pending. The dialog work is posted to the UI thread through handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String nl = System.getProperty("line.separator");

					// With real stream info, the song title goes after the item title with a blank
					// line between them. A five-line stream block is also built, where a nonzero
					// status shows the online text and zero the offline text.
					if (info != null && info != ShoutcastInfo.empty()) {
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						String explainStatus = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = explainStatus + nl +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New content starts scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(DIALOG_SHOW_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Returns false for a null URL and for the URL recorded in lastBadHtml; any other URL counts
	 * as possibly having new information.
	 */
	private boolean hasNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Hands newPlaylist to the service. If the service holds a playlist that differs from the
	 * activity's current one but has the same content as newPlaylist, the service's current track
	 * is carried over first. If the service's playlist has different content altogether, the
	 * method returns without handing anything over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// An equal service playlist needs no index carry-over; only the playback state is
				// copied below.
				if (!svcPlaylist.isEqualTo(playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Keep the track the service is playing selected in the new playlist.
					int index = svcPlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at the item the service
					// is playing. Otherwise the item is looked up in newPlaylist, first as an item
					// and then by URI, and a null current item gives -1.
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}

					// Only a valid index is applied, so a track that is not found (-1) leaves
					// newPlaylist's own current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copying the service's state lets the adapter draw the playing or paused row
				// correctly.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached both after reconciliation and when the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A colour of -1 keeps the current controls background. The text colour goes to
	 * applyThemeColors, where -1 means derive it from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int color, int textColor) {
		if (color != -1) {
			controlsColor = color;

			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean isHelperEnabled() {
		return sAdHelper.check(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Each entry's group id encodes the action and its item id carries the row index;
	 * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3
	 * alarm and 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires phone hardware; setRingtone checks this again.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
	 * then scrolls to the row saved by savePlaybackState under "listIndex", 0 if none was saved.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_radio183783));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// getPreferences is private to this activity class, so the saved scroll position is
			// not shared with other screens.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// Same first-launch auto-play rule as in onServiceConnected; whichever runs first once
			// both a playlist and the service exist consumes initialLoad.
			if (initialLoad && playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}

				initialLoad = false;
			}
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
	 * JSON_FILENAME. The result arrives later as a PLAYLIST_EXPANDED or ERROR broadcast, and the
	 * refresh spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio183783_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = PLAYLIST_FOLDER + "/" + PLAYLIST_FILENAME;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = getClass().getName();

		// The playlist settings travel through a static slot on the manager rather than in the
		// intent, so they are stored before the service is started.
		Radio183783_PlaylistManager.setCurrentPlaylist(builder.build());

		// Resource ids, not the arrays themselves, are passed, so the manager reads the four
		// parallel arrays itself.
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183783_track_files);
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183783_track_titles);
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183783_track_descriptions);
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183783_track_types);
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", JSON_FILENAME);
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Uses the same static hand-off as expandPlaylist. The PLAYLIST_SAVED broadcast that follows
	 * is received but needs no action.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.action.SAVE", null, this, Radio183783_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", JSON_FILENAME);
		Radio183783_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions are ignored, so no track starts for them.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts the current index. Pause and stop only
	 * forward the action to a bound service. Previous and next go to the service when it is
	 * playing this playlist; otherwise they only move the selection locally and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// With no playlist, index 0 is sent.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is not playing this playlist, previous and next just move the
				// highlighted row; nothing starts playing.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and announces the new one in a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
				// playlist the cycle starts from OFF, so the first press selects ONE_TRACK.
				Playlist.RepeatMode nextRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (nextRepeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * True only when the service exists and holds a playlist with the same content as this one;
	 * the playback UI and AudioServiceReceiver use it to ignore playback of other playlists.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The item id is the row index and the group id is the action. Groups 11 and 12 download with
	 * and without auto-play, 13 cancels a download, 14 and 15 play, 16 and 17 pause and stop, 18
	 * rewinds and 19 deletes a cached item. Unknown groups and id -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consume = true;

		// An id of -1 carries no row index, so the base class gets the event.
		int index = item.getItemId();
		if (index != -1) {
			int group = item.getGroupId();
			if (group == 1) {
				if (ringtoneMenuEnabled) {
					// Setting a sound is a chain: write-settings access first (checked only on API
					// 23 and up), then storage permission, then setRingtone. Each step that has to
					// wait stores the pending code and index.
					if (canWriteSettings()) {
						checkStoragePermission(REQUEST_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, index);
					}
				}
			} else if (group == 2) {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(REQUEST_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
					}
				}
			} else if (group == 3) {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(REQUEST_ALARM, index);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM, index);
					}
				}
			} else if (group == 4) {
				if (shareMenuEnabled) {
					// Start an activity that can handle the Share intent
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String s = buildNowPlayingText(audioItem);
							// An empty description falls back to the app name, so the share text
							// is never blank.
							if (s.length() == 0) {
								s = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, s);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
			} else if (group == 6) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLive();

						// trackInfoItem is set before showDialog, so onPrepareDialog for the
						// progress dialog finds it and starts the fetch.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			} else if (group == 11) {
				// Only cacheable items that are not live streams are downloaded. The service is
				// called directly when connected; otherwise an intent starts it.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
			} else if (group == 12) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			} else if (group == 13) {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			} else if (group == 14) {
				playTrack(index);
			} else if (group == 15) {
				// Resume track.
				playTrack(index);
			} else if (group == 16) {
				// Pause current track.
				if (audioService != null && playlist != null) {
					// Pause acts only when the service is playing this playlist and the chosen row
					// is its current track; pausing any other row does nothing.
					boolean isServicePlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);

					if (isServicePlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			} else if (group == 17) {
				// Stop current track.
				if (audioService != null && playlist != null) {
					boolean isServicePlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);

					if (isServicePlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			} else if (group == 18) {
				// Reset the track to the beginning.
				if (audioService != null && playlist != null) {
					// The rewind seeks the playing track to 0 and clears its cached progress; a
					// track that is not playing only has its cached progress cleared. The rows are
					// redrawn only when one of these changes happened.
					boolean sync = false;

					boolean isServicePlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index);

					if (isServicePlaying) {
						sync = true;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							sync = true;
						}
					}

					if (sync) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (group == 19) {
				// Delete item.
				if (playlist != null) {
					// The cached copy is removed by URI, either through the connected service or
					// by starting it with a delete intent.
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
			} else {
				consume = false;
			}
		} else {
			consume = false;
		}

		// Anything not handled here falls back to the base class.
		if (!consume) {
			consume = super.onContextItemSelected(item);
		}

		return consume;
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so access is assumed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Records the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen, whose result reaches onActivityResult, which resumes the chain. Cancel, back or any
	 * other button clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev658380.app648075"));
							// Started for a result so onActivityResult can recheck access and
							// continue.
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// The negative case falls through to default, so every button other
							// than OK ends the request.
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Records the pending request, then either explains and asks, asks directly, or, if storage is
	 * already granted, sets the sound at once and clears the pending state. The asynchronous
	 * answer arrives in onRequestPermissionsResult, which reads pendingItemIndex.
	 */
	private void checkStoragePermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// The rationale dialog is shown only when the platform says an explanation is due;
		// otherwise the permission is requested without one.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored pendingRequestCode, so the answer can be
									// matched to ringtone, notification or alarm.
									ActivityCompat.requestPermissions(
											Radio183783.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// The already-granted path sets the chosen sound type directly.
			switch (requestCode) {
			case REQUEST_RINGTONE:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id it receives; back
	 * or an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create();

		dialog.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
	 * service is playing this playlist; any other case shows play.
	 */
	private void updateControls(boolean isPlaying) {
		boolean servicePlaying = isPlaying && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (servicePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (servicePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist, which may be different
	 * objects, and stores its name under PLAYLIST_MODE. getPlaylistMode reads that value first
	 * from then on.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}

		// The service's playlist is updated separately because it may not be the activity's
		// instance.
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
		}

		// This named preferences file is not per-activity, so the shuffle choice is shared by
		// every screen that reads it. commit writes synchronously before the toast.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the repeat mode on the service and the activity playlist and stores its name under
	 * REPEAT_MODE in the same shared file.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Empty or null text shows nothing; otherwise the single reused toast's text is replaced and
	 * shown.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the list is
	 * set up before any playlist is shown, and saved state is restored before deciding whether to
	 * auto-expand. The playlist then comes from the manager or, for a plain list, is built from
	 * resources at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Radio183783_activity_title);

		// Inflate the radio controls into their stub.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View song = musicControlsStub.inflate();

			// If inflation gives no view, the stub is hidden so no empty space remains.
			if (song == null) {
				musicControlsStub.setVisibility(View.GONE);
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

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Fixed size tells the list that item changes do not resize it, which saves layout passes
		// on redraws.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once; a value already set is kept.
		if (themeId == -1) {
			themeId = AppTheme.getThemeId(this);
		}

		boolean haveSpinner = false;
		// Restores dialog text, the pending fetch, the status line and the refresh flags.
		// haveSpinner marks a fetch that was still running, which later blocks auto-expansion.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

			// A pending item means the progress dialog will be restored, and its onPrepareDialog
			// restarts the fetch.
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				haveSpinner = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			// The restored status line is shown immediately rather than waiting for a service
			// broadcast.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressShowing = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Only a launch without saved state may auto-play track 0.
		initialLoad = (savedInstanceState == null);

		// If the manager is already loading or expanding, no new request is sent; on a fresh
		// launch the flags are recomputed, and a running expansion shows the spinner.
		if (!Radio183783_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio183783_track_types, R.array.Radio183783_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				boolean autoExpand = false;

				// Auto-expansion is allowed only when no info dialog or pending fetch is being
				// restored.
				if (!showingTrackInfo && !haveSpinner) {
					autoExpand = true;
				}

				Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.action.LOAD", null, this, Radio183783_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", JSON_FILENAME);

				// Accept a saved playlist up to a day old, or any age while
				// track info is being shown.
				long maxAge = autoExpand ? 1000 * 60 * 60 * 24 : 0;
				// 1000 * 60 * 60 * 24 is 86,400,000 ms, well inside int range before widening to
				// long. With no dialog restored, a saved file up to a day old is accepted. If the
				// manager cannot load one, PLAYLIST_NOT_LOADED leads to expandPlaylist.
				intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

				startService(intent);
			} else {
				// A plain list is built synchronously from the four resource arrays and shown at
				// once, with no manager involved.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = PLAYLIST_FOLDER + "/" + PLAYLIST_FILENAME;

				builder = builder.withResources(
						this,
						R.array.Radio183783_track_files,
						R.array.Radio183783_track_titles,
						R.array.Radio183783_track_descriptions,
						R.array.Radio183783_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;

				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// Saved state already holds these flags, so they are recomputed only on a fresh
			// launch.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio183783_track_types, R.array.Radio183783_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio183783_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume control goes to the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The window manager's default display gives the current rotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 derives the accent colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog. The info dialog's
	 * content view is kept in trackInfoView so onPrepareDialog can fill it each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Inflated without a parent because the AlertDialog owns it.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog cancels a running fetch, clears the pending item and
			// removes the dialog, so it is not restored after recreation.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// With no running task nothing is removed here.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Keeps the share entry only when it belongs in the action bar and the refresh entry only when
	 * the playlist can be refreshed. A spinner requested before the menu existed is applied now
	 * that refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The same action flag is set twice, the second time together with the share icon.
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressShowing) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// createOptionsMenu is the base class's own hook, not the framework's onCreateOptionsMenu.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any running fetch and drops references to the pending item and the service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Items that set handled are consumed here; the rest, including the shuffle entries, are also
	 * passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share:
			handled = true;
			String s = "";

			// While the service is active, the share text comes from its now-playing text,
			// skipping the no_track placeholder, and the current item's shareable URI is appended.
			// Example: "Song" plus a shareable URI gives listening_to("Song") followed by a space
			// and the URI.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						s = getString(R.string.listening_to, title);
					}
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += audioItem.uri;
				}
			} else {
				// If not playing, look at the selected track.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					// When nothing is playing, the selected row is described instead with
					// buildNowPlayingText.
					AudioItem playlistItem = playlist.getCurrentItem();
					s = buildNowPlayingText(playlistItem);
				}
			}

			// As in the context-menu share, empty text falls back to the app name.
			if (s.length() == 0) {
				s = getString(R.string.listening_to, AppTheme.getAppName(this, themeId));
			}

			// Start an activity that can handle the Share intent
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, s);
			startActivity(sendIntent);
			break;

		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.refresh:
			handled = true;

			// The scroll position and playback state are saved first, so the list can return to
			// the same row after the expanded playlist arrives.
			savePlaybackState();
			expandPlaylist();
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;

		// This entry only reports that there is no current track.
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		// onRetainCustomNonConfigurationInstance runs after onPause during a configuration change,
		// so the flag stays true from then until the next pause.
		configRetained = false;
	}

	/**
	 * Runs on every showDialog. The info dialog gets its text sections filled, and the progress
	 * dialog starts the fetch that will eventually call showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_SHOW_TRACK_INFO) {
			// Only filled while the dialog is meant to be open and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				// Title.
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}

				// Show Artist.
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Artist, album, year, stream and description each have a heading, a divider and a
				// text view; all three show only when that text is non-empty and are hidden with
				// GONE otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Show Album.
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Show Year.
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Show stream info.
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Show Description.
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the new text is laid out;
							// scrolling at once would be limited to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses the fetch by item kind. A live stream gets MetadataTask unless its URI is
			// the one in lastBadHtml, which shows empty stream info at once. A bundled asset gets
			// AssetTrackInfoTask on an opened file descriptor. Anything else gets StreamInfoTask
			// on the URI.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					// The URI is remembered in trackInfoItem so a recreation in the middle of the
					// fetch restarts it.
					if (hasNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						MetadataTask metadataTask = new MetadataTask(new Radio183783$15(this, audioItem));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = audioItem;

					// Assets and other streams share one callback; only the task that feeds it
					// differs.
					DetailsCallback callback = new Radio183783$16(this, audioItem);

					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String path = audioItem.uri;
							// Example: URI "a.mp3" with the default folder opens
							// "Radio183783/radio_playlist_648075_658380_183783/a.mp3". An empty or
							// null base leaves the URI as the full path.
							String basePath = playlist != null ? playlist.folder : PLAYLIST_FOLDER + "/" + PLAYLIST_FILENAME;
							if (basePath != null && !"".equals(basePath)) {
								path = basePath + "/" + path;
							}

							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
						} catch (IOException ex) {
							// If the asset cannot be opened, the pending state is cleared and the
							// dialog shows title and description without stream info.
							ex.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed in a posted runnable,
				// after this prepare call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Uses the stored pendingItemIndex, because the permission result carries no row. The sound is
	 * set only when the first result is granted. The pending state is cleared afterwards for every
	 * code, including codes handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Cleared even on denial, so a later grant cannot act on a stale row.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Ads are refreshed on return only for expandable playlists.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration change, for code that checks configRetained.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending fetch item, the dialog text, the refresh flags and the status line. The
	 * scroll offset is saved only while the dialog is showing with its view; otherwise the key is
	 * missing and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A null item is not written, so onCreate reads null and sees no fetch pending.
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}

		outState.putString(LAST_BAD7_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view at this moment, so it is current for the
		// restore.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressShowing);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Reads the default play mode, binds the service once, registers each receiver once, then
	 * refreshes the controls. onStop undoes the binding and the receivers, so each start or stop
	 * pair stays balanced.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// bindRequested stops a second bind between requesting one and the connection arriving.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// clears the field so the next onStart registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev658380.app648075.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Stores the first fully visible row under "listIndex", using 0 when no row is fully visible,
	 * and, with a playlist, its playback state name and current track.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, for example when one row is taller than the
			// list.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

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
	 * Saves an expandable playlist unless the manager is already saving or expanding it. Then it
	 * cancels the cache pass, unbinds, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipping the save while the manager is busy avoids a second request on the same file.
		if (playlistExpandable && !Radio183783_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Any requested or completed binding is unbound here.
		if (serviceBound || bindRequested) {
			// A bind that was requested but never connected is also unbound, since bindService
			// already registered the connection.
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

		// The title view and seek bar are looked up again later, and a null trackTitleView lets
		// updatePlaybackUi reload the title.
		trackTitleView = null;
		seekBar = null;

		// Clears both the visible spinner and any pending spinner request.
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Counts the device as having telephony when no TelephonyManager is available; only a phone
	 * type of NONE means no telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;

		TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telMan != null) {
			hasTelephony = telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasTelephony;
	}

	/**
	 * Needs mounted external storage, a valid row and a non-live item; a ringtone additionally
	 * needs telephony. The work itself goes to SetRingtoneService with the item, the playlist
	 * folder and the sound type.
	 */
	private void setRingtone(int itemIndex, int type) {
		boolean mounted = "mounted".equals(Environment.getExternalStorageState());
		if (!mounted) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(itemIndex)) {
				item = playlist.getItem(itemIndex);
			} else {
				item = null;
			}

			if (item != null) {
				// A live stream has no file to copy, so it is refused with a message naming the
				// sound type.
				if (item.type.isLive()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value; the
	 * callers in this class pass only these three.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;

		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		default:
			throw new java.lang.IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Selects the row, hands the playlist to the service and sends a play intent for that index.
	 * Nothing is sent when there is no adapter item for the index or no service yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter, so a missing adapter means nothing is played.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			audioItem = playlistAdapter.getItem(index);
		}

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the title view makes updatePlaybackUi fetch the new now-playing text.
			trackTitleView = null;

			// When not bound, the play intent itself is used to bind, so the connection callback
			// refreshes the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Order of sources: the stored preference, then the activity playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String modeName = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = (modeName != null) ? Playlist.ShuffleMode.valueOf(modeName) : null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Does nothing unless the service is playing this playlist. It loads the title only when
	 * trackTitleView is null, shows the position, and while playing restarts the one-second
	 * updater.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.isActive()) {
				// A null view marks the title as stale, for example after playTrack or onStop.
				if (trackTitleView == null) {
					String s = audioService.getNowPlayingText();
					setTrackTitle(s);
				}

				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					// Update progress for as long as the player is playing.
					if (currentTimeView != null) {
						// Removing before posting keeps a single updater chain, even when this
						// runs often.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTime("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * When returning from the write-settings screen with access granted, the chain resumes at the
	 * storage check using the stored request; without access the pending state is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Retry pending permission request.
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					checkStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Also records the text in statusText so it survives recreation.
	 */
	private void setTrackTitle(String s) {
		statusText = s;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * -1 takes the accent colour from the toolbar theme's text colour; if there is no toolbar
	 * theme, the previous accent is kept. The accent tints the play, pause and stop icons and the
	 * title and time text.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				// Apply toolbar text or icon color.
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.accentColor = accentColor;
		}

		// The light variant starts as the accent and is replaced by the theme's text colour with
		// the accent as fallback.
		accentColorLight = this.accentColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColorLight = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Background pass that brings cache records in line with files on disk and with what the
	 * service is doing. It returns whether any record changed, and onPostExecute redraws the rows
	 * only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
		/**
		 * All state is read through owner, because this pass runs on a background thread.
		 */
		Radio183783 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Object... data) {
			boolean changed = false;

			if (owner.playlist != null && owner.audioCacheService != null) {
				// When the cache setting is off, found stays false, so each record marked
				// downloaded is reset to not downloaded.
				boolean orphans = CacheSettings.isCacheEnabled();
				boolean predownload = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean isServicePlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// For a service on another playlist, the empty item stands in, so no row
					// counts as current.
					AudioItem current = isServicePlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;

							boolean isCurrent = audioItem.isSameAs(current);

							// Only rows that already have a cache record are checked against their
							// files and states.
							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// Forget downloads whose file is gone.
									boolean found = false;
									if (orphans && owner.audioCacheService != null) {
										String s = uri;
										if (s != null && s.length() > 0) {
											found = (new File(owner.audioCacheService.getPath(s))).exists();
										}
									}

									// A record whose file is missing is marked not downloaded.
									if (!found) {
										owner.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}

								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, queued items are started, except live or
								// non-cacheable ones.
								if (predownload && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLive()) {
										owner.audioCacheService.download(audioItem.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!isServicePlaying || !isCurrent) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Mirror the service state on the current track.
							if (isServicePlaying) {
								// The current row gets STREAMING, PLAYING or PAUSED to match the
								// service; any other service state leaves it unchanged.
								if (isCurrent) {
									if (owner.audioService.isPlaying()) {
										if (owner.audioService.isStreaming()) {
											owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
											changed = true;
										} else {
											owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
											changed = true;
										}
									} else if (owner.audioService.isPaused()) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a service, only the file-existence check runs.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;

							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);

								if (cacheItem.downloaded) {
									boolean found = false;
									if (orphans) {
										String s = uri;
										if (s != null && s.length() > 0) {
											found = (new File(owner.audioCacheService.getPath(s))).exists();
										}
									}

									if (!found) {
										owner.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		/**
		 * Rows are redrawn only when the pass finished and changed something.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Updates the controls from service broadcasts, but only while the service is playing this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Not our playlist.
			if (!isPlaylistActive()) {
				return;
			}

			// Maps the state name to UI. Preparing shows the title and pause and resets the time.
			// Playing restarts the updater. Paused starts the blinker. Stopped resets the seek bar
			// and time and clears the title. The rows are redrawn after any state.
			if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
				intent.getIntExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState) {
				// updateControls(true) shows pause during preparation, before playback has
				// actually begun.
				case Preparing:
					if (audioService != null) {
						String s = audioService.getNowPlayingText();
						setTrackTitle(s);
					}

					updateControls(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;

				// updatePlaybackUi reloads the position and restarts the one-second updater.
				case Playing:
					updatePlaybackUi();

					updateControls(true);

					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// The blinker flashes the time view to mark the pause.
				case Paused:
					updateControls(false);

					if (blinker != null) {
						blinker.start();
					}
					break;

				// The seek bar is looked up again because onStop cleared it.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");

					updateControls(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// The title is blanked on stop unless it already shows the no_track
					// placeholder.
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals(action)) {
				// The time label follows the reported position, with the seek bar moved too when
				// present.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);

					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track placeholder. While the service is stopped, real
				// text is blanked unless the current status is the placeholder. Example: stopped
				// with status "Song" gives "".
				String trackTitle = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");
				if (trackTitle != null && trackTitle.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								trackTitle = "";
							}
						}
					}
				} else {
					trackTitle = getString(R.string.no_track);
				}

				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev658380.app648075.broadcast.ERROR".equals(action)) {
				// Errors appear in the title line; a null message leaves the title unchanged.
				String message = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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

	/**
	 * Reacts to playlist manager results. A load or expansion adopts the manager's playlist, with
	 * repeat OFF and the stored shuffle mode, syncs it to the service and redraws. A failed load
	 * starts an expansion. An expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist; a service with no playlist also counts.
				boolean isServicePlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio183783_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();

					// After a load, the playlist is saved back under the same file name.
					savePlaylist();
					if (isServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Make sure the blinker is running if paused.
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist usable, the list is rebuilt from resources, and the
				// result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a load, without the save step, because the expand request
				// already asked the manager to save.
				boolean isServicePlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio183783_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (isServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Hidden whether or not a playlist came back.
				hideRefreshProgress();
			} else if ("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev658380.app648075.Radio183783.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only an expansion error changes the UI, by stopping the spinner; other
					// statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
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

	/**
	 * Swaps the refresh item for an indeterminate spinner when the menu exists; otherwise
	 * remembers the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressShowing = false;
		} else {
			progressShowing = true;
		}
	}

	/**
	 * Restores the plain refresh item and cancels any pending spinner request.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		progressShowing = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

}
