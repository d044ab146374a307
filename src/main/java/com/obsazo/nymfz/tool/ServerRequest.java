/*
 * Builds HTTP requests to a fixed API root, sends them on a background thread and returns their
 * JSON result to a listener on the thread that called execute. A ServerRequest collects
 * parameters, putting them in the query string for GET and in a form body otherwise, and can sign
 * them. It then hands method, URL and body to a PostRunnable, which calls the static request
 * method through one shared, lazily built HttpClient. The runnable posts the parsed JSONObject, or
 * a failure, to a PostHandler, which reads the "meta" block and calls onSuccess, onError or
 * onNetworkUnavailable unless cancel was called first. The nested SSL socket factory makes TLS
 * sockets whose certificate checks are passed to the platform's default trust manager.
 */
package com.obsazo.nymfz.tool;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest
{
	private static final String TAG = "RequestMgrLog";
	
	private static final String SERVER_ROOT = "http://api.example/video_apps/api/";
	private static final String TEST_SERVER_ROOT = "http://api.example/video_apps/api/";
	private static final String PRODUCT_SERVER_ROOT = "http://api.example/video_apps/api/";
	
	/**
	 * Appended after a dot to each request name to form the script URL.
	 */
	private static String SCRIPT_EXT = "php";
	
	private static final int HTTP_CONN_TIMEOUT = 10 * 1000;	// The time in ms to wait for a connection to be established. 0 is equivalent to an infinite timeout.
	private static final int HTTP_SO_TIMEOUT = 30 * 1000;	// Maximum period inactivity between two consecutive data packets.
	private static final long CONN_MANAGER_TIMEOUT = 10 * 1000;
	private static final String CHARSET = "UTF-8";			// Used to encode requests and decode responses.
	private static HttpClient sAppHttpClient = null;
	
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_FAILURE = 1;
	
	public class Method
	{
		public static final String POST = "POST";
		public static final String GET = "GET";
		public static final String PUT = "PUT";
		public static final String DELETE = "DELETE";
	}
	
	public interface OnRequestCompleteListener
	{
		public void onError(int code, String type, String message);
		public void onSuccess(Object data);
		public void onNetworkUnavailable();
	}
	
	/**
	 * Holds every parameter by key and is used only to build the signature. A repeated key keeps
	 * its last value here, while mParams or the URL keep every value that was added.
	 */
	private HashMap<String, String> mAllParams = new HashMap<String, String>();
	
	private String mRequestMethod = "";
	private String mRequestName = "";
	private OnRequestCompleteListener mOnCompleteListener = null;
	private String mRequestUrl = null;
	/**
	 * Filled only for POST, PUT and DELETE, and stays null for GET, whose parameters go straight
	 * into mRequestUrl.
	 */
	private ArrayList<BasicNameValuePair> mParams = null;
	private PostHandler mPostHandler = null;
	private PostRunnable mPostRunnable = null;
	
	private String mSecretKey;
	private boolean mIsCancel = false;
	
	public ServerRequest(String method, String requestName)
	{
		this.mRequestMethod = method;
		this.mRequestName = requestName;
		// For example, requestName "login" gives SERVER_ROOT + "login.php".
		mRequestUrl = SERVER_ROOT + mRequestName + "." + SCRIPT_EXT;
	}
	
	public boolean execute(OnRequestCompleteListener listener)
	{	
		// Signing happens only after signature() has set a non-empty key, and it must run before
		// init below, so that the added parameters reach the URL or the body.
		if (mSecretKey != null && !mSecretKey.isEmpty())
		{
			// Add required params
			addParam("timestamp", String.valueOf((new Date()).getTime()));
			// Gives a nine-digit value from 100000000 to 199999999, sent through the int overload
			// of addParam.
			addParam("nounce", 100000000 + (int) (Math.random() * (100000000)));
			// Sort all params encode in a string
			Object[] paramsKeySet = mAllParams.keySet().toArray();
			// Keys are sorted as strings. With a=1 and b=2 on request "login", the string is
			// "login" + "a1" + "b2" + "nounce…" + "timestamp…". The signature key itself is added
			// only after the hash.
			Arrays.sort(paramsKeySet);
			String paramsStr = mRequestName;
			for (Object key : paramsKeySet)
			{
				paramsStr += key + mAllParams.get(key);
			}
			// Use SHA1 of the params string and secret key as signature
			String signature = MD5.SHA1(paramsStr + mSecretKey);
			addParam("signature", signature);
		}
		
		mOnCompleteListener = listener;
		
		// Handler's no-argument constructor binds to the calling thread's Looper, so execute must
		// run on a thread that has one, and every callback arrives on that thread.
		mPostHandler = new PostHandler(mOnCompleteListener);
		mPostRunnable = new PostRunnable(mPostHandler);
		
		mPostRunnable.init(mRequestMethod, mRequestUrl);
		
		// The body parameters are copied into the runnable only now, after signing, so they
		// include timestamp, nounce and signature.
		if (mParams != null)
		{
			for (BasicNameValuePair param : mParams)
			{
				mPostRunnable.addParam(param);
			}
		}
		
		// Each call starts a new thread, and the method always returns true. Success or failure
		// reaches the caller only through the listener.
		Thread postThread = new Thread(mPostRunnable);
		postThread.start();
		
		return true;
	}
	
	public void cancel()
	{
		// Cancelling only stops the handler from delivering a result, and the HTTP call carries
		// on. Before execute there is no handler yet, so only the flag is set.
		if (mPostHandler != null)
		{
			mPostHandler.cancel();
		}
		
		this.mIsCancel = true;
	}
	
	public boolean isCancel()
	{
		return this.mIsCancel;
	}
	
	/**
	 * Synchronized so that concurrent first calls build a single client. The thread-safe
	 * connection manager then lets every request thread share it.
	 */
	private static synchronized HttpClient getHttpClient()
	{
		if (sAppHttpClient == null)
		{
			//Create an HTTP Parameters object
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, CHARSET);
			HttpProtocolParams.setUseExpectContinue(params, true);
			
			// Waits up to 10 s for a pooled connection, up to 10 s to connect, and allows 30 s of
			// silence between packets.
			ConnManagerParams.setTimeout(params, CONN_MANAGER_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(params, HTTP_CONN_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, HTTP_SO_TIMEOUT);
			
			//Set the port number for host. 
			SchemeRegistry sch = new SchemeRegistry();
			sch.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			
			// https uses the library's default SSLSocketFactory here, not the nested class below.
			sch.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			//Create an HTTP client with the given parameters
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, sch);
			sAppHttpClient = new DefaultHttpClient(conMgr, params);
		}
		
		return sAppHttpClient;
	}
	
	/**
	 * Send an HTTP request with the given method to the URL with the given parameters.
	 * @return Response if connected, otherwise null will be returned.
	 */
	private static String request(String method, String requestUrl, List<NameValuePair> requestParams)
	{
		Log.d(TAG, "Request Start: " + requestUrl);
		String debugMessage = "[Request]\n" + requestUrl + "\n" + "[" + method +" Parameters]\n";
		
		String responseStr = null;
		// Every failure path returns null: an unknown method, a non-200 status, a missing entity
		// or any caught exception, since responseStr is assigned only after a successful read.
		try
		{
			for (int i = 0; i < requestParams.size(); ++i)
			{
				NameValuePair param = requestParams.get(i);
				debugMessage += param.getName() + " = " + param.getValue() + "\n";
			}
			
			// Built for every method. GET ignores it because its parameters are already in the
			// URL, and DELETE turns it into a query string.
			HttpEntity requestEntity = new UrlEncodedFormEntity(requestParams, CHARSET);
			
			HttpClient client = getHttpClient();
			HttpResponse response = null;
			if (method.equals(Method.GET))
			{
				HttpGet request = new HttpGet(requestUrl);
				response = client.execute(request);
			}
			else if (method.equals(Method.POST))
			{
				HttpPost request = new HttpPost(requestUrl);
				request.setEntity(requestEntity);
				response = client.execute(request);
			}
			else if (method.equals(Method.PUT))
			{
				HttpPut request = new HttpPut(requestUrl);
				request.setEntity(requestEntity);
				response = client.execute(request);
			}
			else if (method.equals(Method.DELETE))
			{
				// With parameters a=1 and b=2 the entity text is "a=1&b=2", so the request goes to
				// requestUrl + "?a=1&b=2".
				HttpDelete request = new HttpDelete(requestUrl + "?" + EntityUtils.toString(requestEntity));
				response = client.execute(request);
			}

			if (response == null)
			{
				Log.w(TAG, requestUrl + " Response is null.");
				return null;
			}
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK)
			{
				Log.w(TAG, requestUrl +" Wrong status code: " + statusCode);
				// Reading the body to its end hands the connection back to the pool.
				if (response.getEntity() != null)
					response.getEntity().consumeContent();
				return null;
			}
			
			// Parser the response.
			HttpEntity entity = response.getEntity();
			if (entity == null)
				responseStr = null;
			else
				responseStr = EntityUtils.toString(entity, CHARSET);
			
			// For DEBUG
			if (responseStr != null)
				debugMessage += "[Response]\n" + responseStr + "\n";
			else
				debugMessage += "null" + "\n";
			Log.d(TAG, debugMessage);
		}
		catch (UnsupportedEncodingException e)
		{
			Log.d(TAG, e.getMessage());
		}
		catch (ClientProtocolException e)
		{
			Log.d(TAG, e.getMessage());
		}
		catch (IOException e)
		{
			Log.d(TAG, e.getMessage());
		}
		
		return responseStr;
	}
	
	public void addParam(String key, String value)
	{
		mAllParams.put(key, value);
		
		// With any other method string the parameter is kept only in mAllParams and is never sent.
		if (mRequestMethod.equals(Method.POST) || mRequestMethod.equals(Method.PUT) || mRequestMethod.equals(Method.DELETE))
			addPostParam(key, value);
		else if (mRequestMethod.equals(Method.GET))
			addGetParam(key, value);
	}
	
	public void addParam(String key, int value)
	{
		addParam(key, String.valueOf(value));
	}
	
	private void addGetParam(String key, String value)
	{
		// The first parameter starts the query and later ones are joined with "&". For example,
		// a=1 and then b="x y" give "login.php?a=1&b=x+y", because format form-encodes the pair.
		if (!mRequestUrl.contains("?"))
			mRequestUrl += "?";
		else
			mRequestUrl += "&";
		
		mRequestUrl += URLEncodedUtils.format(Arrays.asList(new BasicNameValuePair(key, value)), CHARSET);
	}
	
	private void addPostParam(String key, String value)
	{
		if (mParams == null)
		{
			mParams = new ArrayList<BasicNameValuePair>();
		}
		mParams.add(new BasicNameValuePair(key, value));
	}
	
	public void signature(String secretKey)
	{
		mSecretKey = secretKey;
	}
	
	public boolean isTest()
	{
		// With the three root constants as shown, this always returns true.
		return SERVER_ROOT.equals(TEST_SERVER_ROOT);
	}
	
	/**
	 * Carries one request off the caller's thread. Its fields are set by init and addParam before
	 * the thread starts, and run reads them once.
	 */
	public static class PostRunnable implements Runnable
	{
		private String mMethod;
		private String mUrl;
		private List<NameValuePair>mRequestParams = new ArrayList<NameValuePair>();
		private PostHandler mHandler;
	
		public PostRunnable(PostHandler handler)
		{
			this.mHandler = handler;
		}
		
		public void init(String method, String requestUrl)
		{
			this.mMethod = method;
			this.mUrl = requestUrl;
		}
		
		public void addParam(NameValuePair nvp)
		{
			mRequestParams.add(nvp);
		}
		
		public void run()
		{
			String responseStr = null;
			try
			{
				// request turns I/O errors into a null result, so only a RuntimeException that
				// escapes it is reported as MSG_FAILURE.
				responseStr = request(mMethod, mUrl, mRequestParams);
			}
			catch(RuntimeException e)
			{
				mHandler.obtainMessage(ServerRequest.MSG_FAILURE).sendToTarget();
				return;
			}
			
			JSONObject response = null;
			try
			{
				// A null or non-JSON body leaves response null, whichever exception is raised. It
				// is still sent as MSG_SUCCESS, and the handler reports it as
				// onNetworkUnavailable.
				response = new JSONObject(responseStr);
			}
			catch (JSONException e)
			{
				Log.e(TAG, "[" + mUrl + "]Post response is not in JSON Object format: " +responseStr);
			}
			catch (RuntimeException e)
			{
				Log.e(TAG, "[" + mUrl + "]Post response error: " + responseStr);
			}
			mHandler.obtainMessage(ServerRequest.MSG_SUCCESS, response).sendToTarget();
		}
	}
	
	public static class PostHandler extends Handler
	{	
		private OnRequestCompleteListener mListener;
		/**
		 * Volatile so that a cancel made on another thread is seen by handleMessage.
		 */
		private volatile boolean mIsCanceled = false;
		
		public PostHandler(OnRequestCompleteListener listener)
		{
			this.mListener = listener;
		}
		
		public void cancel()
		{
			mIsCanceled = true;
			Log.d(TAG, "Request has been canceled.");
		}
		
		public void handleMessage(Message msg)
		{
			Log.d(TAG, "Handling Response.");
			// A cancelled request drops both success and failure messages, so the listener gets no
			// callback at all.
			if (mIsCanceled)
			{
				Log.d(TAG, "Request has been canceled, stop handle response.");
				return;
			}
			
			switch (msg.what)
			{
			case MSG_SUCCESS:
				if (mListener != null)
				{
					if (msg.obj != null)
					{
						JSONObject response = (JSONObject) msg.obj;
						try
						{
							// Expects a body like {"meta":{"code":200,"data":…}}. The payload is
							// read from inside "meta", and a 200 without "data" gives
							// onSuccess(null).
							JSONObject meta = response.getJSONObject("meta");
							int code = meta.getInt("code");
							if (code == 200)
							{
								// Get data and send to callback
								if (meta.has("data"))
								{
									mListener.onSuccess(meta.get("data"));
								}
								else
								{
									mListener.onSuccess(null);
								}
							}
							else
							{
								// Server feed back error
								String errorType = meta.getString("error_type");
								// Both error fields must be present. A missing field, a missing
								// "meta" or a non-integer code throws JSONException, and the
								// listener then gets onNetworkUnavailable instead of onError.
								String errorMessage = meta.getString("error_message");
								mListener.onError(code, errorType, errorMessage);
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							mListener.onNetworkUnavailable();
							break;
						}
					}
					else
					{
						mListener.onNetworkUnavailable();
					}
				}
				break;
				
			case MSG_FAILURE:
				if (mListener != null)
				{
					mListener.onNetworkUnavailable();
				}
				break;
				
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Extends the library's SSLSocketFactory but makes its sockets from its own TLS context, and
	 * it checks the host name itself on layered sockets.
	 */
	public static class SSLTrustAllSocketFactory extends SSLSocketFactory
	{
		private SSLContext mCtx;
		
		public class SSLTrustAllManager implements X509TrustManager
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{
				platformTrustManager().checkClientTrusted(chain, authType);
			}
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{
				platformTrustManager().checkServerTrusted(chain, authType);
			}
			public X509Certificate[] getAcceptedIssuers()
			{
				try
				{
					return platformTrustManager().getAcceptedIssuers();
				}
				catch (CertificateException e)
				{
					// An empty array is returned when no platform trust manager can be obtained.
					return new X509Certificate[0];
				}
			}
			
			/**
			 * Looks up the default trust manager again on every check instead of caching it, and
			 * returns the first X509TrustManager found. Setup errors and the case where none is
			 * found are both raised as CertificateException, so the calling check fails.
			 */
			private X509TrustManager platformTrustManager() throws CertificateException
			{
				try
				{
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					// The cast selects the KeyStore overload, and a null store makes the factory
					// use the system default trust store.
					tmf.init((KeyStore) null);
					for (TrustManager tm : tmf.getTrustManagers())
					{
						if (tm instanceof X509TrustManager)
							return (X509TrustManager) tm;
					}
				}
				catch (GeneralSecurityException e)
				{
					throw new CertificateException(e);
				}
				throw new CertificateException("No X509TrustManager available");
			}
		}
		
		/**
		 * Any exception while the TLS context is set up is silently dropped. The constructor still
		 * completes, and mCtx is then unset or only partly set up.
		 */
		public SSLTrustAllSocketFactory(KeyStore truststore) throws Throwable
		{
			super(truststore);
			try
			{
				mCtx = SSLContext.getInstance("TLS");
				mCtx.init(null, new TrustManager[] { new SSLTrustAllManager() }, null);
				setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			}
			catch(Exception e)
			{
			}
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException
		{
			// Wraps an already connected socket, for example one opened through a proxy. If the
			// browser-compatible verifier rejects the host name, the new socket is closed before
			// the IOException is rethrown.
			Socket sslSocket = mCtx.getSocketFactory().createSocket(socket, host, port, autoClose);
			try
			{
				getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
			}
			catch (IOException e)
			{
				sslSocket.close();
				throw e;
			}
			return sslSocket;
		}
		
		@Override
		public Socket createSocket() throws IOException 
		{
			// Returns an unconnected socket from the same TLS context, with no host name check at
			// this point.
			return mCtx.getSocketFactory().createSocket();
		}

		/**
		 * Loads an empty key store and passes it to the constructor. If anything throws, the error
		 * is logged and null is returned, so callers must handle a null factory.
		 */
		public static SSLSocketFactory getSocketFactory()
		{
			SSLTrustAllSocketFactory factory = null;
			try
			{
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
				factory = new SSLTrustAllSocketFactory(trustStore);
			}
			catch (Throwable e)
			{
				Log.d(TAG, e.getMessage());
				e.printStackTrace();
			}
			
			return factory;
		}
	}
}
