/*
 * Manages the user's home-page cards in two lists: the upper drag-sortable list of added Component
 * rows read from the local database, and the lower list of addable ComponetApp entries fetched
 * from the server, cached in t_m_componet_app and then filtered against what is already shown.
 * Deleting a card clears its state and index flags and re-fetches the lower list. Adding a card
 * either switches its Component and UserComponent rows on and posts RefreshAddCardEvent, which
 * this activity hears while resumed and uses to reload the upper list, or opens the app behind it.
 * Leaving through cancel, confirm or back writes the upper list's order as sort values from 101
 * and posts RefreshIndexComponentEvent. A loading view covers the screen until both the local load
 * and the network load report done.
 */
package com.minonix.iportal.component;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.luck.picture.lib.decoration.WrapContentLinearLayoutManager;
import com.mobeta.android.dslv.DragSortListView;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.index.ComponetApp;
import com.minonix.iportal.db.user.UserComponent;
import com.minonix.iportal.event.RefreshAddCardEvent;
import com.minonix.iportal.event.RefreshIndexComponentEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.ComponetAppOpenUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.DragSortListViewWithScrollView;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.RecyclerViewDivider;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponentConfigActivity extends SudyActivity {

	private DBHelper dbHelper = null;
	/**
	 * Static, and reset to 1 at the start of every getAddedDataFromLocal, so the query there
	 * always asks for the added (true) cards.
	 */
	public static int mCompState = 1;

	private LinearLayout addedHeaderLayout;
	private DragSortListViewWithScrollView mAddedRecyclerview;
	private RecyclerView mUnAddedRecyclerView;

	/**
	 * Set to the chosen entry's name, together with isStartCompont, whenever a card is added;
	 * nothing in this class reads either back.
	 */
	public static String ComponetName = "";

	private ComponentConfigAddedAdapter addedAdapter;
	private ComponentConfigUnAddAdapter unAddAdapter;

	private Dao<Component, Long> componentDao;
	private Dao<Component, Long> comDao;
	private Dao<CacheApp, Long> cappDao;
	private Dao<ComponetApp, String> componetAppDao;
	/**
	 * Added cards in display order, handed to the added adapter in initView; every change here is
	 * followed by notifyDataSetChanged, and its positions become the saved sort values in
	 * sortComponent.
	 */
	private List<Component> mData = new ArrayList<Component>();

	/**
	 * Addable entries for the lower list, rebuilt from the database by getComApp after each server
	 * fetch.
	 */
	private List<ComponetApp> cData = new ArrayList<ComponetApp>();

	private TextView cancelTv, saveTv;

	/**
	 * Set true just before an app is opened from this screen and cleared in onDestroy.
	 */
	public static boolean isComConfigActivity = false;

	public static boolean isStartCompont = false;
	private LinearLayout emptyLayout;
	private GifMovieView emptyView;

	/**
	 * Cached app whose details getDataFromNet fetched; reused across calls, so a failed lookup
	 * leaves the previous value in place.
	 */
	private CacheApp testApp;

	public ComponentConfigActivity() {
	}

	/**
	 * Lazily fetches the shared helper; initView calls this before any listener can run, so
	 * listeners that read dbHelper directly find it set.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Records an analytics event for opening this page before the layout is inflated.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("className", "ComponentConfigActivity");
		params.put("eventId", "componetAdd");
		params.put("value", "卡片管理编辑页");
		MobclickAgent.onEventObject(this, "componetAdd", params);

		setContentView(R.layout.activity_component_config);

		initView();

	}

	/**
	 * Both must be true before isShowNullDataLayout decides between hiding the loading view and
	 * showing the empty hint.
	 */
	private boolean isUnAddLoaded;
	private boolean isAddedLoaded;

	private void initView() {
		cancelTv = (TextView) findViewById(R.id.cancel_edit);
		saveTv = (TextView) findViewById(R.id.confirm_edit);

		saveTv.setOnClickListener(this);
		cancelTv.setOnClickListener(this);

		addedHeaderLayout = (LinearLayout) findViewById(R.id.added_header_layout);
		mAddedRecyclerview = (DragSortListViewWithScrollView) findViewById(R.id.added_componment_recy);
		// Single-choice mode lets onDrop carry the checked row along with moveCheckState.
		mAddedRecyclerview.setChoiceMode(DragSortListView.CHOICE_MODE_SINGLE);
		addedAdapter = new ComponentConfigAddedAdapter(ComponentConfigActivity.this, getHelper(), mData);
		mAddedRecyclerview.setAdapter(addedAdapter);
		mAddedRecyclerview.setDropListener(onDrop);

		mUnAddedRecyclerView = (RecyclerView) findViewById(R.id.unadd_componment_recy);
		mUnAddedRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(ComponentConfigActivity.this));
		// Adds a 1-pixel divider converted through px2dp between rows of the lower list.
		mUnAddedRecyclerView.addItemDecoration(new RecyclerViewDivider().setDividerColor(Color.parseColor("#e3e3e3"))
				.setDividerWith(UICommonUtil.px2dp(ComponentConfigActivity.this, 1)));

		unAddAdapter = new ComponentConfigUnAddAdapter(cData, ComponentConfigActivity.this, getHelper());
		mUnAddedRecyclerView.setAdapter(unAddAdapter);
		emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
		emptyView = (GifMovieView) findViewById(R.id.empty_view);
		emptyView.setMovieResource(R.drawable.iportal_loading);

		// Shows the loading animation until both loads finish; isShowNullDataLayout later hides it
		// or swaps in the empty hint.
		emptyLayout.setVisibility(View.VISIBLE);

		// The local load runs synchronously and fills the upper list first, so the network
		// callback's getComApp can filter against mData.
		getAddedDataFromLocal();
		getComponetAppFromNet();

		// comHasChange is set before the fixed-card check, so tapping delete on a fixed card still
		// makes cancel and back save the order.
		addedAdapter.setOnDeleteListener(position -> {
			comHasChange = true;
			Component component = mData.get(position);
			if (AppOperationUtil.isComFixed(component.getComId())) {
				return;
			}

			try {
				// State 0 on the Component and isIndex false on the user record together take the
				// card off the home page; a missing user record is created from the component.
				component.setState(0);
				dbHelper.getComponentDao().update(component);

				UserComponent usercom = AppOperationUtil.queryUserCom(component.getComId());
				if (usercom == null) {
					usercom = new UserComponent(component);
				} else {
					usercom.setIndex(false);
				}
				AppOperationUtil.createUserCom(usercom);
				mData.remove(component);
				addedAdapter.notifyDataSetChanged();

				if (mData.size() == 0) {
					addedHeaderLayout.setVisibility(View.GONE);
				}

				// Re-fetches the addable list so the deleted card can reappear in the lower list.
				getComponetAppFromNet();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

		});

		// comHasChange makes cancel and back save the order after any add attempt.
		unAddAdapter.setOnAddComListener(position -> {
			try {
				comHasChange = true;

				ComponetApp componetApp = cData.get(position);
				ComponentConfigActivity.ComponetName = componetApp.getComponetName();
				ComponentConfigActivity.isStartCompont = true;
				// Places a new card after all current ones, e.g. a largest stored sort of 105
				// gives 106.
				int index = AppOperationUtil.queryMaxSort() + 1;

				// Entries with appId 0 have no backing app, so a Component of type 1 is built from
				// the entry and stored through a UserComponent; the sort stored is the entry's own
				// sort, set last.
				if (componetApp.getAppId() == 0) {
					Component com2 = new Component();
					com2.setComId(componetApp.getComponentId());
					com2.setName(componetApp.getComponetName());
					com2.setType(1);
					com2.setState(componetApp.getIndex());
					com2.setMainUrl("");
					// 卡片设置为第一个
					if (componetApp.getComponentId() == 1) {
						com2.setSort(-20);
					} else {
						com2.setSort(index);
					}
					com2.setSort(componetApp.getSort());
					com2.setFixed(componetApp.getFixed());
					AppOperationUtil.createUserCom(new UserComponent(com2));
				}

				// With a user record present the card is switched on: component 1 gets sort -20 so
				// it sorts ahead of the 101-and-up values from sortComponent, and any other card
				// gets the next index plus the entry's fixed flag and icon.
				UserComponent useCom = AppOperationUtil.queryUserCom(componetApp.getComponentId());

				if (useCom != null) {
					Component component = getHelper().getComponentDao().queryForId(useCom.getComponentId());
					// 卡片设置为第一个
					if (componetApp.getComponentId() == 1) {
						component.setState(1);
						component.setSort(-20);
					} else {
						component.setState(1);
						component.setSort(index);
						component.setFixed(componetApp.getFixed());
						component.setIconUrl(componetApp.getIconUrl());
					}
					dbHelper.getComponentDao().update(component);

					if (useCom == null) {
						useCom = new UserComponent(component);
					} else {
						useCom.setIndex(true);
						useCom.setSort(index);
					}
					AppOperationUtil.createUserCom(useCom);

					// The entry leaves the lower list, and the posted event reaches
					// onReciveRefreshAddCardEvent, which reloads the upper list from the database.
					cData.remove(componetApp);

					RefreshAddCardEvent event = new RefreshAddCardEvent(1);
					EventBus.getDefault().post(event);

				} else {
					// Without a user record, the first cached app (by sort) whose orginAppId
					// equals the entry's appId is looked up; no match leaves the entry in the
					// list.
					List<CacheApp> orgin = DBQueryUtil.list(
							"select c.* from t_m_cacheapp c where  c.orginAppId=? order by c.sort", CacheApp.class,
							componetApp.getAppId() + "");
					this.app = orgin.size() > 0 ? orgin.get(0) : null;
					if (this.app != null) {
						try {

							// When the test-version JSON has an "id" key, its "appId" string picks
							// the app whose details are fetched before opening; otherwise the
							// cached app opens at once. A parse failure lands in the catch below
							// and keeps the entry.
							JSONObject testJson = new JSONObject(app.getTestVersion());
							if (testJson.has("id")) {
								this.appId = Long.parseLong(testJson.getString("appId"));
								getDataFromNet();
							} else {
								ComponetAppOpenUtil appOpenUtil = ComponetAppOpenUtil.getInstance(this);
								// Both flags are set before open is called.
								Urls.SetCommponet = 1;
								ComponentConfigActivity.isComConfigActivity = true;
								appOpenUtil.open(this.app);
								unAddAdapter.notifyDataSetChanged();
							}
							cData.remove(componetApp);

						} catch (Exception e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
					}
				}

				unAddAdapter.notifyDataSetChanged();

			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

		});
	}

	@Override
	public void onClick(View v) {
		// Cancel saves the order only after an add or delete (comHasChange); confirm saves it only
		// after a drag (sortHasChange). Both cancel any pending list request, post the index
		// refresh and finish.
		int id = v.getId();
		if (id == R.id.cancel_edit) {
			if (getAppComHandler != null) {
				getAppComHandler.cancel(true);
			}
			if (comHasChange) {
				sortComponent();
			}
			sendRefreshIndexComponent();
			finish();
		} else if (id == R.id.confirm_edit) {
			if (sortHasChange) {
				sortComponent();
			}
			if (getAppComHandler != null) {
				getAppComHandler.cancel(true);
			}
			sendRefreshIndexComponent();
			finish();
		}
	}

	/**
	 * Filled from the cached app's test-version JSON and sent as "id" by getDataFromNet.
	 */
	private long appId;
	private CacheApp app;

	private void sendRefreshIndexComponent() {

		RefreshIndexComponentEvent event = new RefreshIndexComponentEvent();
		EventBus.getDefault().post(event);
	}

	/**
	 * Posts appId to the details URL; on result "1" the "data" object is merged by
	 * JSONObjectUtil.setApp into the cached row for appId, or into a new CacheApp when none
	 * exists, and that app is opened. Any other result only logs the server's reason.
	 */
	private void getDataFromNet() {
		RequestParams params = new RequestParams();
		params.put("id", appId);
		SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int i, cz.msebera.android.httpclient.Header[] headers, Throwable throwable,
					JSONObject jsonObject) {
				super.onFailure(i, headers, throwable, jsonObject);
			}

			@Override
			public void onSuccess(int i, cz.msebera.android.httpclient.Header[] headers, JSONObject json) {
				if (json != null) {
					try {
						if (json.getString("result").equals("1")) {
							JSONObject appJson = json.getJSONObject("data");

							try {
								dbHelper = getHelper();
								cappDao = getHelper().getCacheAppDao();
								testApp = cappDao.queryForId(appId);
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}

							if (testApp == null) {
								testApp = new CacheApp();
							}

							JSONObjectUtil.setApp(appJson, testApp);

							ComponetAppOpenUtil appOpenUtil = ComponetAppOpenUtil.getInstance(ComponentConfigActivity.this);
							Urls.SetCommponet = 1;
							ComponentConfigActivity.isComConfigActivity = true;
							appOpenUtil.open(testApp);
							unAddAdapter.notifyDataSetChanged();

						} else {
							SeuLogUtil.error(TAG, Urls.Query_AppDetails_URL + json.getString("reason"));
						}

					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(i, headers, json);
			}
		});

	}

	/**
	 * Static, so the cancel calls in onClick and onBackPressed reach the most recent list request
	 * started by getComponetAppFromNet.
	 */
	private static RequestHandle getAppComHandler;

	/**
	 * Uses the anonymous URL when no user is logged in, otherwise the user URL with the login
	 * requirement set on the params.
	 */
	private void getComponetAppFromNet() {
		RequestParams params = new RequestParams();
		String url;
		if (SeuMobileUtil.getCurrentUser() == null) {
			url = Urls.Component_App_AnonymousApp_URL;
		} else {
			url = Urls.Component_App_URL;
			params.setNeedLogin(true);
		}

		getAppComHandler = SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int i, cz.msebera.android.httpclient.Header[] headers, Throwable throwable,
					JSONObject jsonObject) {
				super.onFailure(i, headers, throwable, jsonObject);

				// A failed fetch still marks the lower list as loaded so the loading view can be
				// cleared.
				isUnAddLoaded = true;
				isShowNullDataLayout();

			}

			@Override
			public void onSuccess(int i, cz.msebera.android.httpclient.Header[] headers, JSONObject json) {
				if (json != null) {
					Log.e("CardDebug", "管理卡片：" + json.toString());
					try {
						if (json.getString("result").equals("1")) {
							ComponetApp component = null;
							try {
								componetAppDao = getHelper().getComAppDao();
								// The cache table is emptied before the response is written, so
								// entries the server no longer returns drop out; a failure here is
								// only logged.
								componetAppDao.executeRaw("delete from " + "t_m_componet_app");
							} catch (SQLException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}

							JSONArray array = json.getJSONArray("data");

							List<CacheApp> caches = new ArrayList<CacheApp>();
							// Each element with a non-"0" id is also collected as a CacheApp, to
							// be written after the loop on a background thread.
							for (int appIndex = 0; appIndex < array.length(); appIndex++) {
								JSONObject appJson = array.getJSONObject(appIndex);
								if (!appJson.getString("id").equals("0")) {
									caches.add(JSONObjectUtil.analysisCacheApp(appJson));
								}
								appJson = array.getJSONObject(appIndex);
								JSONArray wArray = null;
								String componetIconurl = "";
								// 判断当前应用是否是默认应用
								if (appJson.getString("id").equals("0")) {
									if (appJson.has("component")) {
										wArray = appJson.getJSONObject("component").getJSONArray("widget");
									}
									// 可能为空
									if (appJson.has("iconUrl")) {
										componetIconurl = appJson.getString("iconUrl");
									}

									if (wArray != null) {
										try {
											comDao = getHelper().getComponentDao();
										} catch (SQLException e) {
											e.printStackTrace();
											SeuLogUtil.error(e);
										}
										for (int j = 0; j < wArray.length(); j++) {
											JSONObject childAppJson = wArray.getJSONObject(j);
											try {
												Component com = comDao.queryForId(
														Long.parseLong(childAppJson.getString("id")));
												if (com != null) {
													component = new ComponetApp();
													if (appJson.has("orginAppId")) {
														component
																.setAppId(Integer.parseInt(appJson.getString("orginAppId")));
													}
													// Missing index, sort and fixed fields default to 0,
													// 0 and 1.
													int index2;
													if (childAppJson.has("index")) {
														index2 = Integer.parseInt(childAppJson.getString("index"));
													} else {
														index2 = 0;
													}
													component.setIndex(index2); // 在首页

													int sort;
													if (childAppJson.has("sort")) {
														sort = Integer.parseInt(childAppJson.getString("sort"));
													} else {
														sort = 0;
													}
													component.setSort(sort);

													int fixed;
													if (childAppJson.has("fixed")) {
														fixed = Integer.parseInt(childAppJson.getString("fixed"));
													} else {
														fixed = 1;
													}
													component.setFixed(fixed);

													component.setComponentId(
															Integer.parseInt(childAppJson.getString("id")));
													// The id joins user id and component id, e.g. user
													// 42 and component 7 give "42_7", so createOrUpdate
													// keeps one row per user per card.
													component.setId(SeuMobileUtil.getCurrentUserId() + "_"
															+ Integer.parseInt(childAppJson.getString("id")));
													component.setComponetName(com.getName());
													String childAppIcon = componetIconurl;
													if (childAppJson.has("iconUrl")) {
														childAppIcon = childAppJson.getString("iconUrl");
													}

													component.setIconUrl(childAppIcon);
													component.setUserId(SeuMobileUtil.getCurrentUserId());
													try {
														componetAppDao.createOrUpdate(component);
													} catch (SQLException e) {
														e.printStackTrace();
														SeuLogUtil.error(e);
													}
												}
											} catch (NumberFormatException e) {
												e.printStackTrace();
												SeuLogUtil.error(e);
											} catch (Exception e) {
												e.printStackTrace();
												SeuLogUtil.error(e);
											}
										}
									}
								} else {
									// For real apps the name comes from the widget JSON, and an
									// absent or empty widget iconUrl falls back to the app's
									// iconUrl.
									if (appJson.has("iconUrl")) {
										componetIconurl = appJson.getString("iconUrl");
									}

									if (appJson.has("component")) {
										wArray = appJson.getJSONObject("component").getJSONArray("widget");
									}
									if (wArray != null) {
										for (int j = 0; j < wArray.length(); j++) {
											JSONObject childAppJson = wArray.getJSONObject(j);
											component = new ComponetApp();
											if (appJson.has("orginAppId")) {
												component.setAppId(Integer.parseInt(appJson.getString("orginAppId")));
											}

											int index2;
											if (childAppJson.has("index")) {
												index2 = Integer.parseInt(childAppJson.getString("index"));
											} else {
												index2 = 0;
											}
											component.setIndex(index2);

											int sort;
											if (childAppJson.has("sort")) {
												sort = Integer.parseInt(childAppJson.getString("sort"));
											} else {
												sort = 0;
											}
											component.setSort(sort);

											int fixed;
											if (childAppJson.has("fixed")) {
												fixed = Integer.parseInt(childAppJson.getString("fixed"));
											} else {
												fixed = 1;
											}
											component.setFixed(fixed);

											component.setComponentId(Integer.parseInt(childAppJson.getString("id")));
											component.setId(SeuMobileUtil.getCurrentUserId()
													+ "_" + Integer.parseInt(childAppJson.getString("id")));
											component.setComponetName(childAppJson.getString("name"));

											String childAppIcon;
											if (childAppJson.has("iconUrl") && childAppJson.getString("iconUrl").length() != 0) {
												childAppIcon = childAppJson.getString("iconUrl");
											} else {
												childAppIcon = componetIconurl;
											}
											component.setIconUrl(childAppIcon);
											component.setUserId(SeuMobileUtil.getCurrentUserId());
											try {
												// The widget with this fixed name is not stored when
												// Urls.TargetType is 329.
												if (!(childAppJson.getString("name").equals("推荐应用")
														&& Urls.TargetType == 329)) {
													componetAppDao.createOrUpdate(component);
												}

											} catch (SQLException e) {
												e.printStackTrace();
												SeuLogUtil.error(e);
											}
										}
									}
								}

							}

							// Writes the collected apps off the main thread; the list below is
							// built without waiting for it.
							new MyInsertDBTask().execute(caches);

						} else {
							// A non-"1" result shows and logs the reason but leaves the table
							// uncleared, so getComApp below shows the rows already stored.
							toast(json.getString("reason"));
							SeuLogUtil.error(TAG, Urls.Component_App_URL + json.getString("reason"));
						}

						getComApp();

						super.onSuccess(i, headers, json);
					} catch (Exception e) {
						e.printStackTrace();
						SeuLogUtil.error(e);
					}
				}
			}
		});

	}

	/**
	 * Reads the user's cached entries ordered by sort, drops those with appId 0, and drops those
	 * that already have a tbl_ComponentUser row whose isIndex matches isIndex ("1" here, since
	 * isIndex is always true).
	 */
	private void getComApp() {
		cData.clear();
		List<ComponetApp> tempData = new ArrayList<ComponetApp>();
		tempData.addAll(DBQueryUtil.list("select a.* from t_m_componet_app a where a.userId=? order by a.sort;",
				ComponetApp.class, String.valueOf(SeuMobileUtil.getCurrentUserId())));

		for (ComponetApp pp : tempData) {
			if (pp.getAppId() != 0) {
				List<Component> isdata = DBQueryUtil.list(
						"select c.* from tbl_Component c, tbl_ComponentUser uc where uc.componentId=c.comId and uc.isIndex=? and uc.componentId=? and uc.userId=? order by uc.sort",
						Component.class, new String[] { isIndex ? "1" : "0", pp.getComponentId() + "",
								SeuMobileUtil.getCurrentUserId() + "" });
				if (isdata.size() > 0) {
					// 剔除已经展示的数据，防止重复拉取tbl_ComponentUser表的数据，使其包含上步拉取的tbl_ComponetApp表的数据
					continue;
				}
				cData.add(pp);
			}
		}

		List<ComponetApp> list = new ArrayList<ComponetApp>();

		list.clear();
		for (ComponetApp componetApp : cData) {
			// An entry is dropped when its componentId or name matches the first card in mData;
			// with mData empty every entry is kept.
			if (mData.iterator().hasNext()) {
				Component component = mData.iterator().next();
				if (componetApp.getComponentId() == component.getComId()
						|| componetApp.getComponetName().equals(component.getName())) {// 剔除与已展示的应用库数据相同的contentId
					continue;
				}
				list.add(componetApp);
			} else {
				list.add(componetApp);
			}
		}
		// Copies the filtered result back into cData for the adapter.
		cData.clear();
		for (ComponetApp componetApp : list) {
			cData.add(componetApp);
		}

		// 初始 和 数据加载后，通知界面刷新，不然第一数据，界面无显示
		unAddAdapter.notifyDataSetChanged();
		// Marks the lower list loaded only after cData is final, so the empty check sees the
		// filtered count.
		isUnAddLoaded = true;
		isShowNullDataLayout();
		unAddAdapter.notifyDataSetChanged();
	}

	/**
	 * Acts only once both loads are done: the loading view goes away, and when both lists are
	 * empty the header is hidden and the view returns showing the card hint animation.
	 */
	private void isShowNullDataLayout() {
		Log.e("EmptyDebug", "isShowNullDataLayout: " + isUnAddLoaded);
		Log.e("EmptyDebug", "isShowNullDataLayout: " + isAddedLoaded);
		if (isUnAddLoaded && isAddedLoaded) {
			emptyLayout.setVisibility(View.GONE);
			if (cData.size() == 0 && mData.size() == 0) {
				addedHeaderLayout.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
				emptyView.setMovieResource(R.drawable.cardtip);
			}
		}
	}

	/**
	 * Inserts or updates each app in turn; an SQLException stops the loop and leaves the remaining
	 * apps unwritten.
	 */
	private void insertAppToDb(List<CacheApp> apps) {
		try {
			cappDao = getHelper().getCacheAppDao();
			for (CacheApp app : apps) {
				cappDao.createOrUpdate(app);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Runs insertAppToDb on a background thread; params[0] must be the List of CacheApp passed to
	 * execute, and the results are not used afterwards.
	 */
	class MyInsertDBTask extends AsyncTask<Object, Integer, List<CacheApp>> {

		@Override
		protected List<CacheApp> doInBackground(Object... params) {
			List<CacheApp> apps = (List<CacheApp>) params[0];
			try {
				insertAppToDb(apps);
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			return apps;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<CacheApp> apps) {
			super.onPostExecute(apps);
		}
	}

	/**
	 * Rebuilds mData from added components, skipping appId 0 and skipping component 2 when
	 * Urls.NeedMsg is 0. When no user is logged in, a card is kept only if its app's authType is
	 * 2, 3 or 5; a logged-in user keeps all the rest.
	 */
	private void getAddedDataFromLocal() {
		mCompState = 1;
		try {
			List<Component> componetAppList = AppOperationUtil.queryComponent((mCompState == 1));

			if (mCompState == 1) {
				mData.clear();
				for (Component component : componetAppList) {
					// app 的Id为0为默认数据，不是app，屏蔽
					if ((component.getAppId() != 0) && !(Urls.NeedMsg == 0 && component.getComId() == 2)) {
						if (SeuMobileUtil.getCurrentUser() == null) { // 存在未登录的应用
							if (component.getAppId() == 0) {
								mData.add(component);
							} else {
								MicroApp app = AppOperationUtil.load(component.getAppId());
								if (!(app.getAuthType() == 2) && !(app.getAuthType() == 3) && !(app.getAuthType() == 5)) {
									continue;
								}
								mData.add(component);
							}
						} else {
							mData.add(component);
						}
					}
				}
				// Shows the header only when cards remain, then lets the empty check run with the
				// updated count.
				isAddedLoaded = true;
				if (mData.size() == 0) {
					addedHeaderLayout.setVisibility(View.GONE);
				} else {
					addedHeaderLayout.setVisibility(View.VISIBLE);
				}
				isShowNullDataLayout();
				addedAdapter.notifyDataSetChanged();
			}

		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Runs on the main thread because it touches the views; only type 1, the value the add
	 * listener posts, reloads the upper list.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReciveRefreshAddCardEvent(RefreshAddCardEvent event) {
		if (event.type == 1) {

			getAddedDataFromLocal();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration lasts only while resumed, which covers the add listener's own event since
		// it is posted from a tap while the screen is active.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isComConfigActivity = false;
	}

	/**
	 * Back saves the order and posts the index refresh only after an add or delete; a drag alone
	 * is not saved on this path.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (comHasChange) {
			sortComponent();
			sendRefreshIndexComponent();
		}
		if (getAppComHandler != null) {
			getAppComHandler.cancel(true);
		}

	}

	/**
	 * Writes each card's position as its sort, e.g. positions 0, 1, 2 become 101, 102, 103, on
	 * both the Component row and the user record; this includes component 1 even when it was
	 * stored at -20. An exception stops the loop, leaving later cards with their old sort.
	 */
	private void sortComponent() {
		try {
			componentDao = getHelper().getComponentDao();
			for (int i = 0; i < mData.size(); i++) {
				Component c = mData.get(i);
				c.setSort(i + 100 + 1);
				componentDao.update(c);

				UserComponent usercom = AppOperationUtil.queryUserCom(c.getComId());
				if (usercom == null) {
					usercom = new UserComponent(c);
				} else {
					usercom.setSort(i + 100 + 1);
				}
				AppOperationUtil.createUserCom(usercom);
			}

		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	private boolean sortHasChange = false;
	private boolean comHasChange = false;
	/**
	 * Ignores drops in place; otherwise moves the item within the adapter and carries the checked
	 * state with it, marking the order for saving on confirm.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				sortHasChange = true;
				Component item = (Component) addedAdapter.getItem(from);
				addedAdapter.remove(item);
				addedAdapter.insert(item, to);
				mAddedRecyclerview.moveCheckState(from, to);
			}

		}
	};

	/**
	 * Picks the "1" branch of the isIndex filter in getComApp; nothing in this class changes it.
	 */
	boolean isIndex = true;

}
