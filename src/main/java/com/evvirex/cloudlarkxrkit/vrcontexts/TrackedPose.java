/*
 * A head pose filled by the native core: position px, py, pz and orientation quaternion
 * rx, ry, rz, rw.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

public class TrackedPose {
    public float px;
    public float py;
    public float pz;
    public float rx;
    public float ry;
    public float rz;
    public float rw;
}
