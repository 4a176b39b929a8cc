/*
 * Robolectric tests for two custom controls: a grid layout manager whose column count depends on
 * orientation, and a check box preference whose title may wrap. The grid tests put a RecyclerView
 * inside a started activity, let the main looper run the pending layout, then read the span count.
 * The preference test inflates the preference's own layouts by hand and binds them through a test
 * view holder.
 */
package com.rennelin.jamesadamftidgitaf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    // Lays out a RecyclerView with a two-column ColumnGridLayoutManager, attached before its first layout
    private static RecyclerView laidOutGrid() {
        // setupActivity creates, starts and resumes the activity, so the RecyclerView is attached
        // to a live window.
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(recyclerView);
        // Layout is posted to the main looper, so the span count can be read only after the looper
        // has drained.
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    private static int spanCount(RecyclerView recyclerView) {
        return ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-land")
    public void landscapeGridTakesTheColumnCountClosestToThePortraitColumnWidth() {
        // 470 px wide against 320 / 2 = 160 px columns: three columns of 156 px come closest
        RecyclerView recyclerView = laidOutGrid();
        assertEquals(3, spanCount(recyclerView));

        // Attached again, it still counts from the given two columns
        Activity activity = (Activity) recyclerView.getContext();
        // Replacing the content with a plain view detaches the grid, so setting it back runs a
        // fresh attach and layout.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, spanCount(recyclerView));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port")
    public void portraitGridKeepsTheGivenColumnCount() {
        assertEquals(2, spanCount(laidOutGrid()));
    }

    @Test
    public void longCheckboxPreferenceTitleWraps() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A long title that would be cut to one line in a plain check box preference");
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(preference.getLayoutResource(), null);
        // The widget layout goes into the widget_frame slot of the main layout, as the preference
        // framework would place it, so the view holds both parts before binding.
        inflater.inflate(preference.getWidgetLayoutResource(),
                (android.view.ViewGroup) view.findViewById(android.R.id.widget_frame));
        TextView title = view.findViewById(android.R.id.title);
        // Before binding, the inflated layout limits the title to one line.
        assertEquals(1, title.getMaxLines());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        // After binding, Integer.MAX_VALUE means the title has no line limit and can wrap.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
