/*
 * Shows, in a RecyclerView, the cards the user can still add, each with an icon, a name and an add
 * button. The adapter keeps the caller's list and only reads it. Adding is left to the listener,
 * which gets the row's position and must change the list and notify the adapter itself.
 */
package com.minonix.iportal.component;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.ComponetApp;
import com.minonix.iportal.util.ImageUtil;

import java.util.List;

/**
 * The cards that may be added in the card manager: icon, name and an add button (the listener
 * gets the row's position).
 */
public class ComponentConfigUnAddAdapter extends RecyclerView.Adapter<ComponentConfigUnAddAdapter.Holder> {

    public interface OnAddComListener {
        void onAddCom(int position);
    }

    private final List<ComponetApp> list;
    private final SudyActivity mCtx;
    private OnAddComListener onAddComListener;

    public ComponentConfigUnAddAdapter(List<ComponetApp> list, SudyActivity ctx, DBHelper dbHelper) {
        this.list = list;
        this.mCtx = ctx;
    }

    public void setOnAddComListener(OnAddComListener onAddComListener) {
        this.onAddComListener = onAddComListener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mCtx).inflate(R.layout.item_component_unadd, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ComponetApp app = list.get(position);
        ImageUtil.showAppIcon(mCtx, app.getIconUrl(), holder.icon);
        holder.name.setText(app.getComponetName());
        holder.add.setOnClickListener(v -> {
            // The position is read when the button is tapped rather than captured at bind, so it
            // stays right after rows above were inserted or removed without a full rebind.
            // NO_POSITION, reported while a row is being removed or before layout, is ignored, so
            // the listener never gets -1.
            int at = holder.getAdapterPosition();
            if (onAddComListener != null && at != RecyclerView.NO_POSITION) {
                onAddComListener.onAddCom(at);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final View add;

        Holder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.component_icon);
            name = itemView.findViewById(R.id.component_name);
            add = itemView.findViewById(R.id.component_add);
        }
    }
}
