/*
 * Verbose frame logging behind one static switch; labels are passed as callbacks so describe() and
 * its string building run only when enabled is true.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.util.Log;

public class FrameTracking {
  private static final String TAG = "FrameTracking";

  public static boolean enabled = false;

  public interface FrameLabel {
    String describe();
  }

  public static void logFrame(long frameId, FrameLabel label) {
    if (enabled) {
      Log.v(TAG, "[Frame " + frameId + "] " + label.describe());
    }
  }

  public static void logWithTag(String tag, FrameLabel label) {
    if (enabled) {
      Log.v(tag, label.describe());
    }
  }
}
