package com.draratix;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real TabHost run: Robolectric's own TabHost shadow fakes addTab, so MainAct would show no tab. */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
