/*
 * Runs the app's launcher screen under Robolectric and saves what it shows. preparaHost comes
 * first: it reports a working network and wires MusicService binding. start then launches the
 * activity, drives the main looper until the list of rosaries has items or 60 seconds pass, lays
 * out the window at 1080x1920, prints its visible texts and writes a PNG.
 */
package com.tortenor.pocketterco;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import com.tortenor.pocketterco.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's host here (Robolectric): starts the manifest's launcher activity against the server of
 * stubs/server, lets the first tab load, prints the texts on screen and writes
 * target/start-screen.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * What the device does for the app and Robolectric doesn't: reports a validated network to the
     * callbacks the app registered, and binds MusicService when MainActivity's media browser asks.
     * Returns that MusicService.
     */
    public static MusicService preparaHost() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The shadow capabilities describe a Wi-Fi network with internet access that has been
        // validated.
        NetworkCapabilities rede = ShadowNetworkCapabilities.newInstance();
        shadowOf(rede).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(rede).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(rede).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Only callbacks registered before this point receive the capabilities; callbacks
        // registered later are never told.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), rede);
        }
        // setupService creates the service and runs its onCreate.
        MusicService servico = Robolectric.setupService(MusicService.class);
        // Any bindService call for the MusicService component now receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                servico.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // Runs the main-looper tasks these calls posted before the activity exists.
        shadowOf(Looper.getMainLooper()).idle();
        return servico;
    }

    @Test
    public void start() throws Exception {
        preparaHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first launcher activity for the package; get(0) throws if the manifest
        // declares none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // The class is loaded from the resolved name, so the test follows whatever the manifest
        // marks as launcher.
        Class<? extends Activity> classe = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(classe, launcher).setup().get();

        // Each pass runs pending main-looper tasks and then sleeps 100ms so background threads can
        // post results. Reaching the deadline does not fail the test.
        long fim = System.currentTimeMillis() + 60_000;
        ListView tercos;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            tercos = activity.findViewById(R.id.listViewTercos);
        } while ((tercos == null || tercos.getCount() == 0) && System.currentTimeMillis() < fim);
        // About two more seconds of the same passes, for work that follows the list's first items.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        View raiz = activity.getWindow().getDecorView();
        // The decor view needs an exact measure and a layout before it can draw.
        raiz.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        raiz.layout(0, 0, 1080, 1920);
        imprimeTextos(raiz);

        Bitmap tela = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(tela));
        File arquivo = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(arquivo)) {
            // PNG is lossless, so the quality value 100 has no effect.
            tela.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Tela: " + arquivo.getAbsolutePath());
    }

    private static void imprimeTextos(View view) {
        // A view that is invisible or gone is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Children are visited depth-first in child order, so the texts print from top to bottom
        // of the tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimeTextos(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
