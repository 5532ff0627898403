/*
 * STAND-IN for Tencent's MBox social-game client library (com.tencent.mbox), which no registry
 * serves: a small local replacement written from the game's calls, not the real library.
 */
package com.tencent.mbox.cp;

/** The opponent of the running challenge. */
public class OppUserInfo {
   public String uid, nickName;
   public int sex, age, score, level;
}
