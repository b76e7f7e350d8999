/*
 * Receives the result of a Shoutcast info download for one track and passes the info to the
 * activity; on error, only codes -1 and -3 store the error text in the activity, others are
 * ignored.
 */
package com.mivorio.dev658380.app648075;

final class TrackInfoCallback implements ShoutcastInfoLoader.DownloadListener {
	final Radio183422 outer;
	final AudioItem trackItem;

	TrackInfoCallback(Radio183422 internalFormsActivity, AudioItem audioItem) {
		outer = internalFormsActivity;
		trackItem = audioItem;
	}

	// Interface callback method.
	@Override
	public final void onInfoLoaded(ShoutcastInfo trackInfo) {
		outer.showTrackDetails(trackItem, trackInfo);
	}

	@Override
	public final void onError(String error, int responseCode) {
		switch (responseCode) {
		case -1:
		case -3:
			outer.lastErrorHtml = error;
			break;
		default:
		}
	}
}
