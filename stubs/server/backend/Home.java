// Stand-in backend: the requests of the home screens.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

class Home {

    static void register(StubServer s) throws Exception {
        s.section("account", (c, a) -> {
            JSONObject u = c.requireUser();
            return StubServer.results(new JSONObject().put("id", userId(s, u))
                    .put("username", u.getString("username")).put("name", u.getString("name"))
                    .put("email", u.getString("email")).put("phone", u.getString("phone"))
                    .put("balance", u.getInt("balance")).put("balance_str", rupiah(u.getInt("balance")))
                    .put("is_reseller", u.getBoolean("is_reseller")).put("total_trx", mine(s, "transactions", u).length()));
        });
        s.section("navigation_menu", (c, a) -> StubServer.results(s.list("other_menu")));
        s.section("last_number", (c, a) -> {
            Set<String> phones = new LinkedHashSet<>(), ids = new LinkedHashSet<>();
            JSONArray list = mine(s, "transactions", c.requireUser());
            for (int i = list.length() - 1; i >= 0; i--) {
                JSONObject t = list.getJSONObject(i);
                if (!t.optString("phone").isEmpty()) phones.add(t.getString("phone"));
                if (!t.optString("customer_id").isEmpty()) ids.add(t.getString("customer_id"));
            }
            return StubServer.results(new JSONObject().put("phone", new JSONArray(phones)).put("customer_id", new JSONArray(ids)));
        });
        s.section("privacy_policy", (c, a) -> s.db.has("privacy_policy") ? new JSONObject().put("content", s.db.getString("privacy_policy")) : null);
        s.section("vouchers_by_id", (c, a) -> {
            JSONArray results = new JSONArray();
            for (String id : a.getOrDefault("id", "").split(",")) {
                JSONObject v = id.isEmpty() ? null : voucher(s, Integer.parseInt(id));
                if (v != null) results.put(v);
            }
            if (results.length() == 0) return new JSONObject().put("success", false).put("message", "Produk tidak ditemukan");
            return new JSONObject().put("success", true).put("results", results);
        });
    }

    /** A seed voucher in the shape the app reads (price_str, provider:{id, name}, ...), or null. */
    static JSONObject voucher(StubServer s, int id) throws Exception {
        JSONArray vouchers = s.list("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            JSONObject v = vouchers.getJSONObject(i);
            if (v.getInt("id") != id) continue;
            JSONObject provider = new JSONObject().put("id", v.getInt("provider_id"));
            JSONArray providers = s.list("providers");
            for (int j = 0; j < providers.length(); j++) {
                if (providers.getJSONObject(j).getInt("id") == v.getInt("provider_id"))
                    provider.put("name", providers.getJSONObject(j).getString("name"));
            }
            return new JSONObject(v.toString()).put("price_str", rupiah(v.getInt("price")))
                    .put("shipping", v.optInt("shipping")).put("weight", v.optInt("weight"))
                    .put("min_qty", v.optInt("min_qty", 1)).put("max_qty", v.optInt("max_qty", 1)).put("provider", provider);
        }
        return null;
    }

    static int userId(StubServer s, JSONObject user) throws Exception {
        JSONArray users = s.list("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i) == user) return i + 1;
        }
        return 0;
    }

    static String rupiah(long amount) {
        return NumberFormat.getCurrencyInstance(new Locale("in", "ID")).format(amount).replace(",00", "");
    }

    /** The entries of the seed array key that belong to the user (an entry without username belongs to all). */
    private static JSONArray mine(StubServer s, String key, JSONObject user) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray list = s.list(key);
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.getJSONObject(i);
            if (e.optString("username", user.getString("username")).equals(user.getString("username"))) out.put(e);
        }
        return out;
    }
}
