/*
 * Runnable that shows the track info dialog using only the track's own title and description: it
 * dismisses dialog 3, clears the pending request, prepares the dialog, blanks the other fields,
 * normalizes them and shows dialog 2.
 */
package com.mivorio.dev658380.app648075;

final class TrackInfoFallback implements Runnable {
	final Radio183422 outer;
	final AudioItem trackItem;

	TrackInfoFallback(Radio183422 internalFormsActivity, AudioItem audioItem) {
		outer = internalFormsActivity;
		trackItem = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoRequest();
		outer.prepareTrackInfoDialog();

		outer.trackInfoTitle = trackItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = trackItem.description;

		outer.normalizeTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
