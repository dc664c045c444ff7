package com.tortenor.pocketterco;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.tortenor.pocketterco.apiDAO.EtiquetaDAO;
import com.tortenor.pocketterco.apiDAO.LiturgiaDAO;
import com.tortenor.pocketterco.apiDAO.MensagemDAO;
import com.tortenor.pocketterco.apiDAO.MusicaDAO;
import com.tortenor.pocketterco.apiDAO.NotificationChannelDAO;
import com.tortenor.pocketterco.apiDAO.OracaoDAO;
import com.tortenor.pocketterco.apiDAO.ProdutoDAO;
import com.tortenor.pocketterco.migrations.RoomMigrations;
import com.tortenor.pocketterco.model.ConfigHtml;
import com.tortenor.pocketterco.model.ContaDoTerco;
import com.tortenor.pocketterco.model.Etiqueta;
import com.tortenor.pocketterco.model.Mensagem;
import com.tortenor.pocketterco.model.Musica;
import com.tortenor.pocketterco.model.Oracao;
import com.tortenor.pocketterco.model.Produto;
import com.tortenor.pocketterco.model.Salmo;
import com.tortenor.pocketterco.model.Terco;
import com.tortenor.pocketterco.util.ConnectivityObserver;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.parse.Parse;
import com.parse.ParseConfig;
import com.parse.ParseObject;

/**
 * Prepara o que as telas usam antes de qualquer uma abrir: Parse (com o datastore local), o
 * banco de cache do Room, a observação da conectividade e o modo escuro salvo.
 */
public class PocketTercoApplication extends Application {

    private static final String kNOME_DO_CACHE = "PocketTercoCache";

    public static CacheDatabase cacheDatabase;

    private static Context context;
    private static boolean versaoDoAppMudou;

    /**
     * A implementação é a classe PocketTercoApplication_CacheDatabase_Impl, que o Room encontra
     * pelo nome.
     */
    public static abstract class CacheDatabase extends RoomDatabase {
        public abstract OracaoDAO oracaoDAO();

        public abstract EtiquetaDAO etiquetaDAO();

        public abstract MensagemDAO mensagemDAO();

        public abstract MusicaDAO musicaDAO();

        public abstract LiturgiaDAO liturgiaDAO();

        public abstract ProdutoDAO produtoDAO();

        public abstract NotificationChannelDAO notificationChannelDAO();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // Preferencias.versaoDoAppMudou só responde true na primeira chamada: lida uma vez aqui.
        versaoDoAppMudou = Preferencias.sharedInstance(this).versaoDoAppMudou();

        ParseObject.registerSubclass(Terco.class);
        ParseObject.registerSubclass(ContaDoTerco.class);
        ParseObject.registerSubclass(Oracao.class);
        ParseObject.registerSubclass(Musica.class);
        ParseObject.registerSubclass(Salmo.class);
        ParseObject.registerSubclass(Produto.class);
        ParseObject.registerSubclass(Etiqueta.class);
        ParseObject.registerSubclass(Mensagem.class);
        ParseObject.registerSubclass(ConfigHtml.class);

        // Servidor e chaves vêm dos meta-data do AndroidManifest.
        Bundle metaData = getMetaData(this);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(metaData.getString("com.parse.APPLICATION_ID"))
                .clientKey(metaData.getString("com.parse.CLIENT_KEY"))
                .server(metaData.getString("com.parse.SERVER_URL"))
                .enableLocalDataStore()
                .build());
        ParseConfig.getInBackground();

        cacheDatabase = Room.databaseBuilder(this, CacheDatabase.class, kNOME_DO_CACHE)
                .addMigrations(RoomMigrations.ALL_MIGRATIONS)
                .fallbackToDestructiveMigration()
                .build();

        // isConnected() só calcula o valor enquanto é observado; observado sempre, getValue()
        // responde em qualquer lugar do app.
        ConnectivityObserver connectivityObserver = getConnectivityObserver();
        connectivityObserver.register();
        connectivityObserver.isConnected().observeForever(conectado -> Log.d("PocketTerco", "Conectado: " + conectado));

        // -1 (nunca escolhido) é MODE_NIGHT_FOLLOW_SYSTEM: segue o sistema.
        AppCompatDelegate.setDefaultNightMode(Preferencias.sharedInstance(this).getModoEscuro());

        Utils.inicializarPastasDoApp(this);
    }

    /**
     * Os meta-data do AndroidManifest (servidor e chaves); vazio se não puderem ser lidos.
     */
    public static Bundle getMetaData(Context contexto) {
        try {
            Bundle metaData = contexto.getPackageManager().getApplicationInfo(contexto.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                return metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PocketTerco", "Não foi possível ler os meta-data do app", e);
        }
        return new Bundle();
    }

    public static Context getContext() {
        return context;
    }

    public static ConnectivityObserver getConnectivityObserver() {
        return ConnectivityObserver.getInstance(context);
    }

    public static boolean versaoDoAppMudou() {
        return versaoDoAppMudou;
    }

    /**
     * CookieManager lança exceção quando não há WebView instalado ou ativo.
     */
    public static boolean isWebViewAvailable() {
        try {
            CookieManager.getInstance();
            return true;
        } catch (Exception e) {
            Log.e("PocketTerco", "WebView indisponível", e);
            return false;
        }
    }
}
