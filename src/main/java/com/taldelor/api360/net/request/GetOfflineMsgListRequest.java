/*
 * Builds a GetOfflineMsgList request and turns its JSON reply into chat message objects.
 * setQueryParams must run first, because it records the chat type, user id and account that
 * parseResponse later uses to pick each message's target and sender. parseResponse reads the whole
 * stream and passes it through unpack. It then either maps a non-200 status to an SDK error code,
 * or walks msgList, Base64-decoding each msgContent and splitting it by msgType into text,
 * resource, media or rich messages. Every outcome ends in deliver, which hands a result code to
 * the callback, and the stream is closed in all cases.
 */
package com.taldelor.api360.net.request;

import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.model.ChatTarget;
import com.taldelor.api360.model.ChatType;
import com.taldelor.api360.model.MediaMessage;
import com.taldelor.api360.model.Message2;
import com.taldelor.api360.model.RichMessage;
import com.taldelor.api360.model.ResourceMessage;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.model.TextMessage;
import com.taldelor.api360.model.UserTarget;
import com.taldelor.api360.net.protocol.MessageType;
import com.taldelor.api360.net.connection.LoginClient;
import com.taldelor.api360.utils.ByteText;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取离线消息列表
 * @ClassName: GetOfflineMsgListRequest 
 */
public class GetOfflineMsgListRequest extends BaseRequest {
	
	/**
	 * Set by setQueryParams and read while parsing to choose the message target; a null or group
	 * chat type leaves every target null.
	 */
	private ChatType chatType;
	private String userId;
	private String account;

	public GetOfflineMsgListRequest() {
		super("GetOfflineMsgList");
	}

	/**
	 * Each call appends, so calling it twice sends duplicate keys. LimitCount is always sent; with
	 * a null chatType nothing else is, and SessionID is sent only for a non-null id, as its
	 * toString text.
	 */
	public final void setQueryParams(ChatType chatType, Object id, int limit, String userId, String account) {
		this.chatType = chatType;
		this.userId = userId;
		this.account = account;
		addParam("LimitCount", limit);
		if (chatType == null)
			return;
		
		if (id != null)
        	addParam("SessionID", id.toString());
		
		// Type code: group 2, room 1, user 0; any other chat type sends no Type.
		if(chatType==ChatType.TALDELOR_GROUP)
			addParam("Type", 2);
		else if(chatType==ChatType.TALDELOR_ROOM)
			addParam("Type",1);
		else if(chatType==ChatType.TALDELOR_USER)
			addParam("Type", 0);
	}
	
	/**
	 * Forwards errorCode to the callback's onResult while holding this object's lock, so
	 * deliveries from parseResponse and onFailure reach the callback one at a time.
	 */
	public void deliver(ArrayList<Message2> response, int errorCode){
		synchronized (this) {
			getCallback().onResult(errorCode);
		}
	}

