/*
 * Sends HTTP requests for AppConnect through Apache HttpClient, routing them through a fixed proxy
 * host when the isCmwap flag is set. connectToURL issues a GET and returns the response body, or
 * null on any failure. connectPostToURL gzip-compresses the parameter string with getData and
 * sends it with post, discarding the outcome.
 */
package com.zendevo.tiyu20.rlog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 对URL的连接和返回信息的处理的具体实现类.
 * 
 */
public class AppURLConnection
{
	/**
	 * Set only through setCmwap, which AppConnect.setCmwapConnected calls when the active network
	 * looks like WAP.
	 */
	private boolean isCmwap = false;
	private static final String URL_CONNECTION = "AppURLConnection";
	
	/*
	 ***********---------getter & setter methods-----------*************/
	public boolean isCmwap() {
		return isCmwap;
	}
	public void setCmwap(boolean isCmwap) {
		this.isCmwap = isCmwap;
	}

	/**
	 * 开始对URL进行数据推送.
	 * 
	 * @param urlPath URL路径
	 * @param params 附带的参数
	 * @return message 连接URL后返回的信息
	 */
	public String connectToURL(String urlPath, String params)
	{
		String message = null;
		try
		{
			if (!isCmwap())
			{
				// For example, params "app_id=1&..." become "...&app_id=1&...&at=1700000000000",
				// with spaces turned into %20.
				String url = (urlPath + params + "&" + AppConnect.CURRENT_TIME + "=" + System
					.currentTimeMillis()).replaceAll(" ", "%20");
				HttpGet httpget = new HttpGet(url);

				BasicHttpParams param = new BasicHttpParams();
				// Connect timeout 150000 ms and socket timeout 300000 ms on the direct path.
				int timeout = 30000 * 5;
				HttpConnectionParams.setConnectionTimeout(param, timeout);
				HttpConnectionParams.setSoTimeout(param, 60000 * 5);

				HttpClient httpclient = new DefaultHttpClient(param);
				HttpResponse response = httpclient.execute(httpget);
				message = EntityUtils.toString(response.getEntity());

			}
			else
			{

				// On the proxy path no at parameter is added, and spaces are encoded only inside
				// the prefix branch below.
				String url = urlPath + params;
				HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
				HttpHost target = null;

				if (url.startsWith("http://app"))
				{
					target = new HttpHost(AppConnect.BASE_REDIRECT_DOMAIN, 80, "http");
					url = url.replaceAll(" ", "%20");
					url = url.replaceFirst("http://" + AppConnect.BASE_REDIRECT_DOMAIN, "");
				}

				HttpGet httpget = new HttpGet(url);

				BasicHttpParams param = new BasicHttpParams();
				// Shorter limits than the direct path: 15000 ms to connect and 30000 ms for the
				// socket.
				int timeout = 30000 / 2;
				HttpConnectionParams.setConnectionTimeout(param, timeout);
				HttpConnectionParams.setSoTimeout(param, 60000 / 2);

				HttpClient httpclient = new DefaultHttpClient(param);
				httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				// With a null target, HttpClient takes the host from the URL itself.
				HttpResponse response = httpclient.execute(target, httpget);
				message = EntityUtils.toString(response.getEntity());
			}
		}
		catch (Exception e)
		{
		}
		// Every exception leaves message null, so callers cannot tell a network error from an
		// unreadable body.
		return message;
	}
	
	/**发送用户数据
	 * @param urlPath 请求的URL路径
	 * @param params 参数字符串
	 * @return  空字符串
	 */
	public String connectPostToURL(String urlPath, String params)
	{
		// post's result is ignored and "" is always returned, so callers learn nothing about
		// delivery.
		this.post(getData(params), urlPath);
		return "";
	}

	/**通过GZIP方式压缩参数字符串
	 * @param param 参数字符串
	 * @return 压缩后的字节数组
	 */
	public byte[] getData(String param)
	{
		// Compresses the string's bytes in the platform default charset.
		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(arrayOutputStream);
		GZIPOutputStream gzip = null;
		try
		{
			gzip = new GZIPOutputStream(new BufferedOutputStream(out));
			gzip.write(param.getBytes());
		}
		catch (Exception e)
		{}
		finally
		{
			if (gzip != null)
			{
				try
				{
					// Closing writes the gzip trailer through to arrayOutputStream, so toByteArray
					// must come after close. A swallowed write error can leave the array partial
					// or empty.
					gzip.close();
				}
				catch (IOException e)
				{}
			}
		}
		return arrayOutputStream.toByteArray();

	}

	/**发送一个POST 请求.
	 * 
	 * @param content Post 数据内容
	 * @param urlPath 请求的URL的路径
	 * @return 始终返回false
	 */
	public boolean post(byte[] content, String urlPath)
	{
		// Sends content as the raw request body, using the proxy exactly as connectToURL does when
		// isCmwap is set.
		ByteArrayEntity myEntity = new ByteArrayEntity(content);
		HttpPost httppost = new HttpPost(urlPath);
		httppost.setEntity(myEntity);
		httppost.setHeader("Accept-Encoding", "gzip");
		DefaultHttpClient httpclient = new DefaultHttpClient();
		if (isCmwap)
		{
			HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
			HttpHost target = null;

			if (urlPath.startsWith("http://app"))
			{
				target = new HttpHost(AppConnect.BASE_REDIRECT_DOMAIN, 80, "http");
				urlPath = urlPath.replaceAll(" ", "%20");
				urlPath = urlPath.replaceFirst("http://" + AppConnect.BASE_REDIRECT_DOMAIN, "");

			}
			httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			try
			{
				HttpResponse res = httpclient.execute(target, httppost);
				res.getStatusLine().getStatusCode();
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			try
			{
				HttpResponse res = httpclient.execute(httppost);
				res.getStatusLine().getStatusCode();
			}
			catch (Exception e)
			{
			}
		}
		// The status code is read but discarded and exceptions are swallowed, so the method
		// returns false in every case.
		return false;
	}
}
