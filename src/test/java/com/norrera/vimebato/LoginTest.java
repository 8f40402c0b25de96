/*
 * Runs LoginActivity against the live backend: e-mail login, Facebook login, registering an
 * address and resetting a password. Each test starts from prefs with userId "null". After a login
 * the stored userId is compared with the id that login.php answers for the same credentials. The
 * helpers act out the user's steps: loginScreen builds a fresh screen, logIn types, taps and waits
 * for the Login button to be enabled, sendEmail opens the register or reset screen and waits for
 * its answer line, and nextActivity builds whatever the current screen started last so a flow can
 * go on across screens. The Facebook identity comes from system properties that the @After method
 * clears.
 */
package com.norrera.vimebato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norrera.vimebato.data.PREFS;
import com.norrera.vimebato.service.MyFirebaseIDService;
import com.norrera.vimebato.utility.ProvidePermissionMarshmallow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** Log in by e-mail and Facebook, register an e-mail, reset a password; all from LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The two storage permissions. Whether they are granted before login decides if the permission
     * screen asks or passes straight on.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private PREFS prefs;

    @Before
    public void setUp() throws Exception {
        prefs = TestSupport.logIn("null"); // fresh prefs; LoginActivity itself starts at "null"
        // An installed app is signed; LoginActivity reads its signature.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Puts a signature on the app's package info, so the signature lookup in LoginActivity
        // finds one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
                new Signature[] {new Signature("0a0b0c")};
    }

    @After
    public void clearFacebookAccount() {
        // System properties outlive a test, so they are cleared to keep one test's Facebook
        // account out of the next.
        System.clearProperty("facebook.user.id");
        System.clearProperty("facebook.user.name");
    }

    @Test
    public void logInByEmailSendsTokenAndOpensHome() throws Exception {
        String email = TestSupport.newEmail();
        // Registers the address on the server. Its password is then read back with mailedPassword.
        TestSupport.post("submitemail.php", "email", email);
        // The host's part: Firebase has issued this device's token (MyFirebaseIDService keeps it).
        Robolectric.buildService(MyFirebaseIDService.class).create().get().onTokenRefresh();
        // Granted before login, so the permission screen has nothing to ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);

        LoginActivity login = logIn(email, TestSupport.mailedPassword(email));

        // The same credentials sent directly; the reply's "message" field carries the user id the
        // app should have stored.
        String id = TestSupport.post("login.php", "email", email, "password", TestSupport.mailedPassword(email)).getString("message");
        assertEquals(id, prefs.getStringParams("userId"));
        assertTrue(login.isFinishing());
        // The token upload is visible only through its log line, so the test waits for one whose
        // message reads "message: Token saved".
        TestSupport.waitUntil(() -> ShadowLog.getLogsForTag("SentTokenAsyntask ===>").stream()
                .anyMatch(l -> l.msg.equals("message: Token saved")));
        // Storage already granted: the permission screen goes straight on to HomeActivity.
        Activity permission = nextActivity(login);
        assertTrue(permission.isFinishing());
        assertTrue(nextActivity(permission) instanceof HomeActivity);
    }

    @Test
    public void logInWithFacebookAsksPermissionsThenOpensHome() throws Exception {
        // The first 15 hex characters of a random UUID with its hyphens removed, so each run
        // creates a new Facebook user.
        String fbId = UUID.randomUUID().toString().replace("-", "").substring(0, 15);
        System.setProperty("facebook.user.id", fbId);
        System.setProperty("facebook.user.name", "Fb " + fbId);
        LoginActivity login = loginScreen();

        login.findViewById(R.id.btnLoginFacebook).performClick();
        TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        // Fetches the server id for this Facebook account, sent with an "f" prefix on the id.
        String id = TestSupport.post("login.php", "appid", "f" + fbId, "name_sn", "x").getString("message");
        assertEquals(id, prefs.getStringParams("userId"));
        assertTrue(prefs.getBooleanParams("loginWithFb"));
        // The name saved on the server is the one the Facebook properties supplied.
        assertEquals("Fb " + fbId, TestSupport.post("editinfo.php", "user_id", id).getString("name"));
        // Storage not granted: the permission screen asks; the user (host) grants, then HomeActivity.
        Activity permission = nextActivity(login);
        ShadowActivity.PermissionsRequest asked = shadowOf(permission).getLastRequestedPermission();
        // Both storage permissions are requested in a single request.
        assertEquals(2, asked.requestedPermissions.length);
        // The request shows up as a started activity with the system's permission-request action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(permission).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Acts as the system answering the request, with both permissions granted, which sends the
        // screen on to HomeActivity.
        permission.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(HomeActivity.class.getName(), shadowOf(permission).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerEmailMailsAPasswordThatLogsIn() throws Exception {
        String email = TestSupport.newEmail();
        TextView inform = register(email);

        // Success shows the valid-address text in green.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_register_email_valid), inform.getText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.color_green), inform.getCurrentTextColor());
        logIn(email, TestSupport.mailedPassword(email));
        assertNotEquals("null", prefs.getStringParams("userId"));
    }

    @Test
    public void registeringAKnownEmailShowsTheRedLine() throws Exception {
        String email = TestSupport.newEmail();
        // Registering the address first makes the second registration fail.
        TestSupport.post("submitemail.php", "email", email);

        TextView inform = register(email);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_register_email_invalid), inform.getText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.color_red), inform.getCurrentTextColor());
    }

    @Test
    public void resetPasswordMailsANewOneAndTheOldIsRefused() throws Exception {
        String email = TestSupport.newEmail();
        TestSupport.post("submitemail.php", "email", email);
        // The password mailed at registration; the reset must replace it with a different one.
        String old = TestSupport.mailedPassword(email);

        TextView inform = resetPassword(email);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_Reset_password_valid), inform.getText().toString());
        String fresh = TestSupport.mailedPassword(email);
        assertNotEquals(old, fresh);
        // The old password is refused: the login toast, no next screen.
        LoginActivity refused = logIn(email, old);
        // A refused login leaves userId at "null" and starts no screen.
        assertToast(R.string.text_login_error);
        assertNull(shadowOf(refused).peekNextStartedActivity());
        assertEquals("null", prefs.getStringParams("userId"));
        logIn(email, fresh);
        assertNotEquals("null", prefs.getStringParams("userId"));
    }

    @Test
    public void resettingAnUnknownEmailShowsTheRedLine() throws Exception {
        TextView inform = resetPassword(TestSupport.newEmail());

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_Reset_password_invalid), inform.getText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.color_red), inform.getCurrentTextColor());
    }

    @Test
    public void loginInputChecksShowTheirToasts() throws Exception {
        // Three inputs paired by index with their toasts: an empty address, an empty password,
        // then a malformed address.
        String[][] cases = {{"", "pw"}, {"a@mail.example", ""}, {"not-an-email", "pw"}};
        int[] toasts = {R.string.text_enter_enter_email, R.string.text_enter_enter_password, R.string.text_email_is_invalid};
        for (int i = 0; i < cases.length; i++) {
            LoginActivity login = logIn(cases[i][0], cases[i][1]);
            assertToast(toasts[i]);
            assertNull(shadowOf(login).peekNextStartedActivity());
        }
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With valid-looking input but no active network, the login stops at the internet-error
        // toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        logIn("a@mail.example", "pw");
        assertToast(R.string.text_internet_error);
    }

    @Test
    public void anErrorPageOrAFailedRequestShowsAFailure() throws Throwable {
        String page = "<html>Service unavailable</html>";
        LoginActivity login = loginScreen();
        // An HTML page given to the e-mail login task shows the generic error toast.
        TestSupport.reply(login, "AsyncTaskLogin", page);
        assertToast(R.string.text_error_occurred);
        View cover = login.findViewById(R.id.tvInformCover);
        for (String reply : new String[] {page, ""}) {
            // The cover is shown before each reply, so finding it GONE afterwards proves the
            // failed Facebook reply hid it.
            cover.setVisibility(View.VISIBLE);
            TestSupport.reply(login, "AsyncTaskLoginWithFB", reply);
            assertToast(R.string.text_login_with_fb_error);
            assertEquals(View.GONE, cover.getVisibility());
        }
        // None of the failed replies stored a user id.
        assertEquals("null", prefs.getStringParams("userId"));
        // Register and reset: the red line says it failed.
        String[] tasks = {"HttpRegisterAsynctask", "HttpResetAsynctask"};
        int[] links = {R.id.tvLoginNewAcc, R.id.tvLoginForgetPassword};
        int[] texts = {R.string.text_register_email_invalid, R.string.text_Reset_password_invalid};
        for (int i = 0; i < tasks.length; i++) {
            LoginActivity from = loginScreen();
            from.findViewById(links[i]).performClick();
            Activity screen = nextActivity(from);
            // The error page goes to the task on the register or reset screen; each must show its
            // red failure line.
            TestSupport.reply(screen, tasks[i], page);
            TextView inform = screen.findViewById(R.id.tvRegisterValidEmail);
            assertEquals(screen.getString(texts[i]), inform.getText().toString());
            assertEquals(View.VISIBLE, inform.getVisibility());
        }
    }

    // ---- the user's steps ----

    private LoginActivity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the address and password on a new login screen, taps Login and waits for the answer. */
    private LoginActivity logIn(String email, String password) throws Exception {
        LoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.edtLoginUsername)).setText(email);
        ((EditText) login.findViewById(R.id.edtLoginPassword)).setText(password);
        View button = login.findViewById(R.id.btnLogin);
        button.performClick();
        // Returns once the Login button reports enabled. Callers then read the toast, the prefs or
        // the next started screen.
        TestSupport.waitUntil(button::isEnabled);
        return login;
    }

    private TextView register(String email) throws Exception {
        return sendEmail(R.id.tvLoginNewAcc, R.id.btnRegister, email);
    }

    private TextView resetPassword(String email) throws Exception {
        return sendEmail(R.id.tvLoginForgetPassword, R.id.btnNext, email);
    }

    /** From the login screen, opens the link's screen, sends the address, and answers the line that shows the answer. */
    private TextView sendEmail(int link, int send, String email) throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(link).performClick();
        Activity screen = nextActivity(login);
        ((EditText) screen.findViewById(R.id.edtRegisterEmail)).setText(email);
        screen.findViewById(send).performClick();
        TextView inform = screen.findViewById(R.id.tvRegisterValidEmail);
        // The answer line becomes visible when the server's reply arrives, so visibility marks the
        // request as done.
        TestSupport.waitUntil(() -> inform.getVisibility() == View.VISIBLE);
        return inform;
    }

    /** Starts the activity that this one started last. */
    private static Activity nextActivity(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent, so each started screen can be followed only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Resolves the started component reflectively. asSubclass throws if the class is not an
        // Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Built with the same intent, so any extras the previous screen put in it reach the new
        // screen.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void assertToast(int text) {
        // Compares against the string resource text, read from the toast's custom layout.
        assertEquals(RuntimeEnvironment.getApplication().getString(text),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }
}
