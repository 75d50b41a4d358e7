/*
 * Lets the user pick a location on an AMap 2D map to send in a chat, then returns a map screenshot
 * and the chosen ChatPosition to the caller. Three things feed one path: the first location fix,
 * every stop of the camera, and a result from DialogMapSearchActivity. Each sets the centre point
 * lp, which drives a 2000 m POI search and a reverse geocode, and their callbacks rebuild the
 * shared pois list behind the adapter. Row 0 of that list may be a header for the centre point
 * with a nonzero type, which both callbacks keep or update, while rows of type 0 are plain POI
 * entries. currentPoi holds the last pick; the send text re-centres on it and asks for a
 * screenshot, and onMapScreenShot writes the JPEG and finishes with the result.
 */
package com.minonix.iportal.msg.dialog;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.RandomUtils;

/**
 * <p>
 * 地图页面
 */
public class DialogMapActivity extends SudyActivity implements AMapLocationListener, Runnable, LocationSource,
        GeocodeSearch.OnGeocodeSearchListener, PoiSearch.OnPoiSearchListener, AMap.OnMapScreenShotListener {

    /**
     * Both location permissions are checked in checkPermissions, and only the missing ones are
     * requested.
     */
    private String[] LOCATION_PERMISSIONS = new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};
    private MapView mapView;
    private AMap aMap;
    private ListView listView;
    private ImageView upView;
    private LinearLayout searchLayout;
    private LocationManagerProxy aMapLocManager = null;
    /**
     * Stays null until the first AMap fix arrives; run() reads it 12 seconds after onCreate to
     * decide whether to stop locating.
     */
    private AMapLocation aMapLocation;// 用于判断定位超时
    private Handler handler = new Handler(); // 判断定位超时
    /**
     * Filled from the "citycode" extra of each fix and handed to the search screen so it can
     * search within the same city.
     */
    private String currentCode;// 城市编码
    /**
     * Only the first fix moves the camera, drops the location marker and builds the header row;
     * later fixes just refresh aMapLocation and currentCode.
     */
    private boolean isFirstLocation = true;
    /**
     * Set while a list tap animates the camera, so the camera-change callback and further list
     * taps are ignored until the reset runnable clears it.
     */
    private boolean isClicking = false;
    private PoiAdapter adapter;

    private String deepType = "";// POI搜索类型
    private PoiSearch poiSearch;
    private PoiSearch.Query query;// Poi查询条件类
    private int currentPage = 0;// 当前页面，从0开始计数
    private GeocodeSearch geocoderSearch;
    /**
     * Centre used for POI searches and for the coordinates written by the reverse-geocode
     * callback; it is replaced by each fix and by each camera stop.
     */
    private LatLonPoint lp = new LatLonPoint(39.908127, 116.375257);// 默认中心点

    /**
     * The point that is sent: x is longitude and y is latitude, as every LatLng built from it
     * shows.
     */
    private ChatPosition currentPoi = new ChatPosition();

    private String chatId;
    private ImageView centerView;
    /**
     * Zoom level used for every camera move in this screen, and also stored on currentPoi.
     */
    private float scale = 16.5f;// 地图缩放比例
    /**
     * Backing list of the adapter; index 0 may be the header row for the map centre, the rest come
     * from the latest POI search page.
     */
    private List<ChatPosition> pois = new ArrayList<>();// 地理位置列表
    private Handler resetHandler = new Handler();
    /**
     * True between a search result coming back and the next reverse geocode, so the header row
     * takes the searched name instead of the generic share label.
     */
    private boolean fromSearch = false;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_dialog_map);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_white);
        setTitleName("选择位置");
        setTitleNameColor(ContextCompat.getColor(this, R.color.white));

        setToolBarColor(R.color.primaryColor);
        setTitleRightText("发送");
        setTitleRightTextColor(ContextCompat.getColor(this, R.color.white));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.title_rightTv) {
            // A fresh random id names the screenshot file and is returned to the chat, so each
            // send gets its own image path.
            chatId = "" + RandomUtils.nextLong();

            currentPoi.setThumb(null);// 清空缩略图

            // 日志记录
            System.out.println(Environment.getExternalStorageDirectory() + JSON.toJSONString(currentPoi));

            // 地图截屏
            aMap.clear();// 清除marker
            centerView.setVisibility(View.GONE);// 隐藏老的地图图标
            // Before any fix or pick this is still the (0, 0) set in onCreate.
            LatLng center = new LatLng(currentPoi.getY(), currentPoi.getX());
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, scale));
            aMap.addMarker(new MarkerOptions().position(center).anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_center)));
            // The screenshot arrives later in onMapScreenShot, which builds its file name from the
            // chatId field, and sends the result. chatId must therefore be set before this call.
            aMap.getMapScreenShot(this);
            aMap.invalidate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 打开位置发送界面的事件统计
        Map<String, Object> value = new HashMap<>();
        value.put("className", "DialogMapActivity");
        value.put("eventId", "mapA");
        value.put("value", "位置选择");
        MobclickAgent.onEventObject(activity, "mapA", value);

        // The permission request is asynchronous; if it is granted later,
        // onRequestPermissionsResult starts location again.
        checkPermissions();
        mapView = findViewById(R.id.map);
        listView = findViewById(R.id.list);
        upView = findViewById(R.id.up);
        centerView = findViewById(R.id.map_center);
        searchLayout = findViewById(R.id.search_layout);
        // Opens the search screen with request code 5022, which onActivityResult matches to take
        // the chosen point.
        searchLayout.setOnClickListener(view -> {
            // 跳转到搜索地点页面
            Intent intent = new Intent(DialogMapActivity.this, DialogMapSearchActivity.class);
            intent.putExtra("currentCode", currentCode);
            startActivityForResult(intent, 5022);
        });

        // The map view must receive onCreate before init() fetches the map from it.
        mapView.onCreate(savedInstanceState);// 此方法必须重写

        // 初始化变量
        currentPoi.setScale(scale);
        // Zero coordinates mark that nothing has been picked yet.
        currentPoi.setX(Double.valueOf(0));
        currentPoi.setY(Double.valueOf(0));

        init();// 初始化地图

        startLocation();
        // 设置定位超时
        handler.postDelayed(this, 12000);

        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示，非默认样式的定位按钮需要设置false
        aMap.getUiSettings().setZoomControlsEnabled(false);// 地图缩放按钮是否显示

        aMap.setMyLocationEnabled(true);// 显示定位层并可触发定位，默认是false
        aMap.setLocationSource(this);// 自定义定位资源
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // 移动地图后执行
                if (isClicking) {
                    return;
                }
                // Every finished camera move, including the moveCamera calls from a first fix or a
                // search result, lands here and starts a new POI search plus reverse geocode
                // around the new centre.
                lp = new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);
                // 组装参数
                doSearchQuery();
                getAddress(lp);
            }
        });

        adapter = new PoiAdapter(this, pois);
        listView.setAdapter(adapter);
        // Tapping a row selects it, animates the map to it, and copies its coordinates, name and
        // address into currentPoi; its type is not copied.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            // listView点击事件
            if (isClicking) {
                return;
            }

            // The row is read before any removal below, so index i still points at the tapped row.
            ChatPosition chatPosition = pois.get(i);
            if (chatPosition.isSelect()) {
                return;
            }
            // The animation lasts 1000 ms and the reset is posted after 1100 ms, so the
            // camera-change finish caused by this animation sees isClicking still true and does
            // not search again.
            isClicking = true;
            for (ChatPosition tmp : pois) {
                tmp.setSelect(false);
            }
            chatPosition.setSelect(true);
            LatLng center = new LatLng(chatPosition.getY(), chatPosition.getX());
            aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, scale), 1000, null);
            // Dropping any pending reset first means quick repeated taps only clear the flag 1100
            // ms after the last one.
            resetHandler.removeCallbacks(reset);
            resetHandler.postDelayed(reset, 1100);

            currentPoi.setX(chatPosition.getX());
            currentPoi.setY(chatPosition.getY());
            currentPoi.setName(chatPosition.getName());
            currentPoi.setAddress(chatPosition.getAddress());

            // 删除第一条数据
            if (i > 0 && pois.get(0).getType() == 1) {
                // Tapping any row but the first drops a type 1 header; for example [header, A, B]
                // with B tapped at index 2 becomes [A, B] with B selected.
                pois.remove(0);
            }
            adapter.notifyDataSetChanged();
        });
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);

        // Only the time between down and up is measured; movement distance is not checked.
        aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
            private long downTime = 0;
            private long upTime = 0;

            @Override
            public void onTouch(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A touch shorter than 200 ms counts as a tap and collapses the list, leaving
                    // the up arrow to bring it back; longer touches are drags and leave the list
                    // alone.
                    upTime = System.currentTimeMillis();
                    // 点击操作，而非拖动操作
                    if (upTime - downTime < 200) {
                        // 隐藏下方list
                        listView.setVisibility(View.GONE);
                        upView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        upView.setVisibility(View.GONE);
        // The up arrow and the list are shown one at a time; each hides itself and shows the
        // other.
        upView.setOnClickListener(view -> {
            // 弹出列表
            upView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        });
    }

    private void checkPermissions() {
        List<String> permissionList = new ArrayList<>();
        for (int i = 0; i < LOCATION_PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(this, LOCATION_PERMISSIONS[i])
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(LOCATION_PERMISSIONS[i]);
            }
        }
        // A request is only made when at least one permission is missing; code 1000 is not
        // examined in the callback.
        if (permissionList.size() > 0) {
            String[] permissions = new String[permissionList.size()];
            permissions = permissionList.toArray(permissions);
            ActivityCompat.requestPermissions(this, permissions, 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first entry of grantResults decides between the toast and starting location.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ToastUtil.show("请求权限失败，您可能无法正常使用发送位置功能，如有需要请手动设置该权限。");
        } else {
            startLocation();
        }
    }

    /**
     * 初始化地图
     */
    private void init() {
        // The map object is fetched once and reused for the life of the activity.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // startLocation does nothing while a manager already exists, so on a first resume after
        // onCreate this call adds no second request.
        startLocation();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Location is fully torn down on pause and rebuilt on the next resume.
        stopLocation();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * 位置变化事件
     */
    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        // A null fix is ignored and leaves aMapLocation unchanged, so the timeout can still stop
        // location.
        if (aLocation != null) {
            aMapLocation = aLocation;// 判断超时机制
            Double geoLat = aLocation.getLatitude();
            Double geoLng = aLocation.getLongitude();
            String cityCode = "";
            String desc = "";
            Bundle locBundle = aLocation.getExtras();
            if (locBundle != null) {
                cityCode = locBundle.getString("citycode");
                desc = locBundle.getString("desc");
            }
            String message = "定位成功:(" + geoLng + "," + geoLat + ")" + "\n精    度    :" + aLocation.getAccuracy() + "米"
                    + "\n定位方式:" + aLocation.getProvider() + "\n城市编码:" + cityCode + "\n位置描述:" + desc;
            // Updated on every fix, so the search screen always gets the latest city code.
            currentCode = cityCode;
            Log.e("onLocationChanged", message);
            // Centres the map, adds the location marker, searches around the fix and, when a
            // description is present, writes it into currentPoi and the header row.
            if (isFirstLocation) {
                isFirstLocation = false;
                LatLng center = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, scale));
                aMap.addMarker(new MarkerOptions().position(center).anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker)));
                // 组装参数
                lp = new LatLonPoint(aLocation.getLatitude(), aLocation.getLongitude());
                doSearchQuery();
                // 填充数据
                if (desc != null) {
                    String name = "";
                    int type = 0;
                    if (fromSearch) {
                        name = currentPoi.getName();
                    } else {
                        // 实际的地图点击操作
                        type = 1;
                        name = "位置分享";
                    }
                    currentPoi.setX(lp.getLongitude());
                    currentPoi.setY(lp.getLatitude());
                    currentPoi.setName(name);
                    currentPoi.setAddress(desc);
                    currentPoi.setType(type);
                    // Header rule shared with onRegeocodeSearched: if row 0 is a plain POI (type
                    // 0) a new selected header is inserted before it, otherwise the existing
                    // header is overwritten in place; for example [A, B] becomes [header, A, B].
                    if (pois.size() > 0) {
                        ChatPosition chatPosition = pois.get(0);
                        if (chatPosition.getType() == 0) {
                            ChatPosition p = new ChatPosition();
                            p.setX(lp.getLongitude());
                            p.setY(lp.getLatitude());
                            p.setName(name);
                            p.setAddress(desc);
                            p.setType(type);
                            p.setSelect(true);
                            pois.add(0, p);
                        } else {
                            chatPosition.setX(lp.getLongitude());
                            chatPosition.setY(lp.getLatitude());
                            chatPosition.setName(name);
                            chatPosition.setAddress(desc);
                            chatPosition.setType(type);
                            chatPosition.setSelect(true);
                        }
                    } else {
                        ChatPosition p = new ChatPosition();
                        p.setX(lp.getLongitude());
                        p.setY(lp.getLatitude());
                        p.setName(name);
                        p.setAddress(desc);
                        p.setType(type);
                        p.setSelect(true);
                        pois.add(0, p);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 定位资源激活事件
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // Only centres the map when a fix is already known; location itself is started elsewhere.
        if (aMapLocation != null) {
            LatLng center = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, scale));
        }

    }

    /**
     * 定位资源注销事件
     */
    @Override
    public void deactivate() {
        stopLocation();
    }

    /**
     * 检测定位超时操作
     */
    public void run() {
        // Stops location only if no fix arrived in the 12 seconds; once one arrives, updates keep
        // running.
        if (aMapLocation == null) {
            stopLocation();
        }
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        // Nulling the field afterwards lets the next startLocation build a new manager.
        if (aMapLocManager != null) {
            aMapLocManager.removeUpdates(this);
            aMapLocManager.destroy();
        }
        aMapLocManager = null;
    }

    /**
     * 发起定位
     */
    private void startLocation() {
        if (aMapLocManager == null) {
            aMapLocManager = LocationManagerProxy.getInstance(this);// 高德定位
            // Requests updates from the "lbs" provider; 20 * 1000 is 20 seconds expressed in
            // milliseconds, with 10 as the distance argument.
            aMapLocManager.requestLocationData("lbs", 20 * 1000, 10, this);
        }
    }

    /**
     * 开始进行poi搜索
     */
    protected void doSearchQuery() {
        // Every search resets to page 0 and builds a new Query object; onPoiSearched compares
        // against this field, so replies to older queries are dropped.
        aMap.setOnMapClickListener(null);
        currentPage = 0;
        // The keyword and city are both empty, so results depend only on the type and the circular
        // bound set below.
        query = new PoiSearch.Query("", deepType, "");// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型
        query.setPageSize(5);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查第一页

        query.setLimitDiscount(false);
        query.setLimitGroupbuy(false);

        // The search only runs with a centre point; with no lp the query is built but never sent.
        if (lp != null) {
            poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(this);
            // Searches within 2000 metres of lp, at most 5 items on the first page.
            poiSearch.setBound(new PoiSearch.SearchBound(lp, 2000, true));// 设置搜索区域为以lp点为圆心，其周围2000米范围
            poiSearch.searchPOIAsyn();// 异步搜索
        }
    }

    /**
     * POI信息查询回调方法
     */
    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        // A result code of 0 is success; 27 and 32 each have their own message, and any other code
        // is shown as a number.
        if (rCode == 0) {
            if (poiResult != null && poiResult.getQuery() != null) {
                // A reply whose query is not the current one, because a newer search has since
                // started, changes nothing and shows no toast.
                if (poiResult.getQuery().equals(query)) {

                    // 加载数据
                    if (poiResult.getPois() != null && poiResult.getPois().size() > 0) {
                        // 清空数据
                        ChatPosition first = null;
                        // Keeps a header row (nonzero type) across the refresh; for example [H, A,
                        // B] with five results becomes [H, r1, r2, r3, r4, r5].
                        if (pois.size() > 0) {
                            ChatPosition tmp = pois.get(0);
                            if (tmp.getType() != 0) {
                                first = tmp;
                            }
                        }
                        // The old POI rows are dropped only when new results exist; an empty page
                        // leaves the list as it was and shows a toast.
                        pois.clear();
                        if (first != null) {
                            pois.add(first);
                        }
                        if (poiResult.getPois() != null) {
                            for (PoiItem poiItem : poiResult.getPois()) {
                                ChatPosition p = new ChatPosition();
                                p.setName(poiItem.getTitle());
                                p.setAddress(poiItem.getSnippet());
                                p.setX(poiItem.getLatLonPoint().getLongitude());
                                p.setY(poiItem.getLatLonPoint().getLatitude());
                                pois.add(p);
                            }
                        }

                        adapter.notifyDataSetChanged();
                    } else {
                        toast("无结果");
                    }
                }
            } else {
                // 加载数据为空
                toast("无结果");
            }
        } else if (rCode == 27) {
            toast("网络问题");
        } else if (rCode == 32) {
            toast("key问题");
        } else {
            toast("其他" + rCode);
        }
    }

    /**
     * 根据坐标发起逆地理编码请求
     */
    private void getAddress(final LatLonPoint latLonPoint) {
        // 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
        // The reply arrives in onRegeocodeSearched; 200 is the search radius in metres around the
        // point, in AMap coordinates.
        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    /**
     * 逆地理编码回调
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        if (rCode == 0) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {

                // The formatted address gets the "附近" suffix before it is shown in the header and
                // sent.
                String address = result.getRegeocodeAddress().getFormatAddress() + "附近";
                // 填充数据
                String name = "";
                int type = 0;
                // A camera stop that follows a search result gives type 2 and keeps the searched
                // name; any other camera stop gives type 1 with the generic share label.
                if (fromSearch) {
                    type = 2;
                    name = currentPoi.getName();
                } else {
                    // 实际的地图点击操作
                    type = 1;
                    name = "位置分享";
                }
                // Coordinates come from the current lp field, which holds the latest camera
                // centre.
                currentPoi.setX(lp.getLongitude());
                currentPoi.setY(lp.getLatitude());
                currentPoi.setName(name);
                currentPoi.setAddress(address);
                currentPoi.setType(type);
                if (pois.size() > 0) {
                    ChatPosition chatPosition = pois.get(0);
                    if (chatPosition.getType() == 0) {
                        ChatPosition p = new ChatPosition();
                        p.setX(lp.getLongitude());
                        p.setY(lp.getLatitude());
                        p.setName(name);
                        p.setAddress(address);
                        p.setType(type);
                        p.setSelect(true);
                        pois.add(0, p);
                    } else {
                        chatPosition.setX(lp.getLongitude());
                        chatPosition.setY(lp.getLatitude());
                        chatPosition.setName(name);
                        chatPosition.setAddress(address);
                        chatPosition.setType(type);
                        chatPosition.setSelect(true);
                    }
                } else {
                    ChatPosition p = new ChatPosition();
                    p.setX(lp.getLongitude());
                    p.setY(lp.getLatitude());
                    p.setName(name);
                    p.setAddress(address);
                    p.setType(type);
                    p.setSelect(true);
                    pois.add(0, p);
                }
                // The list refresh is posted to the UI thread.
                runOnUiThread(() -> {
                    adapter.notifyDataSetChanged();
                });
                // Cleared only after a successful geocode, so the searched name is used for
                // exactly one header update.
                fromSearch = false;
            } else {
                // 加载数据为空
                toast("无结果");
            }
        } else if (rCode == 27) {
            toast("网络问题");
        } else if (rCode == 32) {
            toast("key问题");
        } else {
            toast("其他" + rCode);
        }
    }

    /**
     * 地理编码回调
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail detail, int rCode) {
    }

    @Override
    public void onMapScreenShot(Bitmap bitmap) {
        // With no bitmap the method returns at once, so no result is set and the screen stays
        // open.
        if (bitmap == null) {
            return;
        }

        // One JPEG per send, named after chatId inside the dialog image folder; missing parent
        // folders are created first.
        String realUrl = SettingManager.DIALOG_IMAGE_PATH + "/" + chatId + ".jpg";
        File file = new File(realUrl);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(realUrl);
            // Quality 50 keeps the file small; the file is written before the result is set below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);

            // Flush and close each have their own try, so a failed flush still lets the close run,
            // and both failures are only logged.
            try {
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // The result goes back only now that the picture is written (the chat decodes it at once).
        Intent intent = new Intent();
        // The caller receives the random id, the image path and currentPoi as it was when the send
        // was tapped.
        intent.putExtra("chatId", chatId);
        intent.putExtra("realUrl", realUrl);
        intent.putExtra("chatPosition", currentPoi);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the search screen opened with 5022 is handled; other
        // results go straight to the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 5022) {
            fromSearch = true;
            // The searched point replaces currentPoi completely and then gets this screen's zoom.
            currentPoi = (ChatPosition) data.getExtras().get("currentPoi");
            currentPoi.setScale(scale);
            LatLng center = new LatLng(currentPoi.getY(), currentPoi.getX());
            // This move ends in onCameraChangeFinish, which searches and geocodes around the new
            // centre while fromSearch is still true.
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, scale));// 移动后的中心
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posted 1100 ms after a list tap to accept camera changes and taps again.
     */
    Runnable reset = () -> {
        isClicking = false;
    };

    /**
     * The three provider callbacks are part of the location listener interface and do nothing
     * here.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Only the AMapLocation overload above is used; this platform Location callback is ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

}
