// Stand-in for the sign-in service's sign-in screen (the sign-in SDK is not served): a user name and
// password form. Signing in goes through AdobeAuthIdentityManagementService on a background thread;
// on success the screen finishes with RESULT_OK, on failure it shows the message and stays. Back
// finishes it with RESULT_CANCELED. Its views carry the tags "username", "password", "sign_in" and
// "error".
package com.adobe.creativesdk.foundation.internal.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;

public class AdobeAuthSignInActivity extends Activity {

    private EditText _userName;
    private EditText _password;
    private Button _signIn;
    private TextView _error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        _userName = new EditText(this);
        _userName.setTag("username");
        _userName.setHint("Email");
        _userName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(_userName);

        _password = new EditText(this);
        _password.setTag("password");
        _password.setHint("Password");
        _password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(_password);

        _signIn = new Button(this);
        _signIn.setTag("sign_in");
        _signIn.setText("Sign In");
        _signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
        layout.addView(_signIn);

        _error = new TextView(this);
        _error.setTag("error");
        layout.addView(_error);

        setContentView(layout);
        setResult(RESULT_CANCELED);
    }

    private void signIn() {
        final String userName = _userName.getText().toString();
        final String password = _password.getText().toString();
        _signIn.setEnabled(false);
        _error.setText(null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                AdobeAuthException failure = null;
                try {
                    AdobeAuthIdentityManagementService.getSharedInstance().signIn(userName, password);
                } catch (AdobeAuthException e) {
                    failure = e;
                }

                final AdobeAuthException error = failure;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            _error.setText(error.getMessage());
                            _signIn.setEnabled(true);
                        }
                    }
                });
            }
        }, "AdobeAuthSignIn").start();
    }
}
