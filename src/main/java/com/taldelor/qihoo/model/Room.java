package com.taldelor.qihoo.model;

/**
 * A room as the game API describes it, seen by the user userId of the app appKey.
 */
public class Room {

	private String appKey;
	private String userId;
	private Long roomId;
	private String roomName;
	private RoomType type;
	private String creatorId;

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Long getRoomId() {
		return roomId;
	}

	public void setRoomId(Long roomId) {
		this.roomId = roomId;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public RoomType getType() {
		return type;
	}

	public void setType(RoomType type) {
		this.type = type;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	/**
	 * The chat window's mode that shows this room (ChatRoomLayout.chatMode): 0 for the world room,
	 * 2 for any other room; 1 is the private chat.
	 */
	public Integer getMode() {
		return Integer.valueOf(type == RoomType.WORLD ? 0 : 2);
	}
}
