package com.tencent.mbox.cp;

public class ResponseInfo {
   public int getCode() {
      return 0;
   }

   public String getMessage() {
      return "";
   }
}
