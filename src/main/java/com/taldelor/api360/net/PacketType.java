/*
 * Maps each protocol message id to a prototype packet, grouped by a service name. While each
 * constant is built, its constructor files it in PacketRegistry.packetMaps, first under the string
 * form of the prototype's payload and then under the prototype's command id. findById reverses
 * this: given an id and that same name, it returns a fresh shallow copy of the prototype, or null
 * when either lookup misses. The crypt mode chosen for each constant decides whether Packet.encode
 * and decrypt touch the bytes at all.
 */
package com.taldelor.api360.net;

import com.taldelor.api360.net.protocol.CryptMode;
import com.taldelor.api360.net.connection.LoginClient;
import com.taldelor.api360.net.packet.ClientOnlineNotify;
import com.taldelor.api360.net.packet.CustomMsgNotify;
import com.taldelor.api360.net.packet.EnterHostRoomReq;
import com.taldelor.api360.net.packet.EnterHostRoomResp;
import com.taldelor.api360.net.packet.EnterRoomResp;
import com.taldelor.api360.net.packet.EnterRoomReq;
import com.taldelor.api360.net.packet.EntNoticePacket;
import com.taldelor.api360.net.packet.ForceLogoutNotify;
import com.taldelor.api360.net.packet.GetOnlineNumReq;
import com.taldelor.api360.net.packet.GetOnlineNumResp;
import com.taldelor.api360.net.packet.LeaveRoomReq;
import com.taldelor.api360.net.packet.LeaveRoomResp;
import com.taldelor.api360.net.packet.LoginReq;
import com.taldelor.api360.net.packet.LoginResp;
import com.taldelor.api360.net.packet.MsgReceiptNotify;
import com.taldelor.api360.net.packet.RoomChannelInfoNotify;
import com.taldelor.api360.net.packet.RoomMessagePacket;
import com.taldelor.api360.net.packet.RoomRecvVoiceNotify;
import com.taldelor.api360.net.packet.RoomSendMsgReq;
import com.taldelor.api360.net.packet.RoomSendMsgResp;
import com.taldelor.api360.net.packet.RoomSendVoiceReq;
import com.taldelor.api360.net.packet.ShortMsgNotify;
import com.taldelor.api360.net.packet.ShortMsgReq;
import com.taldelor.api360.net.packet.ShortMsgResp;
import com.taldelor.api360.net.packet.UserListReq;
import com.taldelor.api360.net.packet.UserListResp;
import com.taldelor.api360.net.packet.UserLoginReq;
import com.taldelor.api360.net.packet.UserLoginResp;
import com.taldelor.api360.net.packet.UserLogoutReq;
import com.taldelor.api360.net.packet.UserLogoutResp;
import com.taldelor.api360.net.packet.VoiceBeginNotify;
import com.taldelor.api360.net.packet.VoiceEndNotify;
import com.taldelor.api360.net.packet.VoiceLoginReq;
import com.taldelor.api360.net.packet.VoiceLoginResp;
import com.taldelor.api360.net.packet.VoiceLogoutReq;
import com.taldelor.api360.net.packet.VoiceLogoutResp;
import com.taldelor.api360.net.packet.VoiceOnlineNotify;
import com.taldelor.api360.net.packet.VoiceRoomNotify;
import com.taldelor.api360.utils.Logger;

import java.util.HashMap;

