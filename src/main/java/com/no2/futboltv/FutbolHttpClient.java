/*
 * Queues one HTTP request per instance and reports its progress and result as Android Handler
 * messages. A public verb such as get, post or bitmap calls create, which stores the method, URL,
 * body and tag and passes the instance to ConnectionManager's push. When run executes, it posts
 * DID_START, sends the request with a new client, and then posts DID_SUCCEED with the text or
 * decoded bitmap, or DID_ERROR with the exception. After every run it shuts the client down and
 * calls ConnectionManager's didComplete with the same instance.
 */
package com.no2.futboltv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class FutbolHttpClient implements Runnable{

	/**
	 * Public message codes received in Message.what. On success, arg1 carries the tag, arg2
	 * carries the HTTP status and obj carries the body. On error, obj carries the exception.
	 */
	public static final int DID_INIT = 0;
	public static final int DID_START = 1;
	public static final int DID_SUCCEED = 2;
	public static final int DID_ERROR = 3;
	
	private String url;
	private String data;
	private int tag;
	
	private Handler handler;
	private HttpClient httpClient;
	
	/**
	 * Private request kinds stored in method; run relies on BITMAP being the largest so that
	 * method < BITMAP selects the four text requests.
	 */
	private static final int GET =0;
	private static final int POST = 1;
	private static final int PUT = 2;
	private static final int DELETE = 3;
	private static final int BITMAP = 4;
	
	private final String BASE_URL = "http://www.matchlistings.example/futbol";
	private int method;
	
	/**
	 * Every message from run goes to this handler, so the thread that owns the handler's looper is
	 * where the results are handled.
	 */
	public FutbolHttpClient (Handler _handler) {
		this.handler = _handler;
	}
	
	/**
	 * The default Handler binds to the looper of the thread that calls this constructor, so that
	 * thread must have one.
	 */
	public FutbolHttpClient () {
		this(new Handler());
	}
	
	/**
	 * Each instance holds the settings of one request, so calling create again replaces the
	 * earlier ones. The tag is -1 for every verb except bitmap.
	 */
	public void create(int method, String url, String data, int tag) {
		this.method = method;
		this.url = url;
		this.data = data;
		this.tag = tag;
		ConnectionManager.getInstance().push(this);
	}
	
	public void downloadWeekMatches(){
		create(GET,BASE_URL,null,-1);
	}
	
	public void get(String url) {
		create(GET, url, null, -1);
	}
	
	public void post(String url, String data) {
		create(POST, url, data,-1);
	}
	
	public void put(String url, String data) {
		create(PUT, url , data,-1);
	}
	
	public void delete(String url) {
		create(DELETE, url, null, -1);
	}
	
	public void bitmap(String url, int tag) {
		create(BITMAP, url, null, tag);
	}
	
	/**
	 * The tag is copied before any network work so the bitmap reply uses the value that was stored
	 * when run began.
	 */
	public void run() {
		HttpResponse response = null;
		int statusCode = 0;
		int _tag = this.tag;
		
		handler.sendMessage(Message.obtain(handler, DID_START));
		
		httpClient = new DefaultHttpClient();
		// This socket read timeout is 30000 ms, so a stalled read ends in the catch block and
		// posts DID_ERROR.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(),30000);
		
		try{
			switch (this.method) {
			case GET:
				HttpGet httpGetRequest = new HttpGet(url);
				response = httpClient.execute(httpGetRequest);
				statusCode = response.getStatusLine().getStatusCode();
				break;
			case POST:
				HttpPost httpPostRequest = new HttpPost(url);
				httpPostRequest.setEntity(new StringEntity(data));
				httpPostRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
				response = httpClient.execute(httpPostRequest);
				statusCode = response.getStatusLine().getStatusCode();
				break;
			case PUT:
				HttpPut httpPutRequest = new HttpPut(url);
				httpPutRequest.setEntity(new StringEntity(data));
				response = httpClient.execute(httpPutRequest);
				statusCode = response.getStatusLine().getStatusCode();
				break;
			case DELETE:
				HttpDelete httpDeleteRequest = new HttpDelete(url);
				response = httpClient.execute(httpDeleteRequest);
				statusCode = response.getStatusLine().getStatusCode();
				break;
			case BITMAP:
				HttpGet httpBitmapRequest = new HttpGet(url);
				response = httpClient.execute(httpBitmapRequest);
				statusCode = response.getStatusLine().getStatusCode();
				// The image is decoded here, inside the switch, because the text path after it is
				// limited to the four text kinds.
				processBitmapEntity(response.getEntity(), statusCode, _tag);
				break;
			}
			if (method < BITMAP) {
				processEntity(response.getEntity(), statusCode);
			}
		
		}catch (Exception e) {
			// Any failure, whether in the request or while reading the body, ends as DID_ERROR, so
			// DID_SUCCEED is not sent for that run.
			handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		}
		// The client is not reused, so its connections are released here.
		httpClient.getConnectionManager().shutdown();
		
		// Runs after both success and error, so ConnectionManager hears about every request that
		// reached run.
		ConnectionManager.getInstance().didComplete(this); 
	}

	/**
	 * The lines are joined with no separators, so a body of "a\nb" arrives as "ab". The reply is
	 * read as text whatever the status code, and the caller checks arg2.
	 */
	private void processEntity(HttpEntity entity, int statusCode) throws IllegalStateException, IOException{
		BufferedReader br = new BufferedReader(
				new InputStreamReader(entity.getContent()));

		String line = "";
		String result = "";
		while (( line = br.readLine()) != null) {
			result += line;
		}
		
		// this.tag is -1 for the text verbs, so arg1 only matters for bitmap replies.
		Message message = Message.obtain(handler, DID_SUCCEED, this.tag, statusCode, result);
		handler.sendMessage(message);
	}

	/**
	 * The entity is buffered before decoding so the whole image is in memory before BitmapFactory
	 * reads it. If decoding fails, decodeStream returns null, and that null is sent as obj.
	 */
	private void processBitmapEntity(HttpEntity entity, int statusCode, int tag) throws IOException{
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
		Bitmap bm = BitmapFactory.decodeStream(bufHttpEntity.getContent());
		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, tag, statusCode, bm));
	}
}
