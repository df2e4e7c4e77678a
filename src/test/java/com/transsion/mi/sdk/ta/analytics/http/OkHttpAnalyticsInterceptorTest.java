/*
 * Checks the ta_http_event rows that OkHttpAnalyticsInterceptor stores, through GatewayTestBase's
 * gateway. Rows are split on "|" and read by position. Field 0 is the path, field 1 the host,
 * field 4 the duration used by the overlap test, field 5 the result code, field 6 the HTTP status
 * and field 7 the response bytes.
 */
package com.transsion.mi.sdk.ta.analytics.http;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Okio;
import support.GatewayTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class OkHttpAnalyticsInterceptorTest extends GatewayTestBase {

    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new OkHttpAnalyticsInterceptor())
            .build();

    private static Request post(String host) {
        return new Request.Builder().url("https://" + host + "/apm-gateway/event/upload")
                .post(RequestBody.create("{}", MediaType.get("application/json"))).build();
    }

    @Test
    public void successfulAndFailedCallsAreRecorded() throws Exception {
        init();
        // The gateway's answer is 21 bytes of JSON, which is the 21 expected in field 7.
        try (Response response = client.newCall(post("apm.gateway.example")).execute()) {
            assertEquals("{\"code\":0,\"msg\":\"ok\"}", response.body().string());
        }
        // The unknown host throws UnknownHostException; the call is still recorded as dns_error,
        // with status 0 and 0 bytes.
        assertThrows(UnknownHostException.class, () -> client.newCall(post("nowhere.gateway.example")).execute());
        settle();

        // The first is the SDK's own config request.
        List<String> http = events("ta_http_event");
        assertEquals(3, http.size());
        // Dropping that row leaves the successful call, then the failed one, in the order they
        // ran.
        http = http.subList(1, 3);
        String[] ok = http.get(0).split("\\|");
        assertEquals("/apm-gateway/event/upload", ok[0]);
        assertEquals("apm.gateway.example", ok[1]);
        assertEquals("2", ok[3]);
        assertEquals(List.of("success", "200", "21", "2"), List.of(ok[5], ok[6], ok[7], ok[8]));
        String[] failed = http.get(1).split("\\|");
        assertEquals("nowhere.gateway.example", failed[1]);
        assertEquals(List.of("dns_error", "0", "0", "2"), List.of(failed[5], failed[6], failed[7], failed[8]));
    }

    @Test
    public void overlappingCallsEachMeasureFromTheirOwnStart() throws Exception {
        init();
        // While this call is under way, another starts and ends through the same interceptor.
        OkHttpClient overlapping = client.newBuilder().addInterceptor(chain -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The inner call runs to completion inside the outer one, after the 100 ms sleep, so
            // its row is stored first.
            client.newCall(post("apm.gateway.example")).execute().close();
            return chain.proceed(chain.request());
        }).build();
        overlapping.newCall(post("apm.gateway.example")).execute().close();
        settle();

        List<String> http = events("ta_http_event");
        // Row 1 is the inner call and row 2 the outer; the outer duration spans the sleep and the
        // inner call, so it exceeds the inner by at least 100 ms unless both calls share one start
        // time.
        long inner = Long.parseLong(http.get(1).split("\\|")[4]);
        long outer = Long.parseLong(http.get(2).split("\\|")[4]);
        assertTrue(outer + " after " + inner, outer >= inner + 100);
    }

    @Test
    public void largeBodyIsMeasuredWithoutReadingItAllAhead() throws Exception {
        init();
        // 8 << 20 is 8388608 zero bytes, served from a stream source instead of a filled buffer.
        int size = 8 << 20;
        // This interceptor comes after the analytics one and answers without any network call, so
        // the analytics interceptor measures this response.
        OkHttpClient large = client.newBuilder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(Okio.buffer(Okio.source(new ByteArrayInputStream(new byte[size]))), null, size))
                .build()).build();
        try (Response response = large.newCall(post("apm.gateway.example")).execute()) {
            // A buffered size below the total shows that the interceptor did not read the body
            // ahead of time; reading it all afterwards still gives every byte, and field 7 of the
            // last row must hold the full 8388608.
            assertTrue(response.body().source().getBuffer().size() < size);
            assertEquals(size, response.body().bytes().length);
        }
        settle();

        List<String> http = events("ta_http_event");
        assertEquals(String.valueOf(size), http.get(http.size() - 1).split("\\|")[7]);
    }
}
