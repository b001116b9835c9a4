package oblalin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Part of the backend stand-in: goods, cart, orders, the payment charge (the billing server's
 * stand-in, which never marks anything paid), VIP membership and partner stores, part-time jobs,
 * ads and campus listings. Goods ("featured"), "ads", "vipbusiness", "parttime" and reviewed
 * "schooltaobao" listings come from data/shop.json, their pictures from data/files/image/.
 */
class Shop {
    static void register(Backend backend) {
        backend.on("featuredController/select.do", request -> Backend.page(pictured(backend,
                rows(backend, "featured", "name", request.params.get("name")), "featured", "fileadd"), request));
        backend.on("adsController/select.do", request -> Backend.page(pictured(backend,
                rows(backend, "ads", null, null), "ads", "fileadd"), request));
        backend.on("vipBusinessController/select.do", request -> Backend.page(pictured(backend,
                rows(backend, "vipbusiness", "type", request.params.get("type")), "vipBusiness", "fileadd"), request));
        // A job's type is "<job type>,<pay type>"; each part of the type the app sends must be among them.
        backend.on("parttimeController/select.do", request -> {
            List<String> types = Arrays.asList(request.get("type").split(","));
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject row : rows(backend, "parttime", null, null)) {
                if (request.get("type").isEmpty() || Arrays.asList(row.getString("type").split(",")).containsAll(types)) {
                    rows.add(row);
                }
            }
            return Backend.page(rows, request);
        });

        backend.on("shoppingCartController/creat.do", request -> {
            for (JSONObject row : rows(backend, "shoppingcart", "user", request.get("user"))) {
                if (row.getString("goods").equals(request.get("goods"))) {
                    return Backend.result(false, "已添加购物车");
                }
            }
            JSONObject row = fields(request, "user", "goods");
            row.put("ordertime", Backend.now());
            backend.insert("shoppingcart", row);
            return Backend.result(true, "添加购物车成功");
        });
        // The app sends no page here: every row of the cart is answered.
        backend.on("shoppingCartController/select.do", request -> {
            List<JSONObject> rows = rows(backend, "shoppingcart", "user", request.get("user"));
            for (JSONObject row : rows) {
                JSONObject goods = backend.find("featured", row.getString("goods"));
                row.put("goodsname", goods.get("name"));
                row.put("goodsprice", goods.get("price"));
                row.put("goodsfileadd", goods.get("fileadd"));
                row.put("goodspictureurl", backend.pictures("featured", goods.getString("fileadd")));
            }
            request.params.put("rows", String.valueOf(rows.size()));
            return Backend.page(rows, request);
        });
        backend.on("shoppingCartController/delet.do", request -> delete(backend, "shoppingcart", request.get("id")));
        backend.on("shoppingCartController/delets.do", request ->
                delete(backend, "shoppingcart", request.get("ids").split(",")));

        // One row per ordered goods, with the buyer's phone account, name and VIP number.
        backend.on("ordersController/creat.do", request -> {
            JSONObject user = backend.find("mobileuser", request.get("mobileuser"));
            for (Object goods : JSON.parseArray(request.get("goods"))) {
                JSONObject row = fields(request, "mobileuser", "contact", "contactaddress", "contactphone",
                        "ordernumber", "chargeid");
                row.putAll((JSONObject) goods);
                row.put("goodsname", backend.find("featured", row.getString("good")).get("name"));
                row.put("account", user.get("account"));
                row.put("username", user.get("username"));
                row.put("vipnumber", user.get("vipNumber"));
                row.put("ordertime", Backend.now());
                row.put("state", request.get("state").isEmpty() ? 0 : Integer.parseInt(request.get("state")));
                backend.insert("orders", row);
            }
            return Backend.result(true, "下单成功");
        });
        backend.on("ordersController/select.do", request ->
                Backend.page(rows(backend, "orders", "account", request.get("account")), request));
        backend.on("ordersController/update.do", request -> {
            backend.find("orders", request.get("id")).put("state", Integer.parseInt(request.get("state")));
            return Backend.result(true, "退款申请成功");
        });

