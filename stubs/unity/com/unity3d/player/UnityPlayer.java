// Stand-in for Unity's player (Unity is an engine and is not rebuilt here): UnitySendMessage only makes
// each message visible, logging it under the tag "Unity" as gameObject.method(message).
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only logs the message, whereas Unity delivers it to the named game object's method.
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
