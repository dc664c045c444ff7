/*
 * Wraps the Play Billing client as a process-wide singleton that connects as soon as it is built,
 * loads product details for the supplied Produto list into a map keyed by product id, launches
 * purchase flows and reconciles owned purchases. Failed or dropped connections schedule reconnects
 * on a main-looper Handler, with a delay that doubles from one second up to fifteen minutes.
 * Purchases arrive from onPurchasesUpdated after a billing flow, or from queryGooglePlayPurchases
 * during a refresh. Both paths go through processPurchaseList, which checks the signature,
 * acknowledges the purchase when needed and records it on the local Produto through
 * PurchaseSyncManager. A single callbackCompra field, overwritten by each comprar or
 * refreshPurchasesAsync call, receives the outcomes, so only the most recent caller is notified.
 */
package com.tortenor.pocketterco.util.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.tortenor.pocketterco.apiDAO.model.Produto;
import com.tortenor.pocketterco.util.Security;
import com.parse.ParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Esta classe serve como um wrapper para a BillingClient, facilitando operações como compras de produtos.
public class ComprasHelper implements PurchasesUpdatedListener, BillingClientStateListener {
    
    private static final String TAG = "DEBUG_BILL";
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L * 15L; // 15 minutos
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    /**
     * Guards only the lazy creation of the shared Handler in getHandler.
     */
    private static final Object handlerLock = new Object();
    
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile ComprasHelper sInstance;
    /**
     * Main-looper Handler that runs the delayed reconnect attempts; created on first use.
     */
    private static volatile Handler handler;
    
    private BillingClient billingClient;
    private CallbackCompra callbackCompra;
    /**
     * Delay for the next reconnect attempt. It doubles after each retry and drops back to the
     * start value on a successful setup.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Set to true on an OK setup and to false on disconnect.
     */
    private boolean billingSetupComplete = false;
    
