package com.tortenor.pocketterco;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseUser;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.util.ConnectivityObserver;
import com.tortenor.pocketterco.util.Preferencias;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        Field preferencias = Preferencias.class.getDeclaredField("preferencias");
        preferencias.setAccessible(true);
        preferencias.set(null, null);
        Method destroy = Class.forName("com.parse.Parse").getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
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
