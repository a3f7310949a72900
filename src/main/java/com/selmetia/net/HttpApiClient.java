/*
 * Sends form-encoded POST requests through one shared Apache HTTP client and returns response
 * bodies as UTF-8 text. A caller builds a request with buildPost, then passes it to
 * executeForString, which runs it through sendRequest and reads the whole entity as a string. The
 * client is created once per instance when the field is initialized. It uses a thread-safe
 * connection manager, so one instance can serve requests from several threads.
 */
package com.selmetia.net;

import com.selmetia.util.DefaultValues;
import com.selmetia.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Builds and executes HTTP requests against the server.
 */
public class HttpApiClient {

	private static final String UTF8 = "UTF-8";
	/**
	 * Initialized when the object is constructed and reused by every request from this instance.
	 */
	private final DefaultHttpClient httpClient = createHttpClient();

	/**
	 * Build an http post request with the specified url and the
	 * specified params
	 * 
	 * @param url
	 *            url of the request
	 * @param params
	 *            the parameters to create the form entity
	 * @return A new HttpPost object.
	 */
	public HttpPost buildPost(String url, List<NameValuePair> params) {

		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("user-agent", DefaultValues.getEmptyString());
		httpPost.addHeader("Accept", "application/json");

		try {
			// Parameters are URL-encoded as UTF-8, which Java always supports, so the checked
			// encoding exception is turned into an unchecked IllegalArgumentException.
			httpPost.setEntity(new UrlEncodedFormEntity(params, UTF8));
			Logger.logDebug(params.toString());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Unable to encode http parameters.");
		}
		return httpPost;

	}

	public String executeForString(HttpRequestBase request) throws IOException {
		// Reads the full response body into memory, decoding it as UTF-8.
		String result = EntityUtils.toString(sendRequest(request).getEntity(), UTF8);
		Logger.logDebug("Server Response: " + result);
		return result;
	}

	private HttpResponse sendRequest(HttpRequestBase request) throws IOException {

		try {

			HttpResponse response = null;

			// Releases pooled connections whose keep-alive has expired before the pool is reused.
			httpClient.getConnectionManager().closeExpiredConnections();

			response = this.httpClient.execute(request);

			return response;
		} catch (IllegalArgumentException e) {
			// Each failure aborts the request so its connection goes back to the manager, then
			// rethrows the same exception to the caller.
			request.abort();
			throw e;
		} catch (UnknownHostException e) {
			request.abort();
			throw e;
		} catch (ConnectException e) {
			request.abort();
			throw e;
		} catch (IOException e) {
			request.abort();
			throw e;
		}
	}

	private DefaultHttpClient createHttpClient() {
		DefaultHttpClient ret = null;

		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, UTF8);

			SchemeRegistry registry = new SchemeRegistry();
			// Plain http uses port 80, and https uses port 443 with the default SSL socket
			// factory.
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			// Sets a 30 s connect timeout and a 45 s socket read timeout, written into the params
			// object that is then handed to the client.
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 45000);
			ret = new DefaultHttpClient(ccm, params);

		} catch (Exception e) {
			e.printStackTrace();
			// Fallback if setup throws: a default client with only the 30 s connect timeout and
			// the library's default schemes.
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			ret = new DefaultHttpClient(params);
		}

		return ret;
	}

}
