/*
 * Renders a conversation's chat records as list rows, each in one of four layouts: system tip,
 * borderless news or mix card, app-message card, or normal chat bubble. getItemViewType picks the
 * layout, and getView inflates or reuses a row holder for it. getView then fills in the time
 * header, the sender side, the delivery state and the content, and sets click handling through
 * openChat. Long presses open MsgOnLongClickListener menus, and a failed-send icon opens the
 * FailClick menu. Both menus delete through deleteMsgFromNet and deleteMsgFromLocal, which edit
 * the caller's chatList in place and post bus events. Resends are also posted as bus events, and
 * marking a message read goes through XMPP and the local database.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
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
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.mix.ItemDialogMixLayout;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.MsgAdapterEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.mine.UserDetailActivity;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.LinkMovementClickMethod;
import com.minonix.iportal.util.MessageSaveUtil;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppression is for the Long-keyed head map, which lint would otherwise flag as a case for a
 * sparse array.
 */
@SuppressLint("UseSparseArrays")
public class DialogPersonAdapter extends BaseAdapter {

    /**
     * Head-image results keyed by the numeric user id parsed from "u:" chatter ids. The lookup can
     * find no entry, and that null result is handed on to the head loader unchanged.
     */
    private Map<Long, ShowHeadResult> map;
    /**
     * Held by reference, not copied, so the caller and this adapter share one list.
     * deleteMsgFromLocal removes rows from it directly, and every row lookup reads it live by
     * position.
     */
    private List<Chat> chatList;
    /**
     * The host activity is used for inflation, resources and database access. It also starts
     * detail screens, some with result codes (3004 for pictures, 3031 for files) that the activity
     * must handle.
     */
    SudyActivity ctx;
    /**
     * Converts plain-text message content into displayable text with smileys, used only by the
     * text branch of showByContentType.
     */
    private SmileyParser parser;
    private LayoutInflater mInflater;
    /**
     * Container passed to every popup builder as the place the tip menus are drawn in.
     */
    private ViewGroup rootCon;
    /**
     * Stays null until setChatPhotos is called. It is read when a picture row is clicked and sent
     * as the "photos" extra.
     */
    private ArrayList<Chat> photos;


    /**
     * Stores the list and map as given. The inflater comes from the same activity, so rows inherit
     * its theme.
     */
    public DialogPersonAdapter(SudyActivity ctx, List<Chat> chatList, Map<Long, ShowHeadResult> map, ViewGroup root) {
        this.ctx = ctx;
        this.chatList = chatList;
        this.map = map;
        parser = new SmileyParser(ctx);
        this.mInflater = LayoutInflater.from(this.ctx);
        rootCon = root;
    }

    @Override
    public int getCount() {
        // The count is read live from the shared list, so the caller must call
        // notifyDataSetChanged after changing it outside this class.
        return chatList.size();
    }

