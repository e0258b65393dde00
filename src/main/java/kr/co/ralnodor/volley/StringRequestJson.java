/*
 * Volley request that posts a raw byte body and decodes the whole reply as UTF-8 text for a single
 * listener.
 */
package kr.co.ralnodor.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;

/**
 * A request that sends the given bytes as its body and delivers the reply as UTF-8 text.
 */
public class StringRequestJson extends Request<String> {
    private final Response.Listener<String> listener;
    private final byte[] body;

    public StringRequestJson(int method, String url, byte[] body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.listener = listener;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // getBodyContentType is not overridden, so Volley's default content type is sent with
        // these bytes.
        return body;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // The charset in the reply headers is ignored; the cache headers are parsed so the queue's
        // cache can keep the reply.
        return Response.success(new String(response.data, StandardCharsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Runs on Volley's delivery thread, which is the main thread by default.
        listener.onResponse(response);
    }
}
