/*
 * Uploads a byte array as a multipart part named file and keeps the URL the server returns in its
 * JSON reply. Call upload before sending, then read getUrl after parseResponse; the URL stays null
 * unless the reply's status is 200.
 */
package com.taldelor.api360.net.request;

import com.taldelor.api360.net.http.FileParam;
import com.taldelor.api360.net.http.MultipartBody;
import com.taldelor.api360.utils.ByteText;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 上传文件
 */
public final class UploadFileRequest extends BaseRequest {
	
	private String url;
	
	public UploadFileRequest() {
		super("UploadFile");
	}
	
	@Override
	public final void onStart() {}
	
	public final void upload(byte[] data) {
		MultipartBody body = new MultipartBody();
		body.addPart(new FileParam("file", data));
		setMultipartBody(body);
	}
	
	@Override
	public final boolean parseResponse(InputStream inputStream, long byteTotal) {
		try {
			BufferedInputStream input = new BufferedInputStream(inputStream);
			byte[] buf = new byte[1024];
			int len = -1;
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			while ((len = input.read(buf)) != -1) {
				outStream.write(buf, 0, len);
			}
			
			byte[] bodyByte = this.unpack(outStream.toByteArray());
			
			String message = ByteText.decode(bodyByte);
			// An empty reply counts as handled and leaves url null.
			if(ByteText.isEmpty(message)) return true;
			JSONObject json = new JSONObject(message);
			
			int requestStatus = json.getInt("status");
			if(requestStatus==200) {
				this.url = json.getString("url");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Only a read or JSON failure returns false; a non-200 status still returns true with
			// url unset.
			return false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	@Override
	public final boolean isEnabled() {
		return false;
	}
	
	@Override
	public final void onFailure(int code) {
		
	}

	public final String getUrl() {
		return url;
	}
}
