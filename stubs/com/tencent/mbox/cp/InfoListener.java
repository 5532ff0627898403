/*
 * STAND-IN for Tencent's MBox social-game client library (com.tencent.mbox), which no registry
 * serves: a small local replacement written from the game's calls, not the real library.
 */
package com.tencent.mbox.cp;

/** Receives every answer of MBoxClient: the type of the request and its response. */
public interface InfoListener {
   void notify(int type, ResponseInfo info);
}
