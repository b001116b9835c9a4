/*
 * Binds app request paths to handlers on the given Backend, each of which reads the request's
 * parameters, looks up rows with first or find, changes those rows in place or inserts new ones,
 * and answers through Backend.result or Backend.page. Password reset and code checks need an
 * earlier matchAccount or getCode call, because the file name they look up is built from the id
 * the code row holds after its insert. Login records the request's mac on the user row, and
 * matchMac later compares against that stored value. Follow listings join both users' shown fields
 * into each relationship row.
 */
package oblalin.server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Part of the backend stand-in: accounts (table "mobileuser", seeded from data/users.json), the
 * codes that stand in for SMS (table "code", printed on the console), follows (table
 * "relationship"), uploaded pictures, and the update files served from data/files/file/.
 */
class Users {

    /** The keys of a user row besides its id, as the app reads them. */
    private static final String[] FIELDS = {"account", "password", "username", "sex", "school", "head",
            "sign", "affective", "enterdate", "hometown", "lifearea", "regdate", "token", "vipNumber"};

    static void register(Backend backend) {
        backend.on("mobileUserController/matchAccount.do", request -> account(backend, request) == null
                ? sendCode(backend, request.get("account")) : Backend.result(false, "该账号已注册"));
        backend.on("mobileUserController/getCode.do", request -> account(backend, request) != null
                ? sendCode(backend, request.get("account")) : Backend.result(false, "该账号未注册"));
        backend.on("mobileUserController/matchCode.do", request -> matchedCode(backend, request) != null
                ? Backend.result(true, "验证成功") : Backend.result(false, "验证码错误"));
        backend.on("mobileUserController/creat.do", request -> {
            if (account(backend, request) != null) {
                return Backend.result(false, "该账号已注册");
            }
            JSONObject user = new JSONObject(true);
            for (String key : FIELDS) {
                user.put(key, request.get(key));
            }
            user.put("regdate", Backend.now());
            user.put("token", "token-" + request.get("account"));
            user.put("vipNumber", "非会员");
            backend.insert("mobileuser", user);
            return Backend.result(true, "注册成功");
        });
        backend.on("mobileUserController/login.do", request -> {
            JSONObject user = account(backend, request);
            if (user == null || !user.getString("password").equals(request.get("password"))) {
                return Backend.result(false, "账号或密码错误");
            }
            user.put("mac", request.get("mac"));
            JSONObject result = Backend.result(true, "登录成功");
            result.put("info", Collections.singletonList(shown(backend, user)));
            return result;
        });
        backend.on("mobileUserController/matchMac.do", request -> {
            JSONObject user = backend.find("mobileuser", request.get("id"));
            boolean same = user != null && request.get("mac").equals(user.getString("mac"));
            return Backend.result(same, same ? "" : "请重新登录");
        });
        backend.on("mobileUserController/select.do", request -> {
            JSONObject user = account(backend, request);
            List<JSONObject> rows = new ArrayList<>();
            if (user != null) {
                rows.add(shown(backend, user));
            }
            return Backend.page(rows, request);
        });
        backend.on("mobileUserController/update.do", request -> {
            JSONObject user = backend.find("mobileuser", request.get("id"));
            if (user == null) {
                return Backend.result(false, "用户不存在");
            }
            for (String key : FIELDS) {
                if (request.params.containsKey(key)) {
                    user.put(key, request.get(key));
                }
            }
            return Backend.result(true, "修改成功");
        });
        backend.on("mobileUserController/updatepassword.do", request -> {
            JSONObject user = backend.find("mobileuser", request.get("id"));
            if (user == null || !user.getString("password").equals(request.get("oldpassword"))) {
                return Backend.result(false, "原密码错误");
            }
            user.put("password", request.get("newpassword"));
            return Backend.result(true, "密码修改成功");
        });
        backend.on("mobileUserController/mobileUserUpdatePW.do", request -> {
            JSONObject code = matchedCode(backend, request);
            JSONObject user = account(backend, request);
            if (code == null || user == null || !code.getString("account").equals(request.get("account"))) {
                return Backend.result(false, "验证码错误");
            }
            user.put("password", request.get("password"));
            return Backend.result(true, "密码修改成功");
        });
        backend.on("rongController/refreshUser.do", request -> Backend.result(true, "token-" + request.get("userId")));

        backend.on("UserRelationshipController/creatIdol.do", request -> {
            JSONObject fan = backend.find("mobileuser", request.get("account"));
            JSONObject idol = backend.find("mobileuser", request.get("idol"));
            if (fan == null || idol == null) {
                return Backend.result(false, "用户不存在");
            }
            JSONObject row = new JSONObject(true);
            row.put("accountId", fan.get("id"));
            row.put("idolId", idol.get("id"));
            backend.insert("relationship", row);
            return Backend.result(true, "关注成功");
        });
        backend.on("UserRelationshipController/deleteIdol.do", request -> Backend.result(
                backend.table("relationship").remove(backend.find("relationship", request.get("id"))), ""));
        backend.on("UserRelationshipController/selectIdols.do", request -> {
            List<JSONObject> rows = new ArrayList<>();
            synchronized (backend.table("relationship")) {
                for (JSONObject row : backend.table("relationship")) {
                    if ((request.get("account").isEmpty() || request.get("account").equals(row.getString("accountId")))
                            && (request.get("idol").isEmpty() || request.get("idol").equals(row.getString("idolId")))) {
                        rows.add(joined(backend, row));
                    }
                }
            }
            JSONObject result = new JSONObject(true);
            result.put("total", rows.size());
            result.put("rows", rows);
            return result;
        });

        backend.on("fileUtilController/uploadimage.do", request -> {
            backend.files.put("image/" + request.get("filePath") + "/" + request.get("sourcePath") + "/"
                    + request.get("fileName"), request.files.get("file"));
            return Backend.result(true, request.get("fileName"));
        });
        backend.on("fileUtilController/getFiledir.do", request ->
                Backend.result(true, backend.pictures(request.get("filePath"), request.get("sourcePath"))));
        backend.on("fileUtilController/deletFile.do", request ->
                Backend.result(backend.files.remove(request.get("filePath")) != null, ""));
        backend.on("fileUtilController/deletFiles.do", request -> {
            String prefix = "image/" + request.get("filePath") + "/" + request.get("sourcePath") + "/";
            synchronized (backend.files) {
                return Backend.result(backend.files.keySet().removeIf(path -> path.startsWith(prefix)), "");
            }
        });
    }

