// Stand-in for the AMap 2D map fragment (a renderer stand-in, see README): no map is drawn. Its
// view lists the camera's centre and one row per marker (title, or position when untitled, with
// its icon); a click on a row is a click on that marker, and an open info window shows under its
// marker's row.
package com.amap.api.maps2d;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.maps2d.model.Marker;

public class SupportMapFragment extends Fragment {

	private LinearLayout rows;

	private final AMap map = new AMap(new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	});

	public AMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(getActivity());
		rows = new LinearLayout(getActivity());
		rows.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(rows);
		refresh();
		return scroll;
	}

	private void refresh() {
		if (rows == null) {
			return;
		}
		rows.removeAllViews();
		if (map.camera != null) {
			rows.addView(row(map.camera.target + " zoom " + map.camera.zoom, 0));
		}
		for (final Marker marker : map.markers) {
			TextView row = row(marker.getTitle() != null ? marker.getTitle() : String.valueOf(marker.getPosition()), marker.getIcon());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					map.clickMarker(marker);
				}
			});
			rows.addView(row);
			if (marker.isInfoWindowShown()) {
				View window = map.infoWindowView(marker);
				if (window == null && marker.getTitle() != null) {
					window = row(marker.getTitle() + (marker.getSnippet() != null ? "\n" + marker.getSnippet() : ""), 0);
				}
				if (window != null) {
					window.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							map.clickInfoWindow(marker);
						}
					});
					rows.addView(window);
				}
			}
		}
	}

	private TextView row(String text, int icon) {
		TextView row = new TextView(getActivity());
		row.setText(text);
		row.setPadding(16, 16, 16, 16);
		row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		return row;
	}
}
