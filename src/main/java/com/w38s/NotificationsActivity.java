/*
 * Shows the user's notifications in two swipeable tabs and builds the bottom navigation with this
 * screen's item highlighted. The toolbar menu offers two actions: mark all notifications read, or
 * delete them through showDeleteDialog and then deleteNotifications. Both server actions follow
 * one pattern. A loading dialog that cannot be canceled is shown and an authenticated request is
 * built through DataStore. When the "success" field is true, a toast appears and this activity
 * restarts from its own intent so the tabs reload. The two tab fragments share one badge taken
 * from the bottom navigation.
 */
package com.w38s;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.travel.app.dialog.ErrorDialog;
import com.w38s.data.DataStore;
import com.app.fragment.NotificationFragment;
import com.w38s.dialog.LoadingDialog;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CustomToast;
import com.travel.app.util.NavigationMenus;

import id.traveldata.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends BaseActivity
{
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Zero resources disable the exit animation, matching the zero-animation entry in
        // onCreate.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_activity);
        setSupportActionBar(findViewById(R.id.toolbar));

        // No enter animation, so the self-restart after mark-as-read or delete swaps screens
        // without visible movement.
        overridePendingTransition(0, 0);

        if( getSupportActionBar() != null )
        {
            // Hides the up arrow, so the toolbar offers no back navigation on this screen.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        BottomNavigationView bottomNavigationView = findViewById(R.id.navigation_bottom);
        // A null tint list keeps each menu icon's own colors instead of tinting them with the
        // view's tint.
        bottomNavigationView.setItemIconTintList(null);

        // The badge on this item starts hidden, allows at most three characters and is passed to
        // both tab fragments below.
        BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(R.id.navb_favorite);
        badge.setVisible(false);
        badge.setMaxCharacterCount(3);

        Menu menu = bottomNavigationView.getMenu();
        // This item stands for the current screen: it gets the notifications icon and stays
        // checked, and menuClickListener ignores taps on it.
        MenuItem itemFavorite = menu.findItem(R.id.navb_favorite);
        itemFavorite.setIcon(R.drawable.nav_bottom_notifications_c);
        itemFavorite.setChecked(true);
        // Applies the font to every top-level item and to every item of any non-empty submenu, one
        // level deep.
        for( int i = 0; i < menu.size(); i++ )
        {
            MenuItem menuItem = menu.getItem(i);
            SubMenu subMenu = menuItem.getSubMenu();
            if( subMenu != null && subMenu.size() > 0 )
            {
                for( int j = 0; j < subMenu.size(); j++ )
                {
                    applyFontToMenuItem(subMenu.getItem(j));
                }
            }

            applyFontToMenuItem(menuItem);
        }

        ViewPager viewPager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabs);

        // Tab order follows the addFragment calls: the all-messages tab first, the unread tab
        // second; the integers 2 and 0 are passed to NotificationFragment as given.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new NotificationFragment(this, 2, badge), getString(R.string.all_messages));
        adapter.addFragment(new NotificationFragment(this, 0, badge), getString(R.string.unread));
        viewPager.setAdapter(adapter);
        // setupWithViewPager creates one tab per adapter page with getPageTitle as its text, so
        // the adapter must be set first and the bold loop below must come after.
        tabLayout.setupWithViewPager(viewPager);

        // Apply the bold typeface to the tab titles
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        // Assumes the TabLayout's first child holds one ViewGroup per tab; each TextView directly
        // inside a tab gets the bold typeface.
        int tabCount = tabStrip.getChildCount();
        for( int j = 0; j < tabCount; j++ )
        {
            ViewGroup tab = (ViewGroup) tabStrip.getChildAt(j);
            int tabChildCount = tab.getChildCount();
            for( int i = 0; i < tabChildCount; i++ )
            {
                View tabViewChild = tab.getChildAt(i);
                if( tabViewChild instanceof TextView )
                {
                    ((TextView) tabViewChild).setTypeface(getBoldTypeface());
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu )
    {
        getMenuInflater().inflate(R.menu.notification, menu);
        return true;
    }

    /**
     * Sends the mark-as-read request with only the stored auth parameters. The dialog is dismissed
     * first in both callbacks. On success the activity restarts so both tabs reload; a false
     * success shows the server's message and malformed JSON shows the parser's message.
     */
    private void markAllAsRead()
    {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);

        final LoadingDialog dialog = builder.create();
        dialog.show();

        DataStore dataStore = DataStore.getInstance(activity);
        Map<String, String> requestParams = dataStore.getAuthParams();
        String requestUrl = dataStore.buildApiUrl("notifications-mark-as-read");
        new ApiClient(this).request(requestUrl, requestParams, new ApiClient.ResponseCallback()
        {
            @Override
            public void onError(String message )
            {
                dialog.dismiss();
                ErrorDialog.showError(activity, message, false);
            }

            @Override
            public void onSuccess(String response )
            {
                dialog.dismiss();
                try
                {
                    JSONObject rootObject = new JSONObject(response);
                    // getBoolean throws JSONException when success is missing or not a boolean,
                    // which lands in the catch below.
                    if( rootObject.getBoolean("success") )
                    {
                        CustomToast.makeToast(activity, getString(R.string.all_notifications_mark_as_read), Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
                        // Starting the same intent and then finishing replaces this screen with a
                        // fresh copy.
                        startActivity(getIntent());
                        finish();
                    }
                    else
                    {
                        ErrorDialog.showError(activity, rootObject.getString("message"), false);
                    }
                }
                catch( JSONException ex )
                {
                    ErrorDialog.showError(activity, ex.getMessage(), false);
                }
            }
        });
    }

    /**
     * Returns early for the current screen's item so it is not passed on; every other item goes to
     * NavigationMenus.
     */
    public void menuClickListener(MenuItem item )
    {
        if( item.getItemId() == R.id.navb_favorite )
        {
            return;
        }

        NavigationMenus.onNavigationItemSelected(activity, item);
    }

    /**
     * Lets the user choose between deleting all notifications and only read ones; cancel just
     * closes the dialog, and confirm passes the choice to deleteNotifications.
     */
    private void showDeleteDialog()
    {
        View dialogView = View.inflate(activity, R.layout.notifications_delete_dialog, null);
        final RadioGroup group = dialogView.findViewById(R.id.type);

        new MaterialAlertDialogBuilder(activity).setView(dialogView).setCancelable(false).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which )
            {
            }
        }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which )
            {
                // Any state other than the all button being checked, including no selection (-1),
                // maps to already_read.
                String selected = group.getCheckedRadioButtonId() == R.id.all ? "all" : "already_read";
                deleteNotifications(selected);
            }
        }).show();
    }

    /**
     * type is sent as the type parameter, either all or already_read as chosen in
     * showDeleteDialog; the request and its handling otherwise mirror markAllAsRead, with a
     * different success toast.
     */
    private void deleteNotifications(final String type )
    {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);

        final LoadingDialog dialog = builder.create();
        dialog.show();

        DataStore dataStore = DataStore.getInstance(activity);
        Map<String, String> requestParams = dataStore.getAuthParams();
        requestParams.put("type", type);
        String requestUrl = dataStore.buildApiUrl("delete-notifications");
        new ApiClient(this).request(requestUrl, requestParams, new ApiClient.ResponseCallback()
        {
            @Override
            public void onError(String message )
            {
                dialog.dismiss();
                ErrorDialog.showError(activity, message, false);
            }

            @Override
            public void onSuccess(String response )
            {
                dialog.dismiss();
                try
                {
                    JSONObject rootObject = new JSONObject(response);
                    if( rootObject.getBoolean("success") )
                    {
                        CustomToast.makeToast(activity, getString(R.string.all_notifications_deleted), Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();
                        startActivity(getIntent());
                        finish();
                    }
                    else
                    {
                        ErrorDialog.showError(activity, rootObject.getString("message"), false);
                    }
                }
                catch( JSONException ex )
                {
                    ErrorDialog.showError(activity, ex.getMessage(), false);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Handles the two toolbar actions from the notification menu and returns true for them;
        // any other item goes to the base implementation.
        if( item.getItemId() == R.id.mark_as_read )
        {
            markAllAsRead();
            return true;
        }
        else if( item.getItemId() == R.id.delete_all )
        {
            showDeleteDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps pages and their titles in two lists that grow together, so one position indexes both;
     * getItem returns the fragment instances it was given rather than creating new ones.
     */
    static class TabPagerAdapter extends FragmentStatePagerAdapter
    {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        TabPagerAdapter( FragmentManager fm )
        {
            // With this behavior only the page on screen reaches the resumed state; the other
            // page's fragment stops at started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        void addFragment( Fragment fragment, String title )
        {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle( int position )
        {
            return titles.get(position);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public Fragment getItem( int position )
        {
            return fragments.get(position);
        }
    }
}
