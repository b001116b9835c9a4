package oblalin.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the backend stand-in: posts (冒泡, table "maopao") and their comments ("leavemessage"),
 * the jokes (每天一逗, table "joke", seeded from data/posts.json) with their pages, and the jokes'
 * comments ("jokeleavemessage"). Rows are answered with their users' fields joined in.
 */
class Posts {

    static void register(Backend backend) {
        backend.on("maoPaoController/select.do", request -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject post : rows(backend, "maopao", "account", request.get("account"))) {
                JSONObject row = counted(backend, post, "leavemessage", "maopao");
                user(backend, row, "mobileuser", post.getString("account"));
                row.put("pictureurl", backend.pictures("maopao", post.getString("picture")));
                rows.add(row);
            }
            return Backend.page(rows, request);
        });
        backend.on("maoPaoController/creat.do", request -> {
            JSONObject post = sent(request, "account", "text", "picture", "school", "launchplace");
            post.put("launchtime", Backend.now());
            post.put("praise", 0);
            backend.insert("maopao", post);
            return Backend.result(true, "发布成功");
        });
        backend.on("maoPaoController/update.do", request -> praise(backend, "maopao", request));
        backend.on("maoPaoController/delet.do", request -> {
            backend.table("leavemessage").removeIf(comment -> request.get("id").equals(comment.getString("maopao")));
            return Backend.result(backend.table("maopao").remove(backend.find("maopao", request.get("id"))), "");
        });

        backend.on("leaveMessageController/select.do", request -> comments(backend, "leavemessage", "maopao", request));
        backend.on("leaveMessageController/creat.do", request -> {
            JSONObject comment = sent(request, "maopao", "account", "text", "replytoaccount");
            comment.put("launchtime", Backend.now());
            backend.insert("leavemessage", comment);
            return Backend.result(true, "评论成功");
        });

        backend.on("jokeController/select.do", request -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject joke : rows(backend, "joke", "id", "")) {
                rows.add(counted(backend, joke, "jokeleavemessage", "joke"));
            }
            return Backend.page(rows, request);
        });
        backend.on("jokeController/showHtml.do", request -> {
            JSONObject joke = backend.find("joke", request.get("id"));
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><p>")
                    .append(joke.getString("text")).append("</p>");
            for (String picture : joke.getString("pictureurl").split("!@#!!!")) {
                // The URL DouModel builds from the same entry, which a tap on the picture looks up
                if (picture.length() > 4) {
                    html.append("<img width=\"100%\" src=\"").append(picture.startsWith("http") ? "" : "http://" + request.host)
                            .append(picture).append("\"/>");
                }
            }
            return html.append("</body></html>").toString();
        });

        backend.on("jokeLeaveMessageController/select.do", request -> comments(backend, "jokeleavemessage", "joke", request));
        backend.on("jokeLeaveMessageController/creat.do", request -> {
            JSONObject comment = sent(request, "joke", "account", "text", "replytoaccount");
            comment.put("launchtime", Backend.now());
            comment.put("praise", 0);
            backend.insert("jokeleavemessage", comment);
            return Backend.result(true, "评论成功");
        });
        backend.on("jokeLeaveMessageController/update.do", request -> praise(backend, "jokeleavemessage", request));
    }

    /** The rows of a table whose field has this value, or all of them when the value is empty. */
    private static List<JSONObject> rows(Backend backend, String table, String field, String value) {
        List<JSONObject> rows = new ArrayList<>();
        synchronized (backend.table(table)) {
            for (JSONObject row : backend.table(table)) {
                if (value.isEmpty() || value.equals(row.getString(field))) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * A page of the comments on the request's post or joke (field), or of those addressed to its
     * replytoaccount (我的评论), with the commenter and the replied user joined in.
     */
    private static JSONObject comments(Backend backend, String table, String field, Backend.Request request) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject comment : request.get("replytoaccount").isEmpty() ? rows(backend, table, field, request.get(field))
                : rows(backend, table, "replytoaccount", request.get("replytoaccount"))) {
            JSONObject row = copy(comment);
            user(backend, row, "leaveuser", comment.getString("account"));
            // A comment on a post itself comes addressed to the post's author: it shows as no reply
            JSONObject post = backend.find(field, comment.getString(field));
            if (post == null || !comment.getString("replytoaccount").equals(post.getString("account"))) {
                user(backend, row, "replyuser", comment.getString("replytoaccount"));
            }
            rows.add(row);
        }
        return Backend.page(rows, request);
    }

    private static JSONObject copy(JSONObject row) {
        JSONObject copy = new JSONObject(true);
        copy.putAll(row);
        return copy;
    }

    /** A copy of a post or joke with the number of its comments in message_count. */
    private static JSONObject counted(Backend backend, JSONObject row, String comments, String field) {
        JSONObject copy = copy(row);
        copy.put("message_count", rows(backend, comments, field, row.getString("id")).size());
        return copy;
    }

    /** A new row of the request's fields, "" for those not sent. */
    private static JSONObject sent(Backend.Request request, String... fields) {
        JSONObject row = new JSONObject(true);
        for (String field : fields) {
            row.put(field, request.get(field));
        }
        return row;
    }

    /** Joins in a user's fields under the prefix the models read (mobileuser_, leaveuser_, replyuser_). */
    private static void user(Backend backend, JSONObject row, String prefix, String id) {
        JSONObject user = backend.find("mobileuser", id);
        if (user != null) {
            row.put(prefix + "_account", user.getString("account"));
            row.put(prefix + "_head", user.getString("head"));
            row.put(prefix + "_headurl", backend.pictures("mobileuser", user.getString("head")));
            row.put(prefix + "_nich", user.getString("username"));
            row.put(prefix + "_school", user.getString("school"));
        }
    }

    /** Sets the praise count the app sends, which is the new total. */
    private static JSONObject praise(Backend backend, String table, Backend.Request request) {
        JSONObject row = backend.find(table, request.get("id"));
        if (row == null) {
            return Backend.result(false, "不存在");
        }
        row.put("praise", Long.parseLong(request.get("praise")));
        return Backend.result(true, "");
    }
}
