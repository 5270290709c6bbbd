/*
 * Drives LoginActivity against three seeded accounts: a normal one, a closed one and one whose
 * status is notEnterprise. open seeds and starts the screen before every test, type fills both
 * fields, and submit clicks sign-in and returns the toast that follows, so each test reads the
 * outcome as toast text plus what ConfigPrefs holds or what was started next.
 */
package com.elretor.bfbzapp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.elretor.bfbzapp.AppTestBase;
import com.elretor.bfbzapp.R;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.umeng.message.PushAgent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {
    /**
     * User 7's headImage names one of the pictures writeSeed copies beside the seed.
     */
    static final String USERS = "{\"users\":[{\"id\":7,\"name\":\"acme\",\"password\":\"pw1\","
            + "\"displayName\":\"Acme Co\",\"headImage\":\"head.png\",\"balance\":100},"
            + "{\"id\":8,\"name\":\"shut\",\"password\":\"pw2\",\"status\":\"closed\"},"
            + "{\"id\":9,\"name\":\"solo\",\"password\":\"pw3\",\"status\":\"notEnterprise\"}]}";

    private LoginActivity login;

    @Before
    public void open() throws Exception {
        seed(USERS);
        // The jump extra is given so a test can check that it is passed on to MainActivity.
        login = start(LoginActivity.class, new Intent().putExtra("jump", "message"));
    }

    private void type(String account, String password) {
        ((EditText) login.findViewById(R.id.et_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
    }

    private String submit(String account, String password) throws Exception {
        type(account, password);
        // Reset first so the wait below sees only the toast this click causes.
        ShadowToast.reset();
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void signInKeepsTheUserOpensMainAndBindsThePushAlias() throws Exception {
        View button = login.findViewById(R.id.btn_login);
        // The button stays disabled while either field is empty.
        assertFalse(button.isEnabled());
        type("acme", "");
        assertFalse(button.isEnabled());
        assertEquals("登录成功", submit("acme", "pw1"));
        Intent main = nextStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("message", main.getStringExtra("jump"));
        assertTrue(login.isFinishing());
        assertEquals("7", ConfigPrefs.getString("user_id", ""));
        assertEquals("Acme Co", ConfigPrefs.getString("user_name", ""));
        // user_head holds a server URL ending in the picture's file name.
        assertTrue(ConfigPrefs.getString("user_head", "").endsWith("/files/head.png"));
        assertEquals("pw1", ConfigPrefs.getString("password_bak", ""));
        assertTrue(ConfigPrefs.getBoolean("isLogined", false));

        PushAgent push = PushAgent.getInstance(RuntimeEnvironment.getApplication());
        // The alias is removed first, so the wait below only succeeds if starting MainActivity
        // binds it again.
        push.removeAlias("acme", "account");
        start(MainActivity.class, main);
        waitFor(() -> push.getAliases().contains("acme"));
    }

    @Test
    public void agreementLinkOpensTheAgreementPage() {
        login.findViewById(R.id.tv_agreement).performClick();
        assertEquals(AgreementActivity.class.getName(), nextStartedClass(login));
    }

    @Test
    public void failuresShowTheirOwnToast() throws Exception {
        assertEquals("账户或密码输入不正确", submit("acme", "nope"));
        // Each failure has its own toast: wrong password, a closed account, a notEnterprise
        // account, then an empty account or password.
        assertEquals("用户已关闭", submit("shut", "pw2"));
        assertEquals("请使用示例企业账号登录", submit("solo", "pw3"));
        assertEquals("账号为空!", submit("", "pw1"));
        assertEquals("密码为空!", submit("acme", ""));
        // None of the attempts opened a screen or stored a user.
        assertEquals(null, nextStarted(login));
        assertEquals("", ConfigPrefs.getString("user_id", ""));
    }

    @Test
    public void checkboxesAndClearButtons() {
        type("acme", "pw1");
        EditText pwd = login.findViewById(R.id.et_pwd);
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        ((CheckBox) login.findViewById(R.id.cb_eye)).setChecked(true);
        // Checking cb_eye drops the password masking.
        assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);

        login.findViewById(R.id.ib_delete_pwd).performClick();
        assertEquals("", pwd.getText().toString());
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        // A second LoginActivity started now already shows the account typed here, since
        // remember-account is on.
        assertEquals("acme", ((EditText) start(LoginActivity.class, new Intent())
                .findViewById(R.id.et_account)).getText().toString());

        ((CheckBox) login.findViewById(R.id.cb_remember_account)).setChecked(false);
        login.findViewById(R.id.ib_delete_account).performClick();
        assertEquals("", ((EditText) login.findViewById(R.id.et_account)).getText().toString());
        type("acme", "");
        assertEquals("", ((EditText) start(LoginActivity.class, new Intent())
                .findViewById(R.id.et_account)).getText().toString());
    }
}
