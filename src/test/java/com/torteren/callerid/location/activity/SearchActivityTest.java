/*
 * Drives SearchActivity under Robolectric against a LookupServer started per test on a fresh port.
 * Each test opens a new activity, may pick a calling code, searches through Start's helpers and
 * checks rows, toasts, loader and saved preferences; a page hit is expected first, a page miss
 * falls back to the API, and history numbers need no request.
 */
package com.torteren.callerid.location.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.sun.net.httpserver.HttpServer;
import com.torteren.callerid.location.adapter.DisplaySearchContactListAdapter;
import com.torteren.callerid.location.adapter.SearchContactListAdapter;
import com.torteren.callerid.location.utils.PrefUtils;
import com.torteren.callerid.location.utils.Utils;

import java.nio.file.Paths;
import java.time.Duration;

import lookup.LookupServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Expected rowText of the two looked-up numbers: name, "+cc number", address and carrier
     * joined by " | ".
     */
    private static final String JANE = "Jane Holloway | +44 2079460001 | 12 Mill Lane, Leeds | Vodafone UK";
    private static final String OMAR = "Omar Haddad | +44 2079460002 | 3 Quay Street, Bristol | O2 UK";
    /**
     * One saved history entry in stored JSON form, with no image key; ANN is the row it should
     * give.
     */
    private static final String SAVED = "[{\"name\":\"Ann Lee\",\"address\":\"1 Elm Road\",\"carrier\":\"EE\","
            + "\"cc\":\"44\",\"phonenumber\":\"2079460077\"}]";
    private static final String ANN = "Ann Lee | +44 2079460077 | 1 Elm Road | EE";

    /**
     * Robolectric gives each test a fresh application, so preferences saved in one test are gone
     * in the next.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void startStandIns() throws Exception {
        server = LookupServer.start(Paths.get("stubs/lookup"));
    }

    @After
    public void stopStandIns() {
        server.stop(0);
    }

    /**
     * setup() creates, starts, resumes and shows the activity; e.g. cc "44" selects GB.
     */
    private SearchActivity open(String cc) {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        if (cc != null) {
            activity.spCountryPicker.setCountryForPhoneCode(Integer.parseInt(cc));
        }
        return activity;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private boolean keyboardShown() {
        // Read from the shadow of the input method manager, which records show and hide requests.
        return shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    @Test
    public void openingShowsKeyboardSavedCodeAndHistory() {
        SearchActivity first = open(null);
        assertTrue(keyboardShown());
        // With empty preferences the code comes from Robolectric's default US locale, and with no
        // history the list stays hidden.
        assertEquals("1", first.spCountryPicker.getSelectedCountryCode());
        assertEquals(View.GONE, first.searchList.getVisibility());

        // Saved under the key the activity reads; the second opening must take 49 from it and show
        // the saved entry.
        Utils.saveCountryCode(app, "pref_valid_cc", "49");
        PrefUtils.setSearchContactInfo(app, SAVED);
        SearchActivity activity = open(null);
        assertEquals("49", activity.spCountryPicker.getSelectedCountryCode());
        assertEquals(View.VISIBLE, activity.searchList.getVisibility());
        // Class identity, not instanceof, since DisplaySearchContactListAdapter is itself a
        // SearchContactListAdapter.
        assertSame(DisplaySearchContactListAdapter.class, activity.searchList.getAdapter().getClass());
        assertEquals(ANN, Start.rowText(activity, 0));
    }

    @Test
    public void pickingACountrySavesItsCodeForTheNextOpening() {
        open("81");
        // The selection callback runs only once the main looper does, so the saved code is read
        // after idle().
        idle();
        assertEquals("81", Utils.getCountryCode(app, "pref_valid_cc"));
        assertEquals("81", open(null).spCountryPicker.getSelectedCountryCode());
    }

    @Test
    public void pageHitShowsItsRowAndJoinsHistory() throws Exception {
        SearchActivity activity = open("44");
        Start.search(activity, "2079460001");
        assertSame(SearchContactListAdapter.class, activity.searchList.getAdapter().getClass());
        assertEquals(JANE, Start.rowText(activity, 0));
        assertTrue(PrefUtils.getSearchContactInfo(app).matches(".*Jane Holloway.*http://127.0.0.1:\\d+/picture.png.*"));
    }

    @Test
    public void pageMissFallsBackToApiAndNextPageHitComesFromThePage() throws Exception {
        SearchActivity activity = open("44");
        // This number is expected to miss on the page and come from the API, and still be saved.
        Start.search(activity, "2079460002");
        assertEquals(OMAR, Start.rowText(activity, 0));
        assertTrue(PrefUtils.getSearchContactInfo(app).contains("Omar Haddad"));

        Start.search(activity, "2079460001");
        assertEquals(JANE, Start.rowText(activity, 0));
    }

    @Test
    public void apiAnswersOtherThanAHit() throws Exception {
        SearchActivity activity = open("44");
        Start.search(activity, "2079460003");
        // An API hit with a blank name shows as given but must not be saved, leaving "[]".
        assertEquals(" | +44 2079460003 | Unknown | EE", Start.rowText(activity, 0));
        assertEquals("[]", PrefUtils.getSearchContactInfo(app));

        Start.search(activity, "2079460009");
        assertTrue(ShadowToast.showedToast("No record for 442079460009"));
        Start.search(activity, "20794abc");
        assertTrue(ShadowToast.showedToast("Please try again.."));

        // Only the API is repointed, to a path with no handler that the JDK server answers with
        // 404; the loader must hide and nothing be saved. The next @Before sets the property
        // again.
        System.setProperty("lookup.api", System.getProperty("lookup.api").replace("/api", "/missing"));
        Start.search(activity, "2079460002");
        assertEquals(View.GONE, activity.img_save_loader.getVisibility());
        assertFalse(PrefUtils.getSearchContactInfo(app).contains("Omar"));
    }

    @Test
    public void pageWithFewerFieldsOrNoAnswerKeepsNothingStale() throws Exception {
        SearchActivity activity = open("44");
        Start.search(activity, "2079460001");
        // After a full hit, a page entry without address or carrier must show them blank, not the
        // previous values.
        Start.search(activity, "2079460006");
        assertEquals("Ray Cole | +44 2079460006 |  | ", Start.rowText(activity, 0));
        Start.search(activity, "2079460004");
        assertEquals("Lee Park | +44 2079460004 | 5 Dock Road, Hull | ", Start.rowText(activity, 0));
        // A 404 from the page must give the retry toast and save nothing.
        System.setProperty("lookup.page", System.getProperty("lookup.page").replace("/search", "/missing"));
        Start.search(activity, "2079460005");
        assertTrue(ShadowToast.showedToast("Please try again.."));
        assertFalse(PrefUtils.getSearchContactInfo(app).contains("2079460005"));
    }

    @Test
    public void resultIsSavedUnderTheNumberLookedUp() throws Exception {
        SearchActivity activity = open("1");
        // cc 44 is passed while the picker shows 1; the row must show +44, so the lookup follows
        // the code passed in.
        activity.SearchContactData("2079460002", "44");
        Start.await(activity);
        assertEquals(OMAR, Start.rowText(activity, 0));
    }

    @Test
    public void numberInHistoryShowsAtOnceWithNoRequest() throws Exception {
        PrefUtils.setSearchContactInfo(app, SAVED);
        SearchActivity activity = open("44");
        server.stop(0);
        Start.search(activity, "2079460077");
        assertEquals(View.GONE, activity.img_save_loader.getVisibility());
        assertSame(SearchContactListAdapter.class, activity.searchList.getAdapter().getClass());
        assertEquals(ANN, Start.rowText(activity, 0));
    }

    @Test
    public void emptyFieldDoesNothing() throws Exception {
        SearchActivity activity = open("44");
        // The search action on an empty field must start nothing: no loader, list or clear button.
        activity.etSearchNumber.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.GONE, activity.img_save_loader.getVisibility());
        assertEquals(View.GONE, activity.searchList.getVisibility());
        assertEquals(View.GONE, activity.ivClose.getVisibility());
    }

    @Test
    public void clearEmptiesFieldAndShowsHistoryAgain() throws Exception {
        PrefUtils.setSearchContactInfo(app, SAVED);
        SearchActivity activity = open("44");
        Start.search(activity, "2079460077");
        // The field is made current focus first, since the clear click is expected to hide the
        // keyboard too.
        shadowOf(activity).setCurrentFocus(activity.etSearchNumber);
        activity.ivClose.performClick();
        assertEquals("", activity.etSearchNumber.getText().toString());
        assertEquals(View.GONE, activity.ivClose.getVisibility());
        assertFalse(keyboardShown());
        assertSame(DisplaySearchContactListAdapter.class, activity.searchList.getAdapter().getClass());
    }

    @Test
    public void backClosesWithResultOk() {
        SearchActivity activity = open(null);
        activity.ivBack.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void tappingHistoryRowShowsThatEntry() {
        PrefUtils.setSearchContactInfo(app, SAVED);
        SearchActivity activity = open("1");
        // The row is bound to a detached holder; its click must swap in the plain result adapter
        // showing the saved entry with its own +44.
        Start.row(activity, 0).performClick();
        assertSame(SearchContactListAdapter.class, activity.searchList.getAdapter().getClass());
        assertEquals(ANN, Start.rowText(activity, 0));
    }

    @Test
    public void cleaningHistorySavesEmptyListAndHidesIt() {
        PrefUtils.setSearchContactInfo(app, SAVED);
        SearchActivity activity = open(null);
        activity.setCleanAdapter();
        assertEquals("[]", PrefUtils.getSearchContactInfo(app));
        assertEquals(View.GONE, activity.searchList.getVisibility());
    }

    @Test
    public void interstitialLoadsToastsAndShows() {
        SearchActivity activity = open(null);
        activity.loadInterstitialAd();
        // idle() runs the stub ad's posted load; the test then expects the listener's toast and
        // the activity to call show().
        idle();
        assertTrue(ShadowToast.showedToast("Ad loaded"));
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").stream().anyMatch(log -> log.msg.startsWith("shown")));
    }
}
