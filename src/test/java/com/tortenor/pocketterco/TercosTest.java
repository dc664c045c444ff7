/*
 * Tests MainActivity's terço list and TercoFactory's queries under Robolectric, using the waiting
 * and screen helpers inherited from AppTest. The first test drives the list end to end: row order
 * and section headers, the "Marianas" chip, search, the audio buttons, and a rebuilt tab view. The
 * second checks TercoFactory's callbacks directly, and the third shows that a bought product
 * brings a hidden terço into the list. Server queries answer through callbacks, so every check on
 * their results waits first, through espera or carrega.
 */
package com.tortenor.pocketterco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseObject;
import com.tortenor.pocketterco.activity.AudioTercoActivity;
import com.tortenor.pocketterco.activity.LoginActivity;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.fragment.TercosFragment;
import com.tortenor.pocketterco.model.ContaDoTerco;
import com.tortenor.pocketterco.model.ObjetosRetornados;
import com.tortenor.pocketterco.model.Terco;
import com.tortenor.pocketterco.model.TercoFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The terços of the server by categoria, filtered by a chip and by search; the audio button. */
public class TercosTest extends AppTest {

    @Test
    public void listaFiltraEAbreOAudio() {
        ActivityController<MainActivity> tela = abreApp();
        MainActivity main = tela.get();
        ListView lista = main.findViewById(R.id.listViewTercos);
        // The list fills from an asynchronous query, so the names are read only once four rows
        // exist.
        espera("terços", () -> lista.getCount() >= 4);
        // The factory returns five terços, but "Terço das Intenções Pessoais", whose product is
        // not marked bought here, is left out of the list.
        assertEquals(List.of("Terço Mariano", "Terço da Misericórdia", "Novena de Nossa Senhora Aparecida", "Oração da Manhã"), nomes(lista));
        // A ListView creates row views only after measure and layout; without them getChildAt in
        // cabecalhos returns null. At 4000 pixels tall, all four rows get a child.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 4000);
        // An empty string is a hidden header: only the first row of each categoria shows one, so
        // the second terço sits under "Terços" with the first.
        assertEquals(List.of("Terços", "", "Novenas", "Orações"), cabecalhos(lista));

        RecyclerView chips = main.findViewById(R.id.filtroListView);
        espera("etiquetas", () -> chips.getAdapter().getItemCount() > 2);
        // The strip is made 4000 pixels wide so every chip has a child view, since chip() searches
        // children only.
        chips.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        chips.layout(0, 0, 4000, 200);
        chip(chips, "Marianas").performClick();
        ocioso();
        assertEquals(List.of("Terço Mariano", "Novena de Nossa Senhora Aparecida"), nomes(lista));
        chip(chips, "Marianas").performClick();
        ocioso();
        assertEquals(4, nomes(lista).size());

        MenuItem item = menu(main).findItem(R.id.search);
        item.expandActionView();
        ocioso();
        SearchView busca = (SearchView) item.getActionView();
        // The unaccented query still matches "Misericórdia", and only that row remains.
        busca.setQuery("misericordia", false);
        espera("busca", () -> lista.getCount() == 1);
        assertEquals(List.of("Terço da Misericórdia"), nomes(lista));
        // Collapsing the action view ends the search, bringing back all four rows.
        item.collapseActionView();
        espera("sem busca", () -> lista.getCount() == 4);
        chip(chips, "Marianas").performClick();
        ocioso();
        assertEquals("a chip filters after a search", 2, nomes(lista).size());
        chip(chips, "Marianas").performClick();
        ocioso();

        // Laid out again so the children match the current rows after the filter changes.
        lista.layout(0, 0, 1080, 4000);
        // Row 3 is "Oração da Manhã": its audio button opens the sign-up dialog instead of the
        // player, and accepting it starts LoginActivity.
        botaoDeAudio(lista, 3).performClick();
        MaterialDialog login = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.titulo_cadastre_se), login.getTitleView().getText().toString());
        login.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Row 0 starts AudioTercoActivity with the terço and a token as extras.
        botaoDeAudio(lista, 0).performClick();
        Intent audio = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioTercoActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals("Terço Mariano", ((Terco) audio.getParcelableExtra("terco")).getNome());
        assertNotNull(audio.getParcelableExtra("token"));

        // The tab's view made again while the fragment stays, a chip selected: its footer shows.
        chip(chips, "Marianas").performClick();
        // The chip clicked just above stays selected while the tab's view is made again.
        TercosFragment aba = abreAba(main, 0, TercosFragment.class);
        refazVista(main, aba);
        ListView nova = aba.getView().findViewById(R.id.listViewTercos);
        espera("rodapé da etiqueta", () -> nova.getFooterViewsCount() == 1);
        // The activity is taken through its lifecycle so that it does not carry into the next
        // test.
        tela.pause().stop().destroy();
    }

    /** TercoFactory brings every terço (with its product) and, for each, exactly totalDeContas contas in order. */
    @Test
    public void tercoFactoryTrazTercosEContasDoServidor() {
        Context app = RuntimeEnvironment.getApplication();
        List<ParseObject> tercos = carrega(cb -> TercoFactory.todosOsTercos(app, cb));
        List<String> nomes = new ArrayList<>();
        for (ParseObject objeto : tercos) nomes.add(((Terco) objeto).getNome());
        assertEquals(List.of("Terço Mariano", "Terço da Misericórdia", "Terço das Intenções Pessoais",
                "Novena de Nossa Senhora Aparecida", "Oração da Manhã"), nomes);
        assertEquals("pacote.pessoal", ((Terco) tercos.get(2)).getProduto().getProductIdentifier());
        assertEquals("pacote.audio1", ((Terco) tercos.get(3)).getProdutoAudioTerco().getProductIdentifier());

        for (ParseObject objeto : tercos) {
            Terco terco = (Terco) objeto;
            List<ParseObject> contas = carrega(cb -> TercoFactory.contasDoTerco(terco.getObjectId(), app, cb));
            assertEquals(terco.getNome(), terco.getTotalDeContas(), contas.size());
            // For the first terço, the conta at index 20 (the 21st) holds the "Salve Rainha"
            // prayer.
            if (terco == tercos.get(0)) assertTrue(((ContaDoTerco) contas.get(20)).getOracao().getNome().endsWith("Salve Rainha"));
            // Each ordem must be strictly greater than the one before, so two contas can never
            // share an ordem.
            for (int i = 1; i < contas.size(); i++) {
                assertTrue(((ContaDoTerco) contas.get(i - 1)).getOrdem() < ((ContaDoTerco) contas.get(i)).getOrdem());
            }
            // A one-element array lets the lambda store the answer; -1 means no answer yet,
            // because a count of 0 is valid.
            int[] qtde = {-1};
            TercoFactory.qtdeContasDoTerco(terco.getObjectId(), (n, e) -> qtde[0] = n);
            espera("contagem", () -> qtde[0] >= 0);
            assertEquals(terco.getTotalDeContas(), qtde[0]);
        }
    }

    /** The other side of the product rule: once its product is bought (e.g. restored), the terço is listed. */
    @Test
    public void tercoComProdutoCompradoAparece() {
        Context app = RuntimeEnvironment.getApplication();
        Terco pessoal = (Terco) carrega(cb -> TercoFactory.todosOsTercos(app, cb)).get(2);
        // Marked bought before the app opens, so the first query already lists five terços, with
        // this one at position 2.
        pessoal.getProduto().setComprado(app, true);
        ActivityController<MainActivity> tela = abreApp();
        MainActivity main = tela.get();
        ListView lista = main.findViewById(R.id.listViewTercos);
        espera("terços", () -> lista.getCount() == 5);
        assertEquals("Terço das Intenções Pessoais", ((Terco) lista.getItemAtPosition(2)).getNome());
        tela.pause().stop().destroy();
    }

    /**
     * Turns a callback query into a plain result: any error fails the test inside the callback,
     * and the first list delivered is returned once it arrives.
     */
    private static List<ParseObject> carrega(Consumer<ObjetosRetornados> consulta) {
        List<List<ParseObject>> retorno = new ArrayList<>();
        consulta.accept((lista, erro, contexto) -> {
            assertEquals(null, erro);
            retorno.add(lista);
        });
        espera("consulta", () -> !retorno.isEmpty());
        return retorno.get(0);
    }

    /**
     * Null items are skipped, so positions without a terço add no name.
     */
    private static List<String> nomes(ListView lista) {
        List<String> nomes = new ArrayList<>();
        for (int i = 0; i < lista.getCount(); i++) {
            Object item = lista.getItemAtPosition(i);
            if (item != null) nomes.add(((Terco) item).getNome());
        }
        return nomes;
    }

    /**
     * Needs a prior measure and layout that gives every position a child, or getChildAt returns
     * null.
     */
    private static List<String> cabecalhos(ListView lista) {
        List<String> textos = new ArrayList<>();
        for (int i = 0; i < lista.getCount(); i++) {
            TextView cabecalho = lista.getChildAt(i).findViewById(R.id.item_header);
            textos.add(cabecalho.getVisibility() == View.VISIBLE ? cabecalho.getText().toString() : "");
        }
        return textos;
    }

    /**
     * Fails with the chip's name when no laid-out chip shows that text.
     */
    private static View chip(RecyclerView chips, String nome) {
        for (int i = 0; i < chips.getChildCount(); i++) {
            View chip = chips.getChildAt(i);
            if (nome.equals(((TextView) chip.findViewById(R.id.btnFiltroText)).getText().toString())) return chip;
        }
        throw new AssertionError("sem etiqueta " + nome);
    }

    /**
     * posicao is a child index; it matches the list position only while the first row is visible
     * at the top.
     */
    private static View botaoDeAudio(ListView lista, int posicao) {
        View botao = lista.getChildAt(posicao).findViewById(R.id.item_mais_detalhes);
        assertTrue(botao.getVisibility() == View.VISIBLE);
        return botao;
    }
}
