package com.tortenor.pocketterco.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import kotlin.jvm.functions.Function1;

/**
 * A process-wide singleton that turns network callbacks into LiveData. Until register is called
 * and a callback arrives, the state is null, so isWifi and isMobile return false.
 */
public class ConnectivityObserver {

    private static volatile ConnectivityObserver INSTANCE;

    private final ConnectivityManager connectivityManager;
    private final MutableLiveData<ConnectionState> connectionStateData = new MutableLiveData<>();

    private final LiveData<Boolean> isConnectedData; // Mantém a compatibilidade

    public enum ConnectionState {
        CONNECTED_WIFI,
        CONNECTED_MOBILE,
        DISCONNECTED
    }

    private ConnectivityObserver(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // LiveData de conectividade agora deriva do estado mais detalhado
        isConnectedData = Transformations.map(connectionStateData, (Function1<ConnectionState, Boolean>) state ->
                state == ConnectionState.CONNECTED_WIFI || state == ConnectionState.CONNECTED_MOBILE
        );
    }

    public static ConnectivityObserver getInstance(Context context) {
        // Uses double-checked locking. The volatile field makes the fully built instance visible
        // to other threads.
        if (INSTANCE == null) {
            synchronized (ConnectivityObserver.class) {
                if (INSTANCE == null) {
                    // Keeps the application context so the singleton never holds on to an
                    // Activity.
                    INSTANCE = new ConnectivityObserver(context.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    /**
     * @return Um LiveData<Boolean> que emite true se estiver conectado (Wi-Fi ou Móvel), e false caso contrário.
     */
    public LiveData<Boolean> isConnected() {
        return isConnectedData;
    }

    /**
     * @return true se estiver conectado especificamente via Wi-Fi.
     */
    public boolean isWifi() {
        return connectionStateData.getValue() == ConnectionState.CONNECTED_WIFI;
    }

    /**
     * @return true se estiver conectado especificamente via dados móveis.
     */
    public boolean isMobile() {
        return connectionStateData.getValue() == ConnectionState.CONNECTED_MOBILE;
    }

    public void register() {
        NetworkRequest networkRequest = new NetworkRequest.Builder().build();
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);

            final boolean hasInternetCapability = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            final boolean isValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

            ConnectionState newState;
            // A network counts as connected only if it has both INTERNET and VALIDATED. Any
            // validated transport other than cellular, such as Ethernet, is reported as
            // CONNECTED_WIFI.
            if (hasInternetCapability && isValidated) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    newState = ConnectionState.CONNECTED_WIFI;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    newState = ConnectionState.CONNECTED_MOBILE;
                } else {
                    // Outros tipos de conexão com internet (ex: Ethernet)
                    newState = ConnectionState.CONNECTED_WIFI; // Tratamos como 'conectado'
                }
            } else {
                newState = ConnectionState.DISCONNECTED;
            }

            // Posta o valor APENAS se o estado mudou para evitar atualizações desnecessárias.
            if (connectionStateData.getValue() != newState) {
                // Callbacks arrive off the main thread, hence postValue. getValue can still return
                // the old state until the posted value is applied.
                connectionStateData.postValue(newState);
                Log.d("ConnectivityObserver", "Status da rede alterado para: " + newState);
            }
        }

        @Override
        public void onLost(@NonNull Network network) {
            // When another network is still active (e.g. mobile data after the Wi-Fi goes), the
            // state follows its capabilities; otherwise it is DISCONNECTED.
            super.onLost(network);
            Network ativa = connectivityManager.getActiveNetwork();
            NetworkCapabilities capacidades = (ativa == null || ativa.equals(network)) ? null : connectivityManager.getNetworkCapabilities(ativa);
            if (capacidades != null) {
                onCapabilitiesChanged(ativa, capacidades);
                return;
            }
            connectionStateData.postValue(ConnectionState.DISCONNECTED);
            Log.d("ConnectivityObserver", "Rede perdida. Status: DESCONECTADO");
        }
    };
}
