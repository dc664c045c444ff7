/*
 * Serves notification channels as an RxJava Maybe that tries the cache table and the server in an
 * order set by forceUpdate, then emits the first list found, sorted by nome. Cached rows count
 * only when there are some and the date under kCACHE_CHANNELS is fresh. The server is asked only
 * when connected at subscription time, and what it returns is saved with the current time as the
 * new date.
 */
package com.tortenor.pocketterco.apiDAL;

import android.content.Context;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.apiDAO.model.NotificationChannel;
import com.tortenor.pocketterco.apiDAO.model.ResponseObject;
import com.tortenor.pocketterco.service.ApiRequestCallback;
import com.tortenor.pocketterco.service.ApiRequestService;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.google.common.reflect.TypeToken;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NotificationChannelRepository {

    public final static String BASE_QUERY = "/notificationchannels";
    private final static String kCACHE_CHANNELS = "com.tortenor.PocketTerco.cache.NotificationChannels";

    /**
     * Example: forceUpdate false with five fresh cached channels emits those and never calls the
     * server, because firstElement stops before the second source. With forceUpdate true the
     * server goes first, and disk is tried only if the server completes empty; an error ends the
     * chain.
     */
    public Maybe<List<NotificationChannel>> getNotificationChannels(boolean forceUpdate, Context contexto){
        // get from database
        Maybe<List<NotificationChannel>> diskChannels =
                PocketTercoApplication.cacheDatabase.notificationChannelDAO().getAll().filter(
                        (result) -> !result.isEmpty() && Utils.atualizado(Preferencias.sharedInstance(contexto).
                                getUltimaDataDaAtualizacao(kCACHE_CHANNELS)));

        // get from the server when connected
        Maybe<List<NotificationChannel>> serverChannels = Maybe.defer(() -> {
            // Checked inside defer, so connectivity is read when the chain is subscribed, not when
            // the method is called.
            if (!Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) {
                return Maybe.empty();
            }
            return Maybe.create((emitter) -> {
                ApiRequestCallback callback = new ApiRequestCallback() {
                    @Override
                    public void onSuccess(String response, String query) {
                        try {
                            ResponseObject<List<NotificationChannel>> responseObject = Utils.getGSON().fromJson(response, responseType);
                            if (responseObject.results != null) {
                                // The save is started without waiting for it, so the channels are
                                // emitted at once.
                                saveResponseToCache(responseObject.results, contexto).subscribe();
                                emitter.onSuccess(responseObject.results);
                            } else {
                                // A response without results completes empty, letting concat move
                                // on to the disk source.
                                emitter.onComplete();
                            }
                        } catch (Exception e) {
                            // Parse failures, including a null parsed object, become errors of the
                            // Maybe.
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        emitter.onError(exception);
                    }
                };
                ApiRequestService.getInstance().executeRequest(BASE_QUERY, null, callback);
            });
        });

        return
                (forceUpdate ? serverChannels.concatWith(diskChannels) : diskChannels.concatWith(serverChannels))
                .firstElement()
                .map((canais) -> {                                      // sort before returning
                    Collections.sort(canais, (lhs, rhs) -> lhs.nome.compareTo(rhs.nome));
                    return canais;
                })
                .subscribeOn(Schedulers.io());
    }


    /**
     * Runs when subscribed. It stores the channels, then records now as the last update, the date
     * the disk filter checks on the next call.
     */
    private Completable saveResponseToCache(List<NotificationChannel> canais, Context contexto) {
        return Completable.fromAction(() -> {
            PocketTercoApplication.cacheDatabase.notificationChannelDAO().insertAll(canais).subscribe();
            Preferencias.sharedInstance(contexto).setUltimaDataDaAtualizacao(kCACHE_CHANNELS, new Date());
        });
    }

    /**
     * Guava's TypeToken yields a java.lang.reflect.Type, which Gson's fromJson accepts.
     */
    static final Type responseType = new TypeToken<ResponseObject<List<NotificationChannel>>>() {}.getType();

}
