/*
 * A Volley POST request whose params map Volley encodes as a UTF-8 URL-encoded form body. Volley
 * parses the response on its worker thread, decoding the body as UTF-8 into a JSONObject and
 * building a cache entry from the response headers. A success goes to listener; any parse
 * exception becomes a ParseError for the error listener.
 */
package com.oblalin;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.util.Map;

/**
 * 以UTF-8表单POST参数，响应解析为JSONObject的Volley请求
 */
public class NormalPostRequest extends Request<JSONObject> {
    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;

    public NormalPostRequest(String url, Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener, Map<String, String> params) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        // The map is returned as given; when it is null or empty, Volley sends no body.
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded as UTF-8 whatever charset the response headers declare.
            return Response.success(new JSONObject(new String(response.data, "UTF-8")),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // This catches both invalid JSON and decoding errors; Volley then routes the
            // ParseError to the error listener instead of calling deliverResponse.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Volley calls this only for successful parses, on its delivery thread.
        listener.onResponse(response);
    }
}
