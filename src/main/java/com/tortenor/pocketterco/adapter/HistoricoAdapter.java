package com.tortenor.pocketterco.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.util.NotificationActionHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Each item is one notification stored as a JSON string. A string that fails to parse still takes
 * a row, which shows an error text.
 */
public class HistoricoAdapter extends RecyclerView.Adapter<HistoricoAdapter.HistoricoViewHolder> {

    private final Context context;
    private final List<String> historyJsonList;
    // Listener avisado quando um item é removido
    public interface OnItemDeletedListener {
        void onItemDeleted(int position, String notificationJsonString);
    }
    private OnItemDeletedListener deleteListener;

    // Construtor
    public HistoricoAdapter(Context context, List<String> historyJsonList) {
        this.context = context;
        this.historyJsonList = historyJsonList;
    }

    public void setOnItemDeletedListener(OnItemDeletedListener listener) {
        this.deleteListener = listener;
    }

    /**
     * Out-of-range positions are ignored. The item is removed from the list given to the
     * constructor, then the view is notified. The listener gets the old position and the removed
     * JSON.
     */
    public void removeItem(int position) {
        if (position >= 0 && position < historyJsonList.size()) {
            String jsonToRemove = historyJsonList.get(position);
            historyJsonList.remove(position);
            notifyItemRemoved(position);

            // Avisa o listener que o item foi deletado
            if (deleteListener != null) {
                deleteListener.onItemDeleted(position, jsonToRemove);
            }
        }
    }

    public String getItem(int position) {
        return historyJsonList.get(position);
    }

    // ViewHolder: Ele guarda as referências para As Views de cada item para não precisar procurar por elas toda hora.
    public static class HistoricoViewHolder extends RecyclerView.ViewHolder {
        final TextView titleTextView;
        final TextView bodyTextView;
        final TextView timestampTextView;
        final ImageView iconImageView;
        final ImageView acaoImageView;

        public HistoricoViewHolder(@NonNull View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.historico_title);
            bodyTextView = itemView.findViewById(R.id.historico_body);
            acaoImageView = itemView.findViewById(R.id.historico_acao);
            timestampTextView = itemView.findViewById(R.id.historico_timestamp);
            iconImageView = itemView.findViewById(R.id.historico_icon);
        }
    }

    @NonNull
    @Override
    public HistoricoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Infla o layout do item (list_item_historico.xml) a partir do XML, "transformando-o" em um objeto de View que o app pode usar.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_historico, parent, false);
        return new HistoricoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoricoViewHolder holder, int position) {
        String jsonString = historyJsonList.get(position);
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            // A missing title shows "Notificação" and a missing body shows empty text.
            String title = jsonObject.optString("title", "Notificação");
            String body = jsonObject.optString("body", "");

            // Lógica híbrida de timestamp:
            // Verifica se "receivedTimestamp" existe e é diferente de 0.
            long timestamp = jsonObject.optLong("receivedTimestamp", 0);
            // Se não for uma notificação nova ou se timestamp seja 0 ou inexistente, usa o "sentTime" (formato antigo, em segundos) e multiplica por 1000 para converter para milissegundos.
            if (timestamp == 0) {
                // When sentTime is also missing, the fallback is the current time in seconds, so
                // the item shows "agora". For example, sentTime 1200 becomes 1,200,000 ms.
                timestamp = jsonObject.optLong("sentTime", System.currentTimeMillis() / 1000) * 1000;
            }

            JSONObject additionalData = jsonObject.optJSONObject("additionalData");

            holder.titleTextView.setText(title);
            holder.bodyTextView.setText(body);

            //Mostra/esconde o ícone da ação.
            if (additionalData != null) {
                holder.acaoImageView.setVisibility(View.VISIBLE);
            } else {
                holder.acaoImageView.setVisibility(View.GONE);
            }

            String formattedTimestamp = formatTimestamp(timestamp);
            holder.timestampTextView.setText(formattedTimestamp);

            // Ao clicar, executa a ação da notificação, se houver
            holder.itemView.setOnClickListener(v -> {
                try {
                    if (additionalData != null) {
                        Log.d("HistoricoAdapter", "Item clicado. Action Payload: " + additionalData);
                        NotificationActionHandler.executeAction(context, additionalData);
                        return;
                    }
                    Log.d("HistoricoAdapter", "Item visualizado, mas não há ação definida (additionalData nulo).");
                } catch (Exception e) {
                    Log.e("HistoricoAdapter", "Erro ao processar clique na notificação", e);
                }
            });

        } catch (Exception e) {
            // On a parse failure, the row shows fixed texts instead of leaving it empty.
            Log.e("HistoricoAdapter", "Falha ao parsear o JSON da notificação", e);
            holder.titleTextView.setText("Erro ao carregar notificação");
            holder.bodyTextView.setText("");
            holder.timestampTextView.setText("");
            holder.acaoImageView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return historyJsonList.size();
    }

    /**
     * Up to 60 s ago, or any future time, gives "agora". Under 24 h gives an abbreviated relative
     * text, e.g. 5 hours ago. Anything older gets the full date and time.
     */
    private String formatTimestamp(long timestampMillis) {
        long now = System.currentTimeMillis();
        long diff = now - timestampMillis;

        // Para notificações recentes (até 1 minuto atrás), mostra "agora".
        if (diff <= DateUtils.MINUTE_IN_MILLIS) {
            return "agora";
        }

        // Para notificações um pouco mais velhas (ex: 5 horas atrás), o DateUtils constrói o texto "X horas atrás" de forma genérica.
        if (diff < DateUtils.DAY_IN_MILLIS) {
            return DateUtils.getRelativeTimeSpanString(timestampMillis, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }

        // Para notificações mais antigas, usa a formatação de data e hora manual.
        Locale ptBr = new Locale("pt", "BR");
        SimpleDateFormat formatter = new SimpleDateFormat("d 'de' MMMM 'de' yyyy 'às' HH:mm", ptBr);
        Date date = new Date(timestampMillis);
        return formatter.format(date);
    }
}
