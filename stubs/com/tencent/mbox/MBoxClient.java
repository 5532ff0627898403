/*
 * STAND-IN for Tencent's MBox social-game client library (com.tencent.mbox), which no registry
 * serves: a small local replacement written from the game's calls, not the real library. It has
 * no server: its users, scores and uploaded game data live in its own record store "mbox" on the
 * phone, seeded with two opponents, and every request is answered at once through
 * InfoListener.notify. Its login screen is a plain Form asking for a nickname.
 */
package com.tencent.mbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.OppUserInfo;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.ResponseInfo;
import com.tencent.mbox.cp.UserInfo;

/**
 * Answers: requestData 1001/1002 -> notify 7 (user info), 2002/2003/2005 -> notify 2 (ranking text
 * "score|name|#|" best first: the ten nearest one's own score, oneself and the challenged, those
 * who uploaded in the last 7 days; without a login as for score 0 and no friends);
 * requestPlayerInfo -> 9; joinChallenge -> 10 (and 8, the opponent); uploadUserData -> 3. Player
 * lists, joining and uploading need a login (code -1 otherwise).
 */
public class MBoxClient implements CommandListener {
   private final Display display;
   private final Canvas canvas;
   private final InfoListener listener;
   private final Vector users = new Vector();
   // the logged-in user, and the opponent of the challenge joined and not yet uploaded
   private User me, opponent;
   private boolean inForum;
   private TextField nameField;
   private PlayerInfo[] players;

