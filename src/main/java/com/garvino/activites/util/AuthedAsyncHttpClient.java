/*
 * Extends AsyncHttpClient so every request passes through sendRequest, which signs it before
 * handing it on. The signature covers the Unix time in seconds, the HTTP method, and the path with
 * its query. It is computed with the mac key from UserAuthManager and sent, together with the
 * access token, in an Authorization header of the form MAC id, ts, mac. Demo sends one GET through
 * this signing path and logs success or failure.
 */
package com.garvino.activites.util;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 带签名的AsyncHttpClient
 *
 */
public class AuthedAsyncHttpClient extends AsyncHttpClient {

	@Override
	protected RequestHandle sendRequest(DefaultHttpClient client,
			HttpContext httpContext, HttpUriRequest uriRequest,
			String contentType, ResponseHandlerInterface responseHandler,
			Context context) {
		StringBuilder sb = new StringBuilder();
		UserAuthManager userAuthManager = UserAuthManager
				.shareUserAuthManager(context);
		String macKey = userAuthManager.getMac_key();

		String accessToken = userAuthManager.getAccess_token();

		// Milliseconds become whole seconds by integer division, so 12345678 ms gives 12345; the
		// same value goes into both the signed text and the ts field.
		Long timeStamp = System.currentTimeMillis() / 1000L;
		// Lines are joined with "\n" and the last one has none, for example
		// "12345\nGET\n/api/items?page=2".
		sb.append(String.format(Locale.US, "%d\n", timeStamp));
		sb.append(uriRequest.getMethod() + "\n");

		String uri = uriRequest.getURI().getPath();
		String query = uriRequest.getURI().getQuery();
		// A null or empty query adds nothing, so a bare path is signed without a trailing "?".
		if (query != null && !"".equals(query)) {
			uri += "?" + query;
		}
		sb.append(uri);

		String mac = CommonUtil.hmacSha1(sb.toString(), macKey);
		String authValue = String.format(Locale.US,
				"MAC id=\"%s\", ts=\"%d\", mac=\"%s\"", accessToken, timeStamp,
				mac);
		// The header has to be on the request before super.sendRequest hands it off.
		uriRequest.addHeader("Authorization", authValue);

		// The client's one context is shared by all its requests; each request runs in its own
		// child of it, so a concurrent request never reads another's connection from it.
		return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
				responseHandler, context);
	}

	public static void Demo() {
		AuthedAsyncHttpClient client = new AuthedAsyncHttpClient();
		client.get("http://192.168.1.101:6543/", null,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						Log.i("haha:", "successed");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Log.e("haha:",
								"failed: " + error + " code:" + statusCode);
					}
				});
	}
}
