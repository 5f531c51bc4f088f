// Stand-in backend: the requests of the products screens (details, reviews, buyers, price list).
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Products {

    static final int PAGE_SIZE = 5;

    static void register(StubServer s) throws Exception {
        s.section("product_details", (c, a) -> {
            JSONObject v = findVoucher(s, Integer.parseInt(a.get("id")));
            if (v == null) return new JSONObject().put("success", false).put("message", "Produk tidak ditemukan");
            JSONObject out = voucher(s, v);
            out.put("shipping_from", v.optString("shipping_from"));
            out.put("images", new JSONArray().put(v.getString("image_thumbnail")));
            out.put("total_transactions", buyers(s, v.getInt("id")).size());
            out.put("total_reviews", reviews(s, v.getInt("id")).size());
            return new JSONObject().put("success", true).put("results", out);
        });
        s.section("voucher_reviews", (c, a) -> page(reviews(s, Integer.parseInt(a.get("id"))), a));
        s.section("voucher_transactions", (c, a) -> page(buyers(s, Integer.parseInt(a.get("id"))), a));
        s.section("providers", (c, a) -> {
            JSONObject out = new JSONObject();
            for (JSONObject p : objects(s.list("products"))) {
                String key = p.getString("id");
                if (a.containsKey("product") && !a.get("product").equals(key)) continue;
                JSONArray list = new JSONArray();
                for (JSONObject pr : objects(s.list("providers"))) {
                    if (!pr.getString("product").equals(key)) continue;
                    if (a.containsKey("provider") && !pr.getString("slug").equals(a.get("provider"))) continue;
                    list.put(new JSONArray().put(pr.getInt("id")).put(pr.getString("name")).put(pr.getString("slug")));
                }
                // the price list's "all providers" entry
                if (!a.containsKey("product")) list.put(new JSONArray().put(0).put("● Tampilkan Semua"));
                out.put(key, list);
            }
            return new JSONObject().put("success", true).put("results", out);
        });
        s.section("price_list", (c, a) -> {
            int provider = Integer.parseInt(a.get("provider_id"));
            JSONArray out = new JSONArray();
            for (JSONObject v : objects(s.list("vouchers"))) {
                if (!v.getString("product_id").equals(a.get("product"))) continue;
                if (provider != 0 && v.getInt("provider_id") != provider) continue;
                out.put(new JSONObject().put("id", v.getInt("id")).put("name", v.getString("name"))
                        .put("user_price", rupiah(v.getInt("price")))
                        .put("reseller_price", rupiah(v.optInt("reseller_price", v.getInt("price"))))
                        .put("provider_id", v.getInt("provider_id"))
                        .put("provider_name", provider(s, v.getInt("provider_id")).getString("name"))
                        .put("open", !v.optBoolean("empty")));
            }
            return new JSONObject().put("success", true).put("results", out);
        });
    }

    static JSONObject findVoucher(StubServer s, int id) throws Exception {
        for (JSONObject v : objects(s.list("vouchers"))) {
            if (v.getInt("id") == id) return v;
        }
        return null;
    }

    static JSONObject provider(StubServer s, int id) throws Exception {
        for (JSONObject p : objects(s.list("providers"))) {
            if (p.getInt("id") == id) return p;
        }
        return new JSONObject().put("id", id).put("name", "");
    }

    static String rupiah(int amount) {
        return "Rp " + String.format(Locale.ROOT, "%,d", amount).replace(',', '.');
    }

    /** A seed voucher in the shape the app's voucher parsers read. */
    static JSONObject voucher(StubServer s, JSONObject v) throws Exception {
        JSONObject p = provider(s, v.getInt("provider_id"));
        return new JSONObject().put("id", v.getInt("id")).put("code", v.getString("code")).put("name", v.getString("name"))
                .put("description", v.optString("description")).put("image_thumbnail", v.getString("image_thumbnail"))
                .put("price", v.getInt("price")).put("price_str", rupiah(v.getInt("price")))
                .put("shipping", v.optInt("shipping")).put("weight", v.optInt("weight"))
                .put("min_qty", v.optInt("min_qty", 1)).put("max_qty", v.optInt("max_qty", 1))
                .put("product_id", v.getString("product_id"))
                .put("provider", new JSONObject().put("id", p.getInt("id")).put("name", p.getString("name")));
    }

    static List<JSONObject> reviews(StubServer s, int voucherId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : objects(s.list("voucher_reviews"))) {
            if (r.getInt("voucher_id") == voucherId) out.add(r);
        }
        return out;
    }

    /** The voucher's transactions, as buyers: the user's name when it was a signed-in user. */
    static List<JSONObject> buyers(StubServer s, int voucherId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : objects(s.list("transactions"))) {
            if (t.getInt("voucher_id") != voucherId) continue;
            JSONObject user = s.findUser(t.optString("username"));
            out.add(new JSONObject().put("is_user", user != null).put("name", user == null ? "" : user.getString("name"))
                    .put("phone", t.optString("phone")).put("customer_id", t.optString("customer_id"))
                    .put("date", t.optString("date")));
        }
        return out;
    }

    static List<JSONObject> objects(JSONArray array) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    static JSONObject page(List<JSONObject> all, Map<String, String> a) throws Exception {
        int page = Integer.parseInt(a.getOrDefault("page", "1"));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) results.put(all.get(i));
        return new JSONObject().put("pages", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE).put("results", results);
    }
}
