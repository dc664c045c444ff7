/*
 * Shows the product list: products come from ProdutoFactory, then ComprasHelper refreshes their
 * purchase state before the list is redrawn. onCreate reads an optional "sku" extra, builds the
 * views and starts obtemProdutos. The loader fills the produtos list that backs the adapter and
 * records where the requested SKU sits, and updateUi later scrolls to that product and opens it
 * once. Tapping a row opens a detail dialog that either shows the receipt or starts a purchase,
 * whose callback refreshes the list and reports the sale on a background thread. One progress
 * dialog, pDialog, is shown and hidden through mostraHUD and escondeHUD across all these steps.
 */
package com.tortenor.pocketterco.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.adapter.ProdutosAdapter;
import com.tortenor.pocketterco.apiDAL.ProdutoFactory;
import com.tortenor.pocketterco.apiDAO.model.EntityObject;
import com.tortenor.pocketterco.apiDAO.model.Produto;
import com.tortenor.pocketterco.model.ParseFactory;
import com.tortenor.pocketterco.util.Utils;
import com.tortenor.pocketterco.util.iap.ComprasHelper;
import com.tortenor.pocketterco.util.iap.PurchaseSyncManager;
import com.parse.ParseException;
import com.parse.ParseUser;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;

public class ProdutosActivity extends AppCompatActivity {
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * The same list instance backs produtosAdapter, so it is filled in place and then followed by
     * notifyDataSetChanged rather than replaced.
     */
    private ArrayList<Produto> produtos = null;
    private ListView listView = null;
    private ArrayAdapter<Produto> produtosAdapter = null;

    /**
     * The product to open on arrival, taken from the "sku" intent extra; null means nothing to
     * open.
     */
    private String skuParaAbrir = null;
    /**
     * Index in produtos of the product matching skuParaAbrir, or -1 while none has been found or
     * after it has been opened.
     */
    private int posicaoDoProdutoParaAbrir = -1;

    /**
     * Purchase callback passed to ComprasHelper.comprar: it always refreshes the list, shows the
     * error text on failure, and on success reports the purchase with a normalized price.
     */
    private ComprasHelper.CallbackCompra callbackComprar = new ComprasHelper.CallbackCompra() {
        @Override
        public void completion(boolean bSuccess, Produto compra, String error) {
            // runOnUiThread lets this callback be invoked from any thread while the adapter and
            // dialogs are still touched only on the UI thread.
            runOnUiThread(() -> {
                updateUi();

                if (!bSuccess) {
                    alert(error);
                }
            });
            if (bSuccess && compra != null) {
                // The report runs on its own thread, started without waiting for the UI refresh
                // above; a missing user is sent as an empty id.
                new  Thread(() -> {
                    ParseUser user = ParseUser.getCurrentUser();
                    String userId = (user != null) ? user.getObjectId() : "";
                    String precoString = compra.getPreco(ProdutosActivity.this);
                    if (precoString != null) {
                        // Keeps only digits, dots and commas, then treats a comma as the decimal
                        // mark: "R$ 1.234,56" becomes "1.234,56", then "1234,56", then "1234.56".
                        // "4.99" has no comma and stays as it is. A null price is passed on as
                        // null.
                        precoString = precoString.replaceAll("[^0-9.,]", "");
                        if (precoString.contains(",")) {
                            precoString = precoString.replace(".", "");
                            precoString = precoString.replace(",", ".");
                        }
                    }
                    PurchaseSyncManager.notificaCompra(compra.getProductIdentifier(), "BRL", precoString, userId);
                }).start();
            }
        }
    };

    /**
     * Holds the product-loading subscription so onDestroy can drop it.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_produtos);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.skuParaAbrir = extras.getString("sku");
        }

        configuraInterface();
        obtemProdutos();
    }

    /**
     * Runs ProdutoFactory's forced update before loading again; the swipe-to-refresh listener
     * calls this.
     */
    public void forcarAtualizar() {
        ProdutoFactory.forcarAtualizacaoDosProdutos(this);
        obtemProdutos();
    }

