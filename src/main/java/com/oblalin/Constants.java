/*
 * Collects the server endpoint URLs and image folder paths used across the app, each built by
 * string concatenation on one base address. The base comes from the system property oblalin.host,
 * with a fixed default. Every URL, image path and the root below is derived from it when the
 * interface is first initialised, so the property must be set before that; later changes have no
 * effect. Request URLs end in a controller and action path, and image paths end with a slash so a
 * file name can be appended.
 */
package com.oblalin;

public interface Constants {
    // 服务器地址，系统属性oblalin.host可改为本机
    static final String HOST = System.getProperty("oblalin.host", "http://203.0.113.10:8001/oblalin/");

    // 注册登录相关
    static final String URL_CODE_GET = HOST + "mobileUserController/getCode.do";
    static final String URL_CODE_MATCH = HOST + "mobileUserController/matchCode.do";
    static final String URL_USER_MATCH = HOST + "mobileUserController/matchAccount.do";
    static final String URL_USER_REGISTER = HOST + "mobileUserController/creat.do";
    static final String URL_USER_LOGIN = HOST + "mobileUserController/login.do";
    static final String URL_USER_FORGETPW = HOST + "mobileUserController/mobileUserUpdatePW.do";
    static final String URL_USER_UPDATEPW = HOST + "mobileUserController/updatepassword.do";
    static final String URL_USER_INFO = HOST + "mobileUserController/select.do";
    static final String URL_USER_UPDATE = HOST + "mobileUserController/update.do";

    // fans/idols
    static final String URL_IDOL_ADD = HOST + "UserRelationshipController/creatIdol.do";
    static final String URL_IDOL_DELETE = HOST + "UserRelationshipController/deleteIdol.do";
    static final String URL_FANS_IDOL = HOST + "UserRelationshipController/selectIdols.do";

    // 商城相关
    static final String URL_GOODS = HOST + "featuredController/select.do";
    static final String URL_ORDER_ADD = HOST + "ordersController/creat.do";
    static final String URL_SHOPPING_CAR_ADD = HOST + "shoppingCartController/creat.do";
    static final String URL_SHOPPING_CAR_SELECT = HOST + "shoppingCartController/select.do";
    static final String URL_SHOPPING_CAR_DELETES = HOST + "shoppingCartController/delets.do";
    static final String URL_SHOPPING_CAR_DELETE = HOST + "shoppingCartController/delet.do";
    static final String URL_ORDER = HOST + "ordersController/select.do";
    static final String URL_ORDER_CHARGEID = HOST + "pingController/getcharge.do";
    static final String URL_ORDER_UPDATE = HOST + "ordersController/update.do";

    /**
     * Ends with the query key id= and an empty value, so callers append the item id directly; an
     * id of 12 gives a URL ending in showHtml.do?id=12.
     */
    static final String URL_DOU_SHOWHTML = HOST + "jokeController/showHtml.do?id=";
    static final String URL_DOU = HOST + "jokeController/select.do";
    static final String URL_DOU_LEAVEMESSAGE = HOST + "jokeLeaveMessageController/select.do";
    static final String URL_DOU_LEAVEMESSAGE_ADD = HOST + "jokeLeaveMessageController/creat.do";
    static final String URL_DOU_LEAVEMESSAGE_UPDATE = HOST + "jokeLeaveMessageController/update.do";
    static final String URL_DOU_LEAVEMESSAGE_COUNT = HOST + "jokeLeaveMessageController/getCount.do";

    static final String URL_JOB = HOST + "parttimeController/select.do";
    static final String URL_STORE_VIP = HOST + "vipBusinessController/select.do";
    static final String URL_TRADE = HOST + "schoolTaobaoController/select.do";
    static final String URL_TRADE_DELETE = HOST + "schoolTaobaoController/delet.do";
    static final String URL_TRADE_CREATE = HOST + "schoolTaobaoController/creat.do";
    static final String URL_TRADE_UPDATE = HOST + "schoolTaobaoController/update.do";

