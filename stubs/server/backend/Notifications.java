// Stand-in backend: the requests of the notifications screens; each user's notifications are kept in "notifications".
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class Notifications {

    static void register(StubServer s) throws Exception {
        s.section("notifications", (c, a) -> {
            // the device's push token comes with every request; a server keeps it to reach the user
            c.requireUser().put("app_reg_id", c.get("app_reg_id"));
            JSONArray shown = new JSONArray(), mine = Balance.mine(s, "notifications", c);
            for (int i = 0; i < mine.length(); i++) {
                if (!"0".equals(a.get("status")) || !mine.getJSONObject(i).getBoolean("is_already_read")) shown.put(mine.get(i));
            }
            return Balance.page(shown, a.get("page"), n -> {
                JSONObject row = new JSONObject(n.toString());
                row.remove("username");
                return row;
            });
        });
        s.section("unread_notification_count", (c, a) -> {
            int count = 0;
            JSONArray mine = c.user == null ? new JSONArray() : Balance.mine(s, "notifications", c);
            for (int i = 0; i < mine.length(); i++) {
                if (!mine.getJSONObject(i).getBoolean("is_already_read")) count++;
            }
            return new JSONObject().put("result", count);
        });
        s.api("notifications-mark-as-read", c -> {
            JSONArray mine = Balance.mine(s, "notifications", c);
            boolean found = false;
            for (int i = 0; i < mine.length(); i++) {
                JSONObject n = mine.getJSONObject(i);
                if (c.get("id").isEmpty() || c.get("id").equals(String.valueOf(n.getInt("id")))) {
                    n.put("is_already_read", true);
                    found = true;
                }
            }
            if (!found && !c.get("id").isEmpty()) throw new StubServer.Fail("Notifikasi tidak ditemukan");
            return new JSONObject();
        });
        s.api("delete-notifications", c -> {
            String username = c.requireUser().getString("username");
            String type = c.get("type");
            if (!type.equals("all") && !type.equals("already_read")) throw new StubServer.Fail("Jenis tidak dikenal");
            JSONArray all = s.list("notifications");
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject n = all.getJSONObject(i);
                if (n.getString("username").equals(username) && (type.equals("all") || n.getBoolean("is_already_read"))) all.remove(i);
            }
            return new JSONObject();
        });
    }
}
