package com.jaltatix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatix.entity.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GroupsTest extends AppTestBase {

    /**
     * The active group id when outside every group: the low 32 bits set, read unsigned.
     */
    private static final long NO_GROUP = 0xffffffffL;

    static void pressOk() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Fails when no dialog is showing instead of clicking a dismissed one.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMain();
    }

    @Test
    public void groupsTabListsEntersLeavesAndMonitors() {
        MainView mainView = loginAs("alice", "alice123");
        // Rows 1 and 2 are the groups; row 0 is not checked here.
        assertEquals("Dispatch(4/2/1)", name(row(mainView, 1)));
        assertEquals("Field(4/1/3)", name(row(mainView, 2)));

        tapRow(mainView, 2);
        waitUntil("in Field", () -> service.GetActiveGroupId() == 2);
        assertEquals("Field", text(mainView, R.id.tvCurrentGroup));
        // The current-group info gives Field's counts in another order than its list row (4/1/3).
        assertEquals("(4/3/1)", text(mainView, R.id.tvCurrentGroupInfo));
        // The entry's requests end before the screen is checked further.
        finishRequests();

        mainView.findViewById(R.id.LinearLayout_tab1).performClick();
        assertEquals("Field", text(mainView, R.id.TextView_title));
        mainView.findViewById(R.id.ImageView_backGroup).performClick();   // back to the group list
        // The second back press asks whether to leave the group or log out; OK leaves.
        mainView.findViewById(R.id.ImageView_backGroup).performClick();   // offers leave or log out
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        pressOk();
        waitUntil("left", () -> service.GetActiveGroupId() == NO_GROUP);
        assertEquals(mainView.getString(R.string.notInGroup), text(mainView, R.id.TextView_title));

        ListView list = mainView.findViewById(R.id.UserListView);
        // A long press enters the group and brings up the same dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, row(mainView, 1), 1, 1);   // as AbsListView does on a long press
        waitUntil("in Dispatch", () -> service.GetActiveGroupId() == 1);
        pressOk();
        waitUntil("left again", () -> service.GetActiveGroupId() == NO_GROUP);

        // Each tap toggles monitoring of Field. The toast and the speech are worded differently,
        // with a space and with a comma.
        row(mainView, 2).findViewById(R.id.Button_monitorGroup).performClick();
        waitUntil("monitoring", () -> service.GroupIsMonitor(2) == 1);
        waitUntil("toast", () -> "Monitor group Field".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(spoken().contains("Monitor group,Field"));
        row(mainView, 2).findViewById(R.id.Button_monitorGroup).performClick();
        waitUntil("not monitoring", () -> service.GroupIsMonitor(2) == 0);
        waitUntil("spoken", () -> spoken().contains("Cancel monitoring group,Field"));
    }

    @Test
    public void userListPutsThisGroupThenOtherGroupThenOfflineByName() {
        loginAs("alice", "alice123");
        // With the buddy list on, Alice in Field sees this group's members first, then other
        // groups, then offline users, each part ordered by name.
        service.EnterGroup(2L);
        service.setShowBuddyList(true);
        service.updateUserItemlList();
        List<String> names = new ArrayList<>();
        for (User user : PocService.UserItemlList) {
            names.add(user.getName() + user.getStatus());
        }
        // Each name is followed by its status.
        assertEquals(Arrays.asList("Carol3", "Frank3", "Bob2", "Erin2", "Dave1"), names);
    }

    @Test
    public void tappedMembersAreCheckedAndFilteredByStatus() {
        MainView mainView = loginAs("alice", "alice123");
        View menuIcon = mainView.findViewById(R.id.ImageView_groupMenu);
        tapRow(mainView, 1);   // Dispatch: Alice, Bob, Carol, Dave
        tapUser(mainView, 1004);
        // An offline member can't be checked, and with none checked the menu icon stays hidden.
        assertTrue("Dave is offline", service.getCheckedUserIds().isEmpty());
        assertEquals(View.INVISIBLE, menuIcon.getVisibility());
        tapUser(mainView, 1002);
        // Once the tab has switched, row 1 is Bob.
        assertEquals("Bob", name(row(mainView, 1)));
        CheckBox checker = row(mainView, 1).findViewById(R.id.checker);
        assertTrue(checker.getVisibility() == View.VISIBLE && checker.isChecked());
        assertEquals(View.VISIBLE, menuIcon.getVisibility());
        // A second tap unchecks him.
        tapUser(mainView, 1002);
        assertFalse(((CheckBox) row(mainView, 1).findViewById(R.id.checker)).isChecked());
        assertEquals(View.INVISIBLE, menuIcon.getVisibility());

        tapUser(mainView, 1002);
        tapUser(mainView, 1003);
        // Checked users are split by where they are: Bob in this group and Carol in another. Both
        // count as online.
        assertArrayEquals(new long[]{1003}, service.getOtherGroupUserIds());
        assertArrayEquals(new long[]{1002}, service.getThisGroupUserIds());
        assertArrayEquals(new long[]{1002, 1003}, service.getOnlineUserIds());
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }
}
