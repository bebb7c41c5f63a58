// Stand-in sign-in screen for FirebaseUI Auth (not a FirebaseUI class): signs in a local account, RESULT_OK; back gives RESULT_CANCELED.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

public class AuthStandInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Entrar com uma conta local");
        final EditText name = new EditText(this);
        name.setId(android.R.id.text1);
        name.setHint("Nome");
        name.setText("Leitor");
        final EditText email = new EditText(this);
        email.setId(android.R.id.text2);
        email.setHint("E-mail");
        email.setText("leitor@localhost");
        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText("Entrar");
        layout.addView(title);
        layout.addView(name);
        layout.addView(email);
        layout.addView(signIn);
        setContentView(layout);
        signIn.setOnClickListener(v -> signIn(name.getText().toString().trim(), email.getText().toString().trim()));
    }

    private void signIn(String name, String email) {
        ArrayList<String> providers = getIntent().getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS);
        String provider = providers == null || providers.isEmpty() || providers.contains("password") ? "password" : providers.get(0);
        String key = TextUtils.isEmpty(email) ? name : email;
        // A name-based UUID of the email, or else the name, cut to 28 hex digits, so a key always
        // yields the same uid, which Firebase Auth would assign itself.
        String uid = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 28);
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser(uid, provider,
                TextUtils.isEmpty(name) ? null : name, TextUtils.isEmpty(email) ? null : email));
        Intent data = new Intent();
        data.putExtra(IdpResponse.EXTRA_PROVIDER, provider);
        data.putExtra(IdpResponse.EXTRA_EMAIL, email);
        // Never new here, while FirebaseUI flags a first sign-in as new.
        data.putExtra(IdpResponse.EXTRA_NEW_USER, false);
        setResult(RESULT_OK, data);
        finish();
    }
}
