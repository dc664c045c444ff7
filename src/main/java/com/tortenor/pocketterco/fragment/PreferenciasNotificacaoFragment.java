/*
 * Loads the notification channels from NotificationChannelRepository and shows one switch per
 * channel that is not marked excluded. onCreateView starts the fetch in obterCanais, whose result
 * is handled on the main thread and ends in mostraCanais or mostraInfo, each leaving one of the
 * three views visible. The set of blocked ids is shared by the adapter and the toggle handler,
 * which saves a copy on every change. The subscription lives in compositeDisposable and is cleared
 * with the view.
 */
package com.tortenor.pocketterco.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.adapter.PreferenciasAdapter;
import com.tortenor.pocketterco.apiDAL.NotificationChannelRepository;
import com.tortenor.pocketterco.apiDAO.model.NotificationChannel;
import com.tortenor.pocketterco.util.Preferencias;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Aba OPÇÕES: um switch por canal de notificação da API. Os canais desligados ficam guardados
 * nas Preferencias, então o estado dos switches se mantém entre aberturas da tela.
 */
public class PreferenciasNotificacaoFragment extends Fragment {

    private static final String TAG = "PreferenciasNotificacao";
    /**
     * Key of the string set of blocked channel ids: read in mostraCanais and rewritten on every
     * toggle.
     */
    private static final String kCANAIS_BLOQUEADOS = "com.tortenor.PocketTerco.preferencias.canaisBloqueados";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView infoTextView;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    public PreferenciasNotificacaoFragment() {
        // construtor padrão requerido pelo Fragment
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_preferencias_notificacao, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view_preferencias);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        progressBar = rootView.findViewById(R.id.progress_bar_preferencias);
        infoTextView = rootView.findViewById(R.id.text_view_info_preferencias);
        infoTextView.setTypeface(TypefaceHelper.get(getActivity(), "bariol_regular.ttf"));

        // Runs on every view creation, so a recreated view fetches the channels again.
        obterCanais();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancela a busca pendente, para que o retorno não alcance views que já não existem.
        compositeDisposable.clear();
    }

    private void obterCanais() {
        // Loading state: only the progress bar is visible until one of the handlers below replaces
        // it.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        infoTextView.setVisibility(View.GONE);

        // Results are moved to the main thread because every handler touches views.
        compositeDisposable.add(new NotificationChannelRepository().getNotificationChannels(false, requireContext())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(canais -> {
                    List<NotificationChannel> canaisDisponiveis = new ArrayList<>();
                    for (NotificationChannel canal : canais) {
                        // Boolean.TRUE.equals treats a null excluido as not excluded, so such a
                        // channel is shown.
                        if (!Boolean.TRUE.equals(canal.excluido)) {
                            canaisDisponiveis.add(canal);
                        }
                    }
                    mostraCanais(canaisDisponiveis);
                }, erro -> {
                    Log.e(TAG, "Erro ao obter os canais de notificação", erro);
                    mostraInfo("Não foi possível carregar as opções de notificação.");
                }, () -> mostraInfo("Nenhuma opção de notificação disponível.")));
    }

    private void mostraCanais(List<NotificationChannel> canais) {
        // Also reached when every channel came back excluded, giving the same message as an empty
        // reply.
        if (canais.isEmpty()) {
            mostraInfo("Nenhuma opção de notificação disponível.");
            return;
        }

        // Cópia do conjunto guardado: o que as Preferencias devolvem não deve ser alterado.
        Preferencias preferencias = Preferencias.sharedInstance(requireContext());
        // The empty default covers the case where nothing has been saved yet.
        Set<String> canaisBloqueados = new HashSet<>(preferencias.getStringSetValue(kCANAIS_BLOQUEADOS, new HashSet<>()));

        // O adapter lê o estado do mesmo conjunto, então ele é atualizado antes de ser salvo.
        recyclerView.setAdapter(new PreferenciasAdapter(canais, canaisBloqueados, (channelId, habilitado) -> {
            // Enabling removes the id from the blocked set and disabling adds it; a repeated add
            // or remove leaves the set unchanged.
            if (habilitado) {
                canaisBloqueados.remove(channelId);
            } else {
                canaisBloqueados.add(channelId);
            }
            // A fresh copy is stored each time, so later changes to canaisBloqueados do not alter
            // the set already handed to the Preferencias.
            preferencias.setStringSetValue(kCANAIS_BLOQUEADOS, new HashSet<>(canaisBloqueados));
        }));

        progressBar.setVisibility(View.GONE);
        infoTextView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Used for the load error and for an empty list; it hides the list and the progress bar.
     */
    private void mostraInfo(String mensagem) {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        infoTextView.setText(mensagem);
        infoTextView.setVisibility(View.VISIBLE);
    }
}
