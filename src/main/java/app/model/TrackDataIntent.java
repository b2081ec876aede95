/*
 * Stores track presence flags and track strings as boolean-array and String-array extras. Each
 * setter returns this so the two calls chain before build().
 */
package app.model;

import android.content.Intent;

public class TrackDataIntent extends IntentWrapper {
	public TrackDataIntent(Intent intent) {
		super(intent);
	}

	public TrackDataIntent setHasTrack(boolean[] hasTrackArray) {
		this.intent.putExtra("hasTrack", hasTrackArray);
		return this;
	}

	public TrackDataIntent setTracks(String[] tracksArray) {
		this.intent.putExtra("tracks", tracksArray);
		return this;
	}
}
