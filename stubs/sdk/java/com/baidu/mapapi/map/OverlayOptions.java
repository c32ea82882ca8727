// Stand-in for the Baidu map SDK: the description of something laid over the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