    /**
     * Starts both the swipe spinner and the HUD; every branch of the callback must stop both, or
     * they stay on screen.
     */
    private void obtemProdutos() {
        refreshLayout.setRefreshing(true);
        mostraHUD(getString(R.string.msg_obtendo_conteudo));

        Disposable disposable =
            ProdutoFactory.todosOsProdutos(this, (todosProdutos, mensagem, resposta) -> runOnUiThread(() -> {
                // A null or empty result ends the load. The dialog appears only when a message
                // came back and the activity is still alive, and its OK button closes the screen.
                if (todosProdutos == null || todosProdutos.isEmpty()) {
                    escondeHUD();
                    refreshLayout.setRefreshing(false);
                    if (mensagem != null && !mensagem.isEmpty() && !isFinishing() && !isDestroyed()) {
                        new MaterialDialog.Builder(this)
                            .title(R.string.titulo_oops)
                            .content(R.string.msg_nao_ha_dados)
                            .positiveText(R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                                    dialog.dismiss();
                                    fechar();
                                }
                            })
                            .show();
                    }
                } else {
                    // Clearing first keeps a reload from duplicating rows. If several products
                    // share the SKU, the last match's index wins.
                    produtos.clear();
                    for (EntityObject o : todosProdutos) {
                        // The cast assumes the factory returns only Produto entities; any other
                        // EntityObject would throw here.
                        Produto p = (Produto) o;
                        produtos.add(p);
                        if (skuParaAbrir != null) {
                            if (skuParaAbrir.equals(p.getProductIdentifier())) {
                                posicaoDoProdutoParaAbrir = produtos.size()-1;
                            }
                        }
                    }
                    produtosAdapter.notifyDataSetChanged();

                    // The HUD is already showing, so this only swaps its text for the store-query
                    // stage.
                    mostraHUD(getString(R.string.msg_obtendo_conteudo_play_store));

                    try {
                        // The list is redrawn, and the pending SKU opened, only when the purchase
                        // refresh succeeds; on failure the spinners stop and nothing else is
                        // shown.
                        ComprasHelper.getInstance(this, produtos).refreshPurchasesAsync((bSuccess, compra, error) -> runOnUiThread(() -> {
                            escondeHUD();
                            refreshLayout.setRefreshing(false);

                            if (bSuccess) {
                                updateUi();
                            }
                        }));
                    } catch (ParseException e) {
                        // Stops the spinner before the error is shown.
                        runOnUiThread(() -> {
                            escondeHUD();
                            refreshLayout.setRefreshing(false);
                        });
                        alert(ParseFactory.getErrorMessage(e.getCode()));
                    }
                }
            }));
        // Registered so that clear() in onDestroy cancels a load still in progress.
        compositeDisposable.add(disposable);
    }

    private void configuraInterface() {
        TextView title = findViewById(R.id.titulo);
        title.setTypeface(TypefaceHelper.get(this, "bariol_bold.ttf"));

        TextView textView = findViewById(R.id.agradecimento_text);
        textView.setTypeface(TypefaceHelper.get(this, "bariol_light.ttf"));

        produtos = new ArrayList<Produto>();
        listView = (ListView) findViewById(R.id.produtos_list);
        produtosAdapter = new ProdutosAdapter(this, produtos);
        listView.setAdapter(produtosAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes produtos directly because that list is what the adapter shows.
                Produto produto = produtos.get(position);
                itemClick(produto);
            }
        });

        // Swipe para atualizar a lista
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                forcarAtualizar();
            }
        });

        ImageButton buttonFechar = (ImageButton) findViewById(R.id.fechar_btn);
        buttonFechar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fechar();
            }
        });
    }

    private void fechar() {
        finish();
    }

    /**
     * A bought product gets a dialog with its order code and no buy button. Any other product
     * shows its price in the title and a buy button that hands off to ComprasHelper with
     * callbackComprar. The analytics event is logged only for products not yet bought, when the
     * dialog opens, not when a purchase completes.
     */
    private void itemClick(final Produto produto) {
        boolean comprado = produto.getComprado(this);
        if (comprado) {
            new MaterialDialog.Builder(this)
                .title(produto.getTitulo())
                .content(produto.getDetalhes() + "\n\nRecibo: " + produto.getCodigoDoPedido(this))
                .icon(ContextCompat.getDrawable(this, R.drawable.ic_produto_comprado))
                .neutralText(R.string.action_fechar)
                .onNeutral((dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
        } else {
            new MaterialDialog.Builder(this)
                .title(produto.getTitulo() + " " + produto.getPreco(this))
                .content(produto.getDetalhes())
                .icon(ContextCompat.getDrawable(this, R.drawable.ic_produto_disponivel))
                .neutralText(R.string.action_fechar)
                .onNeutral((dialog, which) -> {
                    dialog.dismiss();
                })
                .positiveText(R.string.action_comprar)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    ComprasHelper.getInstance(this, produtos).comprar(this,
                            produto.getProductIdentifier(),
                            callbackComprar);
                })
                .show();

            Utils.logFirebaseAnalytics(this, produto.getObjectId(), produto.getTitulo(), "detalhe-compra");

        }
    }

    /**
     * Called after the purchase refresh and after each purchase attempt. The pending product is
     * opened only when a SKU was requested and its index was found.
     */
    public void updateUi() {
        produtosAdapter.notifyDataSetChanged();

        if (skuParaAbrir != null) {
            if (posicaoDoProdutoParaAbrir >= 0) {
                // Waits 100 ms after notifyDataSetChanged before scrolling. The offset puts the
                // row half the list height minus 44 pixels from the top, for example 356 for an
                // 800-pixel list.
                listView.postDelayed(new Runnable() {
                    public void run() {
                        listView.smoothScrollToPositionFromTop(posicaoDoProdutoParaAbrir, (listView.getHeight() / 2) - 44);
                        // Checked again because produtos may have changed during the delay.
                        if (posicaoDoProdutoParaAbrir >= 0 && posicaoDoProdutoParaAbrir < produtos.size()) {
                            Produto livro = produtos.get(posicaoDoProdutoParaAbrir);
                            itemClick(livro);
                        }
                        // Resetting both fields makes the product open only once, so later
                        // updateUi calls, such as after a purchase, do not reopen it.
                        skuParaAbrir = null;
                        posicaoDoProdutoParaAbrir = -1;
                    }
                }, 100);
            }
        }
    }

    /**
     * Toggles the shared HUD with a fixed waiting text.
     */
    void setWaitScreen(boolean set) {
        if (set) {
            mostraHUD("Aguarde...");
        } else {
            escondeHUD();
        }
    }

    void alert(String message) {
        // Showing a dialog on a finishing or destroyed activity would fail with a window token
        // error, so the message is dropped then.
        if (!isFinishing() && !isDestroyed()) {
            new MaterialDialog.Builder(this)
                    .title(R.string.titulo_produtos)
                    .content(message)
                    .positiveText(R.string.ok)
                    .onPositive((dialog, which) -> {
                        dialog.dismiss();
                    })
                    .show();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the subscriptions keeps late load callbacks from touching views, and dismissing
        // the HUD keeps its window from outliving the activity.
        compositeDisposable.clear();
        escondeHUD();

        super.onDestroy();
    }

    /* ----- MaterialDialog ----------------------------------------------------------------- */
    private MaterialDialog pDialog;

    /**
     * Reuses the dialog while it is showing and only changes its text, so repeated calls never
     * stack dialogs. It cannot be cancelled by the user, so only escondeHUD removes it.
     */
    public void mostraHUD(String texto) {
        if (!isFinishing() && !isDestroyed()) {
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new MaterialDialog.Builder(this)
                        .title(R.string.msg_aguarde)
                        .content(texto)
                        .progress(true, 0)
                        .canceledOnTouchOutside(false)
                        .cancelable(false)
                        .show();
            } else {
                pDialog.setContent(texto);
            }
        }
    }

    public void escondeHUD() {
        // Does nothing when the HUD was never created or is already gone.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
