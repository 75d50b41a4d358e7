package com.minonix.iportal.index;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.luck.picture.lib.decoration.WrapContentLinearLayoutManager;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.component.ComponentConfigActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.index.RightFunction;
import com.minonix.iportal.db.index.ShortFunctionBar;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.db.user.UserComponent;
import com.minonix.iportal.event.AppUpdateEvent;
import com.minonix.iportal.event.ChangeSkinEvent;
import com.minonix.iportal.event.DeleteComponentEvent;
import com.minonix.iportal.event.HttpQueryConvsEvent;
import com.minonix.iportal.event.PopWindowEvent;
import com.minonix.iportal.event.RefreshIndexComponentEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.mine.MineActivity;
import com.minonix.iportal.mine.MyCodeActivity;
import com.minonix.iportal.mine.SettingActivity;
import com.minonix.iportal.mine.UserFeedBackActivity;
import com.minonix.iportal.msg.MsgMainActivity;
import com.minonix.iportal.pronunciation.BaiduVoiceCustomActivity;
import com.minonix.iportal.search.IndexSearchActivity;
import com.minonix.iportal.search.NewIndexSearchActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.AppInstallListener;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.BottomBarUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShortFunctionBarUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SkxDrawableHelper;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.RecyclerViewDivider;
import com.minonix.zxing.client.MipcaActivityCapture;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import skin.support.content.res.SkinCompatResources;
import skin.support.utils.SkinPreference;

/**
 * Implements View.OnClickListener so that the header avatar, footer add button, search field,
 * voice button, message icon and user avatar can all share one onClick, which dispatches on the
 * clicked view's id.
 */
public class IndexDefaultFragment extends SudyFragment implements View.OnClickListener {

    /**
     * Public and static, so the value is shared by every instance and survives this fragment being
     * recreated. Each of the four component-refresh methods sets it to true once it has passed its
     * "default apps already set up" check, just before sending its request; nothing in this class
     * sets it back to false.
     */
    public static boolean isNotFirst = false;
    /**
     * Receives the optional tips header, the shortcut grid header, the add-button footer and the
     * adapter; loadHeaderData removes and re-adds the grid header on later refreshes.
     */
    private SwipeRecyclerView indexRecyclerView;
    private LinearLayout leftLayout;
    private RelativeLayout search;
    private GridView headerGrid;
    /**
     * Set in onAttach by casting the host context and used as the Context for every database,
     * preference, Glide and intent call, so all of those must run after onAttach.
     */
    private SudyActivity activity;
    /**
     * Built in onViewCreated over the components list; most loaders change the static lists on
     * IndexRecyclerAdapter or the components list in place and then call notifyDataSetChanged on
     * it.
     */
    private IndexRecyclerAdapter adapter;
    private View headerView;
    /**
     * Filled lazily by getHelper; no other method in this class assigns it.
     */
    private DBHelper dbHelper;
    /**
     * The DAOs are fetched inside the response handlers before each parse. appDao is also read by
     * the install listeners, so an install chain depends on the handler that started it having set
     * appDao first.
     */
    private Dao<MicroApp, Long> appDao;
    private Dao<Component, Long> comDao;
    private Dao<HomePageArticle, Long> hpDao;
    private Dao<CacheApp, Long> cacheAppDao;
    /**
     * Cursor into the list being installed. Each response handler resets it to 0 before starting
     * an install task, and each installer step increments it before recursing, so the anonymous
     * and the logged-in installers both use this one field.
     */
    private int installCount = 0;
    /**
     * Fragment-level copy of the last parsed default-app list. The init-bottom and component
     * handlers copy their local list into it before installing, and getHasError scans it once
     * installAppListUser finishes.
     */
    private List<CacheApp> data = new ArrayList<>();
    private boolean isdefaultuser = false;
    private TextView shiepName,title,uread;
    private ImageView headerShiep,mRightAddIv,shiepMsg,headPhotoIv;
    /**
     * Backing list of dumappAdapter for the shortcut grid in the header; loadHeaderData clears and
     * refills this same list object so the adapter keeps its reference.
     */
    private List<ShortFunctionBar> dummyApps = new ArrayList<>();
    private IndexHeaderAdapter dumappAdapter;
    private View botView;
    private ImageView botAddIv, botAddIvBase;
    private TextView botAddTv;
    /**
     * Holds the most recent popup from showPop so that onPopWindowEvent can dismiss it from
     * outside; showPop replaces it on every call.
     */
    private PopupWindow mPopupWindow;
    /**
     * Set to true when an install chain is started and back to false when installAppListUser
     * reaches the end of its list.
     */
    private boolean isInstalling = false;
    private SmartRefreshLayout smartRefreshLayout;
    private Toolbar toolbar;
    private EditText searchEt;
    private TextView dateTv;
    private TextView weekTv;
    private TextView lastTipTv;
    /**
     * tipImageUrl and tipTextStr hold the last icon URL and text read by getTipsFormData; when a
     * response has several entries, the last one wins.
     */
    private String tipImageUrl;
    private String tipTextStr;
    /**
     * Adapter position of the favourites card, used by loadCollectData to redraw just that row.
     * loadComponentData sets it from the index of the component named "我的收藏", and
     * installAppFromNet sets it from the sort value of the one named "应用收藏" minus one.
     */
    private int collectComponentPosition;
    private ImageView voiceSeacrhIv;
    private View topView;
    /**
     * Page name passed to both MobclickAgent.onPageStart in onResume and onPageEnd in onPause, so
     * the same string has to be used for the start and the end to pair up.
     */
    private String mPageName;
    /**
     * Factory with no arguments; the fragment reads all of its configuration from Urls and
     * preferences, not from a Bundle.
     */
    public static IndexDefaultFragment newInstance() {
        return new IndexDefaultFragment();
    }

    /**
     * Returns the DBHelper singleton for the attached activity and caches it in dbHelper, so
     * repeated DAO lookups do not fetch the singleton again. It needs activity to be set, which
     * means it must be called after onAttach.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(activity);
        }
        return dbHelper;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host is not a SudyActivity, so this fragment
        // can only live in such an activity.
        this.activity = (SudyActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregister in onDestroy. The subscriber methods use
        // adapter, indexRecyclerView and toolbar, which exist only after onViewCreated has run.
        EventBus.getDefault().register(this);
        // Gives the page name "fragment 1" for analytics; it is built once per fragment instance
        // and never changed.
        mPageName = String.format(Locale.getDefault(), "fragment %d", 1);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The three extra views are inflated with attachToRoot false so that they get layout
        // params from the container but stay detached; they are attached later as recycler header
        // or footer views.
        topView = LayoutInflater.from(activity).inflate(R.layout.jluzh_index_fragment_header_tips,container,false);
        headerView = LayoutInflater.from(activity).inflate(R.layout.index_index_first,container,false);
        botView = LayoutInflater.from(activity).inflate(R.layout.index_add_footer_layout, container,false);
        // TargetType 201 is checked before IndexType, so a 201 build gets the seu layout even when
        // IndexType is 2. All three layouts must contain the ids looked up in onViewCreated, since
        // findViewById results are used without null checks.
        if (Urls.TargetType == 201) {
            return inflater.inflate(R.layout.fragment_index_seu_default, container, false);
        } else if (Urls.IndexType == 2) {
            return inflater.inflate(R.layout.fragment_index_suda_default, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_index_default, container, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reports one analytics event per view creation with a map that names the class and module
        // for the MobclickAgent dashboard.
        Map<String,Object> paraMap = new HashMap<>();
        paraMap.put("className", "IndexDefaultFragment");
        paraMap.put("eventId","index");
        paraMap.put("value","首页模块");
        MobclickAgent.onEventObject(activity, "index", paraMap);


        search = (RelativeLayout) view.findViewById(R.id.search);
        toolbar = view.findViewById(R.id.index_toolbar);
        searchEt = view.findViewById(R.id.et_search);
        mRightAddIv = (ImageView) view.findViewById(R.id.iv);
        title = (TextView) view.findViewById(R.id.title);
        headPhotoIv = view.findViewById(R.id.head_iv);
        voiceSeacrhIv = view.findViewById(R.id.voice_search_iv);
        // IndexSearchType 1 hides the voice search button; onClick also routes the search field to
        // NewIndexSearchActivity for any value other than 0.
        if(Urls.IndexSearchType ==1){
            voiceSeacrhIv.setVisibility(View.GONE);
        }

        indexRecyclerView = view.findViewById(R.id.index_rv);

        // IndexType 1 gets a white list background, which the TargetType 320 branch below replaces
        // with its own background colour.
        if (Urls.IndexType == 1) {
            indexRecyclerView.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        indexRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(activity));
        // The components field is an instance field initialised where it is declared further down,
        // so it already exists here; the adapter keeps this list object, and loadComponentData and
        // the response handlers clear and refill it in place.
        adapter = new IndexRecyclerAdapter(activity, components);
        // Keeps up to 15 off-screen item views cached so that cards scrolling back into view are
        // reused instead of being rebound.
        indexRecyclerView.setItemViewCacheSize(15);
        // TargetType 320 uses a 20 dp transparent divider, a grey-tinted add icon, its own search
        // background and list colour, and the date and weather tips view as the first header.
        if(Urls.TargetType == 320){
            indexRecyclerView.addItemDecoration(new RecyclerViewDivider().setDividerColor(0).setDividerWith(UICommonUtil.dp2px(activity,20)));
            newDrawable = SkxDrawableHelper.tintDrawable(ContextCompat.getDrawable(activity,R.drawable.index_right_add),Color.parseColor("#878787"));
            mRightAddIv.setImageDrawable(newDrawable);
            searchEt.setBackgroundResource(R.drawable.index_toolbar_shape_jluzh);
            indexRecyclerView.setBackgroundColor(getResources().getColor(R.color.jluzh_background_color));
            if (topView !=null){
                indexRecyclerView.addHeaderView(topView);
            }
        }else{
            // Divider width is 0 dp for IndexType 1 and 2 and 9 dp for every other index type; the
            // colour is always 0, fully transparent, so only the spacing shows.
            if (Urls.IndexType == 1) {
                indexRecyclerView.addItemDecoration(new RecyclerViewDivider().setDividerColor(0).setDividerWith(UICommonUtil.dp2px(activity,0)));
            }else if(Urls.IndexType ==2){
                indexRecyclerView.addItemDecoration(new RecyclerViewDivider().setDividerColor(0).setDividerWith(UICommonUtil.dp2px(activity,0)));
            } else {
                indexRecyclerView.addItemDecoration(new RecyclerViewDivider().setDividerColor(0).setDividerWith(UICommonUtil.dp2px(activity, 9)));
            }
        }

        title = (TextView) view.findViewById(R.id.title);
        leftLayout = (LinearLayout) view.findViewById(R.id.left_layout);
        headerShiep = (ImageView) view.findViewById(R.id.head_shiep);
        shiepMsg = (ImageView) view.findViewById(R.id.shiep_msg);
        // shiepMslayout is declared further down with the other late fields; initToolbar hides it
        // for the "个人+全搜索" bar type.
        shiepMslayout = (FrameLayout) view.findViewById(R.id.shiep_msg_layout);
        shiepName = (TextView) view.findViewById(R.id.shiep_name);
        headerGrid = (GridView) headerView.findViewById(R.id.grid_index);
        uread = (TextView) view.findViewById(R.id.uread);
        // The grid header adapter is created here but only attached to headerGrid inside
        // loadHeaderData, and only when shortcut rows exist.
        dumappAdapter = new IndexHeaderAdapter(activity, dummyApps);

        // The footer holds the add button that opens ComponentConfigActivity. For TargetType 320
        // only its base image stays visible, now showing the index_add drawable, and the icon and
        // text are hidden.
        botAddIv = (ImageView) botView.findViewById(R.id.app_add_bot);
        botAddIvBase = (ImageView) botView.findViewById(R.id.add_bot_base);
        botAddTv = (TextView) botView.findViewById(R.id.add_bot_tv);
        if(Urls.TargetType == 320){
            botAddIv.setVisibility(View.GONE);
            botAddIvBase.setImageResource(R.drawable.index_add);
            botAddTv.setVisibility(View.GONE);
        }
        // The footer is added before setAdapter so that it shows up with the first data binding.
        indexRecyclerView.addFooterView(botView);
        indexRecyclerView.setAdapter(adapter);
        smartRefreshLayout = view.findViewById(R.id.pull_to_refresh);
        // Load-more is turned off, so only pull-down refresh is active on this list.
        smartRefreshLayout.setEnableLoadMore(false);
        // Pull-to-refresh clears the WebView cache, so web-based cards load fresh pages, and
        // reruns fetchData. It then closes the refresh indicator after a fixed 1000 ms, without
        // waiting for the network requests that fetchData started.
        smartRefreshLayout.setOnRefreshListener(refreshLayout -> {
            SeuUtil.clearWebviewCache(activity);
            fetchData();
            smartRefreshLayout.finishRefresh(1000);
        });

        if (Urls.ShowRightAdd == 1){
            mRightAddIv.setVisibility(View.VISIBLE);
        }

        if(Urls.ShowHeadPhoto ==1){
            headPhotoIv.setVisibility(View.VISIBLE);
        }
        // Only IndexType 2 makes the toolbar background fade in with scrolling; other index types
        // keep the colour set by initToolbar.
        if (Urls.IndexType == 2){

            indexRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // An empty skin name means the default skin, so the primaryColor resource is
                    // used; otherwise the skin name itself is parsed as a colour string, so any
                    // skin used here must be named by a value that Color.parseColor accepts, or it
                    // throws IllegalArgumentException.
                    int backgroundColor=0;
                    if (SkinPreference.getInstance().getSkinName().length()==0){
                        backgroundColor = getResources().getColor(R.color.primaryColor);
                    }else{
                        backgroundColor = Color.parseColor(SkinPreference.getInstance().getSkinName());
                    }
                    // computeVerticalScrollOffset gives the total pixels scrolled from the top of
                    // the list, not the change since the last callback, so the alpha depends only
                    // on the current position.
                    verticalOffset = indexRecyclerView.computeVerticalScrollOffset();
                    // Fade the toolbar in over the first 75dp of scrolling
                    if (Math.abs(verticalOffset)<= UICommonUtil.dp2px(activity,75)){
                        // The fraction is offset divided by 75 dp in pixels. With a density of 2,
                        // 75 dp is 150 px, so an offset of 60 px passes 60 / 150 = 0.4 to
                        // changeAlpha, and an offset of 150 px passes 1.0.
                        toolbar.setBackgroundColor(SeuMobileUtil.changeAlpha(backgroundColor,Math.abs(verticalOffset*1.0f)/UICommonUtil.dp2px(activity,75)));
                    }else if (Math.abs(verticalOffset) > UICommonUtil.dp2px(activity,75)){
                        // Past 75 dp the toolbar is set to the primaryColor resource rather than
                        // to the skin colour computed above.
                        toolbar.setBackgroundResource(R.color.primaryColor);
                    }
                }
            });
        }
        // Only the seu layout has the seu_scan view; looking it up for any other target would give
        // null, so this stays behind the TargetType 201 check.
        if(Urls.TargetType == 201){
            ImageView seuScan = view.findViewById(R.id.seu_scan);
            seuScan.setOnClickListener(v -> startActivity(new Intent(activity, MyCodeActivity.class)));
        }
        // mRightAddIv is not given this listener here; initToolbar sets its own lambda listener
        // for the bar types that show it.
        headPhotoIv.setOnClickListener(this);
        botAddIvBase.setOnClickListener(this);
        searchEt.setOnClickListener(this);
        voiceSeacrhIv.setOnClickListener(this);
        shiepMsg.setOnClickListener(this);
        headerShiep.setOnClickListener(this);
        // The toolbar is set up before fetchData. Several response handlers call initToolbar again
        // after they store their data, so the toolbar can change once a response arrives.
        initToolbar();
        boolean isHasUpdate = SettingManager.isHasUpdate;
        // The first data load happens here on every view creation, not in onResume, so a fragment
        // that is only hidden and shown again relies on onHiddenChanged and onResume to refresh.
        fetchData();
        // TargetType 171 also refreshes its component settings from the server. Both methods
        // return at once unless the matching default-app flag is already "1", so on a first launch
        // only fetchData's request runs.
        if(Urls.TargetType == 171){
            if (SeuMobileUtil.getCurrentUser() != null){
                installComponet();
            }else{
                anoumInstallComponet();
            }
        }
    }

    /**
     * Lays out the toolbar for one of four stored bar type strings. Any other value leaves the
     * views as the layout inflated them. The type string is dereferenced with equals, so the
     * preference lookup must return a non-null value.
     */
    private void initToolbar() {
        String type = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString(InitUtil.BAR_TYPE);
        Log.e("devlog","type:"+type);
        // Title bar with a left avatar and one right action: the toolbar takes the skin's primary
        // colour, the right icon becomes 25 dp square, and the search box is hidden.
        if (type.equals("标题+左右功能入口")){
            toolbar.setBackgroundColor(SkinCompatResources.getColor(activity, R.color.primaryColor));
            ViewGroup.LayoutParams para = mRightAddIv.getLayoutParams();
            para.height = UICommonUtil.dp2px(activity,25);
            para.width = UICommonUtil.dp2px(activity,25);
            mRightAddIv.setLayoutParams(para);

            // Only the first right function, by ascending sort, is used. It provides the icon URL
            // and an action key; an action key other than the four handled below leaves the icon
            // with no click listener.
            List<RightFunction> list = listFunction();
            if (list!= null && list.size()>0){
                RightFunction function = list.get(0);
                String rightIcon = function.getRightIcon();
                String top =function.getRight();
                Glide.with(activity).load(rightIcon).placeholder(R.drawable.user).into(mRightAddIv);

                if(top.equals("ScanVC")){
                    mRightAddIv.setOnClickListener(view -> startActivity(new Intent(activity, MipcaActivityCapture.class)));
                }else if(top.equals("SetVC")){
                    mRightAddIv.setOnClickListener(view -> startActivity(new Intent(activity, SettingActivity.class)));
                }else if(top.equals("contact")){
                    // The "contact" action only opens the login dialog when nobody is logged in;
                    // it starts no activity.
                    mRightAddIv.setOnClickListener(view -> {
                        if (SeuMobileUtil.getCurrentUser() == null) {
                            SeuMobileUtil.startLoginActivityForResultToDialog(activity);
                        }
                    });
                }else if(top.equals("suggestion")){
                    mRightAddIv.setOnClickListener(view -> {
                        if(SeuMobileUtil.getCurrentUser()!=null){
                            Intent intent = new Intent(activity, UserFeedBackActivity.class);
                            startActivity(intent);
                        }else{
                            SeuMobileUtil.startLoginActivityForResultToDialog(activity);
                        }
                    });
                }
            }
            headPhotoIv.setVisibility(View.VISIBLE);
            headerShiep.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
            // The stored title replaces the layout's title only when it is non-empty.
            String text = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString(InitUtil.BAR_TITLE);
            if (text!=null && text.length()>0){
                title.setText(text);
            }
            String leftIcon = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString(InitUtil.BAR_LEFT_ICON);
            Glide.with(activity).load(leftIcon).placeholder(R.drawable.user).into(headPhotoIv);
            search.setVisibility(View.GONE);
        }else if(type.equals("搜索+左右功能入口") ||
                type.equals("搜索 + 右功能入口")){
            ViewGroup.LayoutParams para = mRightAddIv.getLayoutParams();
            para.height = UICommonUtil.dp2px(activity,30);
            if(Urls.TargetType == 901){
                para.width = UICommonUtil.dp2px(activity,50);
                mRightAddIv.setBackgroundResource(R.drawable.index_toolbar_suda_add_shape);
                mRightAddIv.setPadding(UICommonUtil.dp2px(activity,2),UICommonUtil.dp2px(activity,2),UICommonUtil.dp2px(activity,2),UICommonUtil.dp2px(activity,2));

            }else{
                para.width = UICommonUtil.dp2px(activity,30);
            }
            mRightAddIv.setImageResource(R.drawable.index_right_add);
            mRightAddIv.setLayoutParams(para);

            mRightAddIv.setOnClickListener(view -> showPop());
            search.setVisibility(View.VISIBLE);
            headerShiep.setVisibility(View.GONE);
            headPhotoIv.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
        }else if(type.equals("搜索+首页底部功能")){
            mRightAddIv.setVisibility(View.GONE);
            search.setVisibility(View.VISIBLE);
            headPhotoIv.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
        }else if(type.equals("个人+全搜索")){
            leftLayout.setVisibility(View.VISIBLE);
            shiepMslayout.setVisibility(View.GONE);
            loadUserInfo();
            mRightAddIv.setVisibility(View.GONE);
            search.setVisibility(View.VISIBLE);
            headPhotoIv.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            Log.e("devlog","type4:"+type);
        }
    }

