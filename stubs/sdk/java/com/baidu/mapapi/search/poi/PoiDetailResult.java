// Stand-in for the Baidu search SDK: a place's details (never produced: the app asks for none).
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {
}
