// Stand-in for the AMap 2D map's marker (a renderer stand-in, see README): what its options gave
// it, and whether its info window is open; changes are handed to the map's view.
package com.amap.api.maps2d.model;

public class Marker {

	private final MarkerOptions options;
	private final Runnable changed;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options, Runnable changed) {
		this.options = options;
		this.changed = changed;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public LatLng getPosition() {
		return options.position;
	}

	/** The icon's drawable resource, 0 for none. */
	public int getIcon() {
		return options.icon == null ? 0 : options.icon.resId;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		changed.run();
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		changed.run();
	}
}
