// Stand-in backend: FAQ, testimonials, blog and the autologin page the in-app web view opens.
package backend;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

class Content {

    static final int PAGE_SIZE = 10;

    static void register(StubServer s) throws Exception {
        s.section("faqs", (c, a) -> StubServer.results(s.list("faqs")));
        s.section("testimonial", (c, a) -> testimonial(s, a));
        s.section("blog", (c, a) -> StubServer.results(s.list("blog_posts")).put("categories", s.list("blog_categories")));
        s.section("blog_post", (c, a) -> {
            JSONArray posts = s.list("blog_posts");
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);
                if (String.valueOf(post.getInt("id")).equals(a.get("id")) || post.getString("slug").equals(a.get("slug"))) {
                    return new JSONObject().put("success", true).put("results", post);
                }
            }
            return new JSONObject().put("success", false).put("message", "Artikel tidak ditemukan");
        });
        // signs the user in from the query and sends the page on to the base64 redirect
        s.page("api/v2/autologin", (path, q) -> {
            if (s.findUser(q.get("auth_username"), q.get("auth_token")) == null) return "<html><body>Sesi tidak valid</body></html>";
            String to = new String(Base64.decode(q.get("redirect"), Base64.DEFAULT), StandardCharsets.UTF_8).trim();
            return "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + to + "\"></head><body></body></html>";
        });
    }

    /** With transaction_id: that transaction's testimonial (false when none); with page: a page of all of them. */
    private static JSONObject testimonial(StubServer s, Map<String, String> a) throws Exception {
        JSONArray all = s.list("testimonials");
        if (a.containsKey("transaction_id")) {
            for (int i = 0; i < all.length(); i++) {
                JSONObject t = all.getJSONObject(i);
                if (String.valueOf(t.optInt("transaction_id")).equals(a.get("transaction_id"))) {
                    return new JSONObject().put("success", true).put("results", t);
                }
            }
            return new JSONObject().put("success", true).put("results", false);
        }
        int page = Integer.parseInt(a.getOrDefault("page", "1"));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.length(), page * PAGE_SIZE); i++) {
            results.put(all.get(i));
        }
        return StubServer.results(results).put("pages", (all.length() + PAGE_SIZE - 1) / PAGE_SIZE);
    }
}
