package com.norrera.vimebato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norrera.vimebato.data.PREFS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The settings, my account, change password, report a problem, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** A fresh e-mail user, logged in; answers its e-mail. */
    private static String user(String name) throws Exception {
        String id = TestSupport.newUser(name);
        TestSupport.logIn(id);
        return TestSupport.post("editinfo.php", "user_id", id).getString("email");
    }

    private static boolean logsIn(String email, String password) throws Exception {
        return TestSupport.post("login.php", "email", email, "password", password).getBoolean("return");
    }

    /** Clicks a row of the settings and starts the screen it opens (waiting for it when it loads first). */
    private static <T extends Activity> T open(int row, Class<T> screen) throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(row).performClick();
        Intent[] next = new Intent[1];
        TestSupport.waitUntil(() -> (next[0] = shadowOf(settings).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, next[0]).setup().get();
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    private static void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    @Test
    public void eachTabMenuOpensSettings() throws Exception {
        user("Tabs");
        Robolectric.buildActivity(HomeActivity.class).setup();
        Class<?>[] tabs = {FriendListActivity.class, PendingActivity.class, AlarmListActivity.class,
                FindFriendActivity.class, HistoryActivity.class};
        for (Class<?> tab : tabs) {
            Activity a = Robolectric.buildActivity(tab.asSubclass(Activity.class)).setup().get();
            a.findViewById(tab == HistoryActivity.class ? R.id.rlSettingMenu : R.id.rlFriendsMenu).performClick();
            assertEquals(tab.getSimpleName(), SettingActivity.class.getName(),
                    shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void myAccountShowsAndSavesNameAndPassword() throws Exception {
        String email = user("Ann");
        MyAccount account = open(R.id.rlMyAccount, MyAccount.class);
        TextView name = account.findViewById(R.id.tvNameValue);
        assertEquals(account.getString(R.string.text_log_with_email),
                ((TextView) account.findViewById(R.id.tvLoggingWith)).getText().toString());
        assertEquals(email, ((TextView) account.findViewById(R.id.tvUniqueValue)).getText().toString());
        assertEquals("Ann", name.getText().toString());

        // blank fields are not sent: no change is shown or toasted
        List<Runnable> sent = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(sent::add); // holds any task that a save starts
        account.findViewById(R.id.tvChangeName).performClick();
        type(account, R.id.edtEditNameNewValue, "  ");
        account.findViewById(R.id.btnEditNameSave).performClick();
        account.findViewById(R.id.tvChangePassword).performClick();
        type(account, R.id.edtPasswordValue, "");
        account.findViewById(R.id.btnEditPasswordSave).performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertTrue(sent.isEmpty());
        assertEquals("Ann", name.getText().toString());
        assertEquals("Ann", TestSupport.post("editinfo.php", "user_id", PREFS.getInstance(account)
                .getStringParams("userId")).getString("name"));
        assertNull(toast());
        assertTrue(logsIn(email, TestSupport.mailedPassword(email)));

        account.findViewById(R.id.tvChangeName).performClick();
        type(account, R.id.edtEditNameNewValue, "Anna");
        account.findViewById(R.id.btnEditNameSave).performClick();
        TestSupport.waitUntil(() -> name.getText().toString().equals("Anna"));
        assertEquals("Anna", TestSupport.post("editinfo.php", "user_id", PREFS.getInstance(account)
                .getStringParams("userId")).getString("name"));

        account.findViewById(R.id.tvChangePassword).performClick();
        type(account, R.id.edtPasswordValue, "fresh-pw");
        account.findViewById(R.id.btnEditPasswordSave).performClick();
        TestSupport.waitUntil(() -> toast() != null);
        assertEquals(account.getString(R.string.text_update_sucess), toast());
        assertTrue(logsIn(email, "fresh-pw"));
    }

    @Test
    public void changePasswordUpdatesItAndTheNewOneLogsIn() throws Exception {
        String email = user("Ben");
        String old = TestSupport.mailedPassword(email);
        ChangePasswordActivity change = open(R.id.rlChangePassword, ChangePasswordActivity.class);
        type(change, R.id.edit_current_password, old);
        type(change, R.id.edit_new_password, "new-pw");
        assertFalse(change.findViewById(R.id.btUpdate).isEnabled());
        type(change, R.id.edit_confirm_password, "new-pw");
        assertTrue(change.findViewById(R.id.btUpdate).isEnabled());
        change.findViewById(R.id.btUpdate).performClick();
        TestSupport.waitUntil(change::isFinishing);
        assertEquals(change.getString(R.string.text_update_sucess), toast());
        assertTrue(logsIn(email, "new-pw"));
        assertFalse(logsIn(email, old));
    }

    @Test
    public void changePasswordRefusesADifferentConfirmation() throws Exception {
        String email = user("Cy");
        String old = TestSupport.mailedPassword(email);
        ChangePasswordActivity change = open(R.id.rlChangePassword, ChangePasswordActivity.class);
        type(change, R.id.edit_current_password, old);
        type(change, R.id.edit_new_password, "new-pw");
        type(change, R.id.edit_confirm_password, "other-pw");
        change.findViewById(R.id.btUpdate).performClick();
        assertEquals(change.getString(R.string.text_confirm_password_error), toast());
        assertFalse(change.isFinishing());
        assertTrue(logsIn(email, old));
    }

    @Test
    public void changePasswordRefusesAWrongOldPassword() throws Exception {
        String email = user("Di");
        ChangePasswordActivity change = open(R.id.rlChangePassword, ChangePasswordActivity.class);
        type(change, R.id.edit_current_password, "not-it");
        type(change, R.id.edit_new_password, "new-pw");
        type(change, R.id.edit_confirm_password, "new-pw");
        change.findViewById(R.id.btUpdate).performClick();
        TestSupport.waitUntil(() -> toast() != null);
        assertEquals(change.getString(R.string.text_update_password_unsuccessfully), toast());
        assertFalse(change.isFinishing());
        assertFalse(logsIn(email, "new-pw"));
        assertTrue(logsIn(email, TestSupport.mailedPassword(email)));
    }

    @Test
    public void reportIsSentOnlyWithText() throws Exception {
        user("Eve");
        ReportActivity report = open(R.id.rlReport, ReportActivity.class);
        assertFalse("empty report", report.findViewById(R.id.btnSendReport).isEnabled());
        type(report, R.id.edtReportBug, "The alarm rang twice.");
        assertTrue(report.findViewById(R.id.btnSendReport).isEnabled());
        report.findViewById(R.id.btnSendReport).performClick();
        TestSupport.waitUntil(report::isFinishing);
        assertEquals(report.getString(R.string.text_report_send_successfully), toast());
    }

    @Test
    public void anErrorPageFromTheServerShowsAFailure() throws Throwable {
        user("Gus");
        String page = "<html>Service unavailable</html>";
        ChangePasswordActivity change = open(R.id.rlChangePassword, ChangePasswordActivity.class);
        TestSupport.reply(change, "AsyncTaskUpdatePassword", page);
        assertEquals(change.getString(R.string.text_update_password_unsuccessfully), toast());
        assertFalse(change.isFinishing());
        ReportActivity report = open(R.id.rlReport, ReportActivity.class);
        TestSupport.reply(report, "HttpReportAsynctask", page);
        assertEquals(report.getString(R.string.text_report_send_unsuccessfully), toast());
        assertFalse(report.isFinishing());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TestSupport.reply(settings, "AsyncTaskGetInfo", page);
        assertNull(shadowOf(settings).getNextStartedActivity());
        Method isUpdated = MyAccount.class.getDeclaredMethod("isUpdated", String.class);
        isUpdated.setAccessible(true);
        assertEquals(false, isUpdated.invoke(null, page));
    }

    @Test
    public void logOutClearsTheUserAndOpensLogin() throws Exception {
        user("Flo");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.rlLogout).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogYes).performClick();
        assertEquals("null", PREFS.getInstance(settings).getStringParams("userId"));
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(settings.isFinishing());
    }
}
