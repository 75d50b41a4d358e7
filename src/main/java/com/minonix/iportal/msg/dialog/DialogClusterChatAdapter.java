/*
 * Renders a chat conversation's messages as ListView rows and handles what the user can do with
 * them: open, copy, forward, resend and delete. getView picks one of three row layouts per message
 * from getItemViewType and fills a GroupViewHolder. For ordinary bubbles it then hands body
 * rendering to showByContentType and tap handling to openChat. Long presses build a popup menu
 * through MsgOnLongClickListener, and the send-failure icon builds one through FailClick; both end
 * in deleteMsgFromLocal, deleteMsgFromNet or sendMsg. The chat list is shared with the caller and
 * is changed here on delete, and changes are reported through notifyDataSetChanged and
 * MsgAdapterEvent posts on the default EventBus.
 */
package com.minonix.iportal.msg.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.mix.ItemDialogMixLayout;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.MsgAdapterEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.mine.UserDetailActivity;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.LinkMovementClickMethod;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.ItemDialogFileLayout;
import com.minonix.iportal.view.ItemDialogLinkLayout;
import com.minonix.iportal.view.ItemDialogNewsLayout;
import com.minonix.iportal.view.ItemDialogPositionLayout;
import com.minonix.iportal.view.ItemDialogSoundLayout;
import com.minonix.iportal.view.ItemDialogVideoLayout;
import com.minonix.iportal.view.MyURLSpan;
import com.minonix.iportal.view.QQTipItem;
import com.minonix.iportal.view.QQTipView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over a caller-owned list of Chat objects. Row recycling relies on each view's tag
 * holding the GroupViewHolder built for that row's view type, so the inflate branch and the tag
 * must stay in step.
 */
public class DialogClusterChatAdapter extends BaseAdapter {
    /**
     * Host activity. It is used for inflating, resources and system services, and for starting
     * detail screens, including startActivityForResult for the picture viewer.
     */
    SudyActivity ctx;
    /**
     * The same list object the caller passed in. deleteMsgFromLocal removes from it, so the caller
     * sees removals too. Rows index straight into it, which is why item ids are positions.
     */
    private List<Chat> chatList;
    private LayoutInflater mInflater;
    /**
     * Avatar lookup keyed by the numeric user id parsed from a speaker address of protocol "u". A
     * missing key hands null to ShowHeadUtil.
     */
    private Map<Long, ShowHeadResult> map;
    /**
     * Container in which the popup menus from long presses and from the failure icon are placed.
     */
    private ViewGroup rootCon;
    private SmileyParser parser;
    /**
     * Image messages handed to the picture viewer. It stays null until setChatPhotos is called.
     */
    private ArrayList<Chat> photos;
    /**
     * Needed before a file message row is clicked, since that click starts the file detail screen
     * through this fragment.
     */
    private SudyFragment fragment;

    /**
     * Stores the list and the avatar map by reference, without copying them. It builds the smiley
     * parser and the inflater once, for all rows.
     */
    public DialogClusterChatAdapter(SudyActivity context, List<Chat> list, Map<Long, ShowHeadResult> maps, ViewGroup root) {
        ctx = context;
        chatList = list;
        map = maps;
        parser = new SmileyParser(ctx);
        mInflater = LayoutInflater.from(ctx);
        rootCon = root;
    }

    /**
     * Must be called before any file message is tapped, because openChat's file branch calls
     * startActivityForResult on this fragment.
     */
    public void setFragment(SudyFragment frag) {
        fragment = frag;
    }

    @Override
    public int getCount() {
        return chatList.size();
    }

