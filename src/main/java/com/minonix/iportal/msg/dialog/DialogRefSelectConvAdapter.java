/*
 * Renders each conversation row for the forward picker as an avatar and target name, reading from
 * the list and head map that the activity owns and updates in place. getView picks the avatar
 * source from the target's Address string: "b:0" and "b:1" get bundled drawables, other "b:" ids
 * load a box icon from the message box URL, and everything else is treated as a numeric user id
 * whose head comes from ShowHeadUtil with the cached map entry. When Urls.TargetType equals 329,
 * each branch instead calls ImageUtil.showLuasRoundImage with a fixed index.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;

import java.util.List;
import java.util.Map;

public class DialogRefSelectConvAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context mCtx;
    /**
     * Same list instance as the activity's fcons, so counts and items follow its in-place refills.
     */
    private List<Conversation> cons;
    private Map<Long, ShowHeadResult> map;

    public DialogRefSelectConvAdapter(Context context, List<Conversation> cons, Map<Long, ShowHeadResult> map) {
        mCtx = context;
        inflater = LayoutInflater.from(mCtx);
        this.cons = cons;
        this.map = map;
    }

    @Override
    public int getCount() {
        return cons.size();
    }

    @Override
    public Object getItem(int position) {
        return cons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the conversation's database id as the row id.
        return cons.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConversationHolder holder = null;
        final Conversation tempConversation = cons.get(position);
        // View recycling: new rows get a fresh holder, and recycled rows reuse the one stored in
        // their tag.
        if (convertView == null) {
            holder = new ConversationHolder();
            convertView = inflater.inflate(R.layout.item_msg_cluster, null);
            holder.userImage = (ImageView) convertView.findViewById(R.id.cluster_img);
            holder.targetName = (TextView) convertView.findViewById(R.id.cluster_name);
        } else {
            holder = (ConversationHolder) convertView.getTag();
        }
        String targetName = tempConversation.getTargetName();
        holder.targetName.setText(targetName);
        if (new Address(tempConversation.getTargetId()).toString().equals("b:0")) {
            if (Urls.TargetType == 329) {
                ImageUtil.showLuasRoundImage(holder.userImage, 2);
            } else {
                ImageUtil.showNetWorkRoundImage("drawable://2131231189", holder.userImage);
            }
        } else if (new Address(tempConversation.getTargetId()).toString().equals("b:1")) {
            if (Urls.TargetType == 329) {
                ImageUtil.showLuasRoundImage(holder.userImage, 1);
            } else {
                ImageUtil.showNetWorkRoundImage("drawable://2131230962", holder.userImage);
            }
        }else if (new Address(tempConversation.getTargetId()).toString().startsWith("b:")) {
            // The boxId parameter is the Address path, not the full "b:" string.
            String url = Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" + new Address(tempConversation.getTargetId()).getPath();
            if (Urls.TargetType == 329) {
                ImageUtil.showLuasRoundImage(holder.userImage, 2);
            } else {
                ImageUtil.showNetWorkRoundImage(url, holder.userImage);
            }
        } else {
            // Long.parseLong throws NumberFormatException if a non-"b:" target path is not a
            // decimal number; the value is used only for the head lookup below.
            long targetid = Long.parseLong(new Address(tempConversation.getTargetId()).getPath());

          if (Urls.TargetType == 329) {
                ImageUtil.showLuasRoundImage(holder.userImage, 3);
            } else {
//        		服务器读取头像 + 头像为友的姓名缓存
                ShowHeadUtil showHeadUtil = ShowHeadUtil.getInstance(mCtx);
                // map.get returns null for a target until the activity's load has added an entry
                // for it.
                showHeadUtil.showListHead(map.get(tempConversation.getTargetId()), holder.userImage, targetid);
            }
        }
        // Tag is set on every call so the recycling branch above can always find a holder.
        convertView.setTag(holder);
        return convertView;
    }

    class ConversationHolder {
        ImageView userImage;
        TextView targetName;
    }

}
