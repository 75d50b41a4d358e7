/*
 * Builds the list of files to send in three steps. loadFiles reads the app's file folder, newest
 * first. Each tap on a row adds the file to or removes it from the selection. Documents picked
 * from the phone are copied into that folder by copyIn, turned into ChatFile by toChatFile, placed
 * at the top of the list and selected at once. The files and selected lists are shared by the
 * click handlers and the inner adapter, which draws a row's check box from selected. The title's
 * right text shows the running count, and the send button returns a copy of the selection.
 */
package com.minonix.iportal.msg.file;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Picks files to send in a chat: the files kept in the app's file folder (those received), ticked
 * in the list, and files of the phone chosen through the system's document picker (copied into
 * that folder). "发送" returns them to the chat (request 999) as "fileItemSelectList", an
 * ArrayList of ChatFile (localNet 0: files on the device).
 */
public class MsgFileSelectActivity extends SudyActivity {

    private static final int REQUEST_DOCUMENT = 1;

    /**
     * The two lists hold the same ChatFile instances, so selected.remove and selected.contains
     * match a row's own object whatever ChatFile's equality is.
     */
    private final List<ChatFile> files = new ArrayList<>();
    private final List<ChatFile> selected = new ArrayList<>();
    private FileAdapter adapter;
    private TextView emptyView;

    /** Opens the picker for the chat's request 999, from the fragment when there is one. */
    public static void startActivity(SudyActivity activity, int type, SudyFragment fragment) {
        Intent intent = new Intent(activity, MsgFileSelectActivity.class);
        intent.putExtra("type", type);
        if (fragment != null) {
            fragment.startActivityForResult(intent, 999);
        } else {
            activity.startActivityForResult(intent, 999);
        }
    }

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_msg_file_select);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_white);
        setTitleName("选择文件");
        setTitleNameColor(ContextCompat.getColor(this, R.color.white));
        setToolBarColor(R.color.primaryColor);
        setTitleRightText("发送");
        setTitleRightTextColor(ContextCompat.getColor(this, R.color.white));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emptyView = findViewById(R.id.file_select_empty);
        ListView listView = findViewById(R.id.file_select_list);
        adapter = new FileAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ChatFile file = files.get(position);
            // The tap toggles the file. If remove finds nothing, the file was not selected yet, so
            // it is added instead.
            if (!selected.remove(file)) {
                selected.add(file);
            }
            adapter.notifyDataSetChanged();
            showCount();
        });
        findViewById(R.id.file_select_phone).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // Several documents may be picked at once; onActivityResult then reads them from the
            // clip data rather than from getData.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, REQUEST_DOCUMENT);
        });
        loadFiles();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.title_rightTv) {
            // An empty selection never closes the screen; the user stays on it with a prompt.
            if (selected.isEmpty()) {
                toast("请选择文件");
                return;
            }
            Intent intent = new Intent();
            // The selection is copied into a new ArrayList, so later changes to selected do not
            // touch the list carried in the result.
            intent.putExtra("fileItemSelectList", new ArrayList<>(selected));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void loadFiles() {
        files.clear();
        File[] list = new File(SettingManager.DIALOG_FILE_PATH).listFiles();
        if (list != null) {
            // Sorting on lastModified and then reversing puts the newest file first. listFiles may
            // return null when the folder is missing, which just leaves the list empty.
            Arrays.sort(list, Comparator.comparingLong(File::lastModified).reversed());
            for (File f : list) {
                if (f.isFile()) {
                    files.add(toChatFile(f));
                }
            }
        }
        emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void showCount() {
        setTitleRightText(selected.isEmpty() ? "发送" : "发送(" + selected.size() + ")");
    }

    static ChatFile toChatFile(File f) {
        ChatFile file = new ChatFile();
        file.setLocalNet(0);
        file.setName(f.getName());
        file.setPath(f.getAbsolutePath());
        file.setSize(f.length());
        // The format is the text after the last dot. For "report.tar.gz" it is "gz", and a name
        // with no dot gets "".
        int dot = f.getName().lastIndexOf('.');
        file.setFormat(dot == -1 ? "" : f.getName().substring(dot + 1));
        return file;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_DOCUMENT || resultCode != RESULT_OK || data == null) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // A multiple pick arrives as clip data, while a single pick may arrive only as getData, so
        // both are checked.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        for (Uri uri : uris) {
            File copy = copyIn(uri);
            if (copy != null) {
                ChatFile file = toChatFile(copy);
                // Copied files go to the top and are pre-selected, so whatever was just picked
                // from the phone is sent unless the user unticks it.
                files.add(0, file);
                selected.add(file);
            }
        }
        emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        showCount();
    }

    // the document as a file of the app's file folder (the chat sends files by path)
    private File copyIn(Uri uri) {
        String name = null;
        // The display name is asked of the content provider. A failing query is logged and treated
        // like a missing name.
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
            }
        } catch (RuntimeException e) {
            SeuLogUtil.error(e);
        }
        // Without a display name, the uri's last path segment is used, or "file" when it has none.
        if (name == null || name.length() == 0) {
            name = uri.getLastPathSegment() == null ? "file" : uri.getLastPathSegment();
        }
        // Only the last name component is kept, so a name holding separators cannot place the copy
        // outside the file folder.
        name = new File(name).getName();
        File target = new File(SettingManager.DIALOG_FILE_PATH, name);
        // Picks a free name by adding a counter before the extension, always built from the base
        // name. If "a.pdf" and "a(1).pdf" exist, the loop tries "a(1).pdf" and then settles on
        // "a(2).pdf".
        for (int i = 1; target.exists(); i++) {
            int dot = name.lastIndexOf('.');
            target = new File(SettingManager.DIALOG_FILE_PATH, dot == -1 ? name + "(" + i + ")"
                    : name.substring(0, dot) + "(" + i + ")" + name.substring(dot));
        }
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, and with a non-empty buffer it never
            // returns 0, so the loop ends exactly at the end of the document.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return target;
        } catch (IOException | RuntimeException e) {
            SeuLogUtil.error(e);
            // A failed copy may leave a partial file behind, so it is removed before null tells
            // the caller to skip this document.
            target.delete();
            toast("获取文件失败");
            return null;
        }
    }

    private class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are reused without a holder, so the three fields are looked up again on every
            // call. The check box always follows the shared selected list.
            if (convertView == null) {
                convertView = LayoutInflater.from(MsgFileSelectActivity.this).inflate(R.layout.item_msg_file_select, parent, false);
            }
            ChatFile file = files.get(position);
            ((TextView) convertView.findViewById(R.id.file_select_name)).setText(file.getName());
            ((TextView) convertView.findViewById(R.id.file_select_size)).setText(SeuUtil.changeBtoKb(file.getSize()));
            ((CheckBox) convertView.findViewById(R.id.file_select_check)).setChecked(selected.contains(file));
            return convertView;
        }
    }
}
