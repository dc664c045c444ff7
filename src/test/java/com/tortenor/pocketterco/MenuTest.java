/*
 * Checks MainActivity's options menu and its start from a push. Each menu item must open its
 * screen. The profile item leads to LoginActivity while logged out and to PerfilActivity after
 * entra. Sharing goes through a chooser wrapping ACTION_SEND with text. A push-tap Intent built by
 * hand must make MainActivity start TercoActivity with the requested terço. escolhe taps an item,
 * follows the started activity with segue, and checks that the activity did not finish at once.
 */
package com.tortenor.pocketterco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tortenor.pocketterco.activity.LoginActivity;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.activity.NotificacoesActivity;
import com.tortenor.pocketterco.activity.PerfilActivity;
import com.tortenor.pocketterco.activity.ProdutosActivity;
import com.tortenor.pocketterco.activity.SobreActivity;
import com.tortenor.pocketterco.activity.TercoActivity;
import com.tortenor.pocketterco.model.Terco;
import com.tortenor.pocketterco.util.NotificationActionHandler;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Start screen: each item of the options menu opens its screen; a notification tap opens the terço. */
public class MenuTest extends AppTest {

    @Test
    public void cadaItemDoMenuAbreSuaTela() throws Exception {
        MainActivity main = abreApp().get();
        assertEquals(ProdutosActivity.class.getName(), escolhe(main, R.id.action_produtos));
        assertEquals(SobreActivity.class.getName(), escolhe(main, R.id.action_sobre));
        assertEquals(NotificacoesActivity.class.getName(), escolhe(main, R.id.action_notificacoes));
        // No user is logged in yet, so the profile item leads to login.
        assertEquals(LoginActivity.class.getName(), escolhe(main, R.id.action_perfil));

        escolheNoMenu(main, R.id.action_compartilhar);
        // Share starts a chooser instead of an app screen, so its intent is inspected directly.
        Intent escolha = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        // The chooser carries the real send intent as its EXTRA_INTENT.
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertNotNull(envio.getStringExtra(Intent.EXTRA_TEXT));

        // With Ana logged in, the same profile item now opens the profile screen.
        entra("ana@ex.com");
        assertEquals(PerfilActivity.class.getName(), escolhe(main, R.id.action_perfil));
    }

    @Test
    public void toqueNaNotificacaoAbreOTerco() throws Exception {
        // The terço is fetched by name so the push can carry its objectId.
        Terco mariano = ParseQuery.getQuery(Terco.class).whereEqualTo("nome", "Terço Mariano").getFirst();
        // What the tap on a push delivers (the Intent NotificationActionHandler.executeAction builds).
        Intent toque = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(NotificationActionHandler.ACTION_EXECUTE_PUSH)
                .putExtra(NotificationActionHandler.EXTRA_VIEW, "terco")
                .putExtra(NotificationActionHandler.EXTRA_OBJECT_ID, mariano.getObjectId());

        // The host's part: the sound TercosFragment plays when it opens a terço needs a known length here.
        tocaQualquerAudio();
        // The push Intent is the launching intent, and setup drives the activity through create,
        // start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toque).setup().get();
        // The terço screen is started later, so espera polls by peeking without consuming the
        // intent.
        espera("TercoActivity", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent terco = shadowOf(main).getNextStartedActivity();
        assertEquals(TercoActivity.class.getName(), terco.getComponent().getClassName());
        // The terço reaches TercoActivity as the parcelable extra "terco".
        assertEquals("Terço Mariano", ((Terco) terco.getParcelableExtra("terco")).getNome());
    }

    /** Chooses the menu item as the user does and opens the app screen it started. */
    private static String escolhe(Activity activity, int id) {
        escolheNoMenu(activity, id);
        Activity tela = segue(activity);
        // A screen that closes itself at once would fail here even when its class matches.
        assertFalse(tela.isFinishing());
        return tela.getClass().getName();
    }
}
