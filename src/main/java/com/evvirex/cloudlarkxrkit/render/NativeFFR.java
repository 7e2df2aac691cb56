/*
 * The Java side of the native library's foveated-rendering pass: it takes the decoder's OES
 * texture, render decodes the latest frame into its own texture, which texture gives.
 */
package com.evvirex.cloudlarkxrkit.render;

public class NativeFFR {
    public native void init(NativeTexture input);

    public native void initDataNative();

    public native void render();

    public native int texture();

    public native void release();
}
