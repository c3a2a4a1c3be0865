/*
 * Computes the great-circle distance in whole meters between two points whose coordinates are
 * given in a degrees-and-minutes number form.
 */
package com.tt365;

public final class GeoUtils {
	private static double earthRadius = 6371004.0d;

	/**
	 * The integer part is read as degrees and the first two fractional digits as minutes. For
	 * example, 30.5 becomes 30 + 50/60 = 30.833 degrees before it is converted to radians.
	 */
	private static double toRadians(double deg) {
		return (((double) (((long) (100.0d * deg)) / 100)) + ((100.0d * deg) % 100.0d) / 60.0d) * 3.141592653589793d
				/ 180.0d;
	}

	public static int distanceMeters(double lat1, double lng1, double lat2, double lng2) {
		double x = Math.cos(toRadians(lat1));
		double y = Math.cos(toRadians(lat2));
		double z = Math.sin(toRadians(lat1));
		double h = Math.abs(Math.sin(toRadians(lat2)) - z);
		// The chord on a unit sphere comes from the horizontal and vertical gaps between the
		// points. acos((2 - l²)/2) turns that chord back into the central angle, which is then
		// scaled by the radius and truncated.
		double chord = Math.sqrt(((x * x) + (y * y)) - (((x * 2.0d) * y) * Math.cos(toRadians(lng1) - toRadians(lng2))));
		double l = Math.sqrt((chord * chord) + (h * h));
		return (int) (Math.acos((2.0d - (l * l)) / 2.0d) * earthRadius);
	}
}
