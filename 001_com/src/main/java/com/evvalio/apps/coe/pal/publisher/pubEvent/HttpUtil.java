/*
 * Posts a JSON object as a UTF-8 body and returns the response text; the status code is not looked
 * at, so an error body is returned like any other.
 */
package com.evvalio.apps.coe.pal.publisher.pubEvent;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * 推送接口的调用：以JSON请求体POST到url，返回响应内容
 */
public class HttpUtil {

	public String sendPost(JSONObject json, String url) throws Exception {
		// The 30-second request timeout covers waiting for the response; a timeout or connection
		// error propagates as an exception to the caller.
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
				.header("Content-Type", "application/json;charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(json.toJSONString(), StandardCharsets.UTF_8)).build();
		// A new HttpClient is built on every call, so no client state is kept between calls.
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		return response.body();
	}
}
