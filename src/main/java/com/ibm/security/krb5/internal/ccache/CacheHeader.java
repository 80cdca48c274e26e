package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a version 0x0504 cache file: its length left unread, the
 * last tag, and the KDC's time offset (tag 1) if there was one.
 */
public class CacheHeader
{

    public final int length;
    public final int tag;
    public final Integer timeOffset;
    public final Integer usecOffset;

    public CacheHeader(int length, int tag, Integer timeOffset, Integer usecOffset)
    {
        this.length = length;
        this.tag = tag;
        this.timeOffset = timeOffset;
        this.usecOffset = usecOffset;
    }
}
