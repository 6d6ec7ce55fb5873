package com.jaltatix;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupOperationsTest extends AppTestBase {

    /** a tap on the title bar's menu icon shows the group menu */
    private static PopupWindow openMenu(MainView mainView) {
        mainView.findViewById(R.id.ImageView_groupMenu).performClick();
        PopupWindow menu = shadowOf(mainView.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu;
    }

    private static void press(MainView mainView, int button) {
        openMenu(mainView).getContentView().findViewById(button).performClick();
        // A button closes the menu, so every press opens it again.
        idleMain();
    }

    private int status(long userId) {
        // 3 means in this group, 2 online in another group, 1 offline, as the list ordering test
        // shows.
        return service.getUser(userId).getStatus();
    }

    @Test
    public void groupMenuInvitesToTemporaryGroupAndLeavesIt() {
        MainView mainView = loginAs("alice", "alice123");
        // Enters Dispatch, row 1, where Bob is a member.
        tapRow(mainView, 1);
        tapUser(mainView, 1002);
        // The group entry's requests end before the menu icon is checked.
        finishRequests();
        assertEquals(View.VISIBLE, mainView.findViewById(R.id.ImageView_groupMenu).getVisibility());

        PopupWindow menu = openMenu(mainView);
        // Alice has the privilege, so force exit is shown.
        assertEquals(View.VISIBLE, menu.getContentView().findViewById(R.id.Button_forceExit).getVisibility());
        menu.getContentView().findViewById(R.id.Button_inviteTmpGroup).performClick();
        waitUntil("temporary group", () -> service.HasTmpGroup());
        waitUntil("title", () -> "Temporary group".equals(text(mainView, R.id.TextView_title)));
        assertFalse(menu.isShowing());
        // The temporary group holds Alice and Bob.
        assertEquals(2, service.GroupUserCount(service.getActiveGroupIdx()));

        // Going back from a temporary group dissolves it and returns to Dispatch.
        mainView.findViewById(R.id.ImageView_backGroup).performClick();
        waitUntil("dissolved", () -> !service.HasTmpGroup());
        waitUntil("back in Dispatch", () -> "Dispatch".equals(text(mainView, R.id.TextView_title)));
    }

    @Test
    public void groupMenuHidesTemporaryCallAndForceExitWithoutPrivilege() {
        MainView mainView = loginAs("bob", "bob123");
        View content = openMenu(mainView).getContentView();
        // Bob lacks the privilege: invite and force exit are hidden, and pull stays.
        assertEquals(View.GONE, content.findViewById(R.id.Button_inviteTmpGroup).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.Button_forceExit).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.Button_pullUserToGroup).getVisibility());

        mainView.OnLogout(null);   // Alice logs in on the same screen
        // Confirms the logout.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("login view", () -> mainView.findViewById(R.id.LoginBtn) != null);
        ((EditText) mainView.findViewById(R.id.EditText_account)).setText("alice");
        ((EditText) mainView.findViewById(R.id.EditText_password)).setText("alice123");
        mainView.findViewById(R.id.LoginBtn).performClick();
        waitOnline(mainView);
        content = openMenu(mainView).getContentView();
        assertEquals(View.VISIBLE, content.findViewById(R.id.Button_inviteTmpGroup).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.Button_forceExit).getVisibility());
    }

    @Test
    public void groupMenuPullsForcesOutAndForcesExitCheckedUsers() {
        MainView mainView = loginAs("alice", "alice123");
        tapRow(mainView, 1);
        tapUser(mainView, 1003);
        press(mainView, R.id.Button_pullUserToGroup);
        waitUntil("Carol pulled in", () -> status(1003) == 3);
        // A finished operation clears the checked users.
        assertTrue(service.getCheckedUserIds().isEmpty());

        // Carol is checked again because the check was cleared.
        tapUser(mainView, 1003);
        press(mainView, R.id.Button_froceUserOutGroup);
        waitUntil("Carol out of the group", () -> status(1003) == 2);

        tapUser(mainView, 1002);
        press(mainView, R.id.Button_forceExit);
        // Force exit takes Bob offline, status 1.
        waitUntil("Bob offline", () -> status(1002) == 1);
    }
}
