/*
 * Every public helper goes through add with an id, a title string and an optional drawable. add
 * looks the id up first, so calling a helper on each menu preparation still leaves a single item.
 * Action items ask for room in the app bar, and overflow items never appear there. The three task
 * helpers share one share-and-note pair and differ only in what they add around it.
 */
package org.welnedor.android.taxi.util;

import android.view.Menu;
import android.view.MenuItem;

import org.welnedor.android.taxi.R;

/**
 * Options-menu items shared by the screens. Callers add them in onPrepareOptionsMenu, which runs
 * each time the menu is shown, so an item already in the menu is not added again. The screen (or
 * its activity) handles the item ids in onOptionsItemSelected.
 */
public class MenuUtil {

    /**
     * When an item with the id is found, it keeps the title, icon and show-as-action it already
     * has, so these arguments only matter on the first call. An icon of 0 means no icon is set.
     */
    private static MenuItem add(Menu menu, int id, int title, int icon, int showAsAction) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            item = menu.add(Menu.NONE, id, Menu.NONE, title);
            if (icon != 0) {
                item.setIcon(icon);
            }
            item.setShowAsAction(showAsAction);
        }
        return item;
    }

    private static MenuItem addAction(Menu menu, int id, int title, int icon) {
        return add(menu, id, title, icon, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    private static MenuItem addOverflow(Menu menu, int id, int title) {
        return add(menu, id, title, 0, MenuItem.SHOW_AS_ACTION_NEVER);
    }

    public static void addRefresh(Menu menu) {
        // Refresh passes icon 0, so when it gets room in the bar it shows as its title text.
        addAction(menu, R.id.refresh, R.string.menu_refresh, 0);
    }

    public static void addMap(Menu menu) {
        addAction(menu, R.id.map, R.string.menu_map, R.drawable.btn_mapview);
    }

    public static void addDriverList(Menu menu) {
        addAction(menu, R.id.nearby_list, R.string.menu_driver_list, R.drawable.btn_list);
    }

    public static void addShare(Menu menu) {
        addAction(menu, R.id.share, R.string.menu_share, R.drawable.actionbar_icon_share_white);
    }

    public static void addMenuInfo(Menu menu) {
        addAction(menu, R.id.menu_info, R.string.menu_info, R.drawable.btn_info);
    }

    public static void addFavAddressAddMenu(Menu menu) {
        addAction(menu, R.id.menu_add_fav_addr, R.string.add_fav_address, R.drawable.btn_add);
    }

    public static void addOffline(Menu menu) {
        addOverflow(menu, R.id.offline, R.string.offline);
    }

    public static void addEditProfile(Menu menu) {
        addOverflow(menu, R.id.edit_profile, R.string.about_profile_edit);
    }

    public static void addLogout(Menu menu) {
        addOverflow(menu, R.id.logout, R.string.about_logout);
    }

    public static void addSuggestion(Menu menu) {
        addOverflow(menu, R.id.suggestion, R.string.menu_suggestion);
    }

    public static void addAbout(Menu menu) {
        addOverflow(menu, R.id.about, R.string.about);
    }

    /** Donation history and the saved credit card (DriverSettingDonateFragment). */
    public static void addDonateMenu(Menu menu) {
        // Both entries go to the overflow; the fragment named above handles the two ids.
        addOverflow(menu, R.id.donate_history, R.string.donate_history_title);
        addOverflow(menu, R.id.credit_card, R.string.credit_card_info);
    }

    /** Passenger's open task: complete, share, note. */
    public static void addUserTaskMenu(Menu menu) {
        // Only the passenger version offers completing the task; the driver version is the share
        // and note pair alone.
        addOverflow(menu, R.id.complete_task, R.string.complete_task);
        addTaskShareAndNote(menu);
    }

    /** Driver's open task: share, note. */
    public static void addDriverTaskMenu(Menu menu) {
        addTaskShareAndNote(menu);
    }

    /** An ended task (finished, cancelled or rejected): share, note, archive. */
    public static void addCanArchiveTaskMenu(Menu menu) {
        addTaskShareAndNote(menu);
        // Archive is offered only for ended tasks and comes after the note entry in the overflow.
        addOverflow(menu, R.id.archive, R.string.task_archive);
    }

    private static void addTaskShareAndNote(Menu menu) {
        // Uses R.id.share_task rather than R.id.share, with the same title and icon as addShare,
        // so onOptionsItemSelected can tell sharing a task apart from the general share.
        addAction(menu, R.id.share_task, R.string.menu_share, R.drawable.actionbar_icon_share_white);
        addOverflow(menu, R.id.edit_task_note, R.string.task_note_title);
    }
}
