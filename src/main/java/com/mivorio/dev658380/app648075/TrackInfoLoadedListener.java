/*
 * Callback that fills the activity's track info fields once details arrive and shows dialog 2.
 * Title and description always come from the track item, while artist, album and year come from
 * the details or are blank when null is delivered.
 */
package com.mivorio.dev658380.app648075;

final class TrackInfoLoadedListener implements DetailsCallback {
	final Radio183422 outer;
	final AudioItem trackItem;

	TrackInfoLoadedListener(Radio183422 internalFormsActivity, AudioItem audioItem) {
		outer = internalFormsActivity;
		trackItem = audioItem;
	}

	// Interface callback method.
	@Override
	public final void onDetailsLoaded(TrackDetails trackDetails) {
		outer.removeDialog(3);
		outer.clearTrackInfoRequest();

		outer.trackInfoTitle = trackItem.title;
		if (trackDetails != null) {
			outer.trackInfoArtist = trackDetails.artist;
			outer.trackInfoAlbum = trackDetails.album;
			outer.trackInfoYear = trackDetails.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = trackItem.description;

		outer.normalizeTrackInfo();
		outer.showingTrackInfo = true;
		// The dialog is prepared after the fields are filled, whereas the fallback path prepares
		// it before.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
