package com.tencent.mbox.cp;

public class OppUserInfo {
   public String uid, nickName;
   public int sex, age, score, level;
}
