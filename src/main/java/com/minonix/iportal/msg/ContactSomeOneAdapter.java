/*
 * Binds a list of contact detail rows, each with a name and content, to list views and makes each
 * row act on its content. Rows of the contact-method type with non-empty content show a formatted
 * number and a call icon, and open CallMsgPopupWindow on tap. Rows of the mailbox type open a mail
 * client chooser, and all other rows do nothing on tap. Phone formatting and the rules for
 * blocking calls read the static identity in ContactUserDetailActivity, so it must be set before
 * rows are bound.
 */
package com.minonix.iportal.msg;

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
import com.minonix.iportal.mine.CallMsgPopupWindow;
import com.minonix.iportal.mine.contact.ContactSomeOneItem;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.util.List;
import java.util.regex.Pattern;

public class ContactSomeOneAdapter extends BaseAdapter {

    private Context ctx;
    /**
     * Held by reference, not copied; changes made to it show after notifyDataSetChanged.
     */
    private List<ContactSomeOneItem> list;
    private LayoutInflater inflater;

    public ContactSomeOneAdapter(Context ctx, List<ContactSomeOneItem> list) {
        this.ctx = ctx;
        this.list = list;
        inflater = LayoutInflater.from(ctx);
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
        // Position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactSomeOneItem item = (ContactSomeOneItem) getItem(position);

        ViewHolder holder = null;
        // Recycles rows: a view is inflated only when none is offered, and its child views are
        // cached in a ViewHolder tag.
        if (convertView == null) {
            // Inflated without a parent, so the root's layout params from XML are not applied.
            convertView = inflater.inflate(R.layout.item_contact_someone, null);
            holder = new ViewHolder();
            holder.contactlayout = (LinearLayout) convertView
                    .findViewById(R.id.contactdetail_layout);
            holder.contactName = (TextView) convertView.findViewById(R.id.contact_name);
            holder.contactContent = (TextView) convertView.findViewById(R.id.contact_content);
            holder.iphone_call = (ImageView) convertView.findViewById(R.id.iphone_call);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.contactName.setText(item.getName());
        holder.contactContent.setText(item.getContent());

        // getType must be non-null here, because equals is called on it.
        if ((item.getType().equals("联系方式"))
                && (item.getContent() != null && !"".equals(item.getContent()))) {
            String title = SeuUtil.getMobileStyle(item.getContent(),
                    ContactUserDetailActivity.identity, ctx);
            holder.contactContent.setText(title);
            holder.iphone_call.setVisibility(View.VISIBLE);
            holder.contactlayout.setOnClickListener(v -> {
                        // Calls are blocked when online for an identity that isNanwaiParent, and
                        // when offline if Urls.NanWaiTeacher is 1; other cases go on to the tablet
                        // check.
                        if (NetWorkHelper.isNetworkAvailable(ctx)) {
                            if (SeuMobileUtil.isNanwaiParent(ContactUserDetailActivity.identity)) {
                                return;
                            }
                        } else if (Urls.NanWaiTeacher == 1) {
                            return;
                        }
                        String contentDetail = item.getContent();
                        Intent phoneIntent = new Intent(ctx, CallMsgPopupWindow.class);

                        // Tablets never open the call popup.
                        if (SeuUtil.isTablet(ctx)) {
                            return;
                        } else {
                            if (contentDetail != null && !"".equals(contentDetail.trim())) {
                                // Splits on an ASCII comma, a pipe or a full-width comma only to
                                // learn whether there are several numbers: "123,456" gives 2 parts
                                // and isManyNumber true. The whole trimmed content is still passed
                                // as phoneNum.
                                String[] contents = Pattern.compile(
                                        "(\\,)|(\\|)|(\\，)").split(contentDetail);
                                phoneIntent.putExtra("isManyNumber", contents.length > 1);
                                boolean isMobilePhone = false;
                                // Extra items count as mobile when named with the mobile-phone
                                // label, and others when their id is mobilePhone in any letter
                                // case; mobile numbers get the callMsg popup type, others get
                                // plain call.
                                if (item.isExtra()) {
                                    String name = item.getName();
                                    if (name != null && name.equals("手机")) {
                                        isMobilePhone = true;
                                    }
                                } else {
                                    if ("mobilePhone".equalsIgnoreCase(item.getId())) {
                                        isMobilePhone = true;
                                    }
                                }
                                if (isMobilePhone) {
                                    phoneIntent.putExtra("type", "callMsg");
                                    phoneIntent.putExtra("phoneNum", contentDetail.trim());
                                    ctx.startActivity(phoneIntent);
                                } else {
                                    phoneIntent.putExtra("type", "call");
                                    phoneIntent.putExtra("phoneNum", contentDetail.trim());
                                    ctx.startActivity(phoneIntent);
                                }
                            }
                        }
                    }
            );
        } else if (item.getType().equals("邮箱")
                && (item.getContent() != null && !"".equals(item.getContent()))) {
            holder.contactlayout.setOnClickListener(v -> {

                        // Uses the trimmed content; the chooser opens only if some app handles
                        // mailto, and otherwise a toast asks the user to install a mail client.
                        Uri uri = Uri.parse("mailto:" + item.getContent().trim());

                        Intent email = new Intent(Intent.ACTION_SENDTO, uri);
                        if (email.resolveActivity(ctx.getPackageManager()) != null) {
                            ctx.startActivity(Intent.createChooser(email, "Choose Email Client"));
                        } else {
                            ToastUtil.show("请先安装邮件客户端");
                        }
                    }
            );
            holder.iphone_call.setVisibility(View.GONE);
        } else {
            // The icon is hidden and an empty listener is set because a recycled row may still
            // carry the icon and click action of a phone row.
            holder.iphone_call.setVisibility(View.GONE);
            holder.contactlayout.setOnClickListener(v -> {

            });
        }

        return convertView;
    }

    /**
     * Caches the row's child views so that findViewById runs only when a row is inflated.
     */
    private class ViewHolder {
        LinearLayout contactlayout;
        TextView contactContent;
        TextView contactName;
        ImageView iphone_call;
    }

}
