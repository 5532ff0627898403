package com.tencent.mbox.cp;

public class UserInfo {
   public String nickName;
   public int sex, age, score, win, lost;
}
