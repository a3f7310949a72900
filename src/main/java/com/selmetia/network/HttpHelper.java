/*
 * Performs the blocking HTTP POSTs behind RequestTask and turns post JSON into Post objects.
 * postRequest sends a Bundle either as a UTF-8 form body or, when a file path is given, as a
 * multipart body holding the file plus every Bundle entry as a text part. It returns the response
 * lines joined together, or an empty string if the status is not 200. For the sendfile api it then
 * waits up to 120 s for a file of the same name in the media directory. RequestTask sets the busy
 * flag before each request and clears it afterwards.
 */
package com.selmetia.network;

import android.content.Context;
import android.os.Bundle;

import com.selmetia.model.Post;
import com.selmetia.util.BitmapUtils;
import com.selmetia.util.ImageType;
import com.selmetia.util.Logger;
import com.selmetia.util.StorageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpHelper {

	/**
	 * Shared by every RequestTask: onPreExecute sets it true and handleResponse sets it false, so
	 * when two requests overlap, the first to finish clears it.
	 */
	public static boolean busy = false;

	public static String postRequest(Context context,String url, Bundle params,String filePath,String fileType) {
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		// Connect and read timeouts of 60 s each, raised to 120 s below for file uploads.
		HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), 60000);
		HttpConnectionParams.setSoTimeout(httpPost.getParams(), 60000);

		Logger.logHttp(url);
		try {
			if (filePath != null && filePath.length() > 0) {
				Logger.logHttp("filepath::" + filePath);
				HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), 120000);
				HttpConnectionParams.setSoTimeout(httpPost.getParams(), 120000);
				// Only the current time in milliseconds, with no extension yet, so the checks
				// below always append one.
				String filename=System.currentTimeMillis()+"";
				MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
				
				// The Bundle must contain api. For sendfile, the file goes unchanged as
				// fileToUpload; any other api gets it recompressed to JPEG bytes under img.
				if (params.getString("api").equalsIgnoreCase("sendfile")) {

					// The choice reads the Bundle's fileType entry, not the fileType argument.
					if (params.getString("fileType").startsWith("video")) {
						// file is a video
						if (!filename.endsWith(".mp4"))
							filename+=".mp4";
					} else {
						// file is an image
						if (!filename.endsWith(".jpg")
								&& !filename.endsWith(".jpeg"))
							filename += ".jpeg";
					}
					
					// FileBody takes the part's filename from the file itself.
					entityBuilder.addPart("fileToUpload", new FileBody(
							new File(filePath)));
				} else {
					// any other api gets the file as a compressed jpeg image
					
					if (!filename.endsWith(".jpg") && !filename.endsWith(".jpeg"))
						filename+=".jpeg";
					
					byte[] imageData = BitmapUtils.compressBitmap(context , filePath,
							ImageType.TYPE_POST,0);
					entityBuilder.addPart("img", new ByteArrayBody(imageData,
							"image/jpeg", filename));
				}
				
				Logger.logHttp("filename::" + filename);
				
				for (String key : params.keySet())
					entityBuilder.addTextBody(key, params.getString(key));
				
				httpPost.setEntity(entityBuilder.build());
			} else if (params != null)
				httpPost.setEntity(buildFormEntity(params));

			HttpResponse response = client.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			// Only a 200 response has its body read. Any other code is logged, and the empty
			// builder is returned.
			if (statusCode == HttpStatus.SC_OK) {
				InputStream content = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				// readLine drops the line breaks, so a body of "{" on one line and "}" on the next
				// comes back as "{}".
				while ((line = reader.readLine()) != null)
					builder.append(line);
				// This wait happens on the task's background thread before the string is returned,
				// so the listener can be delayed by up to 120 s.
				if (params != null && params.getString("api").equalsIgnoreCase("sendfile"))
					// wait until the uploaded file shows up in the media dir
					waitForUploadedFile(filePath);
			} else
				Logger.logError("Request Failed with error code==>"
						+ statusCode);
		} catch (ClientProtocolException e) {
			// Exceptions are only printed, and whatever was read before the failure is still
			// returned.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String response = builder.toString();
		Logger.logHttp("Response::" + response);
		return response;
	}

	/**
	 * Blocks until a file with the same name exists in the media dir, for as long as an upload may
	 * take (120 s) at most
	 * 
	 * @param filepath
	 *            The path of the file for which we wait
	 */
	private static void waitForUploadedFile(String filepath) {
		File file = null;
		// Only the last path segment is looked up: "dir/sub/a.mp4" is searched for as "a.mp4" in
		// the media directory.
		if (filepath.contains("/"))
			filepath = filepath.substring(filepath.lastIndexOf("/") + 1);

		// The wait ends at this deadline. Polling every 100 ms gives at most about 1200 checks,
		// and an interrupt only ends the current sleep.
		long end = System.currentTimeMillis() + 120000;
		while ((file == null || !file.exists()) && System.currentTimeMillis() < end) {
			// The File is built again on each pass, so the media directory is asked for anew every
			// time.
			file = new File(StorageUtil.getMediaDir(), filepath);
			try {
				Thread.sleep(100);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Turns each Bundle key into one name-value pair, in keySet order, and encodes the form as
	 * UTF-8.
	 */
	public static UrlEncodedFormEntity buildFormEntity(Bundle params) throws UnsupportedEncodingException {
		Set<String> keys = params.keySet();
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		for (String key : keys) {
			parameters.add(new BasicNameValuePair(key, params.getString(key)));
			// the session id is kept out of the log
			Logger.logHttp(key + "=" + ("sessionid".equals(key) ? "***" : params.getString(key)));
		}
		return new UrlEncodedFormEntity(parameters, "UTF-8");
	}
	
	
	/**
	 * A null array gives an empty list. An element that is not an object throws JSONException to
	 * the caller.
	 */
	public static ArrayList<Post> parsePostList(JSONArray array) throws JSONException {
		ArrayList<Post> postlist = new ArrayList<Post>();

		if (array == null)
			return postlist;

		for (int i = 0; i < array.length(); i++) {
			Post post = new Post();
			JSONObject obj = array.getJSONObject(i);

			// The opt getters give 0 for missing numbers and an empty string for missing strings,
			// so absent fields never throw.
			post.id = obj.optLong("id");
			post.text = obj.optString("post_text");
			String imagePath = obj.optString("post_img");
			// optString returns the text "null" for a JSON null, so that text is turned into an
			// empty path here.
			if (imagePath == null || imagePath.equalsIgnoreCase("null"))
				imagePath = "";
			post.image = imagePath;
			post.commentCount = obj.optInt("comment_count");
			post.latitude = obj.optString("latitude");
			post.longitude = obj.optString("longitude");
			post.timestamp = obj.optLong("timestamp");
			post.updateTime = obj.optLong("update_time");
			post.flags = obj.optInt("flag");
			post.type = obj.optString("post_type");
			post.location = obj.optString("location");
			post.userId = obj.optLong("user_id");
			post.userName = obj.optString("name");
			post.userNumber = obj.optString("username");
			post.userPic = obj.optString("picture");
			post.receiverId = obj.optLong("receiver_id");
			postlist.add(post);

		}

		return postlist;

	}


	/**
	 * Reads the object under post_object in a JSON string. If parsing fails or the key is missing,
	 * it returns a Post with default fields rather than null.
	 */
	public static Post parsePost(String result){
		Post post = new Post();
		
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject obj = jsonObject.getJSONObject("post_object");
			
			post.id = obj.optLong("id");
			post.text = obj.optString("post_text");
			String imagePath = obj.optString("post_img");
			if (imagePath == null || imagePath.equalsIgnoreCase("null"))
				imagePath = "";
			post.image = imagePath;
			post.commentCount = obj.optInt("comment_count");
			post.latitude = obj.optString("latitude");
			post.longitude = obj.optString("longitude");
			post.timestamp = obj.optLong("timestamp");
			post.updateTime = obj.optLong("update_time");
			post.flags = obj.optInt("flag");
			post.type = obj.optString("post_type");
			post.location = obj.optString("location");
			post.userId = obj.optLong("user_id");
			post.userName = obj.optString("name");
			post.userNumber = obj.optString("username");
			post.userPic = obj.optString("picture");
			post.receiverId = obj.optLong("receiver_id");
			return post;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		return post;
		
		
	}
	
	
	
}
