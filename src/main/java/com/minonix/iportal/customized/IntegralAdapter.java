/*
 * Binds each ware of the caller's list to a card with a picture loaded by Glide, the name, the
 * price followed by the points unit, and an exchange button. The adapter holds no selection state.
 * The exchange itself is up to the listener, which receives the ware object captured when the card
 * was bound.
 */
package com.minonix.iportal.customized;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minonix.iportal.R;

import java.util.List;

/**
 * The wares of the points centre: picture, name, price in points and an exchange button
 * (enabled for wares that can be had); the listener does the exchange.
 */
public class IntegralAdapter extends RecyclerView.Adapter<IntegralAdapter.WareHolder> {

    public interface OnExchangeWareListener {
        void onExchangeWare(IntegralWareInfo ware);
    }

    private final Context mCtx;
    private final List<IntegralWareInfo> wares;
    private OnExchangeWareListener onExchangeWareListener;

    public IntegralAdapter(Context ctx, List<IntegralWareInfo> wares) {
        this.mCtx = ctx;
        this.wares = wares;
    }

    public void setOnExchangeWareListener(OnExchangeWareListener onExchangeWareListener) {
        this.onExchangeWareListener = onExchangeWareListener;
    }

    @NonNull
    @Override
    public WareHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new WareHolder(LayoutInflater.from(mCtx).inflate(R.layout.item_integral_ware, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull WareHolder holder, int position) {
        final IntegralWareInfo ware = wares.get(position);
        // The placeholder shows while the picture loads and stays if the picture cannot be loaded.
        Glide.with(mCtx).load(ware.getImg()).placeholder(R.drawable.app_icon_bg).into(holder.img);
        holder.name.setText(ware.getName());
        // A score of 50 is shown as "50东豆".
        holder.score.setText(ware.getScore() + "东豆");
        // Only enable == 1 turns the button on; 0 or any other value disables it. A disabled view
        // gets no clicks, so the listener below never fires for those wares.
        holder.exchange.setEnabled(ware.getEnable() == 1);
        // A fresh listener on each bind keeps a recycled card tied to the ware it now shows. With
        // no listener set, the tap is ignored.
        holder.exchange.setOnClickListener(v -> {
            if (onExchangeWareListener != null) {
                onExchangeWareListener.onExchangeWare(ware);
            }
        });
    }

    @Override
    public int getItemCount() {
        return wares.size();
    }

    static class WareHolder extends RecyclerView.ViewHolder {
        final ImageView img;
        final TextView name;
        final TextView score;
        final TextView exchange;

        WareHolder(View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.ware_img);
            name = itemView.findViewById(R.id.ware_name);
            score = itemView.findViewById(R.id.ware_score);
            exchange = itemView.findViewById(R.id.ware_exchange);
        }
    }
}
