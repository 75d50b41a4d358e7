/*
 * Stand-in for AMap search's GeocodeResult (address to point). Nothing here searches that way; the
 * type is for OnGeocodeSearchListener.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
