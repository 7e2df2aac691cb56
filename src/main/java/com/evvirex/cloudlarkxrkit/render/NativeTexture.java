/*
 * The Java side of the native library's texture: init makes it (an external OES texture when
 * asked), texture gives its GL name, release deletes it.
 */
package com.evvirex.cloudlarkxrkit.render;

public class NativeTexture {
    public native void init(boolean isOES);

    public native int texture();

    public native void release();
}
