/*
 * Loads a stored location message by the "chatId" extra and shows its name, address and a 2D AMap
 * centred on it with a marker. onCreate reads the Chat from the database, and if the chat is
 * missing, unreadable or has no position it finishes before any view is bound, so mapView stays
 * null. The lifecycle overrides pass resume, pause, save and destroy on to the MapView, which the
 * map needs to run and free its resources. Each checks for null because of that early finish.
 */
package com.minonix.iportal.msg.dialog;

import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.util.SeuLogUtil;

/**
 * The place of a location message (extra "chatId"): a map centred on it with a marker, its name
 * and address.
 */
public class DialogMapDetailActivity extends SudyActivity {

    private MapView mapView;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_dialog_map_detail);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_white);
        setTitleName("位置");
        setTitleNameColor(ContextCompat.getColor(this, R.color.white));
        setToolBarColor(R.color.primaryColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChatPosition position = null;
        try {
            // Any exception from the lookup is logged below and handled the same as a missing
            // chat: position stays null.
            Chat chat = DBHelper.getInstance(this).getChatDao().queryForId(getIntent().getStringExtra("chatId"));
            position = chat == null ? null : chat.getChatPosition();
        } catch (Exception e) {
            SeuLogUtil.error(e);
        }
        if (position == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.map_detail_name)).setText(position.getName());
        ((TextView) findViewById(R.id.map_detail_address)).setText(position.getAddress());
        mapView = findViewById(R.id.map_detail_map);
        // The MapView must get its lifecycle calls, starting with onCreate and the saved state,
        // before getMap is used.
        mapView.onCreate(savedInstanceState);
        AMap aMap = mapView.getMap();
        // LatLng takes latitude first, so Y is read as latitude and X as longitude, matching how
        // the search screen fills them.
        LatLng center = new LatLng(position.getY(), position.getX());
        // A stored scale of zero or less counts as unset: 0 gives zoom 16.5, while 12 stays 12.
        float scale = position.getScale() > 0 ? position.getScale() : 16.5f;
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, scale));
        aMap.addMarker(new MarkerOptions().position(center).title(position.getName())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }
}