        // A charge for the JSON the app posts (channel, amount in fen, subject, body); never paid.
        backend.on("pingController/getcharge.do", request -> {
            JSONObject charge = backend.insert("charge", JSON.parseObject(request.text()));
            charge.put("orderNo", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + charge.get("id"));
            charge.put("paid", false);
            return charge;
        });

        // A membership is active (state 1) until its expiretime.
        backend.on("vipUserController/select.do", request -> {
            List<JSONObject> rows = rows(backend, "vipuser", "vipuser", request.get("vipuser"));
            for (JSONObject row : rows) {
                row.put("state", row.getString("expiretime").compareTo(Backend.now()) > 0 ? 1 : 0);
            }
            return Backend.page(rows, request);
        });
        // A new member's card number becomes the user's vipNumber.
        backend.on("vipUserController/creat.do", request -> {
            JSONObject row = backend.insert("vipuser", fields(request, "vipuser"));
            row.put("number", String.valueOf(10000 + row.getIntValue("id")));
            row.put("expiretime", later(Backend.now(), request.get("daynumber")));
            backend.find("mobileuser", request.get("vipuser")).put("vipNumber", row.get("number"));
            return Backend.result(true, "创建VIP成功");
        });
        backend.on("vipUserController/update.do", request -> {
            JSONObject row = backend.find("vipuser", request.get("id"));
            String from = row.getString("expiretime").compareTo(Backend.now()) > 0 ? row.getString("expiretime") : Backend.now();
            row.put("expiretime", later(from, request.get("daynumber")));
            return Backend.result(true, "续费VIP成功");
        });

        // Listings start unreviewed (state 0); the app lists other users' listings of state 1 only.
        backend.on("schoolTaobaoController/creat.do", request -> {
            JSONObject row = fields(request, "title", "account", "school", "mdescribe", "phone", "filladd");
            row.put("state", 0);
            row.put("updatetime", Backend.now());
            backend.insert("schooltaobao", row);
            return Backend.result(true, "发布成功");
        });
        backend.on("schoolTaobaoController/select.do", request -> {
            String owner = request.params.get("useraccount");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject row : pictured(backend, rows(backend, "schooltaobao", null, null), "schoolTaobao", "filladd")) {
                JSONObject user = backend.find("mobileuser", row.getString("account"));
                row.put("useraccount", user.get("account"));
                row.put("username", user.get("username"));
                row.put("vipNumber", user.get("vipNumber"));
                row.put("userHead", user.get("head"));
                row.put("userHeadurl", backend.pictures("mobileuser", user.getString("head")));
                if (owner == null || owner.equals(row.getString("useraccount"))) {
                    rows.add(row);
                }
            }
            return Backend.page(rows, request);
        });
        backend.on("schoolTaobaoController/delet.do", request -> delete(backend, "schooltaobao", request.get("id")));
    }

    /** Copies of the rows of a table whose field has this value (as text), or of all its rows when it is null. */
    private static List<JSONObject> rows(Backend backend, String table, String field, String value) {
        List<JSONObject> rows = new ArrayList<>();
        synchronized (backend.table(table)) {
            for (JSONObject row : backend.table(table)) {
                if (value == null || value.equals(row.getString(field))) {
                    rows.add((JSONObject) row.clone());
                }
            }
        }
        return rows;
    }

    /** Gives each row the names of the pictures in its folder, image/<type>/<row's folder field>/, as "pictureurl". */
    private static List<JSONObject> pictured(Backend backend, List<JSONObject> rows, String type, String folder) {
        for (JSONObject row : rows) {
            row.put("pictureurl", backend.pictures(type, row.getString(folder)));
        }
        return rows;
    }

    /** A new row holding these fields as the app sent them. */
    private static JSONObject fields(Backend.Request request, String... names) {
        JSONObject row = new JSONObject(true);
        for (String name : names) {
            row.put(name, request.get(name));
        }
        return row;
    }

    /** Removes the rows of a table with these ids. */
    private static JSONObject delete(Backend backend, String table, String... ids) {
        for (String id : ids) {
            backend.table(table).remove(backend.find(table, id));
        }
        return Backend.result(true, "删除成功");
    }

    /** The time some days after a time, both as yyyy-MM-dd HH:mm:ss. */
    private static String later(String time, String days) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(format.parse(time).getTime() + Long.parseLong(days) * 24 * 60 * 60 * 1000));
    }
}
