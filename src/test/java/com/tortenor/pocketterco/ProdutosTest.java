/*
 * Exercises the products screen under Robolectric against the server's two products. No store is
 * present here, so the Play Billing client reports that billing is unavailable. The tests open
 * ProdutosActivity from the menu, from abreProdutos with a SKU, and directly, and read each row's
 * subtitle to tell bought from not bought. Ownership comes from a signed-up Parse user's produtos
 * list. A purchase handed straight to ComprasHelper.onPurchasesUpdated with a bad signature must
 * leave everything locked. ComprasHelper keeps a static instance, so the @Before hook clears it
 * before each test.
 */
package com.tortenor.pocketterco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.activity.ProdutosActivity;
import com.tortenor.pocketterco.apiDAO.model.Produto;
import com.tortenor.pocketterco.util.iap.ComprasHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/** Products from the API, none bought; buying answers unavailable; the user's products restored. */
public class ProdutosTest extends AppTest {

    /** ComprasHelper guarda o contexto e a lista do primeiro que o pediu: cada teste começa sem ele. */
    @Before
    public void esqueceComprasHelper() throws Exception {
        // Reflection reaches the private static sInstance field and sets it to null. This way
        // getInstance in the current test does not return a helper left by an earlier test with
        // that test's activity.
        Field instancia = ComprasHelper.class.getDeclaredField("sInstance");
        instancia.setAccessible(true);
        instancia.set(null, null);
    }

