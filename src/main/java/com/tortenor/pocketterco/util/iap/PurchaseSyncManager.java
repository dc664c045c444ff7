/*
 * Keeps in-app purchase state consistent between local Produto records and the "produtos" id
 * arrays stored on the current Parse user and Parse installation. sincronizarComprasComServidor
 * reads both server arrays and marks matching local products as bought, while
 * mesclarComprasDoDispositivoParaUsuario copies the installation's ids into the user and saves it
 * in the background. atualizaProdutoComPurchaseState writes one purchase change locally first,
 * then to both arrays. The static isSyncing flag is shared by the two sync methods, so a call made
 * while either is running reports failure through its callback instead of doing work.
 */
package com.tortenor.pocketterco.util.iap;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.tortenor.pocketterco.apiDAO.model.Produto;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class PurchaseSyncManager {

    /**
     * Set at the start of both sync methods and cleared on each exit path they show; in the merge
     * it stays true until the background save callback runs.
     */
    private static boolean isSyncing = false;

    public static String getPublicKey() {
        // Returns Encryption.decrypt applied to the embedded encoded string, with the app package
        // name as the second argument.
        return
                Encryption.decrypt("LiYkbCwOMiEsEw4SB0UZKFocVTY1NDclLiIgLm80XDIiJz0nIAhlMy4yLiQZHyxENlZVGiFPFy46OVZDPA4cYDoIGjI/DQMJCgAYJRgIbQEsACgtHy8bDnslHxkmMjhBEjY7GywIKHQKUkEMWRouMA4aPChIIigsBjQCE1dXJjhsLgpLG0EmIxIVQ0UkEQc0PTciPQ8XACsdY1cCEhw4EgwTLE8hJVUcB0Y9XBRaIikgJWtQUylAXxsGVSJWJDYqKCIdLjMkO1YLVidgVxAyKzgGNiILb0ELKTEGATExG1UkDBs6SBUNRQcMXzVUGG82KS4RPQdHDjUgARsWGUgNIEYEXB0WMF5KPDgHCVQMPwREM1ZVGCFHVxE7NzkEXTYIdkZaECYnPQE1RUgWIichWiQjIQNYFhcBHkhGAwE+Hw4fAANMNy0nIHopBkMmNCc/SF1BGx47ERAtADcVWh03Bj5fTgUWIxg8UDIeZxMkJl1WH0JSMSsNGhk0Zzw3MF1dFTQqK28hLiE=", "com.tortenor.pocketterco");
    }

    /**
     * success is false with an exception when a sync is already running or the user save fails; a
     * successful run passes true and null.
     */
    public interface ServerSyncCallback {
        void onComplete(boolean success, Exception e);
    }

    /**
     * Sincroniza as compras do servidor com o estado local do dispositivo.
     */
    public static void sincronizarComprasComServidor(Context context, List<Produto> todosOsProdutos,
                                                     ServerSyncCallback callback) throws ParseException {
        // A busy call returns at once and does not change the flag, so the running sync keeps
        // ownership of it.
        if (isSyncing) {
            if (callback != null)
                callback.onComplete(false, new Exception("Sincronização já em andamento."));
            return;
        }
        isSyncing = true;
        Log.d("SYNC", "Iniciando sincronização de compras com o servidor.");

        // A set, so an id present on both the user and the installation is counted once.
        Set<String> produtosNoServidor = new HashSet<>();

        try {
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
                // fetchIfNeeded is a blocking Parse call, so this method does network work on the
                // caller's thread.
                user.fetchIfNeeded();
                JSONArray produtosUsuario = user.getJSONArray("produtos");
                if (produtosUsuario != null) {
                    for (int i = 0; i < produtosUsuario.length(); i++) {
                        produtosNoServidor.add(produtosUsuario.optString(i));
                    }
                }
        }

        // The installation is read even when no user is logged in, so purchases tied to the device
        // alone are still restored.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            ParseInstallation parseInstallation = installation.fetchIfNeeded();
            JSONArray produtosInstalacao = parseInstallation.getJSONArray("produtos");
            if (produtosInstalacao != null) {
                for (int i = 0; i < produtosInstalacao.length(); i++) {
                    produtosNoServidor.add(produtosInstalacao.optString(i));
                }
            }
        } catch (ParseException e) {
            // Libera a trava para que uma nova sincronização possa ser tentada
            isSyncing = false;
            // On this path the callback is not invoked; the caller receives the exception instead.
            throw e;
        }
        Log.d("SYNC", "Produtos encontrados no servidor: " + produtosNoServidor.size());
        int produtosNovosDesbloqueados = 0;
        // Only unlocks and never locks, so products marked bought locally but absent from the
        // server stay bought. Example: server {"a","b"}, local "a" bought and "b" not, so "b" is
        // set bought with order code "restaurado-do-servidor" and the count ends at 1.
        for (String idProduto : produtosNoServidor) {
            for (Produto produtoLocal : todosOsProdutos) {
                if (produtoLocal.getProductIdentifier().equals(idProduto)) {
                    if (!produtoLocal.getComprado(context)) {
                        Log.d("SYNC", "Desbloqueando produto via servidor (localmente): " + idProduto);
                        produtoLocal.setComprado(context, true);
                        produtoLocal.setCodigoDoPedido(context, "restaurado-do-servidor");
                        produtosNovosDesbloqueados++;
                    }
                    // Stops at the first local product with this identifier, so later duplicates
                    // in the list are not touched.
                    break;
                }
            }
        }

        Log.d("SYNC", "Sincronização concluída. Produtos novos desbloqueados: " + produtosNovosDesbloqueados);
        // The flag is cleared before the callback, so the callback may start another sync.
        isSyncing = false;
        if (callback != null)
            callback.onComplete(true, null);
    }

    /**
     * Migra os produtos da instalação do dispositivo para o usuário autenticado.
     */
    public static void mesclarComprasDoDispositivoParaUsuario( ServerSyncCallback callback) {
        if (isSyncing) {
            if (callback != null)
                callback.onComplete(false, new Exception("Sincronização já em andamento."));
            return;
        }
        isSyncing = true;
        Log.d("SYNC", "Iniciando mesclagem de compras do dispositivo para o usuário.");

        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        final ParseUser user = ParseUser.getCurrentUser();

        // Missing user or installation is reported as success because there is nothing to merge.
        if (user == null || installation == null) {
            Log.d("SYNC", "Usuário ou Instalação nulos. Abortando mesclagem.");
            isSyncing = false;
            if (callback != null) callback.onComplete(true, null); // Sucesso, pois não há nada a fazer.
            return;
        }

        // Uses the installation's cached array without fetching, so it merges only what this
        // object already holds.
        JSONArray produtosInstalacao = installation.getJSONArray("produtos");
        if (produtosInstalacao == null || produtosInstalacao.length() == 0) {
            Log.d("SYNC", "Nenhum produto na instalação para mesclar.");
            isSyncing = false;
            if (callback != null) callback.onComplete(true, null); // Sucesso, pois não há nada a fazer.
            return;
        }

        for (int i = 0; i < produtosInstalacao.length(); i++) {
            String idProduto = produtosInstalacao.optString(i);
            // Skips empty ids, which optString yields for missing entries.
            if (idProduto != null && !idProduto.isEmpty()) {
                // addUnique keeps the user's array free of duplicates; the installation array is
                // left unchanged.
                user.addUnique("produtos", idProduto);
            }
        }

        // The lock is released only when the save finishes, covering the whole background write.
        user.saveInBackground(e -> {
            isSyncing = false;
            if (e == null) {
                Log.d("SYNC", "Mesclagem de compras para o usuário concluída com sucesso.");
                if (callback != null) callback.onComplete(true, null);
            } else {
                Log.e("SYNC", "Falha ao salvar usuário durante a mesclagem de compras. " + e.getMessage(), e);
                if (callback != null) callback.onComplete(false, e);
            }
        });
    }

    /**
     * Builds a new array instead of editing the input. Example: ["a"] plus "a" gives ["a"], and
     * ["a"] plus "b" gives ["a","b"]; a null input gives [item].
     */
    private static JSONArray addItemToJSONArray(JSONArray originalArray, String item) {
        List<String> list = new ArrayList<>();
        if (originalArray != null) {
            for (int i = 0; i < originalArray.length(); i++) {
                list.add(originalArray.optString(i));
            }
        }
        if (!list.contains(item)) {
            list.add(item);
        }
        return new JSONArray(list);
    }

    public static JSONArray removeItemFromJSONArray(JSONArray originalArray, String item) {
        List<String> list = new ArrayList<>();
        if (originalArray != null) {
            for (int i = 0; i < originalArray.length(); i++) {
                list.add(originalArray.optString(i));
            }
        }
        // List.remove(Object) drops only the first match, so ["a","b","a"] minus "a" gives
        // ["b","a"].
        list.remove(item);
        return new JSONArray(list);
    }

    /**
     * The local state is written first, then the installation and the user arrays; both saves run
     * in the background and their outcome is not returned to the caller.
     */
    public static void atualizaProdutoComPurchaseState(Context contexto, Produto produto, boolean purchaseState,
                                                String orderId) {
        produto.setComprado(contexto, purchaseState);
        produto.setCodigoDoPedido(contexto, orderId);

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Reads the cached installation array without a fetch, so it edits what the device last
        // held.
        JSONArray produtosInstalacao = installation.getJSONArray("produtos");
        if (produtosInstalacao == null) {
            produtosInstalacao = new JSONArray();
        }
        String productId = produto.getProductIdentifier();
        if (purchaseState) {
            produtosInstalacao = addItemToJSONArray(produtosInstalacao, productId);
        } else {
            produtosInstalacao = removeItemFromJSONArray(produtosInstalacao, productId);
        }
        installation.put("produtos", produtosInstalacao);
        // Save failures are only logged; the local state set above stays as written.
        installation.saveInBackground(e -> {
            if (e != null) {
                Log.i("PocketTerco", e.getMessage());
            }
        });
        ParseUser usuario = ParseUser.getCurrentUser();
        // The user array is updated only when someone is logged in; its save result is ignored.
        if (usuario != null) {
            JSONArray produtosUsuario = usuario.getJSONArray("produtos");
            if (produtosUsuario == null) {
                produtosUsuario = new JSONArray();
            }
            if (purchaseState) {
                produtosUsuario = addItemToJSONArray(produtosUsuario, productId);
            } else {
                produtosUsuario = removeItemFromJSONArray(produtosUsuario, productId);
            }
            usuario.put("produtos", produtosUsuario);
            // Salva as alterações no servidor em background
            usuario.saveInBackground();
        }
    }

    public static void atualizaProdutoComPurchase(Context contexto, Produto produto, Purchase purchase) {
        if (purchase != null) {
            // Any state other than PURCHASED, such as pending, passes false, which unmarks the
            // product locally and removes its id from both arrays; a null purchase changes
            // nothing.
            atualizaProdutoComPurchaseState(contexto, produto, purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED, purchase.getOrderId());
        }
    }

    public static void notificaCompra(String productIdentifier, String moeda, String valor, String usuario) {
        // objectId stays null until the installation has been saved once, hence the empty-string
        // fallback.
        String installationId = ParseInstallation.getCurrentInstallation().getObjectId();
        if (installationId == null)
            installationId = "";
        // Null or empty values are replaced so every parameter sent is a non-null string.
        if (productIdentifier == null || productIdentifier.length() == 0)
            productIdentifier = "inespecificado";
        if (moeda == null)
            moeda = "";
        if (valor == null)
            valor = "";
        if (usuario == null)
            usuario = "";
        Map<String, Object> params = new HashMap<>();
        params.put("productIdentifier", productIdentifier);
        params.put("moeda", moeda);
        params.put("valor", valor);
        params.put("instalacao", installationId);
        params.put("usuario", usuario);
        params.put("plataforma", "android");
        // The cloud function's result and any error are ignored.
        ParseCloud.callFunctionInBackground("notificaCompra", params, (object, e) -> {
        });
    }
    public static void atualizaProdutoComDetalhes(Context contexto, Produto produto,
                                                ProductDetails productDetails) {
        // The price is set only when a one-time purchase offer exists; products without one keep
        // their stored price.
        if (productDetails != null) {
            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails =
                    productDetails.getOneTimePurchaseOfferDetails();

            if (oneTimePurchaseOfferDetails != null) {
                produto.setPreco(contexto, oneTimePurchaseOfferDetails.getFormattedPrice());
            }
        }
    }
}
