/*
 * Stand-in for AMap search's PoiItemDetail (one place's details). Nothing here asks for details;
 * the type is for OnPoiSearchListener.
 */
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
