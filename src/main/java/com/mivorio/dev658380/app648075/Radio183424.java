/*
 * Shows a fixed list of radio stations, built from resource arrays, and drives playback through a
 * bound AudioService. onCreate either builds the playlist from the arrays or asks
 * Radio183424_PlaylistManager to load or expand it, and the results come back as broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, and onStop
 * undoes both. Playback commands go to the service as intents, and its state, position and title
 * broadcasts update the controls only while isPlayingPlaylist holds. The playlist and audioService
 * fields are shared by every path, and the shuffle and repeat choices are kept in shared
 * preferences. A per-row context menu offers track details (fetched by async tasks behind
 * dialogs), sharing, setting a track as a system sound behind permission checks, and cache
 * actions.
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
import android.content.res.Resources;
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

public class Radio183424 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.ContextMenuCallback, PlaylistAdapter.ItemClickListener {

	private static boolean initialFlag = true;

	/**
	 * Static, so every instance of this activity shares one helper; isHelperEnabled passes it the
	 * current activity and the key "none".
	 */
	private static MivorioActivity.ActivityHelper startupHelper = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means not yet resolved; onCreate replaces it with AppTheme.getThemeId, and the share
	 * fallbacks pass it to AppTheme.getAppName.
	 */
	int themeColor = -1;
	private int controlsBackgroundColor;

	private AudioCacheService cacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;
	
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingRequestType and pendingItemIndex hold one sound-setting request while the permission
	 * dialog or the system settings screen is up, because those results come back only with a
	 * request code. Type 1 is ringtone, 2 notification and 3 alarm, as the switches below map
	 * them, and -1 in either field means nothing is pending. Every exit path resets both to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor = 0xDFFFFFFF;

	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called. Together they stop onStart from binding twice before the connection
	 * arrives, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = false;
	/**
	 * True only when onCreate got no saved state. The first of onServiceConnected or
	 * refreshPlaylistView that finds both a playlist and a service applies the auto-play rule and
	 * clears it, so auto-play runs at most once per launch.
	 */
	private boolean freshLaunch;
	private boolean retainingInstance;
	private boolean blinkState = false;
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	private final Handler handler = new Handler();

	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	private PlaylistLoader pendingUpdate;
	private int initialRotation = -1;
	/**
	 * Records that the refresh spinner should show while the refresh menu item does not exist yet;
	 * onCreateOptionsMenu replays it, and it is also kept across recreation.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
	 * can be expanded from its sources.
	 */
	private boolean needRefreshAction;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Compared against a live item's uri before fetching station metadata; when they match, no
	 * fetch is started. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose details are being fetched. It is set before DIALOG_GETTING_INFO is shown, because
	 * that dialog's prepare step reads it to start the fetch, and it is cleared when the result
	 * arrives or the fetch is cancelled. It is also saved in the instance state so the fetch can
	 * restart after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private String statusText;
	
	protected RecyclerView recyclerView;

	/**
	 * Handles broadcasts from the audio service. Every branch is gated by isPlayingPlaylist, so
	 * broadcasts while the service holds some other playlist leave this screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
					intent.getIntExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
					// any other string, and for null.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Stopped resets the seek bar and the time to 0:00, shows the play button
						// and ends any blinking. The title is blanked unless it already shows the
						// no-track text; a null title is left alone.
						case Stopped: {
							resetProgress();
							updateControlButtons(false);
							stopBlinking();
							
							if (statusText != null) {
								if (!statusText.equals((Radio183424.this.getString(R.string.no_track)))) {
									setTrackTitle((""));
								}
							}
							break;
						}
						// refreshPlaybackUi also restarts the one-second progress loop, which
						// stops reposting itself once playback ends.
						case Playing: {
							refreshPlaybackUi();
							updateControlButtons(true);
							stopBlinking();
							break;
						}
						// Paused keeps the play button visible and blinks the time so the pause is
						// visible on screen.
						case Paused: {
							updateControlButtons(false);
							startBlinking();
							break;
						}
						// Preparing shows the service's now-playing text and the pause button
						// before any position arrives, and zeroes the progress.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updateControlButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}
						default: {
							break;
						}
					}
					
					// Make sure the playlist is up to date
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String currentTime = TimeFormatter.format(position);
						setCurrentTime(currentTime);
					} else {
						int position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
						String currentTime = TimeFormatter.format(position);
						setCurrentTime(currentTime);
					}
				} else if ("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				    String nowPlayingText = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");
					// A missing or empty text becomes the no-track string. Other text arriving
					// while the service is stopped is replaced with an empty title, unless the
					// title currently shows the no-track text. For example, while stopped with
					// title "X", new text "Y" gives an empty title; with title no_track it gives
					// "Y".
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Radio183424.this.getString(R.string.no_track);
					} else if (audioService != null) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals((Radio183424.this.getString(R.string.no_track)))) {
									// Text arriving while stopped is not shown
									nowPlayingText = "";
								}
							}
						}
					}
                    setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev658380.app648075.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
					if (message != null) {

						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Receives results from the Radio183424_PlaylistManager service. The playlist itself is not in
	 * the intent; it is handed over through the manager's static current playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the field is replaced, so it compares the service against the
				// playlist this activity had until now. The service is updated when it has no
				// playlist or holds that same playlist, and never when audioService is null.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}

				// Repeat is always reset to OFF on load. getPlaylistMode still sees the old
				// playlist here, so without a stored preference the old playlist's shuffle mode
				// carries over.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// A null result from the manager leaves the current playlist, list and service as
				// they were.
				Playlist playlist = Radio183424_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio183424.this.playlist = playlist;
					Radio183424.this.playlist.repeatMode = repeatMode;
					Radio183424.this.playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before the list refresh so the new playlist's
					// current index already follows the service's track when the rows are drawn.
					syncServicePlaylist(Radio183424.this.playlist);
					refreshPlaylistView();

					// Writes the loaded playlist back through the manager's SAVE action.
					savePlaylistFile();

					if (updateService) {
						audioService.setPlaylist(Radio183424.this.playlist);
						audioService.playerType = 3;
					}
					
					refreshPlaybackUi();

					// After a reload the time must blink again if the service is paused on this
					// playlist, since the UI refresh only handles the playing case.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the playlist is rebuilt from the resource arrays
				// through loadPlaylist.
				loadPlaylist();
			} else if ("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same hand-over as PLAYLIST_LOADED but with no save, because the EXPAND request
				// already asked the manager to save after expanding. The spinner is hidden even
				// when the manager returns no playlist.
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist playlist = Radio183424_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio183424.this.playlist = playlist;
					Radio183424.this.playlist.repeatMode = repeatMode;
					Radio183424.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio183424.this.playlist);
					refreshPlaylistView();
					if (updateService) {
						audioService.setPlaylist(Radio183424.this.playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshSpinner();
			} else if ("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING hides the spinner; other statuses leave it as it is. An
				// unknown status name makes valueOf throw.
				String name = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");
				if (name != null) {
					PlaylistStatus s = PlaylistStatus.valueOf(name);
					switch (s) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * The binder is an AudioServiceBinder whose serviceReference yields the service. After storing
	 * it, the connection refreshes the controls, resumes blinking for a paused playlist and
	 * reconciles the two playlists.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			
			// With an empty service the activity's playlist is given to it without auto-play. When
			// both hold the same playlist, the activity and its adapter adopt the service's
			// instance so they see the index and state the service changes. A different playlist
			// in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}

				// Auto-play on a fresh launch starts track 0 when the service is stopped, or
				// paused on another playlist. A service paused on this playlist stays paused, and
				// one that is playing is never interrupted.
				if (freshLaunch) {
					boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
						playTrack(0);
					}
					freshLaunch = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at this screen's cache file,
	 * "Radio183424_cache.dat".
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.selectFile("Radio183424_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Any pending update is dropped with the connection because it could only be applied
			// through the cache service.
			pendingUpdate = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible; the interval comes from
	 * BlinkController. Nothing happens until the view has been looked up.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * 0xFFFFFFFF means keep the current controls background. The seek-bar color is passed on
	 * unchanged, and the same value makes applyThemeColors use the theme.
	 */
	@Override
	protected void applyColors(int controlsColor, int seekBarColor) {
		if (controlsColor != 0xFFFFFFFF) {
			controlsBackgroundColor = controlsColor;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(seekBarColor);
	}

	/**
	 * The accent comes from the argument, or from the text color of the toolbar_theme attribute
	 * when the argument is 0xFFFFFFFF. onCreate passes -1, which is the same int as 0xFFFFFFFF, so
	 * the first pass always uses the theme.
	 */
	private void applyThemeColors(int progressColor) {
		if (progressColor == 0xFFFFFFFF) {
			int seekBarTheme = ThemeUtils.resolveAttr(Radio183424.this, R.attr.toolbar_theme);
			if (seekBarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio183424.this, seekBarTheme));
			}
		} else {
			this.accentColor = progressColor;
		}
		// toolbarColor defaults to the accent and is replaced by the toolbar theme's text color
		// when that attribute resolves, with the accent passed as its fallback.
		toolbarColor = accentColor;

		int toolbarTheme = ThemeUtils.resolveAttr(Radio183424.this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio183424.this, toolbarTheme), accentColor);
		}

		// SRC_IN tints only the opaque pixels of the icons, so the play, pause and stop glyphs
		// take the accent color with their shapes kept.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}

		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentLayout() {
		Radio183424.this.setContentView(R.layout.audio_main);
	}

	/**
	 * Receives station metadata, or ShoutcastInfo.empty() when there is none, and fills the fields
	 * that onPrepareDialog reads. The task and pending item are cleared first, so the progress
	 * dialog's cancel no longer touches a finished fetch and a saved state no longer restarts it.
	 * The rest is posted to the main handler because it shows dialogs.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);
					// Identity comparison with ShoutcastInfo.empty(), so only that marker object,
					// or null, falls through to the title-only branch.
					if (info != null && info != ShoutcastInfo.empty()) {
						String separator = System.getProperty("line.separator");
						// With a song title the dialog title is the item title, a blank line, then
						// the song. For example "Station" and "Song" give "Station", an empty
						// line, and "Song".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder shoutcast = new StringBuilder();
						
						// A non-zero status reads as online. Each following line is a formatted
						// resource string, separated by the platform line separator.
						shoutcast.append((info.status != 0) ? Radio183424.this.getString(R.string.metadata_status_online) : Radio183424.this.getString(R.string.metadata_status_offline));
						shoutcast.append(separator);
						shoutcast.append(Radio183424.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						shoutcast.append(separator);
						shoutcast.append(Radio183424.this.getString(R.string.metadata_peak_listeners, info.peakListeners));
						shoutcast.append(separator);
						shoutcast.append(Radio183424.this.getString(R.string.metadata_max_listeners, info.maxListeners));
						shoutcast.append(separator);
						shoutcast.append(Radio183424.this.getString(R.string.metadata_bitrate, info.bitrate));
						
						trackInfoShoutcast = shoutcast.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// This dialog never shows artist, album or year, so they are blanked; the
					// description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll position is reset so a newly opened dialog starts at the top
					// instead of at a restored offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null string that differs from lastBadHtml; null gives false.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Precedence is the stored preference, then the playlist's mode, then the service's mode, then
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String storedMode = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * The mode is set on both the activity's and the service's playlist objects, which may be one
	 * object after adoption, then committed synchronously under PLAYLIST_MODE. The toast appears
	 * only for a non-empty status.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}
		String preferencesName = "com.mivorio.dev658380.app648075.AudioActivity";
		SharedPreferences preferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode rather than through its playlist. The value
	 * is committed under REPEAT_MODE, though every load in this class resets repeat to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		String preferencesName = "com.mivorio.dev658380.app648075.AudioActivity";
		SharedPreferences preferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * The same listener serves both buttons, so callers tell them apart through the which
	 * argument. Cancel with the back key goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The pause button shows only while playing this activity's playlist; in every other case the
	 * play button shows. The buttons are looked up lazily because the controls come from an
	 * inflated stub.
	 */
	private void updateControlButtons(boolean playing) {
		boolean visible = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The request is stored before anything else because the permission result carries only the
	 * request code. The type doubles as that code, so onRequestPermissionsResult can map 1, 2 or 3
	 * back to the sound type. Three paths follow: an explanation first, a direct request, or
	 * acting at once when permission is already held.
	 */
	private void requestStoragePermission(int type, int itemNumber) {
		pendingRequestType = type;
		pendingItemIndex = itemNumber;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain the permission request to the user, if it's not a "never ask again", and then try again
				showConfirmDialog(getString(R.string.file_save_permission_request),
								  new DialogInterface.OnClickListener() {
									  public void onClick(DialogInterface dialog, int which) {
										  switch (which) {
											  case DialogInterface.BUTTON_POSITIVE: {
												  // pendingRequestType is used here, not the argument,
												  // since the dialog callback runs later; both hold
												  // the same value until something resets it.
												  ActivityCompat.requestPermissions(Radio183424.this,
																					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																					pendingRequestType);
												  break;
											  } 
											  case DialogInterface.BUTTON_NEGATIVE: {
												  pendingRequestType = -1;
												  pendingItemIndex = -1;
												  break;
											  }
											  default: {
												  pendingRequestType = -1;
												  pendingItemIndex = -1;
												  break;
											  }
										  }
									  }
								  },
								  new DialogInterface.OnCancelListener() {
									  public void onCancel(DialogInterface dialog) {
										  pendingRequestType = -1;
										  pendingItemIndex = -1;
									  }
								  });
			} else {
				// Ask the user for the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// Permission already held, so the sound is set at once and the pending request
				// cleared. A type outside 1 to 3 does nothing.
				case 1: {
					setAsSound(itemNumber, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(itemNumber, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(itemNumber, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Used when the app may not write system settings. The positive button opens the system screen
	 * for this package with request code 50, which onActivityResult matches; the pending request
	 * survives until that screen returns.
	 */
	private void requestSettingsPermission(int type, int itemNumber) {
		pendingRequestType = type;
		pendingItemIndex = itemNumber;
		
		// Explain the permission request to the user, and then try again
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				  new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  switch (which) {
							  case DialogInterface.BUTTON_POSITIVE: {
								  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								  intent.setData(Uri.parse("package:com.mivorio.dev658380.app648075"));
								  startActivityForResult(intent, 50);
								  break;
							  } 
							  case DialogInterface.BUTTON_NEGATIVE: {
								  pendingRequestType = -1;
								  pendingItemIndex = -1;
								  break;
							  }
							  default: {
								  pendingRequestType = -1;
								  pendingItemIndex = -1;
								  break;
							  }
						  }
					  }
				  },
				  new DialogInterface.OnCancelListener() {
					  public void onCancel(DialogInterface dialog) {
						  pendingRequestType = -1;
						  pendingItemIndex = -1;
					  }
				  });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Back from the settings screen. If writing is now allowed, the stored request continues
		// to the storage-permission step, provided both stored values are not -1; otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Permission has been granted. Now satisfy the requested operation
				if (this.pendingRequestType != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingRequestType, pendingItemIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissionRequested, int[] grantResults) {
	    switch (requestCode) {
	    	case 1: {
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
	    		}
	    		break;
	    	}
	    	case 2: {
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
	    		}
	    		break;
	    	}
	    	case 3: {
	    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
	    		}
	    		break;
	    	}
	        default:
	            super.onRequestPermissionsResult(requestCode, permissionRequested, grantResults);
	    }
	    pendingRequestType = -1;
	    pendingItemIndex = -1;
	}

	/**
	 * Settings.System.canWrite exists only from API 23; below that no runtime check is made and
	 * writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace the shown text instead of queueing a
	 * toast each.
	 */
	private void showToast(String status) {
		if (status != null && status.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(status);
				toast.show();
			}
		}
	}

	private void setCurrentTime(String timeString) {
	    if (currentTimeView == null) {
	        currentTimeView = (TextView) findViewById(R.id.time_current);
	    }
	    if (currentTimeView != null) {
	        currentTimeView.setText(timeString);
	    }
	}

	/**
	 * Acts only once the time view has been found, and forces it visible so a blink stopped
	 * mid-cycle cannot leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The seek bar is looked up lazily, since onStop drops the cached reference.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Hands the loaded playlist to the audio service, carrying over the track it is on
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The check uses the activity's current playlist field, which may differ from
				// newPlaylist while a load is being applied.
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// When the service holds an unrelated playlist, it is left alone and the
					// method returns without handing anything over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it still points at the service's
					// current item. Otherwise the item is searched in the new playlist, first by
					// item and then by uri. For example, a service playing uri U whose index is
					// stale, and a new playlist with U at position 4, gives index 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An invalid index, including -1, leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service had no playlist or the checks above passed, so the new
			// playlist replaces the service's.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// The three sound actions check the write-settings permission first; only when it
				// is held do they move on to the storage permission.
				case GROUP_RINGTONE: {
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestSettingsPermission(1, index);
						}
					}
					handled = true;
					break;
				}
				case GROUP_NOTIFICATION: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestSettingsPermission(2, index);
						}
					}
					handled = true;
					break;
				}
				case GROUP_ALARM: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestSettingsPermission(3, index);
						}
					}
					handled = true;
					break;
				}
				// Share text comes from buildTrackLabel, falling back to a "listening to" line
				// with the app name when the label is empty.
				case GROUP_SHARE: {
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String details = buildTrackLabel(audioItem);
								if (details.length() == 0) {
									details = getString(R.string.listening_to, AppTheme.getAppName(Radio183424.this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, details);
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
					handled = true;
					break;
				}
				// Only cacheable, non-live items are downloaded. A bound cache service is called
				// directly; otherwise a DOWNLOAD intent starts it. The add-to-cache path passes
				// true for the third argument and the AUTOPLAY extra, while the queue path below
				// passes false for both.
				case GROUP_ADD_TO_CACHE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.type.isLive()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true);
								} else {
									Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD",
															   null,
															   getApplicationContext(),
															   AudioCacheService.class);
									intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					handled = true;
					break;
				}
				case GROUP_ADD_TO_QUEUE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.type.isLive()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, false);
								} else {
									Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD",
															   null,
															   getApplicationContext(),
															   AudioCacheService.class);
									intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}  // End if we got the item from the playlist
					} // End if there's a playlist
					handled = true;
					break;
				}
				// Cancelling a queued download needs the bound cache service; there is no intent
				// path.
				case GROUP_REMOVE_FROM_QUEUE: {
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					handled = true;
					break;
				}
				// Deletion goes through the bound service when present, otherwise through a DELETE
				// intent carrying the uri.
				case GROUP_DELETE_FROM_CACHE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DELETE",
														   null,
														   getApplicationContext(),
														   AudioCacheService.class);
								intent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				case GROUP_PLAY: {
					playTrack(index);
					handled = true;
					break;
				}
				// Group 15 takes the same path as GROUP_PLAY.
				case 15: {
					playTrack(index);
					handled = true;
					break;
				}
				// For the service's current item of this playlist, playback seeks to 0 and the
				// cached progress is zeroed. For other items only the cached progress is zeroed,
				// which needs a bound cache service. The list is redrawn only when something was
				// reset.
				case GROUP_RESTART: {
					if (audioService != null && playlist != null) {
						boolean progressReset;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							progressReset = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							progressReset = true;
						} else {
							progressReset = false;
						}
						if (progressReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				}
				// Pause and stop act only on the service's current item of this playlist. They go
				// as intents to the service's own class so it handles them like any other command.
				case GROUP_PAUSE: {
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrent(index)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, Radio183424.this, audioService.getClass());
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				case GROUP_STOP: {
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrent(index)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, Radio183424.this, audioService.getClass());
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				// Only the item is stored and the progress dialog shown; the fetch itself starts
				// in onPrepareDialog.
				case GROUP_TRACK_INFO: {
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLive();
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					handled = true;
					break;
				}
			}
		}
		if (handled) {
			return handled;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, a non-live item,
	 * and telephony for ringtones. Each failure shows its own toast. On success SetRingtoneService
	 * gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int itemIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(Radio183424.this, 
									   getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), 
									   Toast.LENGTH_LONG)
								.show();
					} else {
						// Notification and alarm sounds need no telephony; only the ringtone type
						// is refused without it.
						if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else {
							Toast.makeText(Radio183424.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						}
					}
				} else {
					Toast.makeText(Radio183424.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			} else {
				Toast.makeText(Radio183424.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		} else {
			Toast.makeText(Radio183424.this, 
						   getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), 
						   Toast.LENGTH_LONG)
				.show();
		}
	}
	
	/**
	 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)", which is then wrapped
	 * in listening_to. Without a title the uri is used alone and the other fields are ignored. A
	 * null item gives empty text.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			trackInfo = item.title;
			if (trackInfo == null || trackInfo.length() <= 0) {
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) {
					trackInfo = item.uri;
				} else {
					trackInfo = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					trackInfo += " (";
					if (hasArtist) {
						trackInfo += artist;
						if (hasAlbum) {
							trackInfo += ", " + album;
						}
						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else if (hasAlbum) {
						trackInfo += album;
						if (hasYear) {
							trackInfo += ", " + year;
						}
					} else if (hasYear) {
						trackInfo += year;
					}
					trackInfo += ")";
				}
				// Continuing the example above, an item with a shareable uri U becomes "Song (A,
				// 1999) U" before the wrapping below.
				if (item.hasShareableUri()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += item.uri;
				}
			}
		}
		
		if (trackInfo.length() > 0) {
			trackInfo = getString(R.string.listening_to, trackInfo);
		}
		return trackInfo;
	}

	/**
	 * Returns true when the TelephonyManager is missing too; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	private static final String GLOBAL_PREFIX = "Radio183424/";
	/**
	 * Passed as the expander's folder, which onPrepareDialog also prefixes to asset file names.
	 */
	private static final String PLAYLIST_KEY = GLOBAL_PREFIX + "radio_playlist_648075_658380_183424";

	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
	 * on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Group ids of the context menu; onContextItemSelected switches on them, so each must stay
	 * distinct.
	 */
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_ADD_TO_CACHE = 11;
	private static final int GROUP_ADD_TO_QUEUE = 12;
	private static final int GROUP_REMOVE_FROM_QUEUE = 13;
	private static final int GROUP_DELETE_FROM_CACHE = 19;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_RESTART = 18;
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		String name = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}

	@Override
	protected boolean isHelperEnabled() {
		return startupHelper.check(this, "none");
	}
	
	/**
	 * An empty placeholder playlist with this folder and these modes is built first and published
	 * as the manager's current playlist. Then the EXPAND action is started with the four resource
	 * arrays and a request to save afterwards. The spinner shows until PLAYLIST_EXPANDED or an
	 * ERROR with ERROR_EXPANDING arrives.
	 */
	private void loadPlaylist() {
		Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio183424_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio183424.this);
		expander.folder = PLAYLIST_KEY;
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;

		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = getClass().getName();
		Playlist expandingPlaylist = expander.build();
		Radio183424_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183424_track_files); 
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183424_track_titles);
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183424_track_descriptions);
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183424_track_types);
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183424_playlist.json");
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Reuses the existing adapter, or creates one on the first call. The scroll position saved by
	 * savePlaybackState is restored, and the fresh-launch auto-play rule is applied if the service
	 * is already connected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter;
			if (recyclerView.getAdapter() != null) {
				adapter = recyclerView.getAdapter();
				PlaylistAdapter playlistAdapter;
				if (adapter != null) {
					playlistAdapter = (PlaylistAdapter) adapter;
					playlistAdapter.setPlaylist(playlist);
				}
			} else {
				adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio183424);
				recyclerView.setAdapter(adapter);
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (freshLaunch && playlist != null && audioService != null) {
				boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
					playTrack(0);
				}
				freshLaunch = false;
			}
		}
	}

	/**
	 * The manager reads the static current playlist, so it must be set before the SAVE intent is
	 * started.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.action.SAVE", null, Radio183424.this, Radio183424_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183424_playlist.json");
		Radio183424_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The cursor moves first, then the item is read through the adapter, which may hold the
	 * service's playlist instance. Without an item or a service nothing is sent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			item = playlistAdapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio183424.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes refreshPlaybackUi fetch the now-playing text
			// again.
			trackTitleView = null;
			// A play request made before the connection exists binds the service here, and the
			// connection callback refreshes the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Runs only for this playlist. An active service gives the title, when no title view is cached
	 * yet, and the time, where position -1 shows 0:00. Pending progress updates are removed before
	 * a new one is posted a second later, so at most one chain runs.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					String currentTime = TimeFormatter.format(position);
					setCurrentTime(currentTime);
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	/**
	 * statusText keeps the title even when the view is not found, so onSaveInstanceState can store
	 * it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Compares with isSameAs rather than by reference, so a reloaded copy of the same playlist
	 * still counts as playing.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Reposts itself every 1000 ms only while the service is playing, so the loop ends by itself
	 * when playback stops. It posts on the seek bar when one is known, otherwise on the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			String currentTime;
			int position;
			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
						setCurrentTime(currentTime);
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					position = audioService.getPosition();
					if (position != -1) {
						currentTime = TimeFormatter.format(position);
						setCurrentTime(currentTime);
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
	 * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to
	 * the service while it plays this playlist; otherwise they only move the local cursor and
	 * redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio183424.this, audioService.getClass());
					int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", playlistIndex);
					intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio183424.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio183424.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Radio183424.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Radio183424.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Radio183424.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Radio183424.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the stored or inherited
				// mode that getPlaylistMode reports.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist the cycle
				// starts from OFF.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * The first fully visible row is stored, with -1 (no fully visible row) stored as 0.
	 * playerState and currentTrack are stored only when a playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {

	}
	
	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, and the list
	 * and its layout manager exist before anything can call refreshPlaylistView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Radio183424_activity_title);

		// The music controls are defined in a stub,
		// so we need to inflate them now.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			// inflate returns the inflated view; if it returns null the stub is hidden.
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppTheme.getThemeId(Radio183424.this);
		}

		boolean gettingTrackInfo = false;
		
		// Restores the keys written by onSaveInstanceState. A saved pending item means a fetch was
		// in progress, which changes the maximum age chosen below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		freshLaunch = savedInstanceState == null;

		// When the manager is idle, an expandable playlist is loaded from its JSON file with a
		// maximum age of 24*60*60*1000 = 86,400,000 ms, or 0 while the info dialog was showing or
		// being fetched. A playlist that cannot be expanded is built at once from the four arrays.
		if (!Radio183424_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(Radio183424.this,
													   R.array.Radio183424_track_types,
													   R.array.Radio183424_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAgeMilliseconds = showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
				Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.action.LOAD", null, this, Radio183424_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183424_playlist.json");
				intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
				startService(intent);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio183424.this);
				expander.folder = PLAYLIST_KEY;
				expander = expander.withResources(Radio183424.this,
												  R.array.Radio183424_track_files,
												  R.array.Radio183424_track_titles,
												  R.array.Radio183424_track_descriptions,
												  R.array.Radio183424_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;

				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				expander.shuffleMode = shuffleMode;
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already working, so its result will arrive as a broadcast once
			// onStart registers the receiver. Only the menu flags and the spinner are set up here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Radio183424.this,
														   R.array.Radio183424_track_types,
														   R.array.Radio183424_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio183424_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		int mobileBannerResId = R.id.contentAdLayout;
		LinearLayout adLayout = (LinearLayout) findViewById(mobileBannerResId);
		AdManager.loadAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}

		// -1 is the int value of 0xFFFFFFFF, so the theme supplies the accent color.
		applyThemeColors(-1);
	}

	/**
	 * With no menu item yet, progressRunning remembers the request, and onCreateOptionsMenu calls
	 * this again once the item exists.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressRunning = false;
		} else {
			progressRunning = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressRunning = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause, so the refresh path and the next launch
		// restore it.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	/**
	 * The play mode comes from the podcast preferences. The service is bound with its START action
	 * unless a bind is done or pending. Each receiver is registered only when its field is null,
	 * and onStop unregisters it and clears the field, so a start never registers one twice. The
	 * final refresh does nothing until the service is connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, Radio183424.this, AudioService.class);
			intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev658380.app648075.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Radio183424.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev658380.app648075.Radio183424.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is written to file on every stop, unless the manager is already
		// saving it.
		if (playlistExpandable) {
			if (!Radio183424_PlaylistManager.isSaving(this)) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was made or requested, then clears both flags so the next
		// onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The cached views are dropped so the lazy lookups find them again after the next start.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running when the activity is destroyed is cancelled, and the service
		// reference is released.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Each section of the info dialog (artist, album, year, station data, description) shows its
	 * heading, line and text only when its value is non-empty. A missing title shows the no-title
	 * string instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// its text; scrolling before layout would have no content to move
								// through.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_INFO) {

			// Starts the fetch for the stored item. Live items get a metadata task unless their
			// uri matches lastBadHtml, in which case empty metadata is shown at once. Asset items
			// read their file through an AssetFileDescriptor, and other items use a stream info
			// task.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				DetailsCallback cb = null;
				String uri = item.uri;
				if (item.type.isLive()) {
					if (isDifferentFromLastHtml(uri)) {
						pendingTrackInfoItem = item;
						MetadataTask.DownloadListener listener = new TrackInfoListener(this, item);
						MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					cb = new TrackDetailsCallback(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(cb);
						trackInfoTask = task;
						try {
							String filename = item.uri;
							String folder = playlist.folder;
							// Asset paths live under the playlist folder; for example folder "F"
							// and uri "a.mp3" open "F/a.mp3", while an empty or null folder opens
							// the uri as is.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + uri;
							}
							AssetFileDescriptor fd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException exc) {
							exc.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new ResetTrackInfoRunnable(this, item));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(cb);
						trackInfoTask = task;
						task.execute(new String[]{uri});
					}
				}
			} else {
				// With no stored item, as after a recreation without a pending fetch, an error
				// runnable is posted instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Dialogs are created once per id and reused, so onPrepareDialog refills their content each
	 * time one is shown. trackInfoView is kept for that refill and for saving the scroll position.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case DIALOG_GETTING_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(Radio183424.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// The cancel listener acts only while a fetch exists; it cancels the task
						// and removes the progress dialog so it is built fresh the next time.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(Radio183424.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								Radio183424.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialogInterface) {
								Radio183424.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * The share item is removed unless shareActionEnabled. The refresh item stays only when
	 * needRefreshAction is set, and a spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// While the service is active, the text is "listening to" plus the now-playing text,
			// followed by the current item's shareable uri; the no-track text counts as empty.
			// Otherwise the playlist's current item is labelled. An empty result falls back to a
			// line with the app name.
			case R.id.share: {
				String title = "";
				if (audioService != null && audioService.isActive()) {
					title = audioService.getNowPlayingText();
					if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track))) {
						title = "";
					} else {
						title = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						Playlist p = playlist;
						title = buildTrackLabel(p.getCurrentItem());
					} else {
						title = "";
					}
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppTheme.getAppName(Radio183424.this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio183424.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// The list position is saved first so refreshPlaylistView can restore it once the
			// re-expanded playlist arrives.
			case R.id.refresh: {
				savePlaybackState();
				loadPlaylist();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			// The repeat entries act only when a playlist exists, and report handled only then.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			// This entry always shows the no-current-track toast.
			case R.id.goto_current_track: {
				Toast.makeText(Radio183424.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The keys written here are the ones onCreate reads back. The dialog's scroll offset is taken
	 * from the live view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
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
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that a configuration change is retaining this instance; onPause resets it to
		// false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returns the class names listed in the activity_000_classes array resource.
	 */
	@Override
	public String[] getActivityClasses() {
		Resources resources = getResources();
		String[] classNames = resources.getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	/**
	 * Reconciles the cache service's records with the playlist on a background thread and reports
	 * whether any record changed. Records marked downloaded are cleared when their file is
	 * missing, and, because the file is checked only when caching is enabled, every downloaded
	 * record is cleared when it is disabled. With a service, queued items are downloaded when
	 * auto-download is on, and play states are set so only the current item reads playing,
	 * streaming or paused.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio183424 activity;

		protected Object doInBackground(Object[] parms) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean canDelete = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = null;
					if (playingThis) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service is on another playlist, AudioItem.empty() is compared
						// instead, so no item of this playlist counts as current.
						currentItem = AudioItem.empty();
					}
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (canDelete) {
										if (activity.cacheService != null && uri != null && uri.length() > 0) {
											String path = activity.cacheService.getPath(uri);
											File truth = new File(path);
											if (truth.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A record left in a playing or streaming state for an item
									// that is not current is set to STOPPED.
									if (!playingThis || !isCurrent) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (playingThis && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the missing-file check runs, and play states are left
					// as they are.
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (canDelete) {
										if (uri != null && uri.length() > 0 
											&& activity.cacheService != null) {
											String path = activity.cacheService.getPath(uri);
											File truth = new File(path);
											if (truth.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										activity.cacheService.setDownloaded(uri, false);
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

		protected void onCancelled() {
		}

		/**
		 * The list is redrawn only when the task finished without cancellation and some record
		 * changed.
		 */
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

}
