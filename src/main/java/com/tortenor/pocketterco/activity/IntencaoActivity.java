/*
 * Lets the user write a text of up to 500 characters, store it in a Parse object, and later mark
 * it answered or flag it deleted. Each change is saved in the background. onCreate loads the
 * object named by the objectId extra, or leaves it null for a new entry. configuraInterface then
 * wires the views, and preencheInterfaceComIntencao shows the object's fields. Two fields drive
 * the screen: letras counts the characters still allowed, and modificado records whether the text
 * differs from the stored one, which enables Save and makes leaving ask first. salvar, excluir and
 * marcarIntencaoComoAtendida each check connectivity, write fields, show a progress HUD and report
 * failures in a dialog.
 */
package com.tortenor.pocketterco.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.model.IntencaoFactory;
import com.tortenor.pocketterco.model.ParseFactory;
import com.tortenor.pocketterco.util.NoMenuEditText;
import com.tortenor.pocketterco.util.Utils;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

public class IntencaoActivity extends AppCompatActivity {

    /**
     * Characters still allowed before the limit; it goes negative once the text is too long, so
     * 512 characters gives -12, and salvar then refuses to save.
     */
    private int letras;
    /**
     * True while the field's text differs from the stored texto, or for a new entry while it is
     * not empty. Back and the close button read it to decide whether to ask before leaving.
     */
    private boolean modificado;

    static final private int kQUANTIDADE_MAXIMA_DE_LETRAS = 500;

    /**
     * Null for a new entry until salvar creates it with the current user; after that every save,
     * delete or mark works on this same object.
     */
    private ParseObject intencao;

    // Outlets
    private NoMenuEditText txtTexto;
    private TextView lblLetras;
    private Button btnSalvar;
    private TextView lblAvisoAtendida;
    private SwitchCompat swtAtendida;
    private TextView lblAvisoGracaRecebida;
    private TextView lblEstado;
    private Button btnExcluirIntencao;

    // Activity's lifecycle methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intencao);

        // recupera os parametros, se houverem
        Bundle extras = getIntent().getExtras();
        // Without extras the screen opens empty as a new entry and gets the "new" title.
        if (extras != null) {
            String parseId = extras.getString("objectId");
            intencao = obtemIntencaoComObjectId(parseId);
            // A failed lookup calls fechar, which finishes with RESULT_OK; the rest of onCreate
            // still runs, with intencao null.
            if (intencao == null) {
                Log.i("PocketTerco", "intenção veio null... " + parseId);
                fechar();
            }
        }
        // Must run before setModificado below, because setModificado uses btnSalvar, which is
        // assigned here.
        configuraInterface();
        // Setup callbacks
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            // With unsaved edits Back only opens the confirmation. Otherwise the callback disables
            // itself and re-dispatches, so the next handler, normally the default finish, runs
            // instead of this callback again.
            @Override
            public void handleOnBackPressed() {
                if (modificado) {
                    confirmaFecharActivity();
                    return;
                }
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
        // A new entry never fires the text watcher at start, so this call is what disables Save
        // when the screen opens.
        setModificado(false);
    }

    // Setters and getters
    public void setModificado(boolean modificado) {
        this.modificado = modificado;
        btnSalvar.setEnabled(modificado);
        if (modificado) {
            // Salvá-la apenas se ela for modificada
            btnSalvar.setText(getString(R.string.action_salvar));
        }
    }
    public void setLetras(int letras) {
        this.letras = letras;
        lblLetras.setText(String.valueOf(letras));
        // Exactly 500 characters gives 0 and keeps the normal colors; 501 gives -1 and turns both
        // the counter and the text red.
        if (letras < 0) {
            lblLetras.setTextColor(ContextCompat.getColor(this, R.color.COR_POMEGRANATE));
            txtTexto.setTextColor(ContextCompat.getColor(this, R.color.COR_POMEGRANATE));
        } else {
            lblLetras.setTextColor(ContextCompat.getColor(this, R.color.DEFAULT_TEXTCOLOR));
            txtTexto.setTextColor(ContextCompat.getColor(this, R.color.COR_PRETO));
        }
    }

    // Alerts