	@Override
	public final boolean parseResponse(InputStream stream, long contentLength) {
		try {
			BufferedInputStream input = new BufferedInputStream(stream);
			byte[] bytes = new byte[1024];
			int len;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The whole body is buffered in memory in 1024-byte chunks before unpacking;
			// contentLength is not consulted.
			while ((len = input.read(bytes)) != -1)
				out.write(bytes, 0, len);

			byte[] responseBody = this.unpack(out.toByteArray());
			JSONObject json = null;
			json = new JSONObject(ByteText.decode(responseBody));
			int requestStatus = json.getInt("status");
			if (requestStatus != 200) {
				// map the server status to the SDK error code
				if (requestStatus == 310) {
					deliver(new ArrayList<Message2>(), 700);
				} else if (requestStatus == 300) {
					deliver(new ArrayList<Message2>(), 301);
				} else if (requestStatus == 500) {
					deliver(new ArrayList<Message2>(), 800);
				} else if (requestStatus == 402) {
					deliver(new ArrayList<Message2>(), 421);
				} else if (requestStatus == 403) {
					deliver(new ArrayList<Message2>(), 420);
				} else if (requestStatus == 401) {
					deliver(new ArrayList<Message2>(), 306);
				}
				else if(requestStatus==404)
				{
					deliver(new ArrayList<Message2>(), 501);
				}
				else {
					// Any status not listed above, such as 502, yields 9999.
					deliver(new ArrayList<Message2>(), 9999);
				}
			} else {
				JSONArray msgList = json.getJSONArray("msgList");
				ArrayList<Message2> messages = new ArrayList<Message2>();
				for (int i = 0; i < msgList.length(); i++) {
					JSONObject msg = (JSONObject) msgList.get(i);
					Message2 message = null;
					String content = msg.getString("msgContent");
					byte[] messageBody = Base64.decode(content, Base64.DEFAULT);
					long sendTime = msg.getLong("sendDate");
                    // When the login tag differs from the old service tag, the send date is
                    // divided by 1,000,000 with integer division, so 5,000,000 becomes 5.
                    if(!Arrays.equals(LoginClient.OLD_SERVICE_TAG, LoginClient.defaultTag)){
               		   sendTime = sendTime / 1000 /1000;
               	   }
					// The server id gets an "n" prefix, so msgID 42 becomes n42; it is applied to
					// the message after its type-specific parsing.
					String msgId = "n"+msg.getLong("msgID");
					int type = 0;
					MessageType msgType = null;
					// A missing msgType, or one outside the MessageType index range, skips only
					// this message.
					try {
						type = msg.getInt("msgType");
						msgType = MessageType.values()[type];
					} catch (Exception e) {
						continue;
					}
					ChatTarget target = null;
					String sessionId = msg.getString("sessionID");
					// A target is built only for user and room chats; for users it is the querying
					// user rather than the session. For rooms, sessionID is parsed as a long, and
					// a non-numeric value throws to the outer catch.
					if (this.chatType == ChatType.TALDELOR_USER)
						target = new UserTarget(userId,userId);
					else if (this.chatType == ChatType.TALDELOR_ROOM)
						target = new Room(Long.valueOf(sessionId));
					String accountStr = msg.getString("sendAccount");
					String[] accountStrNewStyle = accountStr.split(":");
					
					String appAccount = null;
					// Under the old service tag the raw sendAccount is the app account; otherwise
					// it is the text before the first colon, so alice:x:y gives alice.
					if(Arrays.equals(LoginClient.OLD_SERVICE_TAG, LoginClient.defaultTag))
                   	   appAccount = accountStr;
                    else
                    {
                    	try {
							appAccount = accountStrNewStyle[0];
						} catch (Exception e) {
							try {
								String[] myAccount = this.account.split(":");
								appAccount = accountStr+":" + myAccount[1] + ":" + myAccount[2];
							} catch (Exception e2) {
								appAccount = accountStr;
							}
						}
                    }
					
					UserTarget sender = new UserTarget(appAccount,accountStr);
					switch (msgType) {
					case EMT_TEXT:
						try {
							message = new TextMessage(UUID.randomUUID().toString(),sendTime, target,sender);
							((TextMessage) message).setText(ByteText.decode(messageBody));
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
						break;
					// Layout: one unsigned name-length byte (masked, so 0xC8 reads as 200), the
					// name, two bytes combined by AppContext.bytesToShort into the image size,
					// then the image bytes. A body shorter than that throws and the message is
					// skipped.
					case EMT_PICEX:
						try {
							message = new ResourceMessage(UUID.randomUUID().toString(),sendTime, target,sender);
							byte nameSize = messageBody[0];
							int offset=1;
							String fileName = ByteText.decode(messageBody, offset, nameSize & 0xff);
							offset+=nameSize & 0xff;
							int fileSize = AppContext.bytesToShort(messageBody[offset++],messageBody[offset++]);
							ByteArrayOutputStream outStream = new ByteArrayOutputStream();
							outStream.write(messageBody, offset, fileSize);
							((ResourceMessage) message).setImage(outStream.toByteArray());
							((ResourceMessage) message).setUrl(fileName);
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
						break;
					// The first two bytes give a count that is multiplied by 20 to set the
					// duration; the remaining bytes are the URL text.
					case EMT_VOICEFILE:
					case EMT_VOICEFILE_EX:
						try {
							message = new MediaMessage(UUID.randomUUID().toString(),sendTime, target,sender);
							int number = AppContext.bytesToShort(
									messageBody[0], messageBody[1]);
							((MediaMessage) message).setDuration(number * 20);
							((MediaMessage) message).setUrl(ByteText.decode(
									messageBody, 2, messageBody.length - 2));
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
						break;
					// The whole decoded body becomes the rich content.
					case EMT_RICH_TEXT:
						try {
							message = new RichMessage(UUID.randomUUID().toString(),sendTime, target,sender);
							((RichMessage) message).setContent(messageBody);
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
						break;
					// Little-endian layout: a short text length, the text, a short extra length,
					// then the extra, so 03 00 'a' 'b' 'c' 00 00 gives text abc and an empty
					// extra. This case has no inner try, so a short body throws to the outer catch
					// and the whole response is delivered as 304.
					case EMT_MIX_TEXT:
						ByteBuffer buffer = ByteBuffer.wrap(messageBody, 0, messageBody.length);
						buffer.order(ByteOrder.LITTLE_ENDIAN);
						short textLength = buffer.getShort();
						byte[] payload = new byte[textLength];
						buffer.get(payload, 0, textLength);
						short extraLength = buffer.getShort();
						byte[] extra = new byte[extraLength];
						buffer.get(extra, 0, extraLength);
						
						TextMessage textMessage = new TextMessage(UUID.randomUUID().toString(),sendTime, target,sender);
						textMessage.setText(ByteText.decode(payload));
						textMessage.setExtra(extra);
						message = textMessage;
						break;
					case EMT_MIX_PICEX:
						try {
							message = new ResourceMessage(UUID.randomUUID().toString(),sendTime, target,sender);
							ByteBuffer buffer1 = ByteBuffer.wrap(messageBody, 0, messageBody.length);
							buffer1.order(ByteOrder.LITTLE_ENDIAN);
							// leading length field is not used
							buffer1.getShort();
							// The URL length is a single signed byte, so a value above 127 is
							// negative; creating the array then throws and the message is skipped.
							byte len1 = buffer1.get();
							byte[] payload1 = new byte[len1];
							buffer1.get(payload1, 0, len1);
							// Next come the short-prefixed image and then the short-prefixed
							// extra.
							short len2 = buffer1.getShort();
							byte[] payload2 = new byte[len2];
							buffer1.get(payload2, 0, len2);
							short len3 = buffer1.getShort();
							byte[] payload3 = new byte[len3];
							buffer1.get(payload3, 0, len3);
							((ResourceMessage) message).setImage(payload2);
							((ResourceMessage) message).setUrl(ByteText.decode(payload1));
							((ResourceMessage) message).setExtra(payload3);
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
						break;
					case EMT_MIX_VOICEFILE_EX:
						message = new MediaMessage(UUID.randomUUID().toString(),sendTime, target, sender);
						ByteBuffer buffer2 = ByteBuffer.wrap(messageBody, 0, messageBody.length);
						buffer2.order(ByteOrder.LITTLE_ENDIAN);
						// urlLen counts the 2-byte duration, so 22 leaves a 20-byte URL.
						// The short-prefixed extra follows.
						short urlLen = buffer2.getShort();
						// The duration short is read before the URL bytes. Like the mixed-text
						// case, this branch has no inner try, so a malformed body ends the whole
						// parse with code 304.
						short duration = buffer2.getShort();
						byte[] url = new byte[urlLen - 2];
						buffer2.get(url, 0, url.length);
						short len1 = buffer2.getShort();
						byte[] data = new byte[len1];
						buffer2.get(data, 0, data.length);

						((MediaMessage) message).setDuration(duration * 20);
						((MediaMessage) message).setUrl(ByteText.decode(url));
						((MediaMessage)message).setExtra(data);
						break;
					case EMT_MIX_RICH_TEXT:
						try {
							message = new RichMessage(UUID.randomUUID().toString(),sendTime, target,sender);
							ByteBuffer buffer3 = ByteBuffer.wrap(messageBody, 0, messageBody.length);
							buffer3.order(ByteOrder.LITTLE_ENDIAN);
							// Two little-endian, short-prefixed blocks: the content, then the
							// extra.
							int len2 = buffer3.getShort();
							byte[] payload1 = new byte[len2];
							buffer3.get(payload1, 0, len2);
							short len3 = buffer3.getShort();
							byte[] payload2 = new byte[len3];
							buffer3.get(payload2, 0, len3);
							
							((RichMessage)message).setContent(payload1);
							((RichMessage)message).setExtra(payload2);
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
						break;
					// Message types with no branch here are dropped.
					default:
						continue;
					}
					message.setMessageId(msgId);
					messages.add(message);
				}
				// Success reports code 0 even when some messages were skipped or the list is
				// empty.
				deliver(messages,0);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			deliver(new ArrayList<Message2>(), 304);
			return true;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A transport failure goes to the base class and is also reported to the callback as 304.
	 */
	@Override
    public final void onFailure(int code) {
		super.onFailure(code);
		deliver(new ArrayList<Message2>(), 304);
    }
}