    /** The user row of the request's account, or null. */
    private static JSONObject account(Backend backend, Backend.Request request) {
        return backend.first("mobileuser", "account", request.get("account"));
    }

    /** Makes a code for the account, prints it in place of the SMS and answers its file name. */
    private static JSONObject sendCode(Backend backend, String account) {
        JSONObject row = new JSONObject(true);
        row.put("account", account);
        row.put("code", String.format("%06d", ThreadLocalRandom.current().nextInt(1000000)));
        backend.insert("code", row);
        row.put("filename", "code" + row.get("id") + ".txt");
        System.out.println("code for " + account + ": " + row.getString("code"));
        return Backend.result(true, row.getString("filename"));
    }

    /** The code row whose file name and code the request sent, or null. */
    private static JSONObject matchedCode(Backend backend, Backend.Request request) {
        JSONObject row = backend.first("code", "filename", request.get("filename"));
        return row != null && row.getString("code").equals(request.get("code")) ? row : null;
    }

    /** A user row as the app reads it: its picture list joined in, the device id left out. */
    private static JSONObject shown(Backend backend, JSONObject user) {
        JSONObject row = new JSONObject(true);
        row.putAll(user);
        row.remove("mac");
        row.put("pictureurl", backend.pictures("mobileuser", user.getString("head")));
        return row;
    }

    /** A follow with both users joined in: the fan as Fans reads it, the idol as Idol reads it. */
    private static JSONObject joined(Backend backend, JSONObject relationship) {
        JSONObject row = new JSONObject(true);
        row.putAll(relationship);
        JSONObject fan = backend.find("mobileuser", relationship.getString("accountId"));
        JSONObject idol = backend.find("mobileuser", relationship.getString("idolId"));
        row.put("account", fan.getString("account"));
        row.put("idolaccount", idol.getString("account"));
        join(backend, row, "account", fan);
        join(backend, row, "idol", idol);
        return row;
    }

    private static void join(Backend backend, JSONObject row, String side, JSONObject user) {
        row.put(side + "Username", user.getString("username"));
        row.put(side + "Head", user.getString("head"));
        row.put(side + "Headurl", backend.pictures("mobileuser", user.getString("head")));
        row.put(side + "Sign", user.getString("sign"));
        row.put(side + "VipNumber", user.getString("vipNumber"));
    }
}
