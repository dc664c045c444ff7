/*
 * Runs the terço screens under Robolectric against the server's data. The long test signs in,
 * opens the first terço and dismisses the intention dialog. It then moves through its 21 contas
 * with the next and previous buttons, the bead indicator and the contas list, checking that the
 * stopping point is saved and reset to 0 at the last conta. Other tests cover a mismatched
 * totalDeContas that closes the screen and expires the cache date, an error from the contas list
 * arriving after that list is closed, a terço without contas, and a conta without a title that
 * borrows its oração's text and name. Helpers read a page's title, the intention dialog and the
 * enlarged bead.
 */
package com.tortenor.pocketterco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.activity.TercoActivity;
import com.tortenor.pocketterco.model.ContaDoTerco;
import com.tortenor.pocketterco.model.Oracao;
import com.tortenor.pocketterco.model.Terco;
import com.tortenor.pocketterco.model.TercoFactory;
import com.tortenor.pocketterco.util.CircleIndicator;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** A terço opened from the list is prayed from the first conta to the end. */
public class TercoTest extends AppTest {

    @Test
    public void rezaDoInicioAoFimComUmaIntencao() throws Exception {
        tocaQualquerAudio();
        // The intention shown below must be one of two given texts, so the signed-in account
        // matters to that check.
        entra("ana@ex.com");
        ActivityController<MainActivity> inicio = abreApp();
        MainActivity main = inicio.get();
        ListView lista = main.findViewById(R.id.listViewTercos);
        // At least four terços must be listed, and the first one is opened.
        espera("terços", () -> lista.getCount() >= 4);
        lista.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<TercoActivity> controle = Robolectric.buildActivity(TercoActivity.class, intent).setup();
        TercoActivity tela = controle.get();
        // The Terco parcelled into the Intent is later asked for getIndiceParou and getVisualizado
        // through the activity, which shows where that state is stored.
        Terco terco = intent.getParcelableExtra("terco");

        ViewPager pager = tela.findViewById(R.id.pager);
        // The adapter is checked for null before counting because it is set only once the contas
        // load. This terço has 21 of them.
        espera("contas", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 21);
        assertEquals("Sinal da Cruz", titulo(pager, 0));

        // Either of two intentions is accepted, because the one shown can vary between runs.
        espera("intenção", () -> intencao() != null);
        MaterialDialog dialogo = intencao();
        String texto = ((TextView) dialogo.getCustomView().findViewById(R.id.text_intencao)).getText().toString();
        assertTrue(texto, texto.startsWith("Pela saúde da minha mãe") || texto.startsWith("Pela paz na nossa família"));
        dialogo.getActionButton(DialogAction.NEUTRAL).performClick();

        CircleIndicator contas = tela.findViewById(R.id.indicatorContas);
        View proxima = tela.findViewById(R.id.conta_posterior_btn);
        View anterior = tela.findViewById(R.id.conta_anterior_btn);
        // The previous button is hidden on the first conta.
        assertEquals(View.GONE, anterior.getVisibility());
        // Three steps reach index 3, where the bead indicator appears with three beads and the
        // first one enlarged. One more step moves the highlight to bead 1, and going back returns
        // to index 3 and bead 0.
        for (int i = 0; i < 3; i++) proxima.performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.VISIBLE, contas.getVisibility());
        assertEquals(3, contas.getChildCount());
        assertEquals(0, destacado(contas));
        proxima.performClick();
        assertEquals(1, destacado(contas));
        anterior.performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(0, destacado(contas));
        // The progress bar and the saved stopping point both equal the current index, 3.
        assertEquals(3, ((ProgressBar) tela.findViewById(R.id.progressBar)).getProgress());
        assertEquals(3, terco.getIndiceParou(tela));

