// Stand-in backend: the requests of the transactions screens (list, details, cancel).
// db "transactions" entry: {id:int, username, voucher_id:int (a "vouchers" id), phone, customer_id, price:int, payment (a "payments"/"banks" id), status: wp|ip|ok|cl|rf, sn, date:"yyyy-MM-dd HH:mm", quantity?:int, button?:[title, url], shipping?, ppob_product?, product_choices? (as the details send them)}
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

class Transactions {

    static final int PAGE_SIZE = 5;

    static void register(StubServer s) throws Exception {
        s.section("transactions", (c, a) -> list(s, c.requireUser(), a));
        s.section("transaction_details", (c, a) -> details(s, c.requireUser(), a.get("id")));
        s.section("recaptcha_key", (c, a) -> new JSONObject().put("result", "stub-recaptcha"));
        s.section("print_logo", (c, a) -> new JSONObject().put("result", true));
        s.api("cancel_transaction", c -> {
            JSONObject t = find(s, c.requireUser(), c.get("id"));
            if (t == null) throw new StubServer.Fail("Transaksi tidak ditemukan");
            if (!t.getString("status").equals("wp")) throw new StubServer.Fail("Transaksi #" + t.getInt("id") + " tidak dapat dibatalkan");
            t.put("status", "cl");
            return new JSONObject().put("message", "Transaksi #" + t.getInt("id") + " dibatalkan");
        });
    }

