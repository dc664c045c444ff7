/*
 * Shows a dialog listing the prayers whose names contain a search term, with accents ignored.
 * create stores the term in the arguments, onCreate reads it back, and onCreateView builds the
 * list, shows a spinner and starts loading through OracaoFactory. The load callback filters the
 * results into the list that backs the adapter. It then either reveals the list or shows an error
 * dialog whose OK button closes this fragment. Tapping a row opens DetalhesActivity, and the load
 * subscription is cleared when the view is destroyed.
 */
package com.tortenor.pocketterco.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.activity.DetalhesActivity;
import com.tortenor.pocketterco.adapter.OracoesAdapter;
import com.tortenor.pocketterco.apiDAL.OracaoFactory;
import com.tortenor.pocketterco.apiDAO.model.EntityObject;
import com.tortenor.pocketterco.apiDAO.model.Oracao;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;

public class ListaOracoesFragment extends DialogFragment {

    private Listener mListener;
    private String   termo;
    /**
     * The same list instance is handed to the adapter, so the load callback edits it in place and
     * then calls notifyDataSetChanged rather than building a new adapter.
     */
    private ArrayList<Oracao> oracoes;
    private ArrayAdapter<Oracao> oracoesAdapter;
    private ListView listViewOracoes;
    private ProgressBar loadingProgressBar;
    /**
     * Holds the load subscription so onDestroyView can dispose it together with any others added
     * later.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public ListaOracoesFragment() {
        // construtor padrão requerido pelo Fragment
    }

    /**
     * The term travels in the arguments bundle because Android recreates fragments through the
     * no-argument constructor and keeps only the arguments.
     */
    public static ListaOracoesFragment create(String termo) {
        ListaOracoesFragment fragment  = new ListaOracoesFragment();
        Bundle args = new Bundle();
        args.putString("termo", termo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is only non-null when the fragment was built through create, so
        // instantiating it directly makes this line throw.
        termo = getArguments().getString("termo");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear disposes the pending load but leaves the composite usable, so a recreated view can
        // add a new subscription.
        compositeDisposable.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lista_oracoes, container, false);

        // getDialog is null when the fragment is embedded rather than shown as a dialog, so window
        // styling is skipped then.
        if ((getDialog() != null) && (getDialog().getWindow() != null)) {
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Fixa as bordas aredondadas no fragment
        rootView.setClipToOutline(true);

        oracoes = new ArrayList<>();
        listViewOracoes = rootView.findViewById(R.id.oracoes_list_view);
        loadingProgressBar = rootView.findViewById(R.id.loading_progress_bar);
        // The spinner stays visible and the list hidden until the load callback toggles them.
        loadingProgressBar.bringToFront();
        loadingProgressBar.setVisibility(View.VISIBLE);
        listViewOracoes.setVisibility(View.GONE);
        oracoesAdapter = new OracoesAdapter(getActivity(), oracoes);
        listViewOracoes.setAdapter(oracoesAdapter);
        listViewOracoes.setOnItemClickListener((parent, view, position, id) -> {
            Oracao oracao = (Oracao) parent.getAdapter().getItem(position);
            abrirOracao(oracao);
        });

        TextView tituloListaOracoesTextView = rootView.findViewById(R.id.titulo_listaOracoes);
        Typeface typeface = TypefaceHelper.get(getContext(), "bariol_regular.ttf");
        tituloListaOracoesTextView.setTypeface(typeface);
        tituloListaOracoesTextView.setText(getString(R.string.msg_selecione_conta));

        ImageButton fecharButton = rootView.findViewById(R.id.fechar_listaOracoes_btn);

        fecharButton.setOnClickListener(view -> ListaOracoesFragment.this.fechar());

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // A fresh load starts each time the view is created.
        obtemOracoesComTermo(termo);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Configure o tamanho da janela ao exibir o fragment
        if ((getDialog() != null) && (getDialog().getWindow() != null)) {
            Window window = getDialog().getWindow();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager()
                         .getDefaultDisplay()
                         .getMetrics(displayMetrics);

            // Casting truncates, so a 1080 by 2400 pixel display gives a 972 by 2040 window.
            int larguraTela = (int) (displayMetrics.widthPixels * 0.90);
            int alturaTela = (int) (displayMetrics.heightPixels * 0.85);

            window.setLayout(larguraTela, alturaTela);
            window.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Name, text and id go into the intent as extras, while the HTML text is written to
     * preferences under textoHtml; tipo marks the item as a prayer.
     */
    private void abrirOracao(Oracao oracao) {
        Intent intent = new Intent(getActivity(), DetalhesActivity.class);
        intent.putExtra("objectId", oracao.getObjectId());
        intent.putExtra("nome", oracao.getNome());
        intent.putExtra("texto", oracao.getTexto());
        Preferencias.sharedInstance(getContext()).setStringValue("textoHtml", oracao.getTextoHtml());
        intent.putExtra("tipo", "oracao");
        startActivity(intent);
    }

    private void obtemOracoesComTermo(String termo) {
        Disposable disposable = OracaoFactory.todosItens(getContext(), (objects, message, context) -> {
            // The result can arrive after the fragment is detached, so it is dropped when isAdded
            // is false or there is no activity.
            if (!isAdded()) {
                return;
            }

            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // The spinner is hidden in every outcome, and each view change is posted with
            // runOnUiThread whatever thread delivered the callback.
            if (loadingProgressBar != null) {
                activity.runOnUiThread(() -> {
                    if (isAdded()) {
                        loadingProgressBar.setVisibility(View.GONE);
                    }
                });
            }

            // A non-empty result is filtered. Otherwise a non-empty message is shown in a dialog.
            // If both are empty, nothing further happens and the list stays hidden.
            if ((objects != null) && !objects.isEmpty()) {
                // Clearing first keeps a repeated delivery from duplicating rows.
                oracoes.clear();
                for (EntityObject object : objects) {
                    // Every returned entity is cast to Oracao, so any other type would throw here.
                    Oracao oracao = (Oracao) object;
                    if (Utils.contanisIgnoreAccents(oracao.getNome(), termo)) {
                        oracoes.add(oracao);
                    }
                }

                // No name matched the term, so the user gets a dialog whose OK button dismisses
                // this fragment.
                if (oracoes.isEmpty()) {
                    activity.runOnUiThread(() -> {
                        if (!isAdded()) {
                            return;
                        }

                        new MaterialDialog.Builder(requireActivity())
                                .title("Oops...")
                                .content("Nenhuma oração foi encontrada.")
                                .positiveText("OK")
                                .onPositive((dialog, action) -> fechar())
                                .show();
                    });
                } else {
                    activity.runOnUiThread(() -> {
                        // isAdded is checked again because the fragment can detach between posting
                        // this runnable and running it.
                        if (!isAdded()) {
                            return;
                        }

                        oracoesAdapter.notifyDataSetChanged();
                        if (listViewOracoes != null) {
                            listViewOracoes.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } else if ((message != null) && !message.isEmpty()) {
                activity.runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }

                    new MaterialDialog.Builder(requireActivity())
                            .title("Oops...")
                            .content(message)
                            .positiveText("OK")
                            .onPositive((dialog, action) -> fechar())
                            .show();
                });
            }
        });
        // Registered so onDestroyView can dispose it.
        compositeDisposable.add(disposable);
    }

    /**
     * Used by both the close button and the OK button of the error dialogs.
     */
    private void fechar() {
        dismiss();
    }

    /** Interface de eventos deste Fragment. */
    public interface Listener {
        /**
         * Receives an int index; the listener is supplied through setListener.
         */
        void returnData(int index);
    }

}
