/*
 * A rendered frame handed to the native core: its frameIndex (the decoder timestamp in ns) and
 * the GL textures and framebuffers that hold it. In multiview only the left pair is set.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

public class StreamRenderTexture {
    public long frameIndex;
    public boolean isMulitView;
    public int leftTexture;
    public int rightTexture;
    public int leftFrameBuffer;
    public int rightFrameBuffer;
}
