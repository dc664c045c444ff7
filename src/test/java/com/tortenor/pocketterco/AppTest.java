package com.tortenor.pocketterco;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.parse.ParseUser;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.util.ConnectivityObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Base of the job tests: the app as Robolectric starts it (PocketTercoApplication from the manifest),
 * against the server of stubs/server, with the host's part of StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void preparaHost() {
        StartApp.preparaHost();
    }

    /** Each test gets a new Application: the process-wide singletons start over with it. */
    @After
    public void encerraProcesso() throws Exception {
        ParseUser.logOut();
        Field instancia = ConnectivityObserver.class.getDeclaredField("INSTANCE");
        instancia.setAccessible(true);
        instancia.set(null, null);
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

    public static ActivityController<MainActivity> abreApp() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static ParseUser entra(String email) throws Exception {
        return ParseUser.logIn(email, "senha123");
    }
}
