/*
 * Collects a song request through a form: the send button checks name, e-mail, song and message in
 * that order, then a background thread posts every field with OkHttp. Most text passes through
 * stripAccents first, and the app's client and radio ids plus the Android version and device model
 * are added. The thread reports back through a Handler created on the main thread: what 1 shows a
 * confirmation dialog whose OK button closes the screen, and anything else hides the spinner and
 * shows an error toast.
 */
package odia.music.app;

import android.SideMenuActivity;
import android.AdBanner;
import android.PlayerController;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.text.Normalizer;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The anonymous Handler subclass below holds a reference to this activity; the annotation silences
 * the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class PedidoActivity extends SideMenuActivity {

    private ProgressBar progressBar;
    private AdBanner adBanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido);
        // playerController is assigned before setUpSideMenu, the same order MainActivity keeps.
        playerController = new PlayerController(this);
        adBanner = new AdBanner(findViewById(R.id.adView));
        setUpSideMenu();
        setupForm();
    }

    private void setupForm() {
        final EditText nome = findViewById(R.id.edtNome);
        final EditText email = findViewById(R.id.edtEmail);
        final EditText texto = findViewById(R.id.edtTexto);
        final EditText musica = findViewById(R.id.edtMusica);
        final EditText cidade = findViewById(R.id.edtCidade);
        final EditText estado = findViewById(R.id.edtEstado);
        final EditText pais = findViewById(R.id.edtPais);
        progressBar = findViewById(R.id.ProgressBar);
        // Built on the main thread with the no-argument constructor, so handleMessage runs on that
        // thread's looper and may touch views.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The spinner stays visible on success, since the dialog's OK closes the whole
                // screen.
                if (msg.what == 1) {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            PedidoActivity.this).create();
                    alertDialog.setTitle(getString(R.string.confirma));
                    alertDialog.setMessage(getString(R.string.msg_envia));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                }
                            });
                    // A screen left before the reply shows no dialog.
                    if (!isFinishing()) alertDialog.show();
                } else {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.enviar_erro),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        Button btn = findViewById(R.id.bt_enviar);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The && chain stops at the first failing field, so only that field gets the error
                // and focus; cidade, estado and pais are not checked and may be sent empty.
                if (validateNotEmpty(nome, getString(R.string.preencher))
                        && validateEmail(email, getString(R.string.preencher))
                        && validateNotEmpty(musica, getString(R.string.preencher))
                        && validateNotEmpty(texto, getString(R.string.preencher))) {
                    // The spinner shows while the request is in flight; only the error path hides
                    // it.
                    progressBar.setVisibility(View.VISIBLE);
                    // The request runs off the main thread because OkHttp's execute() blocks until
                    // a reply or a failure.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Message msg = new Message();
                            OkHttpClient client = new OkHttpClient();
                            // Every field except e-mail goes through stripAccents, and message
                            // newlines become "<br/>" before that. Example: "Olá" then a newline
                            // then "mundo" becomes "Olá<br/>mundo", then "Ola<br/>mundo".
                            FormBody formBody = new FormBody.Builder()
                                    .add("nome",
                                            stripAccents(nome.getText()
                                                    .toString()))
                                    .add("email", email.getText().toString())
                                    .add("estado",
                                            stripAccents(estado.getText()
                                                    .toString()))
                                    .add("cidade",
                                            stripAccents(cidade.getText()
                                                    .toString()))
                                    .add("pais",
                                            stripAccents(pais.getText()
                                                    .toString()))
                                    .add("musica",
                                            stripAccents(musica.getText()
                                                    .toString()))
                                    .add("mensagem",
                                            stripAccents(texto.getText()
                                                    .toString().replace("\n", "<br/>")))
                                    .add("cliente", getString(R.string.idApp))
                                    .add("radio",getString(R.string.radApp))
                                    .add("sistema",
                                            "Android " + android.os.Build.VERSION.RELEASE)
                                    .add("dispositivo",
                                            android.os.Build.MANUFACTURER
                                                    + " - " + android.os.Build.MODEL)
                                    .build();
                            Request request = new Request.Builder()
                                    .url("https://www.form-host.example/contato_radio_salvar.php")
                                    .post(formBody).build();
                            try {
                                // execute() throws on a network failure but returns normally for
                                // any HTTP status, so any reply that arrives counts as success;
                                // the response is closed at once because its body is not read.
                                client.newCall(request).execute().close();
                                msg.what = 1;
                                handler.sendMessage(msg);
                            } catch (Exception e) {
                                // what 0 is handled as an error by handleMessage.
                                msg.what = 0;
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Returns false without marking anything when the view is not an EditText. TextUtils.isEmpty
     * fails only null or zero-length text, so a field holding only spaces passes.
     */
    private boolean validateNotEmpty(View eV, String mensagem) {
        if (eV instanceof EditText) {
            EditText editText = (EditText) eV;
            if (!TextUtils.isEmpty(editText.getText())) {
                return true;
            }
            editText.setError(mensagem);
            editText.setFocusable(true);
            editText.requestFocus();
        }
        return false;
    }

    @SuppressLint("NewApi")
    private boolean validateEmail(View eV, String mensagem) {
        EditText editText = (EditText) eV;
        if (Patterns.EMAIL_ADDRESS.matcher(editText.getText()).matches()) {
            return true;
        } else {
            editText.setError(mensagem);
            editText.setFocusable(true);
            editText.requestFocus();
            return false;
        }
    }

    @SuppressLint("NewApi")
    private String stripAccents(String s) {
        try {
            // If normalizing throws, the input is returned unchanged and nothing is stripped.
            s = Normalizer.normalize(s, Normalizer.Form.NFD);
        } catch (Exception ignored) {
            return s;
        }
        try {
            s = s.replaceAll("[^\\p{ASCII}]", "");
        } catch (Exception ignored) {
        }
        return s;
    }

    @Override
    public void onDestroy() {
        adBanner.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // An open side menu is closed first and consumes the back press.
        if (!closeSideMenu()) {
            super.onBackPressed();
        }
    }

}
