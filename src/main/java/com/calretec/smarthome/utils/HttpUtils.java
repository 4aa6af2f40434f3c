/*
 * Blocking HTTP helpers. getHttpResult fetches a body by GET, parseResult pulls Lng and Lat out of
 * a JSON reply, and three POST methods send either a JSON body or form fields. Failures come back
 * as return values and are never thrown: an empty string, null, or a NetResult with strError set.
 * Each call opens its own connection or client, so calls share no state, and each call blocks
 * until the reply arrives or fails.
 */
package com.calretec.smarthome.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {


    /**
     * Reply from getHttpThread2. strResult holds the body on HTTP 200 and strError holds the
     * exception message on failure; for any other status both stay null. event is never set here
     * and stays 0.
     */
    public static class NetResult {
        public String strResult;
        public String strError;
        public int event = 0;
    }


	public static String getHttpResult(String strUrl) {
		String strResult = "";
		HttpURLConnection conn = null;

		try {

			URL url = new URL(strUrl);
			conn = (HttpURLConnection) url.openConnection();
			// The 5000 ms limit covers connecting only; reading uses the connection's default
			// timeout.
			conn.setConnectTimeout(5000);
			conn.connect();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));

			// A status other than 200, or any exception on the way, leaves the result as the empty
			// string.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				StringBuilder sb = new StringBuilder();

				// readLine drops line endings and each line is re-added with "\n". For example, a
				// body "a\r\nb" comes back as "a\nb\n", always ending in a newline.
				for (;;) {
					String data = br.readLine();
					if (data == null)
						break;
					sb.append(data);
					sb.append("\n");
				}

				strResult = sb.toString();
			}
			br.close();
		} catch (Exception e) {
			strResult = "";
		} finally {
			if (conn != null)
				conn.disconnect();

		}
		return strResult;
	}


	/**
	 * Returns Lng then Lat as strings. If content is not JSON or lacks Lng, the list is empty; if
	 * only Lat is missing, it holds just Lng.
	 */
	public static ArrayList<String> parseResult(String content) {
		ArrayList<String> result = new ArrayList<String>();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(content);
			result.add(jsonObject.getString("Lng"));
			result.add(jsonObject.getString("Lat"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}



    /**
     * Sends the JSON text as a UTF-8 body. Returns the body on status 200, "" on any other status,
     * and null if an exception was thrown (its stack trace is printed).
     */
    public static String getHttpJsonThread(String strUrl, JSONObject json) {
        String s = null;
        String strResult = "";
        try {
            HttpPost httpPost = new HttpPost(strUrl);
            httpPost.setEntity(new StringEntity(json.toString(),"UTF-8"));
 
            // A new client is made for each call, so no cookies or connections carry over between
            // calls.
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

            	strResult = EntityUtils.toString(httpResponse.getEntity());

            }
            s = strResult;
        } catch (ClientProtocolException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return s;
    }


	/**
	 * Form-field version of getHttpJsonThread, with the same outcomes: the body on 200, "" on any
	 * other status, and null on an exception.
	 */
	public static  String getHttpThread(String strUrl, List<NameValuePair> params) {
		String s = null;
		String strResult = "";
		try {
			HttpPost httpPost = new HttpPost(strUrl);
			// Each name=value pair is percent-encoded as UTF-8 and the pairs are joined with &.
			// For example, pairs a=1 and b="x y" are sent as a=1&b=x+y.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				strResult = EntityUtils.toString(httpResponse.getEntity());

			}
			s = strResult;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;
	}

    public static NetResult getHttpThread2(String strUrl, List<NameValuePair> params) {

        NetResult netResult = new NetResult();

        try {
            HttpPost httpPost = new HttpPost(strUrl);
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            HttpResponse httpResponse = new DefaultHttpClient()
                    .execute(httpPost);
            // A status other than 200 leaves both strResult and strError null, where getHttpThread
            // would return "".
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {

                netResult.strResult = EntityUtils.toString(httpResponse.getEntity());
                netResult.strError = null;

            }
        } catch (ClientProtocolException e) {
            netResult.strResult = null;
            netResult.strError = e.getLocalizedMessage();
        } catch (Exception e) {
            netResult.strResult = null;
            netResult.strError = e.getLocalizedMessage();
        }

        return netResult;
    }
}
