package com.taldelor.api360.net.protocol;

/**
 * The kind of a chat message body. The ordinal is the value on the wire and in the offline list.
 * The EMT_MIX_ kinds carry the body of the plain kind followed by the message's extra data, each
 * with a little-endian 16-bit length.
 */
public enum MessageType {
    EMT_TEXT,
    EMT_RESURL,
    EMT_PIC,
    EMT_PICEX,
    EMT_VOICEFILE,
    EMT_NOTIFY,
    EMT_VOICEFILE_EX,
    EMT_MULTI_MEDIA,
    EMT_RICH_TEXT,
    EMT_MIX_TEXT,
    EMT_MIX_PICEX,
    EMT_MIX_VOICEFILE_EX,
    EMT_MIX_RICH_TEXT,
    UNKOWN
}