    // 会员相关
    static final String URL_USER_VIP_CREATE = HOST + "vipUserController/creat.do";
    static final String URL_USER_VIP_SELECT = HOST + "vipUserController/select.do";
    static final String URL_USER_VIP_UPDATE = HOST + "vipUserController/update.do";
    // 冒泡相关接口
    static final String URL_MatchMAC = HOST + "mobileUserController/matchMac.do";
    static final String URL_TOKEN = HOST + "rongController/getToken";
    static final String URL_TOKEN_REFRESH = HOST + "rongController/refreshUser.do";
    static final String URL_MAOPAO_GET = HOST + "maoPaoController/select.do";
    static final String URL_MAOPAO_CREATE = HOST + "maoPaoController/creat.do";
    static final String URL_MAOPAO_DELETE = HOST + "maoPaoController/delet.do";
    static final String URL_MAOPAO_UPDATE = HOST + "maoPaoController/update.do";
    static final String URL_MAOPAO_MESSAGE_GET = HOST + "leaveMessageController/select.do";
    static final String URL_MAOPAO_MESSAGE_ADD = HOST + "leaveMessageController/creat.do";
    static final String URL_MAOPAO_MESSAGE_DELETE = HOST + "leaveMessageController/delet.do";
    // 图片相关接口
    static final String URL_IMAGE_UPLOAD = HOST + "fileUtilController/uploadimage.do";
    static final String URL_IMAGE_DELETE = HOST + "fileUtilController/deletFiles.do";
    static final String URL_IMAGE_DEL = HOST + "fileUtilController/deletFile.do";
    static final String URL_IMAGE_LIST = HOST + "fileUtilController/getFiledir.do";

    // 广告
    static final String URL_ADS = HOST + "adsController/select.do";
    /**
     * Each IMAGE_FOLDER_* is the bare folder name, and the matching IMAGEPATH_* is HOST + image/ +
     * that name + a trailing slash, so file a.jpg in folder joke is fetched from HOST followed by
     * image/joke/a.jpg. The folder names are compile-time constants and can be read without
     * initialising the interface; the paths cannot, because they depend on HOST.
     */
    static final String IMAGE_FOLDER_GOODS = "featured";
    static final String IMAGEPATH_GOODS = HOST + "image/" + IMAGE_FOLDER_GOODS + "/";
    static final String IMAGE_FOLDER_DOU = "joke";
    static final String IMAGEPATH_DOU = HOST + "image/" + IMAGE_FOLDER_DOU + "/";
    static final String IMAGE_FOLDER_STORE = "vipBusiness";
    static final String IMAGEPATH_STORE = HOST + "image/" + IMAGE_FOLDER_STORE + "/";
    static final String IMAGE_FOLDER_TAOBAO = "schoolTaobao";
    static final String IMAGEPATH_TAOBAO = HOST + "image/" + IMAGE_FOLDER_TAOBAO + "/";
    static final String IMAGE_FOLDER_USER = "mobileuser";
    static final String IMAGEPATH_USER = HOST + "image/" + IMAGE_FOLDER_USER + "/";
    static final String IMAGE_FOLDER_MAOPAO = "maopao";
    static final String IMAGEPATH_MAOPAO = HOST + "image/" + IMAGE_FOLDER_MAOPAO + "/";
    static final String IMAGE_FOLDER_ADS = "ads";
    static final String IMAGEPATH_ADS = HOST + "image/" + IMAGE_FOLDER_ADS + "/";
    /**
     * A literal separator string; text joined with it must be split with the same value, so
     * changing it affects every value built with it.
     */
    static final String IMAGE_DIVIDER = "!@#!!!";

    static final String HOST_ROOT = HOST.substring(0, HOST.indexOf("/", HOST.indexOf("//") + 2));

    // 版本更新
    static final String URL_UPDATE = HOST + "file/code.json";
    static final String URL_DOWNLOAD = HOST + "file/Oblalin.apk";
}
