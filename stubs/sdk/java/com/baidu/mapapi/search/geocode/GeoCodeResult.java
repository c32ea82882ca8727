// Stand-in for the Baidu search SDK: a forward geocoding result (never produced: the app only reverse geocodes).
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