        tela.findViewById(R.id.lista_contas_btn).performClick();
        // The list opens as a DialogFragment tagged ListaContasFragment, and ocioso lets its
        // transaction commit before it is looked up.
        ocioso();
        DialogFragment listaContas = (DialogFragment) tela.getSupportFragmentManager().findFragmentByTag("ListaContasFragment");
        ListView itens = listaContas.getDialog().findViewById(R.id.contas_list_view);
        espera("lista de contas", () -> itens.getCount() == 21);
        // Measuring and laying out by hand gives the ListView child views. getChildAt counts only
        // on-screen rows, and 8000 px of height keeps rows up to index 4 among them.
        itens.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        itens.layout(0, 0, 1080, 8000);
        // Only the current conta, index 3, shows its marker image. The next row keeps its image
        // INVISIBLE, so it still holds its space.
        assertEquals(View.VISIBLE, itens.getChildAt(3).findViewById(R.id.item_imagem).getVisibility());
        assertEquals(View.INVISIBLE, itens.getChildAt(4).findViewById(R.id.item_imagem).getVisibility());
        // Picking row 19 jumps the pager to it, and its title is Glória ao Pai.
        itens.performItemClick(null, 19, 19);
        ocioso();
        assertEquals(19, pager.getCurrentItem());
        assertEquals("Glória ao Pai", titulo(pager, 19));

