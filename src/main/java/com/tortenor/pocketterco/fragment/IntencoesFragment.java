/*
 * Shows either the current user's prayer intentions ("MINHAS") or the ones they intercede for
 * ("INTERCEDENDO"), or, when there is no current user, a presentation layout with a pulsing login
 * button. configuraInterface builds the views once per view creation. On each resume,
 * defineVisualizacao reads the current user on a worker thread and picks the layout on the main
 * thread. Loading always goes through obterIntencoes, which empties the shared intencoes list,
 * asks IntencaoFactory and refills the list in the callback; atualizar forces a factory refresh
 * first. The connectivity flag from onConnectivityChanged gates the menu items, the
 * pull-to-refresh gesture, the login button and abrirIntencao. The MenuProvider is built in
 * onViewCreated but is attached to the activity only between onFragmentSelected and
 * onFragmentUnselected.
 */
package com.tortenor.pocketterco.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.activity.IntencaoActivity;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.adapter.IntencoesAdapter;
import com.tortenor.pocketterco.model.IntencaoFactory;
import com.tortenor.pocketterco.model.ObjetosRetornados;
import com.tortenor.pocketterco.util.FragmentMenuHandler;
import com.tortenor.pocketterco.util.GeneralSwipeRefreshLayout;
import com.tortenor.pocketterco.util.Utils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

// Implementação de FragmentMenuHandler
public class IntencoesFragment extends BaseConnectivityFragment implements FragmentMenuHandler {

    private ImageView loginButton;
    private LinearLayout layoutApresentacao;
    private LinearLayout layoutIntencoes;
    private ListView listView;
    private TextView empty;
    /**
     * Holds "MINHAS" or "INTERCEDENDO". It is read at call time by the loader, the adapter, row
     * taps and the reload listener, and it starts as "MINHAS" in configuraInterface.
     */
    private String tipo;
    private Animation pulsante;
    private TextView mensagemInicial;
    /**
     * Kept as fields so the load callback can switch the empty view's tap between reloading the
     * list and creating a new intention.
     */
    private View.OnClickListener onClickListenerRecarregar;
    private GeneralSwipeRefreshLayout refreshLayout;
    private View.OnClickListener onClickListenerNovaIntencao;

    /**
     * The adapter is given this very list, so loads clear and refill it in place and then call
     * notifyDataSetChanged; assigning a new list would leave the adapter showing the old one.
     */
    private ArrayList<ParseObject> intencoes;
    private IntencoesAdapter intencoesAdapter;
    private MenuProvider menuProvider;

