/*
 * Turns chat traffic into notifier events posted on eventSink. accept fills outgoing send requests
 * with their encoded payload; handle sends a packet on the current LoginClient or, with no open
 * connection, marks it failed and passes it to process. process converts responses, pushed
 * messages, status packets and unsent requests into notifier objects. Received messages are
 * acknowledged, checked against the last 100 message ids, decoded by type and posted. The
 * enteredRooms table is shared with the caller: it is filled on a successful EnterRoomResp,
 * trimmed on leave, and cleared when a ConnectionStatusPacket drops the connection, after which
 * onAddressChanged opens a new LoginClient.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.core.Callbacks;
import com.taldelor.api360.core.ConfigStore;
import com.taldelor.api360.core.RequestFactory;
import com.taldelor.api360.model.ChatTarget;
import com.taldelor.api360.model.MediaMessage;
import com.taldelor.api360.model.Message2;
import com.taldelor.api360.model.ResourceMessage;
import com.taldelor.api360.model.RichMessage;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.model.TextMessage;
import com.taldelor.api360.model.UserTarget;
import com.taldelor.api360.net.Endpoint;
import com.taldelor.api360.net.Packet;
import com.taldelor.api360.net.PacketType;
import com.taldelor.api360.net.ResultFuture;
import com.taldelor.api360.net.connection.LoginClient;
import com.taldelor.api360.net.events.status.ConnectionStatusPacket;
import com.taldelor.api360.net.events.status.DisconnectPacket;
import com.taldelor.api360.net.events.status.ErrorPacket;
import com.taldelor.api360.net.packet.EnterRoomReq;
import com.taldelor.api360.net.packet.EnterRoomResp;
import com.taldelor.api360.net.packet.EntNoticePacket;
import com.taldelor.api360.net.packet.LeaveRoomReq;
import com.taldelor.api360.net.packet.LeaveRoomResp;
import com.taldelor.api360.net.packet.MsgReceiptNotify;
import com.taldelor.api360.net.packet.RoomMessagePacket;
import com.taldelor.api360.net.packet.RoomSendMsgReq;
import com.taldelor.api360.net.packet.RoomSendMsgResp;
import com.taldelor.api360.net.packet.ShortMsgNotify;
import com.taldelor.api360.net.packet.ShortMsgReq;
import com.taldelor.api360.net.packet.ShortMsgResp;
import com.taldelor.api360.net.packet.UserListReq;
import com.taldelor.api360.net.protocol.MessageType;
import com.taldelor.api360.net.request.TextEncoder;
import com.taldelor.api360.net.request.UploadFileRequest;
import com.taldelor.api360.net.types.LoginMode;
import com.taldelor.api360.net.types.NoticeKind;
import com.taldelor.api360.utils.ByteText;
import com.taldelor.api360.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;

public class ChatHandler extends Endpoint {
	/**
	 * Created only in onAddressChanged and set to null in process when a ConnectionStatusPacket
	 * arrives; handle and reset read it to decide whether a packet can go out.
	 */
	private LoginClient connection;
	// Ring buffer of recently received message ids, used to drop duplicates
	private int index = 0;
	private long[] ids = new long[100];
	/**
	 * Supplies the uid used as the private-chat destination and the uid and app key passed to each
	 * new LoginClient.
	 */
	protected BaseRoomClient account;
	protected ArrayList statusListeners;
	protected ArrayList roomListeners;
	protected ArrayList messageListeners;
	protected ArrayList requests;
	/**
	 * Maps a Long room id to its RoomHolder. Writes here take the table's own monitor; a room
	 * message is delivered only while its room id is a key.
	 */
	protected Hashtable enteredRooms;
	/**
	 * Every outcome handled here, whether failure, result, received message or status change,
	 * leaves this class as a notifier object posted to this sink.
	 */
	protected ConfigStore eventSink;
	/**
	 * Runs the blocking file uploads that voice and picture sends need before their payload can be
	 * built; it is also passed to each new LoginClient.
	 */
	private RequestFactory requestSender;
	private AppContext settings;
	private Callbacks properties;

	public ChatHandler(AppContext settings, BaseRoomClient account,
			Callbacks properties, Hashtable enteredRooms,
			ArrayList statusListeners, ArrayList roomListeners, ArrayList messageListeners,
			ArrayList requests, RequestFactory requestSender,
			ConfigStore eventSink, boolean isWorkerThreadEnabled) {
		this.account = account;
		this.statusListeners = statusListeners;
		this.roomListeners = roomListeners;
		this.messageListeners = messageListeners;
		this.requests = requests;
		this.properties = properties;
		this.settings = settings;
		this.enteredRooms = enteredRooms;
		this.requestSender = requestSender;
		this.eventSink = eventSink;
		for (int i = 0; i < this.ids.length; i++) {
			this.ids[i] = 0L;
		}
	}

	@Override
	public void process(Packet p) {
		if (p == null)
			return;
		// An error packet carries only a code, which is posted unchanged; mapErrorCode is not
		// applied here.
		if ((p instanceof ErrorPacket)) {
			ErrorPacket error = (ErrorPacket) p;
			int errorCode = error.getErrorCode();
			this.eventSink.post(new StatusNotifier(this, errorCode));
		} else if (((p instanceof DisconnectPacket))) {
			DisconnectPacket dc = (DisconnectPacket) p;
			int errorCode = dc.getReasonCode();
			this.eventSink.post(new ClientStopNotifier(this, errorCode));
		} else if ((p instanceof EnterRoomReq)) {
			this.eventSink.post(new RoomEnterFailNotifier(this, p));
		} else if ((p instanceof EnterRoomResp)) {
			EnterRoomResp res = (EnterRoomResp) p;
			// The response's parent request carries the RoomHolder given when entering, so the
			// room is known even when the response itself failed.
			RoomHolder rh = (RoomHolder) res.getParent().getAttachment();
			int errorCode = 0;
			// Status 0 means the response arrived and its result code is checked; any other status
			// is a transport failure, reported as 304.
			if (p.getStatus() == 0) {
				errorCode = mapErrorCode(res.getResultCode());
				if (errorCode == 0) {
					synchronized (this.enteredRooms) {
						// A room already in the table keeps its first RoomHolder; a repeated
						// successful entry does not replace it.
						if (this.enteredRooms.get(Long.valueOf(res.getRoomId())) == null) {
							this.enteredRooms.put(Long.valueOf(res.getRoomId()), rh);
						}
					}
				} else {
					synchronized (this.enteredRooms) {
						this.enteredRooms.remove(Long.valueOf(res.getRoomId()));
					}
				}
			} else {
				errorCode = 304;
				synchronized (this.enteredRooms) {
					// On a failed response the room id comes from the request's RoomHolder, not
					// from the response.
					this.enteredRooms.remove(Long.valueOf(rh.room.getId()));
				}
			}
			this.eventSink.post(new RoomNotifier(this, rh, res, errorCode));
		} else if ((p instanceof LeaveRoomReq)) {
			LeaveRoomReq req = (LeaveRoomReq) p;
			// An unsent leave request still removes the room locally, so the client stops
			// accepting messages for it even though the server was not told.
			RoomHolder rh = (RoomHolder) req.getAttachment();
			synchronized (this.enteredRooms) {
				this.enteredRooms.remove(Long.valueOf(rh.room.getId()));
			}
			this.eventSink.post(new RoomResultNotifier(this, rh));
		} else if ((p instanceof LeaveRoomResp)) {
			LeaveRoomResp res = (LeaveRoomResp) p;
			synchronized (this.enteredRooms) {
				this.enteredRooms.remove(Long.valueOf(res.getRoomId()));
			}
			this.eventSink.post(new ResultNotifier(this, p));
		} else if ((p instanceof ConnectionStatusPacket)) {
			// The lock order is connection, then enteredRooms. Every entered room is notified
			// and the map is cleared before the connection is dropped. connection must be null
			// before onAddressChanged, which only builds a new LoginClient when there is none or
			// it is closed.
			if (this.connection != null)
				synchronized (this.connection) {
					synchronized (this.enteredRooms) {
						Iterator iter = this.enteredRooms.values()
								.iterator();
						while (iter.hasNext()) {
							RoomHolder rh = (RoomHolder) iter.next();
							this.eventSink.post(new ConnectionLostRoomNotifier(this,
									rh));
						}
						this.enteredRooms.clear();
					}
					this.connection = null;
					// Reconnect using the address carried by the packet
					onAddressChanged(((ConnectionStatusPacket) p).getAddress());
				}
		} else if ((p instanceof RoomSendMsgReq)) {
			RoomSendMsgReq req = (RoomSendMsgReq) p;
			// For a send that could not go out, the Message2 is taken from the attachment map
			// under the key "message" and reported as failed through deliverMessage.
			HashMap userTask = (HashMap) req.getAttachment();
			Message2 localMessage = (Message2) userTask.get("message");
			deliverMessage(localMessage);
		} else if ((p instanceof ShortMsgReq)) {
			ShortMsgReq msgReq = (ShortMsgReq) p;
			HashMap userTask = (HashMap) msgReq.getAttachment();
			Message2 localMessage = (Message2) userTask.get("message");
			deliverMessage(localMessage);
		} else if ((p instanceof RoomSendMsgResp)) {
			RoomSendMsgResp resp = (RoomSendMsgResp) p;
			// The response's parent is the original send request, whose attachment holds the
			// Message2 being confirmed; handleReply turns status and result into one code.
			HashMap userTask = (HashMap) resp.getParent().getAttachment();
			Message2 localMessage = (Message2) userTask.get("message");
			int statusCode = resp.getStatus();
			int responseCode = resp.getResultCode();
			long messageId = resp.getMessageId();
			resp.getParent().getSessionId();
			handleReply(statusCode, responseCode, messageId, localMessage,
					resp.getDate());
		} else if ((p instanceof ShortMsgResp)) {
			ShortMsgResp resp = (ShortMsgResp) p;
			HashMap userTask = (HashMap) resp.getParent().getAttachment();
			Message2 localMessage = (Message2) userTask.get("message");
			int statusCode = resp.getStatus();
			int responseCode = resp.getResultCode();
			long messageId = resp.getMessageId();
			resp.getParent().getSessionId();
			handleReply(statusCode, responseCode, messageId, localMessage,
					resp.getDate());
		} else if ((p instanceof RoomMessagePacket)) {
			RoomMessagePacket msgPkt = (RoomMessagePacket) p;
			// Room messages count only for rooms present in enteredRooms, that is, rooms
			// entered successfully. Messages for other rooms are ignored without a receipt.
			if ((p.getStatus() == 0)
					&& (this.enteredRooms.get(Long
							.valueOf(msgPkt.getRoomId())) != null)) {
				Room localRoom = new Room(msgPkt.getRoomId());
				UserTarget senderInfo = null;
				// When the payload equals LoginClient.OLD_SERVICE_TAG, the sender id is used as the
				// display name too.
				if (Arrays.equals(LoginClient.OLD_SERVICE_TAG,
						msgPkt.getPayload()))
					senderInfo = new UserTarget(msgPkt.getSenderId(), msgPkt.getSenderId());
				else {
					senderInfo = new UserTarget(msgPkt.getSenderId(),
							msgPkt.getSenderName());
				}
				MessageType messageType = msgPkt.getMessageType();
				byte[] payload = msgPkt.getContent();
				long timestamp = msgPkt.getTimestamp();
				long messageId = msgPkt.getMessageId();
				msgPkt.getSessionId();
				handleReceived(senderInfo, localRoom, messageType, payload,
						timestamp, messageId);
			}
		} else if ((p instanceof ShortMsgNotify)) {
			ShortMsgNotify msgNotify = (ShortMsgNotify) p;
			if (p.getStatus() == 0) {
				// A pushed private message is addressed to this account, so the local uid serves
				// as both the id and the name of the destination.
				UserTarget destination = new UserTarget(this.account.getUid(),
						this.account.getUid());
				UserTarget sender = null;
				if (Arrays.equals(LoginClient.OLD_SERVICE_TAG,
						msgNotify.getPayload()))
					sender = new UserTarget(msgNotify.getSenderId(),
							msgNotify.getSenderId());
				else {
					sender = new UserTarget(
							msgNotify.getSenderId(), msgNotify.getSenderName());
				}
				MessageType messageType = msgNotify.getMessageType();
				byte[] payload = msgNotify.getContent();
				long timestamp = msgNotify.getTimestamp();
				long messageId = msgNotify.getMessageId();
				msgNotify.getSessionId();
				handleReceived(sender, destination, messageType, payload,
						timestamp, messageId);
			}
		} else if ((p instanceof UserListReq)) {
			UserListReq req = (UserListReq) p;
			HashMap data = (HashMap) req.getAttachment();
			Room localRoom = (Room) data
					.get("room");
			// The page number is unboxed from the attachment map, so a missing "page" entry would
			// raise a NullPointerException here.
			int page = (Integer) data.get("page");
			this.eventSink.post(new RoomListNotifier(this, localRoom,
					page));
		} else if (((p instanceof EntNoticePacket))
				&& (((EntNoticePacket) p).getNoticeKind().ordinal() == NoticeKind.ENT_NOTICE
						.ordinal()))
			this.eventSink.post(new HostMessageHandler(this,
					(EntNoticePacket) p));
	}

	@Override
	public final void handle(Packet p) {
		// With no connection, or a closed one, the packet is marked 5 and fed back into process,
		// so the sender still gets its failure notifier. Only an open connection gets status 1 and
		// the real send.
		// Read once: the receive thread may set the field to null meanwhile.
		LoginClient connection = this.connection;
		// The first and last branches both fail the packet locally; only a non-null, open
		// connection reaches sendPacket.
		if ((connection != null) && (connection.isClosed())) {
			p.setStatus(5);
			process(p);
		} else if (connection != null) {
			p.setStatus(1);
			connection.sendPacket(p);
		} else {
			p.setStatus(5);
			process(p);
		}
	}

	@Override
	public final void reset() {
		// Logs out the current connection but leaves the field set; it is cleared only when a
		// ConnectionStatusPacket arrives.
		if (this.connection != null)
			this.connection.logout();
	}

	@Override
	public final boolean accept(Packet p) {
		// Only message send requests get a payload built here; other packets are passed through
		// with true. Returning false leaves a status code on the packet: 304 when an upload yields
		// no URL, 9999 when the voice stream is missing or writing the payload fails.
		if (((p instanceof RoomSendMsgReq))
				|| ((p instanceof ShortMsgReq))) {
			HashMap localMessageTask = (HashMap) p.getAttachment();
			Message2 localMessage = (Message2) localMessageTask
					.get("message");
			ChatTarget target = localMessage.getTarget();
			ByteArrayOutputStream stream;
			ByteArrayOutputStream os;
			if ((target instanceof Room)) {
				Room localRoom = (Room) target;
				if ((localMessage instanceof TextMessage)) {
					TextMessage textMessage = (TextMessage) localMessage;
					// TextEncoder formats the text message with the app config into a string,
					// which ByteText then turns into bytes for the payload.
					String content = TextEncoder.encode(
							this.settings.getConfig(), textMessage);
					((RoomSendMsgReq) p).setMessage(localRoom.getId(),
							MessageType.EMT_TEXT,
							ByteText.encode(content), localMessage.getExtra());
				} else if ((localMessage instanceof MediaMessage)) {
					MediaMessage mediaMessage = (MediaMessage) localMessage;
					// A voice message without a recorded stream cannot be uploaded, so the request
					// fails with 9999 further down.
					ByteArrayOutputStream baos = mediaMessage.getVoiceStream();
					String url;
					if (baos != null) {
						UploadFileRequest fuRequest = new UploadFileRequest();
						fuRequest.upload(baos.toByteArray());
						ResultFuture future = this.requestSender.submit(fuRequest);
						try {
							// Blocks the calling thread until the upload finishes. An exception is
							// only printed; success is then judged by whether the request produced
							// a URL.
							future.get();
						} catch (Exception e) {
							e.printStackTrace();
						}
						url = fuRequest.getUrl();
						if (url != null) {
							mediaMessage.setUrl(url);
							stream = new ByteArrayOutputStream();
							try {
								// The voice payload is a two-byte duration divided by 20 followed
								// by the URL bytes with no length prefix. A duration of 3000 is
								// sent as 150 and read back as 150 * 20 = 3000, while 3010 also
								// becomes 150, so the remainder is lost.
								stream.write(AppContext
										.shortToBytes((int) (mediaMessage
												.getDuration() / 20)));

								stream.write(ByteText.encode(url));
								((RoomSendMsgReq) p).setMessage(
										localRoom.getId(),
										MessageType.EMT_VOICEFILE_EX,
										stream.toByteArray(),
										localMessage.getExtra());
								return true;
							} catch (IOException e) {
								e.printStackTrace();
								p.setStatus(9999);
								return false;
							}
						}
						p.setStatus(304);
						return false;
					}
					p.setStatus(9999);
					return false;
				}
				if ((localMessage instanceof ResourceMessage)) {
					ResourceMessage rmsg = (ResourceMessage) localMessage;
					byte[] pic = rmsg.getImage();
					byte[] small = rmsg.getThumbnail();
					// A missing image is uploaded as an empty array instead of being skipped.
					if (pic == null) {
						pic = new byte[0];
					}
					small = AppContext.compress(small);
					UploadFileRequest fuRequest = new UploadFileRequest();
					fuRequest.upload(pic);
					ResultFuture f = this.requestSender.submit(fuRequest);
					try {
						f.get();
					} catch (Exception e) {
						e.printStackTrace();
					}
					String url = fuRequest.getUrl();
					if (url != null) {
						rmsg.setUrl(url);
						os = new ByteArrayOutputStream();
						byte[] urld = ByteText.encode(url);
						try {
							// The picture payload starts with the URL length written as a single
							// byte (write(int) keeps only the low 8 bits), then the URL, a
							// two-byte thumbnail length, and the compressed thumbnail; case 4 in
							// handleReceived reads back this layout.
							os.write(urld.length);

							os.write(urld);

							os.write(AppContext.shortToBytes(
									small.length));

							os.write(small);

							((RoomSendMsgReq) p).setMessage(
									localRoom.getId(),
									MessageType.EMT_PICEX,
									os.toByteArray(),
									localMessage.getExtra());
							return true;
						} catch (IOException e) {
							e.printStackTrace();
							p.setStatus(9999);
							return false;
						}
					}
					p.setStatus(304);
					return false;
				}
				// Rich content is sent as the raw bytes from getContent, with no extra encoding.
				if ((localMessage instanceof RichMessage)) {
					RichMessage rich = (RichMessage) localMessage;
					((RoomSendMsgReq) p).setMessage(localRoom.getId(),
							MessageType.EMT_RICH_TEXT, rich.getContent(),
							localMessage.getExtra());
				}
			} else if ((target instanceof UserTarget)) {
				UserTarget lTarget = (UserTarget) target;
				if ((localMessage instanceof TextMessage)) {
					TextMessage textMessage = (TextMessage) localMessage;
					// Private sends address the peer by account string. When it is unset, it is
					// built from the numeric id followed by getKey(), so id 42 becomes "42"
					// followed by that key, and the result is stored on the target for later
					// sends.
					if (lTarget.getAccount() == null) {
						lTarget.setAccount(String.valueOf(lTarget.getId())
								+ getKey());
					}

					String content = TextEncoder.encode(
							this.settings.getConfig(), textMessage);
					((ShortMsgReq) p).setMessage(lTarget.getAccount(),
							MessageType.EMT_TEXT, ByteText.encode(content),
							textMessage.getExtra());
				} else if ((localMessage instanceof MediaMessage)) {
					MediaMessage mediaMessage = (MediaMessage) localMessage;
					ByteArrayOutputStream baos = mediaMessage.getVoiceStream();
					String url;
					if (baos != null) {
						UploadFileRequest fuRequest = new UploadFileRequest();
						fuRequest.upload(baos.toByteArray());
						ResultFuture future = this.requestSender.submit(fuRequest);
						try {
							future.get();
						} catch (Exception e) {
							e.printStackTrace();
						}
						url = fuRequest.getUrl();
						if (url != null) {
							mediaMessage.setUrl(url);
							stream = new ByteArrayOutputStream();
							try {
								stream.write(AppContext
										.shortToBytes((int) (mediaMessage
												.getDuration() / 20)));

								stream.write(ByteText.encode(url));
								// The account is filled in only after the voice payload has been
								// written, so a failed write leaves the target unchanged.
								if (lTarget.getAccount() == null) {
									lTarget.setAccount(String
											.valueOf(lTarget.getId())
											+ getKey());
								}

								((ShortMsgReq) p).setMessage(
										lTarget.getAccount(),
										MessageType.EMT_VOICEFILE_EX,
										stream.toByteArray(),
										mediaMessage.getExtra());
								return true;
							} catch (IOException e) {
								e.printStackTrace();
								p.setStatus(9999);
								return false;
							}
						}
						p.setStatus(304);
						return false;
					}
					p.setStatus(9999);
					return false;
				}
				if ((localMessage instanceof ResourceMessage)) {
					ResourceMessage rmsg = (ResourceMessage) localMessage;
					byte[] pic = rmsg.getImage();
					byte[] small = rmsg.getThumbnail();
					if (pic == null) {
						pic = new byte[0];
					}
					small = AppContext.compress(small);
					UploadFileRequest fuRequest = new UploadFileRequest();
					fuRequest.upload(pic);
					ResultFuture f = this.requestSender.submit(fuRequest);
					try {
						f.get();
					} catch (Exception e) {
						e.printStackTrace();
					}
					String url = fuRequest.getUrl();
					if (url != null) {
						rmsg.setUrl(url);
						os = new ByteArrayOutputStream();
						byte[] urld = ByteText.encode(url);
						try {
							os.write(urld.length);

							os.write(urld);

							os.write(AppContext.shortToBytes(
									small.length));

							os.write(small);
							if (lTarget.getAccount() == null) {
								lTarget.setAccount(String
										.valueOf(lTarget.getId())
										+ getKey());
							}

							((ShortMsgReq) p).setMessage(
									lTarget.getAccount(),
									MessageType.EMT_PICEX,
									os.toByteArray(),
									rmsg.getExtra());
							return true;
						} catch (IOException e) {
							e.printStackTrace();
							p.setStatus(9999);
							return false;
						}
					}
					p.setStatus(304);
					return false;
				}
				if ((localMessage instanceof RichMessage)) {
					RichMessage rich = (RichMessage) localMessage;
					if (lTarget.getAccount() == null) {
						lTarget.setAccount(String.valueOf(lTarget.getId())
								+ getKey());
					}
					((ShortMsgReq) p).setMessage(lTarget.getAccount(),
							MessageType.EMT_RICH_TEXT, rich.getContent(),
							localMessage.getExtra());
				}
			}
		} else if ((p instanceof LeaveRoomReq)) {
			// Leave requests need no payload; the attachment is read but not changed.
			LeaveRoomReq req = (LeaveRoomReq) p;
			req.getAttachment();
		}
		return true;
	}

	// Maps server result codes to the API's error codes
	protected static int mapErrorCode(int code) {
		// Codes without a mapping pass through unchanged, so 33 becomes 400 while an unmapped 77
		// stays 77. Callers treat a result of 0 as success.
		int error;
		if (code == 0)
			error = 0;
		else if (code == 20)
			error = 505;
		else if (code == 33)
			error = 400;
		else if (code == 34)
			error = 401;
		else if (code == 35)
			error = 402;
		else if (code == 36)
			error = 500;
		else if (code == 37)
			error = 503;
		else if (code == 17)
			error = 501;
		else if (code == 18)
			error = 502;
		else if (code == 40)
			error = 403;
		else if (code == 39)
			error = 404;
		else if (code == 50)
			error = 422;
		else if (code == 49)
			error = 420;
		else {
			error = code;
		}
		return error;
	}

	@Override
	public final void onAddressChanged(String username) {
		// The check and the creation share one lock so two callers cannot both start a
		// LoginClient. When a ConnectionStatusPacket triggers this call, the connection's monitor
		// is still held.
		synchronized (this) {
			if ((this.connection == null) || (this.connection.isClosed())) {
				this.connection = new LoginClient(this,
						this.account.getAppKey(), this.settings.getServer(),
						LoginMode.ANDROID, this.account.getUid(),
						this.requestSender,
						this.properties.getValue("taldelor_version"),
						this.settings.getConfig());

				// The address argument from the status packet is passed on as the username
				// override of the new client.
				this.connection.setUsernameOverride(username);
				this.connection.start();
			}
		}
	}

	private void handleReceived(UserTarget sender, ChatTarget destination,
			MessageType messageType, byte[] payload, long timestamp,
			long messageId) {
		// The receipt is sent before the duplicate check, so a repeated message is acknowledged
		// again but not delivered twice. Type 0 is a private-message receipt and type 1 is a room
		// receipt.
		if ((destination instanceof UserTarget)) {
			Logger.debug("", new StringBuilder("收到单聊消息，发送回执， messageId - > ")
					.append(messageId).toString());

			sendReceipt((byte) 0, messageId);
		} else if ((destination instanceof Room)) {
			Logger.debug("", new StringBuilder("收到聊天室消息，发送回执， messageId - > ")
					.append(messageId).toString());

			sendReceipt((byte) 1, messageId);
		}

		// Skip messages that were already delivered
		for (Long id : this.ids) {
			if (id.equals(Long.valueOf(messageId))) {
				return;
			}
		}
		// The id is recorded before the payload is parsed, so a message that fails to decode is
		// also dropped if it arrives again. After 100 new ids the write position wraps to slot 0,
		// so a repeat older than the last 100 ids is delivered again.
		this.ids[(this.index++)] = messageId;
		if (this.index >= this.ids.length) {
			this.index = 0;
		}

		Message2 newMessageType = null;
		// Types the table does not map read as 0 and reach default, as do EMT_RESURL, EMT_PIC,
		// EMT_VOICEFILE, EMT_MULTI_MEDIA and UNKOWN, whose case numbers have no branch. All of
		// these are dropped.
		switch (getMessageTypeMap()[messageType.ordinal()]) {
		case 1:
			TextMessage textMessage = new TextMessage(UUID.randomUUID()
					.toString(), timestamp, destination, sender);

			textMessage.setText(ByteText.decode(payload));
			newMessageType = textMessage;
			break;
		case 4:
			try {
				ResourceMessage picMessage = new ResourceMessage(UUID
						.randomUUID().toString(), timestamp, destination,
						sender);

				// Masking with 255 reads the key length as unsigned, so a byte of 0xC8 gives 200
				// instead of -56.
				int keyLen = payload[0] & 255;
				int index = 1;

				String key = ByteText.decode(payload, index,
						keyLen);
				index += keyLen;
				// The two length bytes are read in the order that accept writes them through
				// shortToBytes, then the following len2 bytes become the image data.
				byte valueLen2 = payload[(index++)];
				byte highlen2 = payload[(index++)];
				int len2 = AppContext.bytesToShort(valueLen2,
						highlen2);
				ByteArrayOutputStream os = new ByteArrayOutputStream();

				os.write(payload, index, len2);
				byte[] bytes = os.toByteArray();

				picMessage.setImage(bytes);
				picMessage.setUrl(key);

				newMessageType = picMessage;
				break;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		// Notify messages are acknowledged and recorded but never posted.
		case 6:
			return;
		case 7:
			try {
				MediaMessage audioMessage = new MediaMessage(UUID
						.randomUUID().toString(), timestamp, destination,
						sender);

				// The first two bytes hold the duration divided by 20, and every remaining byte is
				// the URL, matching the voice layout built in accept.
				audioMessage.setDuration(AppContext.bytesToShort(payload[0],
						payload[1]) * 20);
				String after = ByteText.decode(payload, 2,
						payload.length - 2);

				audioMessage.setUrl(after);
				newMessageType = audioMessage;
				break;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		case 9:
			RichMessage newRichMessage = new RichMessage(UUID.randomUUID()
					.toString(), timestamp, destination, sender);

			newRichMessage.setContent(payload);
			newMessageType = newRichMessage;
			break;
		case 10:
			int len2;
			int contentLen;
			byte[] contentByte;
			try {
				// Mixed text layout: a little-endian unsigned 16-bit text length, the text,
				// another 16-bit length, and the extra bytes. Masking with 0xFFFF turns a stored
				// -1 into 65535, so lengths are never negative.
				ByteBuffer buf = ByteBuffer.wrap(payload, 0, payload.length);

				buf.order(ByteOrder.LITTLE_ENDIAN);
				len2 = buf.getShort() & 0xFFFF;
				byte[] bytes = new byte[len2];

				buf.get(bytes, 0, len2);

				contentLen = buf.getShort() & 0xFFFF;
				contentByte = new byte[contentLen];

				buf.get(contentByte, 0, contentLen);

				TextMessage mstb = new TextMessage(UUID.randomUUID()
						.toString(), timestamp, destination, sender);

				mstb.setText(ByteText.decode(bytes));
				mstb.setExtra(contentByte);
				newMessageType = mstb;
				break;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		case 11:
			try {
				ResourceMessage picMessage = new ResourceMessage(UUID
						.randomUUID().toString(), timestamp, destination,
						sender);

				ByteBuffer buf2 = ByteBuffer.wrap(payload, 0,
						payload.length);

				buf2.order(ByteOrder.LITTLE_ENDIAN);
				// Mixed picture layout: two leading bytes that are skipped, a one-byte URL length,
				// the URL, a 16-bit image length, the image, a 16-bit extra length, and the extra
				// bytes.
				buf2.getShort();
				len2 = buf2.get() & 0xFF;
				byte[] bytes2 = new byte[len2];

				buf2.get(bytes2, 0, len2);

				contentLen = buf2.getShort() & 0xFFFF;
				contentByte = new byte[contentLen];

				buf2.get(contentByte, 0, contentLen);

				short len3 = buf2.getShort();
				byte[] bytes3 = new byte[len3 & 0xFFFF];
				buf2.get(bytes3, 0, bytes3.length);

				picMessage.setImage(contentByte);
				picMessage.setUrl(ByteText.decode(bytes2));
				picMessage.setExtra(bytes3);
				newMessageType = picMessage;
				break;
			} catch (Exception e) {
				e.printStackTrace();
				// A malformed mixed picture leaves newMessageType null, so the check after the
				// switch drops it.
				break;
			}

		case 12:
			try {
				MediaMessage audioMessage = new MediaMessage(UUID.randomUUID()
						.toString(), timestamp, destination, sender);

				ByteBuffer buf3 = ByteBuffer
						.wrap(payload, 0, payload.length);

				buf3.order(ByteOrder.LITTLE_ENDIAN);

				// The first length counts the two-byte time field as well, so only audioLen - 2
				// URL bytes follow. For example, audioLen 30 gives 28 URL bytes, and timeLen 150
				// gives a duration of 3000.
				int audioLen = buf3.getShort() & 0xFFFF;
				int timeLen = buf3.getShort() & 0xFFFF;
				byte[] bytes4 = new byte[audioLen - 2];
				buf3.get(bytes4, 0, audioLen - 2);

				len2 = buf3.getShort() & 0xFFFF;
				byte[] contentByte2 = new byte[len2];
				buf3.get(contentByte2, 0, len2);

				audioMessage.setDuration(timeLen * 20);
				audioMessage.setUrl(ByteText.decode(bytes4));
				audioMessage.setExtra(contentByte2);
				newMessageType = audioMessage;
				break;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		case 13:
			try {
				RichMessage rmsg = new RichMessage(UUID.randomUUID()
						.toString(), timestamp, destination, sender);

				ByteBuffer buf4 = ByteBuffer.wrap(payload, 0,
						payload.length);

				buf4.order(ByteOrder.LITTLE_ENDIAN);
				// Mixed rich layout: a 16-bit content length, the content, a 16-bit extra length,
				// and the extra bytes, all little-endian.
				len2 = buf4.getShort() & 0xFFFF;
				byte[] bytes5 = new byte[len2];

				buf4.get(bytes5, 0, len2);

				len2 = buf4.getShort() & 0xFFFF;
				byte[] contentByte3 = new byte[len2];
				buf4.get(contentByte3, 0, contentByte3.length);

				rmsg.setContent(bytes5);
				rmsg.setExtra(contentByte3);
				newMessageType = rmsg;
				break;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}

		default:
			return;
		}

		if (newMessageType == null)
			return;
		// The server id is exposed with an "n" prefix, so message id 123 becomes "n123".
		// handleReply uses the same form, so sent and received ids match.
		newMessageType.setMessageId(new StringBuilder("n").append(messageId)
				.toString());
		this.eventSink.post(new MessageNotifier(this, newMessageType));
	}

	private void handleReply(int statusCode, int responseCode, long messageId,
			Message2 message, long date) {
		if (message == null) {
			return;
		}

		// A transport failure (non-zero status) is reported as 304 whatever the result code;
		// otherwise the result goes through mapErrorCode, so 0 means delivered.
		int status = statusCode == 0 ? mapErrorCode(responseCode) : 304;

		message.setDate(date);
		message.setMessageId(new StringBuilder("n").append(messageId)
				.toString());
		this.eventSink.post(new MessageStatusNotifier(this, message, status));
	}

	/**
	 * Despite its name, this only posts a failure notifier for a send request that handle could
	 * not put on the wire.
	 */
	private void deliverMessage(Message2 message) {
		if (message == null) {
			return;
		}
		this.eventSink.post(new MessageFailNotifier(this, message));
	}

	private void sendReceipt(byte type, long messageId) {
		// Each receipt is built from a copy of the template packet and goes through handle, so it
		// is sent only while a connection is open.
		MsgReceiptNotify notify = (MsgReceiptNotify) PacketType.C2U_NOTIFY_MSG_RECEIPT_API
				.copy();
		notify.setReceipt(type, messageId);
		handle(notify);
	}

	private static int[] messageTypeSwitchMap;

	// Lazily built lookup from message type ordinal to switch case
	private static int[] getMessageTypeMap() {
		int[] table;
		if ((table = messageTypeSwitchMap) != null) {
			return table;
		}
		table = new int[MessageType.values().length];
		try {
			table[MessageType.EMT_MIX_PICEX.ordinal()] = 11;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[MessageType.EMT_MIX_RICH_TEXT.ordinal()] = 13;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[MessageType.EMT_MIX_TEXT.ordinal()] = 10;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[MessageType.EMT_MIX_VOICEFILE_EX.ordinal()] = 12;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[MessageType.EMT_MULTI_MEDIA.ordinal()] = 8;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[MessageType.EMT_NOTIFY.ordinal()] = 6;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[MessageType.EMT_PIC.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[MessageType.EMT_PICEX.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[MessageType.EMT_RESURL.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[MessageType.EMT_RICH_TEXT.ordinal()] = 9;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[MessageType.EMT_TEXT.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[MessageType.EMT_VOICEFILE.ordinal()] = 5;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[MessageType.EMT_VOICEFILE_EX.ordinal()] = 7;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[MessageType.UNKOWN.ordinal()] = 14;
		} catch (NoSuchFieldError ignored) {
		}
		messageTypeSwitchMap = table;
		return table;
	}
}
