/*
 * Drives the prayers tab of MainActivity under Robolectric against the prayers the tests' server
 * holds. listaBuscaFavoritaECategoria walks one list through loading, search, the detail screen,
 * favouriting, the favourites filter, the liturgy link that opens a category dialog, and a rebuilt
 * tab view. Its steps depend on their order: the prayer favourited on the detail screen is the one
 * the filter later shows. oracaoSoEmHtmlSeCompartilha creates a prayer through mestre, checks the
 * exact share text built for it, and deletes it in a finally block so the count of eight holds for
 * other tests. The nome helper reads the Oracao model behind a row, not the row's view.
 */
package com.tortenor.pocketterco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import com.tortenor.pocketterco.activity.DetalhesActivity;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.apiDAO.model.Oracao;
import com.tortenor.pocketterco.fragment.LiturgiaFragment;
import com.tortenor.pocketterco.fragment.OracoesFragment;
import com.tortenor.pocketterco.util.Preferencias;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The prayers tab, its search and favourites filter, the category list and the prayer's text. */
public class OracoesTest extends AppTest {

    /**
     * The model's name can differ from the shown title: the expected names "*Salve Rainha" and
     * "*Ave Maria" keep a leading asterisk that the rendered title "Ave Maria" in row 0 does not
     * show.
     */
    private static String nome(ListView lista, int posicao) {
        return ((Oracao) lista.getItemAtPosition(posicao)).getNome();
    }

