/*
 * Lazily builds one shared HttpClient with a 5 s connect timeout, a 10 s read timeout and a pooled
 * connection manager. It can also shut the client down so that the next request builds a fresh
 * one. Both methods lock the class, so creation and shutdown never interleave.
 */
package com.briveto.jiankang.until;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 全局共用的 HttpClient。几个 AsyncTask 会同时用它，所以用线程安全的连接管理器。
 * 服务器响应太慢时请求以 SocketTimeoutException 结束。
 */
public class CustomerHttpClient {
	/** 连接超时 */
	private static final int CONNECT_TIMEOUT = 5000;
	/** 读取超时 */
	private static final int SO_TIMEOUT = 10000;

	private static HttpClient httpClient;

	/**
	 * The null check runs under the class lock, so concurrent first callers all get the same
	 * instance.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
			// 服务器地址是 http 的，只注册 http
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(schemeRegistry), params);
		}
		return httpClient;
	}

	/**
	 * 关闭共用的 HttpClient，下次 getHttpClient() 时重新创建
	 */
	public static synchronized void Eixt() {
		// Calling it again, or before any client exists, does nothing.
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
	}
}
