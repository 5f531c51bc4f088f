// Stand-in backend: the requests of the balance screens (deposit terms and top up, deposit and balance history,
// send balance) and the deposit page.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Balance {

    static final int PER_PAGE = 5;

    static void register(StubServer s) throws Exception {
        s.section("deposit_terms", (c, a) -> StubServer.results(s.db.getJSONObject("deposit_terms")));
        s.section("balance", (c, a) -> {
            long balance = c.requireUser().getLong("balance");
            return StubServer.results(new JSONObject().put("balance", balance).put("balance_str", rupiah(balance)));
        });
        s.section("deposit_history", (c, a) -> page(mine(s, "deposits", c), a.get("page"), d -> new JSONObject()
                .put("id", d.getInt("id")).put("amount_str", rupiah(d.getLong("amount")))
                .put("payment", name(s, d.getString("payment"))).put("status", d.getString("status"))
                .put("date", d.getString("date")).put("invoice_id", "INV-D" + d.getInt("id"))));
        s.section("balance_history", (c, a) -> page(mine(s, "balance_history", c), a.get("page"), h -> new JSONObject()
                .put("id", h.getInt("id")).put("debet", amount(h.getLong("debet"))).put("kredit", amount(h.getLong("kredit")))
                .put("saldo_akhir", rupiah(h.getLong("saldo_akhir"))).put("keterangan", h.getString("keterangan"))
                .put("tanggal", h.getString("tanggal"))));
        s.api("deposit", c -> deposit(s, c));
        s.api("send-balance", c -> send(s, c));
        s.page("akun/deposit/view/", (path, q) -> {
            JSONObject d = byId(s.list("deposits"), path.substring("akun/deposit/view/".length()));
            if (d == null) return "<html><body><h1>Deposit tidak ditemukan</h1></body></html>";
            return "<html><body><h1>Deposit #" + d.getInt("id") + "</h1><p>" + rupiah(d.getLong("amount")) + " via "
                    + name(s, d.getString("payment")) + "</p><p>Status: " + d.getString("status")
                    + "</p></body></html>";
        });
    }

    /** The same checks as the app's sheet, then a deposit waiting for payment. */
    private static JSONObject deposit(StubServer s, StubServer.Call c) throws Exception {
        JSONObject user = c.requireUser();
        JSONObject terms = s.db.getJSONObject("deposit_terms");
        JSONObject method = method(s, c.get("payment"));
        long amount = c.get("amount").matches("\\d{1,12}") ? Long.parseLong(c.get("amount")) : 0;
        if (!terms.getBoolean("allow_deposit")) throw new StubServer.Fail("Deposit sedang tidak tersedia");
        if (method.length() == 0) throw new StubServer.Fail("Metode pembayaran tidak ditemukan");
        if (amount < terms.getLong("min") || amount > terms.getLong("max") || amount % terms.getLong("multiple") != 0
                || amount < method.getLong("min") || (method.getLong("max") != 0 && amount > method.getLong("max"))) {
            throw new StubServer.Fail("Jumlah deposit tidak valid");
        }
        JSONArray deposits = s.list("deposits");
        int id = nextId(deposits);
        deposits.put(new JSONObject().put("id", id).put("username", user.getString("username")).put("amount", amount)
                .put("payment", method.getString("id")).put("status", "Menunggu Pembayaran").put("date", now()));
        return StubServer.results(new JSONObject().put("id", id)).put("status", true)
                .put("message", "Permintaan deposit berhasil dibuat");
    }

    /** Checks the sender's password and balance, then moves the amount and writes both histories. */
    private static JSONObject send(StubServer s, StubServer.Call c) throws Exception {
        JSONObject user = c.requireUser();
        JSONObject receiver = s.findUser(c.get("receiver"));
        long amount = c.get("amount").matches("\\d{1,12}") ? Long.parseLong(c.get("amount")) : 0;
        if (!user.getString("password").equals(c.get("user_password"))) throw new StubServer.Fail("Password salah");
        if (receiver == null || receiver == user) throw new StubServer.Fail("Penerima tidak ditemukan");
        if (amount < 100) throw new StubServer.Fail("Jumlah transfer minimal Rp 100");
        if (amount > user.getLong("balance")) throw new StubServer.Fail("Saldo tidak mencukupi");
        String note = c.get("note").isEmpty() ? "" : " (" + c.get("note") + ")";
        record(s, user, -amount, "Transfer saldo ke " + receiver.getString("username") + note);
        record(s, receiver, amount, "Transfer saldo dari " + user.getString("username") + note);
        return new JSONObject().put("message", "Transfer " + rupiah(amount) + " ke " + receiver.getString("username") + " berhasil");
    }

    /** Changes a user's balance and adds the entry to the balance history. */
    static void record(StubServer s, JSONObject user, long change, String info) throws Exception {
        long balance = user.getLong("balance") + change;
        user.put("balance", balance);
        JSONArray history = s.list("balance_history");
        history.put(new JSONObject().put("id", nextId(history)).put("username", user.getString("username"))
                .put("debet", Math.max(0, -change)).put("kredit", Math.max(0, change)).put("saldo_akhir", balance)
                .put("keterangan", info).put("tanggal", now()));
    }

    interface Row {
        JSONObject of(JSONObject item) throws Exception;
    }

    /** The signed-in user's entries of a list, newest first. */
    static JSONArray mine(StubServer s, String key, StubServer.Call c) throws Exception {
        String username = c.requireUser().getString("username");
        JSONArray all = s.list(key), out = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.getJSONObject(i).getString("username").equals(username)) out.put(all.getJSONObject(i));
        }
        return out;
    }

    /** {pages, results} of one page of PER_PAGE items. */
    static JSONObject page(JSONArray items, String page, Row row) throws Exception {
        int p = Math.max(1, page == null || !page.matches("\\d+") ? 1 : Integer.parseInt(page));
        JSONArray results = new JSONArray();
        for (int i = (p - 1) * PER_PAGE; i < Math.min(items.length(), p * PER_PAGE); i++) {
            results.put(row.of(items.getJSONObject(i)));
        }
        return new JSONObject().put("pages", (items.length() + PER_PAGE - 1) / PER_PAGE).put("results", results);
    }

    static JSONObject byId(JSONArray items, String id) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (String.valueOf(items.getJSONObject(i).getInt("id")).equals(id)) return items.getJSONObject(i);
        }
        return null;
    }

    static int nextId(JSONArray items) throws Exception {
        int id = 0;
        for (int i = 0; i < items.length(); i++) id = Math.max(id, items.getJSONObject(i).getInt("id"));
        return id + 1;
    }

    private static JSONObject method(StubServer s, String id) throws Exception {
        JSONArray methods = s.db.getJSONObject("deposit_terms").getJSONArray("payments");
        for (int i = 0; i < methods.length(); i++) {
            if (methods.getJSONObject(i).getString("id").equals(id)) return methods.getJSONObject(i);
        }
        return new JSONObject();
    }

    private static String name(StubServer s, String method) throws Exception {
        return method(s, method).optString("name", method);
    }

    static String rupiah(long amount) {
        return "Rp " + String.format(Locale.ROOT, "%,d", amount).replace(',', '.');
    }

    /** "0" for the empty side of a history entry, as the app compares it. */
    private static String amount(long amount) {
        return amount == 0 ? "0" : rupiah(amount);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
    }
}