    private void confirmaFecharActivity() {
        // Shown when leaving with unsaved changes. Saving closes the activity after a successful
        // background save; discarding closes at once; the neutral button only dismisses.
        new MaterialDialog.Builder(this)
                .title(getString(R.string.titulo_oops))
                .content(getString(R.string.msg_salvar_intencao_ao_sair))
                .positiveText(getString(R.string.action_salvar))
                .positiveColorRes(R.color.COR_NEPHRITIS)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    // If offline or over the limit, salvar only shows a dialog, so the activity
                    // stays open with the edits.
                    salvar(true);
                })
                .negativeText(R.string.action_sair_e_descartar)
                .negativeColorRes(R.color.COR_POMEGRANATE)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                    fechar();
                })
                .neutralText(R.string.action_ficar_aqui)
                .neutralColorRes(R.color.COR_PRETO)
                .onNeutral(((dialog, which) -> {
                    dialog.dismiss();
                }))
                .show();
    }
    /**
     * The switch stays disabled while the dialog is up. Choosing "later" unchecks and re-enables
     * it, and confirming leaves it disabled until the save finishes.
     */
    private void confirmaMudarIntencaoAtendida() {
        swtAtendida.setEnabled(false);
        new MaterialDialog.Builder(this)
                .title(getString(R.string.titulo_intencao_atendida))
                .content(getString(R.string.msg_confirmar_intencao_atendida))
                .positiveText(getString(R.string.action_atendida))
                .positiveColorRes(R.color.COR_NEPHRITIS)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    marcarIntencaoComoAtendida();
                })
                .negativeText(R.string.action_depois)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();;
                    // Unchecking fires the change listener with false, which does nothing, so no
                    // second dialog opens.
                    swtAtendida.setChecked(false);
                    swtAtendida.setEnabled(true);
                })
                .show();
    }
    /**
     * Reached only from btnExcluirIntencao, which preencheInterfaceComIntencao shows only for a
     * loaded entry that is not answered.
     */
    private void confirmaExcluirIntencao() {
        new MaterialDialog.Builder(this)
                .title(getString(R.string.titulo_excluir))
                .content(getString(R.string.msg_confirmar_excluir_intencao))
                .positiveText(getString(R.string.titulo_excluir))
                .positiveColorRes(R.color.COR_POMEGRANATE)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();;
                    excluir();
                })
                .negativeText(R.string.action_nao)
                .negativeColorRes(R.color.COR_ASBESTOS)
                .onNegative((dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }
    
    // Class methods
    private ParseObject obtemIntencaoComObjectId(String parseId) {
        // A null result here makes onCreate close the activity.
        return IntencaoFactory.intencaoComObjectId(parseId);
    }

    /**
     * Reads intencao, so onCreate must load it first. Every view must be found before
     * preencheInterfaceComIntencao runs near the end, since it touches all of them.
     */
    private void configuraInterface() {

        // Setup do campo de texto
        txtTexto = findViewById(R.id.txt_intencao);
        txtTexto.setTypeface(TypefaceHelper.get(this,"bariol_regular.ttf"));
        txtTexto.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // For a stored entry, typing back the original text makes modificado false and
                // disables Save again; for a new one any non-empty text counts as a change.
                if (intencao != null) {
                    String texto = intencao.getString("texto");
                    setModificado(!editable.toString().equals(texto));
                } else {
                    setModificado(!(editable.toString().equals("")));
                }
                // Recomputed on every edit, so a 480-character text gives 20.
                setLetras(kQUANTIDADE_MAXIMA_DE_LETRAS - editable.toString().length());
            }
        }) ;

        // Esvazia o clipboard
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Any clip present is replaced with an empty plain-text clip when the screen is set up; an
        // empty or missing clipboard is left alone.
        if (clipboard != null && clipboard.getPrimaryClip() != null
                && clipboard.getPrimaryClip().getItemCount() > 0) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
        }

        // Label com quantidade de letras
        lblLetras = findViewById(R.id.lbl_letras);
        lblLetras.setTypeface(TypefaceHelper.get(this, "bariol_bold.ttf"));

        // Um toque sobre o botão de fechar
        ImageButton btnFechar = findViewById(R.id.fechar_btn);
        // Follows the same rule as Back: it asks only when there are unsaved edits.
        btnFechar.setOnClickListener(view -> {
            if (modificado) confirmaFecharActivity();
            else fechar();
        });

        // Um toque sobre o botão de salvar
        btnSalvar = findViewById(R.id.salvar_btn);
        btnSalvar.setOnClickListener(view -> {
            // Only emptiness is checked here; the length limit and connectivity are checked inside
            // salvar.
            if (txtTexto.getText().length() > 0) {
                salvar(false);
            } else {
                new MaterialDialog.Builder(view.getContext())
                        .title(R.string.titulo_oops)
                        .content(R.string.msg_digite_intencao)
                        .positiveText(R.string.ok)
                        .onPositive((dialog, which) -> dialog.dismiss()).show();
            }
        });

        // All status views start hidden; preencheInterfaceComIntencao shows the ones that apply to
        // a loaded entry, so a new entry never shows them.
        lblAvisoAtendida = findViewById(R.id.lbl_aviso_atendida);
        lblAvisoAtendida.setVisibility(View.GONE);

        swtAtendida = findViewById(R.id.swt_atendida);
        swtAtendida.setTypeface(TypefaceHelper.get(this, "bariol_regular.ttf"));
        swtAtendida.setVisibility(View.GONE);

        lblAvisoGracaRecebida = findViewById(R.id.lbl_aviso_graca_recebida);
        lblAvisoGracaRecebida.setVisibility(View.GONE);

        lblEstado = findViewById(R.id.lbl_estado);
        lblEstado.setTypeface(TypefaceHelper.get(this, "bariol_bold.ttf"));
        lblEstado.setVisibility(View.GONE);

        btnExcluirIntencao = findViewById(R.id.btn_excluir);
        btnExcluirIntencao.setVisibility(View.GONE);
        btnExcluirIntencao.setOnClickListener(view -> confirmaExcluirIntencao());

        TextView titulo = findViewById(R.id.titulo);
        titulo.setTypeface(TypefaceHelper.get(this, "bariol_bold.ttf"));
        if (intencao != null) {
            preencheInterfaceComIntencao(intencao);
            titulo.setText(getString(R.string.titulo_intencao));
        } else {
            titulo.setText(getString(R.string.titulo_intencao_nova));
        }
        // For a loaded entry the watcher already set the counter through setText; this line also
        // covers the empty new entry, giving 500.
        setLetras(kQUANTIDADE_MAXIMA_DE_LETRAS - txtTexto.getText().length());
    }

    /**
     * Runs on load and again after a successful save or mark, so the status label, switch and
     * buttons follow the object's current fields.
     */
    private void preencheInterfaceComIntencao(ParseObject intencao) {

        txtTexto.setText(intencao.getString("texto"));
        // The enabled state set here is set again by the atendida branch below, which calls
        // setEnabled in both cases.
        if (intencao.getBoolean("excluido")) {
            txtTexto.setEnabled(false);
            txtTexto.setTextColor(ContextCompat.getColor(this, R.color.DEFAULT_TEXTCOLOR));
        } else {
            txtTexto.setEnabled(true);
            txtTexto.setTextColor(ContextCompat.getColor(this, R.color.COR_PRETO));
        }

        mostraEstadoDaIntencao();

        // A non-empty intercessores list shows the notice; a null or empty list leaves it hidden.
        List intercessores = intencao.getList("intercessores");
        if (intercessores != null && intercessores.size() > 0)
            lblAvisoGracaRecebida.setVisibility(View.VISIBLE);

        // While the switch is disabled, for example during the confirmation, its checked state is
        // not overwritten.
        if (swtAtendida.isEnabled()) swtAtendida.setChecked(intencao.getBoolean("atendida"));

        // Not answered: the notice, switch and delete button are shown and the text is editable.
        // Answered: they are all hidden and the text is read-only.
        if (!intencao.getBoolean("atendida")) {
            lblAvisoGracaRecebida.setVisibility(intercessores != null && intercessores.size() > 0 ? View.VISIBLE : View.GONE);
            lblAvisoAtendida.setVisibility(View.VISIBLE);
            swtAtendida.setVisibility(View.VISIBLE);

            // Listener para a mudança de estado do swtAtendida
            swtAtendida.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    confirmaMudarIntencaoAtendida();
                }
            });

            btnExcluirIntencao.setVisibility(View.VISIBLE);

            txtTexto.setEnabled(true);
        } else {
            lblAvisoGracaRecebida.setVisibility(View.GONE);
            lblAvisoAtendida.setVisibility(View.GONE);
            swtAtendida.setVisibility(View.GONE);

            btnExcluirIntencao.setVisibility(View.GONE);

            txtTexto.setEnabled(false);
       }
    }
    private void salvar(boolean fechar) {
        // The observer's current value can be null before any update; Boolean.TRUE.equals treats
        // that as offline.
        Boolean conectado = PocketTercoApplication.getConnectivityObserver().isConnected().getValue();
        if (!Boolean.TRUE.equals(conectado)) {
            // Sem conexão com a Internet
            new MaterialDialog.Builder(IntencaoActivity.this)
                    .title(R.string.titulo_oops)
                    .content(R.string.msg_sem_conexao)
                    .positiveText(R.string.ok)
                    .onPositive((dialog, which) -> dialog.dismiss()).show();
        } else if (letras < 0) {
            // Há letras demais na intenção
            new MaterialDialog.Builder(IntencaoActivity.this)
                    .title(R.string.titulo_oops)
                    .content(R.string.msg_texto_longo)
                    .positiveText(R.string.ok)
                    .onPositive((dialog, which) -> dialog.dismiss()).show();
        } else {
            // OK: salva a intenção
            escondeTeclado();
            // Created before the save, so after a failed first save intencao is no longer null and
            // a retry saves the same object.
            if (intencao == null)
                intencao = IntencaoFactory.novaIntencaoComUsuario(ParseUser.getCurrentUser());

            // The capitalized text is written back into the field before it is stored. setText
            // fires the watcher, which still compares against the old stored texto.
            txtTexto.setText(Utils.capitalizeFirstSentence(txtTexto.getText().toString()));
            intencao.put("texto", txtTexto.getText().toString());
            Utils.mostraHUD(IntencaoActivity.this, getString(R.string.msg_salvando_intencao));
            // Runs after the save finishes. Without a failure the object is also pinned to the
            // local datastore. When fechar is set the activity closes only if the save succeeded;
            // a failure shows its error and leaves the text to be saved again.
            intencao.saveInBackground(e -> {
                Utils.escondeHUD();
                if (e == null) {
                    intencao.pinInBackground();
                    if (!fechar) {
                        runOnUiThread(() -> preencheInterfaceComIntencao(intencao));
                    }
                } else {
                    runOnUiThread(() -> {
                        setModificado(true);
                        new MaterialDialog.Builder(IntencaoActivity.this)
                                .title(R.string.titulo_oops)
                                .content(ParseFactory.getErrorMessage(e.getCode()))
                                .positiveText(R.string.ok)
                                .onPositive((dialog, which) -> dialog.dismiss())
                                .show();
                    });
                }
                if (fechar && e == null) {
                    fechar();
                }
            });
            // Runs as soon as the background save starts, before its callback; a failure sets
            // modificado back to true on the UI thread.
            setModificado(false);
        }
    }
    /**
     * Closes the soft keyboard that belongs to the text field's window before the progress HUD is
     * shown.
     */
    private void escondeTeclado() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtTexto.getWindowToken(), 0);
    }
    private void excluir() {
        Boolean conectado = PocketTercoApplication.getConnectivityObserver().isConnected().getValue();
        if (!Boolean.TRUE.equals(conectado)) {
            new MaterialDialog.Builder(IntencaoActivity.this)
                    .title(R.string.titulo_oops)
                    .content(R.string.msg_sem_conexao)
                    .positiveText(R.string.ok)
                    .onPositive((dialog, which) -> dialog.dismiss())
                    .show();
        } else {
            // Only the flag is written; the text is not touched, and any unsaved edits are dropped
            // when the activity closes.
            intencao.put("excluido", true);
            Utils.mostraHUD(IntencaoActivity.this,
                    getString(R.string.msg_excluindo_intencao));
            intencao.saveInBackground(e -> {
                Utils.escondeHUD();
                if (e == null) {
                    intencao.pinInBackground();
                    runOnUiThread(() -> {
                        // Clears modificado before closing.
                        setModificado(false);
                        fechar();
                    });
                } else {
                    // The flag was not saved: a later save of the text must not delete it.
                    intencao.revert("excluido");
                    runOnUiThread(() -> new MaterialDialog.Builder(IntencaoActivity.this)
                            .title(R.string.titulo_oops)
                            .content(R.string.msg_falha_excluir_intencao)
                            .positiveText(R.string.ok)
                            .onPositive((dialog, which) -> dialog.dismiss())
                            .show());
                }
            });
        }
    }
    private void marcarIntencaoComoAtendida() {
        Boolean conectado = PocketTercoApplication.getConnectivityObserver().isConnected().getValue();
        if (!Boolean.TRUE.equals(conectado)) {
            new MaterialDialog.Builder(IntencaoActivity.this)
                    .title(R.string.titulo_oops)
                    .content(R.string.msg_sem_conexao)
                    .positiveText(R.string.ok)
                    .onPositive((dialog, which) -> {
                        dialog.dismiss();
                        swtAtendida.setChecked(false);
                        swtAtendida.setEnabled(true);
                    }).show();
        } else {
            // Both fields are written together, and the failure branch reverts both, so the object
            // never keeps only one of them.
            intencao.put("atendida", true);
            intencao.put("estado", "oração concluída");
            Utils.mostraHUD(IntencaoActivity.this,
                    getString(R.string.msg_marcando_intencao_atendida));
            intencao.saveInBackground(e -> {
                Utils.escondeHUD();
                if (e == null) {
                    intencao.pinInBackground();

                    // Push goes out only after a successful save and only when the saved object
                    // lists intercessores; a null or empty list sends nothing.
                    List<ParseUser> intercessores = intencao.getList("intercessores");
                    if (intercessores != null && intercessores.size() > 0) {
                        IntencaoFactory.enviaPushParaUsuarios(
                                intercessores,
                                getString(R.string.msg_push_intencao_atendida),
                                true,
                                true);
                    }
                    // The refreshed screen hides the switch and delete button and makes the text
                    // read-only, because atendida is now true.
                    runOnUiThread(() -> preencheInterfaceComIntencao(intencao));
                } else {
                    // Not saved: a later save of the text must not mark it answered.
                    intencao.revert("atendida");
                    intencao.revert("estado");
                    runOnUiThread(() -> new MaterialDialog.Builder(IntencaoActivity.this)
                            .title(R.string.titulo_oops)
                            .content(R.string.msg_falha_intencao_antendida)
                            .positiveText(R.string.ok)
                            .onPositive((dialog, which) -> {
                                dialog.dismiss();
                                swtAtendida.setChecked(false);
                                swtAtendida.setEnabled(true);
                            }).show());
                }
            });
        }
    }
    /**
     * Precedence is excluido, then atendida, then the estado string. For example, an estado of "em
     * oração" gives a blue background. Text color is reset to the light color first and changed
     * only for "oração concluída"; an estado matching no case keeps whatever background it had.
     */
    private void mostraEstadoDaIntencao() {
        if (intencao != null) {
            lblEstado.setTextColor(ContextCompat.getColor(this, R.color.DEFAULT_LIGHTTEXTCOLOR));
            if (intencao.getBoolean("excluido")) {
                lblEstado.setText(getString(R.string.msg_intencao_excluida));
                lblEstado.setBackgroundColor(ContextCompat.getColor(this, R.color.COR_POMEGRANATE));
            } else if (intencao.getBoolean("atendida")) {
                lblEstado.setText(getString(R.string.msg_graca_recebida));
                lblEstado.setBackgroundColor(ContextCompat.getColor(this, R.color.COR_NEPHRITIS));
            } else {
                String estado = intencao.getString("estado");
                lblEstado.setText(Utils.capitalizeString(estado));
                switch (estado) {
                    case "em oração":
                        lblEstado.setBackgroundColor(ContextCompat.getColor(this, R.color.COR_BELIZE));
                        break;
                    case "aguardando oração":
                        lblEstado.setBackgroundColor(ContextCompat.getColor(this, R.color.COR_ASBESTOS));
                        break;
                    case "oração concluída":
                        lblEstado.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                        lblEstado.setBackgroundColor(ContextCompat.getColor(this, R.color.COR_SUN_FLOWER));
                }
            }
            lblEstado.setVisibility(View.VISIBLE);
        } else {
            lblEstado.setVisibility(View.GONE);
        }
    }
    /**
     * Every close reports RESULT_OK, including a discard, a delete and a failed load.
     */
    private void fechar() {
        setResult(RESULT_OK);
        finish();
    }


}
