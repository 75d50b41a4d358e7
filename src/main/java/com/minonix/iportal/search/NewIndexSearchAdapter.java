/*
 * Displays mixed search results in a RecyclerView, using one of three row layouts chosen by each
 * item's type string: article, contact or app. getItemViewType maps that string to a view type,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it from the
 * NewSearchInfo at that position. Contact photos and app details arrive later over HTTP. Before
 * each fetch, the target view is tagged with the info object, and the result is written back only
 * if the tag still matches, so a recycled row does not show another item's data. Relative image
 * sources in app description HTML are rewritten against the app store base URL before display.
 */
package com.minonix.iportal.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * 新搜索框RecyclerView的适配器，目前处理3种类型文档的显示
 */
public class NewIndexSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Used to inflate rows, load images with Glide and start WebAppActivity. App rows also cast it
     * to Activity in loadAppOtherInfo's onFinish, so it must be an Activity when app results are
     * shown.
     */
    Context mCtx;
    /**
     * Kept by reference, not copied, so the adapter always reads the caller's current list.
     */
    private List<NewSearchInfo> mNewSearchInfos;

    //文章类型
    private final int TYPE_ARTICLE = 0;
    //个人名录
    private final int TYPE_CONTACT = 1;
    //应用
    private final int TYPE_APP = 2;

    /**
     * data may be null; getItemCount then reports zero rows.
     */
    public NewIndexSearchAdapter(Context context, List<NewSearchInfo> data) {
        mCtx = context;
        mNewSearchInfos = data;
    }

    /**
     * viewType comes from getItemViewType. Each known type inflates its own layout with
     * attachToRoot false, because RecyclerView attaches the row itself.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ARTICLE) {
            return new NewSearchArticleHolder(LayoutInflater.from(mCtx).inflate(R.layout.item_new_search_article_layout, parent, false));
        } else if (viewType == TYPE_CONTACT) {
            return new NewSearchContactsHolder(LayoutInflater.from(mCtx).inflate(R.layout.item_new_search_contact_layout, parent, false));
        } else if (viewType == TYPE_APP) {
            return new NewSearchAppHolder(LayoutInflater.from(mCtx).inflate(R.layout.item_new_search_app_layout, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class instead of the view type; the holder was created for this
        // position's type, so the two agree.
        if (holder instanceof NewSearchArticleHolder) {
            NewSearchInfo info = mNewSearchInfos.get(position);
            NewSearchArticleHolder articleHolder = (NewSearchArticleHolder) holder;
            articleHolder.mArticleTitleTv.setText(info.getArticleTitle());
            // Each optional view sets its visibility both ways, because a recycled holder may
            // still be GONE or VISIBLE from an earlier row.
            if (info.getArticleContent().isEmpty()) {
                articleHolder.mArticleContentTv.setVisibility(View.GONE);
            } else {
                articleHolder.mArticleContentTv.setVisibility(View.VISIBLE);
                articleHolder.mArticleContentTv.setText(info.getArticleContent());
            }
            if (info.getArticleSource().isEmpty()) {
                articleHolder.mUnfixedCategoryTv.setVisibility(View.GONE);
            } else {
                articleHolder.mUnfixedCategoryTv.setVisibility(View.VISIBLE);
                articleHolder.mUnfixedCategoryTv.setText(info.getArticleSource());
            }
            if (info.getArticleFirstImgPath().isEmpty()) {
                articleHolder.mArticleIv.setVisibility(View.GONE);
            } else {
                articleHolder.mArticleIv.setVisibility(View.VISIBLE);
                // Glide shows the placeholder until the first image loads, then puts the image in
                // the recycled view.
                Glide.with(mCtx).load(info.getArticleFirstImgPath()).placeholder(R.drawable.imgload_news_big).into(articleHolder.mArticleIv);
            }
            articleHolder.mPublisherTv.setText(info.getArticlePublisherName());
            articleHolder.mPublishTimeTv.setText(info.getArticlePublishDate());

            // The listener captures this row's info, so it is replaced on every bind and a
            // recycled row opens its new article, not the old one.
            articleHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mCtx, WebAppActivity.class);
                    intent.putExtra(WebAppActivity.AppUrl, info.getArticleUrl());
                    intent.putExtra(WebAppActivity.AppName, info.getArticleTitle());
                    // closeBar 0 is passed to WebAppActivity together with the URL and title.
                    intent.putExtra("closeBar", 0);
                    mCtx.startActivity(intent);
                }
            });

        } else if (holder instanceof NewSearchContactsHolder) {
            NewSearchInfo info = mNewSearchInfos.get(position);
            NewSearchContactsHolder contactsHolder = ((NewSearchContactsHolder)holder);
            contactsHolder.mContactNameTv.setText(info.getContactName());
            // Starts an async photo download; the default user icon is shown until it returns.
            loadUserImage(info, contactsHolder.mContactImageIv);
            // Each contact field is prefixed with its Chinese label: sex, department, status,
            // phone and email.
            contactsHolder.mContactSexTv.setText("性别：" + info.getContactSex());
            contactsHolder.mContactDeptTv.setText("部门：" + info.getContactOrgName());
            contactsHolder.mContactStatusTv.setText("状态：" + info.getContactStatus());
            contactsHolder.mContactTelTv.setText("电话：" + info.getContactPhone());
            contactsHolder.mContactEmailTv.setText("邮箱：" + info.getContactEmail());

        } else if (holder instanceof NewSearchAppHolder) {
            NewSearchInfo info = mNewSearchInfos.get(position);
            NewSearchAppHolder appHolder = (NewSearchAppHolder)holder;
            appHolder.mAppNameTv.setText(info.getAppTitle());
            // The item's icon URL is a path appended to the app store base URL.
            Glide.with(mCtx).load(Urls.URL_APP_STORE + info.getAppIconUrl()).placeholder(R.drawable.app_icon_bg).into(appHolder.mAppImageIv);
            // Makes one sentence from the listing time and visit count, e.g. time 2020-01-01 and
            // 35 clicks give "*本应用于2020-01-01上架，截止目前用户访问35次".
            appHolder.mPublishTimeAndClickNumTv.setText("*本应用于" + info.getAppPublishTime() + "上架，截止目前用户访问" + info.getAppClickNum() + "次");
            // Shows the department the info already holds. On first bind this may be empty;
            // loadAppOtherInfo fills it and the description once its request finishes.
            appHolder.mAppResponsibleDeptTv.setText(info.getAppResponsibleDept());
            loadAppOtherInfo(info, appHolder.mAppDescriptionDetailTv, appHolder.mAppResponsibleDeptTv);
            // Reports each link tap in the description as handled, so the view takes no further
            // action for it.
            appHolder.mAppDescriptionDetailTv.setOnClickATagListener((widget, spannedText, href) -> {
                return true;
            });

            // Opens the app's link in WebAppActivity, titled with the app name.
            appHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mCtx, WebAppActivity.class);
                    intent.putExtra(WebAppActivity.AppUrl, info.getAppLink());
                    intent.putExtra(WebAppActivity.AppName, info.getAppTitle());
                    intent.putExtra("closeBar", 0);
                    mCtx.startActivity(intent);
                }
            });
            
        }
    }

    /**
     * Article row: title, optional source, summary and first image, plus publisher and date.
     */
    class NewSearchArticleHolder extends RecyclerView.ViewHolder {
        private TextView mArticleTitleTv;
        private TextView mUnfixedCategoryTv;
        private TextView mArticleContentTv;
        private TextView mPublisherTv;
        private TextView mPublishTimeTv;
        private ImageView mArticleIv;

        public NewSearchArticleHolder(@NonNull View itemView) {
            super(itemView);
            mArticleTitleTv = (TextView) itemView.findViewById(R.id.article_title_tv);
            mUnfixedCategoryTv = (TextView) itemView.findViewById(R.id.unfixed_category_tv);
            mArticleContentTv = (TextView) itemView.findViewById(R.id.article_content_tv);
            mPublisherTv = (TextView) itemView.findViewById(R.id.publisher_tv);
            mPublishTimeTv = (TextView) itemView.findViewById(R.id.publish_time_tv);
            mArticleIv = (ImageView) itemView.findViewById(R.id.article_iv);
        }
    }

    /**
     * Contact row: name, photo, and labelled sex, department, status, phone and email.
     */
    class NewSearchContactsHolder extends RecyclerView.ViewHolder {
        private TextView mContactNameTv;
        private ImageView mContactImageIv;
        private TextView mContactSexTv;
        private TextView mContactDeptTv;
        private TextView mContactStatusTv;
        private TextView mContactTelTv;
        private TextView mContactEmailTv;

        public NewSearchContactsHolder(@NonNull View itemView) {
            super(itemView);
            mContactNameTv = (TextView) itemView.findViewById(R.id.contact_name_tv);
            mContactImageIv = (ImageView) itemView.findViewById(R.id.contact_iv);
            mContactSexTv = (TextView) itemView.findViewById(R.id.sex_tv);
            mContactDeptTv = (TextView) itemView.findViewById(R.id.dept_tv);
            mContactStatusTv = (TextView) itemView.findViewById(R.id.status_tv);
            mContactTelTv = (TextView) itemView.findViewById(R.id.tel_tv);
            mContactEmailTv = (TextView) itemView.findViewById(R.id.email_tv);
        }
    }

    class NewSearchAppHolder extends RecyclerView.ViewHolder {
        private TextView mAppNameTv;
        private ImageView mAppImageIv;
        private TextView mPublishTimeAndClickNumTv;
        private TextView mAppResponsibleDeptTv;
        /**
         * An HtmlTextView, so the fetched description can show formatted HTML and remote images.
         */
        private HtmlTextView mAppDescriptionDetailTv;


        public NewSearchAppHolder(@NonNull View itemView) {
            super(itemView);
            mAppNameTv = (TextView) itemView.findViewById(R.id.app_name_tv);
            mAppImageIv = (ImageView) itemView.findViewById(R.id.app_img_iv);
            mAppResponsibleDeptTv = (TextView) itemView.findViewById(R.id.responsible_dept_tv);
            mAppDescriptionDetailTv = (HtmlTextView) itemView.findViewById(R.id.mobile_description_detail_tv);
            mPublishTimeAndClickNumTv = (TextView) itemView.findViewById(R.id.publish_time_click_num_tv);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return mNewSearchInfos == null ? 0 : mNewSearchInfos.size();
    }

    @Override
    public int getItemViewType(int position) {
        // type must not be null. Any unknown string falls back to the base adapter's default of 0,
        // which equals TYPE_ARTICLE, so that row is bound as an article.
        String type = mNewSearchInfos.get(position).getType();
        if (type.equals("article")) {
            return TYPE_ARTICLE;
        } else if (type.equals("contact")) {
            return TYPE_CONTACT;
        } else if (type.equals("app")) {
            return TYPE_APP;
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Uses the view's own id as the tag key. The tag records which info this view currently
     * displays, and the async callback compares against it.
     */
    private void loadUserImage(NewSearchInfo info, ImageView imageView) {
        imageView.setTag(R.id.contact_iv, info);
        // Clears any photo left from the row's previous item before the download starts.
        imageView.setImageResource(R.drawable.user);
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        // Posts to the head image URL; the async handler saves the response body to a file.
        SeuHttpClient.getClient().post(info.getContactHeadImgUrl(), params, new FileAsyncHttpResponseHandler(mCtx) {

            // On failure, the default user icon set above stays in place.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                // Identity check: if the view was rebound to another contact while downloading,
                // this result is dropped.
                if (imageView.getTag(R.id.contact_iv) != info) {
                    return;
                }
                if (statusCode == 200 && response != null) {
                    // decodeFile returns null if the file is not a decodable image, and the
                    // default icon then stays.
                    Bitmap roundBitmap = BitmapFactory.decodeFile(response.getPath());
                    if (roundBitmap != null) {
                        Glide.with(mCtx).load(roundBitmap).placeholder(R.drawable.user).into(imageView);
                    }
                }
            }
        });
    }

    /**
     * Fetches the department and mobile description for one app, stores them on info, and in
     * onFinish shows them in the two views if those views still belong to that app. Every failure
     * path stores the placeholder 暂无 in both fields.
     */
    private void loadAppOtherInfo(NewSearchInfo info, HtmlTextView htmlTextView, TextView tv) {
        // The tag key is the department view's id; onFinish checks this tag before writing to
        // either view.
        tv.setTag(R.id.responsible_dept_tv, info);
        String loadUrl = Urls.URL_APP_STORE + "/mobile/getPortalAppDetail.do";
        RequestParams param = new RequestParams();
        // Asks for the app's details by its id; platform and _p are fixed values sent on every
        // request.
        param.put("appVersionId", info.getAppId());
        param.put("platform", 0);
        param.put("_p", "YXM9MSZwPTEmbT1OJg__");
        SeuHttpClient.getClient().get(loadUrl, param, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response != null) {
                    Log.e("June", "onSuccess: 应用类别部门与详情：" + response.toString());

                    try {
                        // Only a result of "1" counts as success; any other value stores
                        // placeholders.
                        if (response.getString("result").equals("1")) {
                            JSONObject jsonObject = response.getJSONObject("data");
                            if (jsonObject.has("responsibleDept")) {
                                // Missing or whitespace-only values become 暂无; otherwise the
                                // untrimmed string is stored.
                                info.setAppResponsibleDept(jsonObject.getString("responsibleDept").trim().length() == 0 ? "暂无" : jsonObject.getString("responsibleDept"));
                            } else {
                                info.setAppResponsibleDept("暂无");
                            }

                            if (jsonObject.has("mobileDescriptionDetail")) {
                                String detail = jsonObject.getString("mobileDescriptionDetail");
                                info.setAppMobileDescriptionDetail(detail.trim().length() == 0 ? "暂无" : detail);
                            } else {
                                info.setAppMobileDescriptionDetail("暂无");
                            }


                        } else {
                            info.setAppResponsibleDept("暂无");
                            info.setAppMobileDescriptionDetail("暂无");
                        }
                    } catch (JSONException e) {
                        // A missing result or data key, or a wrong value type, ends up here and
                        // also stores placeholders.
                        e.printStackTrace();
                        info.setAppResponsibleDept("暂无");
                        info.setAppMobileDescriptionDetail("暂无");
                    }
                } else {
                    info.setAppResponsibleDept("暂无");
                    info.setAppMobileDescriptionDetail("暂无");
                }
            }

            // HTTP or parse failure stores placeholders, so onFinish always has text to show.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                info.setAppResponsibleDept("暂无");
                info.setAppMobileDescriptionDetail("暂无");
            }

            // Runs after success or failure, so the views are updated exactly once per request,
            // from whatever info holds by then.
            @Override
            public void onFinish() {
                super.onFinish();
                ((Activity) mCtx).runOnUiThread(() -> {
                    // The row was rebound to another app while the request was running; its own
                    // request will fill it.
                    if (tv.getTag(R.id.responsible_dept_tv) != info) {
                        return;
                    }
                    tv.setText(info.getAppResponsibleDept());
                    // HtmlHttpImageGetter loads the remote images that parseHtmlSrcTag has made
                    // absolute.
                    htmlTextView.setHtml(parseHtmlSrcTag(info.getAppMobileDescriptionDetail()), new HtmlHttpImageGetter(htmlTextView));
                });
            }
        });
    }

    final String parseHtmlSrcTag(String rawHtml) {
        Document doc = Jsoup.parse(rawHtml);
        Elements links = doc.select("img[src]");
        for (Element link : links) {
            String src = link.attr("src");
            if (!src.startsWith("http")) {
                link.attr("src", Urls.URL_APP_STORE + link.attr("src"));
            }
        }
        return doc.toString();
    }


}
