package com.rennelin.jamesadamftidgitaf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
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
    private static int laidOutSpanCount() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-land")
    public void landscapeGridTakesTheColumnCountClosestToThePortraitColumnWidth() {
        // 470 px wide against 320 / 2 = 160 px columns: three columns of 156 px come closest
        assertEquals(3, laidOutSpanCount());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port")
    public void portraitGridKeepsTheGivenColumnCount() {
        assertEquals(2, laidOutSpanCount());
    }

    @Test
    public void longCheckboxPreferenceTitleWraps() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A long title that would be cut to one line in a plain check box preference");
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(preference.getLayoutResource(), null);
        inflater.inflate(preference.getWidgetLayoutResource(),
                (android.view.ViewGroup) view.findViewById(android.R.id.widget_frame));
        TextView title = view.findViewById(android.R.id.title);
        assertEquals(1, title.getMaxLines());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
