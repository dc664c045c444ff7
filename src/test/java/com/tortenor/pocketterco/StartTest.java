/*
 * Checks app start under Robolectric and how messages targeted at other installations are hidden.
 * The first test waits for the terços and the message frame, then checks for five tabs, a
 * non-empty message and a "Terço Mariano" entry. The second test checks the same targeted message
 * through the Gson model and the Parse model.
 */
package com.tortenor.pocketterco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.apiDAO.model.Mensagem;
import com.tortenor.pocketterco.util.Utils;

import org.json.JSONArray;
import org.junit.Test;

/** The app starts on five tabs, the terços of the server and the current message. */
public class StartTest extends AppTest {

    @Test
    public void abreComCincoAbasOsTercosEAMensagem() {
        MainActivity main = abreApp().get();
        ListView tercos = main.findViewById(R.id.listViewTercos);
        espera("terços", () -> tercos.getCount() > 0);
        espera("mensagem", () -> main.findViewById(R.id.frame_mensagens).getVisibility() == View.VISIBLE);

        // The tab strip's direct children are its tabs, so five children means five tabs.
        assertEquals(5, ((LinearLayout) main.findViewById(R.id.slidingTabLayout)).getChildCount());
        assertTrue(((TextView) main.findViewById(R.id.textViewMensagem)).getText().length() > 0);
        // Any row named "Terço Mariano" sets the flag, so the list's order does not matter.
        boolean mariano = false;
        for (int i = 0; i < tercos.getCount(); i++) {
            mariano |= "Terço Mariano".equals(((com.tortenor.pocketterco.model.Terco) tercos.getItemAtPosition(i)).getNome());
        }
        assertTrue(mariano);
    }

    /** A message for a list of installations is hidden from this one, not saved yet (no objectId). */
    @Test
    public void mensagemParaOutrasInstalacoesNaoAparece() {
        // Both message models get the same data, so their deveMostrar rules must agree for a
        // message meant for other installations.
        Mensagem daApi = Utils.getGSON().fromJson("{\"texto\":\"Aviso\",\"instalacao\":[\"outra\"]}", Mensagem.class);
        assertFalse(daApi.deveMostrar());
        com.tortenor.pocketterco.model.Mensagem doParse = new com.tortenor.pocketterco.model.Mensagem();
        doParse.put("instalacao", new JSONArray().put("outra"));
        assertFalse(doParse.deveMostrar());
    }
}
