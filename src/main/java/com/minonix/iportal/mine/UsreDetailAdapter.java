/*
 * A ListView adapter that lists one person's contact detail rows, each with a name, a value, a
 * sharing label and an icon. Views are recycled through a holder stored as the row's tag. The
 * constructor's activityType decides whether sharing labels are shown: the value 1 hides them. For
 * rows that cannot be edited and have a value, phone rows open a call screen and email rows open a
 * mail chooser. Other non-editable rows get a listener that does nothing.
 */
package com.minonix.iportal.mine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.mine.contact.AttributesItem;
import com.minonix.iportal.mine.contact.ContactSomeOneItem;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class UsreDetailAdapter extends BaseAdapter {
    private Context ctx;
    private ArrayList<ContactSomeOneItem> list;
    private LayoutInflater inflater;
    /**
     * getView only compares this against 1, which hides the sharing label and skips phone number
     * formatting.
     */
    private int activityType;

    public UsreDetailAdapter(Context ctx,
                             ArrayList<ContactSomeOneItem> list, int activityType) {
        this.ctx = ctx;
        this.list = list;
        this.inflater = LayoutInflater.from(ctx);
        this.activityType = activityType;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ContactSomeOneItem it = (ContactSomeOneItem) getItem(position);
        ViewHolder holder = null;
        if (convertView == null) {
            // Inflated with no parent; the holder is cached as the tag so recycled views skip
            // findViewById.
            convertView = inflater.inflate(R.layout.item_my_userdetail_phone,
                    null);
            holder = new ViewHolder();
            holder.contentView = (TextView) convertView
                    .findViewById(R.id.phone_content_text);
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.phone_name_text);
            holder.iconView = (ImageView) convertView
                    .findViewById(R.id.phone_edit_icon_img);
            holder.arrowView = (ImageView) convertView
                    .findViewById(R.id.cotact_arrow);
            holder.shareView = (TextView) convertView
                    .findViewById(R.id.phone_share_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (Urls.TargetType != 901){
            // When TargetType is not 901, the name column gets a fixed width of about four
            // characters. The cast applies to textSize + 1 before multiplying, so a 42.0 px text
            // size gives 43 * 4 = 172 px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(holder.nameView.getTextSize() + 1) * 4, LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.nameView.setLayoutParams(params);
        }
        holder.contentView.setText(it.getContent());
        holder.nameView.setText(it.getName());

        if (activityType == 1) {// 自己的信息，不显示公开权限
            holder.shareView.setVisibility(View.GONE);
        } else {
            holder.shareView.setVisibility(View.VISIBLE);
            // The sharing label comes from the permission list. A null or empty list, or a single
            // entry with id "p", means not shared. A single entry with id "a" means shared, and
            // the icon is hidden. Anything else means partly shared.
            if (it.getPermission() == null || it.getPermission().size() == 0) {
                holder.shareView.setText("(不公开)");
                holder.iconView.setImageResource(R.drawable.limit_totally_close);
            } else if (it.getPermission().size() == 1 && "p".equals(((AttributesItem) it.getPermission().get(0)).getId())) {
                holder.shareView.setText("(不公开)");
                holder.iconView.setImageResource(R.drawable.limit_totally_close);
            } else if (it.getPermission().size() == 1 && "a".equals(((AttributesItem) it.getPermission().get(0)).getId())) {
                holder.shareView.setText("(公开)");
                holder.iconView.setVisibility(View.INVISIBLE);
            } else {
                holder.iconView.setImageResource(R.drawable.limit_some_open);
                holder.shareView.setText("(半公开)");
            }

            if (it.getType().equals("联系方式") && it.getContent() != null && !"".equals(it.getContent())) {
                // Phone values are reformatted for display only here, that is, only when sharing
                // labels are shown; the click handler still uses the raw value.
                String phoneNum = SeuUtil.getMobileStyle(it.getContent());
                holder.contentView.setText(phoneNum);
            }
        }

        // Editable rows clear any click listener left from a reused view so the list handles the tap.
        if (it.isCanEdit()) {// 可以编辑
            // The arrow is visible on editable rows.
            holder.arrowView.setVisibility(View.VISIBLE);
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        } else {
            if (it.getType().equals("联系方式") && it.getContent() != null && !"".equals(it.getContent())) {
                holder.arrowView.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(v -> {
                    // On a tablet, or with a blank value, the tap does nothing.
                    String phone = it.getContent();
                    Intent intent = new Intent(ctx, CallMsgPopupWindow.class);
                    if (SeuUtil.isTablet(ctx)) return;// 平板不支持打电话
                    if (phone == null || "".equals(phone.trim())) {// 手机为空
                        return;
                    }
                    String name = it.getName();
                    // The value is split on an ASCII comma, a pipe or a full-width comma only to
                    // detect several numbers. For example "123|456" gives two parts, so
                    // isManyNumber is true. The untrimmed parts are not used, and the whole
                    // trimmed value is passed as phoneNum.
                    String[] phoneArr = Pattern.compile("(\\,)|(\\|)|(\\，)").split(phone);// 判断是否是多号码
                    boolean isManyNumber = phoneArr.length > 1;
                    intent.putExtra("isManyNumber", isManyNumber);
                    // Extra rows count as mobile when their name equals the Chinese label; other
                    // rows count as mobile when their id is "mobilePhone", ignoring case. Mobile
                    // rows get type "callMsg" and other numbers get "call".
                    boolean isMobilePhone =
                            it.isExtra() ? (name != null && name.equals("手机"))
                                    : ("mobilePhone".equalsIgnoreCase(it.getId()));
                    if (isMobilePhone) {// 手机
                        intent.putExtra("type", "callMsg");
                        intent.putExtra("phoneNum", phone.trim());
                        ctx.startActivity(intent);
                    } else {// 固话
                        intent.putExtra("type", "call");
                        intent.putExtra("phoneNum", phone.trim());
                        ctx.startActivity(intent);
                    }

                });
            } else if (it.getType().equals("邮箱") && it.getContent() != null && !"".equals(it.getContent())) {
                holder.arrowView.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(v -> {
                    Uri uri = Uri.parse("mailto:" + it.getContent().trim());
                    // The address is trimmed into a mailto Uri. The chooser opens only if some
                    // activity resolves the intent; otherwise a toast asks the user to install a
                    // mail client.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                        ctx.startActivity(Intent.createChooser(intent, "Choose Email Client"));
                    } else {
                        ToastUtil.show("请先安装邮件客户端");
                    }
                });
            } else {
                // The arrow is hidden on rows with no action.
                holder.arrowView.setVisibility(View.INVISIBLE);
                // The empty listener replaces any listener left on a reused view, so these rows do
                // nothing when tapped.
                convertView.setOnClickListener(v -> {
                });
            }
        }
        return convertView;
    }

    private class ViewHolder {
        TextView nameView;
        TextView contentView;
        ImageView iconView;
        ImageView arrowView;// 是否有箭头
        TextView shareView;
    }
}