    @Test
    public void listaBuscaFavoritaECategoria() {
        MainActivity main = abreApp().get();
        OracoesFragment aba = abreAba(main, 3, OracoesFragment.class);
        ListView lista = aba.getView().findViewById(R.id.listView);
        // The list fills asynchronously, so its count is asserted only after espera's condition
        // holds.
        espera("orações", () -> lista.getCount() > 0);

        // The 8 shown prayers, the starred ones first under "Destaque", then "Orações".
        assertEquals(8, lista.getCount());
        // getView with a null convertView builds a fresh row, so its header, title and subtitle
        // can be read without laying out the ListView. The "Orações" header sits on row 2, which
        // means two prayers come first under "Destaque".
        View primeira = lista.getAdapter().getView(0, null, lista);
        assertEquals("Destaque", ((TextView) primeira.findViewById(R.id.item_header)).getText().toString());
        assertEquals("Ave Maria", ((TextView) primeira.findViewById(R.id.item_titulo)).getText().toString());
        assertEquals("Marianas", ((TextView) primeira.findViewById(R.id.item_subtitulo)).getText().toString());
        assertEquals("Orações", ((TextView) lista.getAdapter().getView(2, null, lista).findViewById(R.id.item_header)).getText().toString());

        // Search through the menu's SearchView, then close it.
        Menu menu = menu(main);
        // The query is set without submitting, and the list still narrows from 8 rows to 1, so
        // filtering follows the typed text rather than a submit.
        menu.findItem(R.id.search).expandActionView();
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("salve", false);
        espera("busca", () -> lista.getCount() == 1);
        assertEquals("*Salve Rainha", nome(lista, 0));
        // Collapsing the search item must bring back all 8 prayers.
        menu.findItem(R.id.search).collapseActionView();
        espera("fim da busca", () -> lista.getCount() == 8);

        // The prayer's text, its favourite and share.
        lista.performItemClick(null, 0, 0);
        // The click only asks to start DetalhesActivity. Robolectric records that Intent instead
        // of launching it, so the test builds the detail activity from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<DetalhesActivity> tela = Robolectric.buildActivity(DetalhesActivity.class, intent).setup();
        DetalhesActivity detalhes = tela.get();
        assertEquals("Ave Maria", ((TextView) detalhes.findViewById(R.id.titulo)).getText().toString());
        // The prayer's body is HTML in a WebView, so it is checked through the loaded page rather
        // than a TextView.
        WebView texto = detalhes.findViewById(R.id.textoHtml);
        assertTrue(pagina(texto).contains("Ave Maria, cheia de graça"));
        // Turned sideways, the screen is made again and keeps the prayer's text.
        detalhes = tela.recreate().get();
        assertTrue(pagina(detalhes.findViewById(R.id.textoHtml)).contains("Ave Maria, cheia de graça"));
        // The objectId extra is both the key under which Preferencias stores the favourite and the
        // id inside the shared link.
        String objectId = intent.getStringExtra("objectId");
        // The confirmation is a custom toast view, so its text is read from R.id.text_toast rather
        // than from the toast's default message.
        detalhes.findViewById(R.id.favorito_btn).performClick();
        assertTrue(Preferencias.sharedInstance(detalhes).getFavorito(objectId));
        assertEquals("Adicionado aos favoritos",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_toast)).getText().toString());
        // Sharing starts a chooser. The ACTION_SEND intent sits in the chooser's EXTRA_INTENT, and
        // its text must contain a link built from objectId.
        detalhes.findViewById(R.id.compartilhar_btn).performClick();
        Intent escolha = shadowOf(detalhes).getNextStartedActivity();
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT).contains("https://share.example/o/" + objectId));

        // Favourites filter: only that prayer, with the footer.
        menu(main).performIdentifierAction(R.id.action_favoritos, 0);
        // The filter is applied through the menu without any espera, so ocioso runs the pending
        // main-looper work before counting. Two rows result: the one favourite from above, then a
        // footer whose view is a plain TextView.
        ocioso();
        assertEquals(2, lista.getCount());
        assertEquals("*Ave Maria", nome(lista, 0));
        assertEquals("Somente favoritos", ((TextView) lista.getAdapter().getView(1, null, lista)).getText().toString());

        // The category list, opened by the liturgy page's "Orações Eucarísticas" link.
        LiturgiaFragment liturgia = abreAba(main, 1, LiturgiaFragment.class);
        WebView pagina = liturgia.getView().findViewById(R.id.webview);
        espera("liturgia", () -> pagina(pagina).contains("appptopen://oracao/"));
        shadowOf(pagina).getWebViewClient().shouldOverrideUrlLoading(pagina, "appptopen://oracao/oração eucarística");
        ocioso();
        // The link opens a DialogFragment tagged ListaOracoesFragment. Its list is waited on by
        // visibility, and it holds one prayer of that category.
        DialogFragment categoria = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ListaOracoesFragment");
        ListView oracoesDaCategoria = categoria.getView().findViewById(R.id.oracoes_list_view);
        espera("categoria", () -> oracoesDaCategoria.getVisibility() == View.VISIBLE);
        assertEquals(1, oracoesDaCategoria.getCount());
        oracoesDaCategoria.performItemClick(null, 0, 0);
        // Choosing from the category list starts DetalhesActivity with the prayer's name in the
        // "nome" extra.
        Intent daCategoria = shadowOf(main).getNextStartedActivity();
        assertEquals(DetalhesActivity.class.getName(), daCategoria.getComponent().getClassName());
        assertEquals("Oração Eucarística II", daCategoria.getStringExtra("nome"));

        // The tab's view made again while the fragment stays: the prayers load again, and the
        // favourites filter shows its footer in the new list.
        refazVista(main, aba);
        ListView nova = abreAba(main, 3, OracoesFragment.class).getView().findViewById(R.id.listView);
        espera("orações de novo", () -> nova.getCount() == 8);
        menu(main).performIdentifierAction(R.id.action_favoritos, 0);
        assertEquals(2, nova.getCount());
    }

    /** A prayer written in HTML alone, with no texto, shares its name and link. */
    @Test
    public void oracaoSoEmHtmlSeCompartilha() throws Exception {
        // The POST through mestre creates a shown, non-deleted prayer that has textoHtml but no
        // texto. The objectId it answers is the row deleted in finally and the id expected in the
        // share link.
        String id = mestre("POST", "/classes/Oracao", "{\"nome\":\"Oração Só em HTML\",\"categoria\":\"Viagens\","
                + "\"mostrar\":true,\"excluido\":false,\"textoHtml\":\"<p>Só em HTML.</p>\"}").getString("objectId");
        try {
            MainActivity main = abreApp().get();
            ListView lista = abreAba(main, 3, OracoesFragment.class).getView().findViewById(R.id.listView);
            // Nine prayers now: the usual eight plus this one.
            espera("orações", () -> lista.getCount() == 9);
            // Where the new prayer lands depends on the list's order, so it is found by name.
            int posicao = 0;
            while (!nome(lista, posicao).equals("Oração Só em HTML")) posicao++;
            lista.performItemClick(null, posicao, 0);
            DetalhesActivity detalhes = Robolectric.buildActivity(DetalhesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            detalhes.findViewById(R.id.compartilhar_btn).performClick();
            Intent envio = shadowOf(detalhes).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            // The whole share text is compared exactly, so any change to the template's quoting,
            // blank lines or signature breaks this assertion.
            assertEquals("'Oração Só em HTML'\n\nAcesse essa oração: https://share.example/o/" + id
                    + "\n\n\n\nCompartilhado com Pocket Terço para Android\nhttps://app.example", envio.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            // Deleting in finally keeps the server at eight prayers for other tests, even when an
            // assertion above fails.
            mestre("DELETE", "/classes/Oracao/" + id, null);
        }
    }
}
