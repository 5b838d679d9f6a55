package com.garnotro.weftshare.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garnotro.weftshare.R;
import com.garnotro.weftshare.models.Hotspot;
import com.google.android.material.button.MaterialButton;

import java.util.List;

/** Lists nearby hosts, each with a Connect button. */
public class HotspotAdapter extends RecyclerView.Adapter<HotspotAdapter.ViewHolder> {

    public interface OnConnectClickListener {
        void onConnectClick(Hotspot hotspot);
    }

    private List<Hotspot> hotspots;
    private final OnConnectClickListener listener;

    public HotspotAdapter(List<Hotspot> hotspots, OnConnectClickListener listener) {
        this.hotspots = hotspots;
        this.listener = listener;
    }

    /** The caller may hand in the list this adapter already holds, so it is taken, not copied. */
    public void updateList(List<Hotspot> newList) {
        this.hotspots = newList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hotspot, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Hotspot hotspot = hotspots.get(position);
        holder.hostNameText.setText(hotspot.getHostName());
        holder.ssidText.setText(hotspot.getSsid());
        holder.connectBtn.setOnClickListener(v -> listener.onConnectClick(hotspot));
    }

    @Override
    public int getItemCount() {
        return hotspots.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView hostNameText, ssidText;
        final MaterialButton connectBtn;

        ViewHolder(View itemView) {
            super(itemView);
            hostNameText = itemView.findViewById(R.id.hostNameText);
            ssidText = itemView.findViewById(R.id.ssidText);
            connectBtn = itemView.findViewById(R.id.connectBtn);
        }
    }
}
