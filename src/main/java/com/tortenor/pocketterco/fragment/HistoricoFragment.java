package com.tortenor.pocketterco.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.adapter.HistoricoAdapter;
import com.tortenor.pocketterco.util.Preferencias;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Lista as notificações guardadas no histórico de um período: "HOJE" (recebidas desde a meia-noite)
 * ou "ANTERIORES" (recebidas antes dela), das mais novas para as mais antigas.
 */
public class HistoricoFragment extends Fragment {

    private static final String kPERIODO = "periodo";

    private String periodo;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private HistoricoAdapter historicoAdapter;

    public HistoricoFragment() {
        // construtor padrão requerido pelo Fragment
    }

    /**
     * O período fica nos argumentos, para que sobreviva quando o fragment é recriado.
     */
    public static HistoricoFragment newInstance(String periodo) {
        HistoricoFragment fragment = new HistoricoFragment();
        Bundle args = new Bundle();
        args.putString(kPERIODO, periodo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        periodo = getArguments() != null ? getArguments().getString(kPERIODO, "HOJE") : "HOJE";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_historico, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view_historico);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        emptyView = rootView.findViewById(R.id.empty_view_historico);
        emptyView.setTypeface(TypefaceHelper.get(getActivity(), "bariol_regular.ttf"));

        // A Activity é o contexto do adapter: as ações das notificações abrem telas a partir dela.
        historicoAdapter = new HistoricoAdapter(getActivity(), obterNotificacoesDoPeriodo());
        historicoAdapter.setOnItemDeletedListener((position, notificationJsonString) -> {
            Preferencias.sharedInstance(getActivity()).removeNotificationFromHistory(notificationJsonString);
            atualizaEmptyView();
        });
        recyclerView.setAdapter(historicoAdapter);

        // Deslizar um item para qualquer lado o apaga do histórico.
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                historicoAdapter.removeItem(viewHolder.getBindingAdapterPosition());
            }
        };
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);

        atualizaEmptyView();

        return rootView;
    }

    private void atualizaEmptyView() {
        boolean vazio = historicoAdapter.getItemCount() == 0;
        emptyView.setVisibility(vazio ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(vazio ? View.GONE : View.VISIBLE);
    }

    /**
     * O histórico é guardado como um conjunto sem ordem; aqui ele é filtrado pelo período e
     * ordenado pela data de recebimento, a mais nova primeiro.
     */
    private List<String> obterNotificacoesDoPeriodo() {
        Calendar meiaNoite = Calendar.getInstance();
        meiaNoite.set(Calendar.HOUR_OF_DAY, 0);
        meiaNoite.set(Calendar.MINUTE, 0);
        meiaNoite.set(Calendar.SECOND, 0);
        meiaNoite.set(Calendar.MILLISECOND, 0);
        long inicioDeHoje = meiaNoite.getTimeInMillis();

        List<String> notificacoes = new ArrayList<>();
        for (String jsonString : Preferencias.sharedInstance(getActivity()).getNotificationHistory()) {
            boolean deHoje = dataDaNotificacao(jsonString) >= inicioDeHoje;
            if (deHoje == "HOJE".equals(periodo)) {
                notificacoes.add(jsonString);
            }
        }

        Collections.sort(notificacoes, (lhs, rhs) -> Long.compare(dataDaNotificacao(rhs), dataDaNotificacao(lhs)));
        return notificacoes;
    }

    /**
     * Mesma data que o HistoricoAdapter mostra: "receivedTimestamp" ou, nas notificações antigas,
     * "sentTime" em segundos. Um JSON que não pode ser lido conta como de hoje.
     */
    private long dataDaNotificacao(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            long timestamp = jsonObject.optLong("receivedTimestamp", 0);
            if (timestamp == 0) {
                timestamp = jsonObject.optLong("sentTime", System.currentTimeMillis() / 1000) * 1000;
            }
            return timestamp;
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }
}