    /**
     * Updates the header avatar areas for the current login state. It is called from initToolbar,
     * fetchData, onResume and onHiddenChanged, so it must stay cheap and must tolerate views that
     * the current bar type has hidden.
     */
    private void loadUserInfo() {
        if (SeuMobileUtil.getCurrentUser() != null){
            // The user name is written to shiepName but the view is kept hidden, so the text is
            // ready if the view is shown.
            shiepName.setVisibility(View.GONE);
            shiepName.setText(SeuMobileUtil.getCurrentUser().getUserName());
            String leftIcon = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString(InitUtil.BAR_LEFT_ICON);
            Glide.with(activity).load(leftIcon).placeholder(R.drawable.user).into(headPhotoIv);
            ShowHeadUtil.getInstance(getContext()).showContactHead(SeuMobileUtil.getCurrentUser(),headerShiep);
        }else{
            uread.setVisibility(View.GONE);
            shiepName.setVisibility(View.GONE);
            // Glide.with(this) ties the load to this fragment's lifecycle, while the logged-in
            // branch loads with the activity.
            Glide.with(this).load(R.drawable.default_user_mine).into(headerShiep);
        }
    }
    /**
     * Static helper that runs raw SQL through DBQueryUtil for the current user's right-function
     * rows in ascending sort order. The user id is turned into a string and bound as a parameter,
     * not concatenated into the SQL. A new list is returned, so callers may change it.
     */
    public static List<RightFunction> listFunction(){
        List<RightFunction> user = new ArrayList<>();
        user.addAll(DBQueryUtil.list("select * from t_m_right_function c where c.userId= ? order by c.sort;", RightFunction.class, new String[]{"" + SeuMobileUtil.getCurrentUserId()}));
        return user;
    }
    /**
     * Copies the stored shortcut rows into the adapter's static shortcut list, replacing its
     * content. When that static list is null only a redraw happens; any exception is logged and
     * the list keeps its old content.
     */
    private void ShortListFunction() {
        List<ShortFunctionBar> user = ShortFunctionBarUtil.listShortDatas();
        try {
            if (IndexRecyclerAdapter.shortFunctionBarsData !=null){
                IndexRecyclerAdapter.shortFunctionBarsData.clear();
                IndexRecyclerAdapter.shortFunctionBarsData.addAll(user);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }
    /**
     * Builds the popup under the right add icon. With HasInitBar 1 and stored right functions it
     * lists those; otherwise it shows one default entry with id "0" and action ScanVC, whose icon
     * is a fixed drawable reference string.
     */
    private void showPop() {
        Log.e("devlog","showPop");
        List<RightFunction> list = new ArrayList<>();
        if(Urls.HasInitBar==1){
            if(listFunction().size()>0) {
                list = listFunction();
            }else{
                RightFunction function = new RightFunction();
                function.setId("0");
                function.setRight("ScanVC");
                function.setRightIcon("drawable://2131231345");
                list.add(function);
            }
        }else{
            RightFunction function = new RightFunction();
            function.setId("0");
            function.setRight("ScanVC");
            function.setRightIcon("drawable://2131231345");
            list.add(function);
        }
        // A new PopupWindow is created on every call and stored in mPopupWindow, so
        // onPopWindowEvent only reaches the most recent one.
        mPopupWindow = new PopupWindow(activity);
        View popView = LayoutInflater.from(activity).inflate(R.layout.index_pop_add_layout, null);

        mPopupWindow.setContentView(popView);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background together with setOutsideTouchable and setFocusable lets a tap
        // outside the popup or the back key close it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // The popup opens directly below mRightAddIv with no x or y offset.
        mPopupWindow.showAsDropDown(mRightAddIv,0,0);
        mPopupWindow.setOnDismissListener(() -> mPopupWindow.dismiss());

        // The list inside the popup is filled after it is shown; the RecyclerView lays itself out
        // once its adapter is set, so the popup sizes to its entries.
        RecyclerView functionListRv = mPopupWindow.getContentView().findViewById(R.id.functionList);
        functionListRv.setLayoutManager(new LinearLayoutManager(activity));
        IndexRightFunctionAdapter functionAdapter = new IndexRightFunctionAdapter(activity, list);
        functionListRv.setAdapter(functionAdapter);

        functionAdapter.notifyDataSetChanged();
    }
    /**
     * Runs when the fragment is shown or hidden through a fragment transaction, which does not
     * trigger onResume, so this is where a shown-again home tab refreshes.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            Log.e("devlog","hidden:方法");
            loadUserInfo();
            boolean isHasUpdate = SettingManager.isHasUpdate;
            isdefaultuser = true;
            User currentUser = SeuMobileUtil.getCurrentUser();
            // The isChangeUser flag marks that the logged-in user changed. The cache preferences
            // are cleared, the home screen is rebuilt with fetchData, the WebView cache is cleared
            // so pages of the previous user are not reused, and the flag is then saved as false so
            // the next show does not repeat this.
            if (PreferenceUtil.getInstance(activity).queryCacheSysBoolean(SeuMobileUtil.isChangeUser)){
                PreferenceUtil.getInstance(activity).clearCacheSys();
                Log.e("devlog","切换人员");
                if(currentUser != null){
                    fetchData();
                    adapter.notifyDataSetChanged();
                    SeuUtil.clearWebviewCache(activity);
                    PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isChangeUser,false);
                }else{
                    fetchData();
                    adapter.notifyDataSetChanged();
                    SeuUtil.clearWebviewCache(activity);
                    PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isChangeUser,false);
                }
            }else{
                // Without a user change it only re-requests the default apps; each of these four
                // methods returns early if its flags or the 120-minute window say the work is
                // already done, so this is usually cheap.
                if(Urls.HasInitBar==1){
                    if (currentUser != null) {
                        installAppFromNetAndInitBottom();
                    } else {
                        installAppAnonyFromNetAndInitBottom();
                    }
                }else{
                    if (currentUser != null) {
                        installAppFromNet();
                    } else {
                        installAppAnonyFromNet();
                    }
                }
            }
        }
    }
    /**
     * Dispatches the clicks registered in onViewCreated by view id. The R.id.iv case applies only
     * when that listener is set on the view, since initToolbar gives the right icon its own
     * lambda.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.et_search:
                Intent searchIntent;
                // IndexSearchType 0 opens the older search screen; any other value opens
                // NewIndexSearchActivity.
                if(Urls.IndexSearchType ==0){
                    searchIntent = new Intent(activity, IndexSearchActivity.class);
                }else{
                    searchIntent = new Intent(activity, NewIndexSearchActivity.class);
                }
                startActivity(searchIntent);
                break;
            case R.id.iv:
                showPop();
                break;
            // TargetType 171 always opens the personal page from the avatar. Other targets read
            // the stored left action, where ScanVC, SetVC and suggestion are handled and any other
            // value does nothing.
            case R.id.head_iv:
                String left = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString(InitUtil.BAR_LEFT);
                if(Urls.TargetType==171){
                    Intent intent = new Intent(activity,MineActivity.class);
                    startActivity(intent);
                }else if(left.equals("ScanVC")){
                    startActivity(new Intent(activity, MipcaActivityCapture.class));
                }else if(left.equals("SetVC")){
                    startActivity(new Intent(activity, SettingActivity.class));
                }else if(left.equals("suggestion")){
                    if(SeuMobileUtil.getCurrentUser()!=null){
                        Intent intent = new Intent(activity, UserFeedBackActivity.class);
                        startActivity(intent);
                    }else{
                        SeuMobileUtil.startLoginActivityForResultToDialog(activity);
                    }
                }

                break;
            // EditCom, 55, is the request code that onActivityResult checks in order to reload
            // components after the configuration screen closes.
            case R.id.add_bot_base:
                Intent newIntent = new Intent(activity, ComponentConfigActivity.class);
                startActivityForResult(newIntent, EditCom);
                break;
            case R.id.voice_search_iv:
                Intent voiceSearch = new Intent(activity, BaiduVoiceCustomActivity.class);
                startActivity(voiceSearch);
                break;
            case R.id.head_shiep:
                Intent contactIntent = new Intent(activity,MineActivity.class);
                startActivity(contactIntent);
                break;
            // The message centre requires login; without a current user the login dialog is shown
            // instead.
            case R.id.shiep_msg:
                User current = SeuMobileUtil.getCurrentUser();
                if(current !=null){
                    Intent intent = new Intent(activity,MsgMainActivity.class);
                    startActivity(intent);
                }else{
                    SeuMobileUtil.startLoginActivityForResultToDialog(activity);
                }
                break;
            default:break;
        }
    }

    /**
     * Called each time the fragment resumes. It refreshes the user area, starts the analytics page
     * span, handles a pending user switch, refreshes the TargetType 320 date and tips header,
     * reloads favourites when asked to, and queries conversations for a logged-in user.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("devlog","onResume:方法");
        loadUserInfo();
        MobclickAgent.onPageStart(mPageName);
        if(MainActivity.hasDestroyMainActivity){
            MainActivity.hasDestroyMainActivity = false;
        }
        // Same user-switch handling as onHiddenChanged: clear cache preferences, rebuild with
        // fetchData, clear the WebView cache and save the flag as false. TargetType 171 also
        // refreshes its component layout first.
        if (PreferenceUtil.getInstance(activity).queryCacheSysBoolean(SeuMobileUtil.isChangeUser)){
            PreferenceUtil.getInstance(activity).clearCacheSys();
            User currentUser = SeuMobileUtil.getCurrentUser();

            if(Urls.TargetType == 171){
                if (SeuMobileUtil.getCurrentUser() != null){
                    installComponet();
                }else{
                    anoumInstallComponet();
                }
            }
            if(currentUser != null){
                fetchData();
                adapter.notifyDataSetChanged();
                SeuUtil.clearWebviewCache(activity);
                PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isChangeUser,false);
            }else{
                fetchData();
                adapter.notifyDataSetChanged();
                SeuUtil.clearWebviewCache(activity);
                PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isChangeUser,false);
            }

        }
        // initHeaderTips must run before getTipsFormData, because the response handler writes into
        // timeIv and lastTipTv, which initHeaderTips looks up from topView.
        if (Urls.TargetType == 320){
            initHeaderTips();
            getTipsFormData();
        }
        // isRefreshCollect is a one-shot persisted flag: when set, favourites are reloaded and the
        // flag is saved as false so later resumes skip this.
        if(PreferenceUtil.getInstance(activity).queryPersistSysBoolean("isRefreshCollect")){
            loadCollectData();
            // For TargetType 329 an anonymous user with fewer than 10 favourites gets ranked apps
            // fetched and saved as favourites, at most once, as guarded inside
            // loadAnoysCollect4luas.
            if(Urls.TargetType == 329 && SeuMobileUtil.getCurrentUser() == null && IndexRecyclerAdapter.collectData.size() < 10){
                loadAnoysCollect4luas();
            }
            PreferenceUtil.getInstance(activity).savePersistSys("isRefreshCollect",false);
        }
        if (SeuMobileUtil.getCurrentUser() !=null){
            ChatOperationUtil.httpQueryCons(activity, SeuMobileUtil.getCurrentUserId()+"");
        }
    }
    /**
     * Scroll offset in pixels, shared by the scroll listener and onChangedSkinEvent so both
     * compute the toolbar alpha from the same position.
     */
    private int verticalOffset;
    private ImageView timeIv;
    private FrameLayout shiepMslayout;
    /**
     * Tinted copy of the add icon used for TargetType 320, set in onViewCreated.
     */
    private Drawable newDrawable;
    /**
     * On a skin change the list is redrawn and, for IndexType 2, the toolbar colour is recomputed
     * from the new skin colour and the current scroll offset with the same 75 dp rule as the
     * scroll listener, so the fade does not show the old colour until the next scroll.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedSkinEvent(ChangeSkinEvent event) {
        adapter.notifyDataSetChanged();
        if (Urls.IndexType == 2){
            int backgroundColor;
            if (SkinPreference.getInstance().getSkinName().length()==0){
                backgroundColor = getResources().getColor(R.color.primaryColor);
            }else{
                backgroundColor = Color.parseColor(SkinPreference.getInstance().getSkinName());
            }
            verticalOffset = indexRecyclerView.computeVerticalScrollOffset();
            if (Math.abs(verticalOffset)<= UICommonUtil.dp2px(activity,75)){
                toolbar.setBackgroundColor(SeuMobileUtil.changeAlpha(backgroundColor,Math.abs(verticalOffset*1.0f)/UICommonUtil.dp2px(activity,75)));
            }else if (Math.abs(verticalOffset) > UICommonUtil.dp2px(activity,75)){
                toolbar.setBackgroundResource(R.color.primaryColor);
            }
        }
    }
    /**
     * Lets other screens close the function popup through EventBus; nothing happens if showPop has
     * never run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPopWindowEvent(PopWindowEvent event){
        if (mPopupWindow != null){
            mPopupWindow.dismiss();
        }
    }
    /**
     * Rebuilds the home screen when components were changed elsewhere; the WebView cache is
     * cleared so web cards reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshComponent(RefreshIndexComponentEvent event){
        fetchData();
        SeuUtil.clearWebviewCache(activity);
        adapter.notifyDataSetChanged();
    }
    /**
     * Only redraws the shortcut grid in the header, since conversation data may change what its
     * items show.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHttpQueryConvsEvent(HttpQueryConvsEvent event){
       dumappAdapter.notifyDataSetChanged();
    }
    /**
     * Reloads only when the event message is exactly "ok"; event.msg must be non-null because
     * equals is called on it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppUpdateEvent(AppUpdateEvent event){
        if(event.msg.equals("ok")){
            SeuUtil.clearWebviewCache(activity);
            fetchData();
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteComponent(DeleteComponentEvent event){
        fetchData();
    }

    /**
     * The reload runs for the EditCom request code whatever the result code is, so backing out of
     * the configuration screen also refreshes the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == EditCom) {
            fetchData();
            SeuUtil.clearWebviewCache(activity);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Central reload. It first starts an asynchronous default-app request, which may return at
     * once. It then loads every section from the local database straight away, so the screen shows
     * stored data before any response arrives; a completed install chain repeats these loads.
     */
    private void fetchData() {
        User currentUser = SeuMobileUtil.getCurrentUser();
        // HasInitBar 1 selects the endpoints that also deliver bottom bar and shortcut bar
        // settings; the others deliver only apps and components.
        if(Urls.HasInitBar==1){
            if (currentUser != null) {
                installAppFromNetAndInitBottom();
            } else {
                installAppAnonyFromNetAndInitBottom();
            }
        }else{
            if (currentUser != null) {
                installAppFromNet();
            } else {
                installAppAnonyFromNet();
            }
        }
        // TargetType 201 also refreshes its shortcut bar from the init-bottom endpoint; both
        // methods do nothing until the matching default-app flag is "1".
        if(Urls.TargetType == 201){
            if (SeuMobileUtil.getCurrentUser() != null){
                installSeuComponet();
            }else{
                anoumSeuInstallComponet();
            }
        }

        String defaultAnony = PreferenceUtil.getInstance(activity).queryPersistSysString("Get_Default_App_Anony_URL");
        String isDefaultUser = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_URL");

        // Components are only loaded once the default apps have been fetched (or the user has own apps)
        if (currentUser == null &&
                (defaultAnony == null || !defaultAnony.equals("1")) ||
                (currentUser != null && (!AppOperationUtil.hasUserApp() && (isDefaultUser == null || !isDefaultUser.equals("1")))
                )) {
        } else {
            // Because && binds before ||, components are skipped only for an anonymous user whose
            // anonymous flag is not "1", or for a logged-in user who has no own apps and whose
            // user flag is not "1". For example, a logged-in user with own apps always reaches
            // this call.
            loadComponentData();
        }
        // Apps, favourites, recommendations, articles and the header grid are loaded whether or
        // not components were loaded.
        loadAppData();
        loadCollectData();
        // Same TargetType 329 favourite seeding as in onResume, checked after loadCollectData has
        // refilled collectData so the size is current.
        if(Urls.TargetType == 329 && SeuMobileUtil.getCurrentUser() == null && IndexRecyclerAdapter.collectData.size() < 10){
            loadAnoysCollect4luas();
        }
        if(Urls.TargetType == 201){
            getOtherAppFromNet();
        }
        loadRecomendData();
        loadArticleData();
        loadHeaderData();

        // The shortcut list inside the cards is only filled for the "搜索+首页底部功能" bar type, which
        // hides the right add icon.
        if(PreferenceUtil.getInstance(activity).queryPersistSysHasDefString(InitUtil.BAR_TYPE).equals("搜索+首页底部功能")){
            ShortListFunction();
        }
        adapter.notifyDataSetChanged();
        // The user area is refreshed last so a login change made during the loads above is
        // reflected.
        loadUserInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page span opened in onResume with the same page name.
        MobclickAgent.onPageEnd(mPageName);
    }

    /**
     * Ordered component list drawn by the adapter. Besides real components it can hold a marker of
     * type -20 and, for anonymous users, a trailing item of type -30, both added by
     * loadComponentData.
     */
    private List<Component> components = new ArrayList<>();

    /**
     * Shows the shortcut grid as a list header only when HasInitBar is 1 and the target is not
     * 201, and only when shortcut rows exist; with no rows the grid is redrawn empty but a header
     * added earlier stays in the list.
     */
    private void loadHeaderData() {
        if (Urls.HasInitBar==1 && Urls.TargetType != 201){
            List<ShortFunctionBar> user = ShortFunctionBarUtil.listShortDatas();
            dummyApps.clear();
            if (user !=null && user.size()>0){
                dummyApps.addAll(user);
                // The header is removed before being added so that repeated refreshes do not stack
                // copies. For example, the first call sees 0 headers and adds it, and a later call
                // sees 1, removes it and adds it again, so one grid header remains.
                if(indexRecyclerView.getHeaderCount()>0){
                    indexRecyclerView.removeHeaderView(headerView);
                }
                indexRecyclerView.addHeaderView(headerView);
                // The shortcut grid always has 4 columns; the adapter is set again on each
                // refresh.
                headerGrid.setNumColumns(4);
                headerGrid.setAdapter(dumappAdapter);
                dumappAdapter.notifyDataSetChanged();
                Log.e("devlog ","headerView 刷新");
            }else{
                dumappAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Chooses between server and cache. If the last article fetch is not within ten minutes and
     * the network is up, it fetches; otherwise it reads up to SettingManager.PageSize cached
     * articles, and an empty cache falls back to the server anyway.
     */
    private void loadArticleData() {
        long homePageTime = PreferenceUtil.getInstance(activity).queryCacheSysLong(SeuMobileUtil.HomePage_Time);
        if (!DateUtil.isInTenMinutes(homePageTime) && NetWorkHelper.isNetworkAvailable(activity)) {
            getArticleDataFromNet();
        } else {
            try {
                hpDao = getHelper().getHomePageArticleDao();
                QueryBuilder<HomePageArticle, Long> builder = hpDao.queryBuilder();
                builder.limit(Long.valueOf(SettingManager.PageSize));
                List<HomePageArticle> lists = builder.query();
                if (lists != null && lists.size() > 0) {
                    // The list is cleared and redrawn first so that a card never shows the old
                    // articles mixed with the new ones.
                    IndexRecyclerAdapter.indexArticles.clear();
                    adapter.notifyDataSetChanged();
                    for (HomePageArticle article : lists) {
                        IndexRecyclerAdapter.indexArticles.add(article);
                    }
                    // Wrap first and last entries for the looping banner
                    IndexRecyclerAdapter.indexArticles.add(0, lists.get(lists.size() - 1));
                    // For cached articles A, B, C the list becomes C, A, B, C, A: n + 2 items,
                    // where the first and last items copy the opposite ends so the banner can wrap
                    // around.
                    IndexRecyclerAdapter.indexArticles.add(lists.get(0));
                    adapter.notifyDataSetChanged();
                } else {
                    getArticleDataFromNet();
                }
            } catch (Exception e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
    }

    /**
     * Skips the request and only redraws when no home news component is installed. The POST sends
     * no parameters; the server decides which articles to return.
     */
    private void getArticleDataFromNet() {
        if (AppOperationUtil.queryIndexNews().size()==0){
            adapter.notifyDataSetChanged();
            return;
        }
        RequestParams params = new RequestParams();
        SeuHttpClient.getClient().post(Urls.Default_HomePageArticle_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                // The fetch time is saved before the result is checked, so even a rejected or
                // unparsable response stops loadArticleData from asking again for ten minutes.
                PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.HomePage_Time, System.currentTimeMillis());
                if (object != null) {
                    try {
                        String result = object.getString("result");
                        if (result.equals("1")) {
                            JSONArray datas = object.getJSONArray("data");
                            hpDao = getHelper().getHomePageArticleDao();
                            // The whole article table is emptied before the new rows are written,
                            // so the cache mirrors only the latest successful response; if parsing
                            // then fails, the table is left partly filled.
                            TableUtils.clearTable(
                                    DBHelper.getInstance(activity)
                                            .getConnectionSource(), HomePageArticle.class);
                            for (int i = 0; i < datas.length(); i++) {
                                JSONObject jart = datas.getJSONObject(i);
                                HomePageArticle hpa = new HomePageArticle();
                                hpa.setTop(false);
                                // id, articleId, picUrl, linkType and title are required: a
                                // missing key throws JSONException and a non-numeric id throws
                                // NumberFormatException, and both end the loop in the catch below,
                                // which only redraws and logs.
                                hpa.setId(Long.parseLong(jart.getString("id")));
                                hpa.setArticleId(Long.parseLong(jart.getString("articleId")));
                                // siteId is optional, and a blank value is skipped rather than
                                // parsed, since Long.parseLong("") would throw.
                                if (jart.has("siteId") && !jart.getString("siteId").trim().equals(""))
                                    hpa.setSiteId(Long.parseLong(jart.getString("siteId")));
                                if (jart.has("siteName"))
                                    hpa.setSiteName(jart.getString("siteName"));
                                // Optional fields get defaults: a missing linkUrl becomes an empty
                                // string and a missing commentCount becomes 0.
                                hpa.setArticleUrl(jart.has("linkUrl") ? jart.getString("linkUrl") : "");
                                hpa.setCommentCount(jart.has("commentCount") ? Integer.parseInt(jart.getString("commentCount")) : 0);
                                hpa.setIconUrl(jart.getString("picUrl"));
                                if (jart.has("columnPath"))
                                    hpa.setColumnPath(jart.getString("columnPath"));
                                hpa.setLinkType(Integer.parseInt(jart.getString("linkType")));
                                hpa.setTitle(jart.getString("title").trim());
                                if (jart.has("isSpecialTopic"))
                                    hpa.setSpecialTopic(jart.getString("isSpecialTopic") != null && jart.getString("isSpecialTopic").equals("1"));
                                if (jart.has("publishTimestamp")) {
                                    hpa.setPublishTimestamp(Long.parseLong(jart.getString("publishTimestamp")));
                                }
                                if (jart.has("isDisplayTitle")) {
                                    hpa.setDisplayTitle(jart.getString("isDisplayTitle").equals("1"));
                                }
                                hpDao.createOrUpdate(hpa);
                            }
                            // The list is read back from the database with the same PageSize limit
                            // as the cache path, so both paths show the same rows in the same
                            // order.
                            QueryBuilder<HomePageArticle, Long> builder = hpDao.queryBuilder();
                            builder.limit(Long.valueOf(SettingManager.PageSize));
                            List<HomePageArticle> lists = builder.query();

                            IndexRecyclerAdapter.indexArticles.clear();
                            adapter.notifyDataSetChanged();
                            for (HomePageArticle article : lists) {
                                IndexRecyclerAdapter.indexArticles.add(article);
                            }

                            // A non-empty list is wrapped for the looping banner, as in the cache
                            // path. An empty one gets a single placeholder article whose icon is a
                            // drawable reference string for TargetType 331, or the decimal id of
                            // imgload_news_big otherwise.
                            if (lists != null && lists.size() > 0) {
                                IndexRecyclerAdapter.indexArticles.add(0, lists.get(lists.size() - 1));
                                IndexRecyclerAdapter.indexArticles.add(lists.get(0));
                            } else if (Urls.TargetType == 331){
                                HomePageArticle hpa = new HomePageArticle();
                                hpa.setIconUrl("drawable://2131231110");
                                hpa.setTop(false);
                                IndexRecyclerAdapter.indexArticles.add(hpa);
                            } else {
                                HomePageArticle hpa = new HomePageArticle();
                                hpa.setIconUrl(String.valueOf(R.drawable.imgload_news_big));
                                hpa.setTop(false);
                                IndexRecyclerAdapter.indexArticles.add(hpa);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            // A result other than "1" clears the articles and shows only the
                            // placeholder, then logs the server's reason.
                            IndexRecyclerAdapter.indexArticles.clear();
                            adapter.notifyDataSetChanged();
                            if (Urls.TargetType == 331) {
                                HomePageArticle hpa = new HomePageArticle();
                                hpa.setIconUrl("drawable://2131231110");
                                hpa.setTop(false);
                                IndexRecyclerAdapter.indexArticles.add(hpa);
                            } else {
                                HomePageArticle hpa = new HomePageArticle();
                                hpa.setIconUrl(String.valueOf(R.drawable.imgload_news_big));
                                hpa.setTop(false);
                                IndexRecyclerAdapter.indexArticles.add(hpa);
                            }
                            adapter.notifyDataSetChanged();
                            SeuLogUtil.error(TAG, object.getString("reason"));
                        }
                    } catch (Exception e) {
                        adapter.notifyDataSetChanged();
                        SeuLogUtil.error(e);
                    }

                }
                // The base handler runs after this handler's own processing, and also when object
                // is null.
                super.onSuccess(statusCode, headers, object);
            }
        });
    }

    /**
     * Recommendations are fetched only when RecommendAndRank is 1 or the target is 201; otherwise
     * recomendData keeps whatever it last held.
     */
    private void loadRecomendData() {
        try {
            if( Urls.RecommendAndRank ==1 || Urls.TargetType == 201) {
                fetchApp();
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }
    /**
     * Without a network connection nothing is requested and the current recommendations stay on
     * screen.
     */
    private void fetchApp() {
        if (NetWorkHelper.isNetworkAvailable(activity)){
            getNewRecommendFromNet();
        }
    }
    /**
     * Chooses the anonymous or the user endpoint by login state; both send the same client type
     * and a count of 8.
     */
    private void getNewRecommendFromNet(){
        RequestParams params = new RequestParams();
        String requesturl="";
        if (SeuMobileUtil.getCurrentUser() == null) {
            requesturl = Urls.Recommond_Anony_App;
            params.put("clientType","android");
            params.put("count",8);
        }else {
            requesturl = Urls.Recommond_User_App;
            params.put("clientType","android");
            params.put("count",8);
        }
        SeuHttpClient.getClient().post(requesturl,params,new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                if (object!=null){
                    try {
                        String result =object.getString("result");
                        if (result.equals("1")){
                            JSONArray jsonArray = object.getJSONObject("data").getJSONArray("appVOslist");
                            List<CacheApp> cacheApps = new ArrayList<>();
                            // Keeps the first 7 apps for TargetType 201 and the first 8 for other
                            // targets, while still parsing every item. For example, 12 returned
                            // apps give 7 kept for 201, which becomes 8 with the "all" tile added
                            // below, and 8 kept for other targets.
                            for (int i = 0; i <jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                CacheApp cacheApp = JSONObjectUtil.analysisCacheApp(jsonObject);
                                if (Urls.TargetType == 201){
                                    if(cacheApps.size()<7){
                                        cacheApps.add(cacheApp);
                                    }
                                }else{
                                    if(cacheApps.size()<8){
                                        cacheApps.add(cacheApp);
                                    }
                                }
                            }
                            // TargetType 201 ends its row with a type-10 tile marked last and
                            // downloaded, with the seu_all icon; it is added only when at least
                            // one app was kept.
                            if (Urls.TargetType == 201){
                                if (cacheApps.size()>0){
                                    CacheApp cacheApp = new CacheApp();
                                    cacheApp.setType(10);
                                    cacheApp.setLast(true);
                                    cacheApp.setDownload(true);
                                    cacheApp.setIconUrl(String.valueOf(R.drawable.seu_all));
                                    cacheApps.add(cacheApp);
                                }
                            }
                            // The static recommendation list is replaced as a whole; an
                            // unsuccessful result or a null body empties it.
                            if (IndexRecyclerAdapter.recomendData !=null){
                                IndexRecyclerAdapter.recomendData.clear();
                                IndexRecyclerAdapter.recomendData.addAll(cacheApps);
                                adapter.notifyDataSetChanged();
                            }
                        }else{
                            if (IndexRecyclerAdapter.recomendData !=null){
                                IndexRecyclerAdapter.recomendData.clear();
                                adapter.notifyDataSetChanged();
                            }
                        }
                        // The base handler is only called when no exception occurs; a parse error
                        // skips it and is only logged.
                        super.onSuccess(statusCode, headers, object);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }else{
                    if (IndexRecyclerAdapter.recomendData !=null){
                        IndexRecyclerAdapter.recomendData.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }
    /**
     * Loads apps from category "40", first page, 10 per page, into IndexRecyclerAdapter.otherData,
     * with the same 7-or-8 cap and "all" tile as the recommendations; fetchData calls it only for
     * TargetType 201.
     */
    private void getOtherAppFromNet(){
        RequestParams params = new RequestParams();
        String requesturl="";
        if (SeuMobileUtil.getCurrentUser() == null) {
            requesturl = Urls.Other_Anony_App;
            params.put("clientType","android");
            params.put("appCategoryId","40");
            params.put("page","1");
            params.put("pageSize","10");
        }else {
            requesturl = Urls.Other_User_App;
            params.put("clientType","android");
            params.put("appCategoryId","40");
            params.put("page","1");
            params.put("pageSize","10");
        }
        SeuHttpClient.getClient().post(requesturl,params,new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                if (object!=null){
                    try {
                        String result =object.getString("result");
                        if (result.equals("1")){
                            JSONArray jsonArray = object.getJSONObject("data").getJSONArray("appVOslist");
                            List<CacheApp> cacheApps = new ArrayList<>();
                            for (int i = 0; i <jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                CacheApp cacheApp = JSONObjectUtil.analysisCacheApp(jsonObject);
                                if (Urls.TargetType == 201){
                                    if(cacheApps.size()<7){
                                        cacheApps.add(cacheApp);
                                    }
                                }else{
                                    if(cacheApps.size()<8){
                                        cacheApps.add(cacheApp);
                                    }
                                }
                            }
                            if (Urls.TargetType == 201){
                                if (cacheApps.size()>0 ){
                                    CacheApp cacheApp = new CacheApp();
                                    cacheApp.setType(10);
                                    cacheApp.setLast(true);
                                    cacheApp.setDownload(true);
                                    cacheApp.setIconUrl(String.valueOf(R.drawable.seu_all));
                                    cacheApps.add(cacheApp);
                                }
                            }
                            if (IndexRecyclerAdapter.otherData !=null){
                                IndexRecyclerAdapter.otherData.clear();
                                IndexRecyclerAdapter.otherData.addAll(cacheApps);
                                adapter.notifyDataSetChanged();
                            }
                        }else{
                            if (IndexRecyclerAdapter.otherData !=null){
                                IndexRecyclerAdapter.otherData.clear();
                                adapter.notifyDataSetChanged();
                            }
                        }
                        super.onSuccess(statusCode, headers, object);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }else{
                    if (IndexRecyclerAdapter.otherData !=null){
                        IndexRecyclerAdapter.otherData.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }
    /**
     * Builds a request only for TargetType 901, asking for up to 30 entries of the given list type
     * starting at index 0.
     */
    private void getRecommendFromNet(String listType){
        String reqUrl = "";
        RequestParams params = new RequestParams();
        if(Urls.TargetType==901){
            reqUrl = Urls.Suda_Recommend_Rank_URL;
            params.put("clientType","android");
            params.put("beginIndex",0);
            params.put("pageSize",30);
            params.put("listType",listType);
        }

        SeuHttpClient.getClient().post(reqUrl,params,new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                if (object != null){
                    try {
                        String result = object.getString("result");
                        if (result.equals("1")) {
                            JSONObject obj = object.getJSONObject("data");
                            JSONArray jsonArray = obj.getJSONArray("apps");
                            List<CacheApp> lists = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                CacheApp cacheApp = JSONObjectUtil.analysisCacheApp(jsonObject);
                                // At most the first 8 apps of "apps" are kept.
                                if(lists.size()<8){
                                    lists.add(cacheApp);
                                }

                            }
                            // The adapter is notified after clearing but before the new apps are
                            // added, so they show at the adapter's next redraw.
                            if (IndexRecyclerAdapter.recomendData !=null){
                                IndexRecyclerAdapter.recomendData.clear();
                                adapter.notifyDataSetChanged();
                                IndexRecyclerAdapter.recomendData.addAll(lists);
                            }
                        } else {
                            SeuLogUtil.error(TAG,object.getString("reason"));
                        }
                        super.onSuccess(statusCode, headers, object);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }
            }
        });
    }
    /**
     * Reloads favourites: 7 for TargetType 201, all of them otherwise. Then it appends a tile: the
     * "all" tile of type 10 for 201, or an add button of type 5 for 901.
     */
    private void loadCollectData() {
        try {
            List<CacheApp> collects;
            if (Urls.TargetType == 201){
                collects = AppCollectUtil.listCollect(7);
            }else{
                collects = AppCollectUtil.listCollect();
            }
            if (IndexRecyclerAdapter.collectData !=null){
                IndexRecyclerAdapter.collectData.clear();
                // collectData is the static list the favourites card reads; it is refilled in
                // place so the card keeps its reference.
                IndexRecyclerAdapter.collectData.addAll(collects);
                adapter.notifyDataSetChanged();
            }else{
                adapter.notifyDataSetChanged();
            }
            // These tiles are appended after notifyDataSetChanged; the notifyItemChanged below
            // redraws the favourites card so the tile appears.
            if (Urls.TargetType == 201){
                CacheApp all = new CacheApp();
                all.setType(10);
                all.setLast(true);
                all.setDownload(true);
                all.setIconUrl(String.valueOf(R.drawable.seu_all));
                IndexRecyclerAdapter.collectData.add(all);
            }
            if (Urls.TargetType == 901){
                CacheApp all = new CacheApp();
                all.setType(5);
                all.setLast(true);
                all.setDownload(true);
                all.setIconUrl(String.valueOf(R.drawable.suda_app_collect_add_btn));
                IndexRecyclerAdapter.collectData.add(all);
            }
            // Only redraws the favourites card when its stored position is within the adapter's
            // item count, so a stale position from an earlier, longer list is ignored.
            if (adapter.getItemCount()>collectComponentPosition){
                adapter.notifyItemChanged(collectComponentPosition);
            }

        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }
    /**
     * Loads the home apps, 7 for TargetType 201 and all of them otherwise, and appends a type-10
     * "all" tile with the seu_all icon whenever there is at least one app, for every target.
     */
    private void loadAppData() {
        try {
            List<MicroApp> apps;
            if (Urls.TargetType == 201) {
                apps = AppOperationUtil.listSeuIndex(7);
            }else{
                apps = AppOperationUtil.listIndex();
            }
            if (apps.size() > 0) {
                MicroApp app = new MicroApp();
                app.setLast(true);
                app.setType(10);
                app.setDownload(true);
                app.setIconUrl(String.valueOf(R.drawable.seu_all));
                apps.add(app);
            }
            // The static app list is replaced in place; on any exception the old list is kept and
            // only a redraw and a log entry happen.
            if (IndexRecyclerAdapter.apps != null) {
                IndexRecyclerAdapter.apps.clear();
                IndexRecyclerAdapter.apps.addAll(apps);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            adapter.notifyDataSetChanged();
            SeuLogUtil.error(e);
        }
    }

    /**
     * Rebuilds components from the stored index components and filters them by login state. It
     * inserts a marker of type -20 before the first web card and, for anonymous users, appends an
     * item of type -30.
     */
    private void loadComponentData() {
        Component lastComponent = new Component();
        lastComponent.setType(-20);
        try {
            List<Component> list = AppOperationUtil.queryIndex();
            // The list is emptied and the adapter told at once, so that it never draws positions
            // that no longer exist while the list is rebuilt.
            components.clear();
            adapter.notifyDataSetChanged();
            boolean hasFirstAddLast = true;
            for (Component component : list) {
                // When messaging is off (NeedMsg 0), the component with comId 2 is left out.
                if (Urls.NeedMsg == 0 && component.getComId() == 2){
                    continue;
                }
                // TargetType 336 takes every stored component unfiltered and gets neither the -20
                // marker nor, from this loop, any filtering by app.
                if(Urls.TargetType == 336){
                    components.add(component);
                    continue;
                }
                if (SeuMobileUtil.getCurrentUser() == null) {
                    // A component with appId 0 belongs to no micro app and is always kept.
                    if (component.getAppId() == 0) {
                        components.add(component);
                    } else {
                        // For anonymous users a component whose app is not stored is dropped, and
                        // one whose app has an authType other than 2, 3 or 5 is dropped too.
                        MicroApp microApp = AppOperationUtil.load(component.getAppId());
                        if (microApp ==null){
                            continue;
                        }
                        if (microApp.getAuthType() == 2 || microApp.getAuthType() == 3 ||microApp.getAuthType() == 5) {
                            // Before the first kept local-HTML or URL component the -20 marker is
                            // inserted once. For TargetType 329 an app named "推荐应用" does not take
                            // the marker, which then goes before the next web component.
                            if (component.getType() == Component.Component_LocalHtmlType || component.getType() == Component.Component_UrlType) {
                                if (hasFirstAddLast) {
                                    if(Urls.TargetType ==329 && component.getAppName().equals("推荐应用")){

                                    }else{
                                        components.add(lastComponent);
                                        hasFirstAddLast = false;
                                    }
                                }
                            }
                            components.add(component);
                        }
                    }
                } else {
                    if (component.getAppId() == 0) {
                        components.add(component);
                    } else {
                        // Logged-in users keep any component whose micro app is stored, whatever
                        // its authType; the marker rule is the same as for anonymous users.
                        MicroApp microapp = AppOperationUtil.load(component.getAppId());
                        if(microapp !=null){
                            if (component.getType() == Component.Component_LocalHtmlType || component.getType() == Component.Component_UrlType) {
                                if (hasFirstAddLast) {
                                    if(Urls.TargetType ==329 && component.getAppName().equals("推荐应用")){

                                    }else{
                                        components.add(lastComponent);
                                        hasFirstAddLast = false;
                                    }
                                }
                            }
                            components.add(component);
                        }
                    }
                }
            }

            // If no web component took the marker, it goes at the end. For example, anonymous
            // components A (appId 0), B (URL, auth 2), C (HTML, auth 1) and D (URL, auth 3) give
            // A, marker, B, D, then the -30 item.
            if(Urls.TargetType != 336 &&!components.contains(lastComponent)){
                components.add(lastComponent);
            }
            if (SeuMobileUtil.getCurrentUser()==null){
                Component anonyCom = new Component();
                anonyCom.setType(-30);
                components.add(anonyCom);
            }
            // Records the index of the component named "我的收藏" so loadCollectData can redraw that
            // row; with several matches the last one wins, and with none the old value stays.
            for (int i = 0 ; i <components.size();i++) {
                Component com = components.get(i);
                if (com.getName()!=null && com.getName().equals("我的收藏")){
                    collectComponentPosition = i;
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            adapter.notifyDataSetChanged();
            SeuLogUtil.error(e);
        }
    }

    /**
     * Seeds favourites for an anonymous TargetType 329 user from ranked apps, at most once: the
     * Get_Index_App_URL preference set to "1" after success makes later calls return at once.
     */
    private void loadAnoysCollect4luas(){

        boolean isDefault = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Index_App_URL").equals("1");
        if (isDefault){
            return;
        }
        RequestParams params = new RequestParams();
        String requestUrl ="";
        if (SeuMobileUtil.getCurrentUser() != null){
            requestUrl = Urls.Query_Index_App_URL;
        }else {
            requestUrl = Urls.Query_Index_App_Anony_URL;
        }
        // beginIndex 0 and pageSize 0 are sent as is; how many ranks come back is up to the
        // server, and at most 10 are used below.
        params.put("beginIndex",0);
        params.put("pageSize",0);
        SeuHttpClient.getClient().post(requestUrl,params,new SudyJsonHttpResponseHandler(){

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                if(object!=null){
                    try {
                        String result = object.getString("result");
                        if(result.equals("1")){
                            JSONObject obj = object.getJSONObject("data");
                            JSONArray jsonArray = obj.getJSONArray("ranks");
                            List<CacheApp> lists = new ArrayList<>();
                            try {
                                // Each of the first 10 ranked apps is saved to the CacheApp table
                                // and added to favourites.
                                for (int i = 0; i < jsonArray.length() && i < 10; i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    CacheApp cacheApp = JSONObjectUtil.analysisCacheApp(jsonObject);
                                    lists.add(cacheApp);
                                    getHelper().getCacheAppDao().createOrUpdate(cacheApp);
                                    AppCollectUtil.save(cacheApp);
                                }
                                // The once-only flag is saved only after the whole loop succeeds,
                                // so an SQLException part-way leaves it unset and the seeding runs
                                // again on a later call, with the apps saved so far still stored.
                                PreferenceUtil.getInstance(activity).savePersistSysHasDef("Get_Index_App_URL","1");
                                loadCollectData();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                        }else{
                            SeuLogUtil.error("TAG",object.getString("reason"));
                        }
                        super.onSuccess(statusCode, headers, object);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }
            }
        });
    }

    /**
     * Anonymous default-app setup without bar settings. It returns at once when the last
     * successful request was within 120 minutes, as tracked by the indexDefaultUrl timestamp, and
     * otherwise posts the device details and installs the returned apps.
     */
    private void installAppAnonyFromNet() {
        String url = Urls.Get_Default_App_Anony_URL;
        long anonyLast = PreferenceUtil.getInstance(activity).queryCacheUserLong("indexDefaultUrl");
        if (DateUtil.isInMinutes(anonyLast, System.currentTimeMillis(), 120)) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(activity));
        params.put("mobileType", SeuMobileUtil.getPhoneModel());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", "2.0.8");
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                if (object != null) {
                    // components is emptied as soon as any body arrives, before the result is
                    // checked, so an unsuccessful result leaves the card list empty until the next
                    // loadComponentData.
                    components.clear();
                    try {
                        String result = object.getString("result");
                        if (result.equals("1")) {
                            // The timestamp and the anonymous flag are saved before parsing, so
                            // they stay set even if parsing then fails.
                            PreferenceUtil.getInstance(activity).saveCacheUser("indexDefaultUrl", System.currentTimeMillis());
                            JSONArray jsonArray = object.getJSONArray("data");
                            PreferenceUtil.getInstance(activity).savePersistSys("Get_Default_App_Anony_URL", "1");
                            List<CacheApp> data = new ArrayList<>();
                            try {
                                appDao = getHelper().getMicroAppDao();
                                cacheAppDao = getHelper().getCacheAppDao();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                // An entry with id "0" carries settings for components that
                                // already exist locally: each listed widget id is looked up, and
                                // ids not stored are ignored.
                                if (jsonObj.getString("id").equals("0")) {
                                    try {
                                        comDao = getHelper().getComponentDao();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    JSONArray comjsonArray = null;
                                    if (jsonObj.has("component")) {
                                        JSONObject component = jsonObj.getJSONObject("component");
                                        comjsonArray = component.getJSONArray("widget");
                                    }
                                    if (comjsonArray != null) {
                                        for (int j = 0; j < comjsonArray.length(); j++) {
                                            JSONObject comJsonObj = comjsonArray.getJSONObject(j);
                                            try {
                                                Component co = comDao.queryForId(Long.parseLong(comJsonObj.getString("id")));
                                                if (co != null) {
                                                    // Missing index, sort or fixed values default to 0.
                                                    // comId 1 is then forced to sort -20 so it sorts
                                                    // ahead of components with normal sorts. The row is
                                                    // updated and mirrored as a user component.
                                                    co.setState(comJsonObj.has("index") ? Integer.parseInt(comJsonObj.getString("index")) : 0);
                                                    co.setSort(comJsonObj.has("sort") ? Integer.parseInt(comJsonObj.getString("sort")) : 0);
                                                    co.setFixed(comJsonObj.has("fixed") ? Integer.parseInt(comJsonObj.getString("fixed")) : 0);
                                                    if (co.getComId() == 1
                                                            ) {
                                                        co.setSort(-20);
                                                    }
                                                    components.add(co);
                                                    comDao.update(co);
                                                    AppOperationUtil.createUserCom(new UserComponent(co));
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            }
                                        }
                                    }

                                } else {
                                    // Any other entry is an app. Its component JSON, if present,
                                    // is kept on the CacheApp for the installer, and each widget
                                    // becomes a new Component in the list; these are not written
                                    // to the database here.
                                    CacheApp ca = JSONObjectUtil.analysisCacheApp(jsonObj);
                                    if (jsonObj.has("component")) {
                                        ca.setJson(jsonObj.getJSONObject("component").toString());
                                        String directory = SettingManager.getSettingsManager(activity).getAppDirectory(ca.getOrginAppId());
                                        JSONObject component = jsonObj.getJSONObject("component");
                                        JSONArray comArray = component.getJSONArray("widget");
                                        for (int j = 0; j < comArray.length(); j++) {
                                            JSONObject jo = comArray.getJSONObject(j);
                                            Component co = new Component();
                                            co.setComId(Long.parseLong(jo.getString("id")));
                                            co.setName(jo.getString("name"));
                                            co.setType(Integer.parseInt(jo.getString("type")));
                                            if (jo.has("fixed")) {
                                                co.setFixed(Integer.parseInt(jo.getString("fixed")));
                                            }
                                            co.setIconUrl(jo.getString("iconUrl"));
                                            // optString returns an empty string both for a missing
                                            // height and for an empty value, so either case gives
                                            // height 0, while getString would throw for a missing
                                            // key.
                                            if (jo.optString("height").equals("")) {
                                                co.setHeight(Integer.parseInt("0"));
                                            } else {
                                                co.setHeight(Integer.parseInt(jo.getString("height")));
                                            }
                                            if (co.getType() == Component.Component_LocalHtmlType) {
                                                if (jo.getString("entrance").startsWith("/")) {
                                                    co.setMainUrl("file:///" + directory + "/www" + jo.getString("entrance"));
                                                    Log.e("component", "component.getMainUrl" + co.getMainUrl());
                                                } else {
                                                    co.setMainUrl("file:///" + directory + "/www/" + jo.getString("entrance"));
                                                    Log.e("component", "component.getMainUrl2" + co.getMainUrl());
                                                }

                                            } else {
                                                co.setMainUrl(jo.getString("entrance"));
                                            }
                                            // Boolean.parseBoolean reads the string value itself;
                                            // it is true only for "true", ignoring case.
                                            co.setVerticalToutchEvent(Boolean.parseBoolean(jo.getString("verticalTouchEvent")));
                                            co.setAppId(ca.getOrginAppId());
                                            co.setAppName(ca.getAppName());
                                            co.setIconUrl(ca.getIconUrl());
                                            // A widget with no index is treated as index 1.
                                            if (jo.has("index")) {
                                                co.setState(Integer.parseInt(jo.getString("index")));
                                            } else {
                                                co.setState(1);
                                            }
                                            if (jo.has("sort")) {
                                                co.setSort(Integer.parseInt(jo.getString("sort")));
                                            } else {
                                                // Without a sort value the widget goes after the
                                                // highest stored sort, offset by i, the position of
                                                // the app entry in the outer array. For example,
                                                // with a maximum of 7 the entry at i = 2 gets 10 for
                                                // each of its widgets.
                                                co.setSort(AppOperationUtil.queryMaxSort() + i + 1);
                                            }
                                            if (co.getComId() == 1
                                                    ) {
                                                co.setSort(-20);
                                            }
                                            components.add(co);
                                        }
                                    } else {
                                        ca.setJson(null);
                                    }
                                    data.add(ca);
                                }
                            }
                            // The apps are saved after the redraw, one createOrUpdate at a time;
                            // an SQLException stops saving and skips the install below.
                            adapter.notifyDataSetChanged();
                            for (CacheApp ca : data) {
                                cacheAppDao.createOrUpdate(ca);
                            }
                            // installCount must be 0 before the task starts, because
                            // installAppList reads the next app at that index.
                            installCount = 0;
                            // executeOnExecutor with a new cached pool keeps the task from waiting
                            // behind other AsyncTasks on the default serial executor; the list is
                            // passed as the single task parameter.
                            if (Build.VERSION.SDK_INT >= 16){
                                new AnonyAppInstallTask().executeOnExecutor(Executors.newCachedThreadPool(), data);
                            }else{
                                new AnonyAppInstallTask().execute(data);
                            }
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, object);
            }
        });
    }

    /**
     * Anonymous default-app setup that also receives bottom bar and shortcut bar settings. It has
     * the same 120-minute throttle, applied only when HasInitBar is 1, and posts to the
     * init-bottom endpoint with a fixed "_p" value and the device details.
     */
    private void installAppAnonyFromNetAndInitBottom() {
        PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_Anony_URL");
        long anonyLast = PreferenceUtil.getInstance(activity).queryCacheUserLong("indexDefaultUrl");
        if (Urls.HasInitBar == 1
                && DateUtil.isInMinutes(anonyLast, System.currentTimeMillis(), 120)) {
            return;
        }
        String url = Urls.Anony_DefaultApp_Init_Bottom_Bar;
        RequestParams params = new RequestParams();
        String mobileId = SeuMobileUtil.getUserSerialNoMd5(activity);
        params.put("_p", "YXM9MSZwPTEmbT1OJg__");
        params.put("mobileId", mobileId);
        params.put("mobileType", SeuMobileUtil.getPhoneModel());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", "2.0.8");
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed request shows a "cannot connect to server" toast and changes nothing
                // else.
                ToastUtil.show("无法连接服务器.");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                // initMicroApp resets isIndexApp on every stored micro app as soon as any success
                // response arrives, before the body is checked.
                initMicroApp();
                if (object != null) {
                    components.clear();
                    try {
                        String result = object.getString("result");
                        if (result.equals("1")) {
                            PreferenceUtil.getInstance(activity).saveCacheUser("indexDefaultUrl", System.currentTimeMillis());
                            // This endpoint nests the list as data.defaultAppList, unlike the
                            // plain data array of installAppAnonyFromNet.
                            JSONArray jsonArray = object.getJSONObject("data").getJSONArray("defaultAppList");
                            List<CacheApp> data = new ArrayList<>();
                            try {
                                appDao = getHelper().getMicroAppDao();
                                cacheAppDao = getHelper().getCacheAppDao();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                if (jsonObj.getString("id").equals("0")) {
                                    try {
                                        comDao = getHelper().getComponentDao();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    JSONArray comjsonArray = null;
                                    if (jsonObj.has("component")) {
                                        JSONObject component = jsonObj.getJSONObject("component");
                                        comjsonArray = component.getJSONArray("widget");
                                    }
                                    if (comjsonArray != null) {
                                        for (int j = 0; j < comjsonArray.length(); j++) {
                                            JSONObject comJsonObj = comjsonArray.getJSONObject(j);
                                            try {
                                                Component co = comDao.queryForId(Long.parseLong(comJsonObj.getString("id")));
                                                if (co != null) {
                                                    // 8: bottom bar config, 9: shortcut bar, 10: skipped
                                                    if (Long.parseLong(comJsonObj.getString("id")) == 8) {
                                                        // A missing navigationBar object is caught and
                                                        // ignored here, so the bottom bar keeps its earlier
                                                        // setup.
                                                        try {
                                                            JSONObject jsonObject = comJsonObj.getJSONObject("navigationBar");
                                                            BottomBarUtil.setActionBar(activity,jsonObject);
                                                        } catch (JSONException e) {
                                                        }
                                                    } else if (Long.parseLong(comJsonObj.getString("id")) == 9) {
                                                        // A missing functionShortCut array throws
                                                        // JSONException, which this inner try does not
                                                        // catch; it ends the whole parse in the outer catch,
                                                        // which calls initFailure.
                                                        JSONArray shortFunctionBar = comJsonObj.getJSONArray("functionShortCut");
                                                        ShortFunctionBarUtil.setShOrtDatas(activity,shortFunctionBar);
                                                    } else if (Long.parseLong(comJsonObj.getString("id")) != 10) {
                                                        // Component ids other than 8, 9 and 10 get the same
                                                        // state, sort, fixed and comId-1 handling as in
                                                        // installAppAnonyFromNet, and are stored.
                                                        co.setState(comJsonObj.has("index") ? Integer.parseInt(comJsonObj.getString("index")) : 0);
                                                        co.setSort(comJsonObj.has("sort") ? Integer.parseInt(comJsonObj.getString("sort")) : 0);
                                                        co.setFixed(comJsonObj.has("fixed") ? Integer.parseInt(comJsonObj.getString("fixed")) : 0);
                                                        if (co.getComId() == 1) {
                                                            co.setSort(-20);
                                                        }
                                                        components.add(co);
                                                        comDao.update(co);
                                                        AppOperationUtil.createUserCom(new UserComponent(co));
                                                    }
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            }
                                        }
                                    }

                                } else {
                                    CacheApp ca = JSONObjectUtil.analysisCacheApp(jsonObj);
                                    // Marks, for TargetType 329, an app named "推荐应用". Every widget
                                    // of an entry carries the entry's app name, so either all its
                                    // widgets match or none do; a matching app is left out of the
                                    // install list.
                                    boolean hasJluzhAppCollect = false;
                                    if (jsonObj.has("component")) {
                                        ca.setJson(jsonObj.getJSONObject("component").toString());
                                        String directory = SettingManager.getSettingsManager(activity).getAppDirectory(ca.getOrginAppId());
                                        JSONObject component = jsonObj.getJSONObject("component");
                                        JSONArray comArray = component.getJSONArray("widget");
                                        for (int j = 0; j < comArray.length(); j++) {
                                            JSONObject jo = comArray.getJSONObject(j);
                                            Component co = new Component();
                                            co.setComId(Long.parseLong(jo.getString("id")));
                                            co.setName(jo.getString("name"));
                                            co.setType(Integer.parseInt(jo.getString("type")));
                                            if (jo.has("fixed")) {
                                                co.setFixed(Integer.parseInt(jo.getString("fixed")));
                                            }
                                            co.setIconUrl(jo.getString("iconUrl"));
                                            if (jo.optString("height").equals("")) {
                                                co.setHeight(Integer.parseInt("0"));
                                            } else {
                                                co.setHeight(Integer.parseInt(jo.getString("height")));
                                            }
                                            if (co.getType() == Component.Component_LocalHtmlType) {
                                                if (jo.getString("entrance").startsWith("/")) {
                                                    co.setMainUrl("file:///" + directory + "/www" + jo.getString("entrance"));
                                                    Log.e("component", "component.getMainUrl" + co.getMainUrl());
                                                } else {
                                                    co.setMainUrl("file:///" + directory + "/www/" + jo.getString("entrance"));
                                                    Log.e("component", "component.getMainUrl2" + co.getMainUrl());
                                                }

                                            } else {
                                                co.setMainUrl(jo.getString("entrance"));
                                            }
                                            co.setVerticalToutchEvent(Boolean.parseBoolean(jo.getString("verticalTouchEvent")));
                                            co.setAppId(ca.getOrginAppId());
                                            co.setAppName(ca.getAppName());
                                            co.setIconUrl(ca.getIconUrl());
                                            if (jo.has("index")) {
                                                co.setState(Integer.parseInt(jo.getString("index")));
                                            } else {
                                                co.setState(1);
                                            }
                                            if (jo.has("sort")) {
                                                co.setSort(Integer.parseInt(jo.getString("sort")));
                                            } else {
                                                co.setSort(AppOperationUtil.queryMaxSort() + i + 1);
                                            }
                                            if (co.getComId() == 1) {
                                                co.setSort(-20);
                                            }
                                            // A matching widget becomes stored user component 5
                                            // with sort -10 instead of joining the card list;
                                            // loadComponentData later reads it from the database.
                                            if (co.getAppName().equals("推荐应用") && Urls.TargetType == 329) {
                                                hasJluzhAppCollect = true;
                                                co.setSort(-10);
                                                co.setComId((long) 5);
                                                AppOperationUtil.createUserCom(new UserComponent(co));
                                            } else {
                                                hasJluzhAppCollect = false;
                                                components.add(co);
                                            }
                                        }
                                    } else {
                                        ca.setJson(null);
                                    }
                                    if (!hasJluzhAppCollect) {
                                        data.add(ca);
                                    }
                                }
                            }
                            // Here the anonymous flag is saved only after parsing succeeds, unlike
                            // installAppAnonyFromNet, which saves it first.
                            PreferenceUtil.getInstance(activity).savePersistSysHasDef("Get_Default_App_Anony_URL", "1");
                            adapter.notifyDataSetChanged();
                            for (CacheApp ca : data) {
                                cacheAppDao.createOrUpdate(ca);
                            }
                            // The parsed list is copied into the fragment's data field, and that
                            // field is what the install task receives.
                            IndexDefaultFragment.this.data.clear();
                            IndexDefaultFragment.this.data.addAll(data);
                            adapter.notifyDataSetChanged();
                            installCount = 0;
                            isInstalling = true;
                            // The toolbar is applied again from the stored bar settings now that
                            // this response has been handled.
                            initToolbar();
                            if (Build.VERSION.SDK_INT >= 16){
                                new AnonyAppInstallTask().executeOnExecutor(Executors.newCachedThreadPool(), IndexDefaultFragment.this.data);
                            }else{
                                new AnonyAppInstallTask().execute(IndexDefaultFragment.this.data);
                            }
                        } else {
                            // A result other than "1", or a JSONException, runs initFailure, which
                            // for an anonymous user only shows a toast.
                            initFailure();
                            SeuLogUtil.error(TAG, object.getString("reason"));
                        }
                    } catch (JSONException e) {
                        initFailure();
                        SeuLogUtil.error(e);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, object);
            }
        });
    }

    /**
     * Re-reads the anonymous component layout and shortcut bar from the init-bottom endpoint. It
     * runs only after the first anonymous setup has set Get_Default_App_Anony_URL to "1", and it
     * does not check the 120-minute timestamp.
     */
    private void anoumInstallComponet() {
        boolean isDefault = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_Anony_URL").equals("1");
        if(!isDefault){
            return;
        }
        isNotFirst = true;
        String url = Urls.Anony_DefaultApp_Init_Bottom_Bar;
        RequestParams params = new RequestParams();
        String mobileId = SeuMobileUtil.getUserSerialNoMd5(activity);
        params.put("_p", "YXM9MSZwPTEmbT1OJg__");
        params.put("mobileId", mobileId);
        params.put("mobileType", SeuMobileUtil.getPhoneModel());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", "2.0.8");
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ToastUtil.show("无法连接服务器.");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                if (object != null) {
                    components.clear();
                    try {
                        String result = object.getString("result");
                        if (result.equals("1")) {
                            PreferenceUtil.getInstance(activity).saveCacheUser("indexDefaultUrl", System.currentTimeMillis());
                            JSONArray jsonArray = object.getJSONObject("data").getJSONArray("defaultAppList");
                            List<CacheApp> data = new ArrayList<>();
                            try {
                                appDao = getHelper().getMicroAppDao();
                                cacheAppDao = getHelper().getCacheAppDao();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                if (jsonObj.getString("id").equals("0")) {
                                    try {
                                        comDao = getHelper().getComponentDao();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    JSONArray comjsonArray = null;
                                    if (jsonObj.has("component")) {
                                        JSONObject component = jsonObj.getJSONObject("component");
                                        comjsonArray = component.getJSONArray("widget");
                                    }
                                    if (comjsonArray != null) {
                                        for (int j = 0; j < comjsonArray.length(); j++) {
                                            JSONObject comJsonObj = comjsonArray.getJSONObject(j);
                                            try {
                                                Component co = comDao.queryForId(Long.parseLong(comJsonObj.getString("id")));
                                                // Component 8 is skipped here, so a refresh leaves
                                                // the bottom bar alone; 9 rewrites the shortcut bar,
                                                // and ids other than 10 update component settings as
                                                // in the first setup.
                                                if (co != null && Long.parseLong(comJsonObj.getString("id")) != 8) {
                                                    if (Long.parseLong(comJsonObj.getString("id")) == 9) {
                                                        JSONArray shortFunctionBar = comJsonObj.getJSONArray("functionShortCut");
                                                        ShortFunctionBarUtil.setShOrtDatas(activity,shortFunctionBar);
                                                    } else if (Long.parseLong(comJsonObj.getString("id")) != 10) {
                                                        co.setState(comJsonObj.has("index") ? Integer.parseInt(comJsonObj.getString("index")) : 0);
                                                        co.setSort(comJsonObj.has("sort") ? Integer.parseInt(comJsonObj.getString("sort")) : 0);
                                                        co.setFixed(comJsonObj.has("fixed") ? Integer.parseInt(comJsonObj.getString("fixed")) : 0);
                                                        if (co.getComId() == 1
                                                                ) {
                                                            co.setSort(-20);
                                                        }
                                                        components.add(co);
                                                        comDao.update(co);
                                                        AppOperationUtil.createUserCom(new UserComponent(co));
                                                    }
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            }
                                        }
                                    }

                                } else {
                                    // App entries are parsed as in installAppAnonyFromNet, and the
                                    // install chain runs again over the returned apps.
                                    CacheApp ca = JSONObjectUtil.analysisCacheApp(jsonObj);
                                    if (jsonObj.has("component")) {
                                        ca.setJson(jsonObj.getJSONObject("component").toString());
                                        String directory = SettingManager.getSettingsManager(activity).getAppDirectory(ca.getOrginAppId());
                                        JSONObject component = jsonObj.getJSONObject("component");
                                        JSONArray comArray = component.getJSONArray("widget");
                                        for (int j = 0; j < comArray.length(); j++) {
                                            JSONObject jo = comArray.getJSONObject(j);
                                            Component co = new Component();
                                            co.setComId(Long.parseLong(jo.getString("id")));
                                            co.setName(jo.getString("name"));
                                            co.setType(Integer.parseInt(jo.getString("type")));
                                            if (jo.has("fixed")) {
                                                co.setFixed(Integer.parseInt(jo.getString("fixed")));
                                            }
                                            co.setIconUrl(jo.getString("iconUrl"));
                                            if (jo.optString("height").equals("")) {
                                                co.setHeight(Integer.parseInt("0"));
                                            } else {
                                                co.setHeight(Integer.parseInt(jo.getString("height")));
                                            }
                                            if (co.getType() == Component.Component_LocalHtmlType) {
                                                if (jo.getString("entrance").startsWith("/")) {
                                                    co.setMainUrl("file:///" + directory + "/www" + jo.getString("entrance"));
                                                    Log.e("component", "component.getMainUrl" + co.getMainUrl());
                                                } else {
                                                    co.setMainUrl("file:///" + directory + "/www/" + jo.getString("entrance"));
                                                    Log.e("component", "component.getMainUrl2" + co.getMainUrl());
                                                }

                                            } else {
                                                co.setMainUrl(jo.getString("entrance"));
                                            }
                                            co.setVerticalToutchEvent(Boolean.parseBoolean(jo.getString("verticalTouchEvent")));
                                            co.setAppId(ca.getOrginAppId());
                                            co.setAppName(ca.getAppName());
                                            co.setIconUrl(ca.getIconUrl());
                                            if (jo.has("index")) {
                                                co.setState(Integer.parseInt(jo.getString("index")));
                                            } else {
                                                co.setState(1);
                                            }
                                            if (jo.has("sort")) {
                                                co.setSort(Integer.parseInt(jo.getString("sort")));
                                            } else {
                                                co.setSort(AppOperationUtil.queryMaxSort() + i + 1);
                                            }
                                            if (co.getComId() == 1

                                                    ) {
                                                co.setSort(-20);
                                            }
                                            components.add(co);
                                        }
                                    } else {
                                        ca.setJson(null);
                                    }
                                    data.add(ca);
                                }
                            }
                            PreferenceUtil.getInstance(activity).savePersistSysHasDef("Get_Default_App_Anony_URL", "1");
                            adapter.notifyDataSetChanged();
                            for (CacheApp ca : data) {
                                cacheAppDao.createOrUpdate(ca);
                            }
                            IndexDefaultFragment.this.data.clear();
                            IndexDefaultFragment.this.data.addAll(data);
                            adapter.notifyDataSetChanged();
                            installCount = 0;
                            isInstalling = true;
                            initToolbar();
                            if (Build.VERSION.SDK_INT >= 16){
                                new AnonyAppInstallTask().executeOnExecutor(Executors.newCachedThreadPool(), IndexDefaultFragment.this.data);
                            }else{
                                new AnonyAppInstallTask().execute(IndexDefaultFragment.this.data);
                            }
                        } else {
                            SeuLogUtil.error(TAG, object.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, object);
            }
        });
    }
    /**
     * TargetType 201 anonymous refresh: it updates only the shortcut bar from component 9, leaves
     * components, apps and the bottom bar untouched, and then reapplies the toolbar.
     */
    private void anoumSeuInstallComponet() {
        boolean isDefault = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_Anony_URL").equals("1");
        if(!isDefault){
            return;
        }
        isNotFirst = true;
        String url = Urls.Anony_DefaultApp_Init_Bottom_Bar;
        RequestParams params = new RequestParams();
        String mobileId = SeuMobileUtil.getUserSerialNoMd5(activity);
        params.put("_p", "YXM9MSZwPTEmbT1OJg__");
        params.put("mobileId", mobileId);
        params.put("mobileType", SeuMobileUtil.getPhoneModel());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", "2.0.8");
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ToastUtil.show("无法连接服务器.");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                if (object != null) {
                    try {
                        String result = object.getString("result");
                        if (result.equals("1")) {
                            PreferenceUtil.getInstance(activity).saveCacheUser("indexDefaultUrl", System.currentTimeMillis());
                            JSONArray jsonArray = object.getJSONObject("data").getJSONArray("defaultAppList");
                            // Only entries with id "0" are read; app entries in the same response
                            // are ignored.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                if (jsonObj.getString("id").equals("0")) {
                                    try {
                                        comDao = getHelper().getComponentDao();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    JSONArray comjsonArray = null;
                                    if (jsonObj.has("component")) {
                                        JSONObject component = jsonObj.getJSONObject("component");
                                        comjsonArray = component.getJSONArray("widget");
                                    }
                                    if (comjsonArray != null) {
                                        for (int j = 0; j < comjsonArray.length(); j++) {
                                            JSONObject comJsonObj = comjsonArray.getJSONObject(j);
                                            try {
                                                Component co = comDao.queryForId(Long.parseLong(comJsonObj.getString("id")));
                                                if (co != null && Long.parseLong(comJsonObj.getString("id")) != 8) {
                                                    if (Long.parseLong(comJsonObj.getString("id")) == 9) {
                                                        JSONArray shortFunctionBar = comJsonObj.getJSONArray("functionShortCut");
                                                        ShortFunctionBarUtil.setShOrtDatas(activity,shortFunctionBar);
                                                    }
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            }
                                        }
                                    }

                                }
                            }
                            PreferenceUtil.getInstance(activity).savePersistSysHasDef("Get_Default_App_Anony_URL", "1");
                            adapter.notifyDataSetChanged();
                            initToolbar();
                        } else {
                            SeuLogUtil.error(TAG, object.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, object);
            }
        });
    }
    /**
     * The AsyncTask only moves the list into onPostExecute, which runs on the main thread, so the
     * install chain always starts on the main thread in a later message turn.
     */
    class AnonyAppInstallTask extends AsyncTask<Object, String, List<CacheApp>> {
        @Override
        protected List<CacheApp> doInBackground(Object... params) {
            // The single parameter is cast to ArrayList, so callers must pass an ArrayList, as the
            // response handlers do.
            return (ArrayList<CacheApp>) params[0];
        }

        @Override
        protected void onPostExecute(List<CacheApp> cacheApps) {
            installAppList(cacheApps);
            super.onPostExecute(cacheApps);
        }
    }

    // Installs the default apps one after another; each callback continues with the next one
    private void installAppList(final List<CacheApp> cacheApps) {
        // Handles the app at installCount, then recurses after it, either from the install
        // callbacks or directly.
        if (installCount < cacheApps.size()) {
            final CacheApp app = cacheApps.get(installCount);
            String json = app.getJson();
            try {
                // An app whose json is null, such as one from a default entry with no "component",
                // has no widgets.
                JSONObject jsonObject = new JSONObject(json == null ? "{\"widget\":[]}" : json);
                JSONArray widgets = jsonObject.getJSONArray("widget");
                int indexCom = 0;
                for (int j = 0; j < widgets.length(); j++) {
                    JSONObject jo = widgets.getJSONObject(j);
                    // Counts widgets flagged index "1". For example, widgets with index "0" and
                    // "1" give indexCom 1, so the app is installed for real.
                    if (jo.has("index") && jo.getString("index").equals("1")) {
                        indexCom++;
                    }
                }
                // && binds before ||: an app is fully installed if it has at least one index
                // widget, or if it is a pre-packaged APK type; everything else gets the lighter
                // virtual install below.
                if (widgets.length() > 0 && indexCom > 0 || app.getType() == MicroApp.AppType_PreApk) {
                    AppOperationUtil.getInstance(activity, 1).setInstallListener(new AppInstallListener() {

                        @Override
                        public void onInstallSuccess() {
                            installCount++;
                            try {
                                // The installed app's MicroApp row is marked downloaded; a missing
                                // row or DAO error is logged and the chain still continues.
                                MicroApp app1 = appDao.queryForId(app.getAppId());
                                app1.setDownload(true);
                                appDao.update(app1);
                            } catch (Exception e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            installAppList(cacheApps);
                        }
                        @Override
                        public void onInstallFailure() {
                            super.onInstallFailure();
                            // A failed install resets the anonymous flag to empty, so the next
                            // fetchData repeats the default setup once the 120-minute window has
                            // passed, while the chain goes on to the next app.
                            PreferenceUtil.getInstance(activity).savePersistSys("Get_Default_App_Anony_URL", "");
                            installCount++;
                            installAppList(cacheApps);
                        }
                    }).installDefaultApp(app);
                } else {
                    installCount++;
                    // A virtual install runs synchronously, so the next step follows immediately
                    // in the same call stack.
                    AppOperationUtil.installVirtualApp(app);
                    installAppList(cacheApps);

                }
            } catch (Exception e) {
                // An exception here, such as invalid component JSON, is logged without advancing
                // installCount or recursing, so the chain stops and the reload below does not run.
                e.printStackTrace();
                SeuLogUtil.error(e);
            }

        } else {
            // runOnUiThread runs the block at once on the main thread or posts it there otherwise,
            // so the reload touches views on the main thread whatever thread reported the last
            // install.
            activity.runOnUiThread(() ->{
                        loadComponentData();
                        loadAppData();
                        loadCollectData();
                        loadRecomendData();
                        if(Urls.TargetType==201){
                            getOtherAppFromNet();
                        }
                        loadHeaderData();
                        if(PreferenceUtil.getInstance(activity).queryPersistSysHasDefString(InitUtil.BAR_TYPE).equals("搜索+首页底部功能")){
                            ShortListFunction();
                        }
                        // Articles are reloaded only when IndexBarType is not 2.
                        if(Urls.IndexBarType !=2){
                            loadArticleData();
                        }
                        // Stops a pull-to-refresh indicator that may still be showing.
                        smartRefreshLayout.finishRefresh();
                        adapter.notifyDataSetChanged();
                    }
            );

            // This preference is saved right after runOnUiThread returns, which may be before a
            // posted reload has run.
            PreferenceUtil.getInstance(activity).savePersistSys("anonyHasDefaultApp", "1");
        }
    }
    /**
     * Default-app setup for a logged-in user without bar settings. It returns when
     * Get_Default_App_URL is already "1" or the last successful request was within 120 minutes,
     * and marks the request as needing login.
     */
    private void installAppFromNet() {
        String url = Urls.Get_Default_App_URL;
        boolean isDefault = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_URL").equals("1");
        if (isDefault) return;
        long anonyLast = PreferenceUtil.getInstance(activity).queryCacheUserLong("indexDefaultUrl");
        if (DateUtil.isInMinutes(anonyLast, System.currentTimeMillis(), 120)) {
            return;
        }

        RequestParams params = new RequestParams();
        params.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(activity));
        params.put("mobileType", SeuMobileUtil.getPhoneModel().trim());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", "2.0.8");
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // For a logged-in user, a failed request runs initFailure, which clears the
                // current user and shows a message asking them to log in again.
                initFailure();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                initMicroApp();
                if (object != null) {
                    components.clear();
                    try {
                        String result = object.getString("result");
                        if (result.equals("1")) {
                            PreferenceUtil.getInstance(activity).saveCacheUser("indexDefaultUrl", System.currentTimeMillis());
                            JSONArray jsonArray = object.getJSONArray("data");
                            List<CacheApp> data = new ArrayList<>();
                            try {
                                appDao = getHelper().getMicroAppDao();
                                cacheAppDao = getHelper().getCacheAppDao();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                if (jsonObj.getString("id").equals("0")) {
                                    try {
                                        comDao = getHelper().getComponentDao();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    JSONArray comjsonArray = null;
                                    if (jsonObj.has("component")) {
                                        JSONObject component = jsonObj.getJSONObject("component");
                                        comjsonArray = component.getJSONArray("widget");
                                    }
                                    if (comjsonArray != null) {
                                        for (int j = 0; j < comjsonArray.length(); j++) {
                                            JSONObject comJsonObj = comjsonArray.getJSONObject(j);
                                            try {
                                                Component co = comDao.queryForId(Long.parseLong(comJsonObj.getString("id")));
                                                if (co != null) {
                                                    co.setState(comJsonObj.has("index") ? Integer.parseInt(comJsonObj.getString("index")) : 0);
                                                    co.setSort(comJsonObj.has("sort") ? Integer.parseInt(comJsonObj.getString("sort")) : 0);
                                                    co.setFixed(comJsonObj.has("fixed") ? Integer.parseInt(comJsonObj.getString("fixed")) : 0);
                                                    if (co.getComId() == 1
                                                            ) {
                                                        co.setSort(-20);
                                                    }
                                                    components.add(co);
                                                    comDao.update(co);
                                                    AppOperationUtil.createUserCom(new UserComponent(co));
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            }
                                        }
                                    }

                                } else {
                                    // Here every app entry must contain "component"; a missing one
                                    // throws JSONException, which ends the parse in the outer
                                    // catch and runs initFailure.
                                    CacheApp ca = JSONObjectUtil.analysisCacheApp(jsonObj);
                                    ca.setJson(jsonObj.getJSONObject("component").toString());
                                    String directory = SettingManager.getSettingsManager(activity).getAppDirectory(ca.getOrginAppId());
                                    JSONObject component = jsonObj.getJSONObject("component");
                                    JSONArray comArray = component.getJSONArray("widget");
                                    for (int j = 0; j < comArray.length(); j++) {
                                        JSONObject jo = comArray.getJSONObject(j);
                                        Component co = new Component();
                                        co.setComId(Long.parseLong(jo.getString("id")));
                                        co.setName(jo.getString("name"));
                                        co.setType(Integer.parseInt(jo.getString("type")));
                                        if (jo.has("fixed")) {
                                            co.setFixed(Integer.parseInt(jo.getString("fixed")));
                                        }
                                        co.setIconUrl(jo.getString("iconUrl"));
                                        if (jo.optString("height").equals("")) {
                                            co.setHeight(Integer.parseInt("0"));
                                        } else {
                                            co.setHeight(Integer.parseInt(jo.getString("height")));
                                        }
                                        if (co.getType() == Component.Component_LocalHtmlType) {
                                            if (jo.getString("entrance").startsWith("/")) {
                                                co.setMainUrl("file:///" + directory + "/www" + jo.getString("entrance"));
                                                Log.e("component", "component.getMainUrl" + co.getMainUrl());
                                            } else {
                                                co.setMainUrl("file:///" + directory + "/www/" + jo.getString("entrance"));
                                                Log.e("component", "component.getMainUrl2" + co.getMainUrl());
                                            }

                                        } else {
                                            co.setMainUrl(jo.getString("entrance"));
                                        }
                                        co.setVerticalToutchEvent(Boolean.parseBoolean(jo.getString("verticalTouchEvent")));
                                        co.setAppId(ca.getOrginAppId());
                                        co.setAppName(ca.getAppName());
                                        co.setIconUrl(ca.getIconUrl());
                                        if (jo.has("index")) {
                                            co.setState(Integer.parseInt(jo.getString("index")));
                                        } else {
                                            co.setState(1);
                                        }
                                        if (jo.has("sort")) {
                                            co.setSort(Integer.parseInt(jo.getString("sort")));
                                        } else {
                                            co.setSort(AppOperationUtil.queryMaxSort() + i + 1);
                                        }
                                        if (co.getComId() == 1) {
                                            co.setSort(-20);
                                        }
                                        components.add(co);
                                    }
                                    data.add(ca);
                                }
                            }

                            // The favourites card position is taken from the sort of the component
                            // named "应用收藏" minus one; for example, sort 3 gives position 2. It
                            // assumes the card's sort matches its list position.
                            for (int i =0;i <components.size();i++) {
                                Component component = components.get(i);
                                if (component.getName().equals("应用收藏")){
                                    collectComponentPosition = component.getSort()-1;
                                }
                            }
                            // Once this flag is "1", installAppFromNet returns at once on later
                            // calls; a failed install in the chain resets it so the setup can run
                            // again.
                            PreferenceUtil.getInstance(activity).savePersistSysHasDef("Get_Default_App_URL", "1");
                            adapter.notifyDataSetChanged();
                            for (CacheApp ca : data) {
                                cacheAppDao.createOrUpdate(ca);
                            }
                            IndexDefaultFragment.this.data.clear();
                            IndexDefaultFragment.this.data.addAll(data);
                            adapter.notifyDataSetChanged();
                            installCount = 0;
                            isInstalling = true;
                            // DefaultAppInstallTask hands the list to installAppListUser, which
                            // also tracks per-app install states.
                            if (Build.VERSION.SDK_INT >= 16){
                                new DefaultAppInstallTask().executeOnExecutor(Executors.newCachedThreadPool(), IndexDefaultFragment.this.data);
                            }else{
                                new DefaultAppInstallTask().execute(IndexDefaultFragment.this.data);
                            }
                        } else {
                            initFailure();
                            SeuLogUtil.error(TAG, object.getString("reason"));
                        }
                    } catch (JSONException e) {
                        initFailure();
                        SeuLogUtil.error(e);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, object);
            }
        });
    }
    /**
     * Refreshes a logged-in user's component layout and shortcut bar from the init-bottom
     * endpoint, but only after the default setup has set Get_Default_App_URL to "1"; it has no
     * 120-minute check.
     */
    private void installComponet() {
        boolean isDefaultUser = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_URL").equals("1");
        if(!isDefaultUser){
            return;
        }
        isNotFirst = true;
        String url = Urls.User_DefaultApp_Init_Bottom_Bar;
        RequestParams params = new RequestParams();
        String mobileId = SeuMobileUtil.getUserSerialNoMd5(activity);
        params.put("_p", "YXM9MSZwPTEmbT1OJg__");
        params.put("mobileId", mobileId);
        params.put("mobileType", SeuMobileUtil.getPhoneModel());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", "2.0.8");
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                if (object != null) {
                    components.clear();
                    Log.e("devlog", "卡片请求开始oncreate：");
                    try {
                        String result = object.getString("result");
                        if (result.equals("1")) {
                            PreferenceUtil.getInstance(activity).saveCacheUser("indexDefaultUrl", System.currentTimeMillis());
                            JSONArray jsonArray = object.getJSONObject("data").getJSONArray("defaultAppList");
                            // Every stored index component for the user is deleted before the
                            // widgets are parsed, so the response fully replaces the layout.
                            List<Component> usercoms = AppOperationUtil.queryIndex();
                            for (Component usercom:usercoms) {
                                AppOperationUtil.deleteUserCom(usercom);
                            }
                            List<CacheApp> data = new ArrayList<>();
                            try {
                                appDao = getHelper().getMicroAppDao();
                                cacheAppDao = getHelper().getCacheAppDao();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                if (jsonObj.getString("id").equals("0")) {
                                    try {
                                        comDao = getHelper().getComponentDao();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    JSONArray comjsonArray = null;
                                    if (jsonObj.has("component")) {
                                        JSONObject component = jsonObj.getJSONObject("component");
                                        comjsonArray = component.getJSONArray("widget");
                                    }
                                    if (comjsonArray != null) {
                                        for (int j = 0; j < comjsonArray.length(); j++) {
                                            JSONObject comJsonObj = comjsonArray.getJSONObject(j);
                                            try {
                                                Component co = comDao.queryForId(Long.parseLong(comJsonObj.getString("id")));
                                                // Component 8 is skipped, so the bottom bar stays as
                                                // set up; 9 rewrites the shortcut bar, ids other
                                                // than 10 get their settings updated and stored, and
                                                // the user components deleted above are written
                                                // again.
                                                if (co != null && Long.parseLong(comJsonObj.getString("id")) != 8) {
                                                    if (Long.parseLong(comJsonObj.getString("id")) == 9) {
                                                        JSONArray shortFunctionBar = comJsonObj.getJSONArray("functionShortCut");
                                                        ShortFunctionBarUtil.setShOrtDatas(activity,shortFunctionBar);
                                                    } else if (Long.parseLong(comJsonObj.getString("id")) != 10) {
                                                        co.setState(comJsonObj.has("index") ? Integer.parseInt(comJsonObj.getString("index")) : 0);
                                                        co.setSort(comJsonObj.has("sort") ? Integer.parseInt(comJsonObj.getString("sort")) : 0);
                                                        co.setFixed(comJsonObj.has("fixed") ? Integer.parseInt(comJsonObj.getString("fixed")) : 0);
                                                        if (co.getComId() == 1
                                                                ) {
                                                            co.setSort(-20);
                                                        }
                                                        components.add(co);
                                                        comDao.update(co);
                                                        AppOperationUtil.createUserCom(new UserComponent(co));
                                                    }
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            }
                                        }
                                    }

                                } else {
                                    // App entries are parsed as in the first setup, then saved and
                                    // installed again through installAppListUser.
                                    CacheApp ca = JSONObjectUtil.analysisCacheApp(jsonObj);
                                    if (jsonObj.has("component")) {
                                        ca.setJson(jsonObj.getJSONObject("component").toString());
                                        String directory = SettingManager.getSettingsManager(activity).getAppDirectory(ca.getOrginAppId());
                                        JSONObject component = jsonObj.getJSONObject("component");
                                        JSONArray comArray = component.getJSONArray("widget");
                                        for (int j = 0; j < comArray.length(); j++) {
                                            JSONObject jo = comArray.getJSONObject(j);
                                            Component co = new Component();
                                            co.setComId(Long.parseLong(jo.getString("id")));
                                            co.setName(jo.getString("name"));
                                            co.setType(Integer.parseInt(jo.getString("type")));
                                            if (jo.has("fixed")) {
                                                co.setFixed(Integer.parseInt(jo.getString("fixed")));
                                            }
                                            co.setIconUrl(jo.getString("iconUrl"));
                                            if (jo.optString("height").equals("")) {
                                                co.setHeight(Integer.parseInt("0"));
                                            } else {
                                                co.setHeight(Integer.parseInt(jo.getString("height")));
                                            }
                                            if (co.getType() == Component.Component_LocalHtmlType) {
                                                if (jo.getString("entrance").startsWith("/")) {
                                                    co.setMainUrl("file:///" + directory + "/www" + jo.getString("entrance"));
                                                } else {
                                                    co.setMainUrl("file:///" + directory + "/www/" + jo.getString("entrance"));
                                                }

                                            } else {
                                                co.setMainUrl(jo.getString("entrance"));
                                            }
                                            co.setVerticalToutchEvent(Boolean.parseBoolean(jo.getString("verticalTouchEvent")));
                                            co.setAppId(ca.getOrginAppId());
                                            co.setAppName(ca.getAppName());
                                            co.setIconUrl(ca.getIconUrl());
                                            if (jo.has("index")) {
                                                co.setState(Integer.parseInt(jo.getString("index")));
                                            } else {
                                                co.setState(1);
                                            }
                                            if (jo.has("sort")) {
                                                co.setSort(Integer.parseInt(jo.getString("sort")));
                                            } else {
                                                co.setSort(AppOperationUtil.queryMaxSort() + i + 1);
                                            }
                                            if (co.getComId() == 1
                                                    ) {
                                                co.setSort(-20);
                                            }
                                            components.add(co);
                                        }
                                    } else {
                                        ca.setJson(null);
                                    }
                                    data.add(ca);
                                }
                            }
                            PreferenceUtil.getInstance(activity).savePersistSysHasDef("Get_Default_App_URL", "1");
                            for (CacheApp ca : data) {
                                cacheAppDao.createOrUpdate(ca);
                            }
                            IndexDefaultFragment.this.data.clear();
                            IndexDefaultFragment.this.data.addAll(data);
                            adapter.notifyDataSetChanged();
                            installCount = 0;
                            isInstalling = true;
                            initToolbar();
                            if (Build.VERSION.SDK_INT >= 16){
                                new DefaultAppInstallTask().executeOnExecutor(Executors.newCachedThreadPool(), IndexDefaultFragment.this.data);
                            }else{
                                new DefaultAppInstallTask().execute(IndexDefaultFragment.this.data);
                            }
                        } else {
                            SeuLogUtil.error(TAG, object.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, object);
            }
        });
    }

    /**
     * TargetType 201 logged-in refresh: only the shortcut bar from component 9 is rewritten;
     * components, apps and the bottom bar stay as they are.
     */
    private void installSeuComponet() {
        boolean isDefaultUser = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_URL").equals("1");
        if(!isDefaultUser){
            return;
        }
        isNotFirst = true;
        String url = Urls.User_DefaultApp_Init_Bottom_Bar;
        RequestParams params = new RequestParams();
        String mobileId = SeuMobileUtil.getUserSerialNoMd5(activity);
        params.put("_p", "YXM9MSZwPTEmbT1OJg__");
        params.put("mobileId", mobileId);
        params.put("mobileType", SeuMobileUtil.getPhoneModel());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", "2.0.8");
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                if (object != null) {
                    Log.e("devlog", "卡片请求开始oncreate：");
                    try {
                        String result = object.getString("result");
                        if (result.equals("1")) {
                            PreferenceUtil.getInstance(activity).saveCacheUser("indexDefaultUrl", System.currentTimeMillis());
                            JSONArray jsonArray = object.getJSONObject("data").getJSONArray("defaultAppList");
                            try {
                                appDao = getHelper().getMicroAppDao();
                                cacheAppDao = getHelper().getCacheAppDao();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                if (jsonObj.getString("id").equals("0")) {
                                    try {
                                        comDao = getHelper().getComponentDao();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    JSONArray comjsonArray = null;
                                    if (jsonObj.has("component")) {
                                        JSONObject component = jsonObj.getJSONObject("component");
                                        comjsonArray = component.getJSONArray("widget");
                                    }
                                    if (comjsonArray != null) {
                                        // The shortcut table is emptied only when an id "0" entry
                                        // has a widget array, just before the new shortcut rows
                                        // are written, so old shortcuts are not left beside new
                                        // ones; without that array the old rows stay.
                                        TableUtils.clearTable(DBHelper.getInstance(activity).getConnectionSource(), ShortFunctionBar.class);
                                        for (int j = 0; j < comjsonArray.length(); j++) {
                                            JSONObject comJsonObj = comjsonArray.getJSONObject(j);
                                            try {
                                                Component co = comDao.queryForId(Long.parseLong(comJsonObj.getString("id")));
                                                if (co != null && Long.parseLong(comJsonObj.getString("id")) != 8) {
                                                    if (Long.parseLong(comJsonObj.getString("id")) == 9) {
                                                        JSONArray shortFunctionBar = comJsonObj.getJSONArray("functionShortCut");
                                                        ShortFunctionBarUtil.setShOrtDatas(activity,shortFunctionBar);
                                                    }
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            }
                                        }
                                    }

                                }
                            }
                            PreferenceUtil.getInstance(activity).savePersistSysHasDef("Get_Default_App_URL", "1");
                            adapter.notifyDataSetChanged();
                            initToolbar();
                        } else {
                            SeuLogUtil.error(TAG, object.getString("reason"));
                        }
                    } catch (JSONException | SQLException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, object);
            }
        });
    }

    /**
     * Logged-in default-app setup with bottom bar and shortcut bar settings. If setup already
     * succeeded it records init_net_bottom_tag as 1 and returns; otherwise it applies the
     * 120-minute throttle and then requests the init-bottom endpoint.
     */
    private void installAppFromNetAndInitBottom() {
        String isDefaultUser = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_URL");
        if (isDefaultUser.equals("1")) {
            PreferenceUtil.getInstance(activity).savePersistSys(InitUtil.init_net_bottom_tag, 1L);
            return;
        }
        long anonyLast = PreferenceUtil.getInstance(activity).queryCacheUserLong("indexDefaultUrl");
        if (Urls.HasInitBar == 1
                && DateUtil.isInMinutes(anonyLast, System.currentTimeMillis(), 120)) {
            return;
        }
        String url = Urls.User_DefaultApp_Init_Bottom_Bar;

        Log.e("devlog", "卡片请求开始first：");
        RequestParams params = new RequestParams();
        String mobileId = SeuMobileUtil.getUserSerialNoMd5(activity);
        params.put("_p", "YXM9MSZwPTEmbT1OJg__");
        params.put("mobileId", mobileId);
        params.put("mobileType", SeuMobileUtil.getPhoneModel());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", "2.0.8");
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed request logs the user out through initFailure.
                initFailure();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                // Resets isIndexApp on every micro app before the response is parsed, as in the
                // anonymous init-bottom handler.
                initMicroApp();
                if (object != null) {
                    components.clear();
                    try {
                        String result = object.getString("result");
                        if (result.equals("1")) {
                            PreferenceUtil.getInstance(activity).saveCacheUser("indexDefaultUrl", System.currentTimeMillis());
                            JSONArray jsonArray = object.getJSONObject("data").getJSONArray("defaultAppList");
                            List<CacheApp> data = new ArrayList<>();
                            try {
                                appDao = getHelper().getMicroAppDao();
                                cacheAppDao = getHelper().getCacheAppDao();
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                if (jsonObj.getString("id").equals("0")) {
                                    try {
                                        comDao = getHelper().getComponentDao();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        SeuLogUtil.error(e);
                                    }
                                    JSONArray comjsonArray = null;
                                    if (jsonObj.has("component")) {
                                        JSONObject component = jsonObj.getJSONObject("component");
                                        comjsonArray = component.getJSONArray("widget");
                                    }
                                    if (comjsonArray != null) {
                                        for (int j = 0; j < comjsonArray.length(); j++) {
                                            JSONObject comJsonObj = comjsonArray.getJSONObject(j);
                                            try {
                                                Component co = comDao.queryForId(Long.parseLong(comJsonObj.getString("id")));
                                                if (co != null) {
                                                    // Ids 8, 9 and 10 are handled as in the anonymous
                                                    // init-bottom handler: 8 applies the navigation bar
                                                    // and ignores a missing one, 9 rewrites the shortcut
                                                    // bar, and 10 is skipped.
                                                    if (Long.parseLong(comJsonObj.getString("id")) == 8) {
                                                        try {
                                                            JSONObject jsonObject = comJsonObj.getJSONObject("navigationBar");
                                                            BottomBarUtil.setActionBar(activity,jsonObject);
                                                        } catch (JSONException e) {
                                                        }
                                                    } else if (Long.parseLong(comJsonObj.getString("id")) == 9) {
                                                        JSONArray shortFunctionBar = comJsonObj.getJSONArray("functionShortCut");
                                                        ShortFunctionBarUtil.setShOrtDatas(activity,shortFunctionBar);
                                                    } else if (Long.parseLong(comJsonObj.getString("id")) != 10) {
                                                        co.setState(comJsonObj.has("index") ? Integer.parseInt(comJsonObj.getString("index")) : 0);
                                                        co.setSort(comJsonObj.has("sort") ? Integer.parseInt(comJsonObj.getString("sort")) : 0);
                                                        co.setFixed(comJsonObj.has("fixed") ? Integer.parseInt(comJsonObj.getString("fixed")) : 0);
                                                        if (co.getComId() == 1
                                                                ) {
                                                            co.setSort(-20);
                                                        }
                                                        components.add(co);
                                                        comDao.update(co);
                                                        AppOperationUtil.createUserCom(new UserComponent(co));
                                                    }
                                                }
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                                SeuLogUtil.error(e);
                                            }
                                        }
                                    }

                                } else {
                                    CacheApp ca = JSONObjectUtil.analysisCacheApp(jsonObj);
                                    boolean hasJluzhAppCollect = false;
                                    if (jsonObj.has("component")) {
                                        ca.setJson(jsonObj.getJSONObject("component").toString());
                                        String directory = SettingManager.getSettingsManager(activity).getAppDirectory(ca.getOrginAppId());
                                        JSONObject component = jsonObj.getJSONObject("component");
                                        JSONArray comArray = component.getJSONArray("widget");
                                        for (int j = 0; j < comArray.length(); j++) {
                                            JSONObject jo = comArray.getJSONObject(j);
                                            Component co = new Component();
                                            co.setComId(Long.parseLong(jo.getString("id")));
                                            co.setName(jo.getString("name"));
                                            co.setType(Integer.parseInt(jo.getString("type")));
                                            if (jo.has("fixed")) {
                                                co.setFixed(Integer.parseInt(jo.getString("fixed")));
                                            }
                                            co.setIconUrl(jo.getString("iconUrl"));
                                            if (jo.optString("height").equals("")) {
                                                co.setHeight(Integer.parseInt("0"));
                                            } else {
                                                co.setHeight(Integer.parseInt(jo.getString("height")));
                                            }
                                            if (co.getType() == Component.Component_LocalHtmlType) {
                                                if (jo.getString("entrance").startsWith("/")) {
                                                    co.setMainUrl("file:///" + directory + "/www" + jo.getString("entrance"));
                                                } else {
                                                    co.setMainUrl("file:///" + directory + "/www/" + jo.getString("entrance"));
                                                }

                                            } else {
                                                co.setMainUrl(jo.getString("entrance"));
                                            }
                                            co.setVerticalToutchEvent(Boolean.parseBoolean(jo.getString("verticalTouchEvent")));
                                            co.setAppId(ca.getOrginAppId());
                                            co.setAppName(ca.getAppName());
                                            co.setIconUrl(ca.getIconUrl());
                                            if (jo.has("index")) {
                                                co.setState(Integer.parseInt(jo.getString("index")));
                                            } else {
                                                co.setState(1);
                                            }
                                            if (jo.has("sort")) {
                                                co.setSort(Integer.parseInt(jo.getString("sort")));
                                            } else {
                                                co.setSort(AppOperationUtil.queryMaxSort() + i + 1);
                                            }
                                            if (co.getComId() == 1) {
                                                co.setSort(-20);
                                            }
                                            // The TargetType 329 "推荐应用" app becomes stored user
                                            // component 5 with sort -10 and is left out of the
                                            // install list, as in the anonymous handler.
                                            if (co.getAppName().equals("推荐应用") && Urls.TargetType == 329) {
                                                hasJluzhAppCollect = true;
                                                co.setSort(-10);
                                                co.setComId((long) 5);
                                                AppOperationUtil.createUserCom(new UserComponent(co));
                                            } else {
                                                hasJluzhAppCollect = false;
                                                components.add(co);
                                            }
                                        }
                                    } else {
                                        ca.setJson(null);
                                    }
                                    if (!hasJluzhAppCollect) {
                                        data.add(ca);
                                    }
                                }
                            }
                            // The user flag is saved after parsing and before the apps are stored,
                            // so a later SQLException while saving apps still leaves it "1".
                            PreferenceUtil.getInstance(activity).savePersistSysHasDef("Get_Default_App_URL", "1");
                            for (CacheApp ca : data) {
                                cacheAppDao.createOrUpdate(ca);
                            }

                            IndexDefaultFragment.this.data.clear();
                            IndexDefaultFragment.this.data.addAll(data);
                            adapter.notifyDataSetChanged();
                            installCount = 0;
                            isInstalling = true;
                            initToolbar();
                            if (Build.VERSION.SDK_INT >= 16){
                                new DefaultAppInstallTask().executeOnExecutor(Executors.newCachedThreadPool(), IndexDefaultFragment.this.data);
                            }else{
                                new DefaultAppInstallTask().execute(IndexDefaultFragment.this.data);
                            }
                        } else {
                            initFailure();
                            SeuLogUtil.error(TAG, object.getString("reason"));
                        }
                    } catch (JSONException e) {
                        initFailure();
                        SeuLogUtil.error(e);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, object);
            }
        });
    }

    /**
     * Response to a failed default-app setup. An anonymous user only gets a toast; a logged-in
     * user has the stored user cleared, the XMPP connection closed and MainActivity's isKick and
     * isLogin flags set, followed by a toast asking them to log in again.
     */
    private void initFailure() {
        if (SeuMobileUtil.getCurrentUser() == null) {
            ToastUtil.show("无法连接服务器");
        } else {
            SeuMobileUtil.updateUser("");
            SeuMobileUtil.clearCurrentUser();
            XMPPManager.getInstance().disconnect();
            MainActivity.isKick = true;
            MainActivity.isLogin = false;
            ToastUtil.show("无法连接服务器，请重新登录");
        }
    }
    /**
     * Same shape as AnonyAppInstallTask, but it starts installAppListUser, which records install
     * states and can set isUsedDefaultApp.
     */
    private class DefaultAppInstallTask extends AsyncTask<Object, String, List<CacheApp>> {
        @Override
        protected List<CacheApp> doInBackground(Object... params) {
            return (ArrayList<CacheApp>) params[0];
        }

        @Override
        protected void onPostExecute(List<CacheApp> cacheApps) {
            installAppListUser(cacheApps);
            super.onPostExecute(cacheApps);
        }
    }

    /**
     * Sets isIndexApp to 0 on every row of the micro app table with one raw SQL statement; errors
     * are only logged.
     */
    private void initMicroApp() {
        try {
            appDao = getHelper().getMicroAppDao();
            appDao.executeRawNoArgs("update t_m_microapp set isIndexApp = 0 ");
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * Installs the logged-in user's default apps one by one like installAppList, and also records
     * each app's progress: installState 1 when its install starts, 2 on success and 3 on failure,
     * with state 1 on success or on a virtual install.
     */
    private void installAppListUser(final List<CacheApp> cacheApps) {
        Log.e("devlog", "默认安装app 数量：" + cacheApps.size());
        if (installCount < cacheApps.size()) {
            final CacheApp app = cacheApps.get(installCount);
            String json = app.getJson();

            try {
                JSONObject jsonObject = new JSONObject(json == null ? "{\"widget\":[]}" : json);
                JSONArray widgets = jsonObject.getJSONArray("widget");
                int indexCom = 0;
                for (int j = 0; j < widgets.length(); j++) {
                    JSONObject jo = widgets.getJSONObject(j);
                    if (jo.has("index") && jo.getString("index").equals("1")) {
                        indexCom++;
                    }
                }
                // Both HasInitBar values go through the same install steps here.
                if (Urls.HasInitBar==1){
                    boolean hasApp = widgets.length() > 0 && indexCom > 0 || app.getType() == MicroApp.AppType_PreApk;
                    if (hasApp){
                        app.setInstallState(1);
                        AppOperationUtil.getInstance(activity, 1).setInstallListener(new AppInstallListener() {

                            @Override
                            public void onInstallSuccess() {
                                app.setState(1);
                                app.setInstallState(2);
                                installCount++;
                                try {
                                    MicroApp app1 = appDao.queryForId(app.getAppId());
                                    app1.setDownload(true);
                                    appDao.update(app1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SeuLogUtil.error(e);
                                }
                                installAppListUser(cacheApps);
                            }

                            @Override
                            public void onInstallFailure() {
                                super.onInstallFailure();
                                app.setInstallState(3);
                                // A failure clears Get_Default_App_URL so the setup is requested
                                // again later, while the chain carries on with the next app.
                                PreferenceUtil.getInstance(activity).savePersistSysHasDef("Get_Default_App_URL", "");
                                installCount++;
                                installAppListUser(cacheApps);
                            }
                        }).installDefaultApp(app);
                    }else{
                        app.setState(1);
                        installCount++;
                        AppOperationUtil.installVirtualApp(app);
                        installAppListUser(cacheApps);
                    }
                }else{
                    boolean hasApp = widgets.length() > 0 && indexCom > 0 || app.getType() == MicroApp.AppType_PreApk;
                    if (hasApp){
                        app.setInstallState(1);
                        AppOperationUtil.getInstance(activity, 1).setInstallListener(new AppInstallListener() {

                            @Override
                            public void onInstallSuccess() {
                                app.setState(1);
                                app.setInstallState(2);
                                installCount++;
                                try {
                                    MicroApp app1 = appDao.queryForId(app.getAppId());
                                    app1.setDownload(true);
                                    appDao.update(app1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SeuLogUtil.error(e);
                                }
                                installAppListUser(cacheApps);
                            }

                            @Override
                            public void onInstallFailure() {
                                super.onInstallFailure();
                                app.setInstallState(3);
                                PreferenceUtil.getInstance(activity).savePersistSysHasDef("Get_Default_App_URL", "");
                                installCount++;
                                installAppListUser(cacheApps);
                            }
                        }).installDefaultApp(app);
                    }else{
                        app.setState(1);
                        installCount++;
                        AppOperationUtil.installVirtualApp(app);
                        installAppListUser(cacheApps);
                    }
                }

                } catch(Exception e){
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }

        }else{
            // After the last app, isUsedDefaultApp is saved for the user only when getHasError
            // finds no app in data left with state 0. Apps that failed or were never reached are
            // not set to state 1, so they keep the state they were parsed with.
            isInstalling =false;
            if (!getHasError()){
                PreferenceUtil.getInstance(activity).savePersistSysHasUser("isUsedDefaultApp",true);
            }
            String defaultUser = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_Anony_URL");
            String hasDefaulted = PreferenceUtil.getInstance(activity).queryPersistSysHasDefString("Get_Default_App_URL");
            User currentUser = SeuMobileUtil.getCurrentUser();
            // The sections are reloaded only when the flag for the current login state is still
            // "1". For example, one failed install clears Get_Default_App_URL, so a logged-in user
            // gets no reload here and the setup is retried on a later fetch.
            if((currentUser != null && hasDefaulted != null && hasDefaulted.equals("1")) ||
                    (currentUser == null && defaultUser != null && defaultUser.equals("1"))){
                loadComponentData();
                loadAppData();
                loadCollectData();
                if(PreferenceUtil.getInstance(activity).queryPersistSysHasDefString(InitUtil.BAR_TYPE).equals("搜索+首页底部功能")){
                    ShortListFunction();
                }
                loadRecomendData();
                if (Urls.TargetType == 201){
                    getOtherAppFromNet();
                }
                loadArticleData();
                loadHeaderData();
                SeuUtil.clearWebviewCache(activity);
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Scans the fragment's data list, which is the same list the user installer worked on, and
     * reports whether any app still has state 0; an empty list gives false.
     */
    private boolean getHasError(){
        boolean isError = false;
        for (CacheApp app:data) {
            if (app.getState() ==0){
                isError = true;
                break;
            }
        }
        return isError;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the subscriber registered in onCreate, so EventBus no longer holds this
        // fragment after it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Request code for the component configuration screen, matched in onActivityResult.
     */
    private static int EditCom = 55;

    /**
     * Fetches the tips data for the TargetType 320 header. Every content entry of every group
     * overwrites the text and icon, so the last entry that has each key wins; the icon path is
     * prefixed with Urls.URL_APP_STORE.
     */
    private void getTipsFormData() {
        RequestParams params = new RequestParams();
        SeuHttpClient.getClient().get(Urls.Header_Show_Weather_Days, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {
                            JSONArray jsArray = response.getJSONArray("data");

                            for (int i = 0; i < jsArray.length(); i++) {
                                JSONArray groupArray = jsArray.getJSONObject(i).getJSONArray("groupCon");

                                for (int j = 0; j < groupArray.length(); j++) {

                                    JSONObject jsObject = groupArray.getJSONObject(j);
                                    if (jsObject.has("contentName")) {
                                        tipTextStr = jsObject.getString("contentName");
                                    }

                                    if (jsObject.has("icon")) {
                                        tipImageUrl = Urls.URL_APP_STORE + jsObject.getString("icon");
                                    }
                                }
                            }

                            // timeIv and lastTipTv are set by initHeaderTips, which onResume calls
                            // just before this request; a success response with no usable entries
                            // loads whatever values were kept from an earlier response.
                            Glide.with(activity).load(tipImageUrl).into(timeIv);
                            lastTipTv.setText(tipTextStr);
                        }

                    } catch (JSONException e) {
                        // A JSON error leaves the header as it was and is only printed, not sent
                        // to SeuLogUtil.
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Looks up the tips views inside the header and fills in today's month and day and the
     * weekday; it runs on every TargetType 320 resume, so the date stays current.
     */
    private void initHeaderTips() {
        if (topView != null) {
            dateTv = topView.findViewById(R.id.time);
            weekTv = topView.findViewById(R.id.week);
            timeIv = topView.findViewById(R.id.time_iv);
            lastTipTv = topView.findViewById(R.id.last_tip);


            String date = DateUtil.getDateMD(System.currentTimeMillis());
            dateTv.setText(date);

            String weekTime = DateUtil.getWeekend();
            weekTv.setText(weekTime);
        }
    }

}