    @Test
    public void listaCompraSemLojaERestauraDoUsuario() throws Exception {
        MainActivity main = abreApp().get();
        // onOptionsItemSelected is called with a fake menu item rather than through a real menu.
        // Robolectric records the start request that results.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_produtos));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProdutosActivity.class.getName(), intent.getComponent().getClassName());

        ProdutosActivity produtos = Robolectric.buildActivity(ProdutosActivity.class, intent).setup().get();
        ListView lista = produtos.findViewById(R.id.produtos_list);
        // hud() must be false, so the rows are read only after both products are listed and no
        // dialog shown during loading is still open.
        espera("produtos", () -> lista.getCount() == 2 && !hud());
        // Row order is not assumed. The audio pack's row is found by SKU, and with two rows the
        // other one is 1 - audio.
        int audio = posicao(lista, "pacote.audio1");
        assertEquals("Pacote Áudio", textoDaLinha(lista, audio, R.id.item_titulo));
        // Neither product starts as bought: no subtitle equals msg_produto_comprado.
        for (int i = 0; i < 2; i++) {
            assertFalse(produtos.getString(R.string.msg_produto_comprado).equals(textoDaLinha(lista, i, R.id.item_subtitulo)));
        }

        // Comprar: sem loja aqui, o Play Billing responde indisponível e a tela mostra o erro.
        shadowOf(lista).performItemClick(audio);
        // Tapping the row opens a MaterialDialog with the product's details, and its positive
        // button starts the purchase.
        MaterialDialog detalhe = (MaterialDialog) ShadowDialog.getLatestDialog();
        detalhe.getActionButton(DialogAction.POSITIVE).performClick();
        // The wait needs a different dialog that is showing, because right after the click
        // getLatestDialog still returns the detail dialog. The error dialog carries the products
        // title, and the row stays unbought.
        espera("erro da compra", () -> ShadowDialog.getLatestDialog() != detalhe && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog erro = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(produtos.getString(R.string.titulo_produtos), erro.getTitleView().getText().toString());
        assertFalse(produtos.getString(R.string.msg_produto_comprado).equals(textoDaLinha(lista, audio, R.id.item_subtitulo)));

        // Restaurar: um usuário novo com pacote.audio1 em `produtos`.
        ParseUser usuario = new ParseUser();
        // A random e-mail gives a fresh account on each run, so signUp does not clash with a user
        // left from an earlier run.
        String email = "compras-" + UUID.randomUUID() + "@ex.com";
        usuario.setUsername(email);
        usuario.setEmail(email);
        usuario.setPassword("senha123");
        usuario.put("nome", "Compras");
        usuario.put("produtos", Arrays.asList("pacote.audio1"));
        // signUp also makes this the current Parse user, whose produtos list the next
        // ProdutosActivity restores from.
        usuario.signUp();

        // A second activity built from the same Intent loads again. The audio row must now read as
        // bought and the other row must not.
        ProdutosActivity outra = Robolectric.buildActivity(ProdutosActivity.class, intent).setup().get();
        ListView lista2 = outra.findViewById(R.id.produtos_list);
        espera("restaurado", () -> lista2.getCount() == 2 && !hud());
        assertEquals(outra.getString(R.string.msg_produto_comprado), textoDaLinha(lista2, audio, R.id.item_subtitulo));
        assertFalse(outra.getString(R.string.msg_produto_comprado).equals(textoDaLinha(lista2, 1 - audio, R.id.item_subtitulo)));
    }

    /** abreProdutos(sku), como o link da liturgia e os terços o chamam, abre sozinho o produto pedido. */
    @Test
    public void abreOProdutoDoSku() {
        MainActivity main = abreApp().get();
        main.abreProdutos("pacote.audio1");
        // The Intent started by abreProdutos makes ProdutosActivity open that product's detail
        // dialog without any tap.
        ProdutosActivity produtos = Robolectric.buildActivity(ProdutosActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        espera("detalhe do produto", () -> {
            // Each check advances the main looper by 100 ms so delayed tasks can run. startsWith
            // lets the dialog title carry text after the product name.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                    && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString().startsWith("Pacote Áudio");
        });
        // A product that has not been bought offers Comprar as its positive action.
        assertEquals(produtos.getString(R.string.action_comprar),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).getText().toString());
    }

    /** Uma compra que chega do Play Billing com assinatura falsa não desbloqueia nada. */
    @Test
    public void compraComAssinaturaFalsaNaoDesbloqueia() throws Exception {
        // Built without an Intent, so the screen opens on the plain list.
        ProdutosActivity produtos = Robolectric.buildActivity(ProdutosActivity.class).setup().get();
        ListView lista = produtos.findViewById(R.id.produtos_list);
        espera("produtos", () -> lista.getCount() == 2 && !hud());
        int audio = posicao(lista, "pacote.audio1");

        // A parte do host: o Play Billing entrega a compra ao listener que o app registrou.
        Purchase compra = new Purchase("{\"orderId\":\"GPA.0000\",\"packageName\":\"" + produtos.getPackageName()
                + "\",\"productId\":\"pacote.audio1\",\"purchaseState\":0,\"purchaseToken\":\"token\","
                + "\"acknowledged\":true}", "YXNzaW5hdHVyYQ==");
        // The purchase JSON looks complete (acknowledged, with an order and token), but its
        // signature string is not valid for it. It is delivered straight to the listener with an
        // OK result, as Play Billing would deliver it.
        ComprasHelper.getInstance(produtos, null).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(compra));
        // The checks come after ocioso, so anything the update posted to the main looper has run.
        ocioso();

        // Three places must stay locked: the model's getComprado, the row's subtitle, and the
        // Parse installation's produtos array, which stays null.
        assertFalse(((Produto) lista.getItemAtPosition(audio)).getComprado(produtos));
        assertFalse(produtos.getString(R.string.msg_produto_comprado).equals(textoDaLinha(lista, audio, R.id.item_subtitulo)));
        assertNull(ParseInstallation.getCurrentInstallation().getJSONArray("produtos"));
    }

    /**
     * True while the most recent dialog is showing, and false when no dialog was ever shown.
     */
    private static boolean hud() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /**
     * Linear search by product identifier. A missing SKU fails the test with its name instead of
     * returning -1.
     */
    private static int posicao(ListView lista, String sku) {
        for (int i = 0; i < lista.getCount(); i++) {
            if (sku.equals(((Produto) lista.getItemAtPosition(i)).getProductIdentifier())) return i;
        }
        throw new AssertionError(sku + " não listado");
    }

    /**
     * Builds a fresh row with no convertView and reads one TextView by id, so rows can be checked
     * without laying out the list.
     */
    private static String textoDaLinha(ListView lista, int posicao, int id) {
        View linha = lista.getAdapter().getView(posicao, null, lista);
        return ((TextView) linha.findViewById(id)).getText().toString();
    }
}
