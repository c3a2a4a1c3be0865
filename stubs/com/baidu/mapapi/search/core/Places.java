// Stand-in for the Baidu map/location SDK, which cannot run here.
// The places that the geocoder and the place search answer from: the tab-separated file named by
// the setting tt365.places (default stubs/com/baidu/places.tsv), else the class-path resource
// /com/baidu/places.tsv. A line: latitude, longitude, category, name, province, city, district,
// street, street number. Lines starting with # are comments.
package com.baidu.mapapi.search.core;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Places {
	/** Results reach the listeners on the main thread, as the SDK's do. */
	public static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

	private static List<String[]> places;

	public static synchronized List<String[]> all() {
		if (places != null) return places;
		places = new ArrayList<>();
		try (InputStream in = open(); BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				String[] f = line.split("\t");
				if (!line.startsWith("#") && f.length >= 9) places.add(f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return places;
	}

	private static InputStream open() throws Exception {
		String path = System.getProperty("tt365.places", "stubs/com/baidu/places.tsv");
		if (new java.io.File(path).isFile()) return new FileInputStream(path);
		return Places.class.getResourceAsStream("/com/baidu/places.tsv");
	}

	public static LatLng location(String[] p) { return new LatLng(Double.parseDouble(p[0]), Double.parseDouble(p[1])); }

	/** Full address: province, city (unless the same), district, street and number run together. */
	public static String address(String[] p) { return p[4] + (p[5].equals(p[4]) ? "" : p[5]) + p[6] + p[7] + p[8]; }

	/** Metres between a and p (flat-earth, good for a few kilometres). */
	public static double distance(LatLng a, String[] p) {
		LatLng b = location(p);
		double dx = (b.longitude - a.longitude) * Math.cos(Math.toRadians(a.latitude)) * 111320, dy = (b.latitude - a.latitude) * 110540;
		return Math.sqrt(dx * dx + dy * dy);
	}

	public static PoiInfo poi(String[] p) {
		PoiInfo poi = new PoiInfo();
		poi.name = p[3];
		poi.address = address(p);
		poi.location = location(p);
		return poi;
	}

	/** Places within radius metres of at whose category or name holds keyword (any when null), nearest first. */
	public static List<String[]> near(LatLng at, int radius, String keyword) {
		List<String[]> list = new ArrayList<>();
		for (String[] p : all())
			if (distance(at, p) <= radius && (keyword == null || p[2].equals(keyword) || p[3].contains(keyword))) list.add(p);
		list.sort((x, y) -> Double.compare(distance(at, x), distance(at, y)));
		return list;
	}
}