    /**
     * Set by both atualizar and loadDataIfNeeded. Once it is true, loadDataIfNeeded fetches again
     * only for a new view, but atualizar always does.
     */
    private boolean isDataLoaded = false; // Para controlar o carregamento de dados sob demanda
    /**
     * Starts false, so until the first onConnectivityChanged call the menu items stay disabled and
     * abrirIntencao shows the no-connection dialog.
     */
    private boolean isConnected = false; // Rastrear o estado da conectividade que este fragmento conhece
    /**
     * Used by defineVisualizacao to bring the result of its worker thread back to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

private ActivityResultLauncher<Intent> intencaoActivityResultLauncher;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because the Activity Result API requires registration before the
        // fragment is started. Only RESULT_OK from IntencaoActivity triggers atualizar, which
        // forces a fresh fetch; cancelled results leave the list as it is.
        intencaoActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Log.d("IntencoesFragment", "Resultado OK recebido, atualizando intenções.");
                        atualizar();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_intencoes, container, false);
        // Must run before any load, since obterIntencoes uses refreshLayout, empty and
        // intencoesAdapter, which are all set here.
        configuraInterface(view);
        // O menu será configurado em onViewCreated
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState); // Chama o super da BaseConnectivityFragment
        // This only builds the provider. If onFragmentSelected runs before this point,
        // menuProvider is still null and no menu is attached.
        setupMenu(); // Cria o MenuProvider deste fragmento
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        Log.d("CONNECTIVITY", "IntencoesFragment.onConnectivityChanged");
        // Stored so that onPrepareMenu and abrirIntencao can read the latest state later.
        this.isConnected = isConnected; // Atualiza o estado local
        // Atualiza o estado do SwipeRefreshLayout
        if (refreshLayout != null) {
            if (isAdded() && getActivity() != null) {
                // The change is posted to the UI thread, and isAdded is checked again inside
                // because the fragment may have been detached before the Runnable runs.
                getActivity().runOnUiThread(() -> {
                    if (isAdded()) { // Verifica também dentro da runOnUiThread
                        refreshLayout.setEnabled(isConnected);
                    }
                });
            }
        }
        // Atualiza o menu da Activity/Fragment se o estado de conectividade mudar
        if (getActivity() != null) {
            // Makes onPrepareMenu run again, so the items pick up the new isConnected value.
            getActivity().invalidateOptionsMenu();
        }

        // Atualiza o estado do botão de login na tela de apresentação
        if (loginButton != null) {
            loginButton.setEnabled(isConnected);
            loginButton.setAlpha(isConnected ? 1.0f : 0.5f);
            // The pulse restarts only when no animation is set or the last one has ended, so a
            // pulse in progress is not restarted. Going offline clears it. The button is updated
            // even while its layout is hidden.
            if (isConnected) {

                if (loginButton.getAnimation() == null || loginButton.getAnimation().hasEnded()) {
                    loginButton.startAnimation(pulsante);
                }
            } else {
                loginButton.clearAnimation();
            }
        }
    }

    // Configura o MenuProvider para este Fragmento
    private void setupMenu() {
        // The closures read the isConnected field at prepare time, not at creation, which is why
        // invalidateOptionsMenu is enough to refresh them.
        menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater inflater) {
                inflater.inflate(R.menu.intencoes_menu, menu);
            }

            @Override
            public void onPrepareMenu(Menu menu) {
                Log.d("MENU", "IntencoesFragment.MenuProvider.onPrepareMenu");
                MenuItem novaIntencaoItem = menu.findItem(R.id.action_nova_intencao);
                if (novaIntencaoItem != null) {
                    novaIntencaoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    novaIntencaoItem.setEnabled(isConnected); // Habilita/desabilita o item
                    if (novaIntencaoItem.getIcon() != null) {
                        // An alpha of 130 out of 255, about 51% opacity, marks the icon as
                        // disabled; 255 is fully opaque.
                        novaIntencaoItem.getIcon().setAlpha(isConnected ? 255 : 130); // Ajusta a transparência
                    }
                }
                MenuItem perfilItem = menu.findItem(R.id.action_perfil);
                if (perfilItem != null) {
                    perfilItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    perfilItem.setEnabled(isConnected);
                    if (perfilItem.getIcon() != null) {
                        perfilItem.getIcon().setAlpha(isConnected ? 255 : 130);
                    }
                }
                MenuItem produtosItem = menu.findItem(R.id.action_produtos);
                produtosItem.setVisible(false);
                menu.findItem(R.id.action_compartilhar).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menu.findItem(R.id.action_sobre).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                final int itemId = item.getItemId();
                // Only the new-intention item is handled here. Returning false for every other id
                // lets the activity or other providers handle it.
                if (itemId == R.id.action_nova_intencao) {
                    abrirIntencao(null);
                    return true;
                }

                return false;
            }
        };
    }

    /** @noinspection DataFlowIssue*/
    @Override
    public void onFragmentSelected() {
        Log.d("MENU", "IntencoesFragment.onFragmentSelected");
        if (menuProvider != null && isAdded()) {
            // Added without a lifecycle owner, so the provider stays attached until
            // onFragmentUnselected removes it; these two calls must be paired.
            requireActivity().addMenuProvider(menuProvider);
        }
    }