    /** The user's transactions, newest first, filtered by tab status, product, number and dates, one page. */
    private static JSONObject list(StubServer s, JSONObject user, Map<String, String> a) throws Exception {
        String status = a.getOrDefault("status", "");
        String product = a.getOrDefault("produk", "");
        String sid = a.getOrDefault("sid", "");
        String from = day(a.get("dari_tanggal")), to = day(a.get("ke_tanggal"));
        JSONArray all = s.list("transactions"), found = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject t = all.getJSONObject(i);
            String st = t.getString("status"), date = t.getString("date").substring(0, 10);
            if (!t.getString("username").equals(user.getString("username"))) continue;
            if (status.equals("ok") && !st.equals("ok") || status.equals("ip") && !st.matches("ip|wp")
                    || status.equals("cl") && !st.matches("cl|rf")) continue;
            if (!product.isEmpty() && !voucher(s, t).getString("product_id").equals(product)) continue;
            if (!sid.isEmpty() && !(t.getString("phone") + " " + t.getString("customer_id")).contains(sid)) continue;
            if (from != null && date.compareTo(from) < 0 || to != null && date.compareTo(to) > 0) continue;
            found.put(t);
        }
        int page = Integer.parseInt(a.getOrDefault("page", "1"));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.length(), page * PAGE_SIZE); i++) {
            results.put(row(s, found.getJSONObject(i)));
        }
        return StubServer.results(results).put("pages", (found.length() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** A transaction as the list reads it; the details add to it. */
    private static JSONObject row(StubServer s, JSONObject t) throws Exception {
        JSONObject v = voucher(s, t);
        String st = t.getString("status");
        return new JSONObject().put("id", t.getInt("id")).put("image", "")
                .put("product", new JSONObject().put("id", v.getString("product_id")).put("name", name(s.list("products"), v.getString("product_id"))))
                .put("provider", new JSONObject().put("id", v.getInt("provider_id")).put("name", name(s.list("providers"), v.get("provider_id"))))
                .put("voucher", new JSONObject().put("id", v.getInt("id")).put("name", v.getString("name")))
                .put("payment", new JSONObject().put("id", t.getString("payment")).put("logo", "/images/pay-" + t.getString("payment") + ".png")
                        .put("name", name(s.list("banks"), name(s.list("payments"), t.getString("payment")))))
                .put("phone", t.getString("phone")).put("customer_id", t.getString("customer_id"))
                .put("price_str", rupiah(t.getInt("price"))).put("status", statusText(st)).put("date", t.getString("date"))
                .put("is_success", st.equals("ok")).put("is_in_process", st.equals("ip")).put("is_waiting_payment", st.equals("wp"))
                .put("is_refund", st.equals("rf")).put("is_expired", false).put("is_cancel", st.equals("cl"));
    }

    private static JSONObject details(StubServer s, JSONObject user, String id) throws Exception {
        JSONObject t = find(s, user, id);
        if (t == null) return new JSONObject().put("success", false);
        JSONObject r = row(s, t);
        String st = t.getString("status");
        JSONArray body = new JSONArray().put(new JSONArray().put("Produk").put(r.getJSONObject("voucher").getString("name")))
                .put(new JSONArray().put("Nomor").put(t.getString("phone").isEmpty() ? t.getString("customer_id") : t.getString("phone")))
                .put(new JSONArray().put("Harga").put("[b]" + r.getString("price_str")))
                .put(new JSONArray().put("Status").put(r.getString("status")));
        if (!t.getString("sn").isEmpty()) body.put(new JSONArray()).put(new JSONArray().put("SN").put(t.getString("sn")));
        r.put("weight", "").put("quantity", t.optInt("quantity", 1)).put("original_amount", r.getString("price_str"))
                .put("sn", t.getString("sn")).put("expired_time", "").put("shipping", false)
                .put("content_details", new JSONArray().put(new JSONObject().put("title", "Transaksi #" + t.getInt("id"))
                        .put("sub_title", t.getString("date")).put("footer", "").put("body", body)))
                .put("summary", new JSONObject().put("title", r.getString("status")).put("title_color", st.equals("ok") ? "#2E7D32" : st.matches("cl|rf") ? "#C62828" : "#EF6C00")
                        .put("message", st.equals("wp") ? "Silakan transfer <b>" + r.getString("price_str") + "</b> ke rekening di bawah." : "Transaksi " + r.getString("status").toLowerCase() + "."))
                .put("wa_cs", "https://wa.me/6281100000000?text=Transaksi%20%23" + t.getInt("id"));
        JSONArray banks = s.list("banks");
        for (int i = 0; i < banks.length(); i++) {
            JSONObject b = banks.getJSONObject(i);
            if (st.equals("wp") && b.getString("id").equals(t.getString("payment"))) r.put("bank_account", new JSONObject().put("account", b.getString("account")).put("name", b.getString("holder")));
        }
        for (String key : new String[] {"button", "shipping", "ppob_product", "product_choices"}) {
            if (t.has(key)) r.put(key, t.get(key));
        }
        return new JSONObject().put("success", true).put("results", r);
    }

    static JSONObject find(StubServer s, JSONObject user, String id) throws Exception {
        JSONArray all = s.list("transactions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if (String.valueOf(t.getInt("id")).equals(id) && t.getString("username").equals(user.getString("username"))) return t;
        }
        return null;
    }

    private static JSONObject voucher(StubServer s, JSONObject t) throws Exception {
        JSONArray vouchers = s.list("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            if (vouchers.getJSONObject(i).getInt("id") == t.getInt("voucher_id")) return vouchers.getJSONObject(i);
        }
        throw new StubServer.Fail("Produk tidak ditemukan");
    }

    private static String name(JSONArray list, Object id) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(list.getJSONObject(i).get("id")).equals(String.valueOf(id))) return list.getJSONObject(i).getString("name");
        }
        return String.valueOf(id);
    }

    private static String statusText(String status) {
        switch (status) {
            case "ok": return "Sukses";
            case "ip": return "Proses";
            case "wp": return "Menunggu Pembayaran";
            case "rf": return "Refund";
            default: return "Gagal";
        }
    }

    /** dd-MM-yyyy as yyyy-MM-dd, or null when not given. */
    private static String day(String date) throws Exception {
        if (date == null || date.isEmpty()) return null;
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT).parse(date));
    }

    static String rupiah(long amount) {
        return "Rp " + NumberFormat.getIntegerInstance(new Locale("id", "ID")).format(amount);
    }
}
