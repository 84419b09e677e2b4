package com.veldano.media;

/**
 * Media file types that are stored and listed, with their extension and content type.
 */
public enum MediaFile {

	TYPE_FLV("flv", "video/x-flv"), TYPE_MP4("mp4", "video/mp4"), TYPE_PLAYLIST("m3u8", "application/x-mpegURL"), TYPE_SEGEMENT("ts", "video/MP2T");

	// type as written in a file name, without the dot
	public final String type;

	public final String contentType;

	MediaFile(String type, String contentType) {
		this.type = type;
		this.contentType = contentType;
	}

	/**
	 * Returns the media file for an extension such as ".mp4", or null.
	 */
	public static MediaFile getByExtension(String extension) {
		return extension.startsWith(".") ? getByType(extension.substring(1)) : null;
	}

	/**
	 * Returns the media file for a type such as "mp4", or null.
	 */
	public static MediaFile getByType(String type) {
		for (MediaFile mf : values()) {
			if (mf.type.equals(type)) {
				return mf;
			}
		}
		return null;
	}

}
