/*
 * Builds the home screen as a RecyclerView in which each Component in the supplied list becomes
 * one card. getItemViewType picks a card type from the component's comId, app name and type,
 * together with the build-wide Urls.TargetType and Urls.IndexType flags. onCreateViewHolder
 * inflates a layout variant for that type, and onBindViewHolder fills it from public static lists
 * (apps, collectData, recomendData, indexArticles, shortFunctionBarsData) that this adapter reads
 * but never adds to. Web cards load a signed URL into a SeuWebView, sometimes after an
 * asynchronous validation-code fetch. Open-failure, delete and validation-failure callbacks remove
 * entries from the caller's components list in place and then call notifyDataSetChanged.
 */
package com.minonix.iportal.index;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.ShtvuAddAppActivity;
import com.minonix.iportal.component.ComponentConfigActivity;
import com.minonix.iportal.customized.SeuFourTabViewpagerAdapter;
import com.minonix.iportal.customized.seuFourTabGridAdapter;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.DummyApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.index.ShortFunctionBar;
import com.minonix.iportal.event.AppUpdateEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.net.WifiService;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.AppInstallListener;
import com.minonix.iportal.util.AppOpenListener;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.AutoScrollUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.IntentPath;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.NetWorkUtil;
import com.minonix.iportal.util.NoFastClickUtil;
import com.minonix.iportal.util.ParameterMap;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.comTabView.OnTabSelectListener;
import com.minonix.iportal.util.comTabView.SkinSlidingTabLayout;
import com.minonix.iportal.view.IndexViewPager;
import com.minonix.iportal.view.ItemIndexUpdateLayout;
import com.minonix.iportal.view.SeuWebView;
import com.minonix.iportal.view.SpringIndicator;
import com.viewpagerindicator.RoundCirclePageIndicator;

import cz.msebera.android.httpclient.Header;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import skin.support.content.res.SkinCompatResources;