    /**
     * Three matches the three values getItemViewType returns (0, 1 and 2). ListView only recycles
     * a convertView into a row of the same type, which is what makes the tag casts in getView
     * valid.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Type 0 is a system message (messageType 0) whose subtype is "im_friendVerify" and whose
     * command is "agree". Type 1 is a borderless card: either a news message (16) with bubble 0,
     * or a mix message (20) whose decoration exists and is not a bubble. Everything else is type
     * 2, the normal bubble with an avatar. Subtype and command are compared with equals, so for
     * messageType 0 both must be non-null; for content type 16 getChatNews must be non-null.
     */
    @Override
    public int getItemViewType(int position) {
        Chat chat = (Chat) getItem(position);
        if (chat.getMessageType() == 0 && chat.getImSysSubtype().equals("im_friendVerify") && chat.getImFriendVerifyCommand().equals("agree")) {
            return 0;
        } else if ((chat.getContentType() == 16 && chat.getChatNews().getBubble() == 0) || (chat.getContentType() == 20 && chat.getChatMix() != null && chat.getChatMix().getDecoration() != null && !chat.getChatMix().getDecoration().isBubble())) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public Object getItem(int position) {
        return chatList.get(position);
    }

    /**
     * The position doubles as the id, so ids shift after a delete and are not stable across data
     * changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The list is kept by reference and passed as the "photos" extra to the picture viewer when an
     * image row is tapped.
     */
    public void setChatPhotos(ArrayList<Chat> photos) {
        this.photos = photos;
    }


    /**
     * Inflates or reuses a row by its type and fills it. The long-click listener is created on
     * each call, bound to this position's chat, and passed to showByContentType. The holder is
     * stored as the tag at the end every time, including on reused views that already carry it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupViewHolder holder = null;
        final Chat chat = (Chat) getItem(position);
        View.OnLongClickListener mOnLongClickListener = null;
        mOnLongClickListener = new MsgOnLongClickListener(chat);
        // Type 0 row: the time header is always hidden. The holder only has timeLayout, timeView
        // and refusedTipTextView filled.
        if (getItemViewType(position) == 0) {
            if (convertView != null) {
                holder = (GroupViewHolder) convertView.getTag();
            } else {
                holder = new GroupViewHolder();
                convertView = mInflater.inflate(R.layout.item_dialog_text, parent, false);
                holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.msg_system_time_layout);
                holder.timeView = (TextView) convertView.findViewById(R.id.msg_system_time);
                holder.refusedTipTextView = (TextView) convertView.findViewById(R.id.msg_system_accept);
            }
            holder.timeLayout.setVisibility(View.GONE);
        } else if (getItemViewType(position) == 1) {
            if (convertView != null) {
                holder = (GroupViewHolder) convertView.getTag();
            } else {
                holder = new GroupViewHolder();
                convertView = mInflater.inflate(R.layout.item_dialog_complex, parent, false);
                holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.msg_complex_time_layout);
                holder.timeView = (TextView) convertView.findViewById(R.id.msg_complex_time);

                holder.itemNewsLayout = (ItemDialogNewsLayout) convertView.findViewById(R.id.msg_complex_news_layout);
                holder.itemMixLayout = (ItemDialogMixLayout) convertView.findViewById(R.id.msg_complex_mix_layout);
            }
            Date date = new Date();
            date.setTime(chat.getTimeStamp());
            holder.timeView.setText(DateUtil.getDateStr2(date));
            // Only content types 16 and 20 reach type 1, so one of these two branches always runs
            // and the other card view is hidden.
            if (chat.getContentType() == 16) {
                holder.itemNewsLayout.setVisibility(View.VISIBLE);
                holder.itemMixLayout.setVisibility(View.GONE);
                holder.itemNewsLayout.setChatData(chat, false);
            } else if (chat.getContentType() == 20) {
                holder.itemNewsLayout.setVisibility(View.GONE);
                holder.itemMixLayout.setVisibility(View.VISIBLE);
                holder.itemMixLayout.setMixText(chat.getChatMix());
            }
        } else {
            // Type 2 row: the full bubble with avatar, name, send state and every content view. It
            // is filled below and then passed to showByContentType and openChat.
            if (convertView != null) {
                holder = (GroupViewHolder) convertView.getTag();
            } else {
                holder = new GroupViewHolder();
                convertView = mInflater.inflate(R.layout.item_dialog_normal, parent, false);
                holder.timeLayout = (LinearLayout) convertView.findViewById(R.id.msg_dialog_time_layout);
                holder.timeView = (TextView) convertView.findViewById(R.id.msg_dialog_time);
                holder.headView = (ImageView) convertView.findViewById(R.id.msg_dialog_other);
                holder.dialogTextView = (TextView) convertView.findViewById(R.id.msg_dialog_detail_text);
                holder.dialogImageView = (ImageView) convertView.findViewById(R.id.msg_dialog_detail_img);
                holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.msg_dialog_content_img_layout);
                holder.itemSoundLayout = (ItemDialogSoundLayout) convertView.findViewById(R.id.msg_dialog_sound_layout);
                holder.itemFileLayout = (ItemDialogFileLayout) convertView.findViewById(R.id.msg_dialog_file_layout);
                holder.itemNewsLayout = (ItemDialogNewsLayout) convertView.findViewById(R.id.msg_dialog_news_layout);
                holder.itemMixLayout = (ItemDialogMixLayout) convertView.findViewById(R.id.msg_dialog_mix_layout);
                holder.itemPositionLayout = (ItemDialogPositionLayout) convertView.findViewById(R.id.msg_dialog_position_layout);
                holder.itemLinkLayout = (ItemDialogLinkLayout) convertView.findViewById(R.id.msg_dialog_link_layout);
                holder.itemVideoLayout = (ItemDialogVideoLayout) convertView.findViewById(R.id.msg_dialog_video_layout);
                holder.footView = (ImageView) convertView.findViewById(R.id.msg_dialog_my);
                holder.layout = (LinearLayout) convertView.findViewById(R.id.msg_dialog_detail_layout);
                holder.stateLayout = (LinearLayout) convertView.findViewById(R.id.chat_state_layout);
                holder.blankView = (View) convertView.findViewById(R.id.chat_blank_view);
                holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.dialog_content_view);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.chat_progress_bar);
                holder.sendFail = (ImageView) convertView.findViewById(R.id.chat_send_fail);
                holder.refusedTipTextView = (TextView) convertView.findViewById(R.id.msg_refused_tip);
                holder.nameView = (TextView) convertView.findViewById(R.id.msg_dialog_detail_other_name);
            }
            Date date = new Date();
            date.setTime(chat.getTimeStamp());
            holder.timeView.setText(DateUtil.getDateStr2(date));
            // The first row always shows its time header. For later rows,
            // DateUtil.isInFifteenMinutes compares the previous chat's timestamp with this one.
            // When it reports them as close the header is hidden; otherwise it is shown. A run of
            // close messages therefore shares the header of its first message.
            if (position == 0) {
                holder.timeLayout.setVisibility(View.VISIBLE);
            } else {
                long time1 = chat.getTimeStamp();
                long time2 = ((Chat) getItem(position - 1)).getTimeStamp();
                boolean flag = DateUtil.isInFifteenMinutes(time2, time1);
                if (flag) {
                    holder.timeLayout.setVisibility(View.GONE);
                } else {
                    holder.timeLayout.setVisibility(View.VISIBLE);
                }
            }
            // inOut 1 marks the user's own message: it is right-aligned, with the own avatar in
            // footView and the send state visible. Every other value takes the incoming branch.
            if (chat.getInOut() == 1) {
                //我说的话
                holder.nameView.setVisibility(View.GONE);
                holder.headView.setVisibility(View.GONE);
                holder.footView.setVisibility(View.VISIBLE);
                holder.stateLayout.setVisibility(View.VISIBLE);
                holder.blankView.setVisibility(View.GONE);
                // A mix message with a non-empty bubble colour picks a drawable by name, in the
                // package given by SeuUtil.SUDY_TAG. For example, colour "x" looks up
                // "my_dialog_bg_x". getIdentifier returns 0 when no such drawable exists, and
                // setBackgroundResource(0) leaves the bubble with no background.
                if (chat.getContentType() == 20 && chat.getChatMix() != null && chat.getChatMix().getDecoration() != null
                        && chat.getChatMix().getDecoration().getBubbleColor() != null && chat.getChatMix().getDecoration().getBubbleColor().length() > 0) {
                    int drawable = ctx.getResources().getIdentifier("my_dialog_bg_" + chat.getChatMix().getDecoration().getBubbleColor(),
                            "drawable", SeuUtil.SUDY_TAG);
                    holder.contentLayout.setBackgroundResource(drawable);
                } else {
                    holder.contentLayout.setBackgroundResource(R.drawable.my_dialog_bg);
                }
                // Tapping the own avatar hides the keyboard and opens the current user's detail
                // screen, with no extras.
                holder.footView.setOnClickListener(v -> {
                    SoftInputUtil.hideSoftInput(v);
                    Intent intent = new Intent(ctx, UserDetailActivity.class);
                    ctx.startActivity(intent);
                });
                User user = SeuMobileUtil.getCurrentUser();
                if (user != null) {
                    // With no current user, the own avatar is not loaded.
                    ShowHeadUtil.getInstance(ctx).showContactListHead(user, holder.footView);
                }
                holder.layout.setGravity(Gravity.RIGHT);
                // Send state: 1 shows the progress bar, 3 shows the failure icon whose click opens
                // the FailClick menu, and 6 and 7 show a refused tip with different strings. Any
                // other status hides all three views. Each branch sets all three, so a recycled
                // row never keeps the previous chat's state.
                if (chat.getDeliverStatus() == 1) {
                    holder.refusedTipTextView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.sendFail.setVisibility(View.GONE);
                } else if (chat.getDeliverStatus() == 3) {
                    holder.refusedTipTextView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendFail.setVisibility(View.VISIBLE);
                    holder.sendFail.setOnClickListener(new FailClick(chat));
                } else if (chat.getDeliverStatus() == 6) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendFail.setVisibility(View.GONE);
                    holder.refusedTipTextView.setVisibility(View.VISIBLE);
                    holder.refusedTipTextView.setText(ctx.getResources().getString(R.string.msg_unrecive));
                } else if (chat.getDeliverStatus() == 7) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendFail.setVisibility(View.GONE);
                    holder.refusedTipTextView.setVisibility(View.VISIBLE);
                    holder.refusedTipTextView.setText(ctx.getResources().getString(R.string.msg_unrecive_not_found));
                } else {
                    holder.refusedTipTextView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendFail.setVisibility(View.GONE);
                }
            } else {
                //别人说的话
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setText(chat.getImSpeakerName());
                holder.refusedTipTextView.setVisibility(View.GONE);
                holder.headView.setVisibility(View.VISIBLE);
                holder.footView.setVisibility(View.GONE);
                holder.stateLayout.setVisibility(View.GONE);
                holder.blankView.setVisibility(View.VISIBLE);
                if (chat.getContentType() == 20 && chat.getChatMix() != null && chat.getChatMix().getDecoration() != null
                        && chat.getChatMix().getDecoration().getBubbleColor() != null && chat.getChatMix().getDecoration().getBubbleColor().length() > 0) {
                    int drawable = ctx.getResources().getIdentifier("other_dialog_bg_" + chat.getChatMix().getDecoration().getBubbleColor(),
                            "drawable", SeuUtil.SUDY_TAG);
                    holder.contentLayout.setBackgroundResource(drawable);
                } else {
                    holder.contentLayout.setBackgroundResource(R.drawable.other_dialog_bg);
                }
                // A speaker address with protocol "u" is a user. Its path is parsed as a long and
                // used both for the avatar map lookup and for the contact screen, so a non-numeric
                // path throws NumberFormatException. Other protocols get a box icon instead.
                Address address = new Address(chat.getImSpeakerId());
                if (address.getProtocol().equals("u")) {
                    holder.headView.setOnClickListener(v -> {
                        // When the speaker id equals this chat's own id, the avatar leads to the
                        // user's own detail screen. Otherwise it leads to the contact screen,
                        // given the speaker's name and numeric id.
                        if (chat.getMyId().equals(chat.getImSpeakerId())) {
                            SoftInputUtil.hideSoftInput(v);
                            //我自己
                            Intent intent = new Intent(ctx, UserDetailActivity.class);
                            ctx.startActivity(intent);
                        } else {
                            SoftInputUtil.hideSoftInput(v);
                            Intent intent = new Intent(ctx, ContactUserDetailActivity.class);
                            intent.putExtra("fromType", "user");
                            intent.putExtra("fromActivity", "DialogNewActivity");
                            intent.putExtra("haveSearchIcon", false);
                            intent.putExtra("userName", chat.getImSpeakerName());
                            intent.putExtra("user", Long.parseLong(new Address(chat.getImSpeakerId()).getPath()));
                            ctx.startActivity(intent);
                        }
                    });
                    long id = Long.parseLong(new Address(chat.getImSpeakerId()).getPath());
                    ShowHeadUtil.getInstance(ctx).showListHead(map.get(id), holder.headView, id);
                } else {
                    // The exact speaker id "b:0" shows the bundled prompt drawable. Any other
                    // non-user speaker loads its icon from the message box URL, with boxId set to
                    // the address path.
                    if (chat.getImSpeakerId().equals("b:0")) {
                        ImageUtil.showNetWorkRoundImage("drawable://" + R.drawable.prompt, holder.headView);
                    } else {
                        String url = Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" + address.getPath();
                        ImageUtil.showNetWorkRoundImage(url, holder.headView);
                    }
                }
                // Left gravity and hidden progress and failure views make sure a recycled outgoing
                // row does not keep its send state.
                holder.layout.setGravity(Gravity.LEFT);
                holder.progressBar.setVisibility(View.GONE);
                holder.sendFail.setVisibility(View.GONE);
            }
            // Body rendering and tap handling only run for type 2 rows; types 0 and 1 never reach
            // them.
            showByContentType(chat, holder, mOnLongClickListener);
            openChat(chat, holder);
        }
        // Only type 1 and type 2 holders have itemMixLayout. Type 0 holders leave it null, so the
        // check guards those rows.
        if (holder.itemMixLayout != null) {
            holder.itemMixLayout.setMsgId(chat.getId());
        }
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Shows exactly one content view for the chat's content type and hides the other eight, so a
     * recycled bubble never shows a stale body. The caller's long-click listener goes on
     * contentLayout in every branch except voice, and on the sound layout at the end for every
     * type. Unlisted types, including 1 and 4, fall into the text branch.
     */
    private void showByContentType(Chat chat, GroupViewHolder holder, View.OnLongClickListener onLongClickListener) {
        if (chat.getContentType() == 10) {
            //图片
            holder.dialogTextView.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.VISIBLE);
            holder.contentLayout.setOnLongClickListener(onLongClickListener);
            // The photo object draws itself into dialogImageView, given the context and the chat
            // id.
            chat.getChatPhoto().showImage(holder.dialogImageView, ctx, chat.getId());
        } else if (chat.getContentType() == 11) {
            //语音
            holder.itemSoundLayout.setChatData(chat);
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.VISIBLE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);
        } else if (chat.getContentType() == 12) {
            //文件
            holder.itemFileLayout.setChatData(chat);
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.VISIBLE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);
            holder.contentLayout.setOnLongClickListener(onLongClickListener);
        } else if (chat.getContentType() == 16) {
            //新闻
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.VISIBLE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);
            // Inside a bubble the news card is filled with true, while the type 1 card row in
            // getView passes false.
            holder.itemNewsLayout.setChatData(chat, true);
            holder.contentLayout.setOnLongClickListener(onLongClickListener);
        } else if (chat.getContentType() == 20) {
            //混合消息
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.VISIBLE);
            holder.itemMixLayout.setMixText(chat.getChatMix());
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);
            holder.contentLayout.setOnLongClickListener(onLongClickListener);
        } else if (chat.getContentType() == 13) {
            //位置
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.VISIBLE);
            holder.itemPositionLayout.setChatData(chat);
            holder.contentLayout.setOnLongClickListener(onLongClickListener);
        } else if (chat.getContentType() == 14) {
            //链接
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.VISIBLE);
            holder.itemVideoLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setChatData(chat);
            holder.contentLayout.setOnLongClickListener(onLongClickListener);
        } else if (chat.getContentType() == 15) {
            //视频
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.VISIBLE);
            holder.itemVideoLayout.setChatData(chat);
            holder.contentLayout.setOnLongClickListener(onLongClickListener);
        } else {
            //文本信息
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.dialogTextView.setVisibility(View.VISIBLE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.itemVideoLayout.setVisibility(View.GONE);
            // Text branch: the content is passed through the smiley parser. When the parsed result
            // is one character or shorter, four spaces are prepended, so "a" shows as "    a".
            // Content of length 0 or 1 skips the link rewriting below.
            String html = chat.getContent();
            if (html.length() > 1) {
                holder.dialogTextView.setText(parser.replace(html, true).length() > 1 ? parser.replace(html, true) : "    " + parser.replace(html, true));
                holder.contentLayout.setOnLongClickListener(onLongClickListener);
                if (holder.dialogTextView.getText() instanceof Spannable) {
                    // Links can open only when imLinkUrl is not null, not empty and not the
                    // literal string "null". This flag is passed into each MyURLSpan.
                    boolean canOpen = chat.getImLinkUrl() != null && !chat.getImLinkUrl().equals("") && !chat.getImLinkUrl().equals("null") ? true : false;
                    int start = 0;
                    int end = holder.dialogTextView.getText().length();
                    // Each URLSpan in the displayed text is swapped for a MyURLSpan over the same
                    // range. Start and end are read from the original spannable, which holds the
                    // same text as the builder copy, so the offsets line up.
                    Spannable spannable = (Spannable) holder.dialogTextView.getText();
                    URLSpan[] urlSpans = spannable.getSpans(start, end, URLSpan.class);
                    SpannableStringBuilder style = new SpannableStringBuilder(holder.dialogTextView.getText());
                    for (URLSpan url : urlSpans) {
                        style.removeSpan(url);
                        style.setSpan(new MyURLSpan(ctx, url.getURL(), canOpen), spannable.getSpanStart(url),
                                spannable.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    holder.dialogTextView.setText(style);
                    // The link movement method makes the spans react to taps. The text view also
                    // gets the long-click listener, so a long press on the text opens the same
                    // menu as one on the bubble.
                    holder.dialogTextView.setMovementMethod(LinkMovementClickMethod.getInstance());
                    holder.dialogTextView.setOnLongClickListener(onLongClickListener);
                }
            } else {
                holder.dialogTextView.setText(parser.replace(html, true).length() > 1 ? parser.replace(html, true) : "    " + parser.replace(html, true));
                holder.contentLayout.setOnLongClickListener(onLongClickListener);
            }
        }
        // Set for every content type, even when the sound layout is hidden.
        holder.itemSoundLayout.setOnLongClickListener(onLongClickListener);
    }

    /**
     * Decides what a tap on the bubble does. For messageType 3 the choice depends on the link URL
     * and the speaker. Otherwise only speakers with a "u:" prefix get a listener, chosen by
     * content type. Branches that install an empty listener replace whatever listener a recycled
     * row still held.
     */
    private void openChat(final Chat chat, GroupViewHolder holder) {
        if (chat.getMessageType() == 3) {
            if (chat.getImLinkUrl() != null && !chat.getImLinkUrl().equals("") && !chat.getImLinkUrl().equals("null")) {
                holder.contentLayout.setOnClickListener(v -> {
                    User user = SeuMobileUtil.getCurrentUser();
                    // The parameters carry the chat id, the current user's id and uxid (empty when
                    // there is no current user), an always empty recvBoxId, and the chat's
                    // "ucp_sendMsgId" attribute.
                    String para = "iportal.im.imid=" + chat.getId()
                            + "&iportal.im.recvUid=" + (user == null ? "" : user.getId())
                            + "&iportal.im.recvUxid=" + (user == null ? "" : user.getUxid())
                            + "&iportal.im.recvBoxId="
                            + "&ucp_sendMsgId=" + chat.getImAttrbutes("ucp_sendMsgId");
                    String url = chat.getImLinkUrl();
                    // The parameters are appended with "&" when the URL already has a query and
                    // with "?" otherwise. So "h/p" becomes "h/p?iportal.im.imid=..." and "h/p?a=1"
                    // becomes "h/p?a=1&iportal.im.imid=...".
                    if (url.indexOf("?") != -1) {
                        url = url + "&" + para;
                    } else {
                        url = url + "?" + para;
                    }
                    Intent intent = new Intent(ctx, WebAppActivity.class);
                    intent.putExtra(WebAppActivity.AppUrl, url);
                    ctx.startActivity(intent);
                });
            } else if (chat.getImSpeakerId().startsWith("b:") && !chat.getImSpeakerId().equals("b:0")) {
                holder.contentLayout.setOnClickListener(view -> {
                    ChatOperationUtil.openAppMsg(ctx, chat);
                });
            } else {
                holder.contentLayout.setOnClickListener(v -> {
                });
            }
        } else if (chat.getImSpeakerId().startsWith("u:")) {
            // Content types 1 and 10 open the picture viewer at this chat, with the photos list
            // from setChatPhotos. It is started for a result under request code 3004.
            if (chat.getContentType() == 1
                    || chat.getContentType() == 10) {
                holder.contentLayout.setOnClickListener(v -> {
                    SoftInputUtil.hideSoftInput(v);
                    Intent intent = new Intent(ctx, DialogPictureActivity.class);
                    intent.putExtra("type", "0");
                    intent.putExtra("chatId", chat.getId());
                    intent.putExtra("photos", photos);
                    ctx.startActivityForResult(intent, 3004);
                });
            } else if (chat.getContentType() == 12) {
                // File rows start the file detail screen through the fragment with request code
                // 3031, so setFragment must have been called. The keyboard is hidden first only
                // when some view has focus, since the window token comes from the focused view.
                holder.contentLayout.setOnClickListener(v -> {
                    if (ctx.getCurrentFocus() != null)
                        ((InputMethodManager) ctx.getSystemService(
                                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(),
                                0);
                    Intent intent = new Intent(ctx, DialogFileDetailActivity.class);
                    intent.putExtra("chatId", chat.getId());
                    intent.putExtra("doc", chat.getChatDocument());
                    fragment.startActivityForResult(intent, 3031);
                });
            } else if (chat.getContentType() == 13) {
                holder.contentLayout.setOnClickListener(v -> {
                    if (ctx.getCurrentFocus() != null)
                        ((InputMethodManager) ctx.getSystemService(
                                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(),
                                0);
                    Intent intent = new Intent(ctx, DialogMapDetailActivity.class);
                    intent.putExtra("chatId", chat.getId());
                    ctx.startActivity(intent);
                });
            } else if (chat.getContentType() == 14) {
                holder.contentLayout.setOnClickListener(v -> {
                    if (ctx.getCurrentFocus() != null)
                        ((InputMethodManager) ctx.getSystemService(
                                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(),
                                0);
                    Intent intent = new Intent(ctx, WebAppActivity.class);
                    // A link title that is null or empty is replaced by the URL itself as the
                    // screen name.
                    String url = chat.getChatLink().getHref();
                    intent.putExtra(WebAppActivity.AppUrl, url);
                    String appName = chat.getChatLink().getTitle();
                    appName = (appName == null || appName.length() == 0) ? url : appName;
                    intent.putExtra(WebAppActivity.AppName, appName);
                    ctx.startActivity(intent);
                });
            } else {
                holder.contentLayout.setOnClickListener(v -> {
                });
            }
        }
    }

    /**
     * 从数据库删除单条消息
     */
    final void deleteMsgFromLocal(Chat chat) {
        // Deletes the chat row by id with raw SQL, then removes the chat from the shared list and
        // refreshes the view. An SQLException from the first delete leaves the list unchanged; the
        // exception is printed and logged, never rethrown.
        String key = chat.getId();
        try {
            Dao<Chat, String> chatDao = DBHelper.getInstance(ctx).getChatDao();
            Dao conDao = DBHelper.getInstance(ctx).getConversationDao();
            String sql = "delete from t_m_chat where id=?";
            chatDao.executeRaw(sql, key);
            // The index is taken before removal, so afterwards it equals the new size only when
            // the deleted chat was the last one. With five chats, deleting index 4 leaves size 4
            // and updates the conversation row; deleting index 2 does not. A chat not found in the
            // list gives -1 and never triggers the update.
            int position = chatList.indexOf(chat);
            chatList.remove(chat);
            if (chatList.size() > 0) {
                Chat newChat = chatList.get(chatList.size() - 1);
                // The timestamp of the newest remaining chat is posted. When the list becomes
                // empty, the current time is posted instead.
                EventBus.getDefault().post(new MsgAdapterEvent(newChat.getTimeStamp()));
                if (position == chatList.size()) {
                    // The chatter's conversation row gets the summary text and timestamp of the
                    // new last message, matched on targetId.
                    String sql1 = "update t_m_conversation set msgContent=? , msgTimeStamp=? where targetId=?";
                    conDao.executeRaw(sql1, ChatOperationUtil.getContentFromChat(ctx, newChat), "" + newChat.getTimeStamp(),
                            newChat.getChatterId());
                }
            } else {
                EventBus.getDefault().post(new MsgAdapterEvent(System.currentTimeMillis()));
            }
            // Runs after the database work, so the list redraws without the removed row.
            notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * An id of "-1" skips the server and deletes only locally. Any other id is sent to the server
     * first, together with the owner id, and the local delete follows only on success.
     */
    final void deleteMsgFromNet(final Chat item) {
        final String mid = item.getId();
        if (mid.equals("-1")) {
            deleteMsgFromLocal(item);
        } else {
            RequestParams params = new RequestParams();
            params.put("ownerId", item.getMyId());
            params.put("messageId", mid);
            handleDeleteMsg(params, item);
        }
    }

    /**
     * 删除单条消息
     */
    private void handleDeleteMsg(RequestParams params, final Chat item) {
        // Posts the delete request. A "result" of "1" removes the chat locally, and any other
        // value logs the server's "reason". A null response or a JSON error leaves the row in
        // place.
        SeuHttpClient.getClient().post(Urls.DELETE_MSG_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // getString throws JSONException when "result" or "reason" is missing; the
                        // catch below only logs it.
                        if (response.getString("result").equals("1")) {
                            deleteMsgFromLocal(item);
                        } else {
                            SeuLogUtil.error(this.toString(), response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure the chat stays in both the list and the database; nothing beyond the
                // superclass handling runs.
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }


        });
    }

    /**
     * Marks a chat for another send attempt. A non-empty path must name an existing file;
     * otherwise a "failed to get file" toast shows and the status stays unchanged. An empty or
     * null path skips that check.
     */
    final void sendMsg(Chat chat, String path) {
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (!file.exists()) {
                ToastUtil.show("获取文件失败");
                return;
            }
        }
        // Status 1 makes getView show the progress bar on the next redraw, which
        // notifyDataSetChanged triggers.
        chat.setDeliverStatus(1);
        notifyDataSetChanged();
        // EventBus subscribers receive both the chat and the path; the path is empty for text
        // resends.
        EventBus.getDefault().post(new MsgAdapterEvent(chat, path));
    }

    /**
     * Long-press handler for one chat. It builds a popup menu near the pressed view and offers
     * forwarding only under the conditions checked below.
     */
    class MsgOnLongClickListener implements View.OnLongClickListener {
        Chat item;

        public MsgOnLongClickListener(Chat chat) {
            item = chat;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean onLongClick(View v) {
            // Screen position of the pressed view. The menu is centred on the view's horizontal
            // middle. The three-item menu is raised 52dp above the view's top, while the two-item
            // menu sits at the top itself.
            int location[] = new int[2];
            v.getLocationOnScreen(location);
            float oldListY = location[1];
            float absX = location[0];
            Log.e("", "OldListY:" + oldListY);
            // The three-item menu (copy, forward, delete) appears only when the chat's status is
            // 2, Urls.TargetType is neither 241 nor 901, and Urls.SendMsg is 1. Otherwise the menu
            // has only copy and delete, so delete is index 2 in one menu and index 1 in the other.
            if (item.getDeliverStatus() == 2 && Urls.TargetType != 241 && Urls.TargetType != 901 && Urls.SendMsg == 1) {//满足条件时额外提供转发选项
                QQTipView.Builder builder = new QQTipView.Builder(ctx, rootCon, (int) absX + v.getWidth() / 2, (int) oldListY - UICommonUtil.dp2px(ctx, 52))
                        .addItem(new QQTipItem("复制"))
                        .addItem(new QQTipItem("转发"))
                        .addItem(new QQTipItem("删除"));
                builder.setOnItemClickListener(new QQTipView.OnItemClickListener() {
                    @Override
                    public void onItemClick(String label, int index) {
                        if (index == 0) {
                            ClipboardManager cmb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                            // Copy: content types 1, 10, 4, 11, 12, 16, 20, 13, 14 and 15 clear
                            // the clipboard and show a toast naming what cannot be copied. Only
                            // other content is copied as text.
                            if (item.getContentType() == 1 || item.getContentType() == 10) {
                                ToastUtil.show("图片不能复制到剪贴板");
                                cmb.setText("");
                            } else if (item.getContentType() == 4 || item.getContentType() == 11) {
                                ToastUtil.show("语音不能复制到剪贴板");
                                cmb.setText("");
                            } else if (item.getContentType() == 12) {
                                ToastUtil.show("文件不能复制到剪贴板");
                                cmb.setText("");
                            } else if (item.getContentType() == 16) {
                                ToastUtil.show("新闻不能复制到剪贴板");
                                cmb.setText("");
                            } else if (item.getContentType() == 20) {
                                ToastUtil.show("不能复制到剪贴板");
                                cmb.setText("");
                            } else if (item.getContentType() == 13) {
                                ToastUtil.show("位置不能复制到剪贴板");
                                cmb.setText("");
                            } else if (item.getContentType() == 14) {
                                ToastUtil.show("链接不能复制到剪贴板");
                                cmb.setText("");
                            } else if (item.getContentType() == 15) {
                                ToastUtil.show("视频不能复制到剪贴板");
                                cmb.setText("");
                            } else {
                                // Each at-mention tag, from "<at" through uid, uxid and name to
                                // "/>", is replaced by a space. The lazy match keeps separate tags
                                // separate, so "hi <at uid=\"1\" uxid=\"2\" name=\"n\"/> ok" is
                                // copied as "hi   ok".
                                cmb.setText(item.getContent().replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " "));
                            }
                        } else if (index == 1) {
                            // Forward: mix messages (20) are refused with a toast. Other types are
                            // rebuilt by ChatOperationUtil.refChat from the content and the type.
                            if (item.getContentType() == 20) {
                                ToastUtil.show("不能转发");
                                return;
                            }
                            Chat chat = ChatOperationUtil.refChat(ctx, item.getContent(), item.getContentType());
                            String resId = ChatOperationUtil.getResId(item);
                            String thumbResId = ChatOperationUtil.getThumbResId(item);
                            // Resource ids get a "ref:<chat id>:" prefix unless they already start
                            // with "ref". So resId "abc" on chat "m1" becomes "ref:m1:abc", while
                            // an already prefixed id is kept, and forwarding a forwarded message
                            // does not nest prefixes.
                            if (resId.length() > 0 && !resId.startsWith("ref")) {
                                ChatOperationUtil.setResId(chat, "ref:" + item.getId() + ":" + resId);
                            }
                            if (thumbResId != null && thumbResId.length() > 0 && !thumbResId.startsWith("ref")) {
                                ChatOperationUtil.setThumbResId(chat, "ref:" + item.getId() + ":" + thumbResId);
                            }
                            // The copy takes status 2 when the source has it, and 1 otherwise.
                            if (item.getDeliverStatus() == 2) {
                                chat.setDeliverStatus(2);
                            } else {
                                chat.setDeliverStatus(1);
                            }
                            // the copy goes to the forward picker, as in DialogPersonAdapter
                            Intent intent = new Intent(ctx, DialogRefSelectConvActivity.class);
                            // Passing the Chat as an extra requires it to be Serializable or
                            // Parcelable.
                            intent.putExtra("refChat", chat);
                            ctx.startActivity(intent);
                        } else if (index == 2) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
                            dialog.setTitle("删除后将不会出现在消息列表中");
                            // Delete: statuses 1, 3, 6 and 7 are removed only locally. Status 2
                            // and any other status go through deleteMsgFromNet, which still
                            // deletes only locally when the id is "-1".
                            dialog.setPositiveButton("删除", (dialog1, which) -> {
                                if (item.getDeliverStatus() == 3) {
                                    deleteMsgFromLocal(item);
                                } else if (item.getDeliverStatus() == 1) {
                                    deleteMsgFromLocal(item);
                                } else if (item.getDeliverStatus() == 2) {
                                    deleteMsgFromNet(item);
                                } else if (item.getDeliverStatus() == 6 || item.getDeliverStatus() == 7) {
                                    deleteMsgFromLocal(item);
                                } else {
                                    deleteMsgFromNet(item);
                                }
                                dialog1.dismiss();
                            });
                            dialog.setNegativeButton("取消", (dialog12, which) -> dialog12.dismiss());
                            dialog.show();
                        }
                    }

                    @Override
                    public void dismiss() {
                    }
                });
                builder.create();
            } else {
                // Two-item menu placed at the view's top edge. Index 0 is copy and index 1 is
                // delete.
                QQTipView.Builder builder = new QQTipView.Builder(ctx, rootCon, (int) absX + v.getWidth() / 2, (int) oldListY)
                        .addItem(new QQTipItem("复制"))
                        .addItem(new QQTipItem("删除"));
                builder.setOnItemClickListener(new QQTipView.OnItemClickListener() {
                    @Override
                    public void onItemClick(String label, int index) {
                        // Same copy rules as in the three-item menu.
                        if (index == 0) {
                            ClipboardManager cmb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                            if (item.getContentType() == 1 || item.getContentType() == 10) {
                                ToastUtil.show("图片不能复制到剪贴板");
                                cmb.setText("");
                            } else if (item.getContentType() == 4 || item.getContentType() == 11) {
                                ToastUtil.show("语音不能复制到剪贴板");
                                cmb.setText("");
                            } else if (item.getContentType() == 12) {
                                ToastUtil.show("文件不能复制到剪贴板");
                                cmb.setText("");
                            } else if (item.getContentType() == 16) {
                                ToastUtil.show("新闻不能复制到剪贴板");
                                cmb.setText("");
                            } else if (item.getContentType() == 20) {
                                ToastUtil.show("不能复制到剪贴板");
                                cmb.setText("");
                            } else if (item.getContentType() == 13) {
                                ToastUtil.show("位置不能复制到剪贴板");
                                cmb.setText("");
                            } else if (item.getContentType() == 14) {
                                ToastUtil.show("链接不能复制到剪贴板");
                                cmb.setText("");
                            } else if (item.getContentType() == 15) {
                                ToastUtil.show("视频不能复制到剪贴板");
                                cmb.setText("");
                            } else {
                                cmb.setText(item.getContent().replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " "));
                            }
                        } else if (index == 1) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
                            dialog.setTitle("删除后将不会出现在消息列表中");
                            // Same status rules as the three-item menu's delete.
                            dialog.setPositiveButton("删除", (dialog1, which) -> {
                                if (item.getDeliverStatus() == 3) {
                                    deleteMsgFromLocal(item);
                                } else if (item.getDeliverStatus() == 1) {
                                    deleteMsgFromLocal(item);
                                } else if (item.getDeliverStatus() == 2) {
                                    deleteMsgFromNet(item);
                                } else if (item.getDeliverStatus() == 6 || item.getDeliverStatus() == 7) {
                                    deleteMsgFromLocal(item);
                                } else {
                                    deleteMsgFromNet(item);
                                }
                                dialog1.dismiss();
                            });
                            dialog.setNegativeButton("取消", (dialog12, which) -> dialog12.dismiss());
                            dialog.show();
                        }
                    }

                    @Override
                    public void dismiss() {
                    }
                });
                builder.create();
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    /**
     * Click handler for the send-failure icon, which getView shows only for status 3. Its menu
     * offers resend, copy and delete.
     */
    class FailClick implements View.OnClickListener {
        Chat item;

        public FailClick(Chat chat) {
            item = chat;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View v) {
            int location[] = new int[2];
            v.getLocationOnScreen(location);
            float oldListY = location[1];
            float absX = location[0];
            // Under the same target and send conditions that disable forwarding, the click does
            // nothing and no menu appears.
            if (Urls.TargetType == 241 || Urls.TargetType == 901 || Urls.SendMsg != 1) {
                return;
            }
            QQTipView.Builder builder = new QQTipView.Builder(ctx, rootCon,
                    (int) absX + v.getWidth() / 2, (int) oldListY - UICommonUtil.dp2px(ctx, 52))
                    .addItem(new QQTipItem("重发"))
                    .addItem(new QQTipItem("复制"))
                    .addItem(new QQTipItem("删除"));
            builder.setOnItemClickListener(new QQTipView.OnItemClickListener() {
                @Override
                public void onItemClick(String label, int index) {
                    if (index == 0) {
                        // Resend: images use the thumbnail path and voice uses the audio path, and
                        // sendMsg checks that each file exists. Files first go through
                        // SeuMobileUtil.checkNet with the size converted by SeuUtil.changeBtoKb,
                        // and are resent only in checkDone. Other types resend with an empty path.
                        if (item.getContentType() == 10) {
                            String path = item.getChatPhoto().getThumb().getPath();
                            sendMsg(item, path);
                        } else if (item.getContentType() == 11) {
                            String path = item.getChatSound().getAudio().getPath();
                            sendMsg(item, path);
                        } else if (item.getContentType() == 12) {
                            String size = SeuUtil.changeBtoKb(item.getChatDocument().getFile().getSize());
                            SeuMobileUtil.checkNet(ctx, new SeuMobileUtil.CheckNetListener() {
                                @Override
                                public void checkDone() {
                                    sendMsg(item, item.getChatDocument().getFile().getPath());
                                }

                                @Override
                                public void checkFail() {

                                }
                            }, size);
                        } else {
                            // An empty path makes sendMsg skip the file-existence check.
                            String path = "";
                            sendMsg(item, path);
                        }
                    } else if (index == 1) {
                        ClipboardManager cmb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (item.getContentType() == 1 || item.getContentType() == 10) {
                            ToastUtil.show("图片不能复制到剪贴板");
                            cmb.setText("");
                        } else if (item.getContentType() == 4 || item.getContentType() == 11) {
                            ToastUtil.show("语音不能复制到剪贴板");
                            cmb.setText("");
                        } else if (item.getContentType() == 12) {
                            ToastUtil.show("文件不能复制到剪贴板");
                            cmb.setText("");
                        } else if (item.getContentType() == 16) {
                            ToastUtil.show("新闻不能复制到剪贴板");
                            cmb.setText("");
                        } else if (item.getContentType() == 20) {
                            ToastUtil.show("不能复制到剪贴板");
                            cmb.setText("");
                        } else if (item.getContentType() == 13) {
                            ToastUtil.show("位置不能复制到剪贴板");
                            cmb.setText("");
                        } else if (item.getContentType() == 14) {
                            ToastUtil.show("链接不能复制到剪贴板");
                            cmb.setText("");
                        } else if (item.getContentType() == 15) {
                            ToastUtil.show("视频不能复制到剪贴板");
                            cmb.setText("");
                        } else {
                            cmb.setText(item.getContent().replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " "));
                        }
                    } else if (index == 2) {
                        // Deleting a failed send always happens locally only, with no server
                        // request.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
                        dialog.setTitle("删除后将不会出现在消息列表中");
                        dialog.setPositiveButton("删除", (dialog1, which) -> {
                            deleteMsgFromLocal(item);
                            dialog1.dismiss();
                        });
                        dialog.setNegativeButton("取消", (dialog12, which) -> dialog12.dismiss());
                        dialog.show();
                    }
                }

                @Override
                public void dismiss() {
                }
            });
            builder.create();
        }

    }

    /**
     * Holds the views of one row. Which fields are set depends on the row's type: type 0 fills
     * timeLayout, timeView and refusedTipTextView; type 1 fills the time views, itemNewsLayout and
     * itemMixLayout; type 2 fills every field. The rest stay null.
     */
    class GroupViewHolder {
        public LinearLayout timeLayout;
        public TextView timeView;

        public ImageView headView;
        /**
         * The bubble. It receives the tap and long-press listeners and the bubble background.
         */
        public LinearLayout contentLayout;

        //消息内容
        public ImageView dialogImageView;
        public LinearLayout imageLayout;
        public TextView dialogTextView;
        public ItemDialogSoundLayout itemSoundLayout;
        public ItemDialogFileLayout itemFileLayout;
        public ItemDialogNewsLayout itemNewsLayout;
        public ItemDialogMixLayout itemMixLayout;
        public ItemDialogPositionLayout itemPositionLayout;
        public ItemDialogLinkLayout itemLinkLayout;
        public ItemDialogVideoLayout itemVideoLayout;

        /**
         * Own avatar, shown for outgoing messages.
         */
        public ImageView footView;

        /**
         * Row content container. Its gravity puts the bubble on the right for own messages and on
         * the left for others.
         */
        public LinearLayout layout;
        public LinearLayout stateLayout;
        /**
         * Spacer, shown only for incoming messages.
         */
        public View blankView;
        public ProgressBar progressBar;
        public ImageView sendFail;
        public TextView refusedTipTextView;
        public TextView nameView;
    }
}
