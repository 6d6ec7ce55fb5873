package com.jaltatix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jaltatix.util.CommonUtil;
import com.jaltatix.util.CoordinateUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MapTest extends AppTestBase {

    private static final int OPERATION_INTERVAL = 2000;   // MainView refuses a new track request sooner

    /**
     * Opens the map page from the group on row 2. It returns only after the page's timer has asked
     * for positions and that request has been answered, so callers see the first markers.
     */
    private static MainView mapOfField(MainView mainView) {
        tapRow(mainView, 2);
        // the map page's timer asks for the positions from its own thread
        waitUntil("positions asked", () -> (long) ReflectionHelpers.getField(mainView, "LastTime_showUserPosition") > 0);
        finishRequests();
        return mainView;
    }

    private static GoogleMap map(MainView mainView) {
        return ReflectionHelpers.getField(mainView, "googleMap");
    }

    /** user markers carry the user id as snippet; track markers none */
    private static List<String> markers(MainView mainView, boolean users) {
        List<String> found = new ArrayList<>();
        for (Marker marker : map(mainView).getMarkers()) {
            // A null snippet marks a track marker, so this one test splits the two kinds.
            if ((marker.getSnippet() != null) == users) {
                found.add(users ? marker.getSnippet() : marker.getTitle());
            }
        }
        return found;
    }

    /** the shown button or text with this label */
    static void click(MainView mainView, String label) {
        ArrayList<View> found = new ArrayList<>();
        mainView.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // findViewsWithText also matches other texts that contain the label, and views on
            // hidden pages. Only an exact, visible match is clicked.
            if (view.isShown() && ((TextView) view).getText().toString().equals(label)) {
                view.performClick();
                return;
            }
        }
        // The failure message names the label that could not be found.
        fail(label);
    }

    private static void getTrack(MainView mainView) {
        // Waits out the interval first, because a track request sent too soon after the last one
        // is refused.
        sleep(OPERATION_INTERVAL);
        click(mainView, "Track");
        finishRequests();
    }

    @Test
    public void mapShowsPositionsAndTracksOverThePickedRange() {
        MainView mainView = mapOfField(loginAs("alice", "alice123"));
        assertEquals(List.of("1001", "1003"), markers(mainView, true));
        mainView.findViewById(R.id.ToggleButton_show).performClick();
        finishRequests();
        assertEquals(List.of("1001", "1003", "1005"), markers(mainView, true));

        Spinner users = mainView.findViewById(R.id.Spinner_user);
        assertEquals("Erin", users.getItemAtPosition(3));
        // The track button on the group page is a track request too, so it needs the same spacing.
        sleep(OPERATION_INTERVAL);
        mainView.findViewById(R.id.LinearLayout_tab1).performClick();
        row(mainView, 3).findViewById(R.id.Button_getUserTrack).performClick();   // Erin's row
        finishRequests();
        // Asking from Erin's row first selects Erin, at index 3, in the user spinner.
        assertEquals(3, users.getSelectedItemPosition());
        assertEquals(mainView.getString(R.string.noTrack), ShadowToast.getTextOfLatestToast());
        assertTrue(markers(mainView, false).isEmpty());

        users.setSelection(0);
        mainView.findViewById(R.id.TextView_begin).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Calendar begin = Calendar.getInstance();
        // The start is three hours before now. The date is set from the same Calendar because
        // going back three hours can cross midnight.
        begin.add(Calendar.HOUR_OF_DAY, -3);
        ((DatePicker) picker.findViewById(R.id.DatePicker_selecttime)).updateDate(begin.get(Calendar.YEAR), begin.get(Calendar.MONTH), begin.get(Calendar.DAY_OF_MONTH));
        TimePicker time = picker.findViewById(R.id.TimePicker_selecttime);
        time.setCurrentHour(begin.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(begin.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's result reach the start label before it is read.
        idleMain();
        assertEquals(CommonUtil.getTimeString("MM-dd HH:mm", begin), text(mainView, R.id.TextView_begin));
        getTrack(mainView);
        // The user at index 0 has a track in this range. It shows as two track markers and a
        // single polyline.
        assertEquals(2, markers(mainView, false).size());
        assertEquals(1, map(mainView).getPolylines().size());
    }

    @Test
    public void aReplyWithoutPositionsLeavesNoUserMarkers() throws IOException {
        // An empty positions file means no user has reported a position. The property is cleared
        // in finally so later tests use the default data.
        Path nobody = Files.createTempDirectory("positions");
        Files.writeString(nobody.resolve("positions.txt"), "");
        System.setProperty("stub.server.dir", nobody.toString());   // no user has reported a position
        try {
            MainView mainView = mapOfField(loginAs("alice", "alice123"));
            assertTrue(markers(mainView, true).isEmpty());
        } finally {
            System.clearProperty("stub.server.dir");
        }
    }

    @Test
    public void ownLocationIsShownAndTheCameraFollowsTheControls() {
        MainView mainView = mapOfField(loginAs("alice", "alice123"));
        GoogleMap map = map(mainView);
        Location location = at(37.5, -122.25);
        // The fix is stamped with the current time, as a live fix would be.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mainView.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idleMain();
        Marker me = ReflectionHelpers.getField(mainView, "Marker_google_myPosition");
        assertTrue(map.getMarkers().contains(me));
        assertEquals(new LatLng(37.5, -122.25), me.getPosition());
        assertEquals(me.getPosition(), map.getCameraTarget());
        // The first fix centres the camera at zoom 14. Each + or - steps the zoom by one: 14 to
        // 15, then down to 13.
        assertEquals(14f, map.getCameraZoom(), 0);

        click(mainView, "+");
        assertEquals(15f, map.getCameraZoom(), 0);
        click(mainView, "-");
        click(mainView, "-");
        assertEquals(13f, map.getCameraZoom(), 0);
        mainView.findViewById(R.id.ImageView_up).performClick();
        // Panning up moves the target north. "Me" brings it back to the own marker.
        assertTrue(map.getCameraTarget().latitude > 37.5);
        click(mainView, "Me");
        assertEquals(me.getPosition(), map.getCameraTarget());

        Spinner mode = mainView.findViewById(R.id.Spinner_mapMode);
        // Mode 1 is hybrid. Mode 2 is normal with traffic on.
        mode.setSelection(1);
        idleMain();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        mode.setSelection(2);
        idleMain();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTrue(map.isTrafficEnabled());
    }

    @Test
    public void mapWithoutPrivilegeShowsNoPositions() {
        // Bob lacks the map privilege, so the tab only shows a toast and no markers.
        MainView mainView = loginAs("bob", "bob123");
        mainView.findViewById(R.id.LinearLayout_tab2).performClick();
        finishRequests();
        assertEquals(mainView.getString(R.string.noPrivilege), ShadowToast.getTextOfLatestToast());
        assertTrue(map(mainView).getMarkers().isEmpty());
    }

    @Test
    public void trackRangeStaysPositiveAndWithinTwelveHours() {
        MainView mainView = loginAs("bob", "bob123");
        mainView.findViewById(R.id.LinearLayout_tab2).performClick();
        // The first argument picks the bound: 1 is the start, 2 is the end. Months count from 0,
        // so 4 is May. When the order or the 12 h limit breaks, the other bound moves to one hour
        // away. For example, a start of 13:30 against an end of 12:00 makes the end 14:30.
        mainView.setTime(2, 2024, 4, 1, 12, 0);
        mainView.setTime(1, 2024, 4, 1, 13, 30);   // after the end: the end follows
        assertEquals("05-01 14:30", text(mainView, R.id.TextView_end));
        mainView.setTime(1, 2024, 4, 1, 2, 0);     // 12.5 h before the end
        assertEquals("05-01 03:00", text(mainView, R.id.TextView_end));
        mainView.setTime(2, 2024, 4, 1, 14, 0);    // within 12 h: the start stays
        assertEquals("05-01 02:00", text(mainView, R.id.TextView_begin));
        mainView.setTime(2, 2024, 4, 1, 1, 0);     // before the start: the start follows
        assertEquals("05-01 00:00", text(mainView, R.id.TextView_begin));
        mainView.setTime(2, 2024, 4, 1, 13, 0);    // 13 h after the start
        assertEquals("05-01 12:00", text(mainView, R.id.TextView_begin));
    }

    @Test
    public void serverTimeAndChinaMapConversions() {
        // The device zone is set to UTC+9 and restored in finally, which shows the results do not
        // follow the local zone.
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // 1714579200000 is 16:00 UTC. The result, 09:00, is seven hours behind it.
            assertEquals("2024-05-01 09:00:00", CommonUtil.convertTimeZoneToMinus7(1714579200000L));
            // Shifts 09:00 forward by 16 h, from UTC-7 to the UTC+9 default zone, which lands on
            // the next day.
            assertEquals("2024-05-02 01:00:00", CommonUtil.transTime("2024-05-01 09:00:00", 1));
            // Text that cannot be parsed comes back unchanged.
            assertEquals("bad", CommonUtil.transTime("bad", 1));
        } finally {
            TimeZone.setDefault(saved);
        }
        // A point in Beijing is shifted by about 0.0014 in latitude and 0.0062 in longitude. A
        // point in San Francisco comes back exactly as given.
        LatLng beijing = CoordinateUtil.wgs2gg(at(39.915, 116.404));
        assertEquals(39.9164, beijing.latitude, 2e-4);
        assertEquals(116.4102, beijing.longitude, 2e-4);
        assertEquals(new LatLng(37.7749, -122.4194), CoordinateUtil.wgs2gg(at(37.7749, -122.4194)));
    }

    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }
}
