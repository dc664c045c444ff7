/*
 * Takes an email address and asks Parse to send a password-reset message to it. The button is
 * disabled while the request runs, and a success message is shown before the screen closes.
 */
package com.tortenor.pocketterco.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.model.ParseFactory;
import com.parse.ParseUser;

public class PasswordResetActivity extends AppCompatActivity {

    private EditText etEmail;
    private Button btnSendReset;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);

        etEmail = (EditText) findViewById(R.id.et_email);
        btnSendReset = (Button) findViewById(R.id.btn_send_reset);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        btnSendReset.setOnClickListener(v -> resetPassword());
    }

    private void resetPassword() {
        String email = etEmail.getText().toString().trim();

        // The text is trimmed first, so an address of only spaces counts as empty. Nothing else
        // about the address's format is checked here.
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(PasswordResetActivity.this, getString(R.string.error_field_required), Toast.LENGTH_SHORT).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        // Disabling the button blocks a second request while one is in flight. The callback
        // re-enables it whether the request succeeds or fails.
        btnSendReset.setEnabled(false);

        // Só uma solicitação aceita exibe a mensagem de sucesso e fecha a tela; um erro é exibido e a tela fica
        ParseUser.requestPasswordResetInBackground(email, e -> {
            progressBar.setVisibility(View.GONE);
            btnSendReset.setEnabled(true);

            if (e != null) {
                // The Parse error code is turned into user-facing text by ParseFactory.
                Toast.makeText(PasswordResetActivity.this, ParseFactory.getErrorMessage(e.getCode()), Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(PasswordResetActivity.this, getString(R.string.success_password_reset), Toast.LENGTH_LONG).show();
            // Fecha a tela após alguns segundos
            new android.os.Handler().postDelayed(() -> finish(), 3000);
        });
    }
}
