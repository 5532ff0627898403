/*
 * STAND-IN for Tencent's MBox social-game client library (com.tencent.mbox), which no registry
 * serves: a small local replacement written from the game's calls, not the real library.
 */
package com.tencent.mbox.cp;

/** An answer: code 0 is success, negative codes are failures; the message carries the text. */
public class ResponseInfo {
   private final int code;
   private final String message;

   public ResponseInfo(int code, String message) {
      this.code = code;
      this.message = message;
   }

   public int getCode() {
      return code;
   }

   public String getMessage() {
      return message;
   }
}
