/*
 * Binds group files to list rows whose action button reflects checkFile's download state: 2 shows
 * "查看" and opens the detail screen, 1 shows "取消" and stops the download, 0 shows "下载" and starts
 * one. The state is computed again when the button is clicked, so the click acts on the current
 * state and not on the state at bind time. Local paths join a directory chosen by file format with
 * a stored file name, which fileNameOnly cuts down to its last part.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.GroupFile;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.service.download.FileDownloadTask;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SuccessCallback;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.util.Date;
import java.util.List;

@SuppressLint("InflateParams")
public class DialogClusterFileAdapter extends BaseAdapter {

	private List<GroupFile> files;
	SudyActivity mCtx;
	private LayoutInflater inflater;
	private RequestOptions photoOptions;

    public DialogClusterFileAdapter(SudyActivity ctx, List<GroupFile> files) {
		this.mCtx = ctx;
        this.inflater = LayoutInflater.from(ctx);
		this.files = files;
		// Placeholder and error image used while a file icon loads or when it fails.
		photoOptions = new RequestOptions().placeholder(R.drawable.app_icon_bg).error(R.drawable.app_icon_bg);
	}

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
		ViewHolder holder;
		final GroupFile gf = files.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_fragment_msg_file, null);
			holder.iconView = convertView.findViewById(R.id.msg_group_file_icon);
			holder.nameView = convertView.findViewById(R.id.msg_group_file_name);
			holder.remarkView = convertView.findViewById(R.id.msg_group_file_remark);
			holder.timeView = convertView.findViewById(R.id.msg_group_file_time);
			holder.downloadView = convertView.findViewById(R.id.msg_group_file_download);
			holder.progressView = convertView.findViewById(R.id.msg_group_file_download_process);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		gf.showImage(holder.iconView,mCtx,photoOptions,gf.getFileId());
		holder.remarkView.setText(FileUtil.changeBtoKb(gf.getFile().getSize())+"  来自  "+gf.getCreaterName());
		Date date = new Date();
		// createTime holds epoch milliseconds as a string; a non-numeric value makes parseLong
		// throw.
		date.setTime(Long.parseLong(gf.getCreateTime()));
		holder.timeView.setText(DateUtil.getDateStr2(date));

		int status = this.checkFile(gf);

		// The progress bar is hidden in all three states; only the button label changes.
		if (status == 2) {// 查看
			holder.downloadView.setText("查看");
			holder.progressView.setVisibility(View.GONE);
		} else if (status == 1) {// 取消
			holder.downloadView.setText("取消");
			holder.progressView.setVisibility(View.GONE);
		} else {
			holder.downloadView.setText("下载");
			holder.progressView.setVisibility(View.GONE);
		}

		holder.progressView.setTag(gf.getFileId());

		final ProgressBar pb = holder.progressView;
		final TextView tv = holder.downloadView;

		// The saved name is looked up by the key "fileId_resId", falling back to the file's own
		// name when none is stored.
		String filename = FileState.loadFileName(mCtx, gf.getFileId() + "_"
				+ gf.getFile().getResId());
		if(filename==null || filename.length()==0){
			filename = gf.getName();
		}
		holder.nameView.setText(filename);

		holder.downloadView.setTag(gf.getFileId() + "_file");

		final String path = FileUtil.getFilePathByFormat(mCtx, gf.getFile()
				.getFormat());

		// Computed at bind time and captured by the click handler as the download target.
		final String fullpath = path + fileNameOnly(filename);

		holder.downloadView.setOnClickListener(v -> {
            // Checking again here makes a click after a finished or cancelled download take the
            // right branch.
            int status1 = checkFile(gf);
            if (status1 == 2) {// 查看
                Intent intent2 = new Intent(mCtx,
                        DialogFileDetailActivity.class);
                intent2.putExtra("chatId", gf.getFileId());
                intent2.putExtra("file", gf);
                mCtx.startActivityForResult(intent2, 5008);

            } else if (status1 == 1) {// 取消

                // Cancelling stops the task, resets the bar and deletes the partial file at the
                // path built from the stored name.
                FileDownMngr.getInstance().stopTask(gf.getFileId());
                notifyDataSetChanged();
                pb.setProgress(0);
                pb.setVisibility(View.GONE);

                String filename1 = FileState.loadFileName(mCtx,
                        gf.getFileId() + "_" + gf.getFile().getResId());
                File file = new File(path + fileNameOnly(filename1));
                if (file.exists()) {
                    file.delete();
                }
            } else {// 下载
                // http下载
                String size = SeuUtil.changeBtoKb(gf.getFile().getSize());
                // The size string goes to checkNet, and the download starts only inside its
                // callback.
                SeuMobileUtil.checkNet(mCtx, new SuccessCallback() {

                    @Override
                    public void onCallback() {
                        FileDownloadTask downloadTask = new FileDownloadTask(
                                mCtx, Urls.DOWNLOAD_URL, fullpath, false, false,
                                gf, "fragmentMsgList");
                        downloadTask.setNotifyManager(true);

                        downloadTask.start();

                        notifyDataSetChanged();
                    }
                }, size);
            }

        });

		convertView.setTag(holder);
		return convertView;
	}

	// 下载检测
	// 0-不存在
	// 1-正在下载
	// 2-已经下载
	private int checkFile(GroupFile file) {

		// Without file details the item counts as not downloaded.
		if (file.getFile() == null) {
			return 0;
		}

		// Flag saved for this "fileId_resId" key, combined below with the file's presence on disk.
		boolean ret = FileState.downLoadState(mCtx,
				file.getFileId() + "_" + file.getFile().getResId());

		String path = FileUtil.getFilePathByFormat(mCtx, file.getFile()
				.getFormat());

		String filename = FileState.loadFileName(mCtx, file.getFileId() + "_"
				+ file.getFile().getResId());
		
		if(filename==null || filename.length()==0){
			filename = file.getName();
		}

		File f = new File(path + fileNameOnly(filename));
		File dir = f.getParentFile();
		// Creates the download directory as a side effect, so every bind and click makes sure it
		// exists.
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// A flagged file on disk counts as done once its length reaches the declared size, e.g.
		// 2048 of 2048 bytes gives 2, while 1024 of 2048 gives 1 (still downloading).
		if (ret && f.exists()) {
			long size = file.getFile().getSize();
			if (f.length() >= size) {
				return 2;
			} else {
				return 1;
			}
		} else if (("" + SeuMobileUtil.getCurrentUserId()).equals(file.getCreaterId())) {

			// For files the current user uploaded, the original path on the device counts as
			// downloaded if it still exists.
			String fullPath = file.getFile().getPath();
			if (fullPath == null) {
				return 0;
			}

			f = new File(fullPath);

			if (f.exists()) {
				return 2;
			} else {
				return 0;
			}
		} else {
			return 0;
		}

	}

	/**
	 * Keeps only the last part of the name, so "a/b/c.pdf" becomes "c.pdf"; "." and ".." become
	 * "_" and "__" so that joining them to a directory still names a file inside it.
	 */
	private static String fileNameOnly(String name) {
		if (name == null) {
			return null;
		}
		String base = new File(name).getName();
		if (base.equals(".") || base.equals("..")) {
			return base.replace('.', '_');
		}
		return base;
	}

	class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView remarkView;
		TextView timeView;
		TextView downloadView;// 下载按钮
		ProgressBar progressView;// 进度条

	}

}
