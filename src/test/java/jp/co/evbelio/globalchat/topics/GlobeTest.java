/*
 * Drives the globe screen from the top screen after a sign-up and reaches its GlobeController by
 * reflection on a private field of GlobeFragment. The first test checks the loaded map tile, then
 * the flag markers and their per-country counts, then how selecting a country flag or its count
 * popup narrows the user list and the topic tabs, and how the toolbar flag removes that filter.
 * Markers are told apart only by the "type" and "country_code" entries of the map each carries as
 * its userObject. The second test only checks that flags appear for a user whose country code is
 * XK.
 */
package jp.co.evbelio.globalchat.topics;

import static jp.co.evbelio.globalchat.topics.TopicsTest.list;
import static jp.co.evbelio.globalchat.topics.TopicsTest.topScreen;
import static jp.co.evbelio.globalchat.topics.TopicsTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.mousebird.maply.GlobeController;
import com.mousebird.maply.MaplyImageTile;
import com.mousebird.maply.MaplyTileID;
import com.mousebird.maply.ScreenMarker;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import jp.co.evbelio.globalchat.AppTestBase;
import jp.co.evbelio.globalchat.MainActivity;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragment;
import jp.co.evbelio.globalchat.globe.GlobeFragment;

/** The globe: tiles, flags of the countries with topics, users of a country, the country filter. */
public class GlobeTest extends AppTestBase {

    @Test
    public void globeFlagListsUsersAndItsPopupFiltersTheTopics() throws Exception {
        signUp("Taro", "JP", 1);
        MainActivity top = topScreen();
        GlobeFragment globe = openGlobe(top);
        GlobeController controller = controller(globe);
        // the world tile of the bundled mbtiles file
        Map<MaplyTileID, MaplyImageTile> tiles = controller.getLayers().get(0).getLoadedTiles();
        // Waits for at least one tile before reading one, because next() on an empty map's values
        // would throw NoSuchElementException.
        waitFor("tiles", () -> !tiles.isEmpty());
        assertTrue(tiles.values().iterator().next().getBitmap().getWidth() > 0);

        // a flag per country with topics, counted by the posters' country
        waitFor("flags", () -> controller.getScreenMarkers().size() > 0);
        // A TreeMap sorts the codes, so toString gives a fixed order such as BR before FR,
        // whatever order the markers come in; a code seen on several markers keeps the last count
        // put.
        Map<String, String> counts = new TreeMap<>();
        for (ScreenMarker m : controller.getScreenMarkers()) {
            Map<String, String> info = (Map<String, String>) m.userObject;
            counts.put(info.get("country_code"), info.get("count"));
        }
        assertEquals("{BR=1, FR=2, JP=3, KR=2, US=2}", counts.toString());

        View users = globe.getView().findViewById(R.id.user_list);
        // Checks only the first three names with startsWith, so more users after them do not fail
        // the test.
        waitFor("users", () -> texts(users).startsWith("Taro\nYui\nLucas\n"));
        // Selecting the "country" marker for FR narrows the same user list view down to the single
        // French user.
        controller.simulateSelect(marker(controller, "country", "FR"));
        waitFor("users of France", () -> texts(users).equals("Camille\n"));

        // the count popup over the flag narrows every tab to that country
        controller.simulateSelect(marker(controller, "popup", "FR"));
        // Gives the globe time to close; the popup marker, unlike the country marker, takes the
        // user back to the topic tabs.
        settle(300);
        assertNull(TopicsTest.shown(top, GlobeFragment.class));
        waitFor("French topics", () -> texts(list(top, "Popular", 1)).equals(
                "CROISSANT OR BAGUETTE?\n1\nCamille\n4 comments\nWEEKEND IN KYOTO\n2\nCamille\n3 comments\n"));

        // the toolbar flag takes the filter off again, here on a category tab
        TopicsTest.tapTab(top, "Travel");
        ImageView flag = top.findViewById(R.id.toolbar_flag_image);
        assertNotNull(flag.getDrawable());
        flag.performClick();
        // Tapping the toolbar flag asks for confirmation first, and the filter is only lifted by
        // the dialog's positive button.
        AlertDialogFragment cancel = waitShown(top, AlertDialogFragment.class);
        ((AlertDialog) cancel.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("all travel topics", () -> texts(list(top, "Travel", 2)).contains("HIKING TRAILS\n"));
        // An empty toolbar flag image is how the screen shows that no country filter is set.
        assertNull(flag.getDrawable());
    }

    /** A user of a country with no capital in Capitals.json (Kosovo) still gets the globe and its flags. */
    @Test
    public void globeOpensForACountryWithNoCapital() throws Exception {
        // XK has no capital entry, so this only checks that flags still load instead of the globe
        // failing on that lookup.
        signUp("Arben", "XK", 1);
        GlobeController controller = controller(openGlobe(topScreen()));
        waitFor("flags", () -> controller.getScreenMarkers().size() > 0);
    }

    /** The globe button, once the top screen's topics are listed. */
    private static GlobeFragment openGlobe(MainActivity top) {
        // The Popular list is waited for first, so the globe opens only after the top screen has
        // its topics.
        list(top, "Popular", 8);
        top.findViewById(R.id.globe_button).performClick();
        return waitShown(top, GlobeFragment.class);
    }

    private static GlobeController controller(GlobeFragment globe) throws ReflectiveOperationException {
        // The field is read by name, so renaming globeController in GlobeFragment makes both tests
        // fail with NoSuchFieldException.
        Field field = GlobeFragment.class.getDeclaredField("globeController");
        field.setAccessible(true);
        return (GlobeController) field.get(globe);
    }

    private static ScreenMarker marker(GlobeController controller, String type, String country) {
        for (ScreenMarker m : controller.getScreenMarkers()) {
            Map<String, String> info = (Map<String, String>) m.userObject;
            // Markers with no userObject map are skipped; the first marker matching both type and
            // country wins.
            if (info != null && type.equals(info.get("type")) && country.equals(info.get("country_code"))) return m;
        }
        // Failing with a message that names the marker type and country makes a missing flag easy
        // to read in the test report.
        throw new AssertionError("no " + type + " marker for " + country);
    }
}
