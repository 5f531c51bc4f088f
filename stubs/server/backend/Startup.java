// Stand-in backend: the startup `get` sections and `login` (with its code round).
package backend;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Locale;

class Startup {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer s) throws Exception {
        JSONObject db = s.db;
        s.section("products", (c, a) -> StubServer.results(s.list("products")));
        s.section("main_page", (c, a) -> StubServer.results(s.list("main_page")));
        s.section("regional", (c, a) -> StubServer.results(s.list("regional")));
        s.section("product_layout", (c, a) -> new JSONObject().put("result", db.optString("product_layout", "list")));
        s.section("payments", (c, a) -> StubServer.results(s.list("payments")));
        s.section("show_hide_image", (c, a) -> new JSONObject().put("result", db.optBoolean("show_hide_image", true)));
        s.section("max_cart_item", (c, a) -> new JSONObject().put("result", db.optInt("max_cart_item", 10)));
        s.section("config", (c, a) -> {
            c.requireUser();
            return StubServer.results(db.optJSONObject("config"));
        });
        s.section("other_menu", (c, a) -> StubServer.results(s.list("other_menu")));
        s.section("categories", (c, a) -> StubServer.results(s.list("categories")));
        s.section("splash_screen", (c, a) -> {
            JSONObject splash = db.optJSONObject("splash_screen");
            if (splash == null) return new JSONObject().put("success", false);
            JSONObject results = new JSONObject(splash.toString());
            results.put("image_url", s.baseUrl() + splash.getString("image_url"));
            return new JSONObject().put("success", true).put("results", results);
        });
        s.api("login", Startup::login);
    }

    /** Checks the password; a user with an `otp` source gets a 5-digit code first, sent back as the password. */
    private static JSONObject login(StubServer.Call c) throws Exception {
        JSONObject user = c.server.findUser(c.get("username"));
        String password = c.get("password");
        String code = user == null ? "" : user.optString("pending_code");
        if (user != null && !code.isEmpty() && code.equals(password)) {
            user.put("pending_code", "");
        } else if (user == null || !user.getString("password").equals(password)) {
            throw new StubServer.Fail(code.isEmpty() ? "Username atau password salah" : "Kode OTP salah");
        } else if (!user.optString("otp").isEmpty()) {
            user.put("pending_code", String.format(Locale.ROOT, "%05d", RANDOM.nextInt(100000)));
            System.out.println("[stub] code for " + user.getString("username") + ": " + user.getString("pending_code"));
            return StubServer.results(new JSONObject().put("otp", user.getString("otp")).put("token", ""));
        }
        user.put("token", "tok-" + Long.toHexString(RANDOM.nextLong()));
        return StubServer.results(new JSONObject().put("otp", "").put("token", user.getString("token")));
    }
}
