package com.tortenor.pocketterco;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseUser;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.service.MusicService;
import com.tortenor.pocketterco.util.ConnectivityObserver;
import com.tortenor.pocketterco.util.Preferencias;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: the app as Robolectric starts it (PocketTercoApplication from the manifest),
 * against the server of stubs/server, with the host's part of StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The MusicService the host binds for MainActivity's media browser. */
    protected MusicService servicoDeMusica;

    @Before
    public void preparaHost() {
        servicoDeMusica = StartApp.preparaHost();
    }

    /** Each test gets a new Application: the process-wide singletons start over with it. */
    @After
    public void encerraProcesso() throws Exception {
        ParseUser.logOut();
        Field instancia = ConnectivityObserver.class.getDeclaredField("INSTANCE");
        instancia.setAccessible(true);
        instancia.set(null, null);
        Field preferencias = Preferencias.class.getDeclaredField("preferencias");
        preferencias.setAccessible(true);
        preferencias.set(null, null);
        // AppCompat keeps every test's screens; a later test's change of night mode would recreate
        // them, and their restored state would run their listeners in that test's Application.
        Field telas = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        telas.setAccessible(true);
        ((Collection<?>) telas.get(null)).clear();
        Method destroy = Class.forName("com.parse.Parse").getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    /** Taps the tab at posicao in the tab strip and returns that tab's fragment. */
    public static <T extends Fragment> T abreAba(MainActivity main, int posicao, Class<T> classe) {
        ((LinearLayout) main.findViewById(R.id.slidingTabLayout)).getChildAt(posicao).performClick();
        ocioso();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (classe.isInstance(fragment)) return classe.cast(fragment);
        }
        throw new AssertionError("aba sem " + classe.getSimpleName());
    }

    /** The tab's fragment stays and makes its view again, as a pager that drops a tab's view does. */
    public static void refazVista(MainActivity main, Fragment aba) {
        main.getSupportFragmentManager().beginTransaction().detach(aba).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(aba).commitNow();
    }

    /** The options menu as the action bar holds it (AppCompat builds it in its own toolbar). */
    public static Menu menu(Activity activity) {
        ocioso();
        Toolbar barra = activity.findViewById(androidx.appcompat.R.id.action_bar);
        return barra.getMenu();
    }

    /** What the device does when the connection goes: tells the app's network callbacks. */
    public static void desconecta() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cm.getActiveNetwork());
        }
        ocioso();
    }

    /** The HTML last loaded into the web view ("" before any). */
    public static String pagina(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** Runs the main looper until the condition holds (Parse and Room callbacks land there). */
    public static void espera(String oQue, BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 30_000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > fim) fail("esperou demais: " + oQue);
            ocioso();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ocioso();
    }

    public static void ocioso() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an item of the options menu: the activity's items and the selected tab's. */
    public static void escolheNoMenu(Activity activity, int id) {
        menu(activity).performIdentifierAction(id, 0);
        ocioso();
    }

    /** Opens the screen that the activity started last, with the Intent the app built. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T segue(Activity origem) {
        Intent intent = shadowOf(origem).getNextStartedActivity();
        try {
            return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The closed screen's result goes back to the one that asked for it. */
    public static void devolve(Activity quemPediu, Activity tela) {
        assertTrue(tela.isFinishing());
        shadowOf(quemPediu).receiveResult(tela.getIntent(), shadowOf(tela).getResultCode(), shadowOf(tela).getResultIntent());
        ocioso();
    }

    /** The positive button of the dialog on screen. */
    public static void confirma() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ocioso();
    }

    /** What the device does and Robolectric's MediaPlayer doesn't: plays any source (one minute long). */
    public static void tocaQualquerAudio() {
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    public static ActivityController<MainActivity> abreApp() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static ParseUser entra(String email) throws Exception {
        return ParseUser.logIn(email, "senha123");
    }

    /** A new user of its own (password senha123), signed up and logged in; the test deletes it. */
    public static ParseUser cadastra(String prefixo) throws Exception {
        ParseUser usuario = new ParseUser();
        String email = prefixo + "-" + UUID.randomUUID().toString().substring(0, 8) + "@ex.com";
        usuario.setUsername(email);
        usuario.setEmail(email);
        usuario.setPassword("senha123");
        usuario.signUp();
        return usuario;
    }

    /** What a password reset from the e-mail does: the server ends the current user's session. */
    public static void encerraSessao() throws Exception {
        String onde = new JSONObject().put("sessionToken", ParseUser.getCurrentUser().getSessionToken()).toString();
        JSONObject sessao = mestre("GET", "/sessions?where=" + URLEncoder.encode(onde, StandardCharsets.UTF_8), null).getJSONArray("results").getJSONObject(0);
        mestre("DELETE", "/sessions/" + sessao.getString("objectId"), null);
    }

    /** REST call to the server with the master key. */
    public static JSONObject mestre(String metodo, String caminho, String corpo) {
        try {
            HttpURLConnection conexao = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse" + caminho).openConnection();
            conexao.setRequestMethod(metodo);
            conexao.setRequestProperty("X-Parse-Application-Id", "pocketterco");
            conexao.setRequestProperty("X-Parse-Master-Key", "pocketterco-master-key");
            if (corpo != null) {
                conexao.setRequestProperty("Content-Type", "application/json");
                conexao.setDoOutput(true);
                try (OutputStream out = conexao.getOutputStream()) {
                    out.write(corpo.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = conexao.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
