/*
 * Runs a radio playlist screen: a RecyclerView of stations with play, pause and stop controls that
 * drive a bound AudioService through intents built from the service's own action strings. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by Radio183428_PlaylistManager, whose results come back as broadcasts
 * to PlaylistManagerReceiver and are handed over through its static current playlist. Binding and
 * the three broadcast receivers live between onStart and onStop, while the audioService reference
 * itself is kept until onDestroy. Track info flows from a context menu pick into pendingItem,
 * through progress dialog 3 and a background task, into the trackInfo fields that dialog 2
 * displays. Setting a ringtone, notification or alarm sound passes up to two permission steps,
 * write-settings with request code 50 and then storage with the menu group as request code, before
 * SetRingtoneService is started.
 */
package com.mivorio.dev658380.app648075;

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

public class Radio183428 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuCallback, PlaylistAdapter.ItemClickListener {

	private static boolean enabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppTheme.getThemeId, and it is then passed
	 * to AppTheme.getAppName when share text falls back to the app name.
	 */
	int defaultColor = -1;
	/**
	 * Set in onCreateOptionsMenu just when refreshPending keeps the refresh item, and null
	 * otherwise; showActionProgress uses null to mean the spinner has to wait for the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when showActionProgress ran before the refresh menu item existed; onCreateOptionsMenu
	 * replays the spinner once the item is found, and the flag is saved across recreation.
	 */
	private boolean actionProgressActive;
	/**
	 * Decides whether the refresh item stays in the options menu; set when the playlist is
	 * expandable, since only that kind can be re-expanded through the manager.
	 */
	private boolean refreshPending;
	/**
	 * True while dialog 2 is showing track info; its OK button and cancel clear it, and
	 * onSaveInstanceState only records the scroll offset while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * A ringtone request in flight, kept across the permission round trips: pendingType holds the
	 * context menu group (1, 2 or 3) and pendingItemId the playlist position; -1 in either means
	 * nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingItemId = -1;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * True only for a fresh creation with no saved bundle; whichever of refreshList and
	 * onServiceConnected first sees both a playlist and a service may auto-play track 0, then
	 * clears it so that happens once.
	 */
	private boolean initialLoad;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * serviceBound becomes true in onServiceConnected, while bindRequested marks a bindService
	 * call whose connection has not arrived; onStart checks both so it never binds twice.
	 */
	private boolean serviceBound = false;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private String statusText;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private AudioService audioService;
	private CacheRefreshTask cacheTask;
	private Toast toast = null;
	private int primaryColor = 0xDfffffff;
	private int secondaryColor = 0xDfffffff;
	/**
	 * Shared by every instance of the activity; isHelperEnabled returns the result of its check
	 * with this activity and "none".
	 */
	private static MivorioActivity.ActivityHelper licenseChecker = new MivorioActivity.ActivityHelper();
	private boolean bindRequested = false;
	/**
	 * Feature switches: each one decides both whether onCreateItemContextMenu adds the matching
	 * entry and whether onContextItemSelected acts on it, though a disabled pick is still reported
	 * as handled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Content for track info dialog 2, filled by showTrackInfo or by the asset fallback in
	 * onPrepareDialog, saved in onSaveInstanceState and restored in onCreate so the dialog
	 * survives recreation.
	 */
	String trackInfoTitle;
	int trackInfoScrollY;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;

