/*
 * Tests the push-notification path under Robolectric. entregaPush instantiates the OneSignal
 * extension named in the manifest and hands it an event built from dynamic proxies, and the test
 * then checks the history stored through Preferencias and what NotificacoesActivity shows. The
 * first test runs in a fixed order: two pushes a second apart, opening the history from
 * MainActivity's menu, tapping one push to route into the running MainActivity and on to
 * TercoActivity, swiping one away, clearing all after confirmation, and switching off a channel
 * across a recreate. The second test checks that a repeated id and an empty push are not stored.
 */
package com.tortenor.pocketterco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.activity.NotificacoesActivity;
import com.tortenor.pocketterco.activity.TercoActivity;
import com.tortenor.pocketterco.model.Terco;
import com.tortenor.pocketterco.util.Preferencias;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** A push reaches the history and today's list; tap, swipe, clear all; channel switches. */
public class NotificacoesTest extends AppTest {

    @Test
    public void pushNaListaDeHojeToqueDeslizeLimpaECanais() throws Exception {
        // O host decodifica os sons do app; o Robolectric só precisa saber a duração.
        tocaQualquerAudio();
        ActivityController<MainActivity> app = abreApp();
        MainActivity main = app.get();
        ListView tercos = main.findViewById(R.id.listViewTercos);
        // The rosary list must be loaded first because the first push carries the Mariano rosary's
        // objectId; with no row named "Terço Mariano", mariano stays null and building that push
        // throws.
        espera("terços", () -> tercos.getCount() > 0);
        Terco mariano = null;
        for (int i = 0; i < tercos.getCount(); i++) {
            Terco t = (Terco) tercos.getItemAtPosition(i);
            if ("Terço Mariano".equals(t.getNome())) mariano = t;
        }

        // The additional data pairs view "terco" with the rosary's objectId, which is what the tap
        // later turns into a TercoActivity Intent carrying that same Terco.
        entregaPush("n-1", "Reze o terço", "Hoje às 18h", new JSONObject().put("view", "terco").put("objectId", mariano.getObjectId()));
        // Moving the clock on by a second separates the two pushes in time, so the history order
        // is fixed: the later push, "Novidades", is expected at position 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        entregaPush("n-2", "Novidades", "Nova versão", null);
        // Receiving a push alone marks notifications unread, before any screen shows them.
        assertTrue(Preferencias.sharedInstance(main).hasUnreadNotifications());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_notificacoes));
        // Robolectric records started activities rather than launching them, so the Intent is
        // taken from the shadow and its activity is built here.
        Intent abre = shadowOf(main).getNextStartedActivity();
        ActivityController<NotificacoesActivity> tela = Robolectric.buildActivity(NotificacoesActivity.class, abre).setup();
        NotificacoesActivity notificacoes = tela.get();
        RecyclerView hoje = notificacoes.findViewById(R.id.recycler_view_historico);
        ocioso();
        assertEquals(2, hoje.getAdapter().getItemCount());
        assertEquals("Novidades", titulo(hoje, 0));
        assertEquals("Reze o terço", titulo(hoje, 1));

        // Um toque age: a MainActivity que já está aberta recebe o Intent e abre o terço.
        hoje.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The tap only starts an Intent aimed at MainActivity; newIntent delivers it to the
        // instance already open, as onNewIntent would.
        Intent acao = shadowOf(notificacoes).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), acao.getComponent().getClassName());
        app.newIntent(acao);
        // peekNextStartedActivity checks without consuming, so the next getNextStartedActivity
        // still returns the TercoActivity Intent.
        espera("terço do push", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent terco = shadowOf(main).getNextStartedActivity();
        assertEquals(TercoActivity.class.getName(), terco.getComponent().getClassName());
        assertEquals(mariano.getObjectId(), ((Terco) terco.getParcelableExtra("terco")).getObjectId());

        // Deslizar apaga.
        desliza(hoje.findViewHolderForAdapterPosition(0).itemView);
        espera("deslize", () -> hoje.getAdapter().getItemCount() == 1);
        // The stored history shrinking too shows the swipe removed the entry for good, not only
        // from the adapter.
        assertEquals(1, Preferencias.sharedInstance(main).getNotificationHistory().size());
        assertEquals("Reze o terço", titulo(hoje, 0));

        // Limpar tudo, com confirmação.
        notificacoes.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_all_notifications));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ocioso();
        assertTrue(Preferencias.sharedInstance(main).getNotificationHistory().isEmpty());
        assertEquals(View.VISIBLE, notificacoes.findViewById(R.id.empty_view_historico).getVisibility());

        // Canais da API: um switch desligado continua desligado quando a tela é recriada.
        notificacoes.findViewById(R.id.radio_opcoes).performClick();
        // After switching to the options radio, the preferences list appears; three channel rows
        // are expected.
        RecyclerView canais = espera(notificacoes);
        assertEquals(3, canais.getAdapter().getItemCount());
        SwitchCompat chave = canais.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.preferencia_switch);
        assertTrue(chave.isChecked());
        chave.performClick();
        // Recreating destroys and rebuilds the activity, so the switch states read afterwards come
        // from what was saved; the second switch staying on shows that only the toggled channel
        // changed.
        tela.recreate();
        RecyclerView recriada = espera(tela.get());
        assertFalse(((SwitchCompat) recriada.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.preferencia_switch)).isChecked());
        assertTrue(((SwitchCompat) recriada.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.preferencia_switch)).isChecked());
    }

    /** O OneSignal pode entregar a mesma notificação de novo; uma sem título nem texto não é guardada. */
    @Test
    public void pushRepetidoOuVazioNaoEntraNoHistorico() throws Exception {
        entregaPush("n-1", "Reze o terço", "Hoje às 18h", null);
        entregaPush("n-1", "Reze o terço", "Hoje às 18h", null);
        entregaPush("n-2", null, null, null);
        // Of the three deliveries, only the first is kept: the second repeats id n-1 and the third
        // has neither title nor body.
        assertEquals(1, Preferencias.sharedInstance(RuntimeEnvironment.getApplication()).getNotificationHistory().size());
    }

    /**
     * A parte do host: o OneSignal acha a extensão pelo meta-data do manifesto e lhe entrega o
     * evento com a notificação montada do payload.
     */
    private static void entregaPush(String id, String titulo, String corpo, JSONObject dados) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        // The class name comes from the manifest meta-data key and is built through its
        // no-argument constructor; without that key the lookup throws and the test fails.
        INotificationServiceExtension extensao = (INotificationServiceExtension) Class
                .forName(info.metaData.getString("com.onesignal.NotificationServiceExtension")).getDeclaredConstructor().newInstance();
        Map<String, Object> valores = new HashMap<>();
        valores.put("getNotificationId", id);
        valores.put("getTitle", titulo);
        valores.put("getBody", corpo);
        valores.put("getAdditionalData", dados);
        // Seconds, not milliseconds: 5,250 ms becomes 5.
        valores.put("getSentTime", System.currentTimeMillis() / 1000);
        valores.put("getContext", app);
        // Each proxy answers a call by looking the method's name up in valores, so any method not
        // in the map returns null, which throws if that method returns a primitive.
        Object notificacao = Proxy.newProxyInstance(app.getClassLoader(),
                new Class<?>[]{com.onesignal.notifications.IDisplayableMutableNotification.class},
                (proxy, metodo, args) -> valores.get(metodo.getName()));
        // Put after the proxy exists, so the event proxy, sharing the same map, returns this
        // notification from getNotification.
        valores.put("getNotification", notificacao);
        extensao.onNotificationReceived((INotificationReceivedEvent) Proxy.newProxyInstance(app.getClassLoader(),
                new Class<?>[]{INotificationReceivedEvent.class}, (proxy, metodo, args) -> valores.get(metodo.getName())));
    }

    private static RecyclerView espera(NotificacoesActivity activity) {
        // The null check comes first so getVisibility is never called on a view not yet inflated.
        espera("canais", () -> activity.findViewById(R.id.recycler_view_preferencias) != null
                && activity.findViewById(R.id.recycler_view_preferencias).getVisibility() == View.VISIBLE);
        return activity.findViewById(R.id.recycler_view_preferencias);
    }

    private static String titulo(RecyclerView lista, int posicao) {
        // The row must be laid out, since findViewHolderForAdapterPosition returns null for a
        // position with no bound holder.
        return ((TextView) lista.findViewHolderForAdapterPosition(posicao).itemView.findViewById(R.id.historico_title)).getText().toString();
    }

    /** Um dedo que arrasta a linha para a direita, além da metade da largura. */
    private static void desliza(View linha) {
        RecyclerView lista = (RecyclerView) linha.getParent();
        long t = SystemClock.uptimeMillis();
        float y = linha.getTop() + linha.getHeight() / 2f;
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 10 ms apart, each a tenth of the width further; on a 1080 px list they
            // land at 118, 226, and on up to 1090, and the release follows at 120 ms.
            lista.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * lista.getWidth() / 10f, y, 0));
        }
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 10 + lista.getWidth(), y, 0));
    }
}
