package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;
import com.taldelor.api360.net.types.NoticeKind;

/**
 * A notice the server pushes: its kind, the names it is about (accounts) and its ids (the second
 * is the room, or 0). Body: the kind byte, a 16-bit count of names, the names, a 16-bit count of
 * ids, the ids. The client only reads it.
 */
public final class EntNoticePacket extends WirePacket {
    private NoticeKind noticeKind;
    private String[] names;
    private long[] ids;

    public EntNoticePacket(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }

    public NoticeKind getNoticeKind() {
	return noticeKind;
    }

    public String[] getNames() {
	return names;
    }

    public long[] getIds() {
	return ids;
    }

    @Override
    void read() {
	noticeKind = NoticeKind.values()[readUnsignedByte()];
	names = new String[readUnsignedShort()];
	for (int i = 0; i < names.length; i++)
	    names[i] = readShortString();
	ids = new long[readUnsignedShort()];
	for (int i = 0; i < ids.length; i++)
	    ids[i] = readLong();
    }
}
