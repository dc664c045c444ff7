/*
 * Registers a new Parse user from a form with a name, an email and a password entered twice.
 * signupUser checks the fields, locks the button, shows the progress bar and starts an
 * asynchronous sign-up. onSignupDone then restores the controls and either closes the screen with
 * RESULT_OK or shows an error message.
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
import com.parse.ParseException;
import com.parse.ParseUser;

public class SignupActivity extends AppCompatActivity {
    private EditText etUsername, etEmail, etPassword, etConfirmPassword;
    private Button btnSignup;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        etUsername = (EditText) findViewById(R.id.et_username);
        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);
        etConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
        btnSignup = (Button) findViewById(R.id.btn_signup);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        btnSignup.setOnClickListener(view -> signupUser());
    }

    /**
     * Fields are trimmed before checking, so "abc " and "abc" count as matching passwords. The
     * confirmation field is not checked on its own, but it must equal a non-empty password.
     */
    private void signupUser() {
        String username = etUsername.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String confirmPassword = etConfirmPassword.getText().toString().trim();

        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, getString(R.string.error_field_required), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!password.equals(confirmPassword)) {
            Toast.makeText(this, getString(R.string.error_passwords_dont_match), Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled until onSignupDone, so a second tap cannot send a duplicate
        // sign-up.
        progressBar.setVisibility(View.VISIBLE);
        btnSignup.setEnabled(false);

        ParseUser user = new ParseUser();
        // The email doubles as the Parse username. This is why a taken username also means the
        // email is already registered.
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);

        // The same display name is stored under three separate keys.
        user.put("name", username);
        user.put("nome", username);
        user.put("additional", username);

        user.signUpInBackground(e -> onSignupDone(e));
    }

    /**
     * Re-enables the form on every outcome so the user can retry after an error.
     */
    void onSignupDone(ParseException e) {
        progressBar.setVisibility(View.GONE);
        btnSignup.setEnabled(true);

        if (e == null) {
            Toast.makeText(this, getString(R.string.success_signup), Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } else if (e.getCode() == ParseException.USERNAME_TAKEN || e.getCode() == ParseException.EMAIL_TAKEN) {
            Toast.makeText(this, getString(R.string.error_email_exists), Toast.LENGTH_LONG).show();
        } else {
            // Other failures are turned into text by ParseFactory from the error code.
            Toast.makeText(this, ParseFactory.getErrorMessage(e.getCode()), Toast.LENGTH_LONG).show();
        }
    }
}
