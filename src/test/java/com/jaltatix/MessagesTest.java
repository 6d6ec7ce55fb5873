package com.jaltatix;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jaltatix.database.DataBaseManager;
import com.jaltatix.entity.MyMessage;
import com.jaltatix.stub.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTestBase {

    /**
     * The popup is looked up through the application, so the latest one is returned whichever view
     * opened it.
     */
    private static PopupWindow popup(MainView mainView) {
        return shadowOf(mainView.getApplication()).getLatestPopupWindow();
    }

    /**
     * Builds the row straight from the adapter, so it shows the current data without a layout
     * pass.
     */
    private static View conversation(MainView mainView, int position) {
        ListView list = mainView.findViewById(R.id.ListView_messageList);
        return list.getAdapter().getView(position, null, list);
    }

    private static String line(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private ArrayList<MyMessage> stored() {
        ArrayList<MyMessage> messages = new ArrayList<>();
        // getSortMessages is called on a reused list elsewhere and the results shrink, so it
        // replaces what the list already holds.
        DataBaseManager.getInstance(Device.app()).getSortMessages(messages, 1001);
        return messages;
    }

    @Test
    public void groupRowSendsTextListedOnTheMessagesTab() {
        MainView mainView = loginAs("alice", "alice123");
        row(mainView, 1).findViewById(R.id.ImageView_OpenMessagePopu).performClick();
        PopupWindow popup = popup(mainView);
        assertTrue(popup.isShowing());
        View send = popup.getContentView().findViewById(R.id.Button_sendMessage);
        EditText text = popup.getContentView().findViewById(R.id.EditText_message);
        // Sending stays disabled while the text is empty.
        assertFalse(send.isEnabled());

        text.setText(new String(new char[67]).replace("\0", "\u4f60"));   // 201 UTF-8 bytes
        send.performClick();
        // The length is checked in UTF-8 bytes, not characters. A text that is too long is refused
        // before anything is stored.
        assertEquals(mainView.getString(R.string.msgTooLong), ShadowToast.getTextOfLatestToast());
        assertTrue(stored().isEmpty());

        text.setText("meet at the gate");
        send.performClick();
        idleMain();
        assertFalse(popup.isShowing());
        mainView.findViewById(R.id.FrameLayout_tab3).performClick();
        View row = conversation(mainView, 0);
        assertEquals("Dispatch", line(row, R.id.TextView_name));
        // A group conversation is titled with the group name, and each line is prefixed with the
        // sender's name.
        assertEquals("Alice:meet at the gate", line(row, R.id.TextView_message));
        assertEquals(1, stored().get(0).getType());
    }

    @Test
    public void messageToOneselfComesBackUnreadOpensAndClears() {
        MainView mainView = loginAs("alice", "alice123");
        row(mainView, 1).findViewById(R.id.ImageView_OpenMessagePopu).performClick();
        EditText text = popup(mainView).getContentView().findViewById(R.id.EditText_message);
        text.setText("to the group");
        popup(mainView).getContentView().findViewById(R.id.Button_sendMessage).performClick();

        tapRow(mainView, 1);   // Dispatch: Alice, Bob, Carol, Dave
        mainView.findViewById(R.id.LinearLayout_tab1).performClick();
        // Row 0 of the Dispatch members is the account itself, so this message comes back as a
        // received one.
        row(mainView, 0).findViewById(R.id.ImageView_OpenMessagePopu).performClick();
        // The EditText from the first popup is still used, so the popup keeps its content view
        // between openings.
        text.setText("note to self");
        popup(mainView).getContentView().findViewById(R.id.Button_sendMessage).performClick();
        // Both messages must be stored, the received one newest with type 0, before the tab is
        // read.
        waitUntil("received", () -> stored().size() == 2 && stored().get(0).getType() == 0);

        mainView.findViewById(R.id.FrameLayout_tab3).performClick();
        ListView list = mainView.findViewById(R.id.ListView_messageList);
        View row = conversation(mainView, 0);
        // One conversation is the own account with one unread message. The other is Dispatch.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alice", line(row, R.id.TextView_name));
        assertEquals("1", line(row, R.id.TextView_messageNum));

        list.performItemClick(row, 0, 0);
        PopupWindow detail = popup(mainView);
        assertTrue(detail.isShowing());
        assertEquals("Alice(Online)", line(detail.getContentView(), R.id.TextView_title));
        assertEquals(2, ((ListView) detail.getContentView().findViewById(R.id.ListView_messageList)).getAdapter().getCount());
        // Opening a conversation marks it read and hides its count.
        assertEquals(View.GONE, conversation(mainView, 0).findViewById(R.id.TextView_messageNum).getVisibility());

        // The header buttons are reached by child index, so their order in the layout matters.
        ViewGroup header = (ViewGroup) ((ViewGroup) detail.getContentView()).getChildAt(0);
        header.getChildAt(2).performClick();   // clear this conversation
        GroupsTest.pressOk();
        // Clearing removes only this conversation. The Dispatch one moves up to row 0.
        assertEquals(1, stored().size());
        assertEquals("Dispatch", line(conversation(mainView, 0), R.id.TextView_name));

        header.getChildAt(0).performClick();   // back to the tab
        ((ViewGroup) list.getParent()).getChildAt(0).performClick();   // clear all
        GroupsTest.pressOk();
        assertTrue(stored().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void storeListsNewestPerConversationAndDeletesOnlyItsRows() {
        DataBaseManager db = DataBaseManager.getInstance(Device.app());
        // Every row has the same time, so the expected lists run from the newest insert to the
        // oldest.
        add(db, 1001, 1002, 0, "bob 1");
        add(db, 1001, 1003, 1, "carol 1");
        add(db, 1001, 1002, 1, "bob in Dispatch");
        add(db, 1001, 1002, 0, "bob 2");
        add(db, 1001, 0, 2, "to Field");
        add(db, 1002, 1001, 0, "bob's own phone");
        ArrayList<MyMessage> list = new ArrayList<>();
        db.getSortMessages(list, 1001);
        // Direct messages, with group 0, group by the other user, so "bob 2" replaces "bob 1".
        // Group messages group by group, so "carol 1" gives way to "bob in Dispatch". Rows owned
        // by 1002 are left out.
        assertEquals("[to Field, bob 2, bob in Dispatch]", texts(list));

        // Only direct messages with 1002 go. The group message Bob sent stays.
        db.deleteUserMessages(1002, 1001);
        db.getSortMessages(list, 1001);
        assertEquals("[to Field, bob in Dispatch]", texts(list));
        db.deleteGroupMessages(2, 1001);
        db.getSortMessages(list, 1001);
        assertEquals("[bob in Dispatch]", texts(list));
        // Only rows owned by 1001 are deleted. 1002's row is still there.
        db.deleteMessages(1001);
        db.getSortMessages(list, 1001);
        assertTrue(list.isEmpty());
        db.getSortMessages(list, 1002);
        assertEquals("[bob's own phone]", texts(list));
    }

    private static void add(DataBaseManager db, long myId, long otherId, long groupId, String text) {
        MyMessage message = new MyMessage();
        message.setMyId(myId);
        message.setOtherId(otherId);
        message.setGroupId(groupId);
        message.setMessage(text);
        message.setTime("2024-05-01 09:00:00");
        db.addMessage(message);
    }

    private static String texts(ArrayList<MyMessage> list) {
        ArrayList<String> texts = new ArrayList<>();
        for (MyMessage message : list) {
            texts.add(message.getMessage());
        }
        return texts.toString();
    }
}
