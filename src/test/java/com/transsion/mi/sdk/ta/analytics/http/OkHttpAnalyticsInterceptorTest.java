package com.transsion.mi.sdk.ta.analytics.http;

import org.junit.Test;

import java.net.UnknownHostException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import support.GatewayTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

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
        try (Response response = client.newCall(post("apm.gateway.example")).execute()) {
            assertEquals("{\"code\":0,\"msg\":\"ok\"}", response.body().string());
        }
        assertThrows(UnknownHostException.class, () -> client.newCall(post("nowhere.gateway.example")).execute());
        settle();

        // The first is the SDK's own config request.
        List<String> http = events("ta_http_event");
        assertEquals(3, http.size());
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
}
