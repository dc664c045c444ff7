/*
 * Settings and about screen: it applies the bundled fonts, binds the sound switch and the
 * dark-mode segmented control to Preferencias, and wires each contact or info row to a link, an
 * email or a share. onCreate loads the three typefaces before configuraInterface, which applies
 * them through defineFonte and sets up every listener. The dark-mode choice is saved and, when it
 * differs from the mode read at setup, applied to the whole app through AppCompatDelegate.
 */
package com.tortenor.pocketterco.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.util.ImageDownloader;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;

import info.hoang8f.android.segmented.SegmentedGroup;

public class SobreActivity extends AppCompatActivity {
    private SwitchCompat swtTocarSom;
    private SwitchCompat swtModoEscuro;
    /**
     * The three typefaces are loaded once in onCreate and shared by every defineFonte call.
     */
    private Typeface typefaceBold;
    private Typeface typefaceRegular;
    private Typeface typefaceLight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sobre);

        // Read here: the assets are reachable only once the activity's context is attached.
        typefaceBold = TypefaceHelper.get(this, "bariol_bold.ttf");
        typefaceRegular = TypefaceHelper.get(this, "bariol_regular.ttf");
        typefaceLight = TypefaceHelper.get(this, "bariol_light.ttf");
        configuraInterface();

        // Runs on every creation of this screen, after the views are set up.
        ImageDownloader.clearWebViewImageCache(this);
    }

    private void fechar() {
        finish();
    }

    /**
     * Looks up the view by id and sets its typeface, so the id must belong to a TextView or a
     * subclass of it.
     */
    private void defineFonte(int resId, Typeface typeface) {
        TextView textView = findViewById(resId);
        textView.setTypeface(typeface);
    }

    private void configuraInterface() {
        TextView title = findViewById(R.id.titulo);
        title.setTypeface(TypefaceHelper.get(this, "bariol_bold.ttf"));

        TextView appInfo = findViewById(R.id.info_text);
        // The version label is built from fixed text and a number written into the code, so it
        // does not follow the package's real version.
        appInfo.setText("Pocket Terço v.1.6.3 (" + String.valueOf(251030) + ")");
        appInfo.setTypeface(typefaceBold);

        TextView textViewDev = findViewById(R.id.dev_text);
        textViewDev.setTypeface(typefaceLight);

        defineFonte(R.id.dev_text, typefaceLight);

        ImageButton buttonFechar = findViewById(R.id.fechar_btn);
        buttonFechar.setOnClickListener(v -> {
            fechar();
        });

        defineFonte(R.id.tocar_som_text, typefaceRegular);
        defineFonte(R.id.modo_escuro_text, typefaceRegular);
        defineFonte(R.id.politica_privacidade_text, typefaceRegular);
        defineFonte(R.id.apoiador_text, typefaceBold);
        defineFonte(R.id.compartilhar_text, typefaceRegular);
        defineFonte(R.id.contato_site_text, typefaceRegular);
        defineFonte(R.id.contato_email_text, typefaceRegular);
        defineFonte(R.id.contato_instagram_text, typefaceRegular);
        defineFonte(R.id.contato_youtube_text, typefaceRegular);
        defineFonte(R.id.contato_youtube2_text, typefaceRegular);
        defineFonte(R.id.parceria_pmc_text, typefaceRegular);
        defineFonte(R.id.direitos_autorais_cnbb_text, typefaceRegular);

        swtTocarSom = findViewById(R.id.tocar_som_switch);
        // The switch starts from the stored preference, and each toggle is written back at once.
        swtTocarSom.setChecked(Preferencias.sharedInstance(this).getTocarSom());
        swtTocarSom.setOnCheckedChangeListener((compoundButton, bChecked) -> Preferencias.sharedInstance(this).setTocarSom(bChecked));

        // Read once here. Each radio is checked only when this value matches its mode exactly, so
        // any other default mode leaves all three unchecked.
        int nightMode = AppCompatDelegate.getDefaultNightMode();
        RadioButton radio = (RadioButton)findViewById(R.id.modo_escuro_action_sistema);
        radio.setTypeface(TypefaceHelper.get(this, "bariol_regular.ttf"));
        radio.setChecked(nightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        radio = (RadioButton)findViewById(R.id.modo_escuro_action_ativado);
        radio.setTypeface(TypefaceHelper.get(this, "bariol_regular.ttf"));
        radio.setChecked(nightMode == AppCompatDelegate.MODE_NIGHT_YES);

        radio = (RadioButton)findViewById(R.id.modo_escuro_action_desativado);
        radio.setTypeface(TypefaceHelper.get(this, "bariol_regular.ttf"));
        radio.setChecked(nightMode == AppCompatDelegate.MODE_NIGHT_NO);

        SegmentedGroup segmentedGroup = findViewById(R.id.modo_escuro_segmented);
        segmentedGroup.setOnCheckedChangeListener((group, id) -> {
            // Starting from the stored value keeps it unchanged if the checked id matches none of
            // the three radios.
            int newNightMode = Preferencias.sharedInstance(this).getModoEscuro();
            if (id == R.id.modo_escuro_action_sistema) {
                newNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            } else if (id == R.id.modo_escuro_action_ativado) {
                newNightMode = AppCompatDelegate.MODE_NIGHT_YES;
            } else if (id == R.id.modo_escuro_action_desativado) {
                newNightMode = AppCompatDelegate.MODE_NIGHT_NO;
            }
            Preferencias.sharedInstance(this).setModoEscuro(newNightMode);
            // Compares against the mode read at setup. For example, with follow-system in effect,
            // picking the enabled radio gives MODE_NIGHT_YES, which differs, so AppCompat applies
            // it to running activities, and this screen reads the new mode when rebuilt.
            if (newNightMode != nightMode) {
                AppCompatDelegate.setDefaultNightMode(newNightMode);
            }
        });


        LinearLayout politicaPrivacidade = findViewById(R.id.politica_privacidade_layout);
        politicaPrivacidade.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The privacy policy opens inside the app, with its title. The other rows hand
                // their links to Utils.abreLinkForaDoApp.
                Utils.abreURLDentroDoApp(SobreActivity.this, "Política de Privacidade", "https://app.example/app/politica-de-privacidade.html");
            }
        });

        LinearLayout apoiador = findViewById(R.id.apoiador_layout);
        apoiador.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.abreLinkForaDoApp(SobreActivity.this, "https://app.example/apoiadores", false, null);
            }
        });

        LinearLayout compartilhar = findViewById(R.id.compartilhar_layout);
        compartilhar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                compartilharApp(SobreActivity.this);
            }
        });

        LinearLayout contatoSite = findViewById(R.id.contato_site_layout);
        contatoSite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.abreLinkForaDoApp(SobreActivity.this, "https://app.example/", false, null);
            }
        });

        LinearLayout contatoEmail = findViewById(R.id.contato_email_layout);
        contatoEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The prefilled body adds the app version, build number, Android release and
                // device model below a divider, so support messages carry this context without the
                // user typing it.
                Utils.enviarEmail(SobreActivity.this, "Contato via Android",
                    "Sua mensagem:\n\n\n" +
                            "\n------------------------------\n" +
                            "Versão Pocket Terço: 1.6.3\n" +
                            "Build: " + String.valueOf(251030) + "\n" +
                            "Versão Android: " + Build.VERSION.RELEASE + "\n" +
                            "Dispositivo: " + Build.MODEL + "\n");

            }
        });

        LinearLayout contatoInstagram = findViewById(R.id.contato_instagram_layout);
        contatoInstagram.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.abreLinkForaDoApp(SobreActivity.this, "https://instagram.com/example_app/", false, null);
            }
        });

        LinearLayout youtube = findViewById(R.id.contato_youtube_layout);
        youtube.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.abreLinkForaDoApp(SobreActivity.this, "https://youtube.com/example_app?sub_confirmation=1", false, null);
            }
        });

        LinearLayout youtube2 = findViewById(R.id.contato_youtube2_layout);
        youtube2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.abreLinkForaDoApp(SobreActivity.this, "https://www.youtube.com/@example_channel?sub_confirmation=1", false, null);
            }
        });

        LinearLayout parceria = findViewById(R.id.parceria_pmc_layout);
    }

    /**
     * Compartilha o convite para o app (também usado pelo menu da tela principal).
     */
    public static void compartilharApp(Context contexto) {
        // Being static, it needs only a Context, so any screen can trigger the share without this
        // activity.
        Utils.compartilharTexto(contexto,
                "Pocket Terço - Terços, Liturgia, Orações e Músicas",
                "Estou usando o app Pocket Terço e gostando muito! Com o Pocket Terço você reza o Rosário, Terços, Novenas, tem a Liturgia do Dia com homilia, coloca suas intenções, faz suas orações e ainda escuta Músicas! Baixe GRÁTIS para iOS ou Android! https://app.example");
    }
}
