/*
 * Binds one row with a title, a description and a switch for each NotificationChannel in
 * availableChannels. A switch is on when the channel's channelId is absent from blockedChannels.
 * Flipping it only reports channelId and the new state to the listener. The adapter reads the set
 * but does not edit it, so the owner must update blockedChannels for later binds to match.
 * Creation, binding and counting are logged under TAG.
 */
package com.tortenor.pocketterco.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.apiDAO.model.NotificationChannel;

import java.util.List;
import java.util.Set;

public class PreferenciasAdapter extends RecyclerView.Adapter<PreferenciasAdapter.PreferenciaViewHolder> {

    private static final String TAG = "PreferenciasAdapter";
    private final List<NotificationChannel> availableChannels;
    private final Set<String> blockedChannels;
    private final OnPreferenceChangeListener listener;

    public interface OnPreferenceChangeListener {
        void onPreferenceChanged(String channelId, boolean habilitado);
    }

    public PreferenciasAdapter(List<NotificationChannel> availableChannels, Set<String> blockedChannels, OnPreferenceChangeListener listener) {
        this.availableChannels = availableChannels;
        this.blockedChannels = blockedChannels;
        this.listener = listener;
        // availableChannels must not be null, since its size is read at once. Both collections are
        // kept by reference, not copied.
        Log.d(TAG, "Adapter criado com " + availableChannels.size() + " canais");
    }

    @Override
    public PreferenciaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder chamado");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_preferencia, parent, false);
        return new PreferenciaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PreferenciaViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder chamado para posição: " + position);
        NotificationChannel channel = availableChannels.get(position);

        // Obter o channelId do canal usando o campo correto (channelId, não objectId)
        final String channelId = channel.channelId;

        // Debug dos dados do canal
        Log.d(TAG, "Dados do canal - ID: " + channelId + ", Nome: " + channel.nome +
                ", Descrição: " + channel.descricao);

        // Verificar se o holder e seus campos são válidos
        if (holder.title == null) {
            Log.e(TAG, "holder.title é NULL!");
        } else {
            holder.title.setText(channel.nome);
            Log.d(TAG, "Título definido: " + channel.nome);
        }

        if (holder.description == null) {
            Log.e(TAG, "holder.description é NULL!");
        } else {
            holder.description.setText(channel.descricao);
            Log.d(TAG, "Descrição definida: " + channel.descricao);
        }

        // Enabled means the channelId is not in blockedChannels, so an empty set shows every
        // switch on.
        boolean habilitado = !blockedChannels.contains(channelId);
        // Remove o listener do item reciclado antes de alterar o estado
        holder.switchCompat.setOnCheckedChangeListener(null);
        // If the old listener were still attached, this setChecked would report the previous row's
        // channelId to the listener as if the user had changed it.
        holder.switchCompat.setChecked(habilitado);
        Log.d(TAG, "Switch definido como: " + habilitado);

        // The lambda captures this bind's channelId, so each switch reports the channel it
        // currently shows.
        holder.switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // With no listener, toggling only moves the switch, and the next bind resets it from
            // blockedChannels.
            if (listener != null) {
                listener.onPreferenceChanged(channelId, isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        int count = availableChannels.size();
        Log.d(TAG, "getItemCount retornando: " + count);
        return count;
    }

    public static class PreferenciaViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final SwitchCompat switchCompat;

        public PreferenciaViewHolder(View itemView) {
            // Views are looked up once per holder and reused across binds.
            super(itemView);
            title = itemView.findViewById(R.id.preferencia_title);
            description = itemView.findViewById(R.id.preferencia_description);
            switchCompat = itemView.findViewById(R.id.preferencia_switch);

            // Debug da inicialização do ViewHolder
            Log.d(TAG, "ViewHolder criado - title: " + (title != null ? "OK" : "NULL") +
                    ", description: " + (description != null ? "OK" : "NULL") +
                    ", switch: " + (switchCompat != null ? "OK" : "NULL"));
        }
    }
}
