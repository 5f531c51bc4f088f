package com.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.w38s.data.DataStore;
import com.w38s.data.Notification;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.ui.NotificationAdapter;
import com.travel.app.util.ApiClient;

import id.traveldata.android.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list of notifications for one status. Page 1 loads once, when the view is first built.
 * Later pages load when the scroll view reaches its bottom, or when the list is too short to
 * scroll at all. Pull-to-refresh starts again from page 1. Each request also returns the unread
 * count shown on the badge.
 */
public class NotificationFragment extends Fragment {

    private DataStore store;

    private BadgeDrawable badge;
    private ApiClient request;

    private final NotificationAdapter adapter;
    private final LinearLayoutManager layoutManager;

    private View rootView;
    private ProgressBar progressBar;
    private NestedScrollView scrollView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * page is 1-based. totalPages stays 0 until the first response arrives, so neither scroll path
     * can ask for page 2 before then.
     */
    private int page, totalPages, prefetchDistance, itemCount, lastVisible;
    private boolean loading;

    private int status;

    /**
     * The one the system uses when it restores the fragment. onCreateView then takes the status from
     * the arguments the other constructor saved, and the rest from the activity it is attached to.
     */
    public NotificationFragment() {

        this.adapter = new NotificationAdapter();
        this.layoutManager = new LinearLayoutManager(getContext());
        this.resetPaging();

    }

    public NotificationFragment(Activity activity, int status, BadgeDrawable badge) {

        this.badge = badge;
        this.request = new ApiClient(activity);
        this.adapter = new NotificationAdapter();
        this.layoutManager = new LinearLayoutManager(getContext());

        // resetPaging leaves loading true. This keeps the scroll listeners from requesting a page
        // before the initial load started in onCreateView has finished.
        this.resetPaging();

        this.status = status;

        final Bundle arguments = new Bundle();
        arguments.putInt("status", status);
        setArguments(arguments);

    }

