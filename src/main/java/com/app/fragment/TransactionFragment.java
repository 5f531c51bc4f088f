package com.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.w38s.data.DataStore;
import com.w38s.data.Transaction;
import com.w38s.data.TransactionFilter;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.ui.TransactionAdapter;
import com.travel.app.util.ApiClient;

import id.traveldata.android.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one status tab of transactions and loads them page by page as the list scrolls. The
 * inflated view is kept in rootView and reused, so paging state and loaded rows survive view
 * recreation.
 */
public class TransactionFragment extends Fragment
  {
   private TransactionAdapter                          adapter;
   private DataStore                                   config;
   private RecyclerView                                recyclerView;
   private Map<String, String>                         params;
   private SwipeRefreshLayout                          swipeRefresh;
   private LinearLayout                                infoLayout;
   private ShimmerFrameLayout                          shimmer;
   /**
    * The value "all" sends no status key with the request.
    */
   private String                                      status;
   private TransactionFilter                           filter;
   private BadgeDrawable                               notificationCounter;
   private TransactionAdapter.TransactionListener      itemListener;
   private View                                        rootView;
   /**
    * page is 1-based and totalPages comes from the last response. loading is true while a request
    * is in flight.
    */
   private int                                         page, totalPages, lastVisible, itemCount;
   private boolean                                     loading;

   /**
    * The one the system uses when it restores the fragment. onCreateView then takes the status and
    * filter from the arguments the other constructor saved, and the badge from the activity's bottom
    * navigation. The row listener is the activity's to give again, through setItemListener.
    */
   public TransactionFragment()
    {
    }

   public void setItemListener(TransactionAdapter.TransactionListener itemListener)
    {
     this.itemListener = itemListener;
    }

   // Constructor untuk TransactionFragment
   public TransactionFragment(
    String status,
    TransactionFilter filter,
    BadgeDrawable notificationCounter,
    TransactionAdapter.TransactionListener itemListener
    )
    {
     this.status = status;
     this.filter = filter;
     this.notificationCounter = notificationCounter;
     this.itemListener = itemListener;

     Bundle arguments = new Bundle();
     arguments.putString("status", status);
     arguments.putSerializable("filter", filter);
     setArguments(arguments);
    }

   // Method untuk memuat daftar transaksi
   private void loadTransactions()
    {
     // Runs again from scroll and refresh callbacks, so the fragment may have been detached by
     // then. ApiClient needs the activity.
     if (getActivity() == null)
      {
       return; // Tidak ada aktivitas, keluar dari method
      }
     // Set for every request, so that a pull while one is in flight is dropped (see onRefresh).
     loading = true;

     // Only the first page takes over the screen with the shimmer. Later pages use the activity
     // progress bar instead.
     if (page == 1)
      {
       if (!shimmer.isShimmerStarted())
        {
         shimmer.stopShimmer();
        }
       // Sembunyikan daftar dan layar informasi, tampilkan shimmer
       recyclerView.setVisibility(View.GONE);
       infoLayout.setVisibility(View.GONE);
       shimmer.setVisibility(View.VISIBLE);
      }

     // Siapkan parameter untuk API
     params.put("requests[0]", "unread_notification_count");
     // Empty filter strings count as unset and are not sent.
     if (!filter.getProduct().isEmpty()) params.put("requests[transactions][produk]", filter.getProduct()); // Filter produk
     if (!filter.getSid().isEmpty()) params.put("requests[transactions][sid]", filter.getSid()); // Filter SID
     if (!filter.getDateFrom().isEmpty()) params.put("requests[transactions][dari_tanggal]", filter.getDateFrom()); // Filter tanggal dari
     if (!filter.getDateTo().isEmpty()) params.put("requests[transactions][ke_tanggal]", filter.getDateTo()); // Filter tanggal ke

     if (!status.equals("all"))
      { // Jika bukan "all", terapkan filter status
       params.put("requests[transactions][status]", status);
      }

     // The page number is sent as a decimal string, for example "3".
     params.put("requests[transactions][page]", String.valueOf(page)); // Nomor halaman

     // Buat objek ApiClient untuk melakukan request
     ApiClient api = new ApiClient(getActivity());
     api.request(
      config.buildApiUrl("get"),
      params,
      new ApiClient.ResponseCallback()
      {
       @Override
       public void onError(String message)
        {
         // The refresh indicator is stopped before the detachment check, so it stops even when no
         // activity is left.
         if (swipeRefresh.isRefreshing())
          { // Jika sedang melakukan refresh
           swipeRefresh.setRefreshing(false); // Matikan indikator refresh
          }
         // loading must be cleared before returning early. Otherwise it stays true and the scroll
         // listener never requests another page.
         loading = false; // Ubah status loading ke false
         if (getActivity() == null) return; // Tidak ada aktivitas, keluar

         // Jika halaman pertama dan fragment terpasang, tampilkan layar informasi
         if (page == 1 && getContext() != null)
          {
           shimmer.stopShimmer();
           shimmer.setVisibility(View.GONE); // Sembunyikan shimmer
           recyclerView.setVisibility(View.GONE); // Sembunyikan daftar transaksi
           infoLayout.setVisibility(View.VISIBLE); // Tampilkan layar informasi
          }

         // Tampilkan pesan kesalahan
         ErrorDialog.showError(getContext(), message, false);

         // Jika halaman lebih dari 1, tampilkan kembali navigasi bawah
         if (page > 1)
          {
           // Reverses what the scroll listener did for pages above 1: the bottom navigation slides
           // back to 0, the progress bar is hidden and the page goes back, so the next scroll asks
           // for the failed page again.
           BottomNavigationView navigation = getActivity().findViewById(R.id.navigation_bottom);
           navigation.animate().translationY(0).alpha(1.0f).setListener(null);
           getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
           page--;
          }
        }

       @Override
       public void onSuccess(String response)
        {
         if (swipeRefresh.isRefreshing())
          { // Jika sedang melakukan refresh
           swipeRefresh.setRefreshing(false); // Matikan indikator refresh
          }
         loading = false; // Ubah status loading ke false
         if (getActivity() == null) return; // Tidak ada aktivitas, keluar

         // The shimmer is hidden on every successful response, whatever the page.
         shimmer.stopShimmer();
         shimmer.setVisibility(View.GONE); // Sembunyikan shimmer

         // Set where an error is shown, so that a failed next page goes back as in onError.
         boolean failed = false;
         try
          {
           JSONObject result = new JSONObject(response); // Parse respons JSON

           if (result.getBoolean("success"))
            {
             // Ambil hasil transaksi
             JSONObject transactions = result.getJSONObject("transactions");
             // totalPages is refreshed on every page, so the scroll listener's page < totalPages
             // check uses the latest count.
             totalPages = transactions.getInt("pages"); // Ambil jumlah halaman total
             JSONArray transArray = transactions.getJSONArray("results"); // Ambil array transaksi

             // Rows are appended to the adapter. Only refresh() clears it, so the pages accumulate
             // in order.
             if (transArray.length() > 0)
              { // Jika ada transaksi
               for (int i = 0; i < transArray.length(); i++)
                {
                 JSONObject row = transArray.getJSONObject(i);
                 // Each getX on a missing key throws JSONException. That ends the loop, leaves the
                 // rows already added in the adapter, and goes to the catch below.
                 Transaction transaction = new Transaction(); // Buat objek transaksi baru

                 // Set data transaksi
                 transaction.setId(row.getInt("id")); // ID transaksi
                 // A missing or empty image falls back to the product asset. For example, product
                 // id "12" gives buildUrl("/assets/12.png").
                 if (row.has("image"))
                  {
                   String image = row.getString("image");
                   if (!image.isEmpty()) transaction.setImage(image); // Gambar produk
                   else
                    {
                     // Jika gambar kosong, gunakan gambar default berdasarkan ID produk
                     transaction.setImage(config.buildUrl("/assets/" + row.getJSONObject("product").getString("id") + ".png"));
                    }
                  }
                 else
                  {
                   // Gunakan gambar default jika atribut "image" tidak ada
                   transaction.setImage(config.buildUrl("/assets/" + row.getJSONObject("product").getString("id") + ".png"));
                  }

                 // Set data transaksi lainnya
                 transaction.setVoucherId(row.getJSONObject("voucher").getInt("id")); // ID voucher
                 transaction.setProviderName(row.getJSONObject("provider").getString("name")); // Nama provider
                 transaction.setVoucherName(row.getJSONObject("voucher").getString("name")); // Nama voucher
                 transaction.setPhone(row.getString("phone")); // Nomor telepon
                 transaction.setCustomerId(row.getString("customer_id")); // ID customer
                 transaction.setPrice(row.getString("price_str")); // Harga transaksi
                 transaction.setStatus(row.getString("status")); // Status transaksi
                 transaction.setDate(row.getString("date")); // Tanggal transaksi
                 transaction.setPaymentName(row.getJSONObject("payment").getString("name")); // Nama pembayaran

                 // The six flags are read only when is_success is present, and then all six must
                 // exist. Without it every flag is false.
                 if (row.has("is_success"))
                  {
                   transaction.setSuccess(row.getBoolean("is_success"));
                   transaction.setInProcess(row.getBoolean("is_in_process"));
                   transaction.setWaitingPayment(row.getBoolean("is_waiting_payment"));
                   transaction.setRefund(row.getBoolean("is_refund"));
                   transaction.setExpired(row.getBoolean("is_expired"));
                   transaction.setCancel(row.getBoolean("is_cancel"));
                  }
                 else
                  {
                   transaction.setSuccess(false);
                   transaction.setInProcess(false);
                   transaction.setWaitingPayment(false);
                   transaction.setRefund(false);
                   transaction.setExpired(false);
                   transaction.setCancel(false);
                  }

                 adapter.addItem(transaction); // Tambahkan transaksi ke adapter
                }

               // The list is revealed only when the first page has at least one row.
               if (page == 1)
                { // Jika halaman pertama, sembunyikan infoLayout dan tampilkan recyclerView
                 infoLayout.setVisibility(View.GONE);
                 recyclerView.setVisibility(View.VISIBLE);
                }
              }
             else if (page == 1)
              { // Jika tidak ada transaksi pada halaman pertama, tampilkan infoLayout
               // An empty first page shows the info layout. An empty later page changes nothing on
               // screen.
               recyclerView.setVisibility(View.GONE);
               infoLayout.setVisibility(View.VISIBLE);
              }

             // The count comes back in the same response because requests[0] asks for it alongside
             // the transactions.
             if (result.has("unread_notification_count"))
              { // Jika ada informasi notifikasi yang belum dibaca
               int count = result.getJSONObject("unread_notification_count").getInt("result");
               if (count != 0)
                {
                 notificationCounter.setNumber(count);
                }
               notificationCounter.setVisible(count != 0);
              }
            }
           else
            {
             // Jika respons tidak sukses, tampilkan pesan kesalahan dan sembunyikan recyclerView
             if (page == 1 && getContext() != null)
              {
               recyclerView.setVisibility(View.GONE);
               infoLayout.setVisibility(View.VISIBLE);
              }
             // This path passes true to showError, while the error callback and the parse failure
             // pass false.
             ErrorDialog.showError(getContext(), result.getString("message"), true);
             failed = true;
            }
          }
         catch (JSONException ex)
          {
           // Jika terjadi kesalahan parsing JSON, tampilkan pesan kesalahan
           if (page == 1 && getContext() != null)
            {
             recyclerView.setVisibility(View.GONE);
             infoLayout.setVisibility(View.VISIBLE);
            }
           ErrorDialog.showError(getContext(), ex.getMessage(), false);
           failed = true;
          }

         // Jika halaman lebih dari 1, tampilkan kembali navigasi bawah
         if (page > 1)
          {
           BottomNavigationView navigation = getActivity().findViewById(R.id.navigation_bottom);
           navigation.animate().translationY(0).alpha(1.0f).setListener(null);
           getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
           if (failed) page--;
          }
        }
      }
     );
    }

   // Method untuk me-refresh data transaksi
   private void refresh()
    {
     // Paging state is reset first so the reload asks for page 1 and is not blocked by a stale
     // loading flag.
     page = 1; // Set page ke halaman pertama
     loading = false; // Ubah status loading ke false
     totalPages = 0; // Ubah jumlah halaman total ke 0
     lastVisible = 0; // Ubah posisi terlihat terakhir ke 0
     itemCount = 0;
     infoLayout.setVisibility(View.GONE); // Sembunyikan layar informasi
     recyclerView.setVisibility(View.GONE); // Sembunyikan daftar transaksi
     shimmer.startShimmer();
     // The adapter is cleared before reloading so page 1 does not append onto the old rows.
     adapter.clear(); // Bersihkan semua item dari adapter
     loadTransactions(); // Muat ulang data transaksi
    }

   // Method untuk membuat tampilan fragment
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
     // Initialization runs only once per fragment instance. Later calls return the same view with
     // its list and state intact.
     if (rootView != null)
      { // Jika tampilan sudah diinisialisasi sebelumnya, kembalikan tampilan tersebut
       return rootView;
      }

     // Restored by the system: see the constructor without arguments.
     if (status == null)
      {
       status = getArguments().getString("status");
       filter = (TransactionFilter) getArguments().getSerializable("filter");
       notificationCounter = ((BottomNavigationView) getActivity().findViewById(R.id.navigation_bottom)).getOrCreateBadge(R.id.navb_favorite);
      }

     page = 1; // Inisialisasi halaman pertama
     loading = false; // Inisialisasi status loading ke false
     totalPages = 0; // Inisialisasi jumlah halaman total ke 0
     lastVisible = 0; // Inisialisasi posisi terlihat terakhir ke 0
     itemCount = 0;

     rootView = inflater.inflate(R.layout.transactions_fragment, container, false); // Inflate layout fragment
     config = DataStore.getInstance(getContext()); // Dapatkan instance DataStore
     swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout); // Dapatkan swipeRefreshLayout
     // Request keys are added to this map on every load.
     params = config.getAuthParams(); // Parameter dasar untuk request
     shimmer = rootView.findViewById(R.id.shimmer); // Dapatkan shimmerLayout
     recyclerView = rootView.findViewById(R.id.recyclerView); // Dapatkan recyclerView
     infoLayout = rootView.findViewById(R.id.layoutInfo); // Dapatkan infoLayout
     adapter = new TransactionAdapter(); // Inisialisasi adapter
     adapter.setListener(itemListener);

     loadTransactions(); // Muat transaksi-transaksi

     LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()); // Inisialisasi layout manager
     recyclerView.setLayoutManager(layoutManager); // Set layout manager untuk recyclerView
     recyclerView.setItemAnimator(new DefaultItemAnimator()); // Set animator item untuk recyclerView
     recyclerView.setAdapter(adapter); // Set adapter untuk recyclerView
     recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
       {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
         {
          super.onScrolled(recyclerView, dx, dy); // Tangani pergulungan pada recyclerView

          if (getActivity() == null)
           {
            return; // Tidak ada aktivitas, keluar
           }

          itemCount = layoutManager.getItemCount();
          lastVisible = layoutManager.findLastVisibleItemPosition();

          // Jika tidak sedang refresh, masih ada halaman berikutnya, belum memuat data, dan itemCount tidak lebih besar dari lastVisible + 1, muat halaman berikutnya
          if (!swipeRefresh.isRefreshing() && page < totalPages && !loading && itemCount <= lastVisible + 1)
           {
            // loading is set before the request so further scroll events do not start a second
            // page until a callback clears it.
            loading = true; // Ubah status loading ke true
            page++; // Tingkatkan halaman untuk memuat data berikutnya
            getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE); // Tampilkan indikator progres
            BottomNavigationView navigation = getActivity().findViewById(R.id.navigation_bottom);
            // The bottom navigation slides down by its own height while the next page loads. Both
            // callbacks slide it back.
            navigation.animate().translationY(navigation.getHeight()).alpha(1.0f).setListener(null); // Geser navigasi bawah keluar layar
            loadTransactions(); // Muat transaksi-transaksi untuk halaman berikutnya
           }
         }
       }
     );

     // Pull-to-refresh restarts from page 1. The scroll listener skips paging while refreshing, and
     // a pull while a page loads is dropped with its spinner, so the two never request at once.
     swipeRefresh.setOnRefreshListener(
      new SwipeRefreshLayout.OnRefreshListener()
      {
       @Override
       public void onRefresh()
        {
         if (!loading) refresh(); // Refresh data transaksi
         else swipeRefresh.setRefreshing(false);
        }
      }
     );

     return rootView; // Kembalikan tampilan yang sudah dibuat
    }
  }