    private final Context context;
    private final List<Produto> produtos;
    /**
     * Filled by the details query and read by initiatePurchase; a product whose details never
     * arrived here cannot be bought.
     */
    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    
    /**
     * Double-checked lazy init: the unlocked null check avoids locking on later calls, and the
     * second check stops two threads that both saw null from creating two Handlers.
     */
    private static Handler getHandler() {
        if (handler == null) {
            synchronized (handlerLock) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return handler;
    }
    
    /**
     * Only the first call's context and list are used; once the instance exists, later arguments
     * are ignored.
     */
    public static ComprasHelper getInstance(Context context, List<Produto> produtos) {
        if (sInstance == null) {
            synchronized (ComprasHelper.class) {
                if (sInstance == null) {
                    sInstance = new ComprasHelper(context, produtos);
                }
            }
        }
        return sInstance;
    }
    
    /**
     * Registers this object both as the purchases listener and as the connection listener, so a
     * successful connection runs onBillingSetupFinished and loads product details. Pending
     * purchases are enabled for one-time products.
     */
    public ComprasHelper(Context context, List<Produto> produtos) {
        this.context = context;
        this.produtos = produtos;
        this.billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        this.billingClient.startConnection(this);
    }
    
    /**
     * produtoEnviado is non-null only when atualizaProdutosComPurchase matched a purchase to a
     * Produto; mensagem is null on a plain success.
     */
    public interface CallbackCompra {
        void completion(boolean sucesso, Produto produtoEnviado, String mensagem);
    }
    
    // Implementação do BillingClientStateListener
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        
        // A good connection resets the backoff and fetches product details, which initiatePurchase
        // needs later.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
            billingSetupComplete = true;
            queryProductDetailsAsync();
        } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            //Billing API versão não é suportada pelo dispositivo
            Log.w(TAG, "onBillingSetupFinished: Billing service is not available on this device. " + debugMessage);
            // No reconnect is scheduled for this code; the caller is told through the callback,
            // with sucesso set to true and a message.
            if (callbackCompra != null) {
                callbackCompra.completion(true, null, "O serviço de compras não está disponível. Verifique se uma conta Google está configurada no aparelho.");
            }
        } else {
            // Any other failure code schedules another connection attempt.
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }
    
    @Override
    public void onBillingServiceDisconnected() {
        // A dropped connection is retried with the same backoff used for failed setups.
        billingSetupComplete = false;
        retryBillingServiceConnectionWithExponentialBackoff();
    }
    
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        // Schedules with the current delay and only then doubles it. Delays run 1s, 2s, 4s and so
        // on up to 512s. The next doubling gives 1,024,000 ms, which is capped to 900,000 ms, so
        // every later attempt waits 15 minutes until a successful setup resets the delay.
        getHandler().postDelayed(
                () -> billingClient.startConnection(ComprasHelper.this),
                reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }
    
    private void queryProductDetailsAsync() {
        // Collects the ids of all local products. With an empty list the method returns early, and
        // the map keeps its earlier contents.
        final List<String> skuList = new ArrayList<>();
        for (Produto produto : produtos) {
            skuList.add(produto.getProductIdentifier());
        }
        if (skuList.isEmpty()) {
            return;
        }
        
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : skuList) {
            // Each id is requested as an INAPP (one-time) product.
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        billingClient.queryProductDetailsAsync(params, (billingResult, detailsResult) -> {
            final int responseCode = billingResult.getResponseCode();
            final String debugMessage = billingResult.getDebugMessage();
            final List<ProductDetails> productDetailsList = detailsResult.getProductDetailsList();

            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                    // A null or empty result is only logged; the map is left as it was, because it
                    // is cleared only in the branch below.
                    if (productDetailsList == null || productDetailsList.isEmpty()) {
                        Log.e(TAG, "onProductDetailsResponse: Found null or empty ProductDetails. " +
                                "Check to see if the SKUs you requested are correctly published " +
                                "in the Google Play Console.");
                    } else {
                        // Cleared before the refill, so ids that Play no longer returns drop out
                        // of the map.
                        productDetailsMap.clear();
                        for (ProductDetails details : productDetailsList) {
                            productDetailsMap.put(details.getProductId(), details);
                            String sku = details.getProductId();
                            for (Produto produto : produtos) {
                                // Only the first Produto with a matching id receives the details.
                                if (produto.getProductIdentifier().equals(sku)) {
                                    PurchaseSyncManager.atualizaProdutoComDetalhes(context, produto, details);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                // These errors are only logged: there is no retry and no callback, so the map
                // keeps its previous contents.
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                case BillingClient.BillingResponseCode.ERROR:
                    Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                    break;
                // Numerous other responses are possible, and if any other is returned, the
                // responseCode isn't recognized and reveals a problem with the Google Play Billing
                // Library APIs.
                default:
                    // Log.wtf marks a response code that none of the cases above handle.
                    Log.wtf(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
            }
        });
    }

    /**
     * Stores the callback, then runs the Parse sync first. The Play query runs inside that sync's
     * callback whether or not the sync succeeded. Every path here reports sucesso true, so callers
     * have to use mensagem to tell failures apart.
     */
    public void refreshPurchasesAsync(CallbackCompra callback) throws ParseException {
        this.callbackCompra = callback;
        
        Log.d(TAG, "Iniciando sincronização com o servidor Parse...");
        PurchaseSyncManager.sincronizarComprasComServidor(context, produtos, (sucessoParse, erroParse) -> {
            if (sucessoParse) {
                Log.d(TAG, "Sincronização com o servidor Parse concluída. Produtos locais atualizados com compras existentes.");
            } else {
                Log.e(TAG, "Falha ao sincronizar com o servidor Parse. Continuando com as compras do Google Play.", erroParse);
                // Não bloqueia o fluxo. A consulta ao Google Play continua.
            }
            
            // Após tentar a sincronização, consulta as compras do Google Play
            if (billingClient.isReady()) {
                // A connected client lets the purchase query start at once.
                queryGooglePlayPurchases();
            } else {
                // O cliente pode ter se desconectado. Tenta reconectar.
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // This one-off listener only queries purchases. It does not reset the
                        // backoff or reload productDetailsMap, as the main onBillingSetupFinished
                        // would.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            queryGooglePlayPurchases();
                        } else {
                            Log.e(TAG, "Falha na conexão com o BillingClient ao tentar atualizar compras: " + billingResult.getDebugMessage());
                            if (callbackCompra != null) {
                                callbackCompra.completion(true, null, "Falha na conexão com Google Play.");
                            }
                        }
                    }
                    @Override
                    public void onBillingServiceDisconnected() {
                        // Reports the lost connection through the current callback instead of
                        // scheduling a backoff retry.
                        Log.w(TAG, "Serviço do Google Play desconectado durante a tentativa de refresh.");
                        if (callbackCompra != null) {
                            callbackCompra.completion(true, null, "A conexão com o serviço de compras foi perdida. Tente novamente.");
                        }
                    }
                });
            }
        });
        // Logged once sincronizarComprasComServidor returns; the Play query happens later, from
        // inside its callback.
        Log.d(TAG, "Iniciando a atualização de compras...");
    }
    
    private void queryGooglePlayPurchases() {
        Log.d(TAG, "Consultando compras no Google Play...");
        // Only one-time products are queried; subscriptions are not part of this query.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            // A failed Play query still completes with sucesso true, since the Parse sync may
            // already have updated the products.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Problema ao obter compras do Google Play: " + billingResult.getDebugMessage());
                if (callbackCompra != null) {
                    // Mesmo com erro no Google Play, a operação via servidor Parse pode ter funcionado.
                    callbackCompra.completion(true, null, "Erro ao consultar Google, mas compras do servidor foram carregadas.");
                }
            } else {
                Log.d(TAG, "Compras do Google Play obtidas com sucesso. Processando a lista...");
                processPurchaseList(purchases, produtos); // Processa a lista completa de compras do Google.
                // Fires right after processPurchaseList returns, while acknowledgements may still
                // be running. atualizaProdutosComPurchase also calls the callback once per handled
                // purchase, so a refresh can notify the same callback several times.
                if (callbackCompra != null) {
                    callbackCompra.completion(true, null, null);
                }
            }
        });
    }
    
    /**
     * Stores the callback for the whole purchase, because the result arrives later through
     * onPurchasesUpdated or the connection listener.
     */
    public void comprar(Activity activity, String productIdentifier, CallbackCompra callback) {
        // Armazena o callback de compra para ser chamado posteriormente.
        this.callbackCompra = callback;
        
        // Se o cliente de cobrança já estiver pronto, inicia a compra diretamente.
        if (billingClient.isReady()) {
            // A connected client goes straight to the billing flow, using product details already
            // in the map.
            initiatePurchase(activity, productIdentifier);
        } else {
            // Se não estiver pronto, cria uma nova instância e inicia a conexão.
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .setListener(this)
                    .build();
            
            // The new client still uses this object as its purchases listener, so the flow's
            // result reaches onPurchasesUpdated. The connection listener here is anonymous, so
            // productDetailsMap is not reloaded, and initiatePurchase depends on details loaded
            // earlier.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Após a conexão bem-sucedida, inicia a compra.
                        initiatePurchase(activity, productIdentifier);
                    } else {
                        // Se a conexão falhou, chama o callback com uma mensagem de erro.
                        if (callbackCompra != null) {
                            // The purchase path reports failures with sucesso false, unlike the
                            // refresh path.
                            callbackCompra.completion(false, null, "Erro: " + billingResult.getDebugMessage());
                        }
                    }
                }
                
                @Override
                public void onBillingServiceDisconnected() {
                    // Se o serviço for desconectado antes que a compra possa ser iniciada, chama o callback com erro.
                    Log.w(TAG, "Serviço do Google Play desconectado durante a tentativa de iniciar uma compra.");
                    if (callbackCompra != null) {
                        // Reports a disconnect during the purchase attempt through the current
                        // callback; no reconnect is scheduled from here.
                        callbackCompra.completion(false, null, "A conexão foi perdida ao tentar iniciar a compra. Tente novamente.");
                    }
                }
            });
        }
    }
    
    /**
     * Looks up cached details for the id and launches the Play purchase screen; the outcome
     * arrives asynchronously in onPurchasesUpdated.
     */
    private void initiatePurchase(Activity activity, String productId) {
        // Obtém o ProductDetails correspondente do mapa.
        ProductDetails productDetails = productDetailsMap.get(productId);
        // Null when the details query has not finished yet, failed, or did not return this id.
        if (productDetails == null) {
            // Se o produto não for encontrado, informa ao usuário e sai.
            if (callbackCompra != null) {
                callbackCompra.completion(false, null, "Item para compra não encontrado");
            }
            return;
        }

        // Cria os parâmetros do fluxo de cobrança para o produto selecionado.
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build();

        // Each flow carries exactly one product.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(productDetailsParams);

        // The BillingResult of launchBillingFlow is not read, so errors from the launch itself
        // show up only through onPurchasesUpdated.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Inicia o fluxo de compra do Google Play.
        billingClient.launchBillingFlow(activity, flowParams);
    }

    
    
    // Implementação do PurchasesUpdatedListener
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Receives the result of each billing flow and routes it to the callback, a refresh, or
        // purchase processing.
        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // The BillingResult is OK
                if (purchases != null) {
                    // The success callback comes later, from atualizaProdutosComPurchase. It is
                    // never sent for purchases that are not in the PURCHASED state, that fail the
                    // signature check, or whose acknowledgement is not OK.
                    processPurchaseList(purchases, null);
                    // O resultado final é reportado após a verificação.
                } else {
                    Log.d(TAG, "Null Purchase List Returned from OK response!");
                    if (callbackCompra != null) {
                        callbackCompra.completion(false, null, "A compra não foi realizada");
                    }
                }
                break;
            // A user cancel is reported as a failure with its own message.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                if (callbackCompra != null) {
                    callbackCompra.completion(false, null, "Compra Cancelada");
                }
                break;
            // Already-owned items start a full refresh with the current callback. A ParseException
            // is rethrown unchecked on the listener's thread.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                try {
                    // Tenta sincronizar com o servidor para garantir que o app esteja atualizado
                    refreshPurchasesAsync(callbackCompra);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                break;
            // Other codes are reported as failures carrying Play's debug message.
            default:
                Log.d(TAG, "BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
                if(callbackCompra != null) {
                    callbackCompra.completion(false, null, "Erro: " + billingResult.getDebugMessage());
                }
                break;
        }
    }

    /**
     * Walks the purchases; each valid PURCHASED entry is synced and acknowledged if needed, and
     * then the local product is updated. The update happens inside the acknowledge listener or at
     * once if the purchase is already acknowledged.
     */
    private void processPurchaseList(List<Purchase> purchases, List<Produto> produtosParaAtualizar) {
        if (purchases == null) {
            Log.d(TAG, "Empty purchase list from Google.");
            return;
        }

        for (Purchase purchase : purchases) {

            // Purchases in other states, such as pending ones, are skipped with no callback.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                // Checks the purchase JSON against the key from PurchaseSyncManager; an
                // IOException counts as an invalid signature, so the purchase is skipped.
                if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    Log.e(TAG, "Invalid signature on purchase. Check to make sure your public key is correct.");
                    continue; // Pula para a próxima compra se a assinatura for inválida
                }

                // Encontra o Produto local correspondente à compra.
                Produto produtoAlvo = findProdutoByPurchase(purchase);

                // Se o produto local for encontrado e a compra ainda não estiver registrada localmente,
                // inicia um processo de registro no nosso backend como uma camada de garantia.
                if (produtoAlvo != null && !produtoAlvo.getComprado(context)) {
                    // For a new purchase, atualizaProdutoComPurchase runs here and again in
                    // atualizaProdutosComPurchase once the purchase is acknowledged.
                    Log.d(TAG, "Nova compra detectada no Google Play: " + purchase.getSkus() + ". Sincronizando com o backend.");
                    // Dispara a atualização no Parse. Não precisamos esperar o resultado para o app funcionar.
                    PurchaseSyncManager.atualizaProdutoComPurchase(context, produtoAlvo, purchase);
                }

                // Independentemente de já termos registrado, precisamos confirmar a compra com o Google.
                if (!purchase.isAcknowledged()) {
                    // The purchase token identifies which purchase Play should mark as
                    // acknowledged.
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    // Ação de reconhecer a compra com o Google Play.
                    // Passamos um listener para saber quando a confirmação terminou.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        // A non-OK acknowledgement is ignored: the local product is not updated
                        // and the callback is not called for this purchase.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                             Log.d(TAG, "Compra " + purchase.getSkus() + " confirmada (acknowledged) com sucesso.");
                             // Atualiza o produto local APENAS após a confirmação bem-sucedida.
                             atualizaProdutosComPurchase(purchase);
                        }
                    });
                } else {
                    // Se a compra já foi reconhecida, atualizamos diretamente.
                    atualizaProdutosComPurchase(purchase);
                }
            }
        }
    }
    
    /**
     * Matches only the first sku of the purchase against the local products; it returns null for a
     * null purchase, an empty sku list, or no match.
     */
    private Produto findProdutoByPurchase(Purchase purchase) {
        if (purchase == null || purchase.getSkus().isEmpty()) {
            return null;
        }
        String sku = purchase.getSkus().get(0);
        for (Produto produto : produtos) {
            if (produto.getProductIdentifier().equals(sku)) {
                return produto;
            }
        }
        return null; // Nenhum produto correspondente encontrado
    }
    
    /**
     * Every sku of the purchase updates its first matching Produto. produtoEnviado ends up as the
     * last product matched, and the callback fires even when nothing matched, with produtoEnviado
     * null.
     */
    private void atualizaProdutosComPurchase(Purchase purchase) {
        Produto produtoEnviado = null;
        for (String sku : purchase.getSkus()) {
            for (Produto produto : produtos) {
                if (produto.getProductIdentifier().equals(sku)) {
                    PurchaseSyncManager.atualizaProdutoComPurchase(context, produto, purchase);
                    produtoEnviado = produto;
                    break;
                }
            }
        }
        // No caso de compra única, consideramos a operação um sucesso no final do processamento.
        if (callbackCompra != null) {
            callbackCompra.completion(true, produtoEnviado, null);
        }
    }
    
    /**
     * Converts an IOException from key loading into false, so processPurchaseList skips the
     * purchase instead of throwing.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase(PurchaseSyncManager.getPublicKey(), signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }
}
