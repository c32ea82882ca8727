/*
 * Exposes RequestParams' own urlParams map, the same object rather than a copy, and redeclares
 * getParamsList as public.
 */
package com.garvino.activites.util;

import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class MyRequestParams extends RequestParams {
    @Override
    public List<BasicNameValuePair> getParamsList() {
        return super.getParamsList();
    }

    public Map<String, String> getUrlParams() {
        return urlParams;
    }
}
