/*
 * STAND-IN for Tencent's MBox social-game client library (com.tencent.mbox), which no registry
 * serves: a small local replacement written from the game's calls, not the real library.
 */
package com.tencent.mbox.cp;

/** The logged-in user (sex 0 unknown, 1 female, 2 male). */
public class UserInfo {
   public String nickName;
   public int sex, age, score, win, lost;
}
