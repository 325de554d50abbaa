/*
 * Shared helpers for Robolectric tests of the screens. launch creates an AppHost and keeps it, the
 * activity controller and the activity in fields that every other helper reads, so it must run
 * first. Helpers reach rows by laying out the list, press views or pick context and options menu
 * entries by calling the activity's handlers directly, then call host.run so queued work finishes
 * before the test asserts. Menu entries are matched by their shown title, and each lookup builds
 * the row's context menu anew.
 */
package com.JalraTec.SongsApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** What the tests of the three screens share: the host, the rows and their context menus. */
abstract class ScreenTest<T extends Activity> {
    AppHost host;
    ActivityController<T> controller;
    T screen;

    void launch(Class<T> screenClass) throws Exception {
        host = new AppHost();
        controller = host.launch(screenClass);
        screen = controller.get();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Measuring and laying out at exactly 1080 by 1920 pixels makes the RecyclerView bind the rows
     * that fit; a row past that height has no view holder, and reading itemView then throws a
     * NullPointerException.
     */
    View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        // Runs the work the click queued, so its effects are visible when this returns.
        host.run();
    }

    void tap(int position) {
        row(position).performClick();
        host.run();
    }

    /** The context menu a long press on the row opens. */
    ContextMenu contextMenu(int position) {
        // The row fills this menu through createContextMenu as a long press would, without
        // simulating the press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Picks the entry of the row's context menu with this title. */
    void choose(int position, int title) {
        MenuItem entry = find(position, title);

        // find gives null when no entry has this title; the error names the title and the row
        // instead.
        if (entry == null) {
            throw new AssertionError("no " + screen.getString(title) + " for row " + position);
        }

        screen.onContextItemSelected(entry);
        host.run();
    }

    /** Picks the row's delete entry for the cached file of this link and waits until the file is gone. */
    void deleteCachedFile(int position, String link) {
        // Looked up first so the check below knows which file to watch.
        String path = host.cache.getItemPath(link);
        choose(position, R.string.audio_context_menu_delete_cached_file);
        // Deletion runs in the background: at most 50 rounds of waiting, leaving early once the
        // file is gone, after which the file must be absent.
        for (int i = 0; i < 50 && new File(path).exists(); i++) {
            host.waitForBackgroundTasks();
        }
        assertFalse(new File(path).exists());
    }

    /** Picks the row's track info, recreates the screen while the lookup runs, and waits for the info it shows. */
    AlertDialog trackInfoAcrossARecreation(int position, String title) {
        // A paused executor holds the AsyncTask lookup until runAll, so the screen can be
        // recreated while the lookup is still pending.
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        // Picked on the activity that recreate then replaces.
        screen.onContextItemSelected(find(position, R.string.audio_context_menu_track_info));
        controller.recreate();
        // Android shows the saved progress dialog again; Robolectric's showDialog keeps none to restore
        controller.get().showDialog(3);
        // Only now does the held lookup run, after the recreation.
        lookups.runAll();
        return Audio527724Test.waitForInfoDialog(host, title);
    }

    boolean offers(int position, int title) {
        return find(position, title) != null;
    }

    /**
     * Builds a fresh menu on each call, so offers and choose each lay the list out again.
     */
    MenuItem find(int position, int title) {
        ContextMenu menu = contextMenu(position);

        for (int i = 0; i < menu.size(); i++) {
            // Titles are compared with the string resource's text, and the first match wins.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }

        return null;
    }

    /** Picks an entry of the toolbar's options menu. */
    void option(int id) {
        // Runs queued work before the toolbar's menu is read; an id missing from the menu makes
        // findItem give null.
        host.run();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onOptionsItemSelected(menu.findItem(id));
        host.run();
    }

    String sharedText() {
        // getNextStartedActivity takes the next started intent off the shadow's queue, so each
        // call checks a different one.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    void assertToast(int message, Object... args) {
        // Formats the expected text from the resource and its arguments and compares it with the
        // latest toast only.
        assertEquals(screen.getString(message, args), ShadowToast.getTextOfLatestToast());
    }

    /** A context menu entry for a position the list does not have. */
    MenuItem entry(int group, int position) {
        // The item belongs to no menu; only its id, taken from the position, and its group are
        // set.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    static void assertContains(String text, String part) {
        assertTrue("'" + text + "' lacks '" + part + "'", text.contains(part));
    }
}
