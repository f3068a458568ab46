// Stand-in for the AMap 2D map (a renderer stand-in, see README): it keeps the markers, the
// camera and the listeners the code gives it, and SupportMapFragment lists the markers. A click
// on a marker's row goes to the marker-click listener; unless that consumes it, the marker's
// info window opens under the row, and a click on it goes to the info-window listener.
package com.amap.api.maps2d;

import android.view.View;

import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;

public class AMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	final ArrayList<Marker> markers = new ArrayList<Marker>();
	CameraUpdate camera;
	private final Runnable changed;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	AMap(Runnable changed) {
		this.changed = changed;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, changed);
		markers.add(marker);
		changed.run();
		return marker;
	}

	public void clear() {
		markers.clear();
		changed.run();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
		changed.run();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	void clickMarker(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
			return;
		}
		for (Marker other : new ArrayList<Marker>(markers)) {
			if (other != marker && other.isInfoWindowShown()) {
				other.hideInfoWindow();
			}
		}
		marker.showInfoWindow();
	}

	void clickInfoWindow(Marker marker) {
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/** The adapter's window, else its contents; null leaves the default text window. */
	View infoWindowView(Marker marker) {
		View view = null;
		if (infoWindowAdapter != null) {
			view = infoWindowAdapter.getInfoWindow(marker);
			if (view == null) {
				view = infoWindowAdapter.getInfoContents(marker);
			}
		}
		return view;
	}
}