	// Track info items that stay in scope.
	AudioItem pendingItem;
	private int color;
	/**
	 * The fetch that progress dialog 3 is waiting on; cancelled from the dialog's cancel listener
	 * and in onDestroy, and cleared by showTrackInfo when it finishes.
	 */
	TrackInfoTask infoTask;
	private boolean shareButtonShown = false;
	/**
	 * Inflated once in onCreateDialog(2); onPrepareDialog fills its views and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	///////////////////////////////////////////////////////////////////////////////////
	// Handle the add/retrieval of Shoutcast metadata.
	///////////////////////////////////////////////////////////////////////////////////
	private final Handler handler = new Handler();
	/**
	 * Compared with an item uri by isNewHtml: a live item whose uri equals this value skips the
	 * metadata fetch and gets empty Shoutcast info; it is stored under the key "LastBad7Html".
	 */
	volatile String lastHtml;
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int rotation = -1;

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Has the user granted permission to change system settings?  If so, then re-try the change.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingItemId != -1) {
					requestRingtonePermission(pendingType, pendingItemId);
				}
			} else {
				pendingType = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The transport buttons need the bound service because each intent takes its action and target
	 * class from audioService; with no service, play, pause and stop do nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Hands this playlist to the service before playing so the TRACK_INDEX below
					// refers to our list; with no playlist the index is 0.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);
					startService(intent);
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

			} else if (id == R.id.prev) {
				// Previous and next go through the service when it is playing this playlist;
				// otherwise they only move the local cursor and redraw the list so the highlight
				// follows.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a press always moves between
				// exactly these two modes and shows the matching toast.
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the cycle
				// starts at OFF, so the first press sets ONE_TRACK on the service alone.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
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
	}


	/**
	 * The group id is the action and the item id is the playlist position, as set in
	 * onCreateItemContextMenu. 1, 2 and 3 set ringtone, notification or alarm sound; 4 shares; 6 shows
	 * track info; 11 and 12 download with and without autoplay; 13 cancels a download; 14 and 15
	 * play; 16 pauses; 17 stops; 18 rewinds; 19 deletes the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every recognised group returns true even when its feature flag or a null playlist stops
		// it from acting, so a disabled pick never reaches the base class.
		boolean handled = false;
		final int itemId = item.getItemId();
		AudioItem audioItem;
		// -1 is not a playlist position, so such items go straight to the base class.
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// Before API 23 canWriteSettings is true, so the flow goes straight to the
						// storage permission; on newer systems the user is first sent to the
						// system write-settings screen.
						if (canWriteSettings()) {
							requestRingtonePermission(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					handled = true;
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					handled = true;
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					handled = true;
					break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String nowPlaying = nowPlayingText(audioItem);
								// nowPlayingText returns empty for an item with neither title nor
								// uri, in which case the share text names the app instead.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppTheme.getAppName(this, defaultColor));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", nowPlaying);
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
				case 6:
					if (playlist != null) {
						if ((audioItem = playlist.getItem(itemId)) != null) {
							audioItem.type.isLive();
							// onPrepareDialog(3) reads pendingItem to pick and start the fetch, so
							// it has to be set before showDialog.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 11:
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						// Live and non-cacheable items are skipped. The bound service is called
						// directly when present; otherwise a DOWNLOAD intent starts the cache
						// service, and its AUTOPLAY extra matches the third download argument,
						// true here and false in group 12.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
						}
					}
					handled = true;
					break;
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev658380.app648075.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					handled = true;
					break;
				case 13:
					if (playlist != null) {
						// Cancelling needs the bound cache service; there is no intent fallback as
						// there is for downloading.
						if (audioCacheService != null) {
							audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					handled = true;
					break;
				case 14:
					// Groups 14 and 15 both start the chosen position through playTrack.
					playTrack(itemId);
					handled = true;
					break;
				case 15:
					playTrack(itemId);
					handled = true;
					break;
				case 16:
					if (audioService != null) {
						// Pause and stop act only when the picked row is the current track of the
						// playlist the service is playing; a pick on any other row changes
						// nothing.
						boolean currentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId);
						if (currentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				case 17:
					if (audioService != null) {
						boolean currentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId);
						if (currentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean refresh;
						// On the current track the service seeks to 0 and the cached progress
						// resets; on another track only the cached progress resets, which needs
						// the cache service. The list is redrawn only when one of these happened.
						boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId);
						if (currentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							refresh = true;
						} else {
							refresh = false;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case 19:
					// Deletes the cached file through the bound service, or with a DELETE intent
					// when the service is not bound.
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev658380.app648075.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev658380.app648075.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					handled = true;
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Radio183428_activity_title);
		// setInflatedId(View.NO_ID) keeps whatever id the radio_controls root declares instead of
		// giving it a new one; if inflation yields nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The button fields start null in onCreate, so these lookups always run here;
		// updatePlayPauseButtons uses the same lazy lookup later.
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
		boolean fetchInfo = false;
		if (defaultColor == -1) {
			defaultColor = AppTheme.getThemeId(this);
		}

		// Restores the fields written by onSaveInstanceState; a saved pendingItem means a track
		// info fetch was cut off, and fetchInfo records that so the playlist is reloaded without a
		// cache age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			fetchInfo = pendingItem != null;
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
			actionProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A non-null bundle means recreation, so nothing is auto-played again.
		initialLoad = savedInstanceState == null;

		// When the manager is idle, an expandable playlist is requested with a LOAD intent and
		// arrives later through PlaylistManagerReceiver; otherwise it is built here from the
		// resource arrays and shown at once.
		if (!Radio183428_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio183428_track_types, R.array.Radio183428_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// 1000 × 60 × 60 × 24 = 86,400,000 ms; it drops to 0 when track info was showing
				// or being fetched, so the manager gets no cached age to accept.
				long maxAgeMillis = 1000l * 60l * 60l * 24l;  // One day.
				if (showingTrackInfo || fetchInfo) {
					maxAgeMillis = 0l;
				}

				Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.action.LOAD", null, this, Radio183428_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183428_playlist.json");
				intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(intent);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio183428/radio_playlist_648075_658380_183428";
				expander = expander.withResources(this, R.array.Radio183428_track_files, R.array.Radio183428_track_titles,
						R.array.Radio183428_track_descriptions, R.array.Radio183428_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getPlaybackMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio183428_track_types, R.array.Radio183428_track_files);
				refreshPending = playlistExpandable;
			}
			if (Radio183428_PlaylistManager.isExpanding(this)) {
				showActionProgress();
			}
		}
		// The volume keys control media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);

		final WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		if (d != null) {
			rotation = d.getRotation();
		}
		// -1 asks applyThemeColors to take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info from the trackInfo fields and dialog 3 is the indeterminate
		// wait while a fetch runs; onPrepareDialog fills or starts each one every time it is
		// shown.
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag stops onSaveInstanceState from recording the scroll
						// offset and keeps the dialog from being treated as open.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the wait stops the fetch and clears pendingItem so it is not
						// saved or restored; removeDialog(3) discards the instance so the next
						// show creates a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is kept as an always-visible action when shareButtonShown is set and
		// removed from the menu otherwise.
		if (shareButtonShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Keeps a reference to the refresh item so showActionProgress can swap in a spinner,
		// replaying one that was requested before the menu existed.
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (actionProgressActive) {
				showActionProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The result comes from the base class's createOptionsMenu with the same inflater and
		// menu.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		// Cancels any track info fetch and drops the pending item and service reference, since
		// this instance will not show their results.
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				// With an active service the text comes from its now-playing line, ignored when it
				// equals no_track, plus the current item's uri when shareable; title "Song" with
				// shareable uri U gives listening_to("Song") followed by " U".
				String nowPlaying = "";
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasShareableUri()) {
							if (nowPlaying.length() > 0) {
								nowPlaying = nowPlaying + " ";
							}
							nowPlaying = nowPlaying + currentItem.uri;
						}
					}
				} else {
					// Without an active service the text is built from the local playlist's
					// current item; nowPlayingText already wraps it in listening_to.
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							AudioItem currentItem = playlist.getCurrentItem();
							nowPlaying = nowPlayingText(currentItem);
						}
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppTheme.getAppName(this, defaultColor));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", nowPlaying);
				startActivity(intent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.refresh:
				// Saves the scroll position and current track before expansion replaces the
				// playlist.
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				// The shuffle entries leave handled false, so the base class also receives these
				// items.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat entries are handled only when a playlist exists; without one they fall
			// through to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// No scroll happens here; the entry always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, com.mivorio.dev658380.app648075.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the first fully visible row, playback state and current index so refreshList can
		// scroll back to it later.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is only filled while showingTrackInfo is set and its view exists; otherwise it
		// keeps whatever it held before.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title shows the track_has_no_title text instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					// Each of artist, album, year, Shoutcast and description has a heading, a
					// divider line and a text view; all three are shown for a non-empty value and
					// hidden with GONE otherwise, so empty fields leave no gap.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out the new
								// text; trackInfoScrollY holds the offset saved before recreation,
								// or 0 for freshly fetched info.
								scrollView.post(new Runnable() {
									@Override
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the matching fetch every time it is shown. Streams use
			// MetadataTask, assets use AssetTrackInfoTask, and everything else uses StreamInfoTask.
			// Each one finishes through showTrackInfo or the item's details callback.
			final AudioItem item = pendingItem;
			if (item != null) {
				final boolean isStream = item.type.isLive();
				if (isStream) {
					// A live item fetches metadata only when its uri differs from lastHtml;
					// otherwise the dialog goes straight to showTrackInfo with empty Shoutcast
					// info.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						final MetadataTask.DownloadListener runnable = new Radio183428$15(this, item);
						final MetadataTask task = new MetadataTask(runnable);
						infoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					final DetailsCallback runnable = new Radio183428$16(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(runnable);
						infoTask = task;
						try {
							String path = item.uri;
							// Asset paths sit under the playlist folder: folder "F" and uri
							// "a.mp3" give "F/a.mp3", while an empty or null folder leaves the uri
							// unchanged.
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(runnable);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 are the context menu groups passed by
		// requestRingtonePermission; group 3 maps to sound type 4 because soundTypeName and
		// SetRingtoneService use 1, 2 and 4. A first grant result of 0 means the permission was
		// granted.
		switch (requestCode) {
			case 1:  // Ringtone permission.
			{
				if (grantResults.length > 0
						&& grantResults[0] == 0) {
					setItemAsSound(pendingItemId, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == 0) {
					setItemAsSound(pendingItemId, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == 0) {
					setItemAsSound(pendingItemId, 4);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every request code, whether or not permission was
		// granted.
		pendingType = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for an expandable playlist.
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a fetch is pending, so onCreate can tell an interrupted fetch from
		// none.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while dialog 2 is visible; otherwise the key is missing
		// and onCreate's getInt falls back to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", actionProgressActive);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The service is bound with the START action and player type 3, the same type the
		// transport commands set, so the connection arrives in audioConnection.
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !bindRequested) {  // Don't request binding while we have a pending bind request.
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev658380.app648075.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so each start and stop pair registers it once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev658380.app648075.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// audioService is not cleared in onStop, so after a restart this can refresh the controls
		// before the new connection arrives.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is handed to the manager for saving unless a save is already
		// running.
		if (playlistExpandable && !Radio183428_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// The field is copied and cleared so the cancelled task cannot be cancelled twice or
		// reused after the activity stops.
		final CacheRefreshTask cacheTask = this.cacheTask;
		if (cacheTask != null) {
			cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbinds for a pending bind as well as a completed one, since bindService was already
		// called in both cases; both flags reset so onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title and seek bar are dropped so later lookups find them again; a null title
		// view also makes updateNowPlaying refresh the title.
		trackTitleView = null;
		seekBar = null;
		hideActionProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group ids here are the actions onContextItemSelected dispatches on, and every item id is
		// the row position; track info is offered only when the row has an item.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry also needs a phone radio; hasCellularPhone counts a missing
				// TelephonyManager as having one.
				if (ringtoneEnabled && hasCellularPhone()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other position is started through playTrack.
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	protected final boolean isHelperEnabled() {
		return licenseChecker.check(this, "none");
	}

	@Override
	protected final void applyColors(int primaryColor, int secondaryColor) {
		// -1 leaves the controls' background as it is; any other primary colour becomes their
		// background, while the secondary value becomes the icon and text colour.
		if (primaryColor != -1) {
			color = primaryColor;
			LinearLayout indicator = (LinearLayout) findViewById(R.id.music_controls);
			if (indicator != null) {
				indicator.setBackgroundColor(color);
			}
		}
		applyThemeColors(secondaryColor);
	}

	private void applyThemeColors(int textColor) {
		// -1 takes the text colour of the toolbar theme; if that attribute resolves to 0 the
		// previous primaryColor is kept.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = textColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		// Play, pause and stop are tinted with SRC_IN, so each icon keeps its shape and takes
		// primaryColor; the title and time text use the same colour.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean isNewHtml(String html) {
		// Null never counts as new; with lastHtml null, a uri "u" is new, and it stays new until
		// lastHtml equals "u".
		return html != null && !html.equals(lastHtml);
	}

	private boolean isCachedFilePresent(String uri) {
		// Needs the bound cache service and a non-empty uri, then checks that the file at the
		// service's path for that uri exists on disk.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	private void requestRingtonePermission(int type, int itemId) {
		// Stored first because the rationale dialog and the permission callback both read these
		// values later.
		pendingType = type;
		pendingItemId = itemId;
		// A result of 0 means granted, in which case the sound is set at once; otherwise the
		// storage permission is requested with the menu group as request code, after a rationale
		// dialog when the system asks for one.
		boolean isPermissionGranted = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
		if (!isPermissionGranted) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio183428.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingType);
										break;

									default:
										pendingType = -1;
										pendingItemId = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingItemId = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						type);
			}
		} else {
			// Menu group 3 becomes sound type 4, matching the numbering in
			// onRequestPermissionsResult and soundTypeName.
			switch (type) {
				case 1:
					setItemAsSound(itemId, 1);
					break;
				case 2:
					setItemAsSound(itemId, 2);
					break;
				case 3:
					setItemAsSound(itemId, 4);
					break;
			}
			pendingType = -1;
			pendingItemId = -1;
		}
	}

	private void applyPlaylist(Playlist newPlaylist) {
		// Hands a newly loaded playlist to the service without taking over one it is already
		// playing.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist is the same list in new content, the current track
				// is carried over: the service index is kept if its item still matches the current
				// item, or else the item is found by identity and then by uri; for example, a
				// current item that moved from 2 to 5 gets index 5.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (servicePlaylist.isSameAs(newPlaylist)) {
						int newTrack = servicePlaylist.getCurrentIndex();
						if (newTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrack), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								newTrack = newPlaylist.indexOf(item);
								if (newTrack == -1) {
									newTrack = newPlaylist.indexOfUri(item.uri);
								}
							} else {
								newTrack = -1;
							}
						}
						if (newPlaylist.isValidIndex(newTrack)) {
							newPlaylist.setCurrentIndex(newTrack);
						}
					} else {
						// The service holds an unrelated playlist, so it is left alone.
						return;
					}
				}
				// The new playlist takes the service's playback state so row highlighting matches
				// what is playing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is kept and its text replaced, so rapid messages update a single toast
			// instead of queueing; null or empty messages show nothing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void requestWriteSettingsPermission(final int type, final int itemId) {
		pendingType = type;
		pendingItemId = itemId;
		// On OK the system write-settings screen opens for this package with request code 50,
		// which onActivityResult picks up; negative or cancel clears the pending request.
		showConfirmDialog(getString(com.mivorio.dev658380.app648075.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev658380.app648075"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingType = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItemId = -1;
					}
				});
	}

	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * type is a sound type (1 ringtone, 2 notification, 4 alarm), not a menu group. External
	 * storage must report mounted, live streams are rejected, and a ringtone needs a phone radio;
	 * otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setItemAsSound(int itemId, final int type) {
		String state = Environment.getExternalStorageState();
		if ("mounted".equals(state)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemId)) {
					audioItem = playlist.getItem(itemId);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasCellularPhone() && type == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(String message) {
		// statusText keeps the message even when the view is missing, so it is saved and restored
		// with the instance.
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// Sets the local cursor first, then reads the item through the adapter; nothing is
			// sent unless both the item and the service exist.
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev658380.app648075.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the title view makes the next updateNowPlaying rewrite the title for the
			// new track.
			trackTitleView = null;
			// When not bound, the same play intent is used to bind, and onServiceConnected
			// refreshes the controls; when bound, they refresh now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	private String soundTypeName(int type) {
		String name = "";
		switch (type) {
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				// Only sound types 1, 2 and 4 have names; any other type throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void expandPlaylist() {
		// The expander carries settings only, no resources; the manager gets the resource array
		// ids in the intent, saves the result because SAVE_AFTER_EXPANDING is true, and signals
		// PLAYLIST_EXPANDED or an error, either of which hides the spinner shown here.
		Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio183428_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio183428/radio_playlist_648075_658380_183428";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = getClass().getName();

		Radio183428_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILES_RES_ID", R.array.Radio183428_track_files);
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio183428_track_titles);
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio183428_track_descriptions);
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio183428_track_types);
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183428_playlist.json");
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showActionProgress();
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created on first use and afterwards just given the new playlist, so
			// the list keeps its state.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio183428));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			int listIndex = 0;
			// Scrolls back to the row saved as "listIndex" by savePlaylistState, or to 0 when none
			// is stored.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Auto-plays track 0 when the service is stopped, or paused on another playlist;
			// without a service the flag stays set and onServiceConnected runs the same check.
			if (initialLoad) {
				if (playlist != null && audioService != null) {
					boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}
		}
	}

	private Playlist.ShuffleMode getPlaybackMode() {
		// The stored name must be a ShuffleMode constant, because valueOf throws on any other;
		// with nothing stored, the local playlist, then the service, then SEQUENTIAL decide.
		String stored = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Updates both the local and the service playlist, which may be separate objects, then
		// stores the mode under PLAYLIST_MODE; menu callers pass a null message and get no toast.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the mode through its setter and the local playlist directly; the mode
		// is also stored under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev658380.app648075.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// NO_POSITION, as when no row is fully visible, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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

	private boolean isPlayingThisPlaylist() {
		// True only while the service is bound and its playlist is the same list as ours, per
		// Playlist.isSameAs.
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 writing system settings needs no grant, so the answer is true.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasCellularPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Any phone type other than NONE counts, and a missing TelephonyManager also counts as a
		// phone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showActionProgress() {
		// Without the refresh item, the request is remembered and onCreateOptionsMenu shows the
		// spinner later.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			actionProgressActive = false;
		} else {
			actionProgressActive = true;
		}
	}

	private void hideActionProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		actionProgressActive = false;
	}

	private void updateNowPlaying() {
		// Does nothing unless the service is playing this playlist. The title is rewritten only
		// when the title view is null, which happens after onStop or playTrack, and a position of
		// -1 shows 0:00.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Removing first keeps a single progress chain running; the first tick
						// comes 1000 ms later and progressUpdater reposts itself while playing.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.action.SAVE", null, this, Radio183428_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.FILENAME", "Radio183428_playlist.json");
		// The manager reads the playlist from its static holder, so it is set before the SAVE
		// intent starts.
		Radio183428_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds "Title (Artist, Album, Year)", leaving out empty parts: title "Song", artist "A" and
	 * year "1999" give "Song (A, 1999)". Remote items get " " + uri appended. With no title, the
	 * uri is used on its own. A non-empty result is wrapped in listening_to.
	 */
	private String nowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			nowPlaying = audioItem.title;
			// Without a title, the uri alone is used and no artist, album or year part is added.
			if (nowPlaying == null || nowPlaying.length() <= 0) {
				nowPlaying = audioItem.uri;
				if (nowPlaying == null || nowPlaying.length() <= 0) {
					nowPlaying = "";
				} else {
					nowPlaying = audioItem.uri;
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = nowPlaying + " (";
					if (hasArtist) {
						nowPlaying = nowPlaying + artist;
						if (hasAlbum) {
							nowPlaying = nowPlaying + ", " + album;
						}
						if (hasYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying = nowPlaying + album;
						if (hasYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if (hasYear) {
						nowPlaying = nowPlaying + year;
					}
					nowPlaying = nowPlaying + ")";
				}
				if (audioItem.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + audioItem.uri;
				}
			}
		}
		if (nowPlaying.length() > 0) {
			nowPlaying = getString(R.string.listening_to, nowPlaying);
		}
		return nowPlaying;
	}

	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo result) {
		// Cleared at once so a cancel arriving later finds no task; the dialog work is posted to
		// the handler made with the activity, since this is also reached from the fetch callbacks.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// No result, or the shared empty instance, shows only the item title and blank
					// Shoutcast info.
					if (result == null || result == ShoutcastInfo.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						String LF = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							// The song title goes two line separators below the item title:
							// "Radio" and "Tune" give "Radio", an empty line, then "Tune".
							trackInfoTitle = audioItem.title + LF + LF + result.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A non-zero status reads as online; the summary lists current and unique
						// listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ LF + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ LF + getString(R.string.metadata_peak_listeners, result.peakListeners) + LF + getString(R.string.metadata_max_listeners, result.maxListeners)
								+ LF + getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showTrackInfoDialog();
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	private void showTrackInfoDialog() {
		showDialog(2);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing and the service is playing this playlist; in every other
		// case play shows instead.
		boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Registered from onStart to onStop for the ringtone service's RINGTONE_SET and ERROR
	 * broadcasts; neither branch changes anything here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev658380.app648075.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev658380.app648075.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// screen's playback never updates these controls.
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev658380.app648075.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.STATE");
					intent.getIntExtra("com.mivorio.dev658380.app648075.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant. Preparing, Playing and
					// Stopped stop the blinker and make the time visible, while Paused starts it;
					// Stopped also clears the title unless it already shows no_track.
					switch (AudioService.PlaybackState.valueOf(stateString)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;

						case Playing:
							updateNowPlaying();
							updatePlayPauseButtons(true);
							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;

						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
					}
					// The list is redrawn after every state change so the row highlight follows
					// playback.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev658380.app648075.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The seek position moves the seek bar when it has been found and always
						// updates the time text.
						int position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.mivorio.dev658380.app648075.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev658380.app648075.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String msg = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track; a real text that arrives after playback
					// stopped is blanked, unless the title already shows no_track.
					if (msg == null || msg.length() == 0) {
						msg = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								msg = "";
							}
						}
					}
					setTrackTitle(msg);
				} else if ("com.mivorio.dev658380.app648075.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev658380.app648075.broadcast.ERROR".equals(action)) {
					// Service errors replace the track title with their message.
					String message = intent.getStringExtra("com.mivorio.dev658380.app648075.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Flipped on each blink tick; starting false, the first tick hides the time and the next shows
	 * it.
	 */
	private boolean blinkVisible = false;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Has to be set before execute, since doInBackground reads everything through it.
		 */
		Radio183428 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			// Reconciles cache entries with the playlist off the main thread. Downloaded flags are
			// cleared when keeping downloads is off or the file is gone, queued items are
			// downloaded when auto-download is on, and the current track's state is set from the
			// service; the result tells onPostExecute whether to redraw.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepDownloads = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					Playlist currentPlaylist = activity.audioService.getPlaylist();
					boolean playlistIsPlaying = activity.playlist.isSameAs(currentPlaylist);
					AudioItem currentTrack = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// isCancelled is checked on each item, so the cancel in onStop ends the loop
					// early.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlaying = item.isSameAs(currentTrack);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// An entry stays downloaded only when keeping downloads is on and
								// the file exists; with keeping on but the file deleted, the flag
								// is cleared.
								if (cacheItem.downloaded && !(keepDownloads && activity.isCachedFilePresent(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// An entry still marked playing or streaming that is not the
									// current track of this playlist is marked STOPPED.
									if (!playlistIsPlaying || !isPlaying) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track is marked STREAMING or PLAYING while the service
							// plays, or PAUSED when it is paused.
							if (playlistIsPlaying && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded && !(keepDownloads && activity.isCachedFilePresent(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();
			// The list is redrawn only for a run that changed something and was not cancelled.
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced, because afterwards the comparison would be
				// with the new list: the service is updated if it had no playlist or held the old
				// one.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Every loaded playlist starts with repeat OFF and the stored shuffle mode.
				Playlist.RepeatMode repeatMode = RepeatMode_OFF();
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist newPlaylist = Radio183428_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshList();
					// The loaded playlist is saved back through the manager.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the playlist is built by expanding the resources
				// instead.
				expandPlaylist();
			} else if ("com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = RepeatMode_OFF();
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist newPlaylist = Radio183428_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					// No save here, since expandPlaylist already asked the manager to save after
					// expanding; the spinner hides even when no playlist arrived.
					refreshList();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideActionProgress();
			} else if ("com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev658380.app648075.Radio183428.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev658380.app648075.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant; only an expansion
					// error hides the spinner, as the expansion will not report success.
					PlaylistStatus m = PlaylistStatus.valueOf(status);
					switch (m) {
						case ERROR_EXPANDING:
							hideActionProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Reposts itself every 1000 ms while the service plays, on the seek bar when found and
	 * otherwise on the time view; the chain ends once playback stops, and updateNowPlaying starts
	 * a new one.
	 */
	final private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000l);
					}
				} else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000l);
					}
				}
			}
		}
	};

	// Toggles the current time display while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time text between visible and INVISIBLE, which keeps its space
			// in the layout.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the playlist goes through the manager; it chooses the load path in onCreate, saving
	 * in onStop and ad refresh in onRestart, and is saved with the instance.
	 */
	private boolean playlistExpandable;
	/**
	 * The binder holds a reference to the service; after connecting, the controls are refreshed
	 * and the blinker starts if this playlist is paused.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives ours; if it holds the same
				// list, ours is swapped for the service's instance so both share one Playlist
				// object and the adapter shows its cursor.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
					}
				}
				// Same first-run auto-play as refreshList, for the case where the playlist was
				// ready before the service connected.
				if (initialLoad) {
					boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;

		}
	};

	private boolean cacheBound;
	/**
	 * Every use of audioCacheService in the activity checks for null, so cache actions skip the
	 * call or fall back to intents while it is absent.
	 */
	private AudioCacheService audioCacheService;
	private PlaylistLoader cacheConnection;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Once connected, the cache service is pointed at this activity's own cache file.
			audioCacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("Radio183428_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Disconnecting clears the flag and cacheConnection, but audioCacheService keeps its
			// reference.
			cacheConnection = null;
		}
	};

	/**
	 * Used by both playlist receivers, so every loaded or expanded playlist starts with repeat
	 * OFF.
	 */
	private static Playlist.RepeatMode RepeatMode_OFF() {
		return Playlist.RepeatMode.OFF;
	}
}
