package com.tt365.util;

/**
 * Tells whether an extension names a known audio or video format by upper-casing it and comparing
 * it with each entry of the matching list; null gives false.
 */
public final class AudioFormats {
	/**
	 * Entries must stay upper case to match; a leading dot is not stripped, so ".mp3" matches
	 * nothing.
	 */
	public static String[] audioExtensions = { "OGG", "MID", "AMR", "MP3",
			"WAV", "M4A", "AWB", "WMA", "XMF", "RTTTL", "SMF", "IMY", "M3U",
			"PLS" };
	public static String[] videoExtensions = { "3GP", "MP4", "M4V", "3GPP", "3G2", "3GPP2", "WMV" };

	public static boolean isAudioFormat(String aString) {
		boolean result = false;
		if (aString == null) {
			return result;
		}
		aString = aString.toUpperCase();
		for (int j = 0; j < audioExtensions.length; j++) {
			if (aString.equals(audioExtensions[j]))
				return true;
		}
		return result;
	}

	/** The same match as isAudioFormat, against the video extensions. */
	public static boolean isVideoFormat(String aString) {
		if (aString == null) {
			return false;
		}
		aString = aString.toUpperCase();
		for (int j = 0; j < videoExtensions.length; j++) {
			if (aString.equals(videoExtensions[j]))
				return true;
		}
		return false;
	}
}
