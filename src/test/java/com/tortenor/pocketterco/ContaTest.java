/*
 * Runs the account screens against the stub Parse server. Each test opens MainActivity, follows
 * every activity the app starts through segue, and fills fields by setting their text. It then
 * waits on toasts or finishing screens with espera, and hands each closed screen's result back
 * with devolve in the order the screens were stacked. Accounts a test creates are removed in
 * finally blocks through the master-key REST call, so a failed assertion leaves no user behind.
 * The last test ends the session on the server before acting, so the profile's saves meet a
 * refusal.
 */
package com.tortenor.pocketterco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.tortenor.pocketterco.activity.LoginActivity;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.activity.PasswordResetActivity;
import com.tortenor.pocketterco.activity.PerfilActivity;
import com.tortenor.pocketterco.activity.SignupActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.UUID;

/** Log in from the menu, profile and log off, sign up, edit the name, delete the account; password reset. */
public class ContaTest extends AppTest {

    /**
     * One test for the whole cycle, because each step needs the login state the step before it
     * left.
     */
    @Test
    public void contaDoMenuAoPerfil() throws Exception {
        MainActivity main = abreApp().get();
        escolheNoMenu(main, R.id.action_perfil);
        LoginActivity login = segue(main);
        login.findViewById(R.id.btn_login).performClick();
        // With both fields empty the refusal appears at once as the email field's error, so it is
        // checked without waiting.
        assertEquals(main.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.et_email)).getError().toString());
        digita(login, R.id.et_email, "ana@ex.com");
        digita(login, R.id.et_password, "errada");
        login.findViewById(R.id.btn_login).performClick();
        // A wrong password is only refused after the server answers, so the test waits for the
        // toast instead of asserting right away.
        espera("senha errada", () -> main.getString(R.string.error_invalid_email_password).equals(ShadowToast.getTextOfLatestToast()));
        digita(login, R.id.et_password, "senha123");
        login.findViewById(R.id.btn_login).performClick();
        espera("Ana entra", login::isFinishing);
        assertEquals("ana@ex.com", ParseUser.getCurrentUser().getUsername());
        // Login finished itself, and its result must reach MainActivity before the profile menu is
        // used again.
        devolve(main, login);

        // Ana's profile, log off.
        escolheNoMenu(main, R.id.action_perfil);
        PerfilActivity perfil = segue(main);
        // The profile shows the account's stored name, not its username.
        assertEquals("Ana", ((TextView) perfil.findViewById(R.id.nome_text)).getText().toString());
        perfil.findViewById(R.id.logoff_action).performClick();
        confirma();
        devolve(main, perfil);
        // The current user is cleared only once the profile's result has been handled, so this
        // wait comes after devolve.
        espera("desconectada", () -> ParseUser.getCurrentUser() == null);

        // Sign up from the login screen, edit the name, delete the account.
        String email = "conta-" + UUID.randomUUID().toString().substring(0, 8) + "@ex.com";
        escolheNoMenu(main, R.id.action_perfil);
        login = segue(main);
        login.findViewById(R.id.tv_signup).performClick();
        SignupActivity cadastro = segue(login);
        digita(cadastro, R.id.et_username, "Maria");
        digita(cadastro, R.id.et_email, "maria.ex.com");
        digita(cadastro, R.id.et_password, "senha456");
        digita(cadastro, R.id.et_confirm_password, "senha456");
        // An address without "@" is refused for what it is, not as one already taken.
        cadastro.findViewById(R.id.btn_signup).performClick();
        // The wait ends when the sign-up button is enabled again, which marks the end of the
        // refused request.
        espera("cadastro recusado", cadastro.findViewById(R.id.btn_signup)::isEnabled);
        assertEquals("O endereço de email era inválido.", ShadowToast.getTextOfLatestToast());
        // A random address per run keeps the sign-up from colliding with accounts from earlier
        // runs.
        digita(cadastro, R.id.et_email, email);
        cadastro.findViewById(R.id.btn_signup).performClick();
        espera("cadastro", cadastro::isFinishing);
        assertEquals(main.getString(R.string.success_signup), ShadowToast.getTextOfLatestToast());
        // The sign-up screen was opened from login, so its result goes to login first, then
        // login's result goes to MainActivity.
        devolve(login, cadastro);
        devolve(main, login);
        // The id is taken at once so the finally block can still delete the account if a later
        // step fails.
        String id = ParseUser.getCurrentUser().getObjectId();
        try {
            assertEquals(email, ParseUser.getCurrentUser().getEmail());

            escolheNoMenu(main, R.id.action_perfil);
            perfil = segue(main);
            digita(perfil, R.id.nome_text, "Maria José");
            perfil.findViewById(R.id.fechar_btn).performClick();
            espera("nome salvo", perfil::isFinishing);
            // Closing the screen is what saves the edited name, and the master-key read checks the
            // server itself rather than the client's copy.
            assertEquals("Maria José", mestre("GET", "/users/" + id, null).getString("nome"));

            escolheNoMenu(main, R.id.action_perfil);
            perfil = segue(main);
            assertEquals("Maria José", ((TextView) perfil.findViewById(R.id.nome_text)).getText().toString());
            perfil.findViewById(R.id.excluir_action).performClick();
            confirma();
            espera("conta excluída", perfil::isFinishing);
            devolve(main, perfil);
            espera("desconectada", () -> ParseUser.getCurrentUser() == null);
            // Fetching the deleted id must fail with OBJECT_NOT_FOUND. If the fetch succeeded,
            // erro stays null and reading its code throws, which still fails the test.
            ParseException erro = null;
            try {
                ParseUser.getQuery().get(id);
            } catch (ParseException e) {
                erro = e;
            }
            assertEquals(ParseException.OBJECT_NOT_FOUND, erro.getCode());
        } finally {
            // A user still logged in means the in-app deletion did not happen, so the master key
            // removes the account.
            if (ParseUser.getCurrentUser() != null) mestre("DELETE", "/users/" + id, null);
        }
    }

    @Test
    public void pedeUmaNovaSenha() throws Exception {
        // cadastra leaves the new user logged in. Logging out here makes the app start with nobody
        // signed in, as a user who forgot the password would.
        ParseUser usuario = cadastra("senha");
        String email = usuario.getEmail();
        ParseUser.logOut();
        try {
            MainActivity main = abreApp().get();
            escolheNoMenu(main, R.id.action_perfil);
            Activity login = segue(main);
            login.findViewById(R.id.tv_forgot_password).performClick();
            PasswordResetActivity troca = segue(login);
            troca.findViewById(R.id.btn_send_reset).performClick();
            // An empty address on this screen is refused with a toast, not with a field error as
            // on the login screen.
            assertEquals(main.getString(R.string.error_field_required), ShadowToast.getTextOfLatestToast());
            digita(troca, R.id.et_email, email);
            troca.findViewById(R.id.btn_send_reset).performClick();
            espera("pedido enviado", () -> main.getString(R.string.success_password_reset).equals(ShadowToast.getTextOfLatestToast()));
            // The server of stubs/ keeps the mail it would send.
            FilenameFilter doUsuario = (pasta, nome) -> nome.endsWith("-" + email + ".json");
            // The folder may not exist yet, so list can return null, and that is checked before
            // the length.
            espera("e-mail guardado", () -> new File("stubs/server/mails").list(doUsuario) != null
                    && new File("stubs/server/mails").list(doUsuario).length > 0);
            File[] mails = new File("stubs/server/mails").listFiles(doUsuario);
            // Exactly one mail must match this address. It is deleted so a later run does not find
            // it.
            assertEquals(1, mails.length);
            assertEquals(email, new JSONObject(new String(Files.readAllBytes(mails[0].toPath()), "UTF-8")).getString("to"));
            assertTrue(mails[0].delete());
        } finally {
            mestre("DELETE", "/users/" + usuario.getObjectId(), null);
        }
    }

    @Test
    public void perfilComASessaoEncerrada() throws Exception {
        // The new user stays logged in, so the profile menu opens PerfilActivity directly rather
        // than the login screen.
        ParseUser usuario = cadastra("perfil");
        try {
            MainActivity main = abreApp().get();
            escolheNoMenu(main, R.id.action_perfil);
            PerfilActivity perfil = segue(main);
            // The password was reset from the e-mail: neither the name nor the deletion is saved,
            // and the screen says so.
            encerraSessao();
            String aviso = "O token de sessão do dispositivo não é mais válido.";
            digita(perfil, R.id.nome_text, "Marta");
            perfil.findViewById(R.id.fechar_btn).performClick();
            // Either condition ends the wait, so a save that is wrongly accepted shows up in the
            // assertFalse below instead of as a timeout.
            espera("nome recusado", () -> perfil.isFinishing() || aviso.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(perfil.isFinishing());

            // The count taken before deleting lets the wait see a new toast even when its text
            // equals the warning already shown.
            int avisos = ShadowToast.shownToastCount();
            perfil.findViewById(R.id.excluir_action).performClick();
            confirma();
            espera("exclusão recusada", () -> perfil.isFinishing() || ShadowToast.shownToastCount() > avisos);
            assertFalse(perfil.isFinishing());
            assertEquals(aviso, ShadowToast.getTextOfLatestToast());
            // The account is still on the server under its address, so the refused deletion
            // changed nothing.
            assertEquals(usuario.getEmail(), mestre("GET", "/users/" + usuario.getObjectId(), null).getString("username"));
        } finally {
            mestre("DELETE", "/users/" + usuario.getObjectId(), null);
        }
    }

    /**
     * Sets the field's text directly, with no key events.
     */
    private static void digita(Activity tela, int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
    }
}
