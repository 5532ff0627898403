/*
 * STAND-IN for Tencent's MBox social-game client library (com.tencent.mbox), which no registry
 * serves: a small local replacement written from the game's calls, not the real library.
 */
package com.tencent.mbox.cp;

/** A player of a list; dataValue is the game data the player uploaded last. */
public class PlayerInfo {
   public String uid, nickName, dataValue;
   public int sex, score;
}
