/*
 * Drives MainActivity's intentions tab (tab index 2) against the server through AppTest's helpers,
 * polling with espera until the screen or the server record reaches the expected state.
 * intencoesDeAna seeds two intentions with mestre. It checks the "mine" and "praying" filters,
 * then takes IntencaoActivity through create, edit, empty-text refusal, delete and answered,
 * checking both the list and the stored record. Its finally removes the seeded records. The other
 * two tests cover a blocked account being logged out and an empty list followed by a save with an
 * ended session. textos reads the list adapter; cria and ponteiro build the server JSON.
 */
package com.tortenor.pocketterco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.tortenor.pocketterco.activity.IntencaoActivity;
import com.tortenor.pocketterco.activity.LoginActivity;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.fragment.IntencoesFragment;
import com.tortenor.pocketterco.fragment.TercosFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The intentions tab, logged out and as Ana; IntencaoActivity creates, edits, deletes and marks as answered. */
public class IntencoesTest extends AppTest {

    @Test
    public void intencoesDeAna() throws Exception {
        // An eight-character random suffix makes every text unique to this run, so indexOf on the
        // list and the push query below match only what this run created.
        String sufixo = UUID.randomUUID().toString().substring(0, 8);
        MainActivity main = abreApp().get();
        ((LinearLayout) main.findViewById(R.id.slidingTabLayout)).getChildAt(2).performClick();
        ocioso();
        View aba = main.findViewById(R.id.viewPager);
        // While logged out the tab shows the presentation layout and hides the list layout.
        espera("apresentação", () -> aba.findViewById(R.id.layout_apresentacao).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, aba.findViewById(R.id.layout_intencoes).getVisibility());
        aba.findViewById(R.id.login_btn).performClick();
        // The login button only records the started LoginActivity; the login is done by entra, and
        // RESULT_OK is fed back later as if that screen had returned.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // Ana logs in. On the server: an intention of hers that João prays for, and one of João's she prays for.
        ParseUser ana = entra("ana@ex.com");
        // João's objectId lets the seeded intentions point to him as owner or intercessor.
        String joao = ParseUser.getQuery().whereEqualTo("username", "joao@ex.com").getFirst().getObjectId();
        String minha = "Pela cura do meu irmão " + sufixo, dele = "Pelo trabalho de João " + sufixo;
        // Each intention names the other user as intercessor. Both ids are deleted in the finally
        // block, so the try begins right after they are created.
        String idMinha = cria(ana.getObjectId(), minha, joao), idDele = cria(joao, dele, ana.getObjectId());
        try {
            shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
            ListView lista = aba.findViewById(R.id.listViewIntencoes);
            // "Pelo emprego do meu filho." is expected to be already on the server for Ana; espera
            // polls until both texts are listed.
            espera("minhas", () -> textos(lista).contains(minha) && textos(lista).contains("Pelo emprego do meu filho."));
            assertEquals(View.GONE, aba.findViewById(R.id.layout_apresentacao).getVisibility());
            assertTrue(((RadioButton) aba.findViewById(R.id.action_intencoes_minhas)).isChecked());
            // The "praying" filter lists João's intention and drops Ana's own.
            aba.findViewById(R.id.action_intencoes_orando).performClick();
            espera("orando", () -> textos(lista).contains(dele));
            assertFalse(textos(lista).contains(minha));
            aba.findViewById(R.id.action_intencoes_minhas).performClick();
            espera("minhas de novo", () -> textos(lista).contains(minha));

            // New, edit, an empty text refused, delete.
            escolheNoMenu(main, R.id.action_nova_intencao);
            IntencaoActivity tela = segue(main);
            String nova = "Pela minha avó " + sufixo;
            ((EditText) tela.findViewById(R.id.txt_intencao)).setText(nova);
            tela.findViewById(R.id.salvar_btn).performClick();
            // The delete button becoming visible is the sign that the save finished.
            espera("salva", () -> tela.findViewById(R.id.btn_excluir).getVisibility() == View.VISIBLE);
            // No one prays for it yet: no "mark when the grace is received".
            assertEquals(View.GONE, tela.findViewById(R.id.lbl_aviso_graca_recebida).getVisibility());
            tela.findViewById(R.id.fechar_btn).performClick();
            // The list is checked only after the closed screen's result is handed back to main.
            devolve(main, tela);
            espera("nova na lista", () -> textos(lista).contains(nova));

            IntencaoActivity edicao = abre(main, lista, nova);
            // The objectId is taken from the adapter item at the text's position, so each later
            // change can be checked on the server record.
            String id = ((ParseObject) lista.getItemAtPosition(textos(lista).indexOf(nova))).getObjectId();
            EditText texto = edicao.findViewById(R.id.txt_intencao);
            texto.setText(nova + " e meu avô");
            edicao.findViewById(R.id.salvar_btn).performClick();
            espera("editada", () -> (nova + " e meu avô").equals(mestre("GET", "/classes/Intencao/" + id, null).optString("texto")));
            texto.setText("");
            edicao.findViewById(R.id.salvar_btn).performClick();
            // An empty text is refused with a dialog; it is dismissed before the delete button is
            // tapped.
            assertEquals(tela.getString(R.string.msg_digite_intencao), textoDoDialogo());
            ShadowDialog.getLatestDialog().dismiss();
            edicao.findViewById(R.id.btn_excluir).performClick();
            confirma();
            espera("excluída", edicao::isFinishing);
            // Deletion keeps the record and sets excluido to true.
            assertTrue(mestre("GET", "/classes/Intencao/" + id, null).getBoolean("excluido"));
            devolve(main, edicao);
            espera("fora da lista", () -> !textos(lista).contains(nova + " e meu avô") && textos(lista).contains(minha));

            // Answered: João, who prays for it, gets the push request.
            String inicio = Instant.now().minusSeconds(1).toString();
            IntencaoActivity atendida = abre(main, lista, minha);
            // Unlike the new intention, this one has João as intercessor, so the notice is shown.
            assertEquals(View.VISIBLE, atendida.findViewById(R.id.lbl_aviso_graca_recebida).getVisibility());
            atendida.findViewById(R.id.swt_atendida).performClick();
            confirma();
            // The where clause matches a PushRequest addressed to João (usuarios $all [joao]),
            // with the answered alert text, sent by Ana, and created at or after inicio. It is
            // URL-encoded into the query string.
            String onde = new JSONObject().put("usuarios", new JSONObject().put("$all", new JSONArray().put(joao)))
                    .put("alert", tela.getString(R.string.msg_push_intencao_atendida)).put("usuario", ponteiro(ana.getObjectId()))
                    .put("createdAt", new JSONObject().put("$gte", new JSONObject().put("__type", "Date").put("iso", inicio))).toString();
            espera("push", () -> mestre("GET", "/classes/PushRequest?where=" + URLEncoder.encode(onde, StandardCharsets.UTF_8), null)
                    .optJSONArray("results").length() > 0);
            // Once the intention is marked answered, the switch is hidden.
            espera("atendida", () -> atendida.findViewById(R.id.swt_atendida).getVisibility() == View.GONE);
            assertTrue(mestre("GET", "/classes/Intencao/" + idMinha, null).getBoolean("atendida"));

            // The tab's view made again while the fragment stays: the intentions load again.
            IntencoesFragment fragmento = abreAba(main, 2, IntencoesFragment.class);
            abreAba(main, 0, TercosFragment.class);
            refazVista(main, fragmento);
            abreAba(main, 2, IntencoesFragment.class);
            espera("minhas na nova lista", () -> textos(aba.findViewById(R.id.listViewIntencoes)).contains("Pelo emprego do meu filho."));
        } finally {
            // The deletes run even when an assertion fails; the intention created in this test was
            // already deleted by the app.
            mestre("DELETE", "/classes/Intencao/" + idMinha, null);
            mestre("DELETE", "/classes/Intencao/" + idDele, null);
        }
    }