   public MBoxClient(MIDlet midlet, Display display, Canvas canvas, InfoListener listener, int width, int height,
         int leftKey, int rightKey, int a, int b, String c) {
      this.display = display;
      this.canvas = canvas;
      this.listener = listener;
      try {
         RecordStore store = RecordStore.openRecordStore("mbox", true);
         if (store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int n = in.readInt(); n > 0; n--) {
               User user = new User(in.readUTF(), in.readUTF(), in.readInt(), in.readInt(), in.readInt(), in.readUTF());
               user.win = in.readInt();
               user.lost = in.readInt();
               user.friends = in.readUTF();
               user.enemies = in.readUTF();
               users.addElement(user);
            }
            // the upload times follow the users (older stores end before them)
            for (int i = 0; i < users.size(); i++) {
               ((User) users.elementAt(i)).uploaded = in.readLong();
            }
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
      if (users.size() == 0) {
         users.addElement(new User("10001", "\u5251\u5ba2", 2, 22, 1500,
               "3|0|0|0|0|7|7|7|7|7|168|24|16|84|0|0|0|0|0|0|0|0|0|"));
         users.addElement(new User("10002", "\u5c0f\u9f99\u5973", 1, 19, 2600,
               "6|1|1|1|1|10|10|10|10|10|240|36|25|120|0|0|0|0|0|0|0|0|0|"));
         save();
      }
   }

   public boolean isLogin() {
      return me != null;
   }

   /** True while the login screen shows. */
   public boolean isInForum() {
      return inForum;
   }

   /** Shows the login screen: a nickname, then back to the game canvas. */
   public void startMBox(int a, int b) {
      Form form = new Form("MBox");
      nameField = new TextField("\u6635\u79f0", me == null ? "" : me.nickName, 12, TextField.ANY);
      form.append(nameField);
      form.addCommand(new Command("\u767b\u5f55", Command.OK, 1));
      form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
      form.setCommandListener(this);
      inForum = true;
      display.setCurrent(form);
   }

   public void commandAction(Command command, Displayable displayable) {
      if (command.getCommandType() == Command.OK) {
         String name = nameField.getString().trim();
         if (name.length() == 0) {
            return;
         }
         me = find(name, false);
         if (me == null) {
            me = new User(String.valueOf(10001 + users.size()), name, 0, 0, 0, "");
            users.addElement(me);
            save();
         }
      }
      inForum = false;
      display.setCurrent(canvas);
   }

   public void requestData(int id) {
      if (id == 1001 || id == 1002) {
         listener.notify(7, new ResponseInfo(me == null ? -1 : 0, ""));
      } else if (id == 2002 || id == 2003 || id == 2005) {
         Vector list = list(id == 2002 ? 0 : id == 2003 ? 5 : 6);
         int own = me == null ? 0 : me.score;
         // nearby: the ten best-first places whose scores lie closest to one's own
         int from = 0;
         while (id == 2002 && from + 10 < list.size()
               && Math.abs(((User) list.elementAt(from + 10)).score - own) < Math.abs(((User) list.elementAt(from)).score - own)) {
            from++;
         }
         StringBuffer text = new StringBuffer();
         for (int i = from; i < list.size() && i < from + 10; i++) {
            User user = (User) list.elementAt(i);
            text.append(user.score).append('|').append(user.nickName).append("|#|");
         }
         listener.notify(2, new ResponseInfo(0, text.toString()));
      }
   }

   /** type 1 friends (challenged), 2 enemies (lost to), 3 nearby score, 4 best; page from 1. */
   public void requestPlayerInfo(int type, int count, int page) {
      if (me == null) {
         listener.notify(9, new ResponseInfo(-1, ""));
         return;
      }
      Vector list = list(type);
      int from = (page - 1) * count;
      players = new PlayerInfo[Math.max(0, Math.min(count, list.size() - from))];
      for (int i = 0; i < players.length; i++) {
         User user = (User) list.elementAt(from + i);
         players[i] = new PlayerInfo();
         players[i].uid = user.uid;
         players[i].nickName = user.nickName;
         players[i].sex = user.sex;
         players[i].score = user.score;
         players[i].dataValue = user.data;
      }
      listener.notify(9, new ResponseInfo(0, ""));
   }

   /** -1 a challenge is still running (not uploaded yet), -4 no such player with data or oneself. */
   public void joinChallenge(String uid, String s, int score) {
      User opp = find(uid, true);
      int code = opponent != null ? -1 : opp == null || opp == me || opp.data.length() == 0 ? -4 : 0;
      if (code == 0) {
         opponent = opp;
         if (me.friends.indexOf("|" + uid + "|") < 0) {
            me.friends += "|" + uid + "|";
            save();
         }
      }
      listener.notify(10, new ResponseInfo(code, ""));
      if (code == 0) {
         listener.notify(8, new ResponseInfo(0, ""));
      }
   }

   /**
    * type 0 score only, 1 challenge won, 2 challenge lost; any upload ends the running challenge,
    * and one that is not a win counts as lost to its opponent.
    */
   public void uploadUserData(int score, String uid, int oppScore, int type, String a, String data, String b) {
      if (me == null) {
         listener.notify(3, new ResponseInfo(-1, ""));
         return;
      }
      me.score = Math.max(me.score, score);
      me.data = data == null ? "" : data; // no statistics computed yet: nothing to fight against
      me.uploaded = System.currentTimeMillis();
      User opp = type == 0 ? opponent : find(uid, true);
      if (opp != null && type == 1) {
         me.win++;
         opp.lost++;
      } else if (opp != null) {
         me.lost++;
         opp.win++;
         me.enemies += "|" + opp.uid + "|";
      }
      opponent = null;
      save();
      listener.notify(3, new ResponseInfo(0, "\u79ef\u5206\u4e0a\u4f20\u6210\u529f\uff01\u672c\u6b21\u5f97\u5206" + score
            + "\uff0c\u6700\u9ad8\u5206" + me.score + "\u3002"));
   }

   public UserInfo getUserInfo() {
      UserInfo info = new UserInfo();
      info.nickName = me.nickName;
      info.sex = me.sex;
      info.age = me.age;
      info.score = me.score;
      info.win = me.win;
      info.lost = me.lost;
      return info;
   }

   public OppUserInfo getOppUserInfo() {
      OppUserInfo info = new OppUserInfo();
      info.uid = opponent.uid;
      info.nickName = opponent.nickName;
      info.sex = opponent.sex;
      info.age = opponent.age;
      info.score = opponent.score;
      info.level = Integer.parseInt(opponent.data.substring(0, opponent.data.indexOf('|')));
      return info;
   }

   public PlayerInfo[] getPlayersInfo() {
      return players;
   }

   private User find(String key, boolean byUid) {
      for (int i = 0; i < users.size(); i++) {
         User user = (User) users.elementAt(i);
         if (key.equals(byUid ? user.uid : user.nickName)) {
            return user;
         }
      }
      return null;
   }

   /**
    * Users with uploaded data, best first: type 0 all, 5 oneself and the challenged, 6 those who
    * uploaded in the last 7 days; the player lists 1..4 leave out oneself.
    */
   private Vector list(int type) {
      Vector list = new Vector();
      long weekAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;
      for (int i = 0; i < users.size(); i++) {
         User user = (User) users.elementAt(i);
         boolean friend = me != null && me.friends.indexOf("|" + user.uid + "|") >= 0;
         if (user.data.length() == 0 || type == 6 && user.uploaded < weekAgo
               || type == 5 && user != me && !friend
               || type > 0 && type < 5 && (user == me || type == 1 && !friend
               || type == 2 && me.enemies.indexOf("|" + user.uid + "|") < 0)) {
            continue;
         }
         int at = 0;
         while (at < list.size() && key(type, (User) list.elementAt(at)) >= key(type, user)) {
            at++;
         }
         list.insertElementAt(user, at);
      }
      return list;
   }

   private int key(int type, User user) {
      return type == 3 ? -Math.abs(user.score - me.score) : user.score;
   }

   private void save() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(users.size());
         for (int i = 0; i < users.size(); i++) {
            User user = (User) users.elementAt(i);
            out.writeUTF(user.uid);
            out.writeUTF(user.nickName);
            out.writeInt(user.sex);
            out.writeInt(user.age);
            out.writeInt(user.score);
            out.writeUTF(user.data);
            out.writeInt(user.win);
            out.writeInt(user.lost);
            out.writeUTF(user.friends);
            out.writeUTF(user.enemies);
         }
         for (int i = 0; i < users.size(); i++) {
            out.writeLong(((User) users.elementAt(i)).uploaded);
         }
         byte[] record = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("mbox", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(1, record, 0, record.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /** A stored user; data is the game data uploaded last ("" = none yet), uploaded its time. */
   private static final class User {
      String uid, nickName, data, friends = "", enemies = "";
      int sex, age, score, win, lost;
      long uploaded;

      User(String uid, String nickName, int sex, int age, int score, String data) {
         this.uid = uid;
         this.nickName = nickName;
         this.sex = sex;
         this.age = age;
         this.score = score;
         this.data = data;
         this.uploaded = System.currentTimeMillis(); // the seeds' data is as new as the store
      }
   }
}
