/*
 * Signs a user in to Parse with email and password, and closes the screen with RESULT_OK after a
 * successful login or after a signup that returned RESULT_OK. loginUser checks the two fields,
 * shows the progress bar and disables the button, then starts the background login; its callback
 * onLoginDone restores the controls and either finishes through concluiLogin or shows an error
 * toast. concluiLogin is the one exit for both paths, so the purchase merge and the result the
 * caller reads happen the same way for each.
 */
package com.tortenor.pocketterco.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.util.iap.PurchaseSyncManager;
import com.parse.ParseException;
import com.parse.ParseUser;

public class LoginActivity extends AppCompatActivity {
    private EditText etEmail, etPassword;
    private Button btnLogin;
    private ProgressBar progressBar;

    /**
     * Registered in onCreate because an activity-result launcher has to be registered before the
     * activity reaches STARTED.
     */
    private ActivityResultLauncher<Intent> signupActivityResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);
        btnLogin = (Button) findViewById(R.id.btn_login);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        TextView tvSignup = (TextView) findViewById(R.id.tv_signup);
        TextView tvForgotPassword = (TextView) findViewById(R.id.tv_forgot_password);

        // A signup leaves the new user logged in, so it ends this screen as a login does.
        signupActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled or failed signup returns another code and leaves this screen
                    // open for a normal login.
                    if (result.getResultCode() == RESULT_OK) {
                        concluiLogin();
                    }
                });

        btnLogin.setOnClickListener(view -> loginUser());
        tvSignup.setOnClickListener(view -> signupActivityResultLauncher.launch(new Intent(this, SignupActivity.class)));
        tvForgotPassword.setOnClickListener(view -> startActivity(new Intent(this, PasswordResetActivity.class)));
    }

    /**
     * Both fields are trimmed, as in SignupActivity. The username is the email.
     */
    private void loginUser() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        // Both fields are checked before returning, so an empty email and an empty password each
        // show their error at the same time.
        boolean campoVazio = false;
        if (TextUtils.isEmpty(email)) {
            etEmail.setError(getString(R.string.error_field_required));
            campoVazio = true;
        }
        if (TextUtils.isEmpty(password)) {
            etPassword.setError(getString(R.string.error_field_required));
            campoVazio = true;
        }
        if (campoVazio) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        // Stays disabled until onLoginDone, so repeated taps cannot start another login.
        btnLogin.setEnabled(false);

        ParseUser.logInInBackground(email, password, (user, e) -> onLoginDone(user, e));
    }

    /**
     * Runs as the Parse login callback and always re-enables the button before the result is
     * examined.
     */
    void onLoginDone(ParseUser user, ParseException e) {
        progressBar.setVisibility(View.GONE);
        btnLogin.setEnabled(true);

        // Needs both a user and no exception; any other combination, such as a null user with a
        // null exception, is reported as an invalid email or password.
        if (user != null && e == null) {
            concluiLogin();
        } else {
            Toast.makeText(this, getString(R.string.error_invalid_email_password), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The purchases kept on this installation go to the user that just logged in.
     */
    private void concluiLogin() {
        PurchaseSyncManager.mesclarComprasDoDispositivoParaUsuario(null);
        // MainActivity reacts to RESULT_OK by reloading its tabs for the new user.
        setResult(RESULT_OK);
        finish();
    }
}
