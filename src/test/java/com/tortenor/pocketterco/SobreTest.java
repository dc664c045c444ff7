package com.tortenor.pocketterco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.activity.SobreActivity;
import com.tortenor.pocketterco.util.ImageDownloader;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

/** The About screen shows the version, stores the sound and dark-mode choices, clears the image cache, shares. */
public class SobreTest extends AppTest {

    /** O modo noturno padrão é estático no AppCompat: não passa para os outros testes. */
    @After
    public void voltaAoModoPadrao() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    @Test
    public void versaoSomModoEscuroCacheECompartilhar() throws Exception {
        MainActivity main = abreApp().get();
        File imagem = ImageDownloader.getFileImageFromUrl(main, "http://127.0.0.1:1337/parse/files/pocketterco/icon.png");
        try (FileOutputStream out = new FileOutputStream(imagem)) {
            out.write(new byte[]{1, 2, 3});
        }

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_sobre));
        Intent intent = shadowOf(main).getNextStartedActivity();
        SobreActivity sobre = Robolectric.buildActivity(SobreActivity.class, intent).setup().get();
        Preferencias preferencias = Preferencias.sharedInstance(sobre);

        assertTrue(((TextView) sobre.findViewById(R.id.info_text)).getText().toString().contains(preferencias.versaoApp()));
        assertTrue(((TextView) sobre.findViewById(R.id.info_text)).getText().toString().contains("v." + Utils.getVersionName(sobre)));
        assertEquals(0, imagem.getParentFile().list().length);
        // Its own fonts, Bariol Light too, which the start screen doesn't use.
        assertEquals(TypefaceHelper.get(sobre, "bariol_light.ttf"), ((TextView) sobre.findViewById(R.id.dev_text)).getTypeface());

        assertTrue(preferencias.getTocarSom());
        sobre.findViewById(R.id.tocar_som_switch).performClick();
        assertFalse(preferencias.getTocarSom());

        sobre.findViewById(R.id.compartilhar_layout).performClick();
        Intent escolha = shadowOf(sobre).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT).contains("https://app.example"));

        // Never chosen: the app follows the system, and About marks Sistema.
        assertTrue(((RadioButton) sobre.findViewById(R.id.modo_escuro_action_sistema)).isChecked());

        // Aplicar o modo recria as telas abertas.
        // The dark mode recreates the live screens: the host plays their sounds.
        tocaQualquerAudio();
        sobre.findViewById(R.id.modo_escuro_action_ativado).performClick();
        ocioso();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, preferencias.getModoEscuro());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, main.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // Night screens are dark under light text.
        assertEquals(0xFF121417, main.getResources().getColor(R.color.DEFAULT_BACKGROUNDCOLOR, null));
        assertEquals(0xFFECF0F1, main.getResources().getColor(R.color.DEFAULT_TEXTCOLOR, null));

    }
}
