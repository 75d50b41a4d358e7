/*
 * Runs a keyword search for people within one organization unit and shows the results as a
 * pageable list whose rows can be added as group-message receivers. A search from the button or
 * the keyboard resets paging and sends a POST carrying the keyword, the page and the unit id taken
 * from the current department of the role-selection screen. The response handler appends the
 * users, loads their head-image info into resultMap, and marks rows already present in the shared
 * receiver list. Pull-to-refresh and load-more reuse the same request path, and the needNet and
 * isSearching flags keep a second request from starting while one is pending.
 */
package com.minonix.iportal.msg.groupmsg;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.contact.ContactItem;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CircleImageView;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.xlistview.XListView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMsgOrgUserSearchActivity extends SudyActivity implements XListView.IXListViewListener {

    private XListView listView;
    private GroupMessageSelectReceiverAdapter adapter;
    private List<ContactItem> data = new ArrayList<ContactItem>();
    /**
     * One-based page number sent with each request; it goes back to 1 on a new search or refresh
     * and rises by one after each non-empty page.
     */
    private long page = 1;
    private long pageSize = 10;
    /**
     * Gate for initData: it is cleared before a request is sent and set again in onFailure and
     * onSuccess, so load-more and refresh cannot start a second request while one is outstanding.
     */
    private boolean needNet = true;
    /**
     * Head-image lookup results keyed by user id; entries are merged after each page and read by
     * the adapter when it binds a person row.
     */
    private Map<Long, ShowHeadResult> resultMap = new HashMap<Long, ShowHeadResult>();
    private RequestHandle getOrgUserHandler;
    private ProgressDialog progressDialog;
    private ImageView searchImg;
    private ImageView searchBack;//返回按钮
    private EditText searchEdit;
    private LinearLayout clearsell;//编辑框右边点击后清空显示的图标
    private String searchContent;
    private GifMovieView emptyView;
    /**
     * Blocks fetchData from starting a new search until the response handler resets it.
     */
    private boolean isSearching = false;
    /**
     * 编辑框改变监听事件，改变清空组件状态
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // The clear icon shows only while the box holds at least one character, so it
            // disappears when the text is emptied by hand or by clearListener.
            if (s.toString().length() > 0) {
                clearsell.setVisibility(View.VISIBLE);
            } else {
                clearsell.setVisibility(View.GONE);
            }
        }
    };
    private View.OnClickListener clearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the box also empties the shared list; the adapter holds the same list
            // object, so notifyDataSetChanged shows an empty list at once.
            searchEdit.setText("");
            data.clear();
            adapter.notifyDataSetChanged();
            // emptyView exists only after fetchData has run a search, so before the first search
            // only the text and list are cleared.
            if(emptyView != null)
            {
                cancleDialogProgress();
                emptyView.setMovieResource(R.drawable.no_person);
            }
        }
    };

    private void loadView() {
        setContentView(R.layout.activity_orguser_search);
        SeuUtil.hideActionBar(this);
        listView = (XListView) findViewById(R.id.app_search_listview);
        adapter = new GroupMessageSelectReceiverAdapter(this, data);
        listView.setXListViewListener(this);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setAdapter(adapter);
        searchBack = (ImageView) findViewById(R.id.search_back);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchImg = (ImageView) findViewById(R.id.search_img);
        // The keyboard is hidden only when some view holds focus, because the window token comes
        // from that view.
        searchBack.setOnClickListener(v -> {
            if (getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            finish();
        });
        searchImg.setOnClickListener(searchListener);
        clearsell = (LinearLayout) findViewById(R.id.clear_sc);
        clearsell.setOnClickListener(clearListener);
        clearsell.setVisibility(View.GONE);
        searchEdit.addTextChangedListener(textWatcher);

        // Returning true consumes every editor action, but only the search action starts a query.
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                fetchData();
            }
            return true;
        });

        // Each data item is read at position minus one, so the first data row is the one at list
        // position 1.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(GroupMsgOrgUserSearchActivity.this, ContactUserDetailActivity.class);
            intent.putExtra("fromType", "user");
            intent.putExtra("fromActivity", "SearchContactActivity");
            intent.putExtra("userName", data.get(position - 1).getName());
            intent.putExtra("user", data.get(position - 1).getId());
            startActivity(intent);
        });
    }

    private View.OnClickListener searchListener = v -> {
        fetchData();
    };

    /**
     * A new search always restarts at page 1 with an emptied list, and load-more is switched on
     * until a short page turns it off again.
     */
    private void fetchData() {
        if (isSearching) {
            return;
        }
        searchContent = searchEdit.getText().toString().trim();

        //每次点击搜索按钮时，重置listview，每次都是从第一页开始
        listView.setPullLoadEnable(true);
        page = 1;

        data.clear();
        adapter.notifyDataSetChanged();
        try {
            // An empty or all-blank keyword shows a toast and sends nothing, which leaves
            // isSearching false.
            if (!searchContent.equals("")) {
                // When TargetType is 901, a progress dialog is shown whose cancel aborts the
                // pending request through getOrgUserHandler; both branches install an empty view
                // on the list, using different drawables.
                if (Urls.TargetType == 901) {
                    progressDialog = CommonProgressDialog.createCommonProgressDialog(activity, progressDialog, "正在加载...", getOrgUserHandler);
                    progressDialog.setOnCancelListener(dialog -> {
                        if (getOrgUserHandler != null) {
                            getOrgUserHandler.cancel(true);
                        }
                    });
                    emptyView = SeuUtil.setListEmptyView(this.getApplicationContext(), listView, R.drawable.bg_gif_white);
                } else {
                    emptyView = SeuUtil.setListEmptyView(this.getApplicationContext(), listView, R.drawable.iportal_loading);
                }
                // Set before initData so that a second tap while the request is pending returns
                // early.
                isSearching = true;
                initData();
            } else {
                toast("请输入搜索内容");
            }

        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before the content view is set, which loadView does after
        // super.onCreate.
        super.onCreate(savedInstanceState);
        loadView();
    }

    private void initData() {
        // Does nothing while a request is pending; the response handler turns needNet back on.
        if (needNet) {
            needNet = false;
            searchOrgUserFromNet();
        }
    }

    /**
     * 从网上下载数据
     */
    private void searchOrgUserFromNet() {
        // A department id of -1 means no department is selected, so the current user's id is sent
        // instead, together with type 0; any other id is sent as ouId with type 1.
        long deptId = GroupMsgSelectRolesActivity.currentDept.getId();
        String ouId = "";
        if (deptId == -1L) {
            ouId = SeuMobileUtil.getCurrentUserId() + "";
        } else {
            ouId = deptId + "";
        }

        RequestParams params = new RequestParams();
        String URL = Urls.QueryOrgUser_URL;

        params.put("pageSize", String.valueOf(pageSize));
        params.put("page", String.valueOf(page));

        params.put("type", deptId == -1L ? 0 : 1);
        params.put("ouId", ouId + "");
        params.put("keyWord", searchContent);
        params.setNeedLogin(true);

        this.getOrgUserHandler = SeuHttpClient.getClient().post(URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Both flags are reset first so the user can search or page again after a failure.
                isSearching = false;
                needNet = true;
                cancleDialogProgress();
                listView.stopLoadMore();
                listView.stopRefresh();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                if (jsonObject != null) {
                    try {
                        // The flags are reset before the result code is checked, so a non-success
                        // result also allows the next request.
                        isSearching = false;
                        needNet = true;
                        if (jsonObject.getString("result").equals("1")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // Rows are collected in a HashSet, so their order in the list may
                            // differ from the order in the response.
                            Set<ContactItem> users = new HashSet<ContactItem>();
                            if (jsonArray.length() > 0) {
                                // The page counter advances only when the server returned rows, so
                                // an empty page is asked for again on the next load-more.
                                page++;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject userObject = jsonArray.getJSONObject(i);
                                    long id = Long.parseLong(String.valueOf(userObject.get("userId")));
                                    String userName = userObject.getString("userName");
                                    String headUrl = userObject.getString("headUrl");
                                    User user = new User();
                                    user.setId(id);
                                    user.setUserName(userName);
                                    user.setIconUrl(headUrl);
                                    long deptId = Long.parseLong(userObject.get("orgId").toString());
                                    user.setOrgId(deptId);
                                    users.add(new ContactItem(user));
                                }
                            }

                            data.addAll(users);
                            // A page shorter than pageSize ends paging; with pageSize 10, a page
                            // of 7 users turns load-more off, while a page of exactly 10 leaves it
                            // on.
                            if (users.size() < pageSize) {
                                listView.setPullLoadEnable(false);
                            } else {
                                listView.setPullLoadEnable(true);
                            }

                            // Head-image info is queried for every row accumulated so far, not
                            // only the new page, and merged into resultMap.
                            String[] ids = new String[data.size()];
                            for (int i = 0; i < data.size(); i++) {
                                ids[i] = data.get(i).getId() + "";
                            }
                            Map<Long, ShowHeadResult> result = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids);
                            resultMap.putAll(result);
                            if (data.size() > 0) {
                                //标记界面上已选者
                                if (null != GroupMsgSelectReceiverActivity.dataOption &&
                                        null != data &&
                                        GroupMsgSelectReceiverActivity.dataOption.size() > 0 &&
                                        data.size() > 0) {
                                    for (ContactItem _data : data) {
                                        for (ContactItem _dataOptions : GroupMsgSelectReceiverActivity.dataOption) {

                                            // A row counts as already added when the receiver list
                                            // holds an entry with the same id and the same kind,
                                            // both persons or both departments; a person and a
                                            // department that share an id do not match.
                                            if ((_dataOptions.getId() == _data.getId()) && !(_dataOptions.isDept()) && !(_data.isDept())) {
                                                _data.setAdd(true);
                                            } else if ((_dataOptions.getId() == _data.getId()) && (_dataOptions.isDept()) && (_data.isDept())) {
                                                _data.setAdd(true);
                                            }
                                        }
                                    }
                                }
                                if (null != data &&
                                        data.size() > 0) {//有些人的父部门可能已经加入角色了，所以这些人在显示时就应该已经是不可选状态了
                                    // Example: a person whose parent department id is 42 is marked
                                    // added when the receiver list holds department 42.
                                    for (ContactItem al : data) {
                                        if (!al.isDept()) {
                                            long parentDeptId = al.getParentDeptId();
                                            if (contain(parentDeptId, GroupMsgSelectReceiverActivity.dataOption)) {
                                                al.setAdd(true);
                                            }
                                        }
                                    }
                                }
                                cancleDialogProgress();
                                adapter.notifyDataSetChanged();
                            } else {
                                cancleDialogProgress();
                                // An empty result swaps the empty view to the no-person image;
                                // emptyView is only set once fetchData has run.
                                if (emptyView != null) {
                                    emptyView.setMovieResource(R.drawable.no_person);
                                }
                            }
                            listView.stopLoadMore();
                            listView.stopRefresh();

                        } else {
                            // A result other than "1" is logged; the list stays empty and the
                            // loading indicators are stopped.
                            cancleDialogProgress();
                            listView.stopLoadMore();
                            listView.stopRefresh();
                            SeuLogUtil.error(TAG, jsonObject.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, jsonObject);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaches the watcher registered in loadView before the activity is torn down.
        searchEdit.removeTextChangedListener(textWatcher);
        super.onDestroy();
    }

    /**
     * Load-more sends the current page, which the previous success has already advanced.
     */
    private void loadMore() {
        initData();
    }

    @Override
    public void onRefresh() {
        // Refresh restarts at page 1 with the current searchContent and an emptied list, but it
        // does not set isSearching.
        page = 1;
        data.clear();
        adapter.notifyDataSetChanged();
        loadMore();
    }

    @Override
    public void onLoadMore() {
        loadMore();
    }

    /**
     * Renders the result rows from the activity's own data list, the same object passed in, so
     * changes made by the activity show after notifyDataSetChanged.
     */
    private class GroupMessageSelectReceiverAdapter extends BaseAdapter {

        private List<ContactItem> data;
        private LayoutInflater inflater;
        private Context ctx;

        public GroupMessageSelectReceiverAdapter(Context ctx, List<ContactItem> data) {
            this.ctx = ctx;
            this.data = data;
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids are not stable across list changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ContactItem contactItem = (ContactItem) getItem(position);
            ViewHolder holder = null;
            // Inflated rows keep their child views in a ViewHolder tag, so recycled rows skip the
            // findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_group_message_receiver, null);

                holder = new ViewHolder();
                holder.contactName = (TextView) convertView.findViewById(R.id.contacter_name);
                holder.addView = (TextView) convertView.findViewById(R.id.group_msg_add_view);
                holder.addedView = (TextView) convertView.findViewById(R.id.group_msg_added_view);
                holder.headImg = (CircleImageView) convertView.findViewById(R.id.contacter_img);
                holder.contactAddArrow = (ImageView) convertView.findViewById(R.id.contacter_add_arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.contactAddArrow.setVisibility(View.GONE);
            // Exactly one of the add and added labels is visible, chosen from the item's add flag.
            if (!contactItem.isAdd()) {
                holder.addView.setVisibility(View.VISIBLE);
                holder.addedView.setVisibility(View.GONE);
            } else {
                holder.addedView.setVisibility(View.VISIBLE);
                holder.addView.setVisibility(View.GONE);
            }

            // The listener is set again on every bind because a recycled row may show a different
            // item. A tap on an item that is not yet added marks it, appends it to the shared
            // receiver list when that list exists, and redraws so the label changes to added.
            holder.addView.setOnClickListener(v -> {
                if (!contactItem.isAdd()) {
                    contactItem.setAdd(true);
                    if (null != GroupMsgSelectReceiverActivity.dataOption) {//向接收者列表增加人
                        GroupMsgSelectReceiverActivity.dataOption.add(data.get(position));
                    }
                    adapter.notifyDataSetChanged();
                }
            });

            holder.contactName.setText(contactItem.getName());

            // Person rows draw their head from resultMap, which may lack an entry for the id;
            // department rows always use the group icon.
            if (!contactItem.isDept()) {
                ShowHeadUtil.getInstance(ctx).showListHead(resultMap.get(contactItem.getId()), holder.headImg, contactItem.getId());
            } else {
                holder.headImg.setImageResource(R.drawable.group_round);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView contactName;
            TextView addView;
            TextView addedView;
            CircleImageView headImg;
            ImageView contactAddArrow;
        }

    }

    /**
     * Scans the receiver list and returns true at the first department entry whose id equals
     * deptId; an empty list gives false.
     */
    private boolean contain(long deptId, List<ContactItem> dataOption) {
        boolean isEquals = false;
        for (ContactItem al : dataOption) {
            if (isEquals) {
                break;
            }
            if (al.isDept() && deptId == al.getId()) {
                isEquals = true;
            }
        }
        return isEquals;
    }

    /**
     * Dismisses the dialog only if one was created and is showing, so it can be called on paths
     * where no dialog was made.
     */
    private void cancleDialogProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

}