public enum PacketType {
    /**
     * Five constants use UNECRYPT: those numbered 15000, 15001, 15002, 15006 and 15501. For them
     * encode returns the bytes unpadded and decrypt leaves the packet as it is, while the 15003
     * response already uses ENCRYPT.
     */
    C2L_REQ_LOGIN_API(
	    new LoginReq(15000, CryptMode.UNECRYPT, true, LoginClient.defaultTag)), 
    /**
     * In the paired constants the response's second number repeats the request's first, as 15001
     * follows 15000 and 15336 follows 15335.
     */
    L2C_RESP_LOGIN_API(
	    new LoginResp(15001, 15000, CryptMode.UNECRYPT, false, LoginClient.defaultTag)), 
    C2U_REQ_LOGIN_API(
	    new UserLoginReq(15002, CryptMode.UNECRYPT, true, LoginClient.defaultTag)), 
    U2C_RESP_LOGIN_API(
	    new UserLoginResp(15003, 15002, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    C2U_REQ_LOGOUT_API(
	    new UserLogoutReq(15004, CryptMode.ENCRYPT, true, LoginClient.defaultTag)), 
    U2C_RESP_LOGOUT_API(
	    new UserLogoutResp(15005, 15004, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    C2U_NOTIFY_CLIENT_ONLINE_API(
	    new ClientOnlineNotify(15006, 15006, CryptMode.UNECRYPT, true, LoginClient.defaultTag)), 
    U2C_SYN_FORCE_LOGOUT_API(
	    new ForceLogoutNotify(15100, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 	
    U2C_NOTIFY_PUSH_MSG_API(
	    new EntNoticePacket(15101, CryptMode.ENCRYPT, false, LoginClient.defaultTag)),
    C2U_REQ_SHORT_MSG_API(
	    new ShortMsgReq(15200, CryptMode.ENCRYPT, true, LoginClient.defaultTag)), 
    U2C_RESP_SHORT_MSG_API(
	    new ShortMsgResp(15201, 15200, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    U2C_NOTIFY_SHORT_MSG_API(
	    new ShortMsgNotify(15202, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    C2U_NOTIFY_MSG_RECEIPT_API(
	    new MsgReceiptNotify(15212, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    C2U_REQ_ENTER_ROOM_API(
	    new EnterRoomReq(15300, CryptMode.ENCRYPT, true, LoginClient.defaultTag)), 
    U2C_RESP_ENTER_ROOM_API(
	    new EnterRoomResp(15301, 15300, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    C2U_REQ_ENTER_HOST_ROOM_API(
	    new EnterHostRoomReq(15335, CryptMode.ENCRYPT, true, LoginClient.defaultTag)), 
    U2C_RESP_ENTER_HOST_ROOM_API(
 	    new EnterHostRoomResp(15336, 15335, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    C2U_REQ_LEAVE_ROOM_API(
	    new LeaveRoomReq(15302, CryptMode.ENCRYPT, true, LoginClient.defaultTag)), 
    U2C_RESP_LEAVE_ROOM_API(
	    new LeaveRoomResp(15303, 15302, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    C2U_REQ_USER_LIST_API(
	    new UserListReq(15304, CryptMode.ENCRYPT, true, LoginClient.defaultTag)), 
    U2C_RESP_USER_LIST_API(
	    new UserListResp(15305, 15304, CryptMode.ENCRYPT, true, LoginClient.defaultTag)), 
    C2U_REQ_ROOM_SENDMSG_API(
	    new RoomSendMsgReq(15306, CryptMode.ENCRYPT, true, LoginClient.defaultTag)), 
    U2C_RESP_ROOM_SENDMSG_API(
	    new RoomSendMsgResp(15307, 15306, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    U2C_NOTIFY_ROOM_RECVTMSG_API(
	    new RoomMessagePacket(15308, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    U2C_NOTIFY_ROOM_VOICEBEGIN_API(
	    new VoiceBeginNotify(15311, 15310, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    C2U_REQ_ROOM_SENDVOICE_API(
	    new RoomSendVoiceReq(15312, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    U2C_NOTIFY_ROOM_RECVVOICE_API(
	    new RoomRecvVoiceNotify(15313, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    U2C_NOTIFY_ROOM_VOICEEND_API(
	    new VoiceEndNotify(15316, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    C2U_REQ_GET_ROOM_ONLINE_NUM(
	    new GetOnlineNumReq(15321, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    U2C_RESP_GET_ROOM_ONLINE_NUM(
	    new GetOnlineNumResp(15322, 15321, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    U2C_NOTIFY_CUSTOM_MSG_API(
	    new CustomMsgNotify(15323, CryptMode.ENCRYPT, false, LoginClient.defaultTag)),  
    U2C_NOTIFY_ROOM_CHANNEL_INFO(
	    new RoomChannelInfoNotify(15346, CryptMode.ENCRYPT, false, LoginClient.defaultTag)),
    U2C_NOTIFY_VOICE_ROOM(
	    new VoiceRoomNotify(15500, CryptMode.ENCRYPT, false, LoginClient.defaultTag)),
    C2V_REQ_LOGIN(
	    new VoiceLoginReq(15501, CryptMode.UNECRYPT, true, LoginClient.defaultTag)), 
    V2C_RESP_LOGIN(
	    new VoiceLoginResp(15502, 15501, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    C2V_REQ_LOGOUT(
	    new VoiceLogoutReq(15503, CryptMode.ENCRYPT, true, LoginClient.defaultTag)), 
    V2C_RESP_LOGOUT(
	    new VoiceLogoutResp(15504, 15503, CryptMode.ENCRYPT, false, LoginClient.defaultTag)), 
    C2V_NOTIFY_CLIENT_ONLINE(
	    new VoiceOnlineNotify(15505, CryptMode.ENCRYPT, false, LoginClient.defaultTag)); 
    
    /**
     * Never handed out itself; copy() clones it, and the clones share its buffer arrays until
     * Packet.reset gives them new ones.
     */
    private Packet template;

    /**
     * Registration goes through another class's map because an enum constructor may not read the
     * enum's own non-constant static fields. Constants are built in declaration order during class
     * initialisation, and calling findById triggers that initialisation, so every constant is
     * registered before the first lookup.
     */
    PacketType(Packet tmpl) {
	this.template = tmpl;
	HashMap<Integer, PacketType> maps;
	// new String uses the platform default charset; findById's servName must equal that string
	// exactly, and a null payload would make class initialisation fail.
	if ((maps = getPacketMap(new String(tmpl.getPayload()))) == null) {
	    maps = new HashMap<Integer, PacketType>();
	    PacketRegistry.packetMaps.put(new String(tmpl.getPayload()), maps);
	}
	// Read back so that a new map and an existing one are both handled by the same put.
	maps = getPacketMap(new String(tmpl.getPayload()));
	// A later constant with the same id under the same name would replace the earlier one in this
	// HashMap.
	maps.put(tmpl.getCmdId(), this);
    }

    public final Packet copy() {
	return template.duplicate();
    }

    /**
     * If a prototype was registered with id 15300 under name, findById(15300, name) yields a copy
     * of it. An unknown name gives a null map and an unknown id a null entry; either throws
     * NullPointerException, which is caught, logged and turned into null, so callers must check.
     */
    public static Packet findById(int packetId, String servName) {
	Logger.log("", "find package id --- > " + packetId);
	try {
	    HashMap<Integer, PacketType> maps = getPacketMap(servName);
	    return maps.get(packetId).copy();
	} catch (Exception e) {
	    Logger.log("", "unkown pack");
	    return null;
	}
    }

    /**
     * Returns null when no constant registered that name.
     */
    private static HashMap getPacketMap(String servName) {
	return (HashMap) PacketRegistry.packetMaps.get(servName);
    }
}
