package com.tormenex.play;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Binds a list of Canal objects to rows that show a name and a logo, loading the logo with Glide
 * and reporting row taps to one optional listener. It keeps the list reference it was given
 * instead of copying it, so the owner edits that list and then calls a notify method.
 */
public class BuscarAdapter extends RecyclerView.Adapter<BuscarAdapter.BuscarViewHolder> {

    private List<Canal> canales;
    private OnCanalClickListener listener;

    public interface OnCanalClickListener {
        void onCanalClick(Canal canal);
    }

    public BuscarAdapter(List<Canal> canales) {
        this.canales = canales;
    }

    public void setOnCanalClickListener(OnCanalClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public BuscarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_canal_busqueda, parent, false);
        return new BuscarViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull BuscarViewHolder holder, int position) {
        Canal canal = canales.get(position);
        // For a null entry, clear cancels any Glide load still pending for this recycled view, so
        // an earlier channel's logo cannot arrive later. The click listener is also removed, so a
        // tap does not open the row's previous channel.
        if (canal == null) {
            // Si el canal es null, mostrar nombre y logo por defecto
            holder.tvNombre.setText("Canal desconocido");
            Glide.with(holder.itemView.getContext()).clear(holder.imgLogo);
            holder.imgLogo.setImageResource(R.drawable.imagen);
            holder.itemView.setOnClickListener(null);
            return;
        }

        holder.tvNombre.setText(canal.getName());

        // The default image shows while the logo loads and replaces it if loading fails.
        Glide.with(holder.itemView.getContext())
                .load(canal.getIcon())
                .placeholder(R.drawable.imagen)
                .error(R.drawable.imagen)
                .into(holder.imgLogo);

        // The listener is read when the tap happens, so a listener set after binding still
        // receives clicks.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCanalClick(canal);
            }
        });
    }

    @Override
    public int getItemCount() {
        return canales.size();
    }

    static class BuscarViewHolder extends RecyclerView.ViewHolder {
        TextView tvNombre;
        ImageView imgLogo;

        public BuscarViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNombre = itemView.findViewById(R.id.tv_nombre_canal_busqueda);
            imgLogo = itemView.findViewById(R.id.img_logo_canal_busqueda);
        }
    }
}