    @Test
    public void contaBloqueadaEDesconectada() throws Exception {
        ParseUser usuario = cadastra("bloqueado");
        // The account is blocked on the server before the app opens.
        mestre("PUT", "/users/" + usuario.getObjectId(), "{\"bloqueado\":true}");
        try {
            MainActivity main = abreApp().get();
            // At start the app shows the blocked-account dialog. Confirming it leaves no current
            // user and shows the presentation layout again.
            espera("aviso de conta bloqueada", () -> main.getString(R.string.msg_conta_bloqueada).equals(textoDoDialogo()));
            confirma();
            espera("desconectada", () -> ParseUser.getCurrentUser() == null
                    && main.findViewById(R.id.layout_apresentacao).getVisibility() == View.VISIBLE);
        } finally {
            mestre("DELETE", "/users/" + usuario.getObjectId(), null);
        }
    }

    @Test
    public void semIntencoesESessaoEncerrada() throws Exception {
        ParseUser usuario = cadastra("vazia");
        try {
            MainActivity main = abreApp().get();
            IntencoesFragment aba = abreAba(main, 2, IntencoesFragment.class);
            TextView vazia = aba.getView().findViewById(R.id.emptyIntencoes);
            // Only the start of the empty message is compared.
            espera("lista vazia", () -> vazia.getText().toString().startsWith("Nenhuma intenção ainda"));
            // Pulling the empty list down reloads it.
            SwipeRefreshLayout atualiza = aba.getView().findViewById(R.id.swipeRefreshLayoutIntencoes);
            puxa(atualiza);
            // Refreshing right after the drag shows that the gesture triggered the reload.
            assertTrue(atualiza.isRefreshing());

            // The password was reset from the e-mail: the save fails, says so, and can be tried again.
            escolheNoMenu(main, R.id.action_nova_intencao);
            IntencaoActivity tela = segue(main);
            ((EditText) tela.findViewById(R.id.txt_intencao)).setText("Pela minha família");
            // The session ends after the text is typed, so the failure happens on save. The save
            // button staying enabled is what allows a retry.
            encerraSessao();
            tela.findViewById(R.id.salvar_btn).performClick();
            espera("aviso", () -> "O token de sessão do dispositivo não é mais válido.".equals(textoDoDialogo()));
            assertTrue(tela.findViewById(R.id.salvar_btn).isEnabled());
        } finally {
            mestre("DELETE", "/users/" + usuario.getObjectId(), null);
        }
    }

