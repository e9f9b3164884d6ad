package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player class, which the Unity engine supplies to a game: the activity that the game runs in,
 * and the messages that the plug-in sends to the game's objects, written to the Android log under the tag "Unity" as
 * "object: method message".
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + ": " + method + " " + message);
    }
}
