// Stand-in for Unity's player activity (Unity is an engine and is not rebuilt here): an Activity and
// nothing more, so that MainActivity can be launched and tested without the engine.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, whereas Unity's activity starts the player.
 */
public class UnityPlayerActivity extends Activity {
}
