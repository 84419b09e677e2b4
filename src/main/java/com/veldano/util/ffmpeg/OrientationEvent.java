package com.veldano.util.ffmpeg;

/**
 * A change of the video's orientation in a recording: from its timestamp, for its duration (both
 * in seconds), the video is turned by the orientation in degrees. Width and height are the video's
 * size ("v-width", "v-height" in the metadata), 0 when unknown.
 */
public class OrientationEvent {

	final double timestamp;

	final int orientation;

	final int width;

	final int height;

	double duration;

	public OrientationEvent(double timestamp, int orientation, int width, int height) {
		this.timestamp = timestamp;
		this.orientation = orientation;
		this.width = width;
		this.height = height;
	}

	public double getTimestamp() {
		return timestamp;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	@Override
	public String toString() {
		return String.format("OrientationEvent [timestamp=%s, duration=%s, orientation=%d, width=%d, height=%d]", timestamp, duration, orientation, width, height);
	}

}
