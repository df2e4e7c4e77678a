/*
 * Plain result holder that HttpConnection fills in once per request.
 */
package com.transsion.mi.sdk.ta.core.bean;

/**
 * One HTTP answer: its code, whether it was 2xx, and its body (or error body), "" when empty.
 */
public class TaHttpResponse {
    public int httpCode;
    public boolean isSuccess;
    public String responseContent;
}
