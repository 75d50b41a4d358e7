/*
 * Walks the contact directory and its search screen: the directory is fetched into the local
 * database, a department is opened, and the search screen is used for local filtering, remote
 * search and adding a frequent contact. openSearch does the shared path and returns the search
 * screen with the department's people listed. Its fromType argument decides whether the user
 * themself appears in the list. addFrequentContact changes static switches and portal data, and
 * resets them in finally so later tests are unaffected.
 */
package com.minonix.iportal.search;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.Urls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact directory and its search (local index and remote). */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        AppHost.login("zhangsan", "123456");
    }

    private static long departments() {
        try {
            // An exception counts as -1, so the polling wait keeps trying instead of failing on a
            // table not yet made.
            return DBHelper.getInstance(RuntimeEnvironment.getApplication()).getDepartmentDao().countOf();
        } catch (Exception e) {
            return -1;
        }
    }

    private static void click(ListView list, int position) {
        // The row view is built fresh from the adapter, so a row can be clicked whether or not the
        // list has laid it out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        AppHost.idle();
    }

    private static String row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        // Joins name and phone with one space, as the assertions expect.
        return ((TextView) view.findViewById(R.id.name_searchresult)).getText() + " "
                + ((TextView) view.findViewById(R.id.mobile_searchresult)).getText();
    }

    private SearchContactActivity openSearch(int fromType) {
        // the contacts button of the contacts tab: the directory is fetched, then shown
        ContactUtilNew.initContactFomeNet(RuntimeEnvironment.getApplication(), false);
        // Three departments in the local database show the fetch has finished.
        assertTrue(AppHost.waitFor(() -> departments() == 3, 10000));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class);
        intent.putExtra("fromType", fromType);
        ContactActivity contacts = host.launch(ContactActivity.class, intent);
        ListView list = contacts.findViewById(R.id.contact_listview);
        // Two entries at the top level before any department is opened.
        assertEquals(2, list.getCount());
        click(list, 0);
        // The screen's text is the assertion message, so a failure shows what was on screen.
        assertTrue(AppHost.describe(contacts), AppHost.describe(contacts).contains("[计算机学院]"));
        // 软件工程系, then 李四 and 张三 (by pinyin)
        assertEquals(3, list.getCount());
        contacts.findViewById(R.id.contact_search_layout).performClick();
        SearchContactActivity search = (SearchContactActivity) host.next(contacts, 2000);
        // The search screen is scoped to the opened department, id 1.
        assertEquals(1L, search.getIntent().getLongExtra("deptId", 0));
        // choosing frequent contacts (fromType other than 0) leaves yourself out
        String people = fromType == 0 ? "2" : "1";
        TextView total = search.findViewById(R.id.total_searchcontact);
        // Waits for the people count: 2 normally, 1 when the user is left out.
        assertTrue(AppHost.waitFor(() -> people.equals(total.getText().toString()), 5000));
        return search;
    }

    @Test
    public void departmentSearchMatchesNamePhoneAndLoginName() {
        SearchContactActivity search = openSearch(0);
        EditText box = search.findViewById(R.id.searchtext_sc);
        ListView list = search.findViewById(R.id.listView_sc);

        box.setText("lisi");
        AppHost.idle();
        assertEquals(1, list.getCount());
        assertEquals("李四 lisi", row(list, 0));

        // A phone fragment matches by substring.
        box.setText("0001");
        AppHost.idle();
        assertEquals(1, list.getCount());
        assertEquals("张三 13800000001", row(list, 0));

        // 王五 is in another department
        box.setText("王");
        AppHost.idle();
        assertEquals(0, list.getCount());
        // With no match, the list's empty view is shown.
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());

        // blank text shows the department's whole list again
        box.setText("  ");
        AppHost.idle();
        assertEquals(2, list.getCount());
        assertEquals("2", ((TextView) search.findViewById(R.id.total_searchcontact)).getText().toString());

        click(list, 0);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(ContactUserDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("李四", detail.getStringExtra("userName"));
        // Tapping row 0 opens the detail screen with that person's user id, 2.
        assertEquals(2L, detail.getLongExtra("user", 0));
    }

    @Test
    public void remoteSearchReplacesTheListAndEditingRestoresIt() {
        SearchContactActivity search = openSearch(0);
        EditText box = search.findViewById(R.id.searchtext_sc);
        ListView list = search.findViewById(R.id.listView_sc);

        box.setText("王");
        AppHost.idle();
        search.findViewById(R.id.remote_search_layout).performClick();
        // The remote search replaces the empty local result with the single match from the portal.
        assertTrue(AppHost.waitFor(() -> list.getCount() == 1, 5000));
        assertTrue(row(list, 0).startsWith("王五"));
        // The alphabet bar is hidden while remote results are shown.
        assertEquals(View.INVISIBLE, search.findViewById(R.id.myaz_view).getVisibility());

        box.setText("");
        AppHost.idle();
        // Clearing the text brings back the department's two people and the alphabet bar.
        assertEquals(2, list.getCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.myaz_view).getVisibility());
    }

    @Test
    public void addFrequentContact() {
        // IndexBarType 1 makes rows show the add-contact mark; it is static, so finally resets it.
        Urls.IndexBarType = 1;
        try {
            SearchContactActivity search = openSearch(1);
            ListView list = search.findViewById(R.id.listView_sc);
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("李四", ((TextView) row.findViewById(R.id.name_searchresult)).getText().toString());
            row.findViewById(R.id.txt_user_conncat_search_add).performClick();
            assertTrue(AppHost.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
            // Exactly one frequent contact is stored for owner 1.
            assertEquals(1, AppHost.server().getStore().findAll("favoriteContacts", "ownerId", 1).size());
            // The row is rebuilt from the adapter to see its refreshed state.
            row = list.getAdapter().getView(0, null, list);
            assertEquals(View.VISIBLE, row.findViewById(R.id.txt_user_conncat_search_added).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.txt_user_conncat_search_add).getVisibility());
        } finally {
            Urls.IndexBarType = 0;
            // ContactActivity.fromType is static and was set by opening with fromType 1, so it is
            // reset too.
            ContactActivity.fromType = 0;
            // Removes the added contact so a rerun starts with none.
            AppHost.server().getStore().delete("favoriteContacts", "ownerId", 1);
        }
    }
}
