/*
 * Wraps one shared OkHttpClient behind a lazily created singleton. Get and PostWithJson only build
 * the request and pass it to enqueue, which reports progress through the four MyCallBack methods.
 * Every callback is posted to a main-thread Handler, so UI code can run inside it directly.
 * onLoadingBefore is posted before the call is queued, so it is queued on the main looper ahead of
 * that request's result callback.
 */
package com.quarevan.snowexpo.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Asynchronous GET and JSON POST. The body is read on OkHttp's thread, and every callback runs on
 * the main thread: onSuccess for a 2xx answer, onError for any other code, onFailure for an I/O error.
 */
public class OkHttpUtils {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Created on the first getInstance call; that method is synchronized so concurrent first calls
     * share one instance.
     */
    private static OkHttpUtils instance;
    /**
     * One client for all requests lets OkHttp reuse its connection pool and threads.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface MyCallBack {
        void onLoadingBefore(Request request);

        void onSuccess(Response response);

        void onFailure(Request request, Exception e);

        void onError(Response response);
    }

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    public void Get(String url, MyCallBack callBack) {
        enqueue(new Request.Builder().url(url).build(), callBack);
    }

    public void PostWithJson(String url, String json, MyCallBack callBack) {
        // The string is sent as given under the JSON media type above; nothing here checks that it
        // is valid JSON.
        enqueue(new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build(), callBack);
    }

    private void enqueue(final Request request, final MyCallBack callBack) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoadingBefore(request);
            }
        });
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully here on OkHttp's thread and copied into a new in-memory
                // body, so callbacks on the main thread can read it without network I/O.
                ResponseBody body = response.body();
                final Response buffered = response.newBuilder()
                        .body(ResponseBody.create(body.contentType(), body.bytes())).build();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // isSuccessful covers codes 200 to 299; e.g. a 404 goes to onError with
                        // its buffered body still readable.
                        if (buffered.isSuccessful()) {
                            callBack.onSuccess(buffered);
                        } else {
                            callBack.onError(buffered);
                        }
                    }
                });
            }
        });
    }
}