public class IndexRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Built from Object.toString, so it holds the class name plus a hash code and differs between
	 * instances; getDataFromNet uses it as the log tag.
	 */
	public String TAG = this.toString();
	private SudyActivity mCtx;// 上下文
	private LayoutInflater inflater;
	/**
	 * View-type codes that getItemViewType returns and onCreateViewHolder matches; Type_Unknown
	 * (0) gets an empty placeholder view.
	 */
	private static final int Type_News = 1;
	private static final int Type_App = 2;
	private static final int Type_Pending = 3;
	private static final int Type_URL = 4;
	private static final int Type_LocalHtml = 6;
	private static final int Type_Collect_App = 7;
	private static final int Type_Recomend_App = 8;
	private static final int Type_Index = 9;
    private static final int Type_React_Classes = 10;
    private static final int Type_React_RiCheng = 11;
	private static final int Type_Mine_Focus_Bar = 12;
	private static final int Type_UnLogin = 13;
	private static final int Type_Seu_Four_Tab = 14;
	private static final int Type_Unknown = 0;
	/**
	 * The caller's own list, held by reference. constructUrlParams, openMicroApp and
	 * delAppClickListener remove items from it, so the caller sees those removals too.
	 */
	private List<Component> components;
	private DBHelper dbHelper = null;
	/**
	 * Static, so every adapter instance shares it. setAppData copies it into appsShow, the history
	 * tab shows it, and openMicroApp(int) indexes into it by grid position.
	 */
	public static List<MicroApp> apps = new ArrayList<MicroApp>();
	public List<CacheApp> hotData = new ArrayList<CacheApp>();
	public static List<HomePageArticle> indexArticles = new ArrayList<HomePageArticle>();
	/**
	 * Collected apps; its size drives the page count and row height in setCollectData and whether
	 * the collect tab is added in setSeuFourTabData.
	 */
	public static List<CacheApp> collectData = new ArrayList<CacheApp>();
	/**
	 * Feeds the recommended-app grid and the hot tab; openRecomendApp looks up the clicked item
	 * here by its grid position.
	 */
	public static List<CacheApp> recomendData = new ArrayList<CacheApp>();
	public static List<CacheApp> otherData = new ArrayList<CacheApp>();
	public static List<ShortFunctionBar> shortFunctionBarsData = new ArrayList<ShortFunctionBar>();
	public List<DummyApp> dummyApps = new ArrayList<DummyApp>();
	/**
	 * Expanded/collapsed flag for showMoreLayoutClick; starts true and is static, so it is shared
	 * across instances and rebinds.
	 */
	private static boolean isClose = true;
	/**
	 * Written by setWifiData on each bind of the pending card: true when a current user exists.
	 */
	private static boolean isHasUser = false;
	/**
	 * Working copy of apps that the paged app-grid adapters read; setAppData refills it from apps
	 * on every bind, and showMoreLayoutClick trims or refills it.
	 */
	private List<MicroApp> appsShow = new ArrayList<MicroApp>();
	public IndexImageIndicatorApapter imageAdapter;
	public IndexAppPagerAdapter<MicroApp> appAdapter;
	public IndexAppPagerAdapter<CacheApp> adapter;
	public IndexDummyAdapter dumAppAdapter;
	public IndexRightFuctionAdapter indexRightFuctionAdapter;
	public IndexRecommAppAdapter<CacheApp> recomendAdapter;
	/**
	 * Refreshed from SeuMobileUtil.getIndexAppTotal in setCollectData, setIndexData and
	 * setAppData; showMoreLayoutClick trims appsShow down to this count.
	 */
	private int indexAppTotal;
	/**
	 * Set by openRecomendApp just before getDataFromNet runs, which sends it as the request id and
	 * uses it as the cache key, so it must be assigned first.
	 */
	private long appId = 0;
	private Dao<CacheApp, Long> cAppDao = null;
	/**
	 * The CacheApp that getDataFromNet fills from the server reply before opening it.
	 */
	private CacheApp testapp;
	private long XSKBComId;
	private long RCComId;
	private boolean autoLogin = false;
	/**
	 * Grid pages for the collect card; cleared and rebuilt on each setCollectData call, and the
	 * pager adapter wraps this same list.
	 */
	private List<View> pagerList = new ArrayList<View>();
	/**
	 * Page sizes by collect-line setting. For TargetType 901, setCollectData overwrites them with
	 * 5, 10 and 15, and those values stay on this instance afterwards.
	 */
	private int collectPageSize = 8;
	private int collectPageSize_TwoLines = 8;
	private int collectPageSize_SingleLine = 4;
	private int collectPageSize_ThreeLines = 12;
	/**
	 * Tab pages and titles for the four-tab card; both are cleared and rebuilt on every bind of
	 * that card.
	 */
	private List<View> seuTabList = new ArrayList<View>();
	private List<String> seuFourTablData = new ArrayList<>();
	private seuFourTabGridAdapter seuFourTabGridAdapter;
	private SeuFourTabViewpagerAdapter seuTabPagerAdapter;
	private int seuRows;
	/**
	 * Tab index kept across rebinds. The page-scroll and tab-select listeners update it, and
	 * setSeuFourTabData calls setCurrentTab with it so the same tab stays shown after
	 * notifyDataSetChanged.
	 */
	private int seuFourTabCurrentPostion = 0;

	//每页显示个数
	private int mPageSize = 8;

	private int totalPage;//页面总数
	private List<View> viewPagerList = new ArrayList<View>();
	/**
	 * Page count of the collect pager from the latest setCollectData call; the TargetType 329
	 * branch leaves it unchanged, and it starts at 0.
	 */
	private int collectTotalPage;

	/**
	 * Takes the components list by reference rather than copying it, and gets the shared DBHelper,
	 * whose UpdateApp and CacheApp DAOs are queried later.
	 */
	public IndexRecyclerAdapter(SudyActivity ctx, List<Component> components) {
		super();
		this.mCtx = ctx;
		this.inflater = LayoutInflater.from(mCtx);
		this.components = components;
		dbHelper = DBHelper.getInstance(mCtx);
	}

	/**
	 * Checks run in order and the first match wins, so the comId tests take precedence over
	 * app-name and type tests. Examples: comId 5 with TargetType 201 gives the four-tab card, and
	 * comId 5 with any other target gives the collect card. A component whose type is
	 * Component_LocalHtmlType and whose app name is 推荐应用 renders as a collect card under
	 * TargetType 329, and as a local HTML card otherwise.
	 */
	@Override
	public int getItemViewType(int position) {
		Component c = components.get(position);
		//首页新闻
		if (c.getComId() == 1L) {
			return Type_News;
			//应用
		} else if (c.getComId() == 3L) {
			return Type_App;
			//待办
		} else if (c.getComId() == 4L) {
			return Type_Pending;
			//应用收藏（包含常用应用）
		} else if (c.getComId() == 5L) {
			if (Urls.TargetType == 201) {
			    return Type_Seu_Four_Tab;
			}
			return Type_Collect_App;
			//推荐应用
		} else if (c.getComId() == 6L) {
			return Type_Recomend_App;
			//首页Type标记
		} else if (c.getComId() == -1L) {
			return Type_Index;
		} else if (c.getAppName() != null && c.getAppName().equals("学生课表") && Urls.TargetType == 320) {
				return Type_React_Classes;
		} else if (c.getAppName() != null && c.getAppName().equals("日程") && Urls.TargetType == 320) {
			return Type_React_RiCheng;
		} else if (c.getType() == Component.Component_UrlType){
			return Type_URL;
		} else if (c.getType() == -20){
			return Type_Mine_Focus_Bar;
        } else if (c.getType() == -30){
            return Type_UnLogin;
        } else if (c.getType() == -40){
            return Type_Seu_Four_Tab;
        } else if (c.getType() == Component.Component_LocalHtmlType) {
			if (c.getAppName().equals("推荐应用") && Urls.TargetType == 329) {
				return Type_Collect_App;
			} else {
				return Type_LocalHtml;
			}
		}

        // Unmatched components get Type_Unknown, for which onCreateViewHolder supplies an empty
        // view.
        return Type_Unknown;
	}

	/**
	 * One card per component, including ones that end up with the empty placeholder view.
	 */
	@Override
	public int getItemCount() {
		return components.size();
	}

	/**
	 * Chooses the layout from the view type and, for several types, from Urls.IndexType (1, 2 or
	 * anything else). URL and local-HTML cards share UrlViewHolder, and both React types share
	 * index_react_component.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == Type_News) {
			// IndexType 1 and 2 each have their own news layout; any other value falls through to
			// the plain image-indicator layout below.
			if (Urls.IndexType == 1) {
				View itemView = inflater.inflate(R.layout.index_seu_pager_news, parent, false);
				NewsViewHolder vh = new NewsViewHolder(itemView);
				return vh;
			}else if (Urls.IndexType == 2) {
				View itemView = inflater.inflate(R.layout.index_suda_pager_news, parent, false);
				NewsViewHolder vh = new NewsViewHolder(itemView);
				return vh;
			}
			View itemView = inflater.inflate(R.layout.index_imageindicator, parent, false);
			NewsViewHolder vh = new NewsViewHolder(itemView);
			return vh;
		} else if (viewType == Type_Index) {
			View itemView = inflater.inflate(R.layout.index_index_first, parent, false);
			IndexViewHolder vh = new IndexViewHolder(itemView);
			return vh;
		} else if (viewType == Type_App) {
			View itemView = inflater.inflate(R.layout.index_app, parent, false);
			AppViewHolder vh = new AppViewHolder(itemView);
			return vh;
		} else if (viewType == Type_Pending) {
			View itemView = inflater.inflate(R.layout.index_remark, parent, false);
			PendViewHolder vh = new PendViewHolder(itemView);
			return vh;
		} else if (viewType == Type_Collect_App) {
			// The collect card only distinguishes IndexType 1; IndexType 2 uses the same default
			// layout as the rest.
			if (Urls.IndexType == 1) {
				View itemView = inflater.inflate(R.layout.index_seu_collect, parent, false);
				CollectViewHolder vh = new CollectViewHolder(itemView);
				return vh;
			}else {
				View itemView = inflater.inflate(R.layout.index_header_app_collect, parent, false);
				CollectViewHolder vh = new CollectViewHolder(itemView);
				return vh;
			}

		}else if (viewType == Type_Seu_Four_Tab) {
		    View itemView = inflater.inflate(R.layout.index_seu_four_tab_layout, parent, false);
            SeuFourTabViewHolder vh = new SeuFourTabViewHolder(itemView);
            return vh;
        }  else if (viewType == Type_Recomend_App) {
			View itemView = inflater.inflate(R.layout.index_recommend_hot_app, parent, false);
			RecommdViewHolder vh = new RecommdViewHolder(itemView);
			return vh;
		} else if (viewType == Type_URL || viewType == Type_LocalHtml) {
			if (Urls.IndexType == 1) {
				View itemView = inflater.inflate(R.layout.index_seu_url, parent, false);
				UrlViewHolder vh = new UrlViewHolder(itemView);
				return vh;
			} else {
				View itemView = inflater.inflate(R.layout.index_url_componment, parent, false);
				UrlViewHolder vh = new UrlViewHolder(itemView);
				return vh;
			}
		} else if (viewType ==  Type_React_Classes) {
            View itemView = inflater.inflate(R.layout.index_react_component, parent, false);
            ReactClassesHolder vh = new ReactClassesHolder(itemView);
            return vh;
        } else if (viewType ==  Type_React_RiCheng) {
            View itemView = inflater.inflate(R.layout.index_react_component, parent, false);
            ReactRiChengHolder vh = new ReactRiChengHolder(itemView);
            return vh;
        } else if (viewType == Type_Mine_Focus_Bar) {
            // TargetType 171 further picks a newer focus-bar layout inside IndexType 1; the holder
            // class is the same either way.
            if (Urls.IndexType == 1) {
				if (Urls.TargetType == 171) {
					View itemView = inflater.inflate(R.layout.index_seu_mine_new_focus, parent, false);
					MineFocusBarHolder vh = new MineFocusBarHolder(itemView);
					return vh;
				} else {
					View itemView = inflater.inflate(R.layout.index_seu_mine_focus_bar, parent, false);
					MineFocusBarHolder vh = new MineFocusBarHolder(itemView);
					return vh;
				}

			}else if (Urls.IndexType == 2) {
				View itemView = inflater.inflate(R.layout.index_suda_mine_focus_bar, parent, false);
				MineFocusBarHolder vh = new MineFocusBarHolder(itemView);
				return vh;
			}else {
				View itemView = inflater.inflate(R.layout.index_mine_focus_bar, parent, false);
				MineFocusBarHolder vh = new MineFocusBarHolder(itemView);
				return vh;
			}

        } else if (viewType == Type_UnLogin) {
            View itemView = inflater.inflate(R.layout.index_unlogin, parent, false);
            UnLoginHolder vh = new UnLoginHolder(itemView);
            return vh;
        }
		// Fallback for Type_Unknown and any other unmatched code: a bare View with an anonymous
		// holder, which onBindViewHolder does not touch.
		return new RecyclerView.ViewHolder(new View(mCtx)) {};
	}


	/**
	 * Dispatches on the holder's class rather than the view type. ReactClassesHolder and
	 * ReactRiChengHolder match no branch, so those cards stay exactly as inflated.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Component c = components.get(position);
		// TargetType 311 shows the info row and shortcut grid. Under IndexType 1, the shortcut
		// grid is shown whenever shortFunctionBarsData has items, whatever the target.
		if (holder instanceof NewsViewHolder) {
			//新闻详情设置
			if (Urls.TargetType == 311) {
				((NewsViewHolder) holder).appInfo_layout.setVisibility(View.VISIBLE);
				((NewsViewHolder) holder).gridRightFunctionLayout.setVisibility(View.VISIBLE);
			} else {
				((NewsViewHolder) holder).appInfo_layout.setVisibility(View.GONE);
				((NewsViewHolder) holder).gridRightFunctionLayout.setVisibility(View.GONE);
			}
			if (Urls.IndexType == 1 && IndexRecyclerAdapter.shortFunctionBarsData.size() > 0) {
				((NewsViewHolder) holder).gridRightFunctionLayout.setVisibility(View.VISIBLE);
			}
			setNewsData((NewsViewHolder) holder);
		} else if (holder instanceof AppViewHolder) {
			setAppData((AppViewHolder) holder);
		} else if (holder instanceof  IndexViewHolder) {
			((IndexViewHolder) holder).gridView.setNumColumns(4);
			setIndexData((IndexViewHolder) holder);
		} else if (holder instanceof MineFocusBarHolder) {
            // Must use the same IndexType test as the MineFocusBarHolder constructor, since only
            // the views for the matching layout are looked up there and the others stay null.
            if (Urls.IndexType == 2) {
                int colorPrimary = SkinCompatResources.getColor(mCtx, R.color.primaryColor);//获取颜色值，直接传入R文件中对应的ID
                // Tints the focus-bar background with the skin's primary color at alpha 35 out of
                // 255.
                int colorTab = ColorUtils.setAlphaComponent (colorPrimary, 35);
                ((MineFocusBarHolder) holder).mSudaMineFocusBarRl.setBackgroundColor(colorTab);
                ((MineFocusBarHolder) holder).managerComponentTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Logged-in users go to the component configuration screen; otherwise the
                        // login screen is started for an index result.
                        if (SeuMobileUtil.getCurrentUser() != null) {
                            Intent intent = new Intent(mCtx, ComponentConfigActivity.class);
                            mCtx.startActivity(intent);
                        } else {
                            SeuMobileUtil.startLoginActivityForIndexResult(mCtx);
                        }
                    }
                });
            } else {
                ((MineFocusBarHolder) holder).managerComponentLl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (SeuMobileUtil.getCurrentUser() != null) {
                            Intent intent = new Intent(mCtx, ComponentConfigActivity.class);
                            mCtx.startActivity(intent);
                        } else {
                            SeuMobileUtil.startLoginActivityForIndexResult(mCtx);
                        }
                    }
                });
            }

        } else if (holder instanceof PendViewHolder) {
			// Fills the network status rows; the Wi-Fi-settings click handler below does nothing.
			final PendViewHolder pendviewHolder = (PendViewHolder) holder;
			setWifiData(pendviewHolder);
			((PendViewHolder) holder).wifiSetTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

		} else if (holder instanceof CollectViewHolder) {
			setCollectData((CollectViewHolder) holder);
        } else if (holder instanceof SeuFourTabViewHolder) {
            setSeuFourTabData((SeuFourTabViewHolder) holder);
        }  else if (holder instanceof UnLoginHolder) {
            setUnLoginData((UnLoginHolder) holder);
        } else if (holder instanceof RecommdViewHolder) {
			((RecommdViewHolder) holder).gridView.setNumColumns(4);
			setRecomendData((RecommdViewHolder) holder);
		} else if (holder instanceof UrlViewHolder) {
			((UrlViewHolder) holder).webview.getSettings().setBuiltInZoomControls(false);
			((UrlViewHolder) holder).webview.getSettings().setUseWideViewPort(false);
			((UrlViewHolder) holder).webview.getSettings().setSavePassword(false);
			((UrlViewHolder) holder).webview.getSettings().setLoadWithOverviewMode(false);
			((UrlViewHolder) holder).webview.setFocusableInTouchMode(false);
			// Built-in zoom, wide viewport, saved passwords and overview mode are turned off on
			// every bind. TargetType 901 also hides the vertical scrollbar.
			if (Urls.TargetType == 901) {// 隐藏竖向滚动条
				((UrlViewHolder) holder).webview.setVerticalScrollBarEnabled(false);
			}
			((UrlViewHolder) holder).updateView.setTag("" + c.getAppId());
			//判断应用是否有更新,增加应用更新
			try {
				// An UpdateApp row whose orginAppId equals this card's appId means an update is
				// pending; when several match, only the first is used.
				List<UpdateApp> list= dbHelper.getUpdateAppDao().queryForEq("orginAppId", c.getAppId());
				if (null != list && list.size() > 0) {
					final ItemIndexUpdateLayout updateView = ((UrlViewHolder) holder).updateView;
					((UrlViewHolder) holder).updateView.setVisibility(View.VISIBLE);
					//判断是否是WiFi连接
					ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
					// With no active network the update bar is hidden. On Wi-Fi the update starts
					// at once in state 1. On any other network the bar shows in state 0 and the
					// user chooses to update or cancel.
					NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
					if (null != activeNetInfo) {
						// The network type name is compared with wifi ignoring case.
						boolean isWifiConnStatus = activeNetInfo.getTypeName().equalsIgnoreCase("wifi");
						if (isWifiConnStatus) {
							((UrlViewHolder) holder).updateView.setState(1);
							updateIndexCard(list.get(0),updateView);
						} else {
							((UrlViewHolder) holder).updateView.setState(0);
							//更新
							((UrlViewHolder) holder).updateView.setUpdateListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									updateIndexCard(list.get(0),updateView);
								}
							});
							//取消
							((UrlViewHolder) holder).updateView.setCancelListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									updateView.setVisibility(View.GONE);
									//取消更新，发送EventBus广播接收信息
									AppUpdateEvent event = new AppUpdateEvent("" + c.getAppId());
									// Cancelling hides the bar and posts an AppUpdateEvent
									// carrying the app id as a string.
									EventBus.getDefault().post(event);
								}
							});
						}
					} else {
						((UrlViewHolder) holder).updateView.setVisibility(View.GONE);
					}
				} else {
					((UrlViewHolder) holder).updateView.setVisibility(View.GONE);
				}
			} catch (SQLException e){
				// A database error is only printed, so the update bar keeps the visibility it had
				// from the holder's previous bind.
				e.printStackTrace();
			}
			//组件有自定义的高度设置
			if (c.getHeight() == 0) {

			} else {
				// A height of 0 keeps the layout's own web-view height; any other value is treated
				// as dp. For example, 200 becomes dp2px(200) and replaces the web view's layout
				// params with a match-parent width.
				Log.e("test","测试" + c.getName() + "___高度" + c.getHeight());
				int height = UICommonUtil.dp2px(mCtx, c.getHeight());
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);
				((UrlViewHolder) holder).webview.setLayoutParams(params);
			}
			// With no network the method returns before any URL is built, so nothing new is loaded
			// into the web view.
			if(!NetWorkHelper.isNetworkAvailable(mCtx)){
				return;
			}
			// The callback can run later, after a validation-code request finishes; it only loads
			// the URL when isSuccess is true.
			this.constructUrlParams(c, new OnGetParamMapSuccess() {
				@Override
				public void onSuccess(boolean isSuccess, ParameterMap params) {
					if(isSuccess){
						String url = c.getMainUrl();
						// 连接上加一个“？”,
						if (url.lastIndexOf("?") == -1) {
							url = url + "?";
						} else {
							url = url + "&";
						}
						// The JSAddress built from w and the component id is passed as
						// SeuWebView's second loadUrl argument.
						JSAddress js = new JSAddress("w", String.valueOf(c.getComId()));
						((UrlViewHolder) holder).webview.loadUrl(url + params.toString(),js.toString());
					}
				}
			});
		}
	}
	/**
	 * Result of SeuMobileUtil.getAppValidCode; false makes constructUrlParams drop the component
	 * from the home screen.
	 */
	public interface OnGetAppValidateCodeSuccess{
		public void onSuccess(boolean validated);
	}

	/**
	 * Loads the MicroApp for the component; if none is found it returns without calling back, so
	 * no URL is loaded. Auth type 2 builds parameters at once. Other auth types fetch a new
	 * validation code first when none is stored or its timestamp is no longer valid, except auth
	 * type 5, which never fetches one.
	 */
	private void constructUrlParams(Component c, OnGetParamMapSuccess onGetParamMapSuccess){
		MicroApp app = AppOperationUtil.load(c.getAppId());
		if(app == null){
			return;
		}
		if(app.getAuthType() == 2){
			//直接构建url
			onGetParamMapSuccess.onSuccess(true,constructUrlParams(app, c));
		}else{
			// True when SettingManager has no stored code for the app, or DateUtil says the stored
			// timestamp is no longer valid.
			boolean needUpdateValidateCode = (SettingManager.containsValidCode(mCtx, app) && DateUtil.isValidTimeStamp(mCtx, app)) ? false : true;
			if (needUpdateValidateCode && app.getAuthType() != 5) {
				SeuMobileUtil.getAppValidCode(app, new OnGetAppValidateCodeSuccess() {
					@Override
					public void onSuccess(boolean validated) {
						if(validated){
							//直接构建url
							ParameterMap parameterMap = constructUrlParams(app, c);
							onGetParamMapSuccess.onSuccess(true,parameterMap);
						}else{
							//构建url失败，将该组件从首页中移除
							components.remove(c);
							// The failed component was just removed from the caller's list, so the
							// whole list is redrawn; the callback then reports false with a null
							// map.
							IndexRecyclerAdapter.this.notifyDataSetChanged();
							onGetParamMapSuccess.onSuccess(false,null);
						}
					}
				});
			}else{
				//直接构建url
				onGetParamMapSuccess.onSuccess(true,constructUrlParams(app, c));
			}
		}

	}
	private interface OnGetParamMapSuccess{
		public void onSuccess(boolean isSuccess, ParameterMap parameterMap);
	}

	/**
	 * Records a visit statistic on every call, so each bind of a URL card counts as a visit. It
	 * starts from SeuMobileUtil's signed parameters and adds extra ones for native APK apps.
	 */
	private ParameterMap constructUrlParams(MicroApp app, Component c) {
		AppOperationUtil.saveVisitStatistic(app, mCtx);
		ParameterMap pmps = SeuMobileUtil.buildSignUrlParam(mCtx, app);
		if( app.getType() == MicroApp.AppType_NativeApk){
			// For native APKs the component's main URL is parsed into an IntentPath, and that
			// path's parameter map is merged into the signed parameters under the same keys.
			IntentPath path = AppOperationUtil.getIntentPath(c.getMainUrl());
			// The app's install URL is used as the package name and the path name as the class
			// name of the ComponentName.
			ComponentName compName = new ComponentName(app.getInstallUrl(), path.getName());
			try {
				Intent intent = new Intent();
				intent.setComponent(compName);
				if(path.getParams() != null) {
					Set<String> keys = path.getParams().keySet();
					for (String key : keys) {
						pmps.putParameter(key, path.getParams().get(key));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
				// Any failure while building the intent or merging parameters is logged and shown
				// as a toast, and the signed parameters built so far are still returned.
				ToastUtil.show("构建url参数出错！");
			}
		}
		return pmps;
	}

	/**
	 * Registers an install listener on the AppOperationUtil instance for mode 1 and then starts
	 * the update. Success posts an ok AppUpdateEvent and hides the bar; failure only hides the
	 * bar.
	 */
	private void updateIndexCard(final UpdateApp app, final ItemIndexUpdateLayout updateView) {
		//安装完成监听
		AppOperationUtil.getInstance(mCtx, 1).setInstallListener(new AppInstallListener(){
			@Override
			public void onInstallSuccess() {
				//更新成功发送更新成功标示
				AppUpdateEvent event = new AppUpdateEvent("ok");
				EventBus.getDefault().post(event);
				updateView.setVisibility(View.GONE);
			}

			@Override
			public void onInstallFailure() {
				super.onInstallFailure();
				updateView.setVisibility(View.GONE);
			}
		}).doUpdateApp(app);
	}

	/**
	 * AdapterView reports -1 for an invalid position, and that value is ignored. The position
	 * indexes the static apps list, even though the caller's grid is backed by dummyApps, so the
	 * two lists are expected to line up.
	 */
	private void openMicroApp(int position){
		if(position == -1){
			return ;
		}
		openMicroApp(apps.get(position));
	}

	/**
	 * Sets an open listener before opening. On open failure it removes every component whose appId
	 * equals the app's orginAppId, uninstalls the app and drops it from apps and appsShow. On
	 * delete it does the same removals without uninstalling and without touching appsShow.
	 */
	private void openMicroApp(final MicroApp app){
		AppOperationUtil util =  AppOperationUtil.getInstance(mCtx);
		util.setOpenListener(new AppOpenListener() {
			@Override
			public void onOpenFailure() {
				// Walks from the end so each removal only shifts items already visited. For
				// example, with 3 items it checks index 2, then 1, then 0, and removing index 2
				// does not move 1 or 0.
				for(int index = components.size(); index >0 ; index --){
					Component com = components.get(index - 1);
					if( com.getAppId() == app.getOrginAppId() ){
						components.remove(com);
					}

				}

				AppOperationUtil.uninstallApp(app, mCtx);
				apps.remove(app);
				appsShow.remove(app);
				if (appAdapter != null) appAdapter.notifyDataSetChanged();
				IndexRecyclerAdapter.this.notifyDataSetChanged();
			}

			@Override
			public void onDelete() {
				for(int index = components.size(); index >0 ; index --){
					Component com = components.get(index - 1);
					if( com.getAppId() == app.getOrginAppId() ){
						components.remove(com);
					}
				}

				apps.remove(app);
				if (appAdapter != null) appAdapter.notifyDataSetChanged();
				IndexRecyclerAdapter.this.notifyDataSetChanged();
			}
		});
		int appType = app.getType();
		// Apps of type 5 are never opened here. When such an app is marked last, the
		// NEED_REFRESH_INDEX flag is saved as false instead.
		if (appType != 5) {
			// Under TargetType 901 with AppSetCom equal to 0, the shared SetCommponet flag is
			// reset to 0 before the app opens.
			if (Urls.TargetType == 901 && Urls.AppSetCom == 0){
				Urls.SetCommponet = 0;
			}
			util.openAppMethod(app);
		}
		else if (app.isLast()) {
			PreferenceUtil.getInstance(mCtx).savePersistSys("NEED_REFRESH_INDEX", false);
		}
	}

	// 设置"收藏应用"这一块的UI并设置监听器
	private void setCollectData(final CollectViewHolder collectHolder) {
		// The collect-line preference picks the page size: 4, 8 or 12 apps per page, or 5, 10 or
		// 15 under TargetType 901. The same setting sets the pager height in 70dp rows. For
		// example, 9 apps with the two-line setting give ceil(9/8) = 2 pages and 2 rows, a 140dp
		// pager. Under TargetType 329 all apps go into one grid.
		String text = PreferenceUtil.getInstance(mCtx).queryPersistSysString(SeuMobileUtil.SP_CollectLines);
		indexAppTotal = SeuMobileUtil.getIndexAppTotal(mCtx);
		boolean isBannerIndex = PreferenceUtil.getInstance(mCtx).queryPersistSysBoolean(SeuMobileUtil.SP_CollectIsBanner);

		// Cleared before the pager adapter is created, because that adapter wraps this same list;
		// the pages added below appear once notifyDataSetChanged runs.
		pagerList.clear();
		AppViewPagerAdapter pagerAdapter = new AppViewPagerAdapter(this.pagerList);
		if (collectData.size() != 0) {
			if (Urls.TargetType == 329) {
				GridView gridView = (GridView) inflater.inflate(R.layout.index_app_griview_layout, collectHolder.collectViewpager, false);
				// A single grid page over all collected apps. Its height comes later from
				// ceil(size/4) rows.
				adapter = new IndexAppPagerAdapter<CacheApp>(mCtx, collectData, this, 0,0);
				gridView.setAdapter(adapter);
				pagerList.add(gridView);
			} else {
				if (text.equals(SeuMobileUtil.CollectLine_Single)) {
					if (Urls.TargetType == 901) {
						collectPageSize_SingleLine = 5;
					}

					// Example: 7 apps with 4 per page gives ceil(1.75) = 2 pages, the second
					// holding 3 apps. Under 901, 5 per page gives ceil(1.4) = 2 pages as well.
					this.collectTotalPage = (int) Math.ceil(collectData.size() * 1.0 / collectPageSize_SingleLine);
					for (int i = 0; i < this.collectTotalPage; i++) {
						GridView gridView = (GridView) inflater.inflate(R.layout.index_app_griview_layout, collectHolder.collectViewpager, false);
						if (Urls.TargetType == 901) {
							gridView.setNumColumns(5);
						}
						// Every page gets its own adapter over the full collectData plus its page
						// index. The adapter field ends up holding the last page's adapter, and
						// only that one is notified below.
						adapter = new IndexAppPagerAdapter<CacheApp>(mCtx, collectData, this, i, collectPageSize_SingleLine);
						gridView.setAdapter(adapter);
						pagerList.add(gridView);
					}

				} else if (text.equals(SeuMobileUtil.CollectLine_Two)) {
					if (Urls.TargetType == 901) {
						collectPageSize_TwoLines = 10;
					}

					this.collectTotalPage = (int) Math.ceil(collectData.size() * 1.0 / collectPageSize_TwoLines);
					for (int i = 0; i < this.collectTotalPage; i++) {
						GridView gridView = (GridView) inflater.inflate(R.layout.index_app_griview_layout, collectHolder.collectViewpager, false);
						if (Urls.TargetType == 901) {
							gridView.setNumColumns(5);
						}
						adapter = new IndexAppPagerAdapter<CacheApp>(mCtx, collectData, this, i, collectPageSize_TwoLines);
						gridView.setAdapter(adapter);
						pagerList.add(gridView);
					}
				} else if (text.equals(SeuMobileUtil.CollectLine_Three)) {
					if (Urls.TargetType == 901) {
						collectPageSize_ThreeLines = 15;
					}

					this.collectTotalPage = (int) Math.ceil(collectData.size() * 1.0 / collectPageSize_ThreeLines);
					for (int i = 0; i < this.collectTotalPage; i++) {
						GridView gridView = (GridView) inflater.inflate(R.layout.index_app_griview_layout, collectHolder.collectViewpager, false);
						if (Urls.TargetType == 901) {
							gridView.setNumColumns(5);
						}
						adapter = new IndexAppPagerAdapter<CacheApp>(mCtx, collectData, this, i, collectPageSize_ThreeLines);
						gridView.setAdapter(adapter);
						pagerList.add(gridView);
					}
				}
			}

			collectHolder.collectViewpager.setAdapter(pagerAdapter);
			// The spring indicator is told the page count so it can draw one dot per page.
			collectHolder.springIndicator.setViewPager(collectHolder.collectViewpager, collectTotalPage);

			pagerAdapter.notifyDataSetChanged();
			// Fewer than two pages hides the indicator; two or more shows it.
			if (collectTotalPage < 2) {
				collectHolder.springIndicator.setVisibility(View.GONE);
			} else {
				collectHolder.springIndicator.setVisibility(View.VISIBLE);
			}
			int height = UICommonUtil.dp2px(mCtx, 70);
			if (Urls.TargetType == 327){
				height = UICommonUtil.dp2px(mCtx, 70);
			}
			// Rows from the item count. Two lines: more than 4 apps gives 2 rows. Three lines, or
			// any other setting value: more than 8 gives 3, more than 4 gives 2, otherwise 1. For
			// example, 6 apps under three lines give 2 rows.
			int rows = 1;
			if (text.equals(SeuMobileUtil.CollectLine_Single)) {
				rows = 1;
			} else if (text.equals(SeuMobileUtil.CollectLine_Two)) {
				rows = collectData.size() > 4 ? 2 : 1;
			} else {
				rows = collectData.size() > 8 ? 3 : collectData.size() > 4 ? 2 : 1;
			}
			// TargetType 329 and 901 replace the line-based count with ceil(n/4) and ceil(n/5).
			// For example, 12 apps give 3 rows under 329 and 3 rows under 901.
			if (Urls.TargetType == 329) {
				rows = (int) Math.ceil(collectData.size() / 4.0);
			}
			if (Urls.TargetType == 901) {
				rows = (int) Math.ceil(collectData.size() / 5.0);
			}
			// Pager height is rows times 70dp, plus 5dp margins above and below.
			LayoutParams layoutParams_collect = new LayoutParams(LayoutParams.MATCH_PARENT, rows * height);
			layoutParams_collect.setMargins(0, UICommonUtil.dp2px(mCtx, 5), 0, UICommonUtil.dp2px(mCtx, 5));
			if (collectHolder.collectViewpager != null) {
				collectHolder.collectViewpager.setLayoutParams(layoutParams_collect);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			pagerAdapter.notifyDataSetChanged();


		} else {
			// With no collected apps the pager gets an adapter with no pages, a single 70dp row
			// and no indicator.
			collectHolder.springIndicator.setVisibility(View.GONE);
			collectHolder.collectViewpager.setAdapter(pagerAdapter);
			int height = UICommonUtil.dp2px(mCtx, 70);
			LayoutParams layoutParams_collect = new LayoutParams(LayoutParams.MATCH_PARENT, height);
			layoutParams_collect.setMargins(0, UICommonUtil.dp2px(mCtx, 5), 0, UICommonUtil.dp2px(mCtx, 5));
			if (collectHolder.collectViewpager != null) {
				collectHolder.collectViewpager.setLayoutParams(layoutParams_collect);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			pagerAdapter.notifyDataSetChanged();
		}


		//常用应用背景设为白色
		if (Urls.TargetType == 336){
			// TargetType 336 paints the collect card white.
			collectHolder.collect_linearlayout.setBackgroundColor(ContextCompat.getColor(mCtx,R.color.white));
		}
		collectHolder.mCollectAddLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (SeuMobileUtil.getCurrentUser() != null) {
					// NoFastClickUtil filters repeated taps so one double tap does not open the
					// add-app screen twice; users without a login are sent to the login screen.
					if (!NoFastClickUtil.isFastDoubleClick()) {
						Intent intent = new Intent(mCtx, ShtvuAddAppActivity.class);
						mCtx.startActivity(intent);
					}
				} else {
					SeuMobileUtil.startLoginActivityForIndexResult(mCtx);
				}
			}
		});
	}

	/**
	 * Builds one page per tab title, in the order collect, hot, history. When collectData is empty
	 * no collect page is added, so only the hot and history pages exist. Each page shows its grid
	 * or a no_data layout depending on whether its list is empty.
	 */
	private void setSeuFourTabData(SeuFourTabViewHolder fourTabViewHolder) {
	    seuFourTablData.clear();
	    seuTabList.clear();
	    seuFourTablData.add("收藏应用");
	    seuFourTablData.add("热门应用");
	    seuFourTablData.add("历史应用");
	    seuTabPagerAdapter = new SeuFourTabViewpagerAdapter(this.seuTabList,this.seuFourTablData);
	    for (String name : seuFourTablData) {
	        if (name.equals("历史应用")) {
                View view = inflater.inflate(R.layout.item_index_seu_four_tab_layout, fourTabViewHolder.seuTab, false);
                GridView gridView = view.findViewById(R.id.appInfo_index);
                LinearLayout emptyLayout = view.findViewById(R.id.no_data);
                // The history page reads the static apps list, so it is empty until apps has
                // items.
                if (apps.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                }
                // The field is overwritten by each page's adapter, so after the loop it holds the
                // adapter of the last page built, and that one is notified below.
                seuFourTabGridAdapter = new seuFourTabGridAdapter<>(mCtx, apps, "history");
                gridView.setAdapter(seuFourTabGridAdapter);
                seuTabList.add(view);
            } else if (name.equals("热门应用")) {
                View view = inflater.inflate(R.layout.item_index_seu_four_tab_layout, fourTabViewHolder.seuTab, false);
                GridView gridView = view.findViewById(R.id.appInfo_index);
                seuFourTabGridAdapter = new seuFourTabGridAdapter<>(mCtx, recomendData, "hot");
                gridView.setAdapter(seuFourTabGridAdapter);
                LinearLayout emptyLayout = view.findViewById(R.id.no_data);
                if (recomendData.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                }
                seuTabList.add(view);
            } else if (name.equals("收藏应用")) {
                // The collect page is only inflated when collectData has items.
                if (collectData.size() != 0) {
                    View view = inflater.inflate(R.layout.item_index_seu_four_tab_layout, fourTabViewHolder.seuTab, false);
                    GridView gridView = view.findViewById(R.id.appInfo_index);
                    LinearLayout emptyLayout = view.findViewById(R.id.no_data);
                    if (collectData.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.GONE);
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                        gridView.setVisibility(View.VISIBLE);
                    }
                    seuFourTabGridAdapter = new seuFourTabGridAdapter<>(mCtx, collectData, "collect");
                    gridView.setAdapter(seuFourTabGridAdapter);
                    seuTabList.add(view);
                }
            } else if (name.equals("其他应用")){
                View view = inflater.inflate(R.layout.item_index_seu_four_tab_layout, fourTabViewHolder.seuTab, false);
                GridView gridView = view.findViewById(R.id.appInfo_index);
                LinearLayout emptyLayout = view.findViewById(R.id.no_data);
                if (apps.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                }
                seuFourTabGridAdapter = new seuFourTabGridAdapter<>(mCtx, otherData, "other");
                gridView.setAdapter(seuFourTabGridAdapter);
                seuTabList.add(view);
            }
        }
        fourTabViewHolder.seuTab.setAdapter(seuTabPagerAdapter);
        fourTabViewHolder.fourTabIndicator.setViewPager(fourTabViewHolder.seuTab);
        // Both listeners write the current index into seuFourTabCurrentPostion, so a later rebind
        // can restore the same tab.
        fourTabViewHolder.seuTab.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
	            // During a scroll this receives the position of the leftmost visible page, so the
	            // stored index follows the drag as well as a tab tap.
	            seuFourTabCurrentPostion = i;
            }

            @Override
            public void onPageSelected(int i) {


            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        fourTabViewHolder.fourTabIndicator.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                seuFourTabCurrentPostion = position;
                Log.e("tabdebug", "seuFourTabCurrentPostion1: " + seuFourTabCurrentPostion);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        // The tab pager is always two 70dp rows tall (140dp), plus 5dp margins, whatever the list
        // sizes.
        seuRows = 2;
        int height = UICommonUtil.dp2px(mCtx, 70);
        height = seuRows * height;
        LayoutParams layoutParams_collect = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        layoutParams_collect.setMargins(0, UICommonUtil.dp2px(mCtx, 5), 0, UICommonUtil.dp2px(mCtx, 5));
        if (fourTabViewHolder.seuTab != null) {
            fourTabViewHolder.seuTab.setLayoutParams(layoutParams_collect);
            if (seuFourTabGridAdapter != null) {
                seuFourTabGridAdapter.notifyDataSetChanged();
            }
        }

        Log.e("tabdebug", "seuFourTabCurrentPostion2: " + seuFourTabCurrentPostion);

        // Restores the tab remembered from before this rebind; the pager adapter is then notified
        // of the rebuilt pages.
        fourTabViewHolder.fourTabIndicator.setCurrentTab(seuFourTabCurrentPostion);
        seuTabPagerAdapter.notifyDataSetChanged();
    }

	/**
	 * Ignores -1 and apps of type 5. The app's testVersion text is parsed as JSON: when it has an
	 * id, the full app record is fetched from the server by that id and opened; otherwise the
	 * cached app opens directly.
	 */
	private void openRecomendApp(int position) {
		if (position == -1) {
			return;
		}
		CacheApp app = recomendData.get(position);
		AppCollectUtil collectUtil = AppCollectUtil.getInstance(mCtx);
		if (app.getType() != 5) {
			try {
				if (Urls.TargetType == 901 && Urls.AppSetCom == 0){
					Urls.SetCommponet = 0;
				}
				JSONObject parse = new JSONObject(app.getTestVersion());
				if (parse.has("id")) {
					// The id goes into the appId field because getDataFromNet reads it from there;
					// a non-numeric id throws and only gets logged.
					appId = Long.parseLong(parse.getString("id"));
					getDataFromNet();
				} else {
					collectUtil.open(app);
				}
			} catch (Exception e) {
				// Any failure, such as testVersion not being valid JSON, is logged and no app
				// opens.
				e.printStackTrace();
				SeuLogUtil.error(e);
			}


		}
	}

	/**
	 * Posts the stored appId to the app-details endpoint. When result is 1, it merges the returned
	 * data into the cached CacheApp with that id, or into a new one if none exists, and opens it.
	 * Any other result logs the server's reason.
	 */
	private void getDataFromNet() {
		RequestParams params = new RequestParams();
		params.put("id", appId);
		SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null) {
						String resultFlag = response.getString("result");
						if (resultFlag.equals("1")) {
							JSONObject appObj = response.getJSONObject("data");
							try {
								cAppDao = dbHelper.getCacheAppDao();
								// queryForId returns null when no cached row has this id, which
								// leads to a fresh CacheApp below.
								testapp = cAppDao.queryForId(appId);
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							if (testapp == null) {
								testapp = new CacheApp();
							}
							// JSONObjectUtil.setApp copies the server's data fields into testapp
							// before it is opened.
							JSONObjectUtil.setApp(appObj, testapp);
							AppCollectUtil collectUtil = AppCollectUtil.getInstance(mCtx);
							collectUtil.open(testapp);

						} else {
							String reason = response.getString("reason");
							SeuLogUtil.error(TAG, Urls.Query_AppDetails_URL + "接口错误:" + reason);
						}
					}
				} catch (JSONException e) {
					// A missing result, data or reason field throws JSONException, which is only
					// logged, so nothing opens.
					SeuLogUtil.error(e);
				}
				super.onSuccess(statusCode, headers, response);
			}

		});
	}
	/**
	 * Asks for confirmation first. On confirm it removes every component whose appId matches the
	 * app's orginAppId, walking backwards so indices stay valid. It then uninstalls the app,
	 * removes it from apps, and refreshes both the app grid and this list.
	 */
	public void delAppClickListener(final MicroApp item) {
		AlertDialogUtil.confirm(mCtx, new AlertDialogConfirmListener() {
			@Override
			public void onConfirm() {
				for(int index = components.size(); index >0 ; index --){
					Component com = components.get(index - 1);
					if( com.getAppId() == item.getOrginAppId() ){
						components.remove(com);
					}

				}
				AppOperationUtil.uninstallApp(item, mCtx);
				ToastUtil.show("移除成功");
				apps.remove(item);
				appAdapter.notifyDataSetChanged();
				IndexRecyclerAdapter.this.notifyDataSetChanged();
			}
		}, new String[]{mCtx.getResources().getString(R.string.tip_app_delete_tip)});
	}

	/**
	 * 首页UI数据
	 *
	 */
	class IndexViewHolder extends RecyclerView.ViewHolder {
		/**
		 * The grid whose column count onBindViewHolder sets to 4 before setIndexData fills it.
		 */
		private GridView gridView;

		IndexViewHolder(View itemView) {
			super(itemView);
			gridView = (GridView) itemView.findViewById(R.id.grid_index);
		}
	}
	/**
	 * The grid shows dummyApps through IndexDummyAdapter, but clicks go through
	 * openMicroApp(position), which looks up the app in apps.
	 */
	private void setIndexData(IndexViewHolder holder) {
		indexAppTotal = SeuMobileUtil.getIndexAppTotal(mCtx);
		holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openMicroApp(position);
			}
		});
		dumAppAdapter = new IndexDummyAdapter(mCtx, dummyApps,
				IndexRecyclerAdapter.this);
		if (holder.gridView != null) {
			holder.gridView.setAdapter(dumAppAdapter);
		}
	}

	/**
	 * Holds a card inflated from index_react_component; onBindViewHolder has no branch for this
	 * holder.
	 */
	class ReactRiChengHolder extends RecyclerView.ViewHolder {
        private CardView reactRootView;

        public ReactRiChengHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * Holds a card inflated from index_react_component; onBindViewHolder has no branch for this
     * holder.
     */
    class ReactClassesHolder extends RecyclerView.ViewHolder {
        private CardView reactRootView;

        public ReactClassesHolder(View itemView) {
            super(itemView);

        }
    }

	/**
	 * Looks up the banner pager, indicator, user-info row and shortcut grid. Under TargetType 320
	 * it also styles and sizes the news card; under IndexType 2 it moves the indicator to the
	 * bottom center.
	 */
	class NewsViewHolder extends RecyclerView.ViewHolder {
		private IndexViewPager mPager;
		private RoundCirclePageIndicator mIndicator;
		private LinearLayout appInfo_layout;

		private GridView gridRingtFunctionView;
		private TextView titleView;
		private TextView showMoreView;
		private LinearLayout gridRightFunctionLayout;
		private CardView cardNewsJluzh;
		private View ust_one;
		private View ust_two;

		NewsViewHolder(View itemView) {
			super(itemView);
			mPager = (IndexViewPager) itemView.findViewById(R.id.imageview_pager_index);
			mIndicator = (RoundCirclePageIndicator) itemView.findViewById(R.id.imageview_indicator_index);
			appInfo_layout = (LinearLayout) itemView.findViewById(R.id.user_info_layout);
			titleView = (TextView) itemView.findViewById(R.id.user_info_name);
			showMoreView = (TextView) itemView.findViewById(R.id.user_info_org);
			gridRightFunctionLayout = itemView.findViewById(R.id.rightFunction_index_layout);
			gridRingtFunctionView = itemView.findViewById(R.id.rightFunction_index);//快捷功能图标的view

			if (Urls.TargetType == 320) {
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mIndicator.getLayoutParams();
				layoutParams.setMargins(0,0,0,UICommonUtil.dp2px(mCtx, 50));
				mIndicator.setLayoutParams(layoutParams);
				cardNewsJluzh = itemView.findViewById(R.id.jluzh_news_card);
				cardNewsJluzh.setCardElevation(UICommonUtil.dp2px(mCtx, 5));
				cardNewsJluzh.setRadius(UICommonUtil.dp2px(mCtx, 12));
				RecyclerView.LayoutParams layoutParamsNewsJluzh = (RecyclerView.LayoutParams)cardNewsJluzh.getLayoutParams();
				layoutParamsNewsJluzh.setMargins(UICommonUtil.dp2px(mCtx, 10) , 0,
						UICommonUtil.dp2px(mCtx, 10) , 0);
				// The card height is the 16:9 height of the screen width minus 20dp, plus 50dp.
				// For example, a 1080px-wide screen at density 3 gives (1080 - 60) * 9 / 16 =
				// 573px, plus 150px = 723px, using integer division.
				layoutParamsNewsJluzh.height = (mCtx.getResources().getDisplayMetrics().widthPixels - UICommonUtil.dp2px(mCtx, 20)) * 9 / 16 + UICommonUtil.dp2px(mCtx, 50);
				cardNewsJluzh.setLayoutParams(layoutParamsNewsJluzh);
			}
			// The new FrameLayout params replace whatever the layout gave the indicator, including
			// the 50dp bottom margin set for TargetType 320.
			if (Urls.IndexType ==2) {
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0,0,0, UICommonUtil.dp2px(mCtx, 20));
				layoutParams.gravity = Gravity.CENTER |Gravity.BOTTOM;
				mIndicator.setLayoutParams(layoutParams);
			}

		}
	}

	public void setNewsData(final NewsViewHolder holder) {
		// 首页图片
		imageAdapter = IndexImageIndicatorApapter.getInstance(mCtx, indexArticles);
		// Keeps every banner page alive. With no articles this passes 0, and ViewPager raises any
		// value below 1 to 1.
		holder.mPager.setOffscreenPageLimit(indexArticles.size());
		holder.mPager.setAdapter(imageAdapter);
		// Gallery style 1 shows side cards with a 20px gap and CardTransformer and hides the dot
		// indicator. Its height is 9/16 of the screen width minus 120dp; for example, 1080px at
		// density 3 gives (1080 - 360) * 9 / 16 = 405px.
		if (Urls.GalleryStyle == 1){
			holder.mPager.setPageMargin(20);
			holder.mPager.setPageTransformer(true, new CardTransformer());
			FrameLayout.LayoutParams layoutParamsNewsJluzh = (FrameLayout.LayoutParams)holder.mPager.getLayoutParams();
			layoutParamsNewsJluzh.height = (mCtx.getResources().getDisplayMetrics().widthPixels - UICommonUtil.dp2px(mCtx, 120)) * 9 / 16;
			holder.mPager.setLayoutParams(layoutParamsNewsJluzh);
			holder.mIndicator.setVisibility(View.GONE);
		} else {
			// The default banner is 160dp tall. TargetType 320 uses the 16:9 card formula,
			// IndexType 2 uses 250dp, and TargetType 336 uses a third of the width minus 20dp. The
			// checks run in that order, so 320 wins over IndexType 2.
			FrameLayout.LayoutParams layoutParamsNews = (FrameLayout.LayoutParams)holder.mPager.getLayoutParams();
			layoutParamsNews.setMargins(0,0,0,0);
			layoutParamsNews.height = UICommonUtil.dp2px(mCtx, 160);
			if (Urls.TargetType == 320) {
				layoutParamsNews.height = (mCtx.getResources().getDisplayMetrics().widthPixels - UICommonUtil.dp2px(mCtx, 20)) * 9 / 16 + UICommonUtil.dp2px(mCtx, 50);
			} else if (Urls.IndexType == 2) {
				layoutParamsNews.height = UICommonUtil.dp2px(mCtx, 250);
			}else if (Urls.TargetType == 336){
				layoutParamsNews.height = (mCtx.getResources().getDisplayMetrics().widthPixels - UICommonUtil.dp2px(mCtx, 20)) * 1/3 ;
			}
			holder.mPager.setLayoutParams(layoutParamsNews);
			holder.mIndicator.setVisibility(View.VISIBLE);
		}

		// The indicator is only attached when there are articles. The scrollTime preference sets
		// AutoScrollUtil.SCROLL_TIME when it is non-empty and not 0; a non-numeric value is logged
		// and the previous interval stays.
		if (indexArticles != null && indexArticles.size() > 0) {
			holder.mIndicator.setViewPager(holder.mPager,0);
			holder.mIndicator.notifyDataSetChanged();
			if (indexArticles != null && indexArticles.size() > 1) {
				String scrollTime = PreferenceUtil.getInstance(mCtx).queryPersistSysString("scrollTime");
				if (scrollTime != null && scrollTime.length() > 0 && !scrollTime.equals("0")) {
					try {
						AutoScrollUtil.SCROLL_TIME = Integer.parseInt(scrollTime);
					} catch (NumberFormatException e1) {
						Log.e("AutoScrollUtil", "NumberFormatException" + e1.getMessage());
						SeuLogUtil.error(e1);
					}
				}
			}
			// Auto-scroll runs only with more than three articles; with one to three it is
			// destroyed, so an interval read from scrollTime with two or three articles is stored
			// but not used.
			if (indexArticles != null && indexArticles.size() > 3) {
				AutoScrollUtil.init(holder.mIndicator);
				AutoScrollUtil.start();
			} else {
				AutoScrollUtil.destory();
			}
		}
		imageAdapter.notifyDataSetChanged();

		// Under IndexType 1 with shortcut entries, the shortcut grid gets an adapter over
		// shortFunctionBarsData.
		if (Urls.IndexType == 1 && IndexRecyclerAdapter.shortFunctionBarsData.size() > 0) {
			int height = UICommonUtil.dp2px(mCtx, 102);
			int rows = 1;
			double a =4;
			rows = (int) Math.ceil(shortFunctionBarsData.size() / Double.parseDouble(a + ""));
			height = rows * height;
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
			indexRightFuctionAdapter = new IndexRightFuctionAdapter(mCtx, shortFunctionBarsData, this);
			if (holder.gridRingtFunctionView != null) {
				holder.gridRingtFunctionView.setAdapter(indexRightFuctionAdapter);
			}
		}
	}
	/**
	 * When collapsed, appsShow is refilled with every app. When expanded, it is trimmed from the
	 * end down to indexAppTotal; for example, 12 apps with a total of 8 drop the last 4. The flag
	 * then flips, edit mode is switched off and the whole list is rebound.
	 */
	private void showMoreLayoutClick() {
		if (isClose) {
			appsShow.clear();
			appsShow.addAll(apps);
		} else {
			while (appsShow.size() > indexAppTotal) {
				appsShow.remove(appsShow.size() - 1);
			}
		}
		isClose = !isClose;
		appAdapter.notifyEditable(false);
		IndexRecyclerAdapter.this.notifyDataSetChanged();
	}

	/*
	 * 应用UI
	 */
	class AppViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Paged grid of home-screen apps, its show-more label and page indicator.
		 */
		private IndexViewPager appViewPager;
		private TextView showMoreView;
		private SpringIndicator springIndicator;

		AppViewHolder(View itemView) {
			super(itemView);
			appViewPager = (IndexViewPager) itemView.findViewById(R.id.app_viewpager);
			showMoreView = (TextView) itemView.findViewById(R.id.index_showmore_view);
			springIndicator = (SpringIndicator) itemView.findViewById(R.id.spring_indicator);
		}
	}
	/**
	 * Copies apps into appsShow and splits it into pages of mPageSize (8). For example, 10 apps
	 * give ceil(10/8) = 2 pages. Each page gets its own IndexAppPagerAdapter with its page index,
	 * and the appAdapter field ends on the last page's adapter. The show-more label is always
	 * hidden here.
	 */
	private void setAppData(final AppViewHolder appHolder) {
		indexAppTotal = SeuMobileUtil.getIndexAppTotal(mCtx);

		appsShow.clear();
		viewPagerList.clear();
		appsShow.addAll(apps);

		// An empty apps list gives 0 pages, so no grid is added and the pager stays empty.
		totalPage = (int) Math.ceil(appsShow.size() * 1.0 / mPageSize);

		appHolder.showMoreView.setVisibility(View.GONE);
		appHolder.showMoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMoreLayoutClick();
			}
		});

		for (int i = 0; i < this.totalPage; i++) {
			GridView gridView = (GridView) inflater.inflate(R.layout.index_app_griview_layout, appHolder.appViewPager, false);
			appAdapter = new IndexAppPagerAdapter<MicroApp>(mCtx, appsShow, this, i, mPageSize);
			gridView.setAdapter(appAdapter);
			viewPagerList.add(gridView);
		}

		AppViewPagerAdapter pagerAdapter = new AppViewPagerAdapter(this.viewPagerList);
		appHolder.appViewPager.setAdapter(pagerAdapter);
		appHolder.springIndicator.setViewPager(appHolder.appViewPager, totalPage);

		// The indicator is hidden for zero or one page and shown from two pages up.
		if (totalPage <= 1) {
			appHolder.springIndicator.setVisibility(View.GONE);
		} else {
			appHolder.springIndicator.setVisibility(View.VISIBLE);
		}

		//apps的应用就是首页全部的应用

		int height = UICommonUtil.dp2px(mCtx, 102);
		// Rows are multiplied by 102dp to give the pager height.
		int rows = 1;
		double a =4;
		// Integer division runs first: appsShow.size() / totalPage truncates before dividing by 4.
		// With 10 apps and 2 pages, 10 / 2 = 5, then ceil(5 / 4.0) = 2 rows of 102dp. With no apps
		// there is no page and no row.
		rows = (int) Math.ceil(appsShow.size() / Math.max(totalPage, 1)/ Double.parseDouble(a + ""));
		height = rows * height;
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		if (appHolder.appViewPager != null) {
			appHolder.appViewPager.setLayoutParams(layoutParams);
			if (appAdapter != null) appAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Looks up the collect card's views and adjusts them per TargetType: 320 rounds and insets the
	 * card and titles it 常用应用; 901 hides the header; 336 relabels the title and add button and
	 * hides the add icon. Any other target titles it 应用收藏.
	 */
	class CollectViewHolder extends RecyclerView.ViewHolder {
		public LinearLayout mCollectAddLl;
		public LinearLayout collect_linearlayout;
		public TextView index_collect_add;
		public ImageView add_image;
		public LinearLayout collectAppHeaderLayout;
		public ViewPager collectViewpager;
		public TextView titleView;
		public CardView appInfo_layout;
		public ImageView jluzhShowIcon;
		public SpringIndicator springIndicator;

		CollectViewHolder(View itemView) {
			super(itemView);
			mCollectAddLl = (LinearLayout) itemView.findViewById(R.id.index_collect_add_ll);
            collect_linearlayout = (LinearLayout) itemView.findViewById(R.id.collect_linearlayout);
			index_collect_add = (TextView) itemView.findViewById(R.id.index_collect_add);
			add_image = (ImageView) itemView.findViewById(R.id.add_image);
			collectAppHeaderLayout = (LinearLayout) itemView.findViewById(R.id.app_collect_header_layout);
			collectViewpager = (ViewPager) itemView.findViewById(R.id.collect_viewpager);
			titleView = (TextView) itemView.findViewById(R.id.index_app_title);
			appInfo_layout = (CardView) itemView.findViewById(R.id.appInfo_layout);
			jluzhShowIcon = (ImageView) itemView.findViewById(R.id.jluzh_show_icon);
			springIndicator = (SpringIndicator) itemView.findViewById(R.id.spring_indicator);


			if (Urls.TargetType == 320) {
				jluzhShowIcon.setVisibility(View.VISIBLE);
				titleView.setText("常用应用");
				titleView.setTextColor(Color.parseColor("#333333"));
				appInfo_layout.setRadius(UICommonUtil.dp2px(mCtx, 12));
				appInfo_layout.setCardElevation(UICommonUtil.dp2px(mCtx, 5));
				RelativeLayout.LayoutParams layoutParamsCollect = new RelativeLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
				layoutParamsCollect.setMargins(UICommonUtil.dp2px(mCtx, 10) , 0, UICommonUtil.dp2px(mCtx, 10) , 0);
				appInfo_layout.setLayoutParams(layoutParamsCollect);
			} else if (Urls.TargetType == 901){
				// Under TargetType 901 the header row is hidden and the card uses a bottom-rounded
				// background.
				collectAppHeaderLayout.setVisibility(View.GONE);
				appInfo_layout.setBackgroundResource(R.drawable.corner_suda_collect_bottom);
			} else if (Urls.TargetType == 336){
				titleView.setText("常用应用");
				index_collect_add.setText("更多");
				add_image.setVisibility(View.GONE);
			} else {
				titleView.setText("应用收藏");
			}
		}
	}

	class UnLoginHolder extends RecyclerView.ViewHolder {
        private Button login;



        public UnLoginHolder(View itemView) {
            super(itemView);
            login = itemView.findViewById(R.id.unLogin);
        }
    }
	/**
	 * Only the views of the layout that matches the current IndexType are looked up; the others
	 * stay null, so onBindViewHolder must branch on the same IndexType.
	 */
	class MineFocusBarHolder extends RecyclerView.ViewHolder {
        private LinearLayout managerComponentLl;
        private TextView managerComponentTv;
        private RelativeLayout mSudaMineFocusBarRl;
        public MineFocusBarHolder(@NonNull View itemView) {
            super(itemView);
            if (Urls.IndexType == 2) {
                managerComponentTv = itemView.findViewById(R.id.manager_component_tv);
                mSudaMineFocusBarRl = itemView.findViewById(R.id.mine_focus_rl);
            } else {
                managerComponentLl = (LinearLayout) itemView.findViewById(R.id.manager_component);
            }
        }
    }

	/**
	 * Pairs the sliding tab strip with the pager that setSeuFourTabData fills.
	 */
	class SeuFourTabViewHolder extends RecyclerView.ViewHolder {

	    private ViewPager seuTab;
	    private SkinSlidingTabLayout fourTabIndicator;

		SeuFourTabViewHolder(View itemView) {
			super(itemView);
			fourTabIndicator = (SkinSlidingTabLayout) itemView.findViewById(R.id.four_tab);
            seuTab = (ViewPager) itemView.findViewById(R.id.tab_seu_index);
		}
	}

	/**
	 * Looks up the network status rows that setWifiData fills.
	 */
	class PendViewHolder extends RecyclerView.ViewHolder {
		public TextView delete;
		public LinearLayout layout;
		public TextView wifiSetTextView;
		public TextView networkTypeTextView;
		public TextView networkNameTextView;
		public TextView accountBindStateTextView;
		public TextView connectNetworkStateTextView;
		public TextView loginTimeTextView;

		PendViewHolder(View itemView) {
			super(itemView);
			wifiSetTextView = itemView.findViewById(R.id.wifi_state_set);
			networkTypeTextView = itemView.findViewById(R.id.network_type);
			networkNameTextView = itemView.findViewById(R.id.network_name);
			accountBindStateTextView = itemView.findViewById(R.id.account_bind_state);
			connectNetworkStateTextView = itemView.findViewById(R.id.connect_network_state);
			loginTimeTextView = itemView.findViewById(R.id.login_time);
		}
	}

	/**
	 * Shows the network type and Wi-Fi name, and marks the account as bound only when a current
	 * user exists. It then resets the online and login-time rows to their offline defaults, and
	 * queries the live status only when WifiService.isConnectNju returns true.
	 */
	@SuppressLint("SimpleDateFormat")
	public void setWifiData(final PendViewHolder pendHolder) {
		// 查询网络类型
		pendHolder.networkTypeTextView.setText(NetWorkUtil.getCurrentNetworkType(mCtx));
		// ssid
		pendHolder.networkNameTextView.setText(NetWorkUtil.getWifiName(mCtx));
		// 查询用户是否登录
		if (SeuMobileUtil.getCurrentUser() != null) {
			isHasUser = true;
			pendHolder.accountBindStateTextView.setText("已绑定");
		} else {
			isHasUser = false;
			pendHolder.accountBindStateTextView.setText("未绑定");
		}
		// The defaults are written first, so a reused holder never keeps the last bind's status,
		// and the asynchronous reply only overwrites them on success.
		pendHolder.connectNetworkStateTextView.setText("未上网");
		pendHolder.loginTimeTextView.setText("未登录");
		if (WifiService.isConnectNju(mCtx)) {
			checkWifiStatus(pendHolder);
		}
	}
	/**
	 * Sets online status and login time only when both the service result code and the reply code
	 * are 0; the login time is converted from the user info's acctstarttime by DateUtil. Any other
	 * result leaves the offline defaults.
	 */
	private void checkWifiStatus(final PendViewHolder pendHolder) {
		WifiService wifiService = new WifiService();
		wifiService.getInfo(result -> {
			if (result.code == 0) {
				WifiService.WifiResponse value = (WifiService.WifiResponse) result.value;
				if (value.getReply_code() == 0) {
					pendHolder.connectNetworkStateTextView.setText("已上网");
					pendHolder.loginTimeTextView.setText(DateUtil.convertLongToDateString(value.getUserinfo().getAcctstarttime()));
				}
			}
		});
	}

	/**
	 * Looks up the recommended-app grid, empty-state text and title. Under TargetType 901 it hides
	 * the title, rounds the card to 15dp and moves it up by 20dp, which makes it overlap the card
	 * above.
	 */
	class RecommdViewHolder extends RecyclerView.ViewHolder {
		public TextView delete;
		public LinearLayout layout;
		public GridView gridView;
		public TextView remind;
		private CardView mRecommendCv;
		public TextView titleView;
		public TextView showMoreView;
		public LinearLayout appInfo_layout;
		RecommdViewHolder(View itemView) {
			super(itemView);
			mRecommendCv = (CardView)itemView.findViewById(R.id.recommend_cv);
			remind = (TextView) itemView.findViewById(R.id.remind);
			gridView = (GridView) itemView.findViewById(R.id.appInfo_index);
			titleView = (TextView) itemView.findViewById(R.id.index_app_title);
			titleView.setText("推荐应用");
			showMoreView = (TextView) itemView.findViewById(R.id.index_showmore_view);
			appInfo_layout = (LinearLayout) itemView.findViewById(R.id.appInfo_layout);
			if (Urls.TargetType == 901){
				titleView.setVisibility(View.GONE);
				mRecommendCv.setRadius(UICommonUtil.dp2px(mCtx, 15));
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0,-UICommonUtil.dp2px(mCtx, 20),0,0);
				mRecommendCv.setLayoutParams(layoutParams);
			}
		}
	}
	class UrlViewHolder extends RecyclerView.ViewHolder {
		public SeuWebView webview;
		public ItemIndexUpdateLayout updateView;
		public CardView appInfoLayoutCard;

		UrlViewHolder(View itemView) {
			super(itemView);
			webview = (SeuWebView) itemView.findViewById(R.id.index_url_webview);
			updateView =(ItemIndexUpdateLayout) itemView.findViewById(R.id.update);
			// Under TargetType 320 the web card gets a 12dp radius, 5dp elevation and 10dp side
			// margins.
			if (Urls.TargetType == 320) {
				appInfoLayoutCard = (CardView) itemView.findViewById(R.id.appInfo_layout);
				appInfoLayoutCard.setRadius(UICommonUtil.dp2px(mCtx, 12));
				appInfoLayoutCard.setCardElevation(UICommonUtil.dp2px(mCtx, 5));
				RelativeLayout.LayoutParams layoutParamsCollect = new RelativeLayout.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
				layoutParamsCollect.setMargins(UICommonUtil.dp2px(mCtx, 10) , 0, UICommonUtil.dp2px(mCtx, 10) , 0);
				appInfoLayoutCard.setLayoutParams(layoutParamsCollect);
			}
		}
	}

	/**
	 * Grid clicks open the item at the same position in recomendData. The grid height is 80dp per
	 * row of four, with an 18sp height when empty.
	 */
	private void setRecomendData(final RecommdViewHolder holder) {
		holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openRecomendApp(position);
			}
		});
		holder.showMoreView.setVisibility(View.GONE);
		recomendAdapter = new IndexRecommAppAdapter<CacheApp>(mCtx, recomendData, this);
		// (n + 3) / 4.0 truncated to int rounds n/4 up. For example, 5 apps give 2 rows (160dp), 4
		// apps give 1 row and 8 apps give 2 rows.
		int height = recomendData.size() == 0 ? UICommonUtil.sp2px(mCtx, 18) : ((int) ((recomendData.size() + 3) / Double.parseDouble("4"))) * UICommonUtil.dp2px(mCtx, 80);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
		if (holder.gridView != null) {
			holder.gridView.setLayoutParams(layoutParams);
			holder.gridView.setAdapter(recomendAdapter);
		}
		// The remind text shows in place of the grid while the adapter has no items.
		holder.gridView.setEmptyView(holder.remind);
	}

	// 设置未登录页面的UI并设置监听器
	private void setUnLoginData(UnLoginHolder holder) {
	    //登录
        holder.login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login screen only starts when no user is logged in; taps with a current user
                // do nothing.
                if (SeuMobileUtil.getCurrentUser() == null) {
                    SeuMobileUtil.startLoginActivityForIndexResult(mCtx);
                }
            }
        });
    }

}
