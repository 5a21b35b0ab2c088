package com.taldelor.api360.net.types;

/**
 * The kind of a pushed notice (EntNoticePacket). The ordinal is the value on the wire.
 */
public enum NoticeKind {
    SYS_NOTICE, ENT_NOTICE
}
