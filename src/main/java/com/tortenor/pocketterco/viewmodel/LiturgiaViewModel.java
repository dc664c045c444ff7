package com.tortenor.pocketterco.viewmodel;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.tortenor.pocketterco.apiDAL.LiturgiaRepository;
import com.tortenor.pocketterco.apiDAO.model.Liturgia;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Guarda a liturgia exibida pelo LiturgiaFragment, de modo que ela sobrevive a mudanças de
 * configuração. Os valores são publicados na thread principal.
 */
public class LiturgiaViewModel extends ViewModel {

    private final MutableLiveData<Boolean> _isLoading = new MutableLiveData<>(false);
    private final MutableLiveData<Liturgia> _liturgia = new MutableLiveData<>();
    private final MutableLiveData<String> _error = new MutableLiveData<>();

    public final LiveData<Boolean> isLoading = _isLoading;
    public final LiveData<Liturgia> liturgia = _liturgia;
    public final LiveData<String> error = _error;

    private final LiturgiaRepository repository = new LiturgiaRepository();
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * @param data    Dia no formato yyyy-MM-dd.
     * @param forcar  true busca na rede primeiro; false usa o cache quando ele é válido.
     */
    public void carregarLiturgia(String data, boolean forcar, Context context) {
        _isLoading.setValue(true);
        _error.setValue(null);

        disposables.add(repository.getLiturgiaDoDia(data, forcar, context)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(novaLiturgia -> {
                    _liturgia.setValue(novaLiturgia);
                    _isLoading.setValue(false);
                }, erro -> {
                    Log.i("PocketTerco", "Falha ao carregar a liturgia: " + erro.getMessage());
                    _error.setValue("Não foi possível obter a liturgia de " + data + ".");
                    _isLoading.setValue(false);
                }, () -> {
                    // Nem o cache nem a rede tinham a liturgia deste dia.
                    _error.setValue("Liturgia não disponível para " + data + ".");
                    _isLoading.setValue(false);
                }));
    }

    @Override
    protected void onCleared() {
        disposables.clear();
        super.onCleared();
    }
}
