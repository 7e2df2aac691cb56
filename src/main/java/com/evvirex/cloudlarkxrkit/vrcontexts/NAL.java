/*
 * One NAL unit on its way from the native streaming core to the decoder: buf is reused, length
 * says how many of its bytes hold the unit, and timestamp is the presentation time in
 * microseconds, as MediaCodec takes it.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

public class NAL {
    public byte[] buf;
    public int length;
    public long timestamp;
}
