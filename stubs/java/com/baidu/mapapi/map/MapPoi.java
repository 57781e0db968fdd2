// Stand-in for the Baidu map SDK's MapPoi: a tapped map label (never reported by the stand-in).
package com.baidu.mapapi.map;

public class MapPoi {
}
