package com.tencent.mbox;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.OppUserInfo;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.UserInfo;

/** Stand-in for the social-game client library (not served by any registry). */
public class MBoxClient {
   public MBoxClient(MIDlet midlet, Display display, Canvas canvas, InfoListener listener, int width, int height,
         int leftKey, int rightKey, int a, int b, String c) {
   }

   public boolean isLogin() {
      return false;
   }

   public boolean isInForum() {
      return false;
   }

   public void startMBox(int a, int b) {
   }

   public void requestData(int id) {
   }

   public void requestPlayerInfo(int type, int count, int page) {
   }

   public void joinChallenge(String uid, String s, int score) {
   }

   public void uploadUserData(int score, String uid, int oppScore, int type, String a, String data, String b) {
   }

   public UserInfo getUserInfo() {
      return null;
   }

   public OppUserInfo getOppUserInfo() {
      return null;
   }

   public PlayerInfo[] getPlayersInfo() {
      return null;
   }
}
