/*
 * Drives the account plugin's login flow through the Dart channel helper under Robolectric. Each
 * test opens the login page with login(), taken from ShadowDialog as the newest dialog. It then
 * clicks views found by class or id and checks two things: the ordered event codes the helper
 * recorded, and which dialogs are still showing.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.iflytek.assistantos.R;

import example.Dart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountPluginTest {

    private static final String CHANNEL = "/channel/account";

    /**
     * JUnit creates a new instance for each test, so each test gets its own helper.
     */
    private final Dart dart = new Dart(false);

    /**
     * The appId is fixed at 300011, and the reply must be true. The newest dialog is returned,
     * which is the login page only if this call showed one.
     */
    private Dialog login(String appKey, String theme) {
        Dart.Reply reply = dart.call(CHANNEL, "login",
                "{\"appId\":\"300011\",\"appKey\":\"" + appKey + "\",\"themeMode\":\"" + theme + "\"}");
        assertEquals(true, reply.value);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Keeps only the event field of each recorded login event, in arrival order, so a test can
     * compare the whole sequence with List.of.
     */
    private List<Integer> events() throws Exception {
        List<Integer> codes = new ArrayList<>();
        for (JSONObject event : dart.loginEvents()) {
            codes.add(event.getInt("event"));
        }
        return codes;
    }

    /**
     * Depth-first search for the first view whose class is exactly type. A subclass does not
     * match, so looking for Button.class skips a CheckBox, which extends Button through
     * CompoundButton. Gives null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (view.getClass() == type) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Idling the main looper runs what the click posted, such as a new dialog or a toast, before
     * the test asserts.
     */
    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loginShowsThePageInTheThemeColours() throws Exception {
        Dialog page = login("K1", "dark");
        assertTrue(page.isShowing());
        assertEquals(List.of(1, 2), events());
        // The page's root view is the first child of the window's content frame, and its
        // background must be a plain ColorDrawable for this cast to work.
        assertEquals(0xFF5269FF, ((ColorDrawable) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor());
        Button button = find(page.getWindow().getDecorView(), Button.class);
        assertEquals(0xFF5A7DFF, button.getBackgroundTintList().getDefaultColor());
        assertEquals("一键登录", button.getText().toString());

        // Dismiss closes the dark page before the system-theme login, whose button tint must
        // differ from the dark one.
        dart.call(CHANNEL, "dismiss", null);
        page = login("K1", "system");
        assertEquals(0xFF426CFF, find(page.getWindow().getDecorView(), Button.class).getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void tickedLoginSendsTheTokenAndClosesAll() throws Exception {
        Dialog page = login("K1", "dark");
        // Ticking the agreement is what lets the click go on to a token; untickedLoginOnlyToasts
        // covers the other case.
        find(page.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        click(find(page.getWindow().getDecorView(), Button.class));
        // After the click, the newest dialog must be a different one from the page: the loading
        // dialog. By the end of the test, both it and the page are closed.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertNotEquals(page, loading);
        assertEquals(List.of(1, 2, 4, 6), events());
        // The fourth event, at index 3, must carry a non-empty token.
        assertFalse(dart.loginEvents().get(3).getString("token").isEmpty());
        assertFalse(loading.isShowing());
        assertFalse(page.isShowing());
    }

    @Test
    public void untickedLoginOnlyToasts() throws Exception {
        Dialog page = login("K1", "dark");
        click(find(page.getWindow().getDecorView(), Button.class));
        // The toast text is the app's login_agreement_check string, and no event is added after
        // the first two.
        assertEquals(page.getContext().getString(R.string.login_agreement_check), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(1, 2), events());
        assertTrue(page.isShowing());
    }

    @Test
    public void closeViewAndOtherLoginView() throws Exception {
        Dialog page = login("K1", "dark");
        // vQuit and vLogin each close the page. The sequence shows vQuit adding event 8 and vLogin
        // adding event 7 after each fresh 1, 2.
        click(page.findViewById(R.id.vQuit));
        assertFalse(page.isShowing());
        page = login("K1", "dark");
        click(page.findViewById(R.id.vLogin));
        assertFalse(page.isShowing());
        assertEquals(List.of(1, 2, 8, 1, 2, 7), events());
    }

    @Test
    public void cancelledPageAndFailedCheck() throws Exception {
        Dialog page = login("K1", "dark");
        page.cancel();
        // After the cancel, the state is Idle and the SDK reset: the next login starts afresh.
        page = login("K1", "dark");
        assertTrue(page.isShowing());
        assertEquals(List.of(1, 2, 1, 2), events());

        // An empty appKey makes the check fail, so the second event of that login is 7.
        Dart other = new Dart(false);
        other.call(CHANNEL, "login", "{\"appId\":\"300011\",\"appKey\":\"\",\"themeMode\":\"dark\"}");
        assertEquals(7, other.loginEvents().get(1).getInt("event"));
    }

    @Test
    public void resultDismissAndBadCalls() throws Exception {
        Dialog page = login("K1", "dark");
        // login_result takes a decoded map: code 1 leaves the page showing, and code 0 closes it.
        dart.call(CHANNEL, "login_result", Dart.decode("{\"code\":1}"));
        assertTrue(page.isShowing());
        dart.call(CHANNEL, "login_result", Dart.decode("{\"code\":0}"));
        assertFalse(page.isShowing());
        page = login("K1", "dark");
        assertEquals("success", dart.call(CHANNEL, "dismiss", null).kind);
        assertFalse(page.isShowing());
        // An unknown method gets "not implemented", while a login call lacking themeMode gets
        // "error".
        assertEquals("not implemented", dart.call(CHANNEL, "logout", null).kind);
        assertEquals("error", dart.call(CHANNEL, "login", "{\"appId\":\"1\",\"appKey\":\"K\"}").kind);
    }
}
