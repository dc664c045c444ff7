package com.tortenor.pocketterco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.activity.ProdutosActivity;
import com.tortenor.pocketterco.apiDAL.LiturgiaRepository;
import com.tortenor.pocketterco.apiDAO.model.Liturgia;
import com.tortenor.pocketterco.fragment.LiturgiaFragment;
import com.tortenor.pocketterco.util.Utils;

import org.junit.Test;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The liturgy of today, of a day chosen in the calendar strip, offline from the cache. */
public class LiturgiaTest extends AppTest {

    @Test
    public void hojeOutroDiaOfflineEProdutos() throws Exception {
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        Calendar dia = Calendar.getInstance();
        String hoje = "(" + formato.format(dia.getTime()) + ")";
        dia.add(Calendar.DATE, 1);
        String amanha = "(" + formato.format(dia.getTime()) + ")";

        MainActivity main = abreApp().get();
        LiturgiaFragment aba = abreAba(main, 1, LiturgiaFragment.class);
        WebView pagina = aba.getView().findViewById(R.id.webview);
        TextView titulo = aba.getView().findViewById(R.id.titulo);
        espera("hoje", () -> pagina(pagina).contains(hoje));
        assertTrue(titulo.getText().toString().endsWith(hoje));
        // The liturgy template with its parts filled in.
        assertTrue(pagina(pagina).contains("Primeira Leitura"));
        assertFalse(pagina(pagina).contains("[LEITURA1]"));

        // Tomorrow, tapped in the calendar strip (today is at its middle, position 30).
        RecyclerView calendario = aba.getView().findViewById(R.id.recyclerView);
        calendario.scrollToPosition(31);
        ocioso();
        calendario.findViewHolderForAdapterPosition(31).itemView.performClick();
        espera("amanhã", () -> pagina(pagina).contains(amanha));
        assertTrue(titulo.getText().toString().endsWith(amanha));

        // Offline, the menu's "today" shows today's liturgy from the cache.
        desconecta();
        menu(main).performIdentifierAction(R.id.action_liturgia_hoje, 0);
        espera("hoje, do cache", () -> pagina(pagina).contains(hoje));
        assertTrue(titulo.getText().toString().endsWith(hoje));

        // The page's purchases link calls window.JSInterface.abreProdutos(); the web view's
        // JavaScript is the host's part.
        assertTrue(pagina(pagina).contains("window.JSInterface.abreProdutos()"));
        assertTrue(pagina(pagina).contains("href=\"#evangelho\""));
        Object js = shadowOf(pagina).getJavascriptInterface("JSInterface");
        Method abreProdutos = js.getClass().getMethod("abreProdutos");
        abreProdutos.setAccessible(true);
        abreProdutos.invoke(js);
        assertEquals(ProdutosActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A day with the creed: its heading takes the text colour of the screen, like the others. */
    @Test
    public void oCredoTemACorDoTexto() {
        Liturgia liturgia = Utils.getGSON().fromJson("{\"credo\":true,\"tituloHomilia\":\"Homilia\"}", Liturgia.class);
        String html = LiturgiaRepository.htmlParaLiturgia("[DEPOIS_DO_EVANGELHO]", liturgia, "#202020", "#f0f0f0", false);
        assertTrue(html.contains("color:#202020'>Profissão de fé"));
    }
}