    /** @noinspection DataFlowIssue*/
    @Override
    public void onFragmentUnselected() {
        Log.d("MENU", "IntencoesFragment.onFragmentUnselected");
        if (menuProvider != null && isAdded()) {
            requireActivity().removeMenuProvider(menuProvider);
        }
    }

    private void configuraInterface(View view) {
        layoutApresentacao = view.findViewById(R.id.layout_apresentacao);
        layoutIntencoes = view.findViewById(R.id.layout_intencoes);
        loginButton = view.findViewById(R.id.login_btn);
        mensagemInicial = view.findViewById(R.id.mensagem_inicial);
        Typeface tf = TypefaceHelper.get(getContext(), "bariol_regular.ttf");
        mensagemInicial.setTypeface(tf);
        pulsante = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
        SegmentedGroup segmented;
        segmented = view.findViewById(R.id.segmented);

        // Each check change sets tipo, passes it to the adapter and reloads. An unexpected id
        // leaves tipo unchanged but still reloads.
        segmented.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.action_intencoes_minhas) {
                tipo = "MINHAS";
            } else if (checkedId == R.id.action_intencoes_orando) {
                tipo = "INTERCEDENDO";
            }

            intencoesAdapter.setTipo(tipo);
            obterIntencoes(tipo);

        });


        RadioButton segmentedMinhas = view.findViewById(R.id.action_intencoes_minhas);
        segmentedMinhas.setTypeface(TypefaceHelper.get(getContext(), "bariol_regular.ttf"));

        RadioButton segmentedOrando = view.findViewById(R.id.action_intencoes_orando);
        segmentedOrando.setTypeface(TypefaceHelper.get(getContext(), "bariol_regular.ttf"));

        // A new list is created for each view creation, and the adapter below is built on it.
        intencoes = new ArrayList<ParseObject>();
        // A new view starts with an empty list, so it loads again when selected.
        isDataLoaded = false;

        listView = view.findViewById(R.id.listViewIntencoes);
        empty = view.findViewById(R.id.emptyIntencoes);
        empty.setText(getString(R.string.msg_nao_ha_dados));
        // The lambda reads the tipo field when tapped, so it always reloads the segment currently
        // selected.
        onClickListenerRecarregar = v -> obterIntencoes(tipo);
        onClickListenerNovaIntencao = v -> abrirIntencao(null);
        empty.setOnClickListener(onClickListenerRecarregar);
        listView.setEmptyView(empty);
        // Only rows in "MINHAS" open for editing; taps on "INTERCEDENDO" rows do nothing.
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            if (tipo.equals("MINHAS")){
                ParseObject obj = (ParseObject) parent.getAdapter().getItem(position);
                abrirIntencao(obj);
            }
        });

        // Default segment for the first load. The adapter gets it here, and later changes reach
        // the adapter through setTipo.
        tipo = "MINHAS";

        intencoesAdapter = new IntencoesAdapter(getActivity(), intencoes, tipo);
        listView.setAdapter(intencoesAdapter);

        refreshLayout = view.findViewById(R.id.swipeRefreshLayoutIntencoes);
        refreshLayout.setOnRefreshListener(() -> atualizar());
        // Reporting that the child can scroll up blocks the pull-to-refresh gesture. That holds
        // unless the first row is fully at the top; a list with no child views is at its top.
        refreshLayout.setOnChildScrollUpListener(() -> listView.getFirstVisiblePosition() > 0 || (listView.getChildAt(0) != null && listView.getChildAt(0).getTop() < 0));
    }

    public void rolarParaTopo(){
        // Public entry point that scrolls the list back to its first row.
        listView.smoothScrollToPosition(0);
    }

    /**
     * Three paths. Offline, an error dialog is shown. Online with no current user, login opens
     * through MainActivity. Online with a user, IntencaoActivity is launched with the object's
     * objectId to edit it, or without extras when obj is null to create one. The result returns to
     * the launcher set up in onCreate.
     */
    private void abrirIntencao(ParseObject obj) {

        if (isConnected) { // Usa o estado de conectividade de onConnectivityChanged
            if (ParseUser.getCurrentUser() != null) {
                Intent intent = new Intent(getActivity(), IntencaoActivity.class);
                if (obj != null) {
                    intent.putExtra("objectId", obj.getObjectId());
                }
                intencaoActivityResultLauncher.launch(intent);

            } else {
                // Abre a tela de login
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.abreLogin();
                }
            }
        } else {
            new MaterialDialog.Builder(getContext())
                    .title(R.string.titulo_oops)
                    .content(R.string.msg_sem_conexao)
                    .positiveText(R.string.ok)
                    .onPositive((dialog, which) -> dialog.dismiss())
                    .show();
        }
    }



    private void obterIntencoes(final String tipo) {
        // The list is emptied right away so the empty view shows the loading text, and its tap is
        // removed so a reload cannot be started while this one is running.
        refreshLayout.setRefreshing(true); // Apenas ativa o indicador de refresh
        if (tipo.equals("MINHAS")) {
            empty.setText("Obtendo suas itenções...");
        } else {
            empty.setText("Obtendo as intenções que você está intercedendo...");
        }
        empty.setOnClickListener(null);
        intencoes.clear();
        intencoesAdapter.notifyDataSetChanged();

        // The second argument is true only for "MINHAS", so any other tipo asks for the
        // interceding list.
        IntencaoFactory.intencoes(ParseUser.getCurrentUser(), tipo.equals("MINHAS"), getContext(), new ObjetosRetornados() {
            @Override
            public void completion(final List<ParseObject> objetos, String mensagem, Context context) {
                empty.setText("");
                // Cleared again before refilling, so the list holds only this result.
                intencoes.clear();

                // Cases: rows present shows them (the empty view keeps no listener). A message
                // with an empty list shows the message, and tapping creates a new intention. A
                // message with a null list shows the message, and tapping reloads. Example:
                // objetos null and mensagem null goes to the last branch, with the default prompt
                // and tapping creating a new intention.
                if (objetos != null && objetos.size() > 0) {
                    for (ParseObject obj : objetos) {
                        intencoes.add(obj);
                    }
                    Log.i("PocketTerco", "Intencao " + tipo + ": " + intencoes.size());
                } else if (mensagem != null && mensagem.length() > 0) {
                    empty.setText(mensagem);
                    if (objetos != null && objetos.size() == 0) {
                        empty.setOnClickListener(onClickListenerNovaIntencao);
                    } else {
                        empty.setOnClickListener(onClickListenerRecarregar);
                    }
                } else {
                    empty.setText("Nenhuma intenção ainda.\nToque aqui para incluir uma nova.");
                    empty.setOnClickListener(onClickListenerNovaIntencao);
                }

                intencoesAdapter.notifyDataSetChanged();
                // The spinner is turned off and escondeHUD is called on every completion path,
                // whichever branch ran.
                refreshLayout.setRefreshing(false); // Desativa o indicador de refresh
                Utils.escondeHUD();
            }

        });
    }

    /**
     * Called by pull-to-refresh and by a RESULT_OK from IntencaoActivity. The factory refresh
     * comes first so the following load does not reuse earlier results.
     */
    public void atualizar() {
        isDataLoaded = true; // Marca que os dados (ou a intenção de carregar) foram acionados
        IntencaoFactory.forcarAtualizacaoDasIntencoes(getContext());
        obterIntencoes(tipo);
    }

    /**
     * Carrega os dados do fragment se ainda não foram carregados.
     */
    public void loadDataIfNeeded() {
        // The flag is set as soon as the request starts, not when it completes. A second call
        // during the same view therefore starts no new load, even if the first returned nothing.
        if (isAdded() && !isDataLoaded) {
            obterIntencoes(tipo);
            isDataLoaded = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from login or logoff switches between the
        // presentation and list layouts.
        defineVisualizacao();
    }

    public void defineVisualizacao() {
        // The current user is read off the main thread. Any exception is wrapped as
        // ParseException.OTHER_CAUSE so that one error branch handles it. All view changes are
        // then posted to the main thread through mainHandler.
        new Thread(() -> {
            ParseUser usuario = null;
            ParseException excecao;
            try {
                usuario = ParseUser.getCurrentUser();
                excecao = null;
            } catch (Exception e) {
                excecao = e instanceof ParseException ? (ParseException) e : 
                       new ParseException(ParseException.OTHER_CAUSE, "Erro inesperado ao obter usuário: " + e.getMessage());
                Log.e("IntencoesFragment", "Erro ao obter usuário Parse em background: " + e.getMessage());
            }
            final ParseUser user = usuario;
            final ParseException erro = excecao;

            mainHandler.post(() -> {
                if (erro == null) {
                    if (user != null) {
                        // The user record is fetched again by objectId, and verificarBloqueio
                        // reads the blocked flag from that fetched object rather than from the
                        // local current user.
                        ParseUser.getQuery().getInBackground(user.getObjectId(), (object, e) ->
                                verificarBloqueio(object, e));

                        // Stops any login pulse left from a logged-out state before the
                        // presentation layout is hidden.
                        pulsante.cancel();
                        pulsante.reset();
                        layoutApresentacao.setVisibility(View.GONE);
                        layoutIntencoes.setVisibility(View.VISIBLE);
                    } else {
                        layoutApresentacao.setVisibility(View.VISIBLE);
                        layoutIntencoes.setVisibility(View.GONE);
                        loginButton.startAnimation(pulsante);
                        // The listener is set only once; later resumes keep the first one instead
                        // of creating another.
                        if (!loginButton.hasOnClickListeners()) {
                            loginButton.setOnClickListener(v -> {
                                FragmentActivity activity = getActivity();
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).abreLogin();
                                } else {
                                    Log.w("IntencoesFragment", "Activity is null or not MainActivity when trying to open login (no user).");
                                }
                            });
                        }
                    }
                } else {
                    // A failed read is shown the same way as having no user, with the presentation
                    // layout and the login button.
                    Log.e("IntencoesFragment", "Erro ao obter usuário Parse: " + erro.getMessage());
                    layoutApresentacao.setVisibility(View.VISIBLE);
                    layoutIntencoes.setVisibility(View.GONE);
                    loginButton.startAnimation(pulsante);
                    if (!loginButton.hasOnClickListeners()) {
                        loginButton.setOnClickListener(v -> {
                            FragmentActivity activity = getActivity();
                            if (activity instanceof MainActivity) {
                                ((MainActivity) activity).abreLogin();
                            } else {
                                Log.w("IntencoesFragment", "Activity is null or not MainActivity when trying to open login (on error).");
                            }
                        });
                    }
                }
            });
        }).start();
    }

    /**
     * Runs with the result of the user fetch. When the record's "bloqueado" flag is true and a
     * context is still available, a dialog is shown whose OK dismisses it and logs off through
     * MainActivity. A fetch error is only logged.
     */
    void verificarBloqueio(ParseUser user, ParseException e) {
        if (e == null) {
            // ParseObject.getBoolean returns false when the key is absent, so users without the
            // field are treated as not blocked.
            Boolean bloqueado = user.getBoolean("bloqueado");
            if (bloqueado && getContext() != null) {
                new MaterialDialog.Builder(getContext())
                        .title(R.string.titulo_atencao)
                        .content(R.string.msg_conta_bloqueada)
                        .positiveText(R.string.ok)
                        .onPositive((dialog, which) -> {
                            dialog.dismiss();
                            FragmentActivity activity = getActivity();
                            if (activity instanceof MainActivity) {
                                ((MainActivity) activity).logoff();
                            } else {
                                Log.w("IntencoesFragment", "Activity is null or not MainActivity when trying to logoff.");
                            }
                        })
                        .show();
            }
        } else {
            Log.e("IntencoesFragment", "Erro ao obter detalhes do usuário: " + e.getMessage());
        }
    }
}