    /**
     * One "get" call carries two sub-requests: the notification page for this status and page
     * number, and the unread count. Each result comes back under its own key.
     */
    private void loadNotifications() {

        final Map<String, String> params = store.getAuthParams();

        params.put("requests[notifications][status]", String.valueOf(status));
        params.put("requests[notifications][page]", String.valueOf(page));
        params.put("requests[0]", "unread_notification_count");

        request.request(
                store.buildApiUrl("get"),
                params, new ApiClient.ResponseCallback() {

                    @Override
                    public void onSuccess(String response) {

                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }

                        // Only the first page uses the full-screen progress layout. Later pages
                        // use the small progressBar below the list.
                        if (page == 1) {
                            rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                        }

                        try {

                            final JSONObject jsonObject = new JSONObject(response);

                            if (jsonObject.getBoolean("success")) {

                                if (jsonObject.has("unread_notification_count")) {

                                    final int unreadCount = jsonObject.getJSONObject("unread_notification_count").getInt("result");

                                    // A count of zero hides the badge instead of showing 0.
                                    if (unreadCount != 0) {
                                        badge.setNumber(unreadCount);
                                        badge.setVisible(true);
                                    } else {
                                        badge.setVisible(false);
                                    }

                                }

                                // totalPages is refreshed on every response. The page < totalPages
                                // checks in both scroll listeners rely on it.
                                totalPages = jsonObject.getJSONObject("notifications").getInt("pages");

                                final JSONArray notifications = jsonObject.getJSONObject("notifications").getJSONArray("results");

                                for (int i = 0; i < notifications.length(); i++) {

                                    final JSONObject notificationJson = notifications.getJSONObject(i);

                                    final Notification notification = new Notification();

                                    notification.setId(notificationJson.getInt("id"));
                                    notification.setTitle(notificationJson.getString("title"));
                                    notification.setMessage(notificationJson.getString("message"));
                                    notification.setLink(notificationJson.getString("link"));
                                    notification.setRead(notificationJson.getBoolean("is_already_read"));
                                    notification.setFeedback(notificationJson.getBoolean("is_feedback"));
                                    notification.setForAdmin(notificationJson.getBoolean("is_for_admin"));
                                    notification.setDate(notificationJson.getString("date"));

                                    // Items are appended in page order. The adapter is only
                                    // emptied by pull-to-refresh, just before page 1 is reloaded.
                                    adapter.addItem(notification);

                                }

                                // show the empty state when the first page has no items
                                if (page == 1 && notifications.length() == 0) {
                                    rootView.findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
                                }

                            } else {
                                ErrorDialog.showError(getContext(), jsonObject.getString("message"), false);
                                // A failed later page goes back, as in onError.
                                if (page > 1) page--;
                            }

                        } catch (JSONException exception) {
                            ErrorDialog.showError(getContext(), exception.getMessage(), false);
                            if (page > 1) page--;
                        }

                        // loading is cleared on every outcome, including success false and a parse
                        // error, so a later scroll can trigger another load.
                        loading = false;
                        progressBar.setVisibility(View.GONE);

                    }

                    @Override
                    public void onError(String message) {

                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }

                        if (page == 1) {
                            rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                        } else {
                            // Undoes the increment made just before the request. For example, if
                            // page 3 fails, page returns to 2, and the next trigger asks for page
                            // 3 again.
                            page--;
                        }

                        ErrorDialog.showError(getContext(), message, false);
                        loading = false;

                        progressBar.setVisibility(View.GONE);

                    }

                });

    }

    /**
     * Marks one notification as read on the server. On success, the adapter item at the captured
     * position is flagged as read and replaced. Errors are ignored, so the item stays unread and
     * the next tap sends the request again.
     */
    private void markAsRead(final int position, int id) {

        // The request client needs the hosting activity, so nothing is sent while the fragment is
        // detached.
        if (getActivity() == null) {
            return;
        }

        final DataStore store = DataStore.getInstance(getContext());
        final Map<String, String> params = store.getAuthParams();

        params.put("id", String.valueOf(id));

        final ApiClient request = new ApiClient(getActivity());

        request.request(
                store.buildApiUrl("notifications-mark-as-read"),
                params, new ApiClient.ResponseCallback() {

                    @Override
                    public void onSuccess(String response) {

                        try {

                            final JSONObject jsonObject = new JSONObject(response);

                            if (jsonObject.getBoolean("success")) {
                                final Notification notification = adapter.getItem(position);
                                notification.setRead(true);
                                adapter.setItem(notification, position);
                            }

                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        /* DO NOTHING */
                    }

                });

    }

    /**
     * Called from the constructors and on refresh. Afterwards loading is true until a
     * loadNotifications callback clears it, so callers must follow it with a load.
     */
    private void resetPaging() {

        page = 1;
        totalPages = 0;

        loading = true;

        prefetchDistance = 1;
        itemCount = 0;
        lastVisible = 0;

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup,
                             Bundle bundle) {

        // The view is built once and reused. Returning it keeps the loaded pages and listeners,
        // and avoids repeating the initial load.
        if (rootView != null) {
            return rootView;
        }

        // Taken here, as a restored fragment is built before its activity has set the store up.
        store = DataStore.getInstance(getContext());

        // Restored by the system: see the constructor without arguments.
        if (request == null) {
            request = new ApiClient(getActivity());
            badge = ((BottomNavigationView) getActivity().findViewById(R.id.navigation_bottom)).getOrCreateBadge(R.id.navb_favorite);
            status = getArguments().getInt("status");
        }

        rootView = layoutInflater.inflate(R.layout.notifications_fragment, viewGroup, false);

        scrollView = rootView.findViewById(R.id.nestedScrollView);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        final RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        progressBar = rootView.findViewById(R.id.progressBar);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        adapter.setListener(new NotificationAdapter.NotificationClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                final Notification notification = adapter.getItem(position);

                if (!notification.isRead()) {
                    markAsRead(position, notification.getId());
                }

                if (!(notification.getLink().isEmpty())) {
                    store.openUrl(notification.getLink());
                }

            }
        });

        // pagination
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView,
                                       int scrollX,
                                       int scrollY,
                                       int oldScrollX,
                                       int oldScrollY) {

                // Fires only at the very bottom of the scroll range. For example, with a 2400 px
                // child in a 1600 px viewport, it fires at scrollY 800.
                if (scrollY == nestedScrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight()) {

                    itemCount = layoutManager.getItemCount();
                    lastVisible = layoutManager.findLastVisibleItemPosition();

                    if (page < totalPages && !loading && itemCount <= lastVisible + prefetchDistance) {
                        // Set before posting, so further scroll events at the bottom cannot queue
                        // a second request for the same page.
                        loading = true;
                        progressBar.setVisibility(View.VISIBLE);
                        // The page increment and the request run in a posted task, after the
                        // progress bar has been made visible.
                        progressBar.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                                page++;
                                loadNotifications();
                            }

                        });
                    }

                }

            }
        });

        // In case the recycler view height smaller than NestedScrollView height
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                // Uses the same guards as the bottom-of-scroll path. Here the trigger is a list no
                // taller than the scroll view, where the scroll view cannot reach a new bottom.
                if (page < totalPages) {
                    if (!loading) {
                        if (recyclerView.getHeight() <= scrollView.getHeight()) {
                            loading = true;
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.fullScroll(View.FOCUS_DOWN);
                                    page++;
                                    loadNotifications();
                                }

                            });
                        }
                    }
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a load is dropped, and the spinner is stopped so it does not
                // stay up.
                if (!loading) {

                    // Reset
                    resetPaging();
                    // resetPaging has already set loading, so the scroll listeners stay idle while
                    // the list is empty.
                    adapter.clearItems();

                    // Show loading
                    rootView.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);

                    // Load items
                    loadNotifications();

                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        // Runs only on the first call, because later calls return the cached view above.
        loadNotifications();

        return rootView;

    }

}
