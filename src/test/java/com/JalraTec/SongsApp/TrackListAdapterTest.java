package com.JalraTec.SongsApp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndReportTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> reported = new ArrayList<String>();
        Playlist playlist = PlaylistTest.build595();
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new TrackListAdapter(activity, new TrackListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                reported.add("click " + position);
            }
        }, new TrackListAdapter.ItemContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                reported.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_audio527595));
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        TextView title = (TextView) row.findViewById(R.id.row_title);
        assertEquals("Evening Tone", title.getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle() & Typeface.BOLD);
        assertEquals("▶", ((TextView) row.findViewById(R.id.row_state)).getText().toString());
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.row_state)).getText().toString());

        list.getChildAt(2).performClick();
        row.performLongClick();
        assertEquals("[click 2, menu 1]", reported.toString());
    }
}