    @Override
    public Object getItem(int position) {
        return chatList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is used as the id, so ids move when an earlier row is deleted and are
        // not stable per message.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType must return a value from 0 to 3 to match this count. A layout added
        // later needs this number raised with it.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in order and the first match wins. A message with content type 20 and
        // unread style "app" gets type 3 even when its decoration has no bubble. A recall gets
        // type 0 whatever its content type.
        Chat chat = (Chat) getItem(position);
        if (chat.getImSysSubtype().equals("ucp_recall")) {
            return 0;
        } else if (chat.getMessageType() == 0 && chat.getImSysSubtype().equals("im_friendVerify") && chat.getImFriendVerifyCommand().equals("agree")) {
            return 0;
        } else if (chat.getContentType() == 16 && chat.getChatNews().getBubble() == 0) {
            return 1;
        } else if (chat.getContentType() == 20 && chat.getImUnReadStyle().equals("app")) {
            return 3;
        } else if (chat.getContentType() == 20 && chat.getChatMix() != null && chat.getChatMix().getDecoration() != null && !chat.getChatMix().getDecoration().isBubble()) {
            return 1;
        }
        // Everything not matched above, including text, media and bubbled news or mix, uses the
        // normal chat bubble layout.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View view = null;
        PersonViewHolder viewHolder = null;
        final Chat iCurChat = (Chat) getItem(position);
        // The view type is worked out again for each branch test. A recycled convertView always
        // belongs to the same type, so the holder read from its tag matches the layout.
        if (getItemViewType(position) == 0) {
            if (convertView != null) {
                // Reused views keep the holder made at inflation. Only the fields for this layout
                // were filled, and the rest of the holder stays null.
                viewHolder = (PersonViewHolder) convertView.getTag();
                view = convertView;
            } else {
                viewHolder = new PersonViewHolder();
                view = mInflater.inflate(R.layout.item_dialog_text, parent, false);

                viewHolder.timeLayout = (LinearLayout) view.findViewById(R.id.msg_system_time_layout);
                viewHolder.timeView = (TextView) view.findViewById(R.id.msg_system_time);
                viewHolder.refusedTipTextView = (TextView) view.findViewById(R.id.msg_system_accept);

                view.setTag(viewHolder);
            }

            // Only recalls fill the tip text. For the friend-verify case this branch does not
            // touch the text view.
            if (iCurChat.getImSysSubtype().equals("ucp_recall")) {
                viewHolder.refusedTipTextView.setText(iCurChat.getContent());
            }

            // System lines never show the time header, whatever the gap from the previous row.
            viewHolder.timeLayout.setVisibility(View.GONE);
        } else if (getItemViewType(position) == 1) {
            if (convertView != null) {
                viewHolder = (PersonViewHolder) convertView.getTag();
                view = convertView;
            } else {
                viewHolder = new PersonViewHolder();
                view = mInflater.inflate(R.layout.item_dialog_complex, parent, false);
                viewHolder.timeLayout = (LinearLayout) view.findViewById(R.id.msg_complex_time_layout);
                viewHolder.timeView = (TextView) view.findViewById(R.id.msg_complex_time);
                viewHolder.itemNewsLayout = (ItemDialogNewsLayout) view.findViewById(R.id.msg_complex_news_layout);
                viewHolder.itemMixLayout = (ItemDialogMixLayout) view.findViewById(R.id.msg_complex_mix_layout);
                viewHolder.contentLayout = (LinearLayout) view.findViewById(R.id.im_mix_ll);
                view.setTag(viewHolder);
            }
            // The time text is formatted from the epoch-millisecond timestamp. This branch sets
            // the text but never changes the header's visibility, so the layout's own setting
            // applies.
            Date iItem = new Date();
            iItem.setTime(iCurChat.getTimeStamp());
            viewHolder.timeView.setText(DateUtil.getDateStr2(iItem));
            // Both cards are toggled on every bind because the holder is reused across news and
            // mix rows of the same type.
            if (iCurChat.getContentType() == 16) {
                viewHolder.itemNewsLayout.setVisibility(View.VISIBLE);
                viewHolder.itemMixLayout.setVisibility(View.GONE);
                // The complex card passes false here, while the bubble path in showByContentType
                // passes true for the same news data.
                viewHolder.itemNewsLayout.setChatData(iCurChat, false);
            } else if (iCurChat.getContentType() == 20) {
                viewHolder.itemNewsLayout.setVisibility(View.GONE);
                viewHolder.itemMixLayout.setVisibility(View.VISIBLE);
                viewHolder.itemMixLayout.setMixText(iCurChat.getChatMix());
                // Only mix cards get a long-press menu in this branch. Its position is captured so
                // the listener can tell the complex layout apart later.
                MsgOnLongClickListener onLongListener = new MsgOnLongClickListener(position, iCurChat);
                viewHolder.contentLayout.setOnLongClickListener(onLongListener);
            }
        } else if (getItemViewType(position) == 3) {
            if (convertView != null) {
                viewHolder = (PersonViewHolder) convertView.getTag();
                view = convertView;
            } else {
                viewHolder = new PersonViewHolder();
                view = mInflater.inflate(R.layout.item_dialog_msg_component, parent, false);
                viewHolder.timeLayout = (LinearLayout) view.findViewById(R.id.msg_compon_time_layout);
                viewHolder.timeView = (TextView) view.findViewById(R.id.msg_compon_time);
                viewHolder.contentLayout = (LinearLayout) view.findViewById(R.id.msg_compon_layout);
                viewHolder.headView = (ImageView) view.findViewById(R.id.msg_compon_bg);
                viewHolder.itemMixLayout = view.findViewById(R.id.msg_compon_content);
                viewHolder.footView = (ImageView) view.findViewById(R.id.msg_compon_unread);
                view.setTag(viewHolder);
            }
            Date iItem = new Date();
            iItem.setTime(iCurChat.getTimeStamp());
            viewHolder.timeView.setText(DateUtil.getDateStr2(iItem));
            // The first row of the list always shows its time header, since there is no earlier
            // message to compare with.
            if (position == 0) {
                viewHolder.timeLayout.setVisibility(View.VISIBLE);
            } else {
                // For "b:" chatters the header is hidden when the message is close in time to the
                // previous row. With NanWaiTeacher set to 1 the window is 10 minutes, so 09:00
                // then 09:08 hides it. Otherwise isInOneDay decides. Rows from other chatters keep
                // whatever visibility the view already has.
                long curTime = iCurChat.getTimeStamp();
                Chat lastChat = (Chat) getItem(position - 1);
                long lastTime = lastChat.getTimeStamp();
                if (iCurChat.getChatterId().startsWith("b:")) {
                    if (Urls.NanWaiTeacher == 1) {
                        if (DateUtil.isInMinutes(lastTime, curTime, 10)) {
                            viewHolder.timeLayout.setVisibility(View.GONE);
                        } else {
                            viewHolder.timeLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (DateUtil.isInOneDay(lastTime, curTime)) {
                            viewHolder.timeLayout.setVisibility(View.GONE);
                        } else {
                            viewHolder.timeLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // isDeal marks a message as handled or read. A read card hides the unread marker and
            // uses the read colour. An unread card shows the marker, and its colour depends on
            // whether TargetType is 316.
            if (iCurChat.isDeal()) {
                viewHolder.footView.setVisibility(View.GONE);
                viewHolder.headView.setBackgroundColor(ctx.getResources().getColor(R.color.dialog_msg_com_read));
            } else {
                viewHolder.footView.setVisibility(View.VISIBLE);
                if (Urls.TargetType == 316) {
                    viewHolder.headView.setBackgroundColor(ctx.getResources().getColor(R.color.dialog_msg_comz_zyful_unread));
                } else {
                    viewHolder.headView.setBackgroundColor(ctx.getResources().getColor(R.color.dialog_msg_com_unread));
                }

            }
            // After the card is filled, openChat runs with isNewsComponent true, so clicking an
            // app card also marks it read through dealChatFromNet.
            viewHolder.itemMixLayout.setVisibility(View.VISIBLE);
            viewHolder.itemMixLayout.setMixText(iCurChat.getChatMix());
            MsgOnLongClickListener onLongListener = new MsgOnLongClickListener(position, iCurChat);
            viewHolder.contentLayout.setOnLongClickListener(onLongListener);
            openChat(iCurChat, viewHolder, true);
        } else {
            if (convertView != null) {
                viewHolder = (PersonViewHolder) convertView.getTag();
                view = convertView;
            } else {
                viewHolder = new PersonViewHolder();
                view = mInflater.inflate(R.layout.item_dialog_normal, parent, false);

                viewHolder.timeLayout = (LinearLayout) view.findViewById(R.id.msg_dialog_time_layout);
                viewHolder.timeView = (TextView) view.findViewById(R.id.msg_dialog_time);
                viewHolder.headView = (ImageView) view.findViewById(R.id.msg_dialog_other);
                viewHolder.dialogTextView = (TextView) view.findViewById(R.id.msg_dialog_detail_text);
                viewHolder.dialogImageView = (ImageView) view.findViewById(R.id.msg_dialog_detail_img);
                viewHolder.imageLayout = (LinearLayout) view.findViewById(R.id.msg_dialog_content_img_layout);
                viewHolder.itemSoundLayout = (ItemDialogSoundLayout) view.findViewById(R.id.msg_dialog_sound_layout);

                viewHolder.itemFileLayout = (ItemDialogFileLayout) view.findViewById(R.id.msg_dialog_file_layout);
                viewHolder.itemNewsLayout = (ItemDialogNewsLayout) view.findViewById(R.id.msg_dialog_news_layout);
                viewHolder.itemMixLayout = (ItemDialogMixLayout) view.findViewById(R.id.msg_dialog_mix_layout);
                viewHolder.itemPositionLayout = (ItemDialogPositionLayout) view.findViewById(R.id.msg_dialog_position_layout);
                viewHolder.itemLinkLayout = (ItemDialogLinkLayout) view.findViewById(R.id.msg_dialog_link_layout);
                viewHolder.itemVideoLayout = (ItemDialogVideoLayout) view.findViewById(R.id.msg_dialog_video_layout);

                viewHolder.footView = (ImageView) view.findViewById(R.id.msg_dialog_my);
                viewHolder.layout = (LinearLayout) view.findViewById(R.id.msg_dialog_detail_layout);
                viewHolder.stateLayout = (LinearLayout) view.findViewById(R.id.chat_state_layout);
                viewHolder.blankView = view.findViewById(R.id.chat_blank_view);
                viewHolder.contentLayout = (LinearLayout) view.findViewById(R.id.dialog_content_view);
                viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.chat_progress_bar);
                viewHolder.sendFail = (ImageView) view.findViewById(R.id.chat_send_fail);
                viewHolder.refusedTipTextView = (TextView) view.findViewById(R.id.msg_refused_tip);
                viewHolder.nameView = view.findViewById(R.id.msg_dialog_detail_other_name);
                view.setTag(viewHolder);
            }

            Date iItem = new Date();
            iItem.setTime(iCurChat.getTimeStamp());
            viewHolder.timeView.setText(DateUtil.getDateStr2(iItem));
            // In bubble rows the header rule differs by sender. "u:" chatters use a 15-minute
            // window. "b:" chatters use the same 10-minute or date rule as app cards, except that
            // isInSameDay is used instead of isInOneDay.
            if (position == 0) {
                viewHolder.timeLayout.setVisibility(View.VISIBLE);
            } else {
                long curTime = iCurChat.getTimeStamp();
                Chat lastChat = (Chat) getItem(position - 1);
                long lastTime = lastChat.getTimeStamp();
                if (iCurChat.getChatterId().startsWith("u:")) {
                    if (DateUtil.isInFifteenMinutes(lastTime, curTime)) {
                        viewHolder.timeLayout.setVisibility(View.GONE);
                    } else {
                        viewHolder.timeLayout.setVisibility(View.VISIBLE);
                    }
                } else if (iCurChat.getChatterId().startsWith("b:")) {
                    if (Urls.NanWaiTeacher == 1) {
                        if (DateUtil.isInMinutes(lastTime, curTime, 10)) {
                            viewHolder.timeLayout.setVisibility(View.GONE);
                        } else {
                            viewHolder.timeLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (DateUtil.isInSameDay(lastTime, curTime)) {
                            viewHolder.timeLayout.setVisibility(View.GONE);
                        } else {
                            viewHolder.timeLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            //自己发的消息
            if (iCurChat.getInOut() == 1) {
                // A message this account sent is drawn on the right. The other side's name and
                // head are hidden, the own avatar and delivery-state area are shown, and the blank
                // spacer is removed.
                viewHolder.nameView.setVisibility(View.GONE);
                viewHolder.headView.setVisibility(View.GONE);
                viewHolder.footView.setVisibility(View.VISIBLE);
                viewHolder.stateLayout.setVisibility(View.VISIBLE);
                viewHolder.blankView.setVisibility(View.GONE);

                // The bubble colour picks a drawable named "my_dialog_bg_" plus the colour, looked
                // up by name at run time. getIdentifier returns 0 when no such drawable exists.
                // This expression checks getDecoration() for null, as getItemViewType does.
                if ((iCurChat.getContentType() == 20) && (iCurChat.getChatMix() != null) && (iCurChat.getChatMix().getDecoration() != null) && (iCurChat.getChatMix().getDecoration().getBubbleColor() != null) && (iCurChat.getChatMix().getDecoration().getBubbleColor().length() > 0)) {
                    // For example, a bubble colour "red" looks for drawable "my_dialog_bg_red" in
                    // the package named by SeuUtil.SUDY_TAG.
                    int resId = ctx.getResources().getIdentifier("my_dialog_bg_" + iCurChat.getChatMix().getDecoration().getBubbleColor(), "drawable", SeuUtil.SUDY_TAG);
                    viewHolder.contentLayout.setBackgroundResource(resId);
                } else {
                    viewHolder.contentLayout.setBackgroundResource(R.drawable.my_dialog_bg);
                }
                //点击自己线条查看详情
                viewHolder.footView.setOnClickListener(v -> {
                    SoftInputUtil.hideSoftInput(v);
                    Intent intent = new Intent(ctx, UserDetailActivity.class);
                    ctx.startActivity(intent);
                });
                // When there is no current user the head is left empty and the row is still
                // bound.
                User u = SeuMobileUtil.getCurrentUser();
                if (u == null) {
                    // The delivery-state setup and content binding still run for this row.
                    viewHolder.footView.setImageDrawable(null);
                } else {
                    ShowHeadUtil.getInstance(ctx).showContactListHead(u, viewHolder.footView);
                }
                // Right gravity pushes the bubble and avatar to the right edge for sent messages.
                viewHolder.layout.setGravity(Gravity.RIGHT);
                // 设置进度条状态
                if (iCurChat.getDeliverStatus() == 1) {
                    viewHolder.refusedTipTextView.setVisibility(View.GONE);
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    viewHolder.sendFail.setVisibility(View.GONE);
                } else if (iCurChat.getDeliverStatus() == 3) {
                    viewHolder.refusedTipTextView.setVisibility(View.GONE);
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.sendFail.setVisibility(View.VISIBLE);
                    // A new FailClick is made on each bind so the menu acts on this row's chat,
                    // not on whatever chat the recycled view held before.
                    viewHolder.sendFail.setOnClickListener(new FailClick(iCurChat));
                } else if (iCurChat.getDeliverStatus() == 6) {
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.sendFail.setVisibility(View.GONE);
                    viewHolder.refusedTipTextView.setVisibility(View.VISIBLE);
                    viewHolder.refusedTipTextView.setText(ctx.getResources().getString(R.string.msg_unrecive));
                } else if (iCurChat.getDeliverStatus() == 7) {
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.sendFail.setVisibility(View.GONE);
                    viewHolder.refusedTipTextView.setVisibility(View.VISIBLE);
                    viewHolder.refusedTipTextView.setText(ctx.getResources().getString(R.string.msg_unrecive_not_found));
                } else {
                    viewHolder.refusedTipTextView.setVisibility(View.GONE);
                    viewHolder.progressBar.setVisibility(View.GONE);
                    viewHolder.sendFail.setVisibility(View.GONE);
                }
            } else {
                // Received messages keep the name hidden even though its text is set, so showing
                // it later needs only a visibility change.
                viewHolder.nameView.setVisibility(View.GONE);
                viewHolder.nameView.setText(iCurChat.getChatterName());
                viewHolder.refusedTipTextView.setVisibility(View.GONE);
                viewHolder.headView.setVisibility(View.VISIBLE);
                viewHolder.footView.setVisibility(View.GONE);
                viewHolder.stateLayout.setVisibility(View.GONE);
                viewHolder.blankView.setVisibility(View.VISIBLE);

                if ((iCurChat.getContentType() == 20) && (iCurChat.getChatMix() != null) && (iCurChat.getChatMix().getDecoration() != null) && (iCurChat.getChatMix().getDecoration().getBubbleColor() != null) && (iCurChat.getChatMix().getDecoration().getBubbleColor().length() > 0)) {
                    // The same name-based bubble lookup as for sent messages, with the
                    // "other_dialog_bg_" prefix instead.
                    int resId = ctx.getResources().getIdentifier("other_dialog_bg_" + iCurChat.getChatMix().getDecoration().getBubbleColor(), "drawable", SeuUtil.SUDY_TAG);
                    viewHolder.contentLayout.setBackgroundResource(resId);
                } else {
                    viewHolder.contentLayout.setBackgroundResource(R.drawable.other_dialog_bg);
                }
                //点击别人线条查看详情

                Address address = new Address(iCurChat.getChatterId());
                String initials = address.getProtocol();
                if (initials.equals("u")) {
                    viewHolder.headView.setOnClickListener(v -> {
                        // If the chatter is the signed-in owner, the own detail screen opens.
                        // Otherwise the contact screen opens with the parsed numeric id.
                        // Long.parseLong throws NumberFormatException if the path is not numeric.
                        if (iCurChat.getMyId().equals(iCurChat.getChatterId())) {
                            SoftInputUtil.hideSoftInput(v);
                            Intent intent = new Intent(ctx, UserDetailActivity.class);
                            ctx.startActivity(intent);
                        } else {
                            SoftInputUtil.hideSoftInput(v);
                            Intent intent = new Intent(ctx, ContactUserDetailActivity.class);
                            intent.putExtra("fromType", "user");
                            intent.putExtra("fromActivity", "DialogNewActivity");
                            intent.putExtra("haveSearchIcon", false);
                            intent.putExtra("userName", iCurChat.getChatterName());
                            Address address1 = new Address(iCurChat.getChatterId());
                            intent.putExtra("user", Long.parseLong(address1.getPath()));
                            ctx.startActivity(intent);
                        }

                    });
                    Address address2 = new Address(iCurChat.getChatterId());
                    // The user id parsed here keys the head map. The same id is also passed to the
                    // head loader, which gets a null result when the map has no entry.
                    long uid = Long.parseLong(address2.getPath());
                    ShowHeadUtil.getInstance(ctx).showListHead(this.map.get(uid), viewHolder.headView, uid);

                } else {
                    // Box "b:0" uses a fixed drawable URI. Other boxes load their icon from the
                    // message-box URL with type=icon and boxId set to the path Address gives for
                    // the chatter id.
                    if (iCurChat.getChatterId().equals("b:0")) {
                        ImageUtil.showNetWorkRoundImage("drawable://2131231189", viewHolder.headView);
                    } else {
                        ImageUtil.showNetWorkRoundImage(Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" + address.getPath(), viewHolder.headView);
                    }
                }

                // Received bubbles align left. The spinner and fail icon are hidden as well, since
                // their state layout is already gone.
                viewHolder.layout.setGravity(Gravity.LEFT);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.sendFail.setVisibility(View.GONE);
            }
            // Content rendering and long-press wiring go to showByContentType. Click wiring comes
            // after, so openChat replaces any click listener left on the recycled content
            // container.
            MsgOnLongClickListener longListener = new MsgOnLongClickListener(position, iCurChat);
            showByContentType(iCurChat, viewHolder, longListener);
            //处理消息点击查看详情

            openChat(iCurChat, viewHolder, false);
        }

        // Every layout except the system line has a mix view. The null check skips type 0 holders,
        // whose mix field is never filled.
        if (viewHolder.itemMixLayout != null) {
            viewHolder.itemMixLayout.setMsgId(iCurChat.getId());
        }
        return view;
    }

    /**
     * Each branch sets the visibility of all nine content views because holders are reused. A view
     * missed here would keep showing the previous message's content. Codes map to views as
     * follows: 10 image, 11 sound, 12 file, 16 news, 20 mix, 13 position, 14 link, 15 video,
     * anything else text.
     */
    private void showByContentType(Chat iCurChat, PersonViewHolder viewHolder, View.OnLongClickListener longListener) {
        if (iCurChat.getContentType() == 10) {
            viewHolder.dialogTextView.setVisibility(View.GONE);
            viewHolder.itemSoundLayout.setVisibility(View.GONE);
            viewHolder.itemFileLayout.setVisibility(View.GONE);
            viewHolder.itemNewsLayout.setVisibility(View.GONE);
            viewHolder.itemMixLayout.setVisibility(View.GONE);
            viewHolder.imageLayout.setVisibility(View.VISIBLE);
            viewHolder.itemPositionLayout.setVisibility(View.GONE);
            viewHolder.itemLinkLayout.setVisibility(View.GONE);
            viewHolder.itemVideoLayout.setVisibility(View.GONE);
            viewHolder.contentLayout.setOnLongClickListener(longListener);
            // The image loads through the chat's photo object, which is given the message id with
            // the target view.
            iCurChat.getChatPhoto().showImage(viewHolder.dialogImageView, ctx, iCurChat.getId());
        } else if (iCurChat.getContentType() == 11) {
            // Sound rows set the long-click on contentLayout here. The long press is also attached
            // to the sound layout at the end of this method.
            viewHolder.contentLayout.setOnLongClickListener(longListener);
            viewHolder.itemSoundLayout.setChatData(iCurChat);
            viewHolder.dialogTextView.setVisibility(View.GONE);
            viewHolder.imageLayout.setVisibility(View.GONE);
            viewHolder.itemSoundLayout.setVisibility(View.VISIBLE);
            viewHolder.itemFileLayout.setVisibility(View.GONE);
            viewHolder.itemNewsLayout.setVisibility(View.GONE);
            viewHolder.itemMixLayout.setVisibility(View.GONE);
            viewHolder.itemPositionLayout.setVisibility(View.GONE);
            viewHolder.itemLinkLayout.setVisibility(View.GONE);
            viewHolder.itemVideoLayout.setVisibility(View.GONE);
        } else if (iCurChat.getContentType() == 12) {
            // The file card gets the whole chat, so it can read the document fields itself.
            viewHolder.itemFileLayout.setChatData(iCurChat);
            viewHolder.dialogTextView.setVisibility(View.GONE);
            viewHolder.imageLayout.setVisibility(View.GONE);
            viewHolder.itemSoundLayout.setVisibility(View.GONE);
            viewHolder.itemFileLayout.setVisibility(View.VISIBLE);
            viewHolder.itemNewsLayout.setVisibility(View.GONE);
            viewHolder.itemMixLayout.setVisibility(View.GONE);
            viewHolder.itemPositionLayout.setVisibility(View.GONE);
            viewHolder.itemLinkLayout.setVisibility(View.GONE);
            viewHolder.itemVideoLayout.setVisibility(View.GONE);
            viewHolder.contentLayout.setOnLongClickListener(longListener);
        } else if (iCurChat.getContentType() == 16) {
            viewHolder.dialogTextView.setVisibility(View.GONE);
            viewHolder.imageLayout.setVisibility(View.GONE);
            viewHolder.itemSoundLayout.setVisibility(View.GONE);
            viewHolder.itemFileLayout.setVisibility(View.GONE);
            viewHolder.itemNewsLayout.setVisibility(View.VISIBLE);
            // The bubble layout passes true where the complex card passed false for the same news
            // data.
            viewHolder.itemNewsLayout.setChatData(iCurChat, true);
            viewHolder.contentLayout.setOnLongClickListener(longListener);
            viewHolder.itemMixLayout.setVisibility(View.GONE);
            viewHolder.itemPositionLayout.setVisibility(View.GONE);
            viewHolder.itemLinkLayout.setVisibility(View.GONE);
            viewHolder.itemVideoLayout.setVisibility(View.GONE);
        } else if (iCurChat.getContentType() == 20) {
            viewHolder.dialogTextView.setVisibility(View.GONE);
            viewHolder.imageLayout.setVisibility(View.GONE);
            viewHolder.itemSoundLayout.setVisibility(View.GONE);
            viewHolder.itemFileLayout.setVisibility(View.GONE);
            viewHolder.itemNewsLayout.setVisibility(View.GONE);
            viewHolder.itemMixLayout.setVisibility(View.VISIBLE);
            // Mix content is set from the chat's mix object. This bubble path does not check it
            // for null before handing it on.
            viewHolder.itemMixLayout.setMixText(iCurChat.getChatMix());
            viewHolder.contentLayout.setOnLongClickListener(longListener);
            viewHolder.itemPositionLayout.setVisibility(View.GONE);
            viewHolder.itemLinkLayout.setVisibility(View.GONE);
            viewHolder.itemVideoLayout.setVisibility(View.GONE);
        } else if (iCurChat.getContentType() == 13) {
            viewHolder.dialogTextView.setVisibility(View.GONE);
            viewHolder.imageLayout.setVisibility(View.GONE);
            viewHolder.itemSoundLayout.setVisibility(View.GONE);
            viewHolder.itemFileLayout.setVisibility(View.GONE);
            viewHolder.itemNewsLayout.setVisibility(View.GONE);
            viewHolder.itemMixLayout.setVisibility(View.GONE);
            viewHolder.itemLinkLayout.setVisibility(View.GONE);
            viewHolder.itemPositionLayout.setVisibility(View.VISIBLE);
            viewHolder.itemPositionLayout.setChatData(iCurChat);
            viewHolder.itemVideoLayout.setVisibility(View.GONE);
            viewHolder.contentLayout.setOnLongClickListener(longListener);
        } else if (iCurChat.getContentType() == 14) {
            viewHolder.dialogTextView.setVisibility(View.GONE);
            viewHolder.imageLayout.setVisibility(View.GONE);
            viewHolder.itemSoundLayout.setVisibility(View.GONE);
            viewHolder.itemFileLayout.setVisibility(View.GONE);
            viewHolder.itemNewsLayout.setVisibility(View.GONE);
            viewHolder.itemMixLayout.setVisibility(View.GONE);
            viewHolder.itemPositionLayout.setVisibility(View.GONE);
            viewHolder.itemLinkLayout.setVisibility(View.VISIBLE);
            viewHolder.itemLinkLayout.setChatData(iCurChat);
            viewHolder.itemVideoLayout.setVisibility(View.GONE);
            viewHolder.contentLayout.setOnLongClickListener(longListener);
        } else if (iCurChat.getContentType() == 15) {
            viewHolder.dialogTextView.setVisibility(View.GONE);
            viewHolder.imageLayout.setVisibility(View.GONE);
            viewHolder.itemSoundLayout.setVisibility(View.GONE);
            viewHolder.itemFileLayout.setVisibility(View.GONE);
            viewHolder.itemNewsLayout.setVisibility(View.GONE);
            viewHolder.itemMixLayout.setVisibility(View.GONE);
            viewHolder.itemPositionLayout.setVisibility(View.GONE);
            viewHolder.itemLinkLayout.setVisibility(View.GONE);
            viewHolder.itemVideoLayout.setVisibility(View.VISIBLE);
            viewHolder.itemVideoLayout.setChatData(iCurChat);
            viewHolder.contentLayout.setOnLongClickListener(longListener);
        } else {
            viewHolder.imageLayout.setVisibility(View.GONE);
            viewHolder.itemSoundLayout.setVisibility(View.GONE);
            viewHolder.itemFileLayout.setVisibility(View.GONE);
            viewHolder.itemNewsLayout.setVisibility(View.GONE);
            viewHolder.itemMixLayout.setVisibility(View.GONE);
            viewHolder.dialogTextView.setVisibility(View.VISIBLE);
            viewHolder.itemPositionLayout.setVisibility(View.GONE);
            viewHolder.itemLinkLayout.setVisibility(View.GONE);
            viewHolder.itemVideoLayout.setVisibility(View.GONE);

            String content = iCurChat.getContent();
            // Contents longer than one character may carry links and take the span path. Shorter
            // ones are only set as text. In both cases, if the parsed result has one character or
            // fewer, four spaces are put in front, so "a" shows as "    a".
            if (content.length() > 1) {

                // parser.replace runs up to three times here, once for the length test and once
                // for the chosen branch, so each call must return equal output for the same input.
                viewHolder.dialogTextView.setText(parser.replace(content, false).length() > 1 ? parser.replace(content, false) : "    " + parser.replace(content, false));
                viewHolder.contentLayout.setOnLongClickListener(longListener);
                // URL spans exist only when the text view's stored text is spannable. Otherwise
                // the plain text is shown without link handling.
                if (viewHolder.dialogTextView.getText() instanceof Spannable) {

                    boolean iLinkFlag = false;
                    // The link flag is true only when the chat's link URL is non-null, non-empty
                    // and not the literal string "null". It is passed to each replacement span.
                    if ((iCurChat.getImLinkUrl() != null) && (!iCurChat.getImLinkUrl().equals("")) && (!iCurChat.getImLinkUrl().equals("null"))) {
                        iLinkFlag = true;
                    }

                    Spannable span = (Spannable) viewHolder.dialogTextView.getText();
                    // Span positions are read from the original text, then applied to a copy with
                    // the same characters, so start and end offsets line up one to one.
                    URLSpan[] urls = span.getSpans(0, viewHolder.dialogTextView.getText().length(), URLSpan.class);

                    SpannableStringBuilder style = new SpannableStringBuilder(viewHolder.dialogTextView.getText());
                    for (URLSpan url : urls) {
                        style.removeSpan(url);
                        // Each default URL span is swapped for a MyURLSpan on the same range.
                        // EXCLUSIVE_INCLUSIVE makes text inserted at the span's end extend the
                        // span.
                        style.setSpan(new MyURLSpan(ctx, url.getURL(), iLinkFlag), span.getSpanStart(url), span.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    viewHolder.dialogTextView.setText(style);
                    // The movement method makes the spans respond to taps. The text view also gets
                    // the long listener, so a long press on the text still opens the message menu.
                    viewHolder.dialogTextView.setMovementMethod(LinkMovementClickMethod.getInstance());
                    viewHolder.dialogTextView.setOnLongClickListener(longListener);
                }
            } else {
                viewHolder.dialogTextView.setText(parser.replace(content, false).length() > 1 ? parser.replace(content, false) : "    " + parser.replace(content, false));
                viewHolder.contentLayout.setOnLongClickListener(longListener);
            }
        }
        // The sound layout gets the long listener on every bind, whether or not it is visible.
        viewHolder.itemSoundLayout.setOnLongClickListener(longListener);
    }

    /**
     * Only contentLayout clicks are set here. Every path assigns a listener; app messages that
     * have no link and are not from a "b:" box other than "b:0" get none.
     */
    private void openChat(final Chat iCurChat, PersonViewHolder viewHolder, final boolean isNewsComponent) {
        if (iCurChat.getMessageType() == 3) {//app 应用消息
            if ((iCurChat.getImLinkUrl() != null) && (!iCurChat.getImLinkUrl().equals("")) && (!iCurChat.getImLinkUrl().equals("null"))) {
                viewHolder.contentLayout.setOnClickListener(v -> {
                    // Only app-card rows pass true, so only they report the message as read before
                    // navigating.
                    if (isNewsComponent) {
                        dealChatFromNet(iCurChat);
                    }

                    User cU = SeuMobileUtil.getCurrentUser();
                    String attributes = "iportal.im.imid=" + iCurChat.getId() + "&iportal.im.recvUid=" + (cU == null ? "" : cU.getId()) + "&iportal.im.recvUxid=" + (cU == null ? "" : cU.getUxid()) + "&iportal.im.recvBoxId=" + "&ucp_sendMsgId=" + iCurChat.getImAttrbutes("ucp_sendMsgId");

                    String linkUrl = iCurChat.getImLinkUrl();
                    int address = linkUrl.indexOf("?");
                    if (address != -1) {
                        linkUrl += "&" + attributes;
                    } else {
                        linkUrl += "?" + attributes;
                    }

                    Intent intent = new Intent(ctx, WebAppActivity.class);

                    intent.putExtra(WebAppActivity.AppUrl, linkUrl);
                    ctx.startActivity(intent);
                });
            } else {
                // The listener is cleared first because the view may be recycled. Then only boxes
                // other than "b:0" get a click that hands the chat to
                // ChatOperationUtil.openAppMsg.
                viewHolder.contentLayout.setOnClickListener(null);
                if (iCurChat.getChatterId().startsWith("b:")) {
                    if (!iCurChat.getChatterId().equals("b:0")) {
                        viewHolder.contentLayout.setOnClickListener(v -> {

                            if (isNewsComponent) {
                                dealChatFromNet(iCurChat);
                            }

                            ChatOperationUtil.openAppMsg(ctx, iCurChat);
                        });
                    }
                }
            }
        } else if (iCurChat.getChatterId().startsWith("u:") || iCurChat.getChatterId().startsWith("b:")) {
            if (iCurChat.getContentType() == 1 || iCurChat.getContentType() == 10) {
                viewHolder.contentLayout.setOnClickListener(v -> {
                    SoftInputUtil.hideSoftInput(v);
                    Intent intent = new Intent(ctx, DialogPictureActivity.class);
                    intent.putExtra("chatId", iCurChat.getId());
                    intent.putExtra("type", "1");
                    intent.putExtra("photos", photos);
                    ctx.startActivityForResult(intent, 3004);
                });
            } else if (iCurChat.getContentType() == 12) {
                viewHolder.contentLayout.setOnClickListener(v -> {
                    // The keyboard is hidden through the focused view's window token. This is
                    // skipped when nothing has focus, which avoids calling getWindowToken on null.
                    if (ctx.getCurrentFocus() != null) {
                        ((InputMethodManager) ctx
                                .getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(ctx
                                        .getCurrentFocus().getWindowToken(), 0);
                    }
                    Intent intent = new Intent(ctx, DialogFileDetailActivity.class);
                    intent.putExtra("chatId", iCurChat.getId());
                    intent.putExtra("doc", iCurChat.getChatDocument());
                    ctx.startActivityForResult(intent, 3031);
                });
            } else if (iCurChat.getContentType() == 13) {
                viewHolder.contentLayout.setOnClickListener(v -> {
                    if (ctx.getCurrentFocus() != null) {
                        ((InputMethodManager) ctx
                                .getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(ctx
                                        .getCurrentFocus().getWindowToken(), 0);
                    }
                    Intent intent = new Intent(ctx, DialogMapDetailActivity.class);
                    intent.putExtra("chatId", iCurChat.getId());
                    ctx.startActivity(intent);
                });
            } else if (iCurChat.getContentType() == 14) {
                viewHolder.contentLayout.setOnClickListener(v -> {
                    if (ctx.getCurrentFocus() != null) {
                        ((InputMethodManager) ctx
                                .getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(ctx
                                        .getCurrentFocus().getWindowToken(), 0);
                    }
                    Intent intent = new Intent(ctx, WebAppActivity.class);
                    intent.putExtra(WebAppActivity.AppUrl, iCurChat.getChatLink().getHref());
                    String appName = iCurChat.getChatLink().getTitle();
                    // The web app title falls back to the link's href when the link title is null
                    // or empty.
                    if (appName == null || appName.length() == 0) {
                        appName = iCurChat.getChatLink().getHref();
                    }
                    intent.putExtra(WebAppActivity.AppName, appName);
                    ctx.startActivity(intent);
                });
            } else {
                // 其他类型点击不做处理
                viewHolder.contentLayout.setOnClickListener(v -> {
                });
            }
        } else {
            // Chatters that are neither "u:" nor "b:" get a click that only marks app cards read.
            // For bubble rows the listener does nothing.
            viewHolder.contentLayout.setOnClickListener(v -> {
                if (isNewsComponent) {
                    dealChatFromNet(iCurChat);
                }
            });
        }
    }

    /**
     * Created on each bind with the row's position and chat. It builds one of four tip menus from
     * the message's state and type.
     */
    class MsgOnLongClickListener implements View.OnLongClickListener {
        Chat iCur;
        private int position;
        private int chooseItem;

        public MsgOnLongClickListener(int position, Chat iCur) {
            super();
            this.iCur = iCur;
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            // The popup is anchored at the view's horizontal centre and top edge on screen. A view
            // at left 100 and width 200 gives an anchor x of 200.
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            float top = location[1];
            float left = location[0];
            Log.e("", "OldListY:" + top);

            // The menus are checked in order. First, a delivered (status 2) type-0 message, with
            // TargetType not 241 or 901 and SendMsg 1, gets copy, forward and delete. Second, a
            // complex-layout mix gets delete only. Third, any type outside the media list gets
            // copy and delete. Otherwise the row gets forward and delete.
            if ((iCur.getDeliverStatus() == 2) && (iCur.getContentType() != 20) && (Urls.TargetType != 241) && (Urls.TargetType != 901) && (Urls.SendMsg == 1) && (iCur.getContentType() == 0)) {
                new QQTipView.Builder(ctx, rootCon, (int) left + v.getWidth() / 2, (int) top)
                        .addItem(new QQTipItem("复制"))
                        .addItem(new QQTipItem("转发"))
                        .addItem(new QQTipItem("删除"))
                        .setOnItemClickListener(new QQTipView.OnItemClickListener() {

                            @Override
                            public void onItemClick(String tag, int positionItem) {
                                // positionItem is the index of the tapped entry in the order the
                                // items were added: 0 for the first.
                                if (positionItem == 0) {
                                    ClipboardManager clipboard = (ClipboardManager) ctx
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                    // Copy refuses media and card types with a toast and puts an
                                    // empty string on the clipboard. Only text content is copied.
                                    if ((iCur.getContentType() == 1) || (iCur.getContentType() == 10)) {
                                        ToastUtil.show("图片不能复制到剪贴板");
                                        clipboard.setText("");
                                    } else if ((iCur.getContentType() == 13)) {
                                        ToastUtil.show("位置不能复制到剪贴板");
                                        clipboard.setText("");
                                    } else if ((iCur.getContentType() == 14)) {
                                        ToastUtil.show("链接不能复制到剪贴板");
                                        clipboard.setText("");
                                    } else if ((iCur.getContentType() == 15)) {
                                        ToastUtil.show("视频不能复制到剪贴板");
                                        clipboard.setText("");
                                    } else if ((iCur.getContentType() == 4) || (iCur.getContentType() == 11)) {
                                        ToastUtil.show("语音不能复制到剪贴板");
                                        clipboard.setText("");
                                    } else if (iCur.getContentType() == 12) {
                                        ToastUtil.show("文件不能复制到剪贴板");
                                        clipboard.setText("");
                                    } else if ((iCur.getContentType() == 16)) {
                                        ToastUtil.show("新闻不能复制到剪贴板");
                                        clipboard.setText("");
                                    } else if ((iCur.getContentType() == 20)) {
                                        ToastUtil.show("不能复制到剪贴板");
                                        clipboard.setText("");
                                    } else {
                                        String ref = iCur.getContent();
                                        // Each inline mention tag is replaced by one space before
                                        // copying. "hi <at uid=1 uxid=2 name=x/>!" becomes "hi
                                        // !". The lazy match stops at the first "/>" after uid,
                                        // uxid and name.
                                        ref = ref.replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " ");
                                        clipboard.setText(ref);
                                    }
                                } else if (positionItem == 1) {
                                    if (iCur.getContentType() == 20) {
                                        ToastUtil.show("不能转发");
                                        return;
                                    }
                                    // Forwarding builds a new chat from this one's content and
                                    // type. Resource ids get the "ref:<message id>:" prefix unless
                                    // they already start with "ref". For example, id m1 and
                                    // resource abc give "ref:m1:abc", and forwarding that again
                                    // leaves it unchanged.
                                    Chat refChat = ChatOperationUtil.refChat(ctx, iCur.getContent(), iCur.getContentType());
                                    String resId = ChatOperationUtil.getResId(iCur);
                                    String thumbResId = ChatOperationUtil.getThumbResId(iCur);
                                    if ((resId.length() > 0) && (!resId.startsWith("ref"))) {
                                        resId = "ref:" + iCur.getId() + ":" + resId;
                                        ChatOperationUtil.setResId(refChat, resId);
                                    }
                                    if ((thumbResId != null) && (thumbResId.length() > 0) && (!thumbResId.startsWith("ref"))) {
                                        thumbResId = "ref:" + iCur.getId() + ":" + thumbResId;
                                        ChatOperationUtil.setThumbResId(refChat, thumbResId);
                                    }
                                    // The forwarded copy is marked delivered only when the source
                                    // is delivered. Otherwise it is marked as sending.
                                    if (iCur.getDeliverStatus() == 2) {
                                        refChat.setDeliverStatus(2);
                                    } else {
                                        refChat.setDeliverStatus(1);
                                    }

                                    // The forwarded chat goes to the conversation picker as an
                                    // intent extra, so Chat must be serializable or parcelable.
                                    Intent intent = new Intent(ctx, DialogRefSelectConvActivity.class);
                                    intent.putExtra("refChat", refChat);
                                    ctx.startActivity(intent);
                                } else if (positionItem == 2) {
                                    // Deletion is confirmed first. Statuses 1, 3, 6 and 7 are
                                    // removed from the device only. Status 2 and any other value,
                                    // such as 0, first ask the server through deleteMsgFromNet.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setTitle("删除后将不会出现在消息列表中");
                                    builder.setPositiveButton("删除", (dialog, which) -> {

                                        if (iCur.getDeliverStatus() == 3) {
                                            deleteMsgFromLocal(iCur);
                                        } else if (iCur.getDeliverStatus() == 1) {
                                            deleteMsgFromLocal(iCur);
                                        } else if (iCur.getDeliverStatus() == 2) {
                                            deleteMsgFromNet(iCur);
                                        } else {
                                            if ((iCur.getDeliverStatus() == 6) || (iCur.getDeliverStatus() == 7)) {
                                                deleteMsgFromLocal(iCur);
                                            } else {
                                                deleteMsgFromNet(iCur);
                                            }
                                        }
                                        // The dialog is dismissed after the delete call returns.
                                        // The server path has only started its request by then.
                                        dialog.dismiss();
                                    });
                                    builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
                                    builder.show();
                                }
                            }

                            @Override
                            public void dismiss() {

                            }
                        })
                        .create();
            } else if (getItemViewType(position) == 1 && (iCur.getContentType() == 20)) {
                // A mix shown as a borderless card can only be deleted. It uses the same
                // status-based routing as the other menus.
                new QQTipView.Builder(ctx, rootCon, (int) left + v.getWidth() / 2, (int) top)
                        .addItem(new QQTipItem("删除"))
                        .setOnItemClickListener(new QQTipView.OnItemClickListener() {

                            @Override
                            public void onItemClick(String tag, int positionItem) {
                                if (positionItem == 0) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setTitle("删除后将不会出现在消息列表中");
                                    builder.setPositiveButton("删除", (dialog, which) -> {
                                        if (iCur.getDeliverStatus() == 3) {
                                            deleteMsgFromLocal(iCur);
                                        } else if (iCur.getDeliverStatus() == 1) {
                                            deleteMsgFromLocal(iCur);
                                        } else if (iCur.getDeliverStatus() == 2) {
                                            deleteMsgFromNet(iCur);
                                        } else {
                                            if ((iCur.getDeliverStatus() == 6) || (iCur.getDeliverStatus() == 7)) {
                                                deleteMsgFromLocal(iCur);
                                            } else {
                                                deleteMsgFromNet(iCur);
                                            }
                                        }
                                        dialog.dismiss();
                                    });
                                    builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
                                    builder.show();
                                }
                            }

                            @Override
                            public void dismiss() {

                            }
                        })
                        .create();
            } else if ((iCur.getContentType() != 1) && (iCur.getContentType() != 10) && (iCur.getContentType() != 4) && (iCur.getContentType() != 11) && (iCur.getContentType() != 12) && (iCur.getContentType() != 16) && (iCur.getContentType() != 20) && (iCur.getContentType() != 13) && (iCur.getContentType() != 14) && (iCur.getContentType() != 15)) {
                // Messages whose type is outside the media and card list can be copied or deleted
                // but not forwarded.
                new QQTipView.Builder(ctx, rootCon, (int) left + v.getWidth() / 2, (int) top)
                        .addItem(new QQTipItem("复制"))
                        .addItem(new QQTipItem("删除"))
                        .setOnItemClickListener(new QQTipView.OnItemClickListener() {

                            @Override
                            public void onItemClick(String tag, int positionItem) {
                                if (positionItem == 0) {

                                    ClipboardManager clipboard = (ClipboardManager) ctx
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                                    if ((iCur.getContentType() == 1) || (iCur.getContentType() == 10)) {
                                        ToastUtil.show("图片不能复制到剪贴板");
                                        clipboard.setText("");
                                    } else if ((iCur.getContentType() == 13)) {
                                        ToastUtil.show("位置不能复制到剪贴板");
                                        clipboard.setText("");
                                    } else if ((iCur.getContentType() == 14)) {
                                        ToastUtil.show("链接不能复制到剪贴板");
                                        clipboard.setText("");
                                    } else if ((iCur.getContentType() == 15)) {
                                        ToastUtil.show("视频不能复制到剪贴板");
                                        clipboard.setText("");
                                    } else if ((iCur.getContentType() == 4) || (iCur.getContentType() == 11)) {
                                        ToastUtil.show("语音不能复制到剪贴板");
                                        clipboard.setText("");
                                    } else if (iCur.getContentType() == 12) {
                                        ToastUtil.show("文件不能复制到剪贴板");
                                        clipboard.setText("");
                                    } else if ((iCur.getContentType() == 16)) {
                                        ToastUtil.show("新闻不能复制到剪贴板");
                                        clipboard.setText("");
                                    } else if ((iCur.getContentType() == 20)) {
                                        ToastUtil.show("不能复制到剪贴板");
                                        clipboard.setText("");
                                    } else {
                                        // The same mention stripping as in the first menu. Only
                                        // this branch writes real content to the clipboard.
                                        String ref = iCur.getContent();
                                        ref = ref.replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " ");
                                        clipboard.setText(ref);
                                    }
                                } else if (positionItem == 1) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setTitle("删除后将不会出现在消息列表中");
                                    // The same status routing: failed, sending and refused
                                    // messages are deleted locally, and the rest go through the
                                    // server.
                                    builder.setPositiveButton("删除", (dialog, which) -> {
                                        if (iCur.getDeliverStatus() == 3) {
                                            deleteMsgFromLocal(iCur);
                                        } else if (iCur.getDeliverStatus() == 1) {
                                            deleteMsgFromLocal(iCur);
                                        } else if (iCur.getDeliverStatus() == 2) {
                                            deleteMsgFromNet(iCur);
                                        } else {
                                            if ((iCur.getDeliverStatus() == 6) || (iCur.getDeliverStatus() == 7)) {
                                                deleteMsgFromLocal(iCur);
                                            } else {
                                                deleteMsgFromNet(iCur);
                                            }
                                        }
                                        dialog.dismiss();
                                    });
                                    builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
                                    builder.show();
                                }
                            }

                            @Override
                            public void dismiss() {

                            }
                        })
                        .create();
            } else {
                // Media types, and mix messages not drawn as complex cards, get forward and
                // delete. Forwarding a mix only shows a toast.
                new QQTipView.Builder(ctx, rootCon, (int) left + v.getWidth() / 2, (int) top)
                        .addItem(new QQTipItem("转发"))
                        .addItem(new QQTipItem("删除"))
                        .setOnItemClickListener(new QQTipView.OnItemClickListener() {

                            @Override
                            public void onItemClick(String tag, int positionItem) {
                                if (positionItem == 0) {
                                    if (iCur.getContentType() == 20) {
                                        ToastUtil.show("不能转发");
                                        return;
                                    }

                                    Chat refChat = ChatOperationUtil.refChat(ctx, iCur.getContent(), iCur.getContentType());
                                    String resId = ChatOperationUtil.getResId(iCur);
                                    String thumbResId = ChatOperationUtil.getThumbResId(iCur);
                                    // Resource ids are prefixed as in the first menu. The
                                    // thumbnail id is null-checked, while the main resource id is
                                    // used directly.
                                    if ((resId.length() > 0) && (!resId.startsWith("ref"))) {
                                        resId = "ref:" + iCur.getId() + ":" + resId;
                                        ChatOperationUtil.setResId(refChat, resId);
                                    }
                                    if ((thumbResId != null) && (thumbResId.length() > 0) && (!thumbResId.startsWith("ref"))) {
                                        thumbResId = "ref:" + iCur.getId() + ":" + thumbResId;
                                        ChatOperationUtil.setThumbResId(refChat, thumbResId);
                                    }
                                    if (iCur.getDeliverStatus() == 2) {
                                        refChat.setDeliverStatus(2);
                                    } else {
                                        refChat.setDeliverStatus(1);
                                    }

                                    Intent intent = new Intent(ctx, DialogRefSelectConvActivity.class);
                                    intent.putExtra("refChat", refChat);
                                    ctx.startActivity(intent);
                                } else if (positionItem == 1) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setTitle("删除后将不会出现在消息列表中");
                                    builder.setPositiveButton("删除", (dialog, which) -> {
                                        if (iCur.getDeliverStatus() == 3) {
                                            deleteMsgFromLocal(iCur);
                                        } else if (iCur.getDeliverStatus() == 1) {
                                            deleteMsgFromLocal(iCur);
                                        } else if (iCur.getDeliverStatus() == 2) {
                                            deleteMsgFromNet(iCur);
                                        } else {
                                            if ((iCur.getDeliverStatus() == 6) || (iCur.getDeliverStatus() == 7)) {
                                                deleteMsgFromLocal(iCur);
                                            } else {
                                                deleteMsgFromNet(iCur);
                                            }
                                        }
                                        dialog.dismiss();
                                    });
                                    builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
                                    builder.show();
                                }
                            }

                            @Override
                            public void dismiss() {

                            }
                        })
                        .create();
            }

            // Returning true consumes the long press, so a click does not also fire on the same
            // view when the finger lifts.
            return true;
        }
    }

    /**
     * Removes one message by id from the chat table. When TargetType is 241 or 901 or SendMsg is
     * 0, it also deletes the conversation row with that id. If a database call throws, the
     * exception is logged and the list is not changed.
     */
    final void deleteMsgFromLocal(Chat iCur) {
        String delIds = iCur.getId();
        try {
            Dao dao = DBHelper.getInstance(ctx).getChatDao();
            Dao dConvDao = DBHelper.getInstance(ctx).getConversationDao();
            dao.executeRaw("delete from t_m_chat where id=?", delIds);
            if ((Urls.TargetType == 241) || (Urls.TargetType == 901) || (Urls.SendMsg == 0)) {
                dConvDao.executeRaw("delete from t_m_conversation where id=?", delIds);
            }

            // The index is taken before removal so the code can tell whether the last message was
            // removed. Deleting index 4 from five rows leaves size 4, which equals pos, so the
            // conversation summary is rewritten.
            int pos = chatList.indexOf(iCur);
            chatList.remove(iCur);
            if (chatList.size() > 0) {
                Chat lastChat = chatList.get(chatList.size() - 1);
                // Listeners get the timestamp of the new last message. With no messages left they
                // get the current time instead.
                EventBus.getDefault().post(new MsgAdapterEvent(lastChat.getTimeStamp()));
                if (pos == chatList.size()) {
                    // The conversation's preview text and time are replaced with the new last
                    // message's, matched by that message's chatter id as the target id.
                    dConvDao.executeRaw("update t_m_conversation set msgContent=? , msgTimeStamp=? where targetId=?", ChatOperationUtil.getContentFromChat(ctx, lastChat), "" + lastChat.getTimeStamp(), lastChat.getChatterId());
                }
            } else {
                EventBus.getDefault().post(new MsgAdapterEvent(System.currentTimeMillis()));
            }

            // Redraws the list, which now lacks the removed row. Positions after it shift down by
            // one.
            notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * An id of "-1" has no server copy, so it goes straight to local removal. Other ids are posted
     * to the delete endpoint with the owner id.
     */
    final void deleteMsgFromNet(Chat iCur) {
        String msgIds = iCur.getId();
        if (msgIds.equals("-1")) {
            deleteMsgFromLocal(iCur);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("ownerId", iCur.getMyId());
        params.put("messageId", msgIds);
        SeuHttpClient.getClient().post(Urls.DELETE_MSG_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure nothing is removed, and the message stays both on screen and in the
                // database.
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                if (result != null) {
                    try {
                        // A "result" of "1" confirms deletion and triggers local removal. Any
                        // other value logs the server's "reason". A missing key raises
                        // JSONException, which is logged.
                        String dr = result.getString("result");
                        if (dr.equals("1")) {
                            deleteMsgFromLocal(iCur);
                        } else {
                            SeuLogUtil.error(this.toString(), result.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, result);
            }

        });
    }

    /**
     * Resends a message by marking it sending and posting it on the bus for whatever handles
     * sends. A non-empty resource path must exist as a file, or a toast is shown and the status is
     * left unchanged. Null or empty skips the check.
     */
    final void sendMsg(final Chat iCur, String resId) {
        if (resId != null) {
            if (resId.length() > 0) {
                File file = new File(resId);
                if (!file.exists()) {
                    ToastUtil.show("获取文件失败");
                    return;
                }
            }
        }
        iCur.setDeliverStatus(1);//set sending
        // The refresh comes before the bus post, so the spinner shows right away for status 1.
        notifyDataSetChanged();
        EventBus.getDefault().post(new MsgAdapterEvent(iCur, resId));
    }

    // 通知服务端消息已读，并更新本地状态
    private void dealChatFromNet(Chat iCur) {
        // Already-read messages return early, so repeated clicks send no more read commands.
        if (iCur.isDeal()) {
            return;
        }
        Command command = new Command();
        command.setMethod("setMessageRead");
        Map<String, Object> params = new HashMap<>();
        params.put("messageId", iCur.getId());
        command.setParams(params);
        // The command is sent with no callback, and the local mark follows at once without waiting
        // for the server.
        XMPPManager.getInstance().sendCommand(command, null);
        dealChatFromLocal(iCur);
    }

    /**
     * Sets the read flag in memory before the database update. If the update throws, the in-memory
     * flag stays true, and the refresh and conversation update still run.
     */
    private void dealChatFromLocal(Chat iCur) {
        try {
            Dao<Chat, String> dao = DBHelper.getInstance(ctx).getChatDao();
            iCur.setDeal(true);
            dao.update(iCur);
        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        notifyDataSetChanged();
        // Refreshes the stored conversation for this owner and chatter after the read change.
        MessageSaveUtil.updateCurrentConversation(iCur.getMyId(), iCur.getChatterId(), ctx);
    }

    /**
     * Menu for the failed-send icon: resend, copy and delete. Deleting here is local only, since a
     * failed message is not on the server.
     */
    class FailClick implements View.OnClickListener {
        Chat item;

        public FailClick(Chat item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            float top = location[1];
            float left = location[0];

            new QQTipView.Builder(ctx, rootCon, (int) left + v.getWidth() / 2, (int) top)
                    .addItem(new QQTipItem("重发"))
                    .addItem(new QQTipItem("复制"))
                    .addItem(new QQTipItem("删除"))
                    .setOnItemClickListener(new QQTipView.OnItemClickListener() {
                        @Override
                        public void onItemClick(String tag, int positionItem) {
                            if (positionItem == 0) {
                                // Resend picks the file to check by type: the photo thumbnail path
                                // for images, the audio path for sound and the document path for
                                // files. Other types pass an empty path, which skips the file
                                // check.
                                if (item.getContentType() == 10) {
                                    sendMsg(item, item.getChatPhoto().getThumb().getPath());
                                } else if (item.getContentType() == 11) {
                                    sendMsg(item, item.getChatSound().getAudio().getPath());
                                } else if (item.getContentType() == 12) {
                                    // The file size is turned into a readable size string and
                                    // passed to the network check. The resend runs only from
                                    // checkDone, and checkFail does nothing.
                                    String fileSize = SeuUtil.changeBtoKb(item.getChatDocument().getFile().getSize());
                                    SeuMobileUtil.checkNet(ctx, new SeuMobileUtil.CheckNetListener() {
                                        @Override
                                        public void checkDone() {
                                            sendMsg(item, item.getChatDocument().getFile().getPath());
                                        }

                                        @Override
                                        public void checkFail() {

                                        }
                                    }, fileSize);
                                } else {
                                    sendMsg(item, "");
                                }
                            } else if (positionItem == 1) {
                                // Copy follows the same type rules as the long-press menus and
                                // strips mention tags from text.
                                ClipboardManager clipboard = (ClipboardManager) ctx
                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                if ((item.getContentType() == 1) || (item.getContentType() == 10)) {
                                    ToastUtil.show("图片不能复制到剪贴板");
                                    clipboard.setText("");
                                } else if ((item.getContentType() == 13)) {
                                    ToastUtil.show("位置不能复制到剪贴板");
                                    clipboard.setText("");
                                } else if ((item.getContentType() == 14)) {
                                    ToastUtil.show("链接不能复制到剪贴板");
                                    clipboard.setText("");
                                } else if ((item.getContentType() == 15)) {
                                    ToastUtil.show("视频不能复制到剪贴板");
                                    clipboard.setText("");
                                } else if ((item.getContentType() == 4) || (item.getContentType() == 11)) {
                                    ToastUtil.show("语音不能复制到剪贴板");
                                    clipboard.setText("");
                                } else if (item.getContentType() == 12) {
                                    ToastUtil.show("文件不能复制到剪贴板");
                                    clipboard.setText("");
                                } else if ((item.getContentType() == 16)) {
                                    ToastUtil.show("新闻不能复制到剪贴板");
                                    clipboard.setText("");
                                } else if ((item.getContentType() == 20)) {
                                    ToastUtil.show("不能复制到剪贴板");
                                    clipboard.setText("");
                                } else {
                                    String ref = item.getContent();
                                    ref = ref.replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " ");
                                    clipboard.setText(ref);
                                }
                            } else if (positionItem == 2) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                builder.setTitle("删除后将不会出现在消息列表中");
                                builder.setPositiveButton("删除", (dialog, which) -> {
                                    // Failed messages skip the server and are removed from the
                                    // database and list directly.
                                    deleteMsgFromLocal(item);
                                    dialog.dismiss();
                                });
                                builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
                                builder.show();
                            }
                        }

                        @Override
                        public void dismiss() {

                        }
                    })
                    .create();
        }
    }


    /**
     * A single holder class serves all four layouts. Each layout fills only its own fields, so
     * system-line holders have just the time views and tip text, and the rest stay null.
     */
    class PersonViewHolder {
        public LinearLayout timeLayout;
        public TextView timeView;
        public ImageView headView;
        public TextView dialogTextView;
        public ImageView dialogImageView;
        public ItemDialogSoundLayout itemSoundLayout;
        public ItemDialogFileLayout itemFileLayout;
        public ItemDialogNewsLayout itemNewsLayout;

        public TextView nameView;
        public LinearLayout layout; //聊天布局
        public LinearLayout contentLayout; //聊天内容布局
        public LinearLayout stateLayout; //聊天状态布局
        public View blankView; //聊天占位布局
        public ProgressBar progressBar;
        public ImageView sendFail;

        public ItemDialogMixLayout itemMixLayout;
        public ItemDialogPositionLayout itemPositionLayout;
        public ItemDialogLinkLayout itemLinkLayout;
        public ItemDialogVideoLayout itemVideoLayout;
        public LinearLayout imageLayout;
        public ImageView footView;
        public TextView refusedTipTextView;
    }

    /**
     * Stores the list reference. Picture clicks read the field when they happen, so the latest
     * value set is what the viewer receives.
     */
    public void setChatPhotos(ArrayList<Chat> chatPhotos) {
        this.photos = chatPhotos;
    }
}
