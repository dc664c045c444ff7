package com.tortenor.pocketterco.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.model.ParseFactory;
import com.tortenor.pocketterco.util.Utils;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Collections;

public class PerfilActivity extends AppCompatActivity {

    private ParseUser usuario;
    private EditText txtNome;
    private String nomeOriginal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);
        // Read here: the assets are reachable only once the activity's context is attached.
        typefaceBold =  TypefaceHelper.get(this, "bariol_bold.ttf");
        typefaceRegular =  TypefaceHelper.get(this, "bariol_regular.ttf");
        typefaceLight =  TypefaceHelper.get(this, "bariol_light.ttf");

        // Without a logged-in user the screen closes at once and no views are wired, so txtNome
        // stays null.
        usuario = ParseUser.getCurrentUser();
        if (usuario != null)
            configuraInterface();
        else
            finish();
    }

    /**
     * Saving happens only on close, and an empty or unchanged name skips the network call. The
     * same text is written to "name", "nome" and "additional". finish waits for the save callback
     * so the HUD is hidden before the screen goes. A failed save shows its error and the screen
     * stays.
     */
    private void fechar() {

        String novoNome = txtNome.getText().toString();
        if (novoNome.length() > 0 && !novoNome.equals(nomeOriginal)) {
            Utils.mostraHUD(this, "Salvando...");
            usuario.put("name", novoNome);
            usuario.put("nome", novoNome);
            usuario.put("additional", novoNome);
            usuario.saveInBackground(e -> {
                Utils.escondeHUD();
                if (e == null)
                    finish();
                else
                    Toast.makeText(this, ParseFactory.getErrorMessage(e.getCode()), Toast.LENGTH_LONG).show();
            });
        } else {
            finish();
        }
    }

    private Typeface typefaceBold;
    private Typeface typefaceRegular;
    private Typeface typefaceLight;

    private void defineFonte(int id, Typeface typeFace) {
        TextView textView = (TextView) findViewById(id);
        textView.setTypeface(typeFace);
    }

    private void logoff() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("action", "logoff");
        // The caller receives result code kRESULTADO_PERFIL_LOGOFF with extra "action" = "logoff".
        // This activity does not sign the user out itself.
        setResult(MainActivity.kRESULTADO_PERFIL_LOGOFF, resultIntent);
        finish();
    }

    private void excluir() {
        // After a successful delete, the same logoff result is returned, so the caller handles
        // both paths alike. A failed delete shows its error and keeps the user (deleteInBackground
        // of this Parse SDK reports no error; deleteAllInBackground does).
        ParseObject.deleteAllInBackground(Collections.singletonList(usuario), e -> {
            if (e == null)
                logoff();
            else
                Toast.makeText(this, ParseFactory.getErrorMessage(e.getCode()), Toast.LENGTH_LONG).show();
        });
    }

    private void configuraInterface() {

        ((TextView)findViewById(R.id.titulo)).setTypeface(TypefaceHelper.get(this, "bariol_bold.ttf"));

        ImageButton botaoFechar = (ImageButton) findViewById(R.id.fechar_btn);
        botaoFechar.setOnClickListener(view -> fechar());

        defineFonte(R.id.politica_privacidade_label, typefaceRegular);
        defineFonte(R.id.nome_label, typefaceBold);
        defineFonte(R.id.email_label, typefaceBold);
        defineFonte(R.id.nome_text, typefaceRegular);
        defineFonte(R.id.email_text, typefaceRegular);
        defineFonte(R.id.logoff_label, typefaceBold);
        defineFonte(R.id.excluir_label, typefaceBold);

        txtNome = (EditText)findViewById(R.id.nome_text);
        // "nome" takes precedence, and "name" is used when "nome" is missing or empty.
        // nomeOriginal is what fechar compares against to decide whether to save.
        nomeOriginal = usuario.getString("nome");
        if (nomeOriginal == null || nomeOriginal.length()==0)
            nomeOriginal = usuario.getString("name");
        txtNome.setText(nomeOriginal);

        ((TextView)findViewById(R.id.email_text)).setText(usuario.getEmail());

        LinearLayout polticaDePrivacidade = (LinearLayout) findViewById(R.id.politica_privacidade_layout);
        polticaDePrivacidade.setOnClickListener(v -> Utils.abreURLDentroDoApp(this, "Política de Privacidade", "https://www.app-site.example/app/politica-de-privacidade.html"));

        LinearLayout logoffButton = (LinearLayout) findViewById(R.id.logoff_action);
        logoffButton.setOnClickListener(view ->
                new MaterialDialog.Builder( this )
                        .title( R.string.action_sair )
                        .content( R.string.msg_confirmar_logoff )
                        .positiveText(R.string.action_desconectar)
                        .positiveColorRes(R.color.COR_POMEGRANATE)
                        .onPositive((dialog, which) -> {
                            // The dialog is dismissed before logoff finishes the activity.
                            dialog.dismiss();
                            logoff();
                        })
                        .negativeColorRes(R.color.COR_PRETO)
                        .negativeText(R.string.action_nao)
                        .show()
        );

        LinearLayout excluirButton = (LinearLayout) findViewById(R.id.excluir_action);
        excluirButton.setOnClickListener(view ->
                new MaterialDialog.Builder( this )
                        .title( R.string.action_excluir_conta )
                        .content( R.string.msg_confirmar_excluir_conta )
                        .positiveText(R.string.action_excluir_conta)
                        .positiveColorRes(R.color.COR_POMEGRANATE)
                        .onPositive((dialog, which) -> {
                            dialog.dismiss();
                            excluir();
                        })
                        .negativeColorRes(R.color.COR_PRETO)
                        .negativeText(R.string.action_nao)
                        .show()
        );
    }

}