        // Reaching index 20, the last conta, hides the next button, marks the terço as seen and
        // resets the stopping point to 0.
        proxima.performClick();
        assertEquals(20, pager.getCurrentItem());
        assertEquals(View.GONE, proxima.getVisibility());
        assertTrue(terco.getVisualizado(tela));
        assertEquals(0, terco.getIndiceParou(tela));
        // Both activities are torn down so their resources and sounds do not carry into later
        // tests.
        controle.pause().stop().destroy();
        inicio.pause().stop().destroy();
    }

    /** The count check: contas that don't match totalDeContas close the screen and force a new download. */
    @Test
    public void contasDivergentesFechamEForcamAtualizacao() {
        Context app = RuntimeEnvironment.getApplication();
        Terco[] mariano = {null};
        TercoFactory.todosOsTercos(app, (lista, erro, contexto) -> mariano[0] = (Terco) lista.get(0));
        espera("terços", () -> mariano[0] != null);
        // Setting totalDeContas to 20 while the server has 21 contas makes the count check fail.
        mariano[0].put("totalDeContas", 20);
        ActivityController<TercoActivity> controle = Robolectric.buildActivity(TercoActivity.class,
                new Intent(app, TercoActivity.class).putExtra("terco", mariano[0])).setup();
        // The pin that caches this terço's contas. Preferencias keeps the cache's last update date
        // under the same name.
        String pin = "com.tortenor.PocketTerco.cache.ContaDoTerco" + mariano[0].getObjectId();
        espera("aviso", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && app.getString(R.string.msg_contas_divergentes).equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
        // While the warning shows, the cache date still counts as current. Pressing positive must
        // finish the activity and make the date no longer current, so the next open downloads
        // again.
        espera("pin", () -> Utils.atualizado(Preferencias.sharedInstance(app).getUltimaDataDaAtualizacao(pin)));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(controle.get().isFinishing());
        assertFalse(Utils.atualizado(Preferencias.sharedInstance(app).getUltimaDataDaAtualizacao(pin)));
        controle.pause().stop().destroy();
    }

    /** The list of contas closed before its lookup's error shows: the error needs no screen then. */
    @Test
    public void listaDeContasFechadaAntesDoErro() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Terco[] mariano = {null};
        TercoFactory.todosOsTercos(app, (lista, erro, contexto) -> mariano[0] = (Terco) lista.get(0));
        espera("terços", () -> mariano[0] != null);
        ActivityController<TercoActivity> controle = Robolectric.buildActivity(TercoActivity.class,
                new Intent(app, TercoActivity.class).putExtra("terco", mariano[0])).setup();
        TercoActivity tela = controle.get();
        String pin = "com.tortenor.PocketTerco.cache.ContaDoTerco" + mariano[0].getObjectId();
        espera("contas", () -> ((ViewPager) tela.findViewById(R.id.pager)).getAdapter() != null);
        // The wait lasts until all 21 contas are in the pin, so the unpin below removes a complete
        // cache.
        espera("pin", () -> contasNoPin(pin) == 21);

        // Offline, with the contas no longer cached, the list's lookup fails with a message.
        ParseObject.unpinAll(pin);
        // With the pin empty and the network off, the list's lookup can only fail.
        desconecta();
        tela.findViewById(R.id.lista_contas_btn).performClick();
        // The wait holds until a main-looper task is scheduled at least 400 ms ahead, the delayed
        // error display. The list is closed before that time comes.
        espera("erro agendado", () -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis() >= 400);
        DialogFragment listaContas = (DialogFragment) tela.getSupportFragmentManager().findFragmentByTag("ListaContasFragment");
        listaContas.getDialog().findViewById(R.id.fechar_listaContas_btn).performClick();
        // Advancing 600 ms runs the delayed error after the fragment has been removed. The test
        // needs that run not to crash and the fragment to stay detached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(listaContas.isAdded());
        controle.pause().stop().destroy();
    }

    /**
     * Counts ContaDoTerco rows in the local pin. A ParseException counts as 0, so the wait keeps
     * polling.
     */
    private static int contasNoPin(String pin) {
        try {
            return ParseQuery.getQuery("ContaDoTerco").fromPin(pin).count();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** A terço whose contas the server doesn't have: the screen hears that there is no data. */
    @Test
    public void tercoSemContasAvisaQueNaoHaDados() {
        Context app = RuntimeEnvironment.getApplication();
        String[] mensagem = {null};
        // The server has no contas for this terço id, so the callback's error text must be
        // msg_nao_ha_dados.
        TercoFactory.contasDoTerco("semContas", app, (lista, erro, contexto) -> mensagem[0] = erro);
        espera("aviso", () -> mensagem[0] != null);
        assertEquals(app.getString(R.string.msg_nao_ha_dados), mensagem[0]);
    }

    /** Contas without a titulo of their own take the oração's text (index) and name (audio). */
    @Test
    public void contaSemTituloUsaAOracao() {
        Oracao ave = new Oracao();
        ave.put("nome", "Ave Maria");
        ave.put("texto", "Ave Maria, cheia de graça, o Senhor é convosco.");
        ContaDoTerco conta = new ContaDoTerco();
        // An empty titulo counts as no title, so the oração is used instead.
        conta.put("titulo", "");
        conta.put("oracao", ave);
        // The index title here is the oração's text cut to its first 20 characters plus "…", and
        // the audio title is the oração's name.
        assertEquals("Ave Maria, cheia de …", conta.getTituloFormatadoParaIndice());
        assertEquals("Ave Maria", conta.getTituloFormatadoParaAudio());
        // A conta with its own texto and no oração uses that texto for audio.
        ContaDoTerco misterio = new ContaDoTerco();
        misterio.put("texto", "A anunciação do Anjo");
        assertEquals("A anunciação do Anjo", misterio.getTituloFormatadoParaAudio());
    }

    /**
     * Returns the latest dialog only when it is a showing MaterialDialog with a custom view, which
     * marks the intention dialog. Otherwise it returns null, so a wait keeps polling.
     */
    private static MaterialDialog intencao() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo instanceof MaterialDialog && dialogo.isShowing() && ((MaterialDialog) dialogo).getCustomView() != null) {
            return (MaterialDialog) dialogo;
        }
        return null;
    }

    private static String titulo(ViewPager pager, int posicao) {
        // ocioso first lets the pager attach its fragments. instantiateItem returns the fragment
        // for that position, creating it if needed, so pages not yet shown can be read too.
        ocioso();
        Fragment pagina = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, posicao);
        return ((TextView) pagina.requireView().findViewById(R.id.conta_titulo)).getText().toString();
    }

    /** The highlighted bead ends its animation at full size. */
    private static int destacado(CircleIndicator indicador) {
        // 300 ms lets the scale animation finish. A bead with scaleX above 1.5 counts as
        // highlighted, and the assertion fails if a second bead is also enlarged, so the result is
        // the single index or -1 when none is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        int destacado = -1;
        for (int i = 0; i < indicador.getChildCount(); i++) {
            if (indicador.getChildAt(i).getScaleX() > 1.5f) {
                assertEquals(-1, destacado);
                destacado = i;
            }
        }
        return destacado;
    }
}
