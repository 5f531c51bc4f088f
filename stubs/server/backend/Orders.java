// Stand-in backend: the requests of the orders screens (vouchers, validators, providers, shipping costs,
// `order`, and the bill-choice URL). Orders take the price from the balance and record a transaction.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

class Orders {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer s) throws Exception {
        s.section("balance", (c, a) -> {
            int balance = c.requireUser().getInt("balance");
            return StubServer.results(new JSONObject().put("balance", balance).put("balance_str", rp(balance)));
        });
        s.section("validators", (c, a) -> StubServer.results(s.list("validators")));
        s.section("vouchers", (c, a) -> {
            JSONArray out = new JSONArray();
            JSONArray all = s.list("vouchers");
            for (int i = 0; i < all.length(); i++) {
                JSONObject v = all.getJSONObject(i);
                if (v.getString("product_id").equals(a.get("product"))) out.put(voucher(s, v, v.getInt("price")));
            }
            return StubServer.results(out);
        });
        s.section("shipping_costs", Orders::shippingCosts);
        s.api("order", Orders::order);
        s.api("bill_choice", Orders::billChoice);
    }

    static String rp(int amount) {
        return "Rp" + String.format(Locale.GERMANY, "%,d", amount);
    }

    static JSONObject find(JSONArray list, String key, Object value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(value).equals(list.getJSONObject(i).optString(key))) return list.getJSONObject(i);
        }
        return null;
    }

    /** A seed voucher in the shape the app reads (DataStore.getVouchers). */
    static JSONObject voucher(StubServer s, JSONObject v, int price) throws Exception {
        JSONObject provider = find(s.list("providers"), "id", v.getInt("provider_id"));
        return new JSONObject().put("id", v.getInt("id")).put("code", v.getString("code")).put("name", v.getString("name"))
                .put("description", v.optString("description")).put("image_thumbnail", v.getString("image_thumbnail"))
                .put("price", price).put("price_str", rp(price)).put("shipping", v.optInt("shipping"))
                .put("weight", v.optInt("weight")).put("min_qty", v.optInt("min_qty", 1)).put("max_qty", v.optInt("max_qty", 1))
                .put("product_id", v.getString("product_id"))
                .put("provider", new JSONObject().put("id", provider.getInt("id")).put("name", provider.getString("name")));
    }

    /** Cost per courier: its rate per started kilo, doubled outside the origin's province. */
    private static Object shippingCosts(StubServer.Call c, Map<String, String> a) throws Exception {
        StubServer s = c.server;
        c.requireUser();
        JSONObject v = find(s.list("vouchers"), "id", a.get("voucher_id"));
        if (v == null || v.optInt("shipping") == 0) return new JSONObject().put("success", false).put("message", "Produk tidak dikirim");
        if (find(s.list("regional"), "id", a.get("province_id")) == null) {
            return new JSONObject().put("success", false).put("message", "Provinsi tidak dikenal");
        }
        int quantity = Math.max(1, Integer.parseInt(a.get("quantity")));
        int kilos = (v.getInt("weight") * quantity + 999) / 1000;
        boolean far = !a.get("province_id").equals(String.valueOf(s.db.getJSONObject("shipping_origin").getInt("province_id")));
        JSONArray out = new JSONArray();
        JSONArray couriers = s.list("couriers");
        for (int i = 0; i < couriers.length(); i++) {
            JSONObject courier = couriers.getJSONObject(i);
            int cost = courier.getInt("rate") * kilos * (far ? 2 : 1);
            int total = v.getInt("price") * quantity + cost;
            out.put(new JSONObject().put("id", courier.getString("id")).put("name", courier.getString("name"))
                    .put("cost", cost).put("cost_str", rp(cost)).put("etd", courier.getString("etd"))
                    .put("payment_amount", total).put("payment_amount_str", rp(total)));
        }
        return new JSONObject().put("success", true).put("results", out);
    }

    private static JSONObject order(StubServer.Call c) throws Exception {
        StubServer s = c.server;
        JSONObject user = c.requireUser();
        JSONObject v = find(s.list("vouchers"), "id", c.get("voucher_id"));
        if (v == null) throw new StubServer.Fail("Produk tidak ditemukan");
        JSONObject product = find(s.list("products"), "id", v.getString("product_id"));
        JSONObject labels = product.getJSONObject("labels");
        String customerId = c.get("id_plgn");
        if (labels.has("customer_id") && customerId.isEmpty()) throw new StubServer.Fail(labels.getString("customer_id") + " harus diisi");
        if (product.optBoolean("use_phone_number", true) && !c.get("phone").matches("08\\d{8,11}")) {
            throw new StubServer.Fail("Nomor HP tidak valid");
        }
        int quantity = Integer.parseInt(c.get("quantity"));
        if (quantity < v.optInt("min_qty", 1) || quantity > v.optInt("max_qty", 1)) throw new StubServer.Fail("Jumlah tidak valid");

        int price = v.getInt("price");
        JSONObject bill = null;
        if (v.has("bill")) {
            bill = find(s.list("bills"), "customer_id", customerId);
            if (bill == null || bill.optBoolean("paid")) throw new StubServer.Fail("Tagihan untuk ID Pelanggan " + customerId + " tidak ditemukan");
            if (v.getString("bill").equals("pay")) {
                if (!bill.has("amount")) throw new StubServer.Fail("Pilih tagihan dari daftar");
                price = bill.getInt("amount");
            }
        }
        int total = price * quantity;
        JSONObject shipping = null;
        if (v.optInt("shipping") != 0) {
            JSONObject origin = s.db.getJSONObject("shipping_origin");
            JSONObject province = find(s.list("regional"), "id", c.get("shipping[province_id]"));
            JSONObject city = province == null ? null : find(province.getJSONArray("cities"), "id", c.get("shipping[city_id]"));
            JSONObject courier = find(s.list("couriers"), "id", c.get("shipping[courier_id]"));
            if (city == null || courier == null || c.get("shipping[address]").isEmpty()) throw new StubServer.Fail("Alamat atau kurir tidak valid");
            int cost = courier.getInt("rate") * ((v.getInt("weight") * quantity + 999) / 1000)
                    * (province.getInt("id") == origin.getInt("province_id") ? 1 : 2);
            total += cost;
            shipping = new JSONObject().put("from", origin)
                    .put("to", new JSONObject().put("name", c.get("shipping[name]")).put("phone", c.get("shipping[phone]"))
                            .put("province_id", province.getInt("id")).put("province", province.getString("name"))
                            .put("city_id", city.getInt("id")).put("city", city.getString("name"))
                            .put("postal_code", c.get("shipping[postal_code]")).put("address", c.get("shipping[address]")))
                    .put("courier", new JSONObject().put("id", courier.getString("id")).put("name", courier.getString("name"))
                            .put("cost", rp(cost)).put("etd", courier.getString("etd")))
                    .put("awb_number", "").put("delivery_status", "Dikemas");
        }

        int tokenMin = s.db.optInt("order_token_min", 0);
        if (tokenMin > 0 && total >= tokenMin) {
            String token = c.get("token");
            if (token.isEmpty()) {
                user.put("order_token", String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000)));
                s.list("pushes").put(new JSONObject().put("reg_id", c.get("app_reg_id")).put("token", user.getString("order_token")));
                return new JSONObject().put("success", true).put("status", false).put("need_token", true).put("message", "Menunggu token");
            }
            if (!token.equals(user.optString("order_token"))) throw new StubServer.Fail("Token tidak valid");
            user.remove("order_token");
        }

        String paymentId = c.get("payment").isEmpty() ? "balance" : c.get("payment");
        JSONObject payment = find(s.list("payments"), "id", paymentId);
        if (payment == null || payment.optBoolean("disabled")) throw new StubServer.Fail("Metode pembayaran tidak tersedia");
        boolean byBalance = paymentId.equals("balance");
        if (byBalance) pay(user, total);
        if (bill != null && v.getString("bill").equals("pay")) bill.put("paid", true);

        JSONObject trx = transaction(s, user, v, payment, total, byBalance);
        trx.put("customer_id", customerId).put("phone", c.get("phone")).put("quantity", quantity);
        if (shipping != null) trx.put("shipping", shipping);
        if (bill != null && v.getString("bill").equals("check")) checkedBill(s, trx, bill);
        return new JSONObject().put("success", true).put("status", true).put("message", "Transaksi berhasil dibuat")
                .put("results", new JSONObject().put("id", trx.getInt("id")));
    }

    /** The bill a check found: its amount to pay from the details screen, or the options to choose from. */
    private static void checkedBill(StubServer s, JSONObject trx, JSONObject bill) throws Exception {
        trx.put("sn", "A/N " + bill.getString("name"));
        if (bill.has("amount")) {
            JSONObject pay = find(s.list("vouchers"), "bill", "pay");
            trx.put("ppob_product", voucher(s, pay, bill.getInt("amount")));
            return;
        }
        JSONArray items = new JSONArray();
        JSONArray options = bill.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            JSONObject o = options.getJSONObject(i);
            items.put(new JSONObject().put("id", o.getString("id")).put("name", o.getString("name"))
                    .put("description", "").put("price", rp(o.getInt("amount"))));
        }
        trx.put("product_choices", new JSONObject().put("items", items).put("title", "Pilih tagihan yang dibayar")
                .put("button", new JSONObject().put("show_list", "Pilih Tagihan").put("order_positive", "Bayar"))
                .put("url", s.baseUrl() + "/api/v2/bill_choice"));
    }

    /** The product-choice submit URL: pays the chosen option of a checked bill. */
    private static JSONObject billChoice(StubServer.Call c) throws Exception {
        StubServer s = c.server;
        JSONObject user = c.requireUser();
        JSONObject checked = find(s.list("transactions"), "id", c.get("transaction_id"));
        if (checked == null || !checked.getString("username").equals(user.getString("username")) || !checked.has("product_choices")) {
            throw new StubServer.Fail("Transaksi tidak ditemukan");
        }
        JSONObject bill = find(s.list("bills"), "customer_id", checked.getString("customer_id"));
        JSONObject option = find(bill.getJSONArray("options"), "id", c.get("id"));
        if (option == null) throw new StubServer.Fail("Pilihan tidak ditemukan");
        if (bill.optBoolean("paid")) throw new StubServer.Fail("Tagihan sudah dibayar");
        pay(user, option.getInt("amount"));
        bill.put("paid", true);
        JSONObject v = find(s.list("vouchers"), "bill", "pay");
        JSONObject trx = transaction(s, user, v, find(s.list("payments"), "id", "balance"), option.getInt("amount"), true);
        trx.put("customer_id", checked.getString("customer_id")).put("phone", checked.getString("phone")).put("sn", option.getString("name"));
        return new JSONObject().put("success", true).put("transaction_id", trx.getInt("id"));
    }

    private static void pay(JSONObject user, int total) throws Exception {
        if (user.getInt("balance") < total) throw new StubServer.Fail("Saldo tidak mencukupi");
        user.put("balance", user.getInt("balance") - total);
    }

    /** Records a transaction in s.db "transactions", in the entry shape the transactions area reads. */
    static JSONObject transaction(StubServer s, JSONObject user, JSONObject v, JSONObject payment, int total, boolean paid) throws Exception {
        JSONArray list = s.list("transactions");
        int id = 1;
        for (int i = 0; i < list.length(); i++) id = Math.max(id, list.getJSONObject(i).getInt("id") + 1);
        Date now = new Date();
        // a successful order's serial number: R, its date as yyMMddHHmm, its id
        String sn = paid ? "R" + new SimpleDateFormat("yyMMddHHmm", Locale.ROOT).format(now) + id : "";
        JSONObject trx = new JSONObject().put("id", id).put("username", user.getString("username")).put("voucher_id", v.getInt("id"))
                .put("phone", "").put("customer_id", "").put("price", total).put("payment", payment.getString("id"))
                .put("status", paid ? "ok" : "wp").put("sn", sn).put("quantity", 1)
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(now));
        list.put(trx);
        return trx;
    }
}
