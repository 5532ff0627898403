package com.tencent.mbox.cp;

public interface InfoListener {
   void notify(int type, ResponseInfo info);
}
