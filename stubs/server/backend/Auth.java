// Stand-in backend: the requests of the auth screens (Google sign-in, forgot password) and the register page.
package backend;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

class Auth {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer s) throws Exception {
        s.api("sign-with-google", Auth::signWithGoogle);
        s.api("forgot-password", c -> {
            JSONObject user = c.server.findUser(c.get("user"));
            if (user == null) throw new StubServer.Fail("Username atau email tidak terdaftar");
            s.list("password_resets").put(new JSONObject().put("username", user.getString("username"))
                    .put("email", user.getString("email")));
            return new JSONObject().put("message", "Link reset password telah dikirim ke " + user.getString("email"));
        });
        s.page("user/register", (path, q) -> registerPage(s, q));
    }

    /** The ID token is a JWT whose payload must name the same email; the account is found by that email. */
    private static JSONObject signWithGoogle(StubServer.Call c) throws Exception {
        String[] jwt = c.get("token").split("\\.");
        JSONObject claims = jwt.length == 3
                ? new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)) : null;
        String email = c.get("email");
        if (claims == null || email.isEmpty() || !email.equalsIgnoreCase(claims.optString("email")))
            throw new StubServer.Fail("Token Google tidak valid");
        JSONObject user = c.server.findUser(email);
        if (user == null) throw new StubServer.Fail("Email " + email + " belum terdaftar");
        user.put("token", "tok-" + Long.toHexString(RANDOM.nextLong()));
        return StubServer.results(new JSONObject().put("username", user.getString("username"))
                .put("token", user.getString("token")).put("email", user.getString("email")));
    }

    /** GET: the sign-up form carrying the push token `t` (Base64); POST with a username: creates the account. */
    private static String registerPage(StubServer s, Map<String, String> q) throws Exception {
        String username = q.getOrDefault("username", "");
        if (!username.isEmpty()) {
            if (s.findUser(username) != null || s.findUser(q.getOrDefault("email", "")) != null)
                return "<html><body><p>Username atau email sudah terdaftar</p></body></html>";
            s.list("users").put(new JSONObject().put("username", username).put("password", q.get("password"))
                    .put("email", q.get("email")).put("name", q.getOrDefault("name", username)).put("token", "")
                    .put("otp", "").put("balance", 0).put("reg_id", q.getOrDefault("t", "")));
            return "<html><body><p>Pendaftaran berhasil, silakan masuk di aplikasi</p></body></html>";
        }
        String regId = new String(Base64.getMimeDecoder().decode(q.getOrDefault("t", "").replace(' ', '+')),
                StandardCharsets.UTF_8).replaceAll("[^\\w:.-]", "");
        return "<html><body><form method=\"post\"><input type=\"hidden\" name=\"t\" value=\"" + regId + "\">"
                + "<input name=\"name\"><input name=\"username\"><input name=\"email\"><input name=\"password\" type=\"password\">"
                + "<button>Daftar</button></form></body></html>";
    }
}