    /** A finger pulls the view down from its top, as for pull-to-refresh. */
    private static void puxa(View tela) {
        // Every event shares down time t. The finger moves from y 10 to 200 to 600 at 20 ms steps
        // and lifts at 600.
        long t = SystemClock.uptimeMillis();
        tela.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        tela.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 200, 0));
        tela.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 600, 0));
        tela.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    private static String textoDoDialogo() {
        // Returns null when there is no dialog or it is not a MaterialDialog, so comparisons
        // written as expected.equals(textoDoDialogo()) give false instead of throwing.
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog
                ? ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString() : null;
    }

    private static List<String> textos(ListView lista) {
        List<String> textos = new ArrayList<>();
        for (int i = 0; i < lista.getCount(); i++) {
            // Items are read as ParseObjects in adapter order, so an index into this list is the
            // adapter position.
            textos.add(((ParseObject) lista.getItemAtPosition(i)).getString("texto"));
        }
        return textos;
    }

    /** Taps the intention in the list and opens the screen it asks for. */
    private static IntencaoActivity abre(MainActivity main, ListView lista, String texto) {
        int posicao = textos(lista).indexOf(texto);
        // A row view built by the adapter stands in for the tapped view; the position is also
        // passed as the id.
        lista.performItemClick(lista.getAdapter().getView(posicao, null, lista), posicao, posicao);
        return segue(main);
    }

    /** An intention on the server, as another user's prayer leaves it (created with the master key). */
    private static String cria(String dono, String texto, String intercessor) throws Exception {
        // The record starts as "em oração", neither deleted nor answered, with one intercessor
        // pointer.
        JSONObject corpo = new JSONObject().put("usuario", ponteiro(dono)).put("texto", texto).put("estado", "em oração")
                .put("excluido", false).put("atendida", false).put("intercessores", new JSONArray().put(ponteiro(intercessor)));
        return mestre("POST", "/classes/Intencao", corpo.toString()).getString("objectId");
    }

    private static JSONObject ponteiro(String id) throws Exception {
        // A Parse pointer to the _User class, as used for usuario, intercessores and the push
        // query.
        return new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", id);
    }
}
