package com.mivorio.dev658380.app648075;

/**
 * How a track is played by default; stored by name under PodcastPreferencesFragment.DEFAULT_PLAY_MODE.
 */
public enum PlayerType {
	STREAM
}
