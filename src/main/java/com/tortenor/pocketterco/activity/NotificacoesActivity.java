/*
 * Shows the notification history in a screen with three tabs picked from a segmented control:
 * today's notifications, earlier ones and notification options. Opening the screen clears the
 * unread flag and prunes old entries. Every tab change, broadcast refresh and clear-all goes
 * through showFragment, which swaps a new fragment into one container. A local broadcast receiver
 * lives from onCreate to onDestroy and reloads the history tab that is currently shown. A menu
 * action wipes the history after a confirmation dialog.
 */
package com.tortenor.pocketterco.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.fragment.HistoricoFragment;
import com.tortenor.pocketterco.fragment.PreferenciasNotificacaoFragment;
import com.tortenor.pocketterco.util.NotificationBroadcastManager;
import com.tortenor.pocketterco.util.Preferencias;

import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * Activity principal para exibir as notificações com tabs HOJE, ANTERIORES e OPÇÕES
 */
public class NotificacoesActivity extends AppCompatActivity {

    private BroadcastReceiver notificationBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificacoes);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_notificacoes);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The navigation icon runs the same path as the back key rather than navigating to a
        // parent activity.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Limpa o indicador de unread e limpa notificações antigas
        Preferencias prefs = Preferencias.sharedInstance(this);
        prefs.setHasUnreadNotifications(false);
        prefs.cleanOldNotifications(30); // Remove notificações mais antigas que 30 dias

        // Registra broadcast receiver para atualizar quando nova notificação chegar
        setupNotificationBroadcastReceiver();

        // Setup segmented control
        SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.segmented_notificacoes);
        // Each selection builds a new fragment and replaces the container, so no tab keeps state
        // from a previous visit.
        segmentedGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radio_hoje) {
                showFragment(HistoricoFragment.newInstance("HOJE"));
            } else if (checkedId == R.id.radio_anteriores) {
                showFragment(HistoricoFragment.newInstance("ANTERIORES"));
            } else if (checkedId == R.id.radio_opcoes) {
                showFragment(new PreferenciasNotificacaoFragment());
            }
        });

        // Aplicar fonte Bariol Regular aos botões do segmented control
        RadioButton radioHoje = (RadioButton) findViewById(R.id.radio_hoje);
        RadioButton radioAnteriores = (RadioButton) findViewById(R.id.radio_anteriores);
        RadioButton radioOpcoes = (RadioButton) findViewById(R.id.radio_opcoes);

        radioHoje.setTypeface(TypefaceHelper.get(PocketTercoApplication.getContext(), "bariol_regular.ttf"));
        radioAnteriores.setTypeface(TypefaceHelper.get(PocketTercoApplication.getContext(), "bariol_regular.ttf"));
        radioOpcoes.setTypeface(TypefaceHelper.get(PocketTercoApplication.getContext(), "bariol_regular.ttf"));

        // Show HOJE tab by default
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the fragment that was showing, so a
            // fresh HOJE fragment is installed only on first creation.
            segmentedGroup.check(R.id.radio_hoje);
            showFragment(HistoricoFragment.newInstance("HOJE"));
        }
    }

    /**
     * Broadcast receiver para escutar quando novas notificações chegam
     */
    private void setupNotificationBroadcastReceiver() {
        // Registered on LocalBroadcastManager, so only broadcasts sent inside this app process
        // reach it, and they are delivered on the main thread, where fragment transactions are
        // allowed.
        notificationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (NotificationBroadcastManager.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
                    Log.d("NotificacoesActivity", "Nova notificação recebida - atualizando fragment atual");
                    
                    // Recarrega o fragment atual para mostrar a nova notificação
                    SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.segmented_notificacoes);
                    // This returns -1 when no button is checked, and then nothing is reloaded. The
                    // options tab is also left alone, since it shows no notifications.
                    int checkedId = segmentedGroup.getCheckedRadioButtonId();
                    
                    // Recarrega o fragment atual
                    if (checkedId == R.id.radio_hoje) {
                        showFragment(HistoricoFragment.newInstance("HOJE"));
                    } else if (checkedId == R.id.radio_anteriores) {
                        showFragment(HistoricoFragment.newInstance("ANTERIORES"));
                    }
                }
            }
        };
        
        IntentFilter filter = new IntentFilter(NotificationBroadcastManager.ACTION_NOTIFICATION_RECEIVED);
        // The registration spans onCreate to onDestroy, so it also covers the time the activity is
        // stopped in the background; showFragment's commit mode lets those reloads run then.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationBroadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Desregistra broadcast receiver para evitar memory leaks
        if (notificationBroadcastReceiver != null) {
            // Unregistering must use the same LocalBroadcastManager and receiver instance that
            // were registered in setupNotificationBroadcastReceiver.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationBroadcastReceiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notificacoes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        // Returning true consumes the clear-all item. Every other item, including any the
        // superclass handles, falls through to super.
        if (id == R.id.action_clear_all_notifications) {
            // Confirmar antes de limpar tudo
            showClearAllNotificationsDialog();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exibe dialog de confirmação para limpar todas as notificações
     */
    private void showClearAllNotificationsDialog() {
        // The history is cleared only from the positive button; the negative button has a null
        // listener, so it just dismisses the dialog.
        new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_clear_all_title)
            .setMessage(R.string.dialog_clear_all_message)
            .setPositiveButton(R.string.dialog_clear_all_confirm, (dialog, which) -> {
                // Limpar todas as notificações
                Preferencias prefs = Preferencias.sharedInstance(this);
                prefs.clearNotificationHistory();
                
                // Recarregar o fragment atual
                refreshCurrentFragment();
            })
            .setNegativeButton(R.string.dialog_cancel, null)
            .show();
    }

    /**
     * Recarrega o fragment atual
     */
    private void refreshCurrentFragment() {
        // Unlike the broadcast receiver, this also rebuilds the options tab, so whichever tab is
        // selected is reloaded after a clear-all.
        SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.segmented_notificacoes);
        int checkedId = segmentedGroup.getCheckedRadioButtonId();
        
        // Recarrega o fragment atual baseado na aba selecionada
        if (checkedId == R.id.radio_hoje) {
            showFragment(HistoricoFragment.newInstance("HOJE"));
        } else if (checkedId == R.id.radio_anteriores) {
            showFragment(HistoricoFragment.newInstance("ANTERIORES"));
        } else if (checkedId == R.id.radio_opcoes) {
            showFragment(new PreferenciasNotificacaoFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment currently in the container before adding the new one, so
        // the container holds one fragment at a time.
        transaction.replace(R.id.fragment_container_notificacoes, fragment);
        // commitAllowingStateLoss does not throw when the commit comes after onSaveInstanceState,
        // as a broadcast arriving in the background can cause. The cost is that the change may be
        // lost if the activity is then recreated.
        transaction.commitAllowingStateLoss();
    }
}
