/*
 * Feeds a RecyclerView of news entries and picks one of five row layouts for each: text only, one
 * image, up to three images, an image carousel built from a JSON string, or an inline video
 * player. getItemViewType maps an entry to a type, onCreateViewHolder inflates the matching
 * holder, and onBindViewHolder passes the entry to the fill method for that holder. Video rows
 * share adapter-level playback state (current players, play and fullscreen flags, one
 * OrientationUtils), which the player callbacks update when a video is prepared, enters or leaves
 * fullscreen, or completes. The host should call onDestroy to release the playing player and the
 * orientation listener.
 */
package com.minonix.iportal.news.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.NewsViewPager;
import com.minonix.iportal.view.NormalCoverVideoPlayer;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndexNewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder;
     * Type_AllIcon is used for every entry that is not an Article.
     */
    private static final int Type_HasICON = 0;
    private static final int Type_NoICON = 1;
    private static final int Type_AllIcon = 2;
    private static final int Type_MoreIcon = 3;
    private static final int Type_Video = 4;//视频
    /**
     * Mixed list held by reference: Article entries become text, image or video rows, and any
     * other object is a carousel whose toString() must give a JSON array of article objects.
     */
    private List<Object> data;//数据
    private LayoutInflater inflater;
    private Context ctx;
    /**
     * Used only to stamp the carousel articles parsed in setAllIconData; these values are not read
     * from the JSON.
     */
    private long siteId = 0;
    private long columnId = 0;
    /**
     * Must be set before any row is clicked, because every bound row's click handler calls it
     * directly.
     */
    public OnItemClickListener onItemClickListener;

    //视频相关
    private NormalCoverVideoPlayer curPlayer;// 当前播放的全屏播放器
    /**
     * The player of the row whose video was prepared last; cleared when that video completes.
     */
    private NormalCoverVideoPlayer itemPlayer;// 当前列表项中的播放器
    /**
     * True from a row's onPrepared until onAutoComplete; onDestroy releases curPlayer only while
     * it is true.
     */
    protected boolean isPlay;
    /**
     * Set by the enter and quit fullscreen callbacks.
     */
    protected boolean isFull;
    /**
     * At most one instance at a time: it is rebuilt on each prepare and released on completion or
     * in onDestroy.
     */
    protected OrientationUtils orientationUtils;


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * ctx must be an Activity, because initOrientationUtils casts it to one when a video is
     * prepared.
     */
    public IndexNewsAdapter(Context ctx, List<Object> data, long siteId, long columnId) {
        this.ctx = ctx;
        inflater = LayoutInflater.from(ctx);
        this.data = data;
        this.siteId = siteId;
        this.columnId = columnId;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Stays null only for a viewType outside 0 to 4, which getItemViewType in this class never
        // returns.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case Type_HasICON:
                // When Urls.TargetType is 901, the one-image and multi-image rows use alternate
                // layouts; the bind methods fill the content and visit count views under the same
                // condition.
                return new NewsHasIconHolder(inflater.inflate(Urls.TargetType == 901 ? R.layout.item_news_one_photo_suda : R.layout.item_news_one_photo, viewGroup, false));
            case Type_NoICON:
                return new NewsNoIconHolder(inflater.inflate(R.layout.item_news_nophoto, viewGroup, false));
            case Type_AllIcon:
                return new NewsAllIconHolder(inflater.inflate(R.layout.fragment_imageindicator, viewGroup, false));
            case Type_MoreIcon:
                return new NewsMoreIconHolder(inflater.inflate(Urls.TargetType == 901 ? R.layout.item_news_more_photo_suda : R.layout.item_news_more_photo, viewGroup, false));
            case Type_Video:
                return new NewsVideoHolder(inflater.inflate(R.layout.item_news_video, viewGroup, false));
            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // The handler keeps the position passed to this bind, so it reports the row's index at
        // bind time.
        viewHolder.itemView.setOnClickListener(view -> onItemClickListener.onItemClickListener(position));
        if (viewHolder instanceof NewsHasIconHolder) {
            setHasIconData(viewHolder, (Article) data.get(position));
        } else if (viewHolder instanceof NewsMoreIconHolder) {
            setMoreIconData(viewHolder, (Article) data.get(position));
        } else if (viewHolder instanceof NewsNoIconHolder) {
            setNoIconData(viewHolder, (Article) data.get(position));
        } else if (viewHolder instanceof NewsAllIconHolder) {
            // Carousel entries: the object's string form is parsed on every bind into a new, empty
            // list that setAllIconData fills.
            String response = data.get(position).toString();
            List<Article> list = new ArrayList<Article>();
            setAllIconData(viewHolder, list, response);
        } else if (viewHolder instanceof NewsVideoHolder) {
            setVideoData(viewHolder,(Article) data.get(position),position);
        }
    }

    /**
     * 设置视频数据
     * @param viewHolder
     * @param article
     * @param position
     */
    private void setVideoData(RecyclerView.ViewHolder viewHolder,Article article, int position) {
        // Shows the title and the source and date line, then sets up the inline player and the
        // callbacks that track the shared playback state.
        NewsVideoHolder holder = (NewsVideoHolder) viewHolder;
        // Titles go through SeuMobileUtil.handleTitle with 20 here and in the image rows, and with
        // 30 in text-only rows.
        holder.mNewsVideoTitleTv.setText(SeuMobileUtil.handleTitle(20, article.getTitle()));
        // 视频来自谁的格式
        SimpleDateFormat format;
        Date dateReal;
        String date = "";
        String dateFormat = article.getDateFormat();
        //检查date格式，如果为空则赋默认值
        if (dateFormat == null || dateFormat.length() == 0) {
            dateFormat = "yyyy-MM-dd";
        }
        if (!dateFormat.equals("none")) {
            // The pattern comes from the article data; SimpleDateFormat throws
            // IllegalArgumentException for a pattern it cannot parse, and it formats in the
            // default time zone.
            format = new SimpleDateFormat(dateFormat);
            dateReal = new Date();
            // publishTimestamp is read as milliseconds since the epoch.
            dateReal.setTime(article.getPublishTimestamp());
            if (article.getFrom() != null && !article.getFrom().equals("")) {
                date = "来自  " + article.getFrom() + "  " + format.format(dateReal);
            } else {
                date = format.format(dateReal);
            }
        } else {
            if (article.getFrom() != null && !article.getFrom().equals("")) {
                date = "来自  " + article.getFrom() + "  ";
            }
        }
        holder.mNewsVideoFromTimeTv.setText(date);

        // 设置播放控件
        GSYVideoOptionBuilder gsyVideoOption = new GSYVideoOptionBuilder();
        // Each row's player is tagged with its adapter position and a tag shared by all rows. It
        // plays from the thumbnail, caches while playing, and its fullscreen is driven through
        // resolveFullBtn.
        gsyVideoOption
                .setIsTouchWiget(false)
                .setUrl(article.getVideoPath())
                .setVideoTitle(article.getTitle())
                .setCacheWithPlay(true)
                .setRotateViewAuto(true)
                .setLockLand(false)
                .setThumbPlay(true)
                .setPlayTag("Sudy")
                .setShowFullAnimation(false)
                .setAutoFullWithSize(false)
                .setNeedLockFull(true)
                .setPlayPosition(position)
                .build(holder.mNewsVideoPlayer);

        // Inline rows hide the title and back button; the title is shown again in fullscreen by
        // onEnterFullscreen.
        holder.mNewsVideoPlayer.getTitleTextView().setVisibility(View.GONE);
        holder.mNewsVideoPlayer.getBackButton().setVisibility(View.GONE);
        //全屏按钮和事件
        holder.mNewsVideoPlayer.getFullscreenButton().setOnClickListener(view -> resolveFullBtn(((NewsVideoHolder) viewHolder).mNewsVideoPlayer));
        //设置回调
        holder.mNewsVideoPlayer.setVideoAllCallBack(new GSYSampleCallBack() {
            @Override
            public void onPrepared(String url, Object... objects) {
                super.onPrepared(url, objects);
                // Read once and passed to initOrientationUtils so that the new OrientationUtils
                // starts in the matching landscape state.
                boolean isCurrentIsFullscreen = (((NewsVideoHolder) viewHolder).mNewsVideoPlayer).getCurrentPlayer().isIfCurrentIsFullscreen();
                //非全屏开始播放静音
                if (! (((NewsVideoHolder) viewHolder).mNewsVideoPlayer).getCurrentPlayer().isIfCurrentIsFullscreen())
                    GSYVideoManager.instance().setNeedMute(true);
                //标记一下是否全屏，配合释放工作。
                if ( (((NewsVideoHolder) viewHolder).mNewsVideoPlayer).getCurrentPlayer().isIfCurrentIsFullscreen()) {
                    // When the video is prepared already in fullscreen, this player becomes the
                    // manager's last listener, which ties it to the later release.
                    GSYVideoManager.instance().setLastListener( (((NewsVideoHolder) viewHolder).mNewsVideoPlayer));
                }
                //记录当前播放的player
                curPlayer = (NormalCoverVideoPlayer) objects[1];
                itemPlayer =  (((NewsVideoHolder) viewHolder).mNewsVideoPlayer);
                isPlay = true;

                // getListNeedAutoLand returns true in this class, so these branches run unless a
                // subclass overrides it.
                if (getListNeedAutoLand()) {
                    // The order matters: onPrepared returns early when orientationUtils is null,
                    // so it has to be created first.
                    initOrientationUtils( (((NewsVideoHolder) viewHolder).mNewsVideoPlayer), isCurrentIsFullscreen);
                    IndexNewsAdapter.this.onPrepared();
                }
            }

            @Override
            public void onQuitFullscreen(String url, Object... objects) {
                super.onQuitFullscreen(url, objects);
                isFull = false;
                // Mutes again before returning to portrait, matching the inline muted rule.
                GSYVideoManager.instance().setNeedMute(true);
                if (getListNeedAutoLand()) {
                    IndexNewsAdapter.this.onQuitFullscreen();
                }
            }

            @Override
            public void onEnterFullscreen(String url, Object... objects) {
                super.onEnterFullscreen(url, objects);
                GSYVideoManager.instance().setNeedMute(false);
                isFull = true;
                // 横屏的标题显示
                (((NewsVideoHolder) viewHolder).mNewsVideoPlayer).getCurrentPlayer().getTitleTextView().setText((String) objects[0]);
            }

            @Override
            public void onAutoComplete(String url, Object... objects) {
                super.onAutoComplete(url, objects);
                // Clears all shared playback state, then releases the orientation listener through
                // onAutoComplete.
                curPlayer = null;
                itemPlayer = null;
                isPlay = false;
                isFull = false;
                if (getListNeedAutoLand()) {
                    IndexNewsAdapter.this.onAutoComplete();
                }
            }
        });
    }

    /**
     * Releases any earlier listener so that two OrientationUtils never react at once. The new one
     * starts disabled, with landscape set to 1 when already fullscreen and 0 otherwise, and
     * onPrepared enables it afterwards.
     */
    private void initOrientationUtils(StandardGSYVideoPlayer videoPlayer, boolean isCurrentIsFullscreen) {
        Activity activity = ((Activity) ctx);
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }
        orientationUtils = new OrientationUtils(activity, videoPlayer);
        orientationUtils.setEnable(false);
        orientationUtils.setIsLand(isCurrentIsFullscreen ? 1 : 0);
    }

    //退出全屏，注意返回按钮
    private void onQuitFullscreen() {
        // Null when no video has been prepared yet or after completion or onDestroy.
        if (orientationUtils != null) {
            orientationUtils.backToProtVideo();
        }
    }

    /**
     * Public so the host can end orientation tracking itself; it disables, releases and drops the
     * instance, then clears isPlay.
     */
    public void onAutoComplete() {
        if (orientationUtils != null) {
            orientationUtils.setEnable(false);
            orientationUtils.releaseListener();
            orientationUtils = null;
        }
        isPlay = false;
    }

    /**
     * 全屏按钮，即时全屏
     */
    private void resolveFullBtn(final StandardGSYVideoPlayer standardGSYVideoPlayer) {
        // Runs the click-driven orientation change first, then opens the player in window
        // fullscreen.
        if (getListNeedAutoLand() && orientationUtils != null) {
            resolveFull();
        }
        standardGSYVideoPlayer.startWindowFullscreen(ctx, true, true);
    }

    //全屏幕按键处理
    private void resolveFull() {
        // Repeats the guard so that the method does nothing when called on its own before any
        // video is prepared.
        if (getListNeedAutoLand() && orientationUtils != null) {
            orientationUtils.resolveByClick();
        }
    }
    /**
     * Switch for the orientation handling in the video callbacks; a subclass can return false to
     * turn it off.
     */
    public boolean getListNeedAutoLand() {
        return true;
    }

    /**
     * Turns on sensor-driven rotation only after a player has been prepared and
     * initOrientationUtils has run.
     */
    public void onPrepared() {
        if (orientationUtils == null) {
            return;
        }
        orientationUtils.setEnable(true);
    }

    /**
     * Meant to be called by the host when the list goes away; it releases only a player that is
     * still marked as playing.
     */
    public void onDestroy() {
        if (isPlay && curPlayer != null) {
            curPlayer.getCurrentPlayer().release();
        }
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
            orientationUtils = null;
        }
    }

    /**
     * Each array element needs the keys id, articleUrl, commentCount, from, iconUrls, title,
     * isSpecialTopic, publishTimestamp and rowId, with numeric values given as strings.
     * commentState and isNeedConfirm default to 0, and dateFormat defaults to yyyy-MM-dd HH:mm. A
     * failure stops parsing, but the articles already added are kept.
     */
    private void setAllIconData(RecyclerView.ViewHolder viewHolder, List<Article> list, String response) {
        NewsAllIconHolder holder = (NewsAllIconHolder) viewHolder;

        try {
            JSONArray allInfo = new JSONArray(response);
            for (int a = 0; a < allInfo.length(); a++) {
                Article article = new Article();
                JSONObject articleJson = allInfo.getJSONObject(a);
                article.setId(Long.parseLong(articleJson.getString("id")));
                article.setArticleUrl(articleJson.getString("articleUrl"));
                article.setCommentCount(Integer.parseInt(articleJson.getString("commentCount")));
                article.setFrom(articleJson.getString("from"));
                article.setIconUrls(articleJson.getString("iconUrls"));
                article.setTitle(articleJson.getString("title").trim());
                // The special topic flag is true only for the string "1".
                article.setSpecialTopic(articleJson.getString("isSpecialTopic") != null && articleJson.getString("isSpecialTopic").equals("1"));
                article.setPublishTimestamp(Long.parseLong(articleJson.getString("publishTimestamp")));
                article.setColumnId(columnId);
                article.setSiteId(siteId);
                article.setRowId(Long.parseLong(articleJson.getString("rowId")));
                article.setCommentState(articleJson.has("commentState") ? articleJson.getInt("commentState") : 0);
                article.setCommentNeedConfirm(articleJson.has("isNeedConfirm") ? articleJson.getInt("isNeedConfirm") : 0);
                if (articleJson.has("dateFormat")) {
                    article.setDateFormat(articleJson.getString("dateFormat"));
                } else {
                    article.setDateFormat("yyyy-MM-dd HH:mm");
                }
                String iconUrls = article.getIconUrls();

                // iconUrls is itself a JSON array string; for example, ["a.jpg","b.jpg"] adds two
                // entries to the article's icon list.
                JSONArray urlsArray = new JSONArray(iconUrls);
                for (int urlIndex = 0; urlIndex < urlsArray.length(); urlIndex++) {
                    article.getIconUrlList().add(urlsArray.get(urlIndex).toString());

                }
                list.add(article);
            }

        } catch (Exception e) {
            // Errors are logged and the carousel is still built from whatever parsed, possibly an
            // empty list.
            e.printStackTrace();
            SeuLogUtil.error(e);
        }

        // Every touch event returns false, so the pager still handles the gesture itself.
        holder.mPager.setOnTouchListener((view, motionEvent) -> {
            PointF downP = new PointF();
            PointF curP = new PointF();
            int action = motionEvent.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // 当触摸时回调此方法
                ViewGroup parentView = (ViewGroup) view;
                // view is the pager; requestDisallowInterceptTouchEvent(true) passes up through
                // its ancestors so the vertical list does not take horizontal drags away from it.
                parentView.requestDisallowInterceptTouchEvent(true);

                if (downP.x == curP.x && downP.y == curP.y) {
                    return false;
                }

                break;
            }
            return false;
        });
        // A new adapter is made on each bind, and the indicator is reset to page 0.
        holder.imageAdapter = new ImageIndicatorAdapter(ctx, list);
        holder.mPager.setAdapter(holder.imageAdapter);
        holder.mIndicator.setViewPager(holder.mPager, 0);
    }

    private void setNoIconData(RecyclerView.ViewHolder viewHolder, Article article) {
        NewsNoIconHolder holder = (NewsNoIconHolder) viewHolder;
        // Text-only rows allow a longer title limit of 30.
        holder.textView.setText(SeuMobileUtil.handleTitle(30, article.getTitle()));
        SimpleDateFormat format;
        Date dateReal;
        String date = "";
        String dateFormat = article.getDateFormat();
        //检查date格式，如果为空则赋默认值
        if(dateFormat==null||dateFormat.length()==0){
            dateFormat = "yyyy-MM-dd";
        }
        if(!dateFormat.equals("none")){
            format = new SimpleDateFormat(dateFormat);
            dateReal = new Date();
            dateReal.setTime(article.getPublishTimestamp());
            if (article.getFrom() != null && !article.getFrom().equals("")) {
                date = "来自  " + article.getFrom() + "  " + format.format(dateReal);
            } else {
                date = format.format(dateReal);
            }
        }else{
            if (article.getFrom() != null && !article.getFrom().equals("")) {
                date = "来自  " + article.getFrom() + "  ";
            }
        }

        holder.fromTextView.setText(date);
        // The comment count is filled in but kept hidden in every row type.
        holder.commentTextView.setText(article.getCommentCount() + "");
        holder.commentTextView.setVisibility(View.GONE);
        // The content view is shown only for non-empty content, and the visit count gets the
        // suffix "人浏览". getContent must not be null when this branch runs.
        if (Urls.TargetType == 901) {
            if (article.getContent().length() > 0) {
                holder.contentTv.setVisibility(View.VISIBLE);
                holder.contentTv.setText(article.getContent());
            } else {
                holder.contentTv.setVisibility(View.GONE);
                holder.contentTv.setText(article.getContent());
            }
            holder.visitCountTv.setText(article.getVisitCount() + "人浏览");
        }
    }

    private void setMoreIconData(RecyclerView.ViewHolder viewHolder, Article article) {
        NewsMoreIconHolder holder = (NewsMoreIconHolder) viewHolder;
        holder.textView.setText(SeuMobileUtil.handleTitle(20, article.getTitle()));
        SimpleDateFormat format;
        Date dateReal;
        String date = "";
        String dateFormat = article.getDateFormat();
        //检查date格式，如果为空则赋默认值
        if(dateFormat==null||dateFormat.length()==0){
            dateFormat = "yyyy-MM-dd";
        }
        if(!dateFormat.equals("none")){
            format = new SimpleDateFormat(dateFormat);
            dateReal = new Date();
            dateReal.setTime(article.getPublishTimestamp());
            if (article.getFrom() != null && !article.getFrom().equals("")) {
                date = "来自  " + article.getFrom() + "  " + format.format(dateReal);
            } else {
                date = format.format(dateReal);
            }
        }else{
            if (article.getFrom() != null && !article.getFrom().equals("")) {
                date = "来自  " + article.getFrom() + "  ";
            }
        }

        holder.fromTextView.setText(date);
        holder.commentTextView.setText(article.getCommentCount() + "");
        holder.commentTextView.setVisibility(View.GONE);
        // For example, a list of two URLs fills the first and second views and does not touch the
        // third.
        if (article.getIconUrlList().size() > 0) {
            String iconUrl = article.getIconUrlList().get(0);
            if (iconUrl == null || iconUrl.length() == 0) {
                Glide.with(ctx).load(iconUrl).placeholder(R.drawable.imgload_news).into(holder.iconView);
            } else if (iconUrl.startsWith("http://") || iconUrl.startsWith("https://")) {
                Glide.with(ctx).load(iconUrl).placeholder(R.drawable.imgload_news).into(holder.iconView);
            }
        }
        if (article.getIconUrlList().size() > 1) {
            String iconUrl = article.getIconUrlList().get(1);
            if (iconUrl == null || iconUrl.length() == 0) {
                Glide.with(ctx).load("").placeholder(R.drawable.imgload_news).into(holder.sedIconView);
            } else if (iconUrl.startsWith("http://") || iconUrl.startsWith("https://")) {
                Glide.with(ctx).load(iconUrl).placeholder(R.drawable.imgload_news).into(holder.sedIconView);
            }
        }
        if (article.getIconUrlList().size() > 2) {
            String iconUrl = article.getIconUrlList().get(2);
            if (iconUrl == null || iconUrl.length() == 0) {
                Glide.with(ctx).load("").placeholder(R.drawable.imgload_news).into(holder.thdIconView);
            } else if (iconUrl.startsWith("http://") || iconUrl.startsWith("https://")) {
                Glide.with(ctx).load(iconUrl).placeholder(R.drawable.imgload_news).into(holder.thdIconView);
            }
        }
        if (Urls.TargetType == 901) {
            if (article.getContent().length() > 0) {
                holder.contentTv.setVisibility(View.VISIBLE);
                holder.contentTv.setText(article.getContent());
            } else {
                holder.contentTv.setVisibility(View.GONE);
                holder.contentTv.setText(article.getContent());
            }
            holder.visitCountTv.setText(article.getVisitCount() + "人浏览");
        }
    }

    /**
     * Reads icon index 0 without a size check, so an Article of type "2" must have at least one
     * icon URL.
     */
    private void setHasIconData(RecyclerView.ViewHolder viewHolder, Article article) {
        NewsHasIconHolder holder = (NewsHasIconHolder) viewHolder;
        holder.textView.setText(SeuMobileUtil.handleTitle(20, article.getTitle()));
        SimpleDateFormat format;
        Date dateReal;
        String date = "";
        String dateFormat = article.getDateFormat();
        //检查date格式，如果为空则赋默认值
        if(dateFormat==null||dateFormat.length()==0){
            dateFormat = "yyyy-MM-dd";
        }
        if(!dateFormat.equals("none")){
            format = new SimpleDateFormat(dateFormat);
            dateReal = new Date();
            dateReal.setTime(article.getPublishTimestamp());
            if (article.getFrom() != null && !article.getFrom().equals("")) {
                date = "来自  " + article.getFrom() + "  " + format.format(dateReal);
            } else {
                date = format.format(dateReal);
            }
        }else{
            if (article.getFrom() != null && !article.getFrom().equals("")) {
                date = "来自  " + article.getFrom() + "  ";
            }
        }

        holder.fromTextView.setText(date);
        holder.commentTextView.setText(article.getCommentCount() + "");
        holder.commentTextView.setVisibility(View.GONE);
        String iconUrl = article.getIconUrlList().get(0);
        if (iconUrl == null || iconUrl.length() == 0) {
            Glide.with(ctx).load("iconUrl").placeholder(R.drawable.imgload_news).into(holder.iconView);
        } else if (iconUrl.startsWith("http://") || iconUrl.startsWith("https://")) {
            Glide.with(ctx).load(iconUrl).placeholder(R.drawable.imgload_news).into(holder.iconView);
        }

        if (Urls.TargetType == 901) {
            if (article.getContent().length() > 0) {
                holder.contentTv.setVisibility(View.VISIBLE);
                holder.contentTv.setText(article.getContent());
            } else {
                holder.contentTv.setVisibility(View.GONE);
                holder.contentTv.setText(article.getContent());
            }
            holder.visitCountTv.setText(article.getVisitCount() + "人浏览");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Articles map by their type field; every other object is shown as a carousel.
        if (data.get(position) instanceof Article) {
            return getIconType((Article) data.get(position));
        } else {
            return Type_AllIcon;
        }
    }

    @Override
    public long getItemId(int position) {
        // Carousel entries all share id 0.
        if (data.get(position) instanceof Article) {
            return ((Article) data.get(position)).getId();
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty adapter.
        return data == null ? 0 : data.size();
    }

    /**
     * The type strings map as follows: "1" is text only, "2" one image, "3" multiple images, "4"
     * video, and any other value, such as "5", falls back to text only. getType must not be null.
     */
    private int getIconType(Article article) {
        if (article.getType().equals("1")) {
            return Type_NoICON;
        } else if (article.getType().equals("2")) {
            return Type_HasICON;
        } else if (article.getType().equals("3")) {
            return Type_MoreIcon;
        } else if (article.getType().equals("4")) {
            return Type_Video;
        }
        return Type_NoICON;
    }

    /**
     * Receives the bound adapter position of the clicked row.
     */
    public interface OnItemClickListener {
        void onItemClickListener(int position);
    }

    /**
     * Views are looked up once per inflation. content and visit_count_tv can be absent from a
     * layout, and they are only used when Urls.TargetType is 901.
     */
    class NewsHasIconHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView iconView;//文章图标
        TextView fromTextView;//文章来源
        TextView commentTextView;//文章评论数
        TextView contentTv;
        TextView visitCountTv;

        public NewsHasIconHolder(View base) {
            super(base);
            contentTv = base.findViewById(R.id.content);
            visitCountTv = base.findViewById(R.id.visit_count_tv);
            textView = base.findViewById(R.id.title_news);
            iconView = base.findViewById(R.id.news_icon_news);
            fromTextView = base.findViewById(R.id.from_news);
            commentTextView = base.findViewById(R.id.commentcount_news);
        }


    }

    /**
     * imageAdapter is replaced on every bind of the carousel row.
     */
    class NewsAllIconHolder extends RecyclerView.ViewHolder {
        NewsViewPager mPager;
        CirclePageIndicator mIndicator;
        ImageIndicatorAdapter imageAdapter;

        public NewsAllIconHolder(View base) {
            super(base);
            mPager = base.findViewById(R.id.imageview_pager_news);
            mIndicator = base.findViewById(R.id.imageview_indicator_news);
        }
    }

    /**
     * Holder for the text-only layout, which has its own view ids.
     */
    class NewsNoIconHolder extends RecyclerView.ViewHolder {
        TextView textView;
        TextView fromTextView;
        TextView commentTextView;
        TextView contentTv;
        TextView visitCountTv;

        public NewsNoIconHolder(View base) {
            super(base);
            contentTv = base.findViewById(R.id.content);
            visitCountTv = base.findViewById(R.id.visit_count_tv);
            textView = base.findViewById(R.id.title2_news);
            fromTextView = base.findViewById(R.id.from2_news);
            commentTextView = base.findViewById(R.id.commentcount2_news);
        }

    }

    /**
     * Holds three image slots for the multi-image layout, filled in order from the icon list.
     */
    class NewsMoreIconHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView iconView;
        ImageView sedIconView;
        ImageView thdIconView;
        TextView fromTextView;
        TextView commentTextView;
        TextView contentTv;
        TextView visitCountTv;

        public NewsMoreIconHolder(View base) {
            super(base);
            contentTv = base.findViewById(R.id.content);
            visitCountTv = base.findViewById(R.id.visit_count_tv);
            textView = base.findViewById(R.id.title_news_more_photo);
            iconView = base.findViewById(R.id.news_icon_news_more_photo);
            sedIconView = base.findViewById(R.id.news_icon_news_more_photo1);
            thdIconView = base.findViewById(R.id.news_icon_news_more_photo2);
            fromTextView = base.findViewById(R.id.from_news_more_photo);
            commentTextView = base.findViewById(R.id.commentcount_news_more_photo);
        }
    }

    /**
     * The player view is configured fresh on each bind in setVideoData.
     */
    class NewsVideoHolder extends RecyclerView.ViewHolder {

        private TextView mNewsVideoTitleTv;
        private NormalCoverVideoPlayer mNewsVideoPlayer;
        private TextView mNewsVideoFromTimeTv;

        public NewsVideoHolder(@NonNull View base) {
            super(base);
            mNewsVideoTitleTv = base.findViewById(R.id.video_title);
            mNewsVideoPlayer = base.findViewById(R.id.video_player);
            mNewsVideoFromTimeTv = base.findViewById(R.id.from_content_tv);
        }
    }
}
