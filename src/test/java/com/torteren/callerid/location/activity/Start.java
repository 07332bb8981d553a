/*
 * Runs the app from the command line as one Robolectric test and holds the helpers
 * SearchActivityTest shares: search types and fires the action, await polls until the loader
 * hides, and row and rowText bind rows from whichever adapter the list holds.
 */
package com.torteren.callerid.location.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.torteren.callerid.location.R;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.StringJoiner;

import lookup.LookupServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (README): opens SearchActivity under Robolectric with the lookup stand-ins
 * running, picks the country code -Dcc, searches each number of -Dnumbers (comma-separated) and
 * prints each result row and toast. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        LookupServer.start(Paths.get("stubs/lookup"));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Defaults to 44; a non-numeric -Dcc throws NumberFormatException before any search.
        activity.spCountryPicker.setCountryForPhoneCode(Integer.parseInt(System.getProperty("cc", "44")));
        // With no -Dnumbers, "".split(",") gives one empty string, so one empty search runs and
        // prints its header.
        for (String number : System.getProperty("numbers", "").split(",")) {
            // Counted before each search so only a toast raised by it is printed.
            int toasts = ShadowToast.shownToastCount();
            search(activity, number);
            System.out.println("+" + activity.spCountryPicker.getSelectedCountryCode() + " " + number + ":");
            RecyclerView.Adapter<?> adapter = activity.searchList.getAdapter();
            // A null adapter prints no rows.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                System.out.println("  row: " + rowText(activity, i));
            }
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /** Types the number, presses the keyboard's search action and waits while the loader shows. */
    static void search(SearchActivity activity, String number) throws InterruptedException {
        activity.etSearchNumber.setText(number);
        // Delivers the action to the field's editor-action listener as the keyboard would.
        activity.etSearchNumber.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(activity);
    }

    static void await(SearchActivity activity) throws InterruptedException {
        // At most 400 rounds of 50 ms real sleep plus 50 ms of looper time, about 20 s, so a stuck
        // loader can't hang the run; the sleep lets work off the main thread finish, the idle runs
        // what it posts back, and a loader that never shows returns at once.
        for (int i = 0; i < 400 && activity.img_save_loader.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The result list's row at position, as its adapter binds it. */
    @SuppressWarnings("unchecked")
    static View row(SearchActivity activity, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = activity.searchList.getAdapter();
        // A new detached holder of view type 0 each call, so no layout pass is needed; the
        // returned view is not in the list.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(activity.searchList, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Name, number, address and carrier of that row, joined by " | ". */
    static String rowText(SearchActivity activity, int position) {
        View row = row(activity, position);
        StringJoiner text = new StringJoiner(" | ");
        for (int id : new int[]{R.id.tvName, R.id.tvNumber, R.id.tvAddress, R.id.tvCarrier}) {
            // Each id must be a TextView in the row, or this throws.
            text.add(((TextView) row.findViewById(id)).getText());
        }
        return text.toString();
    }
}
