package com.transsion.mi.sdk.ta.analytics.http;

import android.text.TextUtils;

import com.transsion.mi.sdk.ta.core.utils.L;
import com.transsion.mi.sdk.ta.core.utils.NetworkUtils;
import com.transsion.mi.sdk.ta.core.utils.TaContext;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import xx.xx.xx.xx.analytics.HttpAnalyticsData;
import xx.xx.xx.xx.analytics.HttpEventRecorder;
import xx.xx.xx.xx.speed.NetworkSpeedMonitor;
import xx.xx.xx.xx.upload.SpeedTestManager;

/**
 * okHttp拦截器，需要添加到OkHttpClient中使用.
 */
public class OkHttpAnalyticsInterceptor implements Interceptor {

    /**
     * At most this much of a response body is read ahead to measure it.
     */
    private static final long MAX_BODY_READ_AHEAD = 1024 * 1024;

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Each call keeps its own start time; setRequestResult measures totalDuration from it.
        long startMs = System.currentTimeMillis();
        L.d("request start："+startMs);
        // The record is built before proceeding so its path is known when the speed test starts.
        HttpAnalyticsData record = recordRequest(chain.request());
        SpeedTestManager.startTest(record.path);
        Response response;
        try {
            response = chain.proceed(chain.request());
        } catch (IOException e) {
            // A failed call is still recorded, with the exception text as the error message, and
            // then rethrown so the caller sees the failure.
            L.e("request fail, duration："+ (System.currentTimeMillis()-startMs)+"exception is"+e.toString());
            setRequestResult(e.toString(),  record, startMs);
            throw e;
        }

        recordResponse(response, record, startMs);
        return response;
    }

    /**
     * The HTTP code is stored for every response, but only a successful response with a body is
     * completed and recorded; for the others only the speed test is stopped.
     */
    private void recordResponse(Response response, HttpAnalyticsData record, long startMs) {
        if (response == null) {
            return;
        }

        record.resultCode = response.code();

        if (!response.isSuccessful()) {
            SpeedTestManager.stopTest(record.path);
            return;
        }

        ResponseBody body = response.body();
        if (body == null) {
            SpeedTestManager.stopTest(record.path);
            return;
        }

        long contentLength = body.contentLength();
        BufferedSource source = body.source();
        if (source != null) {
            try {
                // This buffers up to MAX_BODY_READ_AHEAD bytes so the size can be measured even
                // when contentLength() is -1. The bytes stay in the source's buffer, so the caller
                // can still read them. If reading fails, the size of whatever was buffered is used;
                // a larger body keeps its declared length if it has one.
                source.request(MAX_BODY_READ_AHEAD);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Buffer buffer = source.buffer();
            if (buffer.size() < MAX_BODY_READ_AHEAD || contentLength < 0) {
                contentLength = buffer.size();
            }
        }
        record.responseSize = contentLength;

        setRequestResult("success", record, startMs);
    }

    private HttpAnalyticsData recordRequest( Request request) {
        HttpAnalyticsData record = new HttpAnalyticsData();
        if (request == null || TextUtils.isEmpty(request.url().toString())) {
            return record;
        }
        record.domain = request.url().host();
        record.path = request.url().uri().getPath();
        RequestBody requestBody = request.body();
        if (requestBody == null) {
            L.d("recordRequest, request body is null");
            record.requestSize = request.url().toString().getBytes().length;
            return record;
        }

        long contentLength = 0;
        try {
            contentLength = requestBody.contentLength();
            L.d("recordRequest, request length is "+contentLength);
        } catch (IOException e) {
            L.e("recordRequest exception: "+e.toString());
        }

        if (contentLength > 0) {
            record.requestSize = contentLength;
        } else {
            record.requestSize = request.url().toString().getBytes().length;
        }
        return record;
    }

    /**
     * getErrorType maps the message to requestCode, and "success" is passed for successful calls.
     * The stopped speed test supplies the rest of the record before it is recorded.
     */
    private void setRequestResult(String errorMsg, HttpAnalyticsData record, long startMs) {
        record.requestCode = NetworkUtils.getErrorType(errorMsg);
        record.totalDuration = System.currentTimeMillis() - startMs;
        record.networkSpeed = NetworkSpeedMonitor.InstanceHolder.INSTANCE.getSpeed();
        record.eventTime = System.currentTimeMillis();
        record.networkType = NetworkUtils.getNetworkType(TaContext.getContext()).ordinal();
        SpeedTestManager.stopTest(record.path);
        HttpEventRecorder.recordHttpEvent(record );
    }
}
