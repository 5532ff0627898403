package com.tencent.mbox.cp;

public class PlayerInfo {
   public String uid, nickName, dataValue;
   public int sex, score;
}
