// Stand-in for the Baidu map SDK: an overlay added to a map.
package com.baidu.mapapi.map;

public class Overlay {
    public final OverlayOptions options;

    Overlay(OverlayOptions options) { this.options = options; }
}
