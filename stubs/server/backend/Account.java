// Stand-in backend: the requests of the account screens.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

class Account {

    static final Random RANDOM = new Random();

    static void register(StubServer s) throws Exception {
        s.section("account_details", (c, args) -> StubServer.results(details(s, c.requireUser())));
        s.api("update-profile", c -> {
            JSONObject u = c.requireUser();
            String name = c.get("nama").trim();
            if (name.length() < 3 || name.length() > 32) throw new StubServer.Fail("Nama lengkap 3 sampai 32 karakter");
            String gender = c.get("jenis_kelamin");
            if (!gender.equals("male") && !gender.equals("female")) throw new StubServer.Fail("Jenis kelamin tidak valid");
            if (c.get("alamat").trim().isEmpty()) throw new StubServer.Fail("Alamat wajib diisi");
            u.put("name", name).put("gender", gender.equals("male") ? "Laki-laki" : "Perempuan").put("address", c.get("alamat").trim());
            return new JSONObject().put("message", "Profil berhasil diperbarui");
        });
        s.api("change-password", c -> {
            JSONObject u = c.requireUser();
            if (!c.get("old_password").equals(u.getString("password"))) throw new StubServer.Fail("Password lama salah");
            String password = c.get("new_password");
            if (password.length() < 5 || password.length() > 32) throw new StubServer.Fail("Password baru 5 sampai 32 karakter");
            u.put("password", password);
            return new JSONObject().put("message", "Password berhasil diubah");
        });
        s.api("change-pin", c -> {
            JSONObject u = c.requireUser();
            if (!c.get("password").equals(u.getString("password"))) throw new StubServer.Fail("Password salah");
            if (!c.get("pin").matches("[0-9]{6}")) throw new StubServer.Fail("PIN transaksi harus 6 digit angka");
            u.put("pin_trx", c.get("pin"));
            return new JSONObject().put("message", "PIN transaksi berhasil disimpan");
        });
        s.api("my_verification", c -> {
            JSONObject u = c.requireUser();
            JSONObject v = new JSONObject()
                    .put("phone", new JSONObject().put("verified", u.optBoolean("phone_verified")).put("data", u.getString("phone")))
                    .put("email", new JSONObject().put("verified", u.optBoolean("email_verified")).put("data", u.getString("email")))
                    .put("ktp", new JSONObject().put("verified", u.optBoolean("ktp_verified")));
            return StubServer.results(new JSONObject().put("verifications", v).put("required", required(s)));
        });
        for (String kind : new String[] {"phone", "email"}) {
            String label = kind.equals("phone") ? "Nomor HP" : "Email";
            s.api("verification/request/" + kind, c -> {
                JSONObject u = c.requireUser();
                if (u.optBoolean(kind + "_verified")) throw new StubServer.Fail(label + " sudah terverifikasi");
                u.put(kind + "_code", String.format("%05d", RANDOM.nextInt(100000)));
                return new JSONObject().put("message", "Kode verifikasi telah dikirim ke " + u.getString(kind));
            });
            s.api("verification/send/" + kind, c -> {
                JSONObject u = c.requireUser();
                String code = u.optString(kind + "_code");
                if (code.isEmpty()) throw new StubServer.Fail("Silakan minta kode verifikasi terlebih dahulu");
                if (!code.equals(c.get("code"))) throw new StubServer.Fail("Kode verifikasi salah");
                u.remove(kind + "_code");
                u.put(kind + "_verified", true);
                return new JSONObject().put("message", label + " berhasil diverifikasi");
            });
        }
        s.api("verification/send/ktp", c -> {
            Map<String, byte[]> parts = multipart(c);
            JSONObject u = s.findUser(text(parts.get("auth_username")), text(parts.get("auth_token")));
            if (u == null) throw new StubServer.Fail("Sesi login tidak valid, silakan login kembali");
            byte[] image = parts.get("image");
            if (image == null || image.length < 2 || image[0] != (byte) 0xFF || image[1] != (byte) 0xD8) throw new StubServer.Fail("Foto KTP harus berupa gambar JPEG");
            u.put("ktp_photo", Base64.getEncoder().encodeToString(image)).put("ktp_sent", true);
            return new JSONObject().put("message", "Foto KTP terkirim dan sedang ditinjau");
        });
    }

    /** Refuses a signed-in user who lacks a verification the server requires (when it enforces them). */
    static void gate(StubServer.Call c) throws JSONException {
        JSONObject v = c.server.db.optJSONObject("verification");
        if (c.user == null || v == null || !v.optBoolean("enforce")) return;
        for (String kind : new String[] {"phone", "email", "ktp"}) {
            if (required(c.server).optBoolean(kind) && !c.user.optBoolean(kind + "_verified")) {
                StubServer.Fail f = new StubServer.Fail("Akun Anda belum terverifikasi, silakan verifikasi terlebih dahulu");
                f.extra.put("error_code", "unverified");
                throw f;
            }
        }
    }

    static JSONObject required(StubServer s) throws JSONException {
        JSONObject v = s.db.optJSONObject("verification");
        return v == null ? new JSONObject() : v.getJSONObject("required");
    }

    static JSONObject details(StubServer s, JSONObject u) throws JSONException {
        JSONArray users = s.list("users");
        int id = 0;
        for (int i = 0; i < users.length(); i++) if (users.get(i) == u) id = i + 1;
        int balance = u.getInt("balance");
        return new JSONObject().put("id", id).put("username", u.getString("username")).put("name", u.getString("name"))
                .put("email", u.getString("email")).put("gender", u.getString("gender")).put("phone", u.getString("phone"))
                .put("address", u.getString("address")).put("balance", balance)
                .put("balance_str", "Rp " + String.format(Locale.GERMANY, "%,d", balance))
                .put("status", "Aktif").put("type", u.optBoolean("is_reseller") ? "Reseller" : "Member")
                .put("data", new JSONObject().put("phone_verified", u.optBoolean("phone_verified"))
                        .put("email_verified", u.optBoolean("email_verified")).put("ktp_verified", u.optBoolean("ktp_verified"))
                        .put("otp", u.optString("otp")).put("login_notify", u.optBoolean("login_notify", true))
                        .put("order_verify_password", u.optString("pin_trx").isEmpty() ? "" : "PIN"))
                .put("total_trx", u.optInt("total_trx")).put("reg_date", u.optString("reg_date", "2021-01-01")).put("photo", "");
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(StubServer.Call c) {
        Map<String, byte[]> parts = new HashMap<>();
        if (c.contentType == null || !c.contentType.contains("boundary=")) return parts;
        byte[] delim = ("--" + c.contentType.substring(c.contentType.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.UTF_8);
        byte[] body = c.body;
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int n = head.indexOf("name=\"");
            if (n >= 0) parts.put(head.substring(n + 6, head.indexOf('"', n + 6)), Arrays.copyOfRange(body, headEnd + 4, next - 2));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
