/*
 * Runs the in-game menus for a 240×320 screen: the system menu (save, volume, help, quit, billing
 * and an online challenge area), the character pages (status, equipment, skills, tasks and a
 * shop), the world map picker, story text playback, NPC shops, and online ranking and score
 * upload. Most screens are a pair of methods, one that takes key codes through
 * GameCanvas.consumeKey and moves state, and one that paints that state. Every screen shares the
 * singleton's cursor fields: page, subState, cursor, subCursor, column, choice, option, number and
 * selectedCell. Entry points such as prepareTab, openShop, openTasks and initLevelSelect fill
 * these fields before their screen runs. Server replies arrive through notify, the InfoListener
 * callback, which stores them in players, rankRows, infoLines, chars and joined for later frames
 * to read.
 */
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.OppUserInfo;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.ResponseInfo;
import com.tencent.mbox.cp.UserInfo;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements InfoListener so MBoxClient can report request results through notify. initClient
 * passes this singleton in as the listener, so every server reply ends up in this one object's
 * fields.
 */
public final class GameScene implements InfoListener
{
    /**
     * The singleton. The first getInstance call creates it and loads its resources. The
     * constructor is private, so no other code can build a second copy with its own cursors.
     */
    private static GameScene instance;
    /**
     * The current screen. In the system menu (update, render), 0 is the menu list and 1..6 are the
     * scenes from menuOrder. In the character pages (updateState, drawPage), 0 is the tab strip
     * and 2..5 put the focus inside tab tabIndex + 1. Both groups of methods read this one field.
     */
    public int page;
    /**
     * The step inside the focused page. On the equipment tab it runs 0..15: 0 slots, 1 bag grid, 2
     * action list, 3 to 9 the actions, 13 to 15 billing. The skills tab uses 0..3 and the shops
     * use 0..2.
     */
    private int subState;
    /**
     * Table read from /s/h.hy by load. It is static, so a successful read is kept for the whole
     * process, and later load calls skip it.
     */
    private static short[][] hintTable;
    /**
     * The selected tab on the character page, 0..4. The page and prepareTab numbers for a tab are
     * tabIndex + 1, so tab 0 is page 1, the status view, which has no focused state.
     */
    public int tabIndex;
    /**
     * The main cursor, with a different meaning per screen: system menu row, equipment slot 0..4
     * (whose bag page is cursor + 1), skill or task row, shop grid row, or index into selectedCell
     * on the map picker.
     */
    private int cursor;
    /**
     * The secondary cursor. It holds the confirm-dialog button 0/1, the help scroll top, the bag
     * grid row, the skill button (0 shortcut, 1 upgrade), or the shop grid column 0..5.
     */
    private int subCursor;
    /**
     * The bag grid column 0..2, the shortcut slot 0..3 on the skills tab, or the purchase quantity
     * 1..100 in the shop dialogs.
     */
    private int column;
    /**
     * On the equipment tab: the row of SUB_STATE_LISTS for the focused item (1 for bag equipment;
     * 2 and 3 for bag page 5 items, chosen by their flag). On the skills tab: the yes/no row of
     * the upgrade dialog. In a shop quantity dialog: the total price.
     */
    private int choice;
    /**
     * The row in the action list of subState 2. In the skill and shop dialogs it instead records
     * the outcome of the last confirm: 1 after a shortage message, 2 after success. It is read
     * when that message is closed.
     */
    private int option;
    /**
     * One of three values: the gem picker row (four gems per row), the shortcut slot 0..3 in
     * subState 8, or the sell count 1..stack size in subState 9.
     */
    private int pickIndex;
    /**
     * The gem picker column 0..3. It is used only together with pickIndex in subState 5.
     */
    private int pickColumn;
    /**
     * Type, id, enhancement level and socket count of the item being described. The draw methods
     * fill these from the focused item while painting; key handling does not set them.
     */
    private int itemType;
    private int itemId;
    private int itemLevel;
    private int itemStat;
    /**
     * Scratch value the painters reuse: a stat id on the item detail area, the focused gem id in
     * the picker, or the angle result in drawMap.
     */
    private int statId;
    /**
     * Shared scratch array whose meaning follows the screen. On the equipment tab it is the
     * focused item's own short[] from Player.bag or Player.equipped, so writes to it change that
     * item in place. On the skills, task and map screens it lists the skill, task or map node
     * indices that cursor walks.
     */
    private short[] selectedCell;
    /**
     * Scene number for each system menu row, used by setScene and as the texts[7] caption index.
     * Row 0 opens scene 5 and row 5 opens scene 4.
     */
    private static final byte[] menuOrder = {5, 1, 2, 3, 6, 4};
    /**
     * Text id tables passed to Draw.text; texts[g][k] is one caption. Groups in use: 0 tab
     * captions, 1 status labels, 2 stat names, 3 skill and shop labels, 4 equipment slot names, 5
     * action names indexed by subState - 3, 6 enhance and punch labels, 7 system menu, 8 save
     * slots and prompts, 9 challenge menu.
     */
    private static short[][][] texts = {{{0, 1}, {2, 3}, {4, 5}, {8, 9}, {12, 13}, {12, 13}, {12, 13}},
            {{14}, {15, 16}, {17, 18}, {19, 20}, {24, 14}, {21, 22, 7, 23}, {24, 14}, {25, 26, 27, 28, 29, 30, 31, 32},
            {33, 34}, {35, 36}, {35, 36, 37, 38}, {39, 36, 40, 41}, {42, 38, 24, 14}},
            {{43, 17}, {44, 45}, {46, 47}, {175, 176}, {177, 160}, {15, 16}, {173, 174}, {4, 174}, {59, 60}, {50, 51},
            {54, 57}, {59, 60}, {63, 62}, {61, 62}, {52, 62}, {53, 62}, {15, 16}, {15, 16}},
            {{64, 65}, {66, 14}, {67, 68}, {41, 55}, {69, 70}, {64, 65, 71, 58, 30}, {42, 38, 24, 14}, {72, 73},
            {74, 75}, {24, 14}, {66, 14, 37, 38}, {78, 43}, {79}, {80, 81}, {635, 639}},
            {{82, 83}, {84, 85}, {86, 87}, {88, 89}, {90, 136}},
            {{39, 36}, {92, 93}, {94, 95}, {2, 3}, {96, 38}, {71, 58, 30}, {67, 68}},
            {{39, 36, 40, 41}, {39, 36, 37, 38}, {80, 81, 41, 55}, {92, 93, 37, 38}},
            {{97, 98, 10, 11}, {99, 100}, {64, 65}, {101, 102}, {103, 67}, {171, 172, 12, 13}, {106, 107, 108, 109},
            {101, 102}, {110, 111, 99, 100, 112}, {110}, {111}, {113, 55, 64, 65}, {110, 111, 103, 67, 25, 26, 112}},
            {{114, 115, 25, 26}, {116, 117, 99, 100}, {118, 25, 26}, {116, 117, 99, 100, 112}, {119, 120}},
            {new short[0], {121, 122, 123, 124}, {125, 126, 127}, {128, 129, 130, 131}, {134, 134, 137, 109}}};
    /**
     * Icon set that drawCellIcon draws item and skill icons from. load creates it, so icon drawing
     * depends on load having run.
     */
    public static ImageSet icons;
    public static SpriteSheet sprite;
    /**
     * Hero portrait drawn by drawStatus, reloaded on every load call.
     */
    private static Image heroPic;
    /**
     * UI frame sheet for buttons, highlights, arrows, pips and panel corners. Nearly every painter
     * here draws from it.
     */
    public static SpriteSheet uiSprites;
    /**
     * Room rectangles from /u/wmi.hy. Each row is x, y, width, height and a flag; drawMap draws
     * them at half scale. A flag of -1 gets a different fill colour.
     */
    private short[][] mapRooms;
    /**
     * Link rectangles, read right after mapRooms from the same stream. drawMap fills them at half
     * scale before it fills the rooms.
     */
    private short[][] mapLinks;
    /**
     * Repaint flag. drawPage and drawMap paint only while it is set, then clear it. updateState
     * and selectMapNode set it whenever GameCanvas reports a key.
     */
    public static boolean dirty = true;
    /**
     * Length of the list on screen: bag cells up to the last non-empty one, skills, tasks, shop
     * items or map nodes. drawAnimation reuses it as the index of the line within the current
     * story page.
     */
    private int number = 0;
    /**
     * First visible row of a scrolling list, recomputed from the cursor each time the list is
     * painted. drawAnimation reuses it as the first line of the story page.
     */
    private int scrollTop = 0;
    /**
     * Image and sprite sheet both loaded from /u/re. drawMenuList animates spriteShow only while
     * both are non-null.
     */
    private Image imgResult;
    private SpriteSheet spriteShow;
    // A bag piece of equipment offers enhance, punch and inlay (3..5) besides equip and sell.
    private static final byte[][] SUB_STATE_LISTS = {{6, 9}, {3, 4, 5, 6, 9}, {7, 8, 9}, {9}};
    /**
     * bag[5] indices of the gems offered in the picker. subState 2 builds the list with a two-pass
     * scan, and it is cleared after an inlay.
     */
    private short[] gemIndices;
    private short gemCount;
    /**
     * Help text lines. drawHelp shows five at a time, so update clamps the scroll top to length -
     * 5, which is 21 for these 26 lines.
     */
    public final String[] helpLines = {"<\u64cd\u4f5c", "\u8bf4\u660e>", "", "\u65b9\u5411\u952e\uff1a",
            "\u4e0a\u4e0b\u5de6\u53f3", "\u6570\u5b57\u952e", "2,4,6,8", "\u63a7\u5236\u65b9\u5411", "",
            "\u4e2d\u5fc3\u952e\uff1a", "\u6570\u5b57\u952e5\uff1a", "\u653b\u51fb/\u5bf9\u8bdd", "\u5f00\u5b9d\u7bb1",
            "", "\u5feb\u6377\u680f\uff1a", "\u6570\u5b57\u952e", "1,3,7,9", "\u4f7f\u7528", "\u5feb\u6377\u680f", "",
            "\u6570\u5b570", "\u4efb\u52a1", "\u5de6\u8f6f\u952e", "\u786e\u5b9a/\u83dc\u5355", "\u53f3\u8f6f\u952e",
            "\u8fd4\u56de/\u7cfb\u7edf"};
    /**
     * Asks drawEquipment to repaint the title, slots and bag grid once beneath a pop-up.
     * drawEquipment clears it as soon as it has done so.
     */
    private boolean refreshItems = false;
    /**
     * hudSheet frame drawn over each of the four shortcut slots in drawShortcutPanel, one entry
     * per slot.
     */
    private int[] keyIcons = {12, 14, 18, 20};
    /**
     * Stat ids for the eight cells of the status page, in display order. Each value feeds both
     * Player.hero.getStat and texts[2].
     */
    private static final byte[] statOrder;
    public boolean enabled = false;
    /**
     * One-shot flag. The next drawSoftKeys or drawTabs call skips the left soft key icon and
     * clears the flag. It must therefore be set earlier in the same paint, as drawStatus and
     * drawHelp do.
     */
    private boolean hideLeftKey = false;
    /**
     * Colour lists per drawPanel style, as 0xRRGGBB ints. For most ringed styles the first entry
     * is not a colour but the style of the inner fill, which drawPanel draws by calling itself.
     */
    private static final int[][] panelColors;
    /**
     * Set by loadAnimation and cleared by stopAnimation, marking that a story is being shown.
     */
    public static boolean storyActive;
    /**
     * Story text as rows of glyph ids, one row per line. It is null for an image-only story and
     * after stopAnimation.
     */
    private short[][] storyLines;
    /**
     * Ticks added to storyTime per frame, or four times this many while key 16 is held.
     */
    private byte storySpeed = 1;
    /**
     * Total ticks the story lasts: four per glyph of text, or a fixed 60 when there is no text.
     */
    private short storyLength = 0;
    private short storyTime = 0;
    /**
     * Index of the line being typed. storyChar is the last glyph shown on it.
     */
    private byte storyLine;
    private byte storyChar;
    private Image storyImage;
    /**
     * How an NPC shop charges. 0 takes money at 20 times the price field. 1 takes the plain price
     * field as a number of type 5, id 4 items.
     */
    private int shopType;
    /**
     * Row of World.shopItems that the NPC shop lists.
     */
    private int shopIndex;
    private short[][] slots = new short[5][4];
    /**
     * 0 shows the score page with the upload key. 1 shows the server's reply held in chars.
     */
    private byte uploadState;
    /**
     * Glyphs per text line in a 230 pixel wide area, for example 19 when Fonts.charWidth is 12.
     * Used to wrap tips and upload replies.
     */
    private static final byte charsPerLine;
    /**
     * Reply text drawn in upload state 1. notify type 3 sets it from the server message or a
     * failure text.
     */
    private char[] chars;
    /**
     * Ranking rows of rank, score and name. While a request is pending or after it fails, a single
     * row holds a status text.
     */
    private String[][] rankRows;
    /**
     * Lines shown on challenge page 1. Placeholders until notify types 7 or 8 replace them.
     */
    private String[] infoLines;
    /**
     * Online client created by initClient. The challenge and ranking methods call it without a
     * null check, so initClient must run before them.
     */
    public MBoxClient mboxClient;
    private int challengePage;
    private int challengeStep;
    private byte challengeCursor;
    /**
     * The first 23 numbers of the chosen opponent's data. [0] is drawn on the second details row.
     * [1..4] are item ids for types 1..4. Entries from 6 on are handed out through
     * getOpponentData.
     */
    private int[] opponentData;
    /**
     * Challenge menu rows. Each value is both the page passed to setChallengeState and the
     * texts[9] caption index.
     */
    private byte[] menuList;
    /**
     * Map id, x, y and direction recorded just before a challenge starts. They are written back
     * before saving once GameManager.battleOver is set.
     */
    public static short[] savedPosition;
    private int playerTab;
    private int playerIndex;
    private static final String[] playerTabNames;
    private static final byte[] playerTabTypes;
    /**
     * Rows that fit the player list, 235 / Fonts.lineHeight, for example 14 for a 16 pixel line.
     * The list cursor wraps over this count, not over players.length.
     */
    private byte visibleRows;
    private static final String[] opponentLabels;
    /**
     * Own profile from the first successful notify type 7. Leaving page 1 clears it, so the next
     * reply rebuilds infoLines.
     */
    private UserInfo userInfo;
    private OppUserInfo oppUserInfo;
    /**
     * Selects the uploadUserData call in updateUpload: 0 sends the score only, 1 and 2 send it
     * against the selected opponent.
     */
    private int uploadType;
    /**
     * Labels for GameCanvas.statValues[0..5]. Index 5 is the value uploads send and the list
     * header shows.
     */
    private static final String[] scoreLabels;
    /**
     * Player list from notify type 9. It is null while a request is pending, which the list page
     * shows as a connecting line.
     */
    private PlayerInfo[] players;
    private int rankTab;
    /**
     * Request id that requestRankTab sends for each of the three rank tabs, in tab order.
     */
    private static final int[] rankRequestIds;
    private static final String[] rankTabNames;
    /**
     * Set by notify type 10 on a successful join and polled by challenge step 3. Step 2 clears it
     * before each join.
     */
    private boolean joined;
    /**
     * Text of the last join result. Reply types 2 and 12 also use it to hold the raw ranking reply
     * while parsing it.
     */
    private String resultText;
    private String resultTitle;

    static {
        statOrder = new byte[]{6, 7, 8, 2, 1, 3, 4, 0};
        // Index is the drawPanel style, 0..23. For example, style 4 is {inner style 0, three ring
        // colours} and style 13 is {inner style 12, three ring colours}.
        panelColors = new int[][]{{1066098, 1066098, 665175, 665175, 396609, 396609},
                {1301430, 1747358, 2454140, 2454140, 731703}, {0, 2953472, 16772782, 2953472, 16774068, 6497792},
                {0, 2953472, 16763044, 13013360, 16774068, 6497792}, {0, 16709071, 16772017, 6497792},
                {14557726, 14557726, 14557726, 14557726, 10092546, 10092546, 6553602},
                {1948638, 1948638, 1948638, 1948638, 34202, 34202, 87908},
                {16498176, 16498176, 16498176, 16498176, 10120192, 10120192, 6571776},
                {16772002, 9326848, 1301430, 1747358, 2454140, 2117471, 1852503}, {16772002, 0},
                {12, 2953472, 16772782, 2953472, 16774068, 6497792},
                {12, 2953472, 16772782, 2953472, 16774068, 6497792},
                {9175578, 9175578, 9175578, 7864606, 7864606, 6684963, 6684963, 6684963, 5505063},
                {12, 2953472, 16763044, 13013360}, {0, 2953472, 16772782, 2953472, 16774068, 6497792},
                {0, 2953472, 16772782, 2953472, 16774068, 6497792}, {0, 2953472, 16772782, 2953472, 16774068, 6497792},
                {0, 2953472, 16772782, 2953472, 16774068, 6497792}, {0, 0, 0}, {16498176, 10120192, 6571776},
                {0, 16711798, 16711798, 9243499}, {0, 2953472, 16763044, 13013360}, {0, 16079153, 16079153, 16079153},
                {0, 2953472, 16763044, 13013360, 16774068, 6497792}};
        storyActive = false;
        // Worked out once when the class loads, so it uses whatever Fonts.charWidth holds at that
        // moment.
        charsPerLine = (byte) (230 / Fonts.charWidth);
        savedPosition = new short[4];
        playerTabNames = new String[]{"\u76f8\u8fd1", "\u597d\u53cb", "\u4ec7\u5bb6", "\u9ad8\u624b"};
        // Request type sent by requestPlayers for each player tab, in the same order as
        // playerTabNames.
        playerTabTypes = new byte[]{3, 1, 2, 4};
        opponentLabels = new String[]{"\u4eba\u7269\uff1a", "\u7b49\u7ea7\uff1a", "\u6b66\u5668\uff1a", "\u5934\u76d4\uff1a",
                "\u62a4\u7532\uff1a", "\u9970\u54c1\uff1a"};
        scoreLabels = new String[]{"BOSS\u5f97\u5206\uff1a", "\u5267\u60c5\u5f97\u5206\uff1a", "\u7b49\u7ea7\u5f97\u5206\uff1a",
                "\u6280\u80fd\u5f97\u5206\uff1a", "\u5c5e\u6027\u70b9\u5f97\u5206\uff1a", "\u5408\u8ba1\uff1a"};
        rankRequestIds = new int[]{2002, 2003, 2005};
        rankTabNames = new String[]{"\u76f8\u8fd1\u6392\u884c", "\u597d\u53cb\u6392\u884c", "\u5468\u6392\u884c"};
    }

    /**
     * Moves the system menu to a scene and resets that scene's cursor. The reset switch runs
     * whether or not the page change was accepted.
     */
    private void setScene(int scene) {
        // saving and the challenge menu are not allowed on map 71
        if (scene != 1 && scene != 6 || World.mapId != 71) {
            page = scene;
        } else {
            // When the scene is refused, page keeps its value and only a message is shown.
            MessageBox.getInstance().show(1, "\u672c\u573a\u666f\u4e0d\u5141\u8bb8\u4f7f\u7528".toCharArray());
        }
        switch (scene) {
            case 1:
            case 2:
            case 3:
            case 4:
                // Scenes 1..4 are two-button or scrolling views, and each starts on its first
                // entry.
                subCursor = 0;
                return;
            case 5:
                // Scene 5 hands the screen to Billing. update keeps calling Billing.update until
                // it returns false.
                Billing.getInstance().open(Billing.menuEntry, 0);
                break;
            case 6:
                // Scene 6 starts on the challenge menu with its first row selected.
                challengePage = 0;
                challengeCursor = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Returns to the first page with the cursors at zero. Unlike resetState, it keeps subState,
     * choice and option.
     */
    public final void resetCursor() {
        page = 0;
        cursor = 0;
        subCursor = 0;
        column = 0;
    }

    // keys: 8 up, 4 down, 2 left, 1 right, 4112 confirm, 4096 left soft key, 8192 back, 12304 close message
    public final void update() {
        // Dispatches on page. Most branches act on the first matching key and return, so one press
        // is handled per frame.
        switch (page) {
            case 0:
                // While GameManager shows a message, only the close key is handled. Other keys do
                // nothing on the menu this frame.
                if (GameManager.showMessage) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameManager.showMessage = false;
                        GameManager.requestRedraw();
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                    // Up wraps from the first row to the last, 0 to 5; down wraps back to 0.
                    cursor = --cursor < 0 ? menuOrder.length - 1 : cursor;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    cursor = ++cursor >= menuOrder.length ? 0 : cursor;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    // menuOrder turns the row into a scene number, so confirming row 0 opens scene
                    // 5.
                    setScene(menuOrder[cursor]);
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    // Back leaves the system menu through GameManager state 1.
                    GameManager.getInstance().setState(1);
                }
                return;
            case 1:
                if (GameManager.showMessage) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameManager.showMessage = false;
                        // Closing the save result message returns to the menu list.
                        setScene(0);
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                    subCursor = 0;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    subCursor = 1;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    switch (subCursor) {
                        case 0:
                            if (GameManager.battleOver) {
                                // restore the position stored before the challenge started
                                World.currentMapId = savedPosition[0];
                                Player.hero.x = savedPosition[1];
                                Player.hero.y = savedPosition[2];
                                Player.hero.direction = savedPosition[3];
                            }
                            // Slot 0 saves under s21 and any other slot under s22. save reports
                            // success or failure, and either result is shown in a message that the
                            // close-key branch above dismisses.
                            if (World.getInstance().save(World.currentSlot == 0 ? "s21" : "s22")) {
                                MessageBox.getInstance().show(5, "\u5b58\u6863\u6210\u529f!".toCharArray());
                                return;
                            }
                            MessageBox.getInstance().show(5, "\u5b58\u6863\u5931\u8d25!".toCharArray());
                            return;
                        case 1:
                            setScene(0);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    setScene(0);
                }
                return;
            case 2:
                // Left and right change the volume through updateVolume. Back alone leaves the
                // screen and asks for a repaint of what lies under it.
                updateVolume();
                if (GameCanvas.consumeKey(8192)) {
                    setScene(0);
                    GameManager.requestRedraw();
                }
                return;
            case 3:
                if (GameCanvas.consumeKey(8)) {
                    // Help scrolling clamps at both ends instead of wrapping.
                    subCursor = --subCursor < 0 ? 0 : subCursor;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    subCursor = ++subCursor >= helpLines.length - 5 ? helpLines.length - 5 : subCursor;
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    setScene(0);
                    GameManager.requestRedraw();
                }
                return;
            case 4:
                if (GameCanvas.consumeKey(8)) {
                    subCursor = 0;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    subCursor = 1;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    switch (subCursor) {
                        case 0:
                            // Confirm on the first button leaves the game for the title screen;
                            // the second returns to the menu.
                            GameCanvas.getInstance().setScreen(TitleScreen.getInstance());
                            return;
                        case 1:
                            setScene(0);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    setScene(0);
                }
                return;
            case 5:
                // Billing.update returns false once its screen has closed, which returns to the
                // menu.
                if (!Billing.getInstance().update()) {
                    setScene(0);
                }
                return;
            case 6:
                // challengePage picks the challenge screen: 0 menu, 1 profile, 2 player list, 3
                // score upload, 4 external client.
                switch (challengePage) {
                    case 0:
                        if (GameCanvas.consumeKey(8)) {
                            // Wraps over menuList, so up from row 0 goes to row 3.
                            challengeCursor = --challengeCursor < 0 ? (byte) (menuList.length - 1) : challengeCursor;
                            return;
                        }
                        if (GameCanvas.consumeKey(4)) {
                            challengeCursor = ++challengeCursor >= menuList.length ? (byte) 0 : challengeCursor;
                            return;
                        }
                        if (GameCanvas.consumeKey(4112)) {
                            // The row's menuList value becomes the new challenge page.
                            setChallengeState(menuList[challengeCursor]);
                            return;
                        }
                        if (GameCanvas.consumeKey(8192)) {
                            setScene(0);
                        }
                        return;
                    case 1:
                        // Page 1 has two steps: 0 shows the profile, 1 waits for the player to log
                        // in through the client.
                        switch (challengeStep) {
                            case 0:
                                if (GameCanvas.consumeKey(8192)) {
                                    // Clearing userInfo lets the next successful notify type 7
                                    // rebuild infoLines.
                                    userInfo = null;
                                    setChallengeState(0);
                                }
                                break;
                            case 1:
                                // Polled every frame. Once the client reports a login, the profile
                                // data is requested and step 0 shows the reply when it comes.
                                if (mboxClient.isLogin()) {
                                    challengeStep = 0;
                                    mboxClient.requestData(1002);
                                    GameManager.requestRedraw();
                                    return;
                                }
                                // If the client has left its forum screen without a login, the
                                // challenge menu comes back.
                                if (!mboxClient.isInForum()) {
                                    setChallengeState(0);
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 2:
                        switch (challengeStep) {
                            case 0:
                                if (GameCanvas.consumeKey(8)) {
                                    // Both list keys wrap within visibleRows, so the cursor can
                                    // rest on an empty row. The confirm branch checks for that.
                                    playerIndex = --playerIndex < 0 ? visibleRows - 1 : playerIndex;
                                    return;
                                }
                                if (GameCanvas.consumeKey(4)) {
                                    playerIndex = ++playerIndex >= visibleRows ? 0 : playerIndex;
                                    return;
                                }
                                if (GameCanvas.consumeKey(2)) {
                                    // Tabs wrap over four entries, and each change sends a new
                                    // request and clears players.
                                    playerTab = --playerTab < 0 ? 3 : playerTab;
                                    requestPlayers(playerTab);
                                    return;
                                }
                                if (GameCanvas.consumeKey(1)) {
                                    playerTab = ++playerTab > 3 ? 0 : playerTab;
                                    requestPlayers(playerTab);
                                    return;
                                }
                                if (GameCanvas.consumeKey(4112)) {
                                    // Confirm accepts only a row that holds a player.
                                    if (players != null && playerIndex < players.length && players[playerIndex] != null) {
                                        // the opponent's data is a list of numbers, each followed by '|'
                                        int field = 0;
                                        int sep;
                                        // Parses up to 23 integers, each ended by '|', from the
                                        // player's dataValue. For example, "12|3|0|" puts 12, 3
                                        // and 0 into opponentData[0..2] and leaves later entries
                                        // as they were. Text after the last '|' is ignored. A
                                        // field that is not a number makes Integer.parseInt throw
                                        // NumberFormatException out of update.
                                        for (int start = 0; field < 23
                                                && (sep = players[playerIndex].dataValue.indexOf("|", start)) >= 0; start = sep
                                                + 1, field++) {
                                            opponentData[field] = Integer.parseInt(players[playerIndex].dataValue
                                                    .substring(start, sep));
                                        }
                                        // Step 2 sends the join request on the next frame.
                                        challengeStep = 2;
                                    }
                                    return;
                                }
                                if (GameCanvas.consumeKey(8192)) {
                                    setChallengeState(0);
                                }
                                return;
                            case 1:
                                if (GameCanvas.consumeKey(4096)) {
                                    // The game is saved before the position is recorded and the
                                    // challenge map is chosen.
                                    World.getInstance().save(World.currentSlot == 0 ? "s21" : "s22");
                                    // remember the position so it can be restored after the challenge
                                    savedPosition[0] = World.currentMapId;
                                    savedPosition[1] = (short) Player.hero.x;
                                    savedPosition[2] = (short) Player.hero.y;
                                    savedPosition[3] = (short) Player.hero.direction;
                                    // Map 71 is also the map on which setScene refuses scenes 1
                                    // and 6.
                                    World.mapId = 71;
                                    // GameManager state 0 takes over the screen from the menu.
                                    GameManager.getInstance().setState(0);
                                    return;
                                }
                                if (GameCanvas.consumeKey(8192)) {
                                    challengeStep = 0;
                                }
                                return;
                            case 2:
                                // Joining is sent once, and step 3 then waits for notify type 10
                                // to set joined; the flag of an earlier join is cleared first.
                                joined = false;
                                mboxClient.joinChallenge(players[playerIndex].uid, "", players[playerIndex].score);
                                challengeStep = 3;
                                return;
                            case 3:
                                // A join confirmed by notify moves to step 1, the opponent details
                                // page, whose left soft key starts the challenge.
                                if (joined) {
                                    challengeStep = 1;
                                    return;
                                }
                                if (GameCanvas.consumeKey(8192)) {
                                    // Back stops waiting and returns to the player list. A reply
                                    // that arrives later still sets joined.
                                    challengeStep = 0;
                                }
                                return;
                            default:
                                return;
                        }
                    case 3:
                        // updateUpload returns false only when the player backs out of the upload
                        // page.
                        if (!updateUpload()) {
                            setChallengeState(0);
                        }
                        return;
                    case 4:
                        // Page 4 only opens the external client, so the next frame returns to the
                        // menu.
                        setChallengeState(0);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Paints the system menu screen chosen by page, reading the same page and cursor fields that
     * update changes.
     */
    public final void render(Graphics graphics) {
        switch (page) {
            case 0:
                // Panel 14 with soft keys frames the six-row menu.
                drawPanel(graphics, 14, 32, 56, 176, 208);
                drawSoftKeys(graphics, 32, 56, 176, 208);
                for (byte b = 0; b < menuOrder.length; b++) {
                    if (b == cursor) {
                        // Rows are spread over 171 pixels: row b sits at 85 + b * 171 / 6, so row
                        // 5 is at 227. The selected row uses frame 7, the others frame 8.
                        uiSprites.drawFrame(graphics, 7, 120, 85 + b * 171 / menuOrder.length);
                    } else {
                        uiSprites.drawFrame(graphics, 8, 120, 85 + b * 171 / menuOrder.length);
                    }
                    // Unselected rows for scenes 5 and 6 use text style 2, the others style 0. The
                    // selected row is drawn white with style -1.
                    if (menuOrder[b] != 5 && menuOrder[b] != 6) {
                        if (b == cursor) {
                            graphics.setColor(16777215);
                            Draw.text(graphics, texts[7][menuOrder[b]], -1, 120, 86 + b * 171 / menuOrder.length, 2);
                        } else {
                            Draw.text(graphics, texts[7][menuOrder[b]], 0, 120, 86 + b * 171 / menuOrder.length, 2);
                        }
                    } else if (b == cursor) {
                        graphics.setColor(16777215);
                        Draw.text(graphics, texts[7][menuOrder[b]], -1, 120, 86 + b * 171 / menuOrder.length, 2);
                    } else {
                        Draw.text(graphics, texts[7][menuOrder[b]], 2, 120, 86 + b * 171 / menuOrder.length, 2);
                    }
                }
                return;
            case 1:
                drawPanel(graphics, 15, 58, 118, 124, 96);
                // Save confirmation shows a caption and two buttons. Row 0 saves and row 1
                // returns, matching the subCursor values update acts on.
                Draw.text(graphics, texts[7][8], 0, 120, 139, 2);
                for (byte b = 0; b < 2; b++) {
                    if (subCursor == b) {
                        uiSprites.drawFrameTransformed(graphics, 1, 103, 150 + b * 30, 0);
                    } else {
                        uiSprites.drawFrameTransformed(graphics, 0, 103, 150 + b * 30, 0);
                    }
                    if (subCursor == b) {
                        graphics.setColor(16777215);
                        Draw.text(graphics, texts[7][b + 9], -1, 120, 160 + b * 30, 2);
                    } else {
                        Draw.text(graphics, texts[7][b + 9], 0, 120, 160 + b * 30, 2);
                    }
                }
                return;
            case 2:
                drawVolume(graphics, 0);
                return;
            case 3:
                drawHelp(graphics, subCursor, 0);
                return;
            case 4:
                drawPanel(graphics, 15, 58, 118, 124, 96);
                // Quit confirmation uses the same two buttons under a different caption; row 0
                // leaves for the title screen.
                Draw.text(graphics, texts[7][12], 0, 120, 139, 2);
                for (byte b = 0; b < 2; b++) {
                    if (subCursor == b) {
                        uiSprites.drawFrameTransformed(graphics, 1, 103, 150 + b * 30, 0);
                    } else {
                        uiSprites.drawFrameTransformed(graphics, 0, 103, 150 + b * 30, 0);
                    }
                    if (subCursor == b) {
                        graphics.setColor(16777215);
                        Draw.text(graphics, texts[7][b + 9], -1, 120, 160 + b * 30, 2);
                    } else {
                        Draw.text(graphics, texts[7][b + 9], 0, 120, 160 + b * 30, 2);
                    }
                }
                return;
            case 5:
                // Billing paints itself while page 5 is active.
                Billing.getInstance().paint(graphics);
                return;
            case 6:
                switch (challengePage) {
                    case 0:
                        drawPanel(graphics, 15, 32, 56, 176, 208);
                        drawSoftKeys(graphics, 32, 56, 176, 208);
                        for (byte b = 0; b < menuList.length; b++) {
                            if (b == challengeCursor) {
                                // On the challenge menu, frame 8 marks the selected row and frame
                                // 7 the others, the reverse of the main menu.
                                uiSprites.drawFrame(graphics, 8, 120, 95 + b * 171 / menuList.length);
                            } else {
                                uiSprites.drawFrame(graphics, 7, 120, 95 + b * 171 / menuList.length);
                            }
                            Draw.text(graphics, texts[9][menuList[b]], 0, 120, 96 + b * 171 / menuList.length, 2);
                        }
                        return;
                    case 1: {
                        // The profile offers only back, so the left soft key is hidden for this
                        // paint.
                        hideLeftKey = true;
                        short lineY = 62;
                        drawPanel(graphics, 15, 32, 56, 176, 208);
                        drawSoftKeys(graphics, 32, 56, 176, 208);
                        graphics.setColor(16777215);
                        for (int i = 0; i < infoLines.length; i++) {
                            // lineY grows before each line is drawn, so the first line sits at 62
                            // + Fonts.lineHeight.
                            graphics.drawString(infoLines[i], 40, lineY += Fonts.lineHeight, 0);
                        }
                        return;
                    }
                    case 2:
                        // A full-screen background with header and footer bars, shared by the
                        // online list pages.
                        drawPanel(graphics, 0, 0, 0, 240, 320);
                        drawPanel(graphics, 23, 0, 0, 240, 30);
                        drawPanel(graphics, 23, 0, 290, 240, 30);
                        switch (challengeStep) {
                            case 0:
                                // The header shows GameCanvas.statValues[5], the same value the
                                // upload page sends.
                                Draw.string(graphics,
                                        "\u6392\u884c\u699c(\u5f53\u524d\u5f97\u5206:" + GameCanvas.statValues[5] + ")", 120,
                                        15 - Fonts.textOffset, 17, 16711680);
                                Draw.string(graphics, "\u8be6\u7ec6", 4, 305 - Fonts.textOffset, 20, 16711680);
                                Draw.string(graphics, "\u8fd4\u56de", 236, 305 - Fonts.textOffset, 24, 16777215);
                                for (byte b = 0; b < 4; b++) {
                                    // Four tabs, each 60 pixels wide, at x = b * 60. The selected
                                    // tab uses panel style 13.
                                    drawPanel(graphics, b == playerTab ? 13 : 4, b * 240 >> 2, 32, 60, 21);
                                    graphics.setColor(16777215);
                                    graphics.drawString(playerTabNames[b], (b * 240 >> 2) + 30, 43 - Fonts.textOffset, 17);
                                }
                                // players stays null until notify type 9 fills it.
                                if (players == null) {
                                    graphics.drawString("\u6570\u636e\u8fde\u63a5\u4e2d\u3002\u3002", 5, 55, 0);
                                    return;
                                }
                                for (byte b = 0; b < visibleRows; b++) {
                                    if (playerIndex == b) {
                                        // The highlight covers one text line plus two pixels at
                                        // the cursor row.
                                        drawPanel(graphics, 12, 3, 54 + b * Fonts.lineHeight, 234, Fonts.lineHeight + 2);
                                    }
                                    if (b < players.length && players[b] != null) {
                                        graphics.setColor(16777215);
                                        graphics.drawString((b + 1) + "." + players[b].nickName, 5, 55 + b * Fonts.lineHeight, 0);
                                        // A sex of 0, 1 or any other value each selects its own
                                        // label.
                                        graphics.drawString(players[b].sex == 0 ? "\u672a\u77e5"
                                                : players[b].sex == 1 ? "\u5973" : "\u7537", 149,
                                                55 + b * Fonts.lineHeight, 24);
                                        graphics.drawString("\u79ef\u5206" + players[b].score, 151, 55 + b * Fonts.lineHeight, 0);
                                    } else {
                                        // Rows past the received players show a grey placeholder.
                                        graphics.setColor(5592405);
                                        graphics.drawString("\u65e0\u6570\u636e", 5, 55 + b * Fonts.lineHeight, 0);
                                    }
                                }
                                return;
                            case 1:
                                Draw.string(graphics, "\u5bf9\u624b\u4fe1\u606f", 120, 15 - Fonts.textOffset, 17, 16711680);
                                Draw.string(graphics, "\u6311\u6218", 4, 305 - Fonts.textOffset, 20, 16711680);
                                Draw.string(graphics, "\u8fd4\u56de", 236, 305 - Fonts.textOffset, 24, 16777215);
                                for (byte b = 0; b < opponentLabels.length; b++) {
                                    Draw.string(graphics, opponentLabels[b], 5, 30 + b * (Fonts.lineHeight + 2), 0, 16777215);
                                    switch (b) {
                                        case 0:
                                            // Row 0 shows the opponent's name, row 1 shows
                                            // opponentData[0], and rows 2..5 show an item of type
                                            // b - 1 whose id is opponentData[b - 1].
                                            Draw.string(graphics, players[playerIndex].nickName, 75,
                                                    30 + b * (Fonts.lineHeight + 2), 0, 16777215);
                                            break;
                                        case 1:
                                            Draw.string(graphics,
                                                    String.valueOf(opponentData[0]), 75,
                                                    30 + b * (Fonts.lineHeight + 2), 0, 16777215);
                                            break;
                                        default:
                                            // Ids outside the ItemData tables are skipped rather
                                            // than drawn, since they come from server data.
                                            if (isItemIndex(b - 1, opponentData[b - 1])) {
                                                drawCellIcon(graphics, b - 1, opponentData[b - 1], 85,
                                                        30 + Fonts.textOffset + b * (Fonts.lineHeight + 2));
                                                drawItemName(graphics, b - 1, opponentData[b - 1], 110,
                                                        24 + Fonts.textOffset + b * (Fonts.lineHeight + 2), 0);
                                            }
                                            break;
                                    }
                                }
                                Draw.string(graphics,
                                        "\uff08\u6311\u6218\uff1a\u5b58\u6863\u5e76\u6311\u6218\u5bf9\u624b\uff09",
                                        4, 290 - Fonts.lineHeight, 0, 16439945);
                                return;
                            case 3:
                                // Join result title and text, filled by notify type 10.
                                Draw.string(graphics, resultTitle, 4, 130 - Fonts.lineHeight, 0, 16439945);
                                Draw.string(graphics, resultText, 4, 160 - Fonts.lineHeight, 0, 16439945);
                                Draw.string(graphics, "\u8fd4\u56de", 236, 305 - Fonts.textOffset, 24, 16777215);
                                return;
                            default:
                                return;
                        }
                    case 3:
                        // The upload page paints itself according to uploadState.
                        drawUpload(graphics);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * True when type and id address an entry in both ItemData.items and ItemData.names. Opponent
     * ids from the server can then be drawn without indexing past either table.
     */
    private static boolean isItemIndex(int type, int id) {
        return type >= 0 && type < ItemData.items.length && type < ItemData.names.length && id >= 0
                && id < ItemData.items[type].length && id < ItemData.names[type].length;
    }

    /**
     * Paints the save slot chooser. Mode 0 lists both slots, mode 1 shows a two-item menu from
     * texts[8], and mode 2 shows a confirmation with buttons. selected marks the focused row in
     * each mode.
     */
    public final void drawSaveSlots(Graphics graphics, int mode, int selected) {
        switch (mode) {
            case 0:
                drawPanel(graphics, 16, 32, 56, 176, 208);
                drawSoftKeys(graphics, 32, 56, 176, 208);
                Draw.text(graphics, texts[7][1], 0, 120, 92, 3);
                for (byte b = 0; b < 2; b++) {
                    drawPanel(graphics, 17, 45, 110 + b * 65, 150, 60);
                    // The selected slot is drawn a second time, with a highlight rectangle one
                    // pixel outside the panel.
                    if (b == selected) {
                        drawPanel(graphics, 17, 45, 110 + b * 65, 150, 60);
                        graphics.setColor(16252764);
                        graphics.drawRect(44, 109 + b * 65, 151, 61);
                    }
                    graphics.setColor(selected == b ? 16705972 : 8164493);
                    // A slot whose first value is 0 is empty and shows a caption with its number.
                    // Otherwise the values at 1 and 2 give a map name index and a number drawn
                    // beside it.
                    if (World.saveSlots[b][0] == 0) {
                        Draw.text(graphics, texts[8][2], -1, 120, 138 + b * 65, 2);
                        Draw.number(graphics, b + 1, 140, 138 + b * 65, 1, 6);
                    } else {
                        Draw.text(graphics, texts[7][1], -1, 55, 118 + b * 65, 0);
                        Draw.number(graphics, b + 1, 80, 120 + b * 65, 1, 0);
                        Draw.number(graphics, World.saveSlots[b][2], 170, 141 + b * 65, 1, 10);
                        Draw.text(graphics, texts[1][0], -1, 173, 135 + b * 65, 0);
                        // saveSlots[b][1] indexes World.mapNames.
                        Draw.text(graphics, World.mapNames[World.saveSlots[b][1]], -1, 100, 140 + b * 65, 2);
                    }
                }
                return;
            case 1:
                drawPanel(graphics, 17, 70, 118, 100, 96);
                for (byte b = 0; b < 2; b++) {
                    drawPanel(graphics, 17, 85, 140 + b * 30, 70, 22);
                    graphics.setColor(selected == b ? 16705972 : 10385735);
                    Draw.text(graphics, texts[8][b], -1, 120, 152 + b * 30, 2);
                }
                return;
            case 2:
                drawPanel(graphics, 17, 70, 118, 100, 96);
                Draw.text(graphics, texts[8][3], 0, 120, 139, 2);
                for (byte b = 0; b < 2; b++) {
                    if (selected == b) {
                        uiSprites.drawFrameTransformed(graphics, 1, 104, 150 + b * 20, 0);
                    } else {
                        uiSprites.drawFrameTransformed(graphics, 0, 104, 150 + b * 20, 0);
                    }
                    if (selected == b) {
                        graphics.setColor(16777215);
                        Draw.text(graphics, texts[7][b + 9], -1, 120, 159 + b * 20, 2);
                    } else {
                        Draw.text(graphics, texts[7][b + 9], 0, 120, 159 + b * 20, 2);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets each slot's first value to -1. Fills the online fields with placeholders so render can
     * paint them before any reply arrives.
     */
    private GameScene() {
        for (int i = 0; i < slots.length; i++) {
            slots[i][0] = -1;
        }
        uploadState = 0;
        rankRows = new String[][]{{"\u8054\u7f51\u4e2d\u3002\u3002", "", ""}};
        infoLines = new String[]{"\u6570\u636e\u8fde\u63a5\u4e2d"};
        // Sized 23 to match the parse limit in update.
        opponentData = new int[23];
        menuList = new byte[]{1, 2, 3, 4};
        playerTab = 0;
        playerIndex = 0;
        // Computed once here, so it follows Fonts.lineHeight as it is when the singleton is made.
        visibleRows = (byte) (235 / Fonts.lineHeight);
        uploadType = 0;
        joined = false;
        resultText = "";
        resultTitle = "";
    }

    /**
     * Creates the singleton on first use and runs load on it before returning it, so the first
     * caller already gets loaded resources.
     */
    public static GameScene getInstance() {
        if (instance == null) {
            (instance = new GameScene()).load();
        }
        return instance;
    }

    /**
     * Reads the data tables once, reloads the UI images and sprite sheets on every call,
     * initialises World and resets the cursors.
     */
    public final void load() {
        // hintTable is static. It stays null if reading fails, so a later load retries it.
        if (hintTable == null) {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/s/h.hy"));
            try {
                hintTable = Util.readShorts(stream);
                stream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Both map tables come from one stream, rooms first. Once mapRooms is set, this block is
        // skipped.
        if (mapRooms == null) {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/u/wmi.hy"));
            try {
                mapRooms = Util.readShorts(stream);
                mapLinks = Util.readShorts(stream);
                stream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Forces the next drawPage to paint.
        dirty = true;
        heroPic = Util.loadImage("/u/heroPic");
        uiSprites = SpriteSheet.load("/u/ut");
        icons = ImageSet.load("/u/p");
        imgResult = Util.loadImage("/u/re");
        spriteShow = SpriteSheet.load("/u/re");
        // World is created before World.init runs on it.
        World.getInstance();
        World.init();
        // resetState puts page, subState and all cursors back to zero.
        resetState();
    }

    /**
     * Key handling for the character pages. Page 0 is the tab strip. Pages 2..5 pass keys to the
     * focused tab, where up from its top returns to the strip through switchScene(0).
     */
    public final void updateState() {
        if (GameCanvas.keyState != 0) {
            // A non-zero GameCanvas.keyState marks the page for repaint, so drawPage paints only
            // after input or an explicit request.
            dirty = true;
        }
        switch (page) {
            case 0:
                if (GameManager.showMessage) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameManager.showMessage = false;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    // Tabs wrap, so left from 0 goes to 4. prepareTab builds the list for the tab
                    // now shown before it can be entered.
                    tabIndex = --tabIndex < 0 ? 4 : tabIndex;
                    prepareTab(tabIndex + 1);
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    tabIndex = ++tabIndex > 4 ? 0 : tabIndex;
                    prepareTab(tabIndex + 1);
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    GameManager.getInstance().setState(1);
                    return;
                }
                // Key 4116 enters the tab's page. The status tab has no focused page, so it is
                // excluded.
                if (GameCanvas.consumeKey(4116) && tabIndex + 1 != 1) {
                    switchScene(tabIndex + 1);
                }
                return;
            case 2:
                updateEquipment();
                return;
            case 3:
                updateSkills();
                return;
            case 4:
                if (!GameManager.showMessage) {
                    if (GameCanvas.consumeKey(8)) {
                        // Up from the first task returns to the tab strip.
                        if (cursor <= 0) {
                            switchScene(0);
                            return;
                        }
                        cursor--;
                        return;
                    }
                    if (GameCanvas.consumeKey(4) && number > 0) {
                        // Down stops at the last task. The number guard keeps an empty list from
                        // moving the cursor at all.
                        cursor = ++cursor > number - 1 ? number - 1 < 0 ? 0 : (byte) (number - 1) : cursor;
                        return;
                    }
                    if (GameCanvas.consumeKey(8192)) {
                        switchScene(0);
                    }
                } else {
                    // While its message is up, MessageBox takes the keys; once the message closes,
                    // a redraw is requested.
                    MessageBox.getInstance().update();
                    if (!GameManager.showMessage) {
                        GameManager.requestRedraw();
                    }
                }
                return;
            case 5:
                updateShopTab();
                return;
            default:
                break;
        }
    }

    /**
     * Key handling for the equipment tab. subState 0 walks the five slots, 1 the bag grid of page
     * cursor + 1, 2 the action list for selectedCell, and 3 to 9 run the chosen action. Most
     * actions return to the slots when choice is 0 and to the grid otherwise.
     */
    private void updateEquipment() {
        switch (subState) {
            case 0:
                if (GameManager.showMessage) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameManager.showMessage = false;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                    if (cursor != 0) {
                        cursor = --cursor < 0 ? 4 : cursor;
                    } else {
                        cursor = 0;
                        switchScene(0);
                    }
                    // Each slot change recounts number for the new bag page and resets the grid
                    // position, since the pages differ in size.
                    resetSelection();
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    // Right enters the bag grid. setSubState falls back to 0 if that page has no
                    // cells.
                    setSubState(1);
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    cursor = ++cursor > 4 ? 0 : cursor;
                    resetSelection();
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    cursor = 0;
                    resetSelection();
                    switchScene(0);
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    // Confirm also enters the grid, with choice reset to 0.
                    choice = 0;
                    setSubState(1);
                }
                return;
            case 1:
                if (GameManager.showMessage) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameManager.showMessage = false;
                        // Closing a message repaints the grid under it.
                        refreshItems = true;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                    if (subCursor != 0) {
                        subCursor--;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    // Down moves a row when the cell below exists. Otherwise, if the next row has
                    // any cells, it moves there and snaps to that row's last cell. Example: with
                    // number 7 at row 1 column 2, cell 8 is missing but row 2 starts at 6, so the
                    // cursor goes to row 2 column 0.
                    if ((subCursor + 1) * 3 + column < number) {
                        subCursor++;
                        return;
                    }
                    if ((subCursor + 1) * 3 < number) {
                        subCursor++;
                        column = number - subCursor * 3 - 1;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    // Left from the first column goes back to the slot list.
                    if (column == 0) {
                        setSubState(0);
                        return;
                    }
                    if (column > 0) {
                        column--;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    // Right needs a later cell to exist and stops at column 2.
                    if (subCursor * 3 + column < number - 1) {
                        column = ++column > 2 ? 2 : column;
                    }
                    return;
                }
                // Confirm works only on an existing cell, whose index is subCursor * 3 + column.
                if (GameCanvas.consumeKey(4112) && subCursor * 3 + column < number) {
                    switch (cursor) {
                        case 4:
                            // Items on bag page 5 branch on their ItemData flag at column 4: 0
                            // opens choice 2, 1 opens choice 3, and any other flag does nothing.
                            switch (ItemData.items[cursor + 1][Player.bag[cursor + 1][subCursor * 3 + column][1]][4]) {
                                case 0:
                                    choice = 2;
                                    // selectedCell holds the bag's own array, so the actions that
                                    // follow change the bag entry directly.
                                    selectedCell = Player.bag[cursor + 1][subCursor * 3 + column];
                                    setSubState(2);
                                    return;
                                case 1:
                                    choice = 3;
                                    selectedCell = Player.bag[cursor + 1][subCursor * 3 + column];
                                    setSubState(2);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            // Items on pages 1..4 use choice 1, the equipment actions.
                            choice = 1;
                            selectedCell = Player.bag[cursor + 1][subCursor * 3 + column];
                            setSubState(2);
                            break;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    setSubState(0);
                }
                return;
            case 2:
                if (GameManager.showMessage) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameManager.showMessage = false;
                        refreshItems = true;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                    // The action list wraps within the current choice's row of SUB_STATE_LISTS.
                    option = --option < 0 ? SUB_STATE_LISTS[choice].length - 1 : option;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    option = ++option >= SUB_STATE_LISTS[choice].length ? 0 : option;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    switch (SUB_STATE_LISTS[choice][option]) {
                        case 3:
                            // Column 3 of the item is its enhancement level, which may rise only
                            // while it is below 3.
                            if (selectedCell[3] < 3) {
                                setSubState(3);
                                break;
                            }
                            MessageBox.getInstance().show(5, "\u4e0d\u53ef\u7ee7\u7eed\u5f3a\u5316!".toCharArray());
                            break;
                        case 4:
                            // Column 4 of the item is its socket count, and punching stops at 6.
                            if (selectedCell[4] < 6) {
                                setSubState(4);
                                break;
                            }
                            MessageBox.getInstance().show(5, "\u4e0d\u53ef\u7ee7\u7eed\u6253\u5b54!".toCharArray());
                            break;
                        case 5: {
                            // Sockets occupy indices from 5 onward, one per counted socket; a 0
                            // there marks an empty socket.
                            boolean freeSocket = false;
                            for (byte b = 0; b < selectedCell[4]; b++) {
                                if (selectedCell[b + 5] == 0) {
                                    freeSocket = true;
                                    break;
                                }
                            }
                            if (freeSocket) {
                                // collect the bag slots that hold gems
                                gemCount = 0;
                                // A gem is a bag[5] entry of non-zero type whose ItemData flag at
                                // column 4 is 1. The first pass counts gems to size gemIndices and
                                // the second pass fills it, so both tests must match.
                                for (short s = 0; s < Player.bag[5].length; s++) {
                                    if (Player.bag[5][s][0] != 0
                                            && ItemData.items[Player.bag[5][s][0]][Player.bag[5][s][1]][4] == 1) {
                                        gemCount++;
                                    }
                                }
                                gemIndices = new short[gemCount];
                                gemCount = 0;
                                for (short s = 0; s < Player.bag[5].length; s++) {
                                    if (Player.bag[5][s][0] != 0
                                            && ItemData.items[Player.bag[5][s][0]][Player.bag[5][s][1]][4] == 1) {
                                        gemIndices[gemCount] = s;
                                        gemCount++;
                                    }
                                }
                                if (gemCount > 0) {
                                    setSubState(5);
                                    break;
                                }
                                MessageBox.getInstance().show(5, "\u65e0\u53ef\u7528\u5b9d\u77f3!".toCharArray());
                                break;
                            }
                            MessageBox.getInstance().show(5, "\u65e0\u7a7a\u95f2\u51f9\u69fd!".toCharArray());
                            break;
                        }
                        case 6:
                            // Column 1 of the item data is the required level, compared with
                            // Player.level.
                            if (ItemData.items[selectedCell[0]][selectedCell[1]][1] <= Player.level) {
                                Player.getInstance().equip(selectedCell);
                                resetSelection();
                                MessageBox.getInstance().show(5, "\u88c5\u5907\u6210\u529f\uff01".toCharArray());
                            } else {
                                MessageBox.getInstance().show(5, "\u7b49\u7ea7\u4e0d\u8db3\uff01".toCharArray());
                            }
                            // choice 0 means the item came from the slot list; any other value
                            // means it came from the grid.
                            setSubState(choice == 0 ? 0 : 1);
                            break;
                        case 7:
                            // Use is refused at full health. Stat 5 is the value drawStatus shows
                            // as the health maximum.
                            if (Player.hero.hp < Player.hero.getStat((byte) 5)) {
                                Player.getInstance().useItem(selectedCell[0], selectedCell[1]);
                                resetSelection();
                                MessageBox.getInstance().show(5, "\u4f7f\u7528\u6210\u529f\uff01".toCharArray());
                            } else {
                                MessageBox.getInstance().show(5, "\u751f\u547d\u503c\u5df2\u6ee1\uff01".toCharArray());
                            }
                            setSubState(choice == 0 ? 0 : 1);
                            break;
                        default:
                            // Shortcut (8) and sell (9) open their own panels, and the grid below
                            // is repainted once.
                            refreshItems = true;
                            setSubState(SUB_STATE_LISTS[choice][option]);
                            break;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    setSubState(choice == 0 ? 0 : 1);
                }
                return;
            case 3:
                if (GameManager.showMessage) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameManager.showMessage = false;
                        // In this state the shortage message is the one left showing, since
                        // success switches state first. Closing it opens Billing, and the state
                        // becomes 13 only when Billing is enabled.
                        Billing.getInstance().open(Billing.shortageEntry, 2);
                        if (Billing.isEnabled()) {
                            GameManager.showBilling = true;
                            setSubState(13);
                        }
                    }
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    // The cost checked is for level + 1, the level the next lines set.
                    if (Player.money >= ItemData.upgradeCost(selectedCell[0], selectedCell[1], selectedCell[3] + 1)) {
                        // The level is raised before the charge, so the charge uses the new level:
                        // the amount that was shown and checked.
                        selectedCell[3]++;
                        Player.addMoney(-ItemData.upgradeCost(selectedCell[0], selectedCell[1], selectedCell[3]));
                        MessageBox.getInstance().show(5, "\u5f3a\u5316\u6210\u529f!".toCharArray());
                        setSubState(choice == 0 ? 0 : 1);
                        GameManager.requestRedraw();
                        return;
                    }
                    MessageBox.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3!".toCharArray());
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    setSubState(2);
                    refreshItems = true;
                    GameManager.requestRedraw();
                }
                return;
            case 4:
                if (GameManager.showMessage) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameManager.showMessage = false;
                        // As with enhancing, a shortage message leads to Billing, here through
                        // state 14.
                        Billing.getInstance().open(Billing.shortageEntry, 2);
                        if (Billing.isEnabled()) {
                            GameManager.showBilling = true;
                            setSubState(14);
                        }
                    }
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    if (Player.money >= ItemData.socketCost(selectedCell[0], selectedCell[1], selectedCell[4] + 1)) {
                        // The socket count is raised first, so the charge uses the new count: with
                        // 2 sockets, both the check and the charge use socketCost(..., 3).
                        selectedCell[4]++;
                        // a new socket needs one more slot, so the item array is replaced
                        short[] grown = new short[selectedCell.length + 1];
                        System.arraycopy(selectedCell, 0, grown, 0, selectedCell.length);
                        switch (choice) {
                            case 0:
                                // choice 0 means selectedCell came from Player.equipped. Otherwise
                                // it is the bag cell still addressed by subCursor and column.
                                Player.equipped[cursor + 1] = grown;
                                selectedCell = grown;
                                break;
                            default:
                                Player.bag[cursor + 1][subCursor * 3 + column] = grown;
                                selectedCell = grown;
                                break;
                        }
                        Player.addMoney(-ItemData.socketCost(selectedCell[0], selectedCell[1], selectedCell[4]));
                        MessageBox.getInstance().show(5, "\u6253\u5b54\u6210\u529f!".toCharArray());
                        setSubState(choice == 0 ? 0 : 1);
                        GameManager.requestRedraw();
                        return;
                    }
                    MessageBox.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3!".toCharArray());
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    setSubState(2);
                    refreshItems = true;
                    GameManager.requestRedraw();
                }
                return;
            case 5:
                if (GameCanvas.consumeKey(8)) {
                    // Gem rows stop at 0 rather than wrapping.
                    pickIndex = --pickIndex < 0 ? 0 : pickIndex;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    // Same snapping as the bag grid, with four columns. With 6 gems at row 0
                    // column 3, cell 7 is missing and row 1 starts at 4, so the cursor goes to row
                    // 1 column 1.
                    if ((pickIndex + 1 << 2) + pickColumn < gemCount) {
                        pickIndex++;
                        return;
                    }
                    if (pickIndex + 1 << 2 < gemCount) {
                        pickIndex++;
                        pickColumn = gemCount - (pickIndex << 2) - 1;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    if (pickColumn > 0) {
                        pickColumn--;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    // Right needs a later gem to exist and stops at column 3.
                    if ((pickIndex << 2) + pickColumn < gemCount - 1) {
                        pickColumn = ++pickColumn > 3 ? 3 : pickColumn;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(4112) && (pickIndex << 2) + pickColumn < gemCount) {
                    // The gem id goes into the first empty socket from index 5. subState 2 only
                    // enters the picker after finding a socket with value 0.
                    for (byte b = 5; b < selectedCell.length; b++) {
                        if (selectedCell[b] == 0) {
                            selectedCell[b] = Player.bag[5][gemIndices[(pickIndex << 2) + pickColumn]][1];
                            break;
                        }
                    }
                    // One gem of that id is removed from bag page 5.
                    Player.getInstance().removeItem(5, Player.bag[5][gemIndices[(pickIndex << 2) + pickColumn]][1], 1);
                    MessageBox.getInstance().show(5, "\u9576\u5d4c\u6210\u529f!".toCharArray());
                    // The picker list is dropped, so a later inlay rebuilds it from the bag as it
                    // then is.
                    gemCount = 0;
                    gemIndices = null;
                    setSubState(choice == 0 ? 0 : 1);
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    setSubState(2);
                    refreshItems = true;
                }
                return;
            case 8:
                if (GameManager.showMessage) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameManager.showMessage = false;
                        setSubState(choice == 0 ? 0 : 1);
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    pickIndex = --pickIndex < 0 ? 0 : pickIndex;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    // Shortcut slot 0..3, clamped at both ends.
                    pickIndex = ++pickIndex > 3 ? 3 : pickIndex;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    // Binds the item's type and id to the slot and stays in this state, so other
                    // slots can be set before backing out.
                    Player.setShortcut(pickIndex, selectedCell[0], selectedCell[1]);
                    MessageBox.getInstance().show(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    refreshItems = true;
                    setSubState(2);
                }
                return;
            case 9:
                if (GameManager.showMessage) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameManager.showMessage = false;
                        resetSelection();
                        setSubState(choice == 0 ? 0 : 1);
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    // Sell count runs from 1 to the stack size in column 2 and wraps both ways.
                    // With a stack of 3, left from 1 gives 3 and right from 3 gives 1.
                    pickIndex = --pickIndex <= 0 ? selectedCell[2] : pickIndex;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    pickIndex = ++pickIndex > selectedCell[2] ? 1 : pickIndex;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    // Pays five times the price field per item, a quarter of the shop price of
                    // twenty times it. With a price field of 10, selling three pays 150.
                    Player.addMoney(ItemData.items[selectedCell[0]][selectedCell[1]][2] * pickIndex * 5);
                    // The stack is reduced after payment. Closing the message recounts the page
                    // and leaves the sell panel.
                    Player.getInstance().removeItem(selectedCell[0], selectedCell[1], pickIndex);
                    MessageBox.getInstance().show(5, "\u51fa\u552e\u6210\u529f\uff01".toCharArray());
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    refreshItems = true;
                    setSubState(2);
                }
                return;
            case 13:
            case 14:
            case 15:
                // billing screens opened from sub states 3..5
                if (!Billing.getInstance().update()) {
                    GameManager.showBilling = false;
                    GameManager.requestRedraw();
                    // States 13 to 15 subtract 10 to go back to the state that opened Billing, so
                    // 13 returns to 3.
                    setSubState(subState - 10);
                    refreshItems = true;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Key handling for the skills tab. subState 0 is the list with two buttons per skill, 1 binds
     * a skill to a shortcut, 2 confirms a paid upgrade, and 3 is Billing after a shortage.
     * selectedCell holds the skill indices that prepareTab built.
     */
    private void updateSkills() {
        switch (subState) {
            case 0:
                if (GameManager.showMessage) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameManager.showMessage = false;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                    if (cursor == 0) {
                        switchScene(0);
                        return;
                    }
                    cursor--;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    // Down stops at the last skill. switchScene keeps this page from opening with
                    // an empty list.
                    cursor = ++cursor >= number ? number - 1 : cursor;
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    subCursor = 0;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    subCursor = 1;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    // Column 1 of World.skills is the required level. A skill above the player's
                    // level only shows a message.
                    if (World.skills[selectedCell[cursor]][1] <= Player.level) {
                        switch (subCursor) {
                            case 0:
                                // Skills whose column 0 is -1 cannot be put on a shortcut. Those
                                // same skills trigger a stat recalculation when levelled.
                                if (World.skills[selectedCell[cursor]][0] == -1) {
                                    MessageBox.getInstance().show(5, "\u88ab\u52a8\u6280\u65e0\u9700\u8bbe\u7f6e".toCharArray());
                                    break;
                                }
                                // subState is set directly, so unlike setSubState no stat
                                // recalculation runs.
                                subState = 1;
                                break;
                            case 1:
                                // Skills stop at level 5.
                                if (Player.skillLevels[selectedCell[cursor]] >= 5) {
                                    MessageBox.getInstance().show(5, "\u8be5\u6280\u80fd\u5df2\u6ee1\u7ea7".toCharArray());
                                    break;
                                }
                                subState = 2;
                                choice = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    MessageBox.getInstance().show(5, "\u672a\u4e60\u5f97\u8be5\u6280\u80fd".toCharArray());
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    switchScene(0);
                }
                return;
            case 1:
                if (GameManager.showMessage) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameManager.showMessage = false;
                        subState = 0;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    column = --column < 0 ? 0 : column;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    column = ++column > 3 ? 3 : column;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    // Type 8 marks a skill in the shortcut slot, which drawCellIcon draws from
                    // World.skills.
                    Player.setShortcut(column, 8, selectedCell[cursor]);
                    MessageBox.getInstance().show(5, "\u8bbe\u7f6e\u6210\u529f\uff01".toCharArray());
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    subState = 0;
                }
                return;
            case 2:
                if (GameManager.showMessage) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameManager.showMessage = false;
                        subState = 0;
                        // The outcome stored in option is applied when the message closes: 1 opens
                        // Billing if it is enabled, 2 applies the level.
                        switch (option) {
                            case 1:
                                if (Billing.isEnabled()) {
                                    Billing.getInstance().open(Billing.shortageEntry, 2);
                                    subState = 3;
                                    GameManager.showBilling = true;
                                }
                                return;
                            case 2:
                                // the level is raised once the message is closed
                                Player.skillLevels[selectedCell[cursor]]++;
                                if (World.skills[selectedCell[cursor]][0] == -1) {
                                    Player.hero.recalcStats();
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8)) {
                    choice = 0;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    choice = 1;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    switch (choice) {
                        case 0:
                            // Cost is the current level times column 7 of the skill. Level 2 with
                            // 150 in column 7 costs 300, and a level 0 skill costs nothing.
                            if (Player.money < Player.skillLevels[selectedCell[cursor]] * World.skills[selectedCell[cursor]][7]) {
                                MessageBox.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                                option = 1;
                                break;
                            }
                            // Money is taken now; the level itself rises only when the success
                            // message is closed.
                            Player.addMoney(-Player.skillLevels[selectedCell[cursor]] * World.skills[selectedCell[cursor]][7]);
                            MessageBox.getInstance().show(5, "\u6280\u80fd\u5347\u7ea7\u6210\u529f".toCharArray());
                            option = 2;
                            break;
                        case 1:
                            subState = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    subState = 0;
                }
                return;
            case 3:
                if (!Billing.getInstance().update()) {
                    GameManager.showBilling = false;
                    GameManager.requestRedraw();
                    subState = 0;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Key handling for the shop tab: a six-column grid over World.shopItems[0], with cursor as the
     * row and subCursor as the column, followed by a quantity dialog in subState 1.
     */
    private void updateShopTab() {
        switch (subState) {
            case 0:
                if (GameCanvas.consumeKey(8)) {
                    if (cursor == 0) {
                        switchScene(0);
                        return;
                    }
                    cursor--;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    // Down moves only when the cell directly below exists.
                    if ((cursor + 1) * 6 + subCursor < number) {
                        cursor++;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    // Left from column 0 wraps to 5 when the row is full and otherwise stays at 0.
                    // With 8 items on row 1, cell 11 is missing, so the column stays 0.
                    subCursor = --subCursor < 0 ? cursor * 6 + 5 < number ? 5 : 0 : subCursor;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    if (cursor * 6 + subCursor < number - 1) {
                        // Right needs a later item to exist and wraps from 5 to 0.
                        subCursor = ++subCursor > 5 ? 0 : subCursor;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(4112) && cursor * 6 + subCursor < number) {
                    subState = 1;
                    column = 1;
                    // Quantity starts at 1, and choice holds the total, twenty times the price
                    // field.
                    choice = ItemData.items[World.shopItems[0][cursor * 6 + subCursor][0]][World.shopItems[0][cursor * 6 + subCursor][1]][2]
                            * 20;
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    switchScene(0);
                }
                return;
            case 1:
                if (GameManager.showMessage) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameManager.showMessage = false;
                        switch (option) {
                            case 1:
                                subState = 0;
                                if (Billing.isEnabled()) {
                                    Billing.getInstance().open(Billing.shortageEntry, 2);
                                    GameManager.showBilling = true;
                                    subState = 2;
                                }
                                break;
                            case 2:
                                subState = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    // Quantity wraps between 1 and 100 and the total follows it: a price field of
                    // 3 and a quantity of 4 give 240.
                    column = --column <= 0 ? 100 : column;
                    choice = column
                            * ItemData.items[World.shopItems[0][cursor * 6 + subCursor][0]][World.shopItems[0][cursor * 6 + subCursor][1]][2]
                            * 20;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    column = ++column > 100 ? 1 : column;
                    choice = column
                            * ItemData.items[World.shopItems[0][cursor * 6 + subCursor][0]][World.shopItems[0][cursor * 6 + subCursor][1]][2]
                            * 20;
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    // The total is compared with money. A shortage sets option 1, so closing the
                    // message can open Billing.
                    if (Player.money < choice) {
                        MessageBox.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                        option = 1;
                        return;
                    }
                    MessageBox.getInstance().show(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
                    Player.addMoney(-choice);
                    // ItemData.create builds a stack of column items, which the bag receives.
                    Player.getInstance().addItem(ItemData.create(World.shopItems[0][cursor * 6 + subCursor][0],
                            World.shopItems[0][cursor * 6 + subCursor][1], column));
                    // option 2 returns to the grid when the success message is closed.
                    option = 2;
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    subState = 0;
                }
                return;
            case 2:
                if (!Billing.getInstance().update()) {
                    GameManager.showBilling = false;
                    GameManager.requestRedraw();
                    subState = 0;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sets number to one past the last cell on bag page cursor + 1 with a non-zero count, so empty
     * cells before it still count: counts at cells 0, 1 and 4 give 5. The scroll and grid cursor
     * go back to the start.
     */
    private void resetSelection() {
        number = 0;
        for (int i = Player.bag[cursor + 1].length - 1; i >= 0; i--) {
            if (Player.bag[cursor + 1][i][2] != 0) {
                number = i + 1;
                break;
            }
        }
        scrollTop = 0;
        subCursor = 0;
        column = 0;
    }

    /**
     * Enters an equipment sub state and resets the cursors it uses. It loops once so that an empty
     * bag page sends state 1 back to state 0.
     */
    private void setSubState(int state) {
        while (true) {
            subState = state;
            switch (state) {
                case 1:
                    if (subCursor * 6 + column >= number) {
                        subCursor = 0;
                        column = 0;
                    }
                    // An empty page falls back to the slot list.
                    if (number <= 0) {
                        state = 0;
                        continue;
                    }
                    break;
                case 2:
                    option = 0;
                    break;
                case 5:
                case 8:
                    // The gem picker and the shortcut panel start at their first cell.
                    pickIndex = 0;
                    pickColumn = 0;
                    break;
                case 9:
                    // Selling starts at a count of 1.
                    pickIndex = 1;
                    break;
                default:
                    break;
            }
            // Stats are recalculated on each state change, so an equip or enhance done just before
            // shows in the hero's values.
            Player.hero.recalcStats();
            return;
        }
    }

    /**
     * Collects the task indices for the task list into selectedCell and their count into number.
     * Index 0 is never listed.
     */
    private void buildTaskList() {
        number = 0;
        for (byte b = 1; b < World.taskNames.length; b++) {
            // A task is listed while its state is 1..98 or -1.
            if (World.taskStates[b] > 0 && World.taskStates[b] < 99 || World.taskStates[b] == -1) {
                number++;
            }
        }
        selectedCell = new short[number];
        int n = 0;
        // running tasks first, finished ones after them
        for (byte b = (byte) (World.taskNames.length - 1); b > 0; b--) {
            // Within each group, higher indices come first. Running tasks 3 and 7 with finished
            // task 5 give the order 7, 3, 5.
            if (World.taskStates[b] > 0 && World.taskStates[b] < 99) {
                selectedCell[n] = (short) b;
                n++;
            }
        }
        for (byte b = (byte) (World.taskNames.length - 1); b > 0; b--) {
            if (World.taskStates[b] == -1) {
                selectedCell[n] = (short) b;
                n++;
            }
        }
    }

    /**
     * Builds the list a tab shows before it is focused, then requests a repaint. Tab 2 gets the
     * bag page count, tab 3 the skill indices, tab 4 the tasks and tab 5 the shop size.
     */
    public final void prepareTab(int tab) {
        switch (tab) {
            case 2:
                resetSelection();
                break;
            case 3:
                // a negative requirement is a flag bit, otherwise it is the level needed
                number = 0;
                for (short s = 0; s < World.skills.length; s++) {
                    if (World.skills[s][1] < 0) {
                        // A requirement of -3 tests bit 1 << 3, value 8, of Player.skillFlags.
                        if ((Player.skillFlags & 1 << -World.skills[s][1]) != 0) {
                            number++;
                        }
                    } else if (World.skills[s][1] <= Player.level) {
                        number++;
                    }
                }
                // The counting pass sizes the array and the second pass fills it with the same
                // test, so the two tests must stay alike.
                selectedCell = new short[number];
                number = 0;
                for (short s = 0; s < World.skills.length; s++) {
                    if (World.skills[s][1] < 0) {
                        if ((Player.skillFlags & 1 << -World.skills[s][1]) != 0) {
                            selectedCell[number] = s;
                            number++;
                        }
                    } else if (World.skills[s][1] <= Player.level) {
                        selectedCell[number] = s;
                        number++;
                    }
                }
                // Clears the item detail fields so no earlier item stays described.
                itemType = 0;
                itemId = 0;
                break;
            case 4:
                buildTaskList();
                break;
            case 5:
                // The shop tab always lists shop row 0.
                number = World.shopItems[0].length;
                break;
            default:
                break;
        }
        GameManager.requestRedraw();
    }

    /**
     * Right raises and left lowers the volume within 0..8, replaying the current sound so the
     * change is heard. Right is checked first, so when it is pressed at the top, left is not
     * looked at in that call.
     */
    public static void updateVolume() {
        if (GameCanvas.consumeKey(1)) {
            if (Sound.volume < 8) {
                Sound.volume++;
                Sound.play(Sound.current);
                return;
            }
        } else if (GameCanvas.consumeKey(2) && Sound.volume > 0) {
            Sound.volume--;
            Sound.play(Sound.current);
        }
    }

    private void resetState() {
        page = 0;
        subState = 0;
        tabIndex = 0;
        cursor = 0;
        subCursor = 0;
        column = 0;
        choice = 0;
        option = 0;
    }

    /**
     * Loops only so that scene 3 can fall back to scene 0 when number is 0.
     */
    public final void switchScene(int scene) {
        // Every scene change starts with all cursors and sub state at zero.
        while (true) {
            page = scene;
            subState = 0;
            cursor = 0;
            subCursor = 0;
            column = 0;
            choice = 0;
            option = 0;
            switch (scene) {
                // Page 0 needs the whole tab strip repainted.
                case 0:
                    GameManager.requestRedraw();
                    break;
                case 3:
                    // The skills page needs the non-empty list that prepareTab(3) built when the
                    // tab was shown.
                    if (number == 0) {
                        scene = 0;
                        continue;
                    }
                    // Skills open with the second button, upgrade, focused.
                    subCursor = 1;
                    break;
                default:
                    break;
            }
            // Marks the new page for painting.
            dirty = true;
            return;
        }
    }

    /**
     * Paints the character page only when dirty is set, then clears it. On page 0 the current
     * tab's view is drawn without focus, because each view compares page with its own number
     * before drawing cursors and details.
     */
    public final void drawPage(Graphics graphics) {
        if (dirty) {
            switch (page) {
                case 0:
                    switch (tabIndex + 1) {
                        case 1:
                            drawStatus(graphics);
                            break;
                        case 2:
                            drawEquipment(graphics);
                            break;
                        case 3:
                            drawSkillMenu(graphics);
                            break;
                        case 4:
                            drawTasks(graphics);
                            break;
                        case 5:
                            drawShop(graphics);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    drawStatus(graphics);
                    break;
                case 2:
                    drawEquipment(graphics);
                    break;
                case 3:
                    drawSkillMenu(graphics);
                    break;
                case 4:
                    drawTasks(graphics);
                    break;
                case 5:
                    drawShop(graphics);
                    break;
                default:
                    break;
            }
            dirty = false;
        }
    }

    /**
     * Paints five help lines from top with a scroll bar. Style 0 picks panel 14 and any other
     * value picks panel 16.
     */
    public final void drawHelp(Graphics graphics, int top, int style) {
        hideLeftKey = true;
        drawPanel(graphics, style == 0 ? 14 : 16, 32, 56, 176, 208);
        drawSoftKeys(graphics, 32, 56, 176, 208);
        uiSprites.drawFrame(graphics, 7, 120, 85);
        drawPanel(graphics, 15, 60, 100, 130, 135);
        // helpLines.length - 5 thumb positions match the scroll limit in update.
        drawScrollBar(graphics, 130, top, helpLines.length - 5, 40, 105, 20);
        Draw.text(graphics, texts[7][7], 1, 107, 80, 0);
        graphics.setColor(16777215);
        for (byte b = 0; b < 5; b++) {
            if (b + top < helpLines.length) {
                // Lines sit 25 pixels apart, starting at y 108.
                graphics.drawString(helpLines[b + top], 120, 108 + b * 25, 17);
            }
        }
    }

    /**
     * Same layout as drawHelp over TitleScreen.aboutLines, with a larger scroll thumb.
     */
    public final void drawAbout(Graphics graphics, int top) {
        hideLeftKey = true;
        drawPanel(graphics, 16, 32, 56, 176, 208);
        drawSoftKeys(graphics, 32, 56, 176, 208);
        uiSprites.drawFrame(graphics, 7, 120, 85);
        drawPanel(graphics, 15, 60, 100, 130, 135);
        drawScrollBar(graphics, 130, top, TitleScreen.aboutLines.length - 5, 40, 105, 35);
        Draw.text(graphics, TitleScreen.captions[4], 0, 120, 85, 2);
        graphics.setColor(16777215);
        for (byte b = 0; b < 5; b++) {
            if (b + top < TitleScreen.aboutLines.length) {
                graphics.drawString(TitleScreen.aboutLines[b + top], 120, 108 + b * 25, 17);
            }
        }
    }

    /**
     * Paints the shop tab: a 6 by 4 frame grid with item icons and, while focused, a highlight
     * plus the focused item's level, price and stats. subState 1 paints the quantity dialog
     * instead.
     */
    private void drawShop(Graphics graphics) {
        switch (subState) {
            case 0:
                drawTitleBar(graphics, 5);
                drawTabs(graphics, 4);
                for (byte b = 0; b < 6; b++) {
                    for (byte b1 = 0; b1 < 4; b1++) {
                        uiSprites.drawFrame(graphics, 4, 60 + b * 24, 122 + b1 * 24);
                    }
                }
                for (byte b = 0; b < number; b++) {
                    // Item b sits in column b % 6 and row b / 6.
                    drawCellIcon(graphics, World.shopItems[0][b][0], World.shopItems[0][b][1], 61 + b % 6 * 24, 112 + b / 6 * 24);
                }
                // Details appear only while the tab is focused.
                if (page == 5) {
                    graphics.setColor(16711798);
                    graphics.drawRect(49 + subCursor * 24, 101 + cursor * 24, 22, 22);
                    graphics.setColor(9243499);
                    graphics.drawRect(50 + subCursor * 24, 102 + cursor * 24, 20, 20);
                    itemType = World.shopItems[0][cursor * 6 + subCursor][0];
                    itemId = World.shopItems[0][cursor * 6 + subCursor][1];
                    drawItemName(graphics, itemType, itemId, 47, 218, 0);
                    Draw.number(graphics, ItemData.items[itemType][itemId][1], 110, 220, 1, 24);
                    graphics.setColor(6965292);
                    Draw.text(graphics, texts[1][0], 1, 120, 218, 0);
                    Draw.text(graphics, texts[3][8], 1, 143, 218, 0);
                    // The price shown is twenty times the price field, the amount updateShopTab
                    // charges.
                    Draw.number(graphics, ItemData.items[itemType][itemId][2] * 20, 170, 220, 1, 20);
                    // Column 5 counts stat pairs, each a stat id at 6 + 2i and a value at 7 + 2i,
                    // laid out two per row.
                    for (byte b = 0; b < ItemData.items[itemType][itemId][5]; b++) {
                        graphics.setColor(6965292);
                        Draw.text(graphics, texts[2][ItemData.items[itemType][itemId][6 + (b << 1)]], 1, 47 + (b & 1) * 97,
                                234 + (b >> 1) * 15, 0);
                        Draw.number(graphics, ItemData.items[itemType][itemId][7 + (b << 1)], 75 + (b & 1) * 97,
                                236 + (b >> 1) * 15, 1, 0);
                    }
                }
                drawMoney(graphics);
                return;
            case 1:
                drawPanel(graphics, 15, 56, 106, 128, 111);
                drawSoftKeys(graphics, 56, 106, 128, 111);
                graphics.setColor(6965292);
                Draw.text(graphics, texts[3][7], 1, 120, 136, 3);
                drawItemName(graphics, World.shopItems[0][cursor * 6 + subCursor][0],
                        World.shopItems[0][cursor * 6 + subCursor][1], 120, 150, 3);
                graphics.setColor(6965292);
                Draw.text(graphics, texts[3][3], 1, 82, 156, 0);
                Draw.text(graphics, texts[3][4], 1, 82, 172, 0);
                uiSprites.drawFrameTransformed(graphics, 8, 116, 156, 0);
                uiSprites.drawFrameTransformed(graphics, 8, 161, 156, 1);
                // Quantity and total come from column and choice, as updateShopTab left them.
                Draw.number(graphics, column, 144, 162, 1, 3);
                Draw.number(graphics, choice, 154, 177, 1, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the task prompt outside the tab. The list is built first, then cursors are reset,
     * which leaves number and selectedCell in place for drawDescription.
     */
    public final void openTasks() {
        buildTaskList();
        resetState();
        GameManager.showPrompt = true;
    }

    public final void drawDescription(Graphics graphics) {
        if (GameManager.showPrompt && cursor < number) {
            drawPanel(graphics, 15, 0, 255, 240, 65);
            graphics.setColor(16711680);
            for (int i = 0; i < World.taskTexts[selectedCell[cursor]].length; i++) {
                Draw.glyph(graphics, World.taskTexts[selectedCell[cursor]][i], -1, 10 + i % 18 * 12, 265 + i / 18 * 12);
            }
        }
    }

    private void drawTasks(Graphics graphics) {
        hideLeftKey = true;
        drawTitleBar(graphics, 4);
        drawTabs(graphics, 3);
        // Keeps the cursor on the second visible row where it can: top = cursor - 1, clamped to
        // 0..number - 3. With 10 tasks and cursor 9, top is 7.
        scrollTop = (scrollTop = cursor - 1) <= 0 ? 0 : scrollTop > number - 3 && number - 3 >= 0 ? number - 3 : scrollTop;
        drawListFrame(graphics, 1, page == 4, cursor, scrollTop, number, 140, 3, 55, 95);
        for (byte b = 0; b < 3; b++) {
            if (number > 0) {
                if (scrollTop + b < number) {
                    // Finished tasks, state -1, are drawn in a different colour from running ones.
                    if (World.taskStates[selectedCell[b + scrollTop]] == -1) {
                        graphics.setColor(6118749);
                    } else {
                        graphics.setColor(16765491);
                    }
                    Draw.text(graphics, World.taskNames[selectedCell[b + scrollTop]], -1, 126, 111 + b * 26, 2);
                } else {
                    graphics.setColor(16777215);
                    // Rows without a task show a placeholder caption.
                    Draw.text(graphics, texts[3][12], -1, 126, 111 + b * 26, 2);
                }
            } else {
                graphics.setColor(16777215);
                Draw.text(graphics, texts[3][12], -1, 126, 111 + b * 26, 2);
            }
        }
        if (page == 4 && cursor < number) {
            graphics.setColor(65280);
            for (int i = 0; i < World.taskTexts[selectedCell[cursor]].length; i++) {
                // The focused task's text, 13 glyphs per line.
                Draw.glyph(graphics, World.taskTexts[selectedCell[cursor]][i], -1, 40 + i % 13 * 12, 197 + i / 13 * 12);
            }
        }
    }

    /**
     * Paints the skills tab: two skills per view with their buttons and level pips, the focused
     * skill's name, level and text, and the shortcut or upgrade dialogs for subStates 1 and 2.
     */
    private void drawSkillMenu(Graphics graphics) {
        switch (subState) {
            case 0:
                drawTitleBar(graphics, 3);
                drawTabs(graphics, 2);
                // Top is cursor - 1, clamped to 0..number - 1. With 6 skills it is 0 for cursor 1
                // and 4 for cursor 5.
                scrollTop = (scrollTop = cursor - 1) <= 0 ? 0 : scrollTop > number - 1 && number - 1 >= 0 ? number - 1 : scrollTop;
                drawListFrame(graphics, 4, page == 3, cursor, scrollTop, number, 145, 2, 51, 95);
                for (byte b = 0; b < 2 && scrollTop + b < number; b++) {
                    uiSprites.drawFrame(graphics, 4, 75, 120 + b * 40);
                    drawCellIcon(graphics, 8, selectedCell[scrollTop + b], 76, 110 + b * 40);
                    for (byte b1 = 0; b1 < 2; b1++) {
                        // Buttons of the focused skill show the subCursor choice; the others are
                        // drawn plain.
                        if (page == 3 && cursor == scrollTop + b) {
                            if (subCursor == b1) {
                                uiSprites.drawFrame(graphics, 1, 120 + b1 * 48, 120 + b * 40);
                                graphics.setColor(16777215);
                                Draw.text(graphics, texts[3][b1], -1, 120 + b1 * 48, 112 + b * 40, 2);
                            } else {
                                uiSprites.drawFrame(graphics, 2, 120 + b1 * 48, 120 + b * 40);
                                Draw.text(graphics, texts[3][b1], 0, 120 + b1 * 48, 112 + b * 40, 2);
                            }
                        } else {
                            uiSprites.drawFrame(graphics, 2, 120 + b1 * 48, 120 + b * 40);
                            graphics.setColor(10385735);
                            Draw.text(graphics, texts[3][b1], 0, 120 + b1 * 48, 112 + b * 40, 2);
                        }
                    }
                    uiSprites.drawFrameTransformed(graphics, 22, 56, 125 + b * 40, 0);
                    // One pip per skill level, 26 pixels apart.
                    for (byte b1 = 0; b1 < Player.skillLevels[selectedCell[scrollTop + b]]; b1++) {
                        uiSprites.drawFrameTransformed(graphics, 17, 61 + b1 * 26, 127 + b * 40, 0);
                    }
                }
                if (page == 3) {
                    graphics.setColor(65280);
                    Draw.text(graphics, World.skillNames[selectedCell[cursor]], -1, 43, 197, 0);
                    // Only skills with a positive level requirement show their level.
                    if (World.skills[selectedCell[cursor]][1] > 0) {
                        Draw.number(graphics, Player.skillLevels[selectedCell[cursor]], 185, 199, 1, 0);
                        Draw.text(graphics, texts[3][9], -1, 150, 197, 0);
                    }
                    for (int i = 0; i < World.skillTexts[selectedCell[cursor]].length; i++) {
                        // Twelve glyphs per line, 13 pixels between lines.
                        Draw.glyph(graphics, World.skillTexts[selectedCell[cursor]][i], -1, 45 + i % 12 * 12, 210 + i / 12 * 13);
                    }
                    return;
                }
                break;
            case 1:
                drawShortcutPanel(graphics, 90, column);
                return;
            case 2:
                drawPanel(graphics, 15, 56, 105, 128, 116);
                drawSoftKeys(graphics, 56, 105, 128, 116);
                graphics.setColor(16705972);
                Draw.text(graphics, texts[3][10], -1, 73, 122, 0);
                // The same cost formula that updateSkills charges.
                Draw.number(graphics, Player.skillLevels[selectedCell[cursor]] * World.skills[selectedCell[cursor]][7], 133, 123, 1, 0);
                for (byte b = 0; b < 2; b++) {
                    if (b == choice) {
                        uiSprites.drawFrame(graphics, 2, 120, 156 + b * 24);
                        graphics.setColor(16079153);
                    } else {
                        uiSprites.drawFrame(graphics, 1, 120, 156 + b * 24);
                        graphics.setColor(10385735);
                    }
                    // The two button captions are texts[3][1] and texts[3][11].
                    Draw.text(graphics, texts[3][1 + b * 10], -1, 120, 147 + b * 24, 2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints the equipment tab: title, tabs, the five slots, the bag grid of page cursor + 1 and
     * the focused item's details, then the pop-up for the current subState.
     */
    private void drawEquipment(Graphics graphics) {
        // pop-up states redraw the item list only when asked to
        boolean redrawList = true;
        switch (subState) {
            case 0:
            case 1:
                break;
            default:
                if (refreshItems) {
                    refreshItems = false;
                } else {
                    redrawList = false;
                }
                break;
        }
        if (redrawList) {
            drawTitleBar(graphics, 2);
            drawTabs(graphics, 1);
            // Slot b shows the item in Player.equipped[b + 1]. Slot 4 shows a fixed type 5 icon
            // instead.
            for (byte b = 0; b < 5; b++) {
                uiSprites.drawFrame(graphics, 2, 55, 115 + b * 20);
                uiSprites.drawFrame(graphics, 4, 85, 117 + b * 20);
                if (page == 2 && cursor == b) {
                    uiSprites.drawFrame(graphics, 1, 55, 115 + b * 20);
                    uiSprites.drawFrame(graphics, 3, 85, 117 + b * 20);
                }
                if (b == 4) {
                    drawCellIcon(graphics, 5, 0, 86, 107 + b * 20);
                } else {
                    drawCellIcon(graphics, Player.equipped[b + 1][0], Player.equipped[b + 1][1], 86, 107 + b * 20);
                }
                if (cursor == b && page == 2) {
                    graphics.setColor(16777215);
                    Draw.text(graphics, texts[4][b], -1, 45, 101 + b * 20, 0);
                } else {
                    Draw.text(graphics, texts[4][b], 0, 45, 101 + b * 20, 0);
                }
            }
            // The bag has (number + 4) / 3 rows, so 7 cells give 3. Top is subCursor - 1, clamped
            // to 0..rows - 4.
            scrollTop = (scrollTop = subCursor - 1) <= 0 ? 0
                    : scrollTop > (number + 4) / 3 - 4 && (number + 4) / 3 - 4 >= 0 ? (number + 4) / 3 - 4 : scrollTop;
            drawListFrame(graphics, 5, page == 2, subCursor, scrollTop, (number + 4) / 3, 105, 4, 100, 95);
            for (byte b = 0; b < 4; b++) {
                for (byte b1 = 0; b1 < 3; b1++) {
                    uiSprites.drawFrame(graphics, 4, 117 + b1 * 22, 123 + b * 24);
                    if (subState == 1 && subCursor == scrollTop + b && column == b1) {
                        uiSprites.drawFrame(graphics, 3, 117 + b1 * 22, 123 + b * 24);
                    }
                    // Cells past number are left as empty frames.
                    if ((scrollTop + b) * 3 + b1 < number) {
                        drawCellCount(graphics, Player.bag[cursor + 1][(scrollTop + b) * 3 + b1][0],
                                Player.bag[cursor + 1][(scrollTop + b) * 3 + b1][1],
                                Player.bag[cursor + 1][(scrollTop + b) * 3 + b1][2], 118 + b1 * 22, 113 + b * 24);
                    }
                }
            }
            if (page == 2) {
                short[] item = null;
                // The item described is the equipped one on the slot list, the bag cell under the
                // cursor in the grid, and selectedCell in the pop-ups.
                switch (subState) {
                    case 0:
                        if (cursor != 4) {
                            item = Player.equipped[cursor + 1];
                        }
                        break;
                    case 1:
                        item = Player.bag[cursor + 1][subCursor * 3 + column];
                        break;
                    default:
                        item = selectedCell;
                        break;
                }
                // Slot 4 has no equipped item, so itemType 0 skips the details.
                if (subState == 0 && cursor == 4) {
                    itemType = 0;
                    itemStat = 0;
                } else {
                    itemType = item[0];
                    itemId = item[1];
                    itemLevel = item[3];
                    itemStat = item[4];
                }
                if (itemType != 0) {
                    if (subState == 1) {
                        graphics.setColor(16711798);
                        graphics.drawRect(106 + column * 22, 102 + (subCursor - scrollTop) * 24, 22, 22);
                        graphics.setColor(9243499);
                        graphics.drawRect(107 + column * 22, 103 + (subCursor - scrollTop) * 24, 20, 20);
                    }
                    drawItemName(graphics, itemType, itemId, 58, 215, 0);
                    // Type 5 items show no level requirement.
                    if (itemType != 5) {
                        graphics.setColor(6965292);
                        Draw.text(graphics, texts[1][12], 1, 120, 215, 0);
                        Draw.number(graphics, ItemData.items[itemType][itemId][1], 175, 217, 1, 0);
                    }
                    graphics.setColor(6965292);
                    // A type 5 item with flag 2 shows a text description in place of stats.
                    if (ItemData.items[itemType][itemId][4] == 2 && itemType == 5) {
                        drawGemDescription(graphics, itemType, ItemData.items[itemType][itemId][6], 58, 230, 0);
                    } else {
                        for (int i = 0; i < ItemData.items[itemType][itemId][5]; i++) {
                            statId = ItemData.items[itemType][itemId][6 + (i << 1)];
                            Draw.text(graphics, texts[2][statId], 1, 58 + i % 2 * 70, 232 + (i / 2 << 4), 0);
                            // Stat values are scaled by ItemData.statValue for the item's
                            // enhancement level.
                            Draw.number(graphics, ItemData.statValue(statId, ItemData.items[itemType][itemId][7 + (i << 1)], itemLevel),
                                    90 + i % 2 * 70, 234 + (i / 2 << 4), 1, 0);
                        }
                    }
                }
            }
        }
        switch (subState) {
            case 2:
                // The panel grows with the action count and stays centred on y 160: five actions
                // give a top of 88 and a height of 144.
                drawPanel(graphics, 15, 56, 148 - 12 * SUB_STATE_LISTS[choice].length, 128, 24 + 24 * SUB_STATE_LISTS[choice].length);
                drawSoftKeys(graphics, 56, 148 - 12 * SUB_STATE_LISTS[choice].length, 128, 24 + 24 * SUB_STATE_LISTS[choice].length);
                for (byte b = 0; b < SUB_STATE_LISTS[choice].length; b++) {
                    drawPanel(graphics, b == option ? 11 : 15, 80, 148 - 12 * SUB_STATE_LISTS[choice].length + 12 + b * 24, 80, 20);
                    Draw.text(graphics, texts[5][SUB_STATE_LISTS[choice][b] - 3], 1, 120,
                            158 - 12 * SUB_STATE_LISTS[choice].length + 12 + b * 24, 2);
                }
                return;
            case 3:
                drawPanel(graphics, 15, 16, 36, 208, 248);
                drawSoftKeys(graphics, 16, 36, 208, 248);
                uiSprites.drawFrame(graphics, 17, 57, 93);
                drawCellIcon(graphics, selectedCell[0], selectedCell[1], 57, 93);
                drawItemName(graphics, selectedCell[0], selectedCell[1], 80, 80, 0);
                graphics.setColor(16705972);
                Draw.text(graphics, texts[6][0], -1, 50, 116, 0);
                // Shows the current level, an arrow and the next level, then the cost of reaching
                // that next level.
                Draw.number(graphics, selectedCell[3], 110, 118, 1, 0);
                uiSprites.drawFrameTransformed(graphics, 37, 120, 116, 0);
                Draw.number(graphics, selectedCell[3] + 1, 134, 118, 1, 0);
                Draw.text(graphics, texts[6][1], -1, 50, 130, 0);
                Draw.number(graphics, ItemData.upgradeCost(selectedCell[0], selectedCell[1], selectedCell[3] + 1), 110, 132, 1, 0);
                drawPanel(graphics, 0, 45, 146, 150, 108);
                graphics.setColor(6965292);
                for (byte b = 0; b < ItemData.items[selectedCell[0]][selectedCell[1]][5]; b++) {
                    Draw.text(graphics, texts[2][ItemData.items[selectedCell[0]][selectedCell[1]][6 + (b << 1)]], -1, 51, 152 + b * 14, 0);
                    // Each stat is shown at the current level and at the next one.
                    Draw.number(graphics, ItemData.statValue(ItemData.items[selectedCell[0]][selectedCell[1]][6 + (b << 1)],
                            ItemData.items[selectedCell[0]][selectedCell[1]][7 + (b << 1)], selectedCell[3]), 98, 154 + b * 14, 1, 17);
                    uiSprites.drawFrameTransformed(graphics, 37, 120, 152 + b * 14, 0);
                    Draw.number(graphics,
                            ItemData.statValue(ItemData.items[selectedCell[0]][selectedCell[1]][6 + (b << 1)],
                                    ItemData.items[selectedCell[0]][selectedCell[1]][7 + (b << 1)], selectedCell[3] + 1),
                            156, 154 + b * 14, 1, 17);
                }
                return;
            case 4:
                drawPanel(graphics, 15, 16, 36, 208, 248);
                drawSoftKeys(graphics, 16, 36, 208, 248);
                uiSprites.drawFrame(graphics, 17, 57, 93);
                drawCellIcon(graphics, selectedCell[0], selectedCell[1], 57, 93);
                drawItemName(graphics, selectedCell[0], selectedCell[1], 80, 80, 0);
                drawSockets(graphics, selectedCell, 80, 94);
                graphics.setColor(16705972);
                Draw.text(graphics, texts[6][2], -1, 50, 116, 0);
                Draw.number(graphics, selectedCell[4], 110, 118, 1, 0);
                uiSprites.drawFrameTransformed(graphics, 37, 120, 116, 0);
                Draw.number(graphics, selectedCell[4] + 1, 134, 118, 1, 0);
                Draw.text(graphics, texts[6][3], -1, 50, 130, 0);
                // The socket cost for the next count, the value updateEquipment checks.
                Draw.number(graphics, ItemData.socketCost(selectedCell[0], selectedCell[1], selectedCell[4] + 1), 110, 132, 1, 0);
                return;
            case 5:
                drawPanel(graphics, 15, 32, 56, 176, 208);
                drawSoftKeys(graphics, 32, 56, 176, 208);
                uiSprites.drawFrame(graphics, 17, 57, 93);
                drawCellIcon(graphics, selectedCell[0], selectedCell[1], 57, 93);
                drawItemName(graphics, selectedCell[0], selectedCell[1], 80, 80, 0);
                drawSockets(graphics, selectedCell, 80, 94);
                // Gem rows are (gemCount + 3) / 4, so 9 gems give 3. Top is pickIndex - 1, clamped
                // to 0..rows - 2.
                scrollTop = (scrollTop = pickIndex - 1) <= 0 ? 0
                        : scrollTop > (gemCount + 3) / 4 - 2 && (gemCount + 3) / 4 - 2 >= 0 ? (gemCount + 3) / 4 - 2 : scrollTop;
                drawListFrame(graphics, 3, true, pickIndex, scrollTop, gemCount + 3 >> 2, 136, 2, 52, 120);
                for (byte b = 0; b < 2; b++) {
                    for (byte b1 = 0; b1 < 4; b1++) {
                        uiSprites.drawFrame(graphics, 17, 72 + (b1 << 5), 140 + (b << 5));
                        if ((scrollTop + b << 2) + b1 < gemCount) {
                            drawCellCount(graphics, 5, Player.bag[5][gemIndices[(scrollTop + b << 2) + b1]][1],
                                    Player.bag[5][gemIndices[(scrollTop + b << 2) + b1]][2], 72 + (b1 << 5), 140 + (b << 5));
                        }
                        if (pickIndex == scrollTop + b && pickColumn == b1) {
                            // Panel style 100 draws a frame around the focused gem cell.
                            drawPanel(graphics, 100, 72 + (b1 << 5), 140 + (b << 5), 30, 30);
                        }
                    }
                }
                drawPanel(graphics, 0, 52, 193, 136, 42);
                // statId holds the focused gem's id here, and itemStat holds each of its stat ids.
                statId = Player.bag[5][gemIndices[(pickIndex << 2) + pickColumn]][1];
                drawItemName(graphics, 5, statId, 57, 199, 0);
                graphics.setColor(6965292);
                for (int i = 0; i < ItemData.items[5][statId][5]; i++) {
                    itemStat = ItemData.items[5][statId][6 + (i << 1)];
                    Draw.text(graphics, texts[2][itemStat], -1, 57 + ((i & 1) << 6), 216 + (i >> 1) * 13, 0);
                    Draw.number(graphics, ItemData.items[5][statId][7 + (i << 1)], 83 + ((i & 1) << 6), 216 + (i >> 1) * 13, 1, 0);
                }
                return;
            case 8:
                drawShortcutPanel(graphics, 93, pickIndex);
                return;
            case 9:
                // The sell dialog is not drawn while a message is shown.
                if (!GameManager.showMessage) {
                    drawPanel(graphics, 15, 56, 106, 128, 111);
                    drawSoftKeys(graphics, 56, 106, 128, 111);
                    graphics.setColor(6965292);
                    Draw.text(graphics, texts[3][2], -1, 120, 136, 3);
                    drawItemName(graphics, selectedCell[0], selectedCell[1], 120, 150, 3);
                    graphics.setColor(6965292);
                    Draw.text(graphics, texts[3][3], -1, 82, 156, 0);
                    Draw.text(graphics, texts[3][4], -1, 82, 172, 0);
                    // The count arrows appear only when the stack has more than one item.
                    if (selectedCell[2] > 1) {
                        uiSprites.drawFrameTransformed(graphics, 8, 116, 156, 0);
                        uiSprites.drawFrameTransformed(graphics, 8, 161, 156, 1);
                    }
                    Draw.number(graphics, pickIndex, 144, 162, 1, 3);
                    // The total is five times the price field per item, what updateEquipment pays.
                    Draw.number(graphics, ItemData.items[selectedCell[0]][selectedCell[1]][2] * 5 * pickIndex, 154, 177, 1, 3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints the four shortcut slots 32 pixels apart under a caption at y, highlighting slot
     * selected.
     */
    private void drawShortcutPanel(Graphics graphics, int y, int selected) {
        drawPanel(graphics, 15, 40, y, 160, 100);
        drawSoftKeys(graphics, 40, y, 160, 100);
        graphics.setColor(16705972);
        Draw.text(graphics, texts[3][5], -1, 120, y + 33, 3);
        for (int slot = 0; slot < 4; slot++) {
            uiSprites.drawFrame(graphics, 4, 72 + (slot << 5), y + 55);
            // Empty slots (type 0) and skills (type 8) show only an icon. Items also show how many
            // the player carries, from Player.countItems.
            switch (Player.quickSlots[slot][0]) {
                case 0:
                case 8:
                    drawCellIcon(graphics, Player.quickSlots[slot][0], Player.quickSlots[slot][1], 73 + (slot << 5), y + 45);
                    break;
                default:
                    drawCellCount(graphics, Player.quickSlots[slot][0], Player.quickSlots[slot][1],
                            Player.countItems(Player.quickSlots[slot][0], Player.quickSlots[slot][1]), 73 + (slot << 5), y + 45);
                    break;
            }
            if (selected == slot) {
                graphics.setColor(16711798);
                graphics.drawRect(61 + (slot << 5), y + 34, 22, 22);
                graphics.setColor(9243499);
                graphics.drawRect(62 + (slot << 5), y + 35, 20, 20);
            }
            for (int i = 0; i < keyIcons.length; i++) {
                // Each slot carries its own key hint frame from keyIcons.
                World.hudSheet.drawFrameTransformed(graphics, keyIcons[slot], 75 + (slot << 5), y + 47, 0);
            }
        }
    }

    /**
     * Draws nothing for type 0. For type 8 it draws the skill's icon from World.skills column 5.
     * For items it draws two layers: column 3 of the item data beneath column 0.
     */
    public static void drawCellIcon(Graphics graphics, int type, int id, int x, int y) {
        switch (type) {
            case 0:
                return;
            case 8:
                icons.draw(graphics, World.skills[id][5], x, y);
                return;
            default:
                icons.draw(graphics, ItemData.items[type][id][3], x, y);
                icons.draw(graphics, ItemData.items[type][id][0], x, y);
                return;
        }
    }

    /**
     * Draws the icon with its count at the top left. A count of 0 or less draws an empty cell
     * through type 0.
     */
    public final void drawCellCount(Graphics graphics, int type, int id, int count, int x, int y) {
        if (count > 0) {
            drawCellIcon(graphics, type, id, x, y);
            Draw.number(graphics, count, x - 9, y - 8, 5, 0);
            return;
        }
        drawCellIcon(graphics, 0, 0, x, y);
    }

    /**
     * Money icon and Player.money, shared by the status and shop tabs.
     */
    private static void drawMoney(Graphics graphics) {
        uiSprites.drawFrameTransformed(graphics, 25, 85, 251, 0);
        Draw.number(graphics, Player.money, 100, 255, 1, 6);
    }

    /**
     * Paints the status tab: portrait, health, mana and experience bars, level, eight stats and
     * money.
     */
    private void drawStatus(Graphics graphics) {
        hideLeftKey = true;
        drawTitleBar(graphics, 1);
        drawTabs(graphics, 0);
        drawPanel(graphics, 4, 40, 100, 65, 65);
        drawPanel(graphics, 4, 105, 100, 95, 80);
        Draw.image(graphics, heroPic, 0, 72, 161, 33);
        for (byte b = 0; b < 3; b++) {
            graphics.setColor(65280);
            Draw.text(graphics, texts[1][b + 1], 0, 108, 113 + b * 23, 0);
            int y = 120 + b * 23;
            switch (b) {
                case 0:
                    uiSprites.drawFrame(graphics, 6, 165, y);
                    Draw.fraction(graphics, Player.hero.hp, Player.hero.getStat((byte) 5), 165, y - 4, b);
                    // Bar length is 59 pixels times the fraction, so 30 of 120 health gives 14.
                    drawPanel(graphics, 5, 169, y + 1, 59 * Player.hero.hp / Player.hero.getStat((byte) 5), 5);
                    break;
                case 1:
                    uiSprites.drawFrame(graphics, 6, 165, y);
                    Draw.fraction(graphics, Player.mana, Player.maxMana, 165, y - 4, b);
                    drawPanel(graphics, 6, 169, y + 1, 59 * Player.mana / Player.maxMana, 5);
                    break;
                case 2:
                    uiSprites.drawFrame(graphics, 6, 165, y);
                    // Experience is shown as a percentage of Player.expToNext.
                    Draw.fraction(graphics, Player.exp * 100 / Player.expToNext(), 100, 165, y - 4, b);
                    drawPanel(graphics, 7, 169, y + 1, 59 * Player.exp / Player.expToNext(), 5);
                    break;
                default:
                    break;
            }
        }
        graphics.setColor(65280);
        Draw.text(graphics, texts[1][4], 0, 43, 167, 0);
        Draw.number(graphics, Player.level, 75, 173, 1, 6);
        graphics.setColor(65280);
        graphics.setColor(6965292);
        for (byte b = 0; b < 8; b++) {
            // Two stats per row, 75 pixels apart, in statOrder.
            Draw.text(graphics, texts[2][statOrder[b]], 1, 44 + (b & 1) * 75, 195 + b / 2 * 15, 0);
            Draw.number(graphics, Player.hero.getStat(statOrder[b]), 79 + (b & 1) * 75, 199 + b / 2 * 15, 2, 6);
        }
        drawMoney(graphics);
    }

    /**
     * Resets the cursors and forces the next drawPage to paint.
     */
    public final void refresh() {
        resetState();
        dirty = true;
    }

    /**
     * Paints count menu rows spread over 175 pixels, the selected one in style 11 and three pixels
     * higher, plus the looping sprite at 160, 74.
     */
    public final void drawMenuList(Graphics graphics, int count, int selected) {
        drawPanel(graphics, 17, 32, 56, 176, 208);
        drawSoftKeys(graphics, 32, 56, 176, 208);
        for (byte b = 0; b < count; b++) {
            if (b == selected) {
                drawPanel(graphics, 11, 62, 74 + b * 175 / count, 116, 33);
            } else {
                drawPanel(graphics, 15, 62, 77 + b * 175 / count, 116, 33);
            }
        }
        if (spriteShow != null && imgResult != null) {
            spriteShow.posX = 160;
            spriteShow.posY = 74;
            // Switching back to action 0 restarts it at frame 0. Each call then advances one
            // frame.
            if (spriteShow.action != 0) {
                spriteShow.frame = 0;
                spriteShow.action = 0;
            }
            spriteShow.paint(graphics);
            spriteShow.nextFrame();
        }
    }

    /**
     * Paints eight rising volume bars and the arrows that still apply.
     */
    public final void drawVolume(Graphics graphics, int style) {
        hideLeftKey = true;
        drawPanel(graphics, style == 0 ? 14 : 16, 32, 56, 176, 208);
        drawSoftKeys(graphics, 32, 56, 176, 208);
        uiSprites.drawFrame(graphics, 7, 120, 82);
        Draw.text(graphics, texts[7][11], 1, 96, 77, 0);
        for (int i = 0; i < 8; i++) {
            // Bar i is (i + 1) * 2 pixels tall, with its top at 146 + (7 - i) * 2, so all bottoms
            // meet at y 162. Bars below Sound.volume are red.
            Draw.drawLayer(graphics, i < Sound.volume ? 16711680 : 16777215, 80 + i * 10 + 4, 146 + (7 - i << 1), 9, i + 1 << 1);
        }
        // The left arrow is hidden at volume 0 and the right arrow at volume 8.
        if (Sound.volume != 0) {
            uiSprites.drawFrameTransformed(graphics, 8, 69, 150, 0);
        }
        if (Sound.volume != 8) {
            uiSprites.drawFrameTransformed(graphics, 8, 171, 149, 1);
        }
    }

    /**
     * Draws the five tab buttons 32 pixels apart from x 54, the current tab's caption at the top,
     * and the soft key icons.
     */
    private void drawTabs(Graphics graphics, int tab) {
        for (int i = 0; i < 5; i++) {
            uiSprites.drawFrame(graphics, i == tab ? 1 : 2, 54 + (i << 5), 80);
            if (i == tab) {
                graphics.setColor(16777215);
                Draw.text(graphics, texts[0][i], -1, 54 + (i << 5), 72, 2);
            } else {
                Draw.text(graphics, texts[0][i], 0, 54 + (i << 5), 72, 2);
            }
        }
        Draw.text(graphics, texts[0][tab], 1, 120, 45, 2);
        // hideLeftKey hides the left key once and is cleared here.
        if (!hideLeftKey) {
            uiSprites.drawFrameTransformed(graphics, 18, 40, 247, 0);
        } else {
            hideLeftKey = false;
        }
        uiSprites.drawFrameTransformed(graphics, 19, 185, 247, 0);
    }

    /**
     * Draws the soft key icons at the bottom corners of a panel. The left one is skipped once when
     * hideLeftKey is set.
     */
    private void drawSoftKeys(Graphics graphics, int x, int y, int width, int height) {
        if (!hideLeftKey) {
            uiSprites.drawFrameTransformed(graphics, 18, x + 3, y + height - 18, 0);
        } else {
            hideLeftKey = false;
        }
        uiSprites.drawFrameTransformed(graphics, 19, x + width - 17, y + height - 18, 0);
    }

    /**
     * Paints a list background and scroll bar in one of six layouts. Styles 1, 2 and 4 also
     * highlight the row of the selected item while focused. Row height, panel size and bar
     * position differ per style.
     */
    private void drawListFrame(Graphics graphics, int style, boolean focused, int selected, int top, int total, int width,
            int rows, int x, int y) {
        switch (style) {
            case 0:
                drawPanel(graphics, 4, x, y, width, rows * 23 + 7);
                drawScrollBar(graphics, rows * 21 + 1, selected, total, x + 75, y + 8, 20);
                return;
            case 1:
                drawPanel(graphics, 4, x + 3, y, width, rows * 26 + 6);
                for (int i = 0; i < rows; i++) {
                    // Row i shows item top + i, so only the selected item's row gets the
                    // highlight.
                    if (top + i == selected && focused) {
                        drawPanel(graphics, 22, x + 6, y + 4 + i * 26, width - 8, 24);
                    } else {
                        drawPanel(graphics, 4, x + 6, y + 4 + i * 26, width - 8, 24);
                    }
                }
                drawScrollBar(graphics, rows * 24 + 2, selected, total, x - 15, y + 6, 20);
                return;
            case 2:
                drawPanel(graphics, 4, x + 3, y, width, rows * 26 + 8);
                for (int i = 0; i < rows; i++) {
                    if (top + i == selected && focused) {
                        drawPanel(graphics, 22, x + 5, y + 4 + i * 26, width - 5, 26);
                    }
                }
                drawScrollBar(graphics, rows * 26 + 2, selected, total, x - 15, y + 3, 20);
                return;
            case 3:
                drawPanel(graphics, 5, x, y, width, rows * 32 + 8);
                drawScrollBar(graphics, rows * 32 + 2, selected, total, x - 15, y + 3, 20);
                return;
            case 4:
                drawPanel(graphics, 4, x + 2, y, width + 5, rows * 34 + 17);
                for (int i = 0; i < rows; i++) {
                    if (top + i == selected && focused) {
                        drawPanel(graphics, 22, x + 4, y + 2 + i * 41, width, 40);
                    }
                }
                drawScrollBar(graphics, rows * 34 + 2, selected, total, x - 15, y + 6, 20);
                return;
            case 5:
                drawPanel(graphics, 4, x, y, width, rows * 23 + 15);
                drawScrollBar(graphics, rows * 21 + 1, selected, total, x + 75, y + 15, 20);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a track with end arrows and a thumb placed by position out of total entries.
     */
    private void drawScrollBar(Graphics graphics, int height, int position, int total, int x, int y, int thumb) {
        drawPanel(graphics, 21, x, y - 3, 18, height);
        uiSprites.drawFrameTransformed(graphics, 2, x, y - 4, 0);
        uiSprites.drawFrameTransformed(graphics, 2, x, y + height - 13, 2);
        // With one entry or none the thumb is left out, which also keeps the division below away
        // from zero. The thumb top is y + position * (height - thumb) / (total - 1): height 130,
        // thumb 20, total 21 and position 10 give y + 55.
        if (total > 1) {
            uiSprites.drawFrameTransformed(graphics, 6, x + 2, y + position * (height - thumb) / (total - 1), 0);
        }
    }

    /**
     * Draws the page frame. Styles 1, 3 and 4 split at y 187; styles 2 and 5 use a taller middle
     * panel split at 207; style 10 has no header.
     */
    private void drawTitleBar(Graphics graphics, int style) {
        switch (style) {
            case 1:
            case 3:
            case 4:
                uiSprites.drawFrame(graphics, 0, 120, 56);
                drawPanel(graphics, 2, 32, 56, 176, 34);
                drawPanel(graphics, 2, 32, 90, 176, 95);
                drawPanel(graphics, 2, 32, 187, 176, 79);
                uiSprites.drawFrameTransformed(graphics, 14, 101, 180, 0);
                uiSprites.drawFrameTransformed(graphics, 12, 85, 83, 0);
                uiSprites.drawFrameTransformed(graphics, 12, 149, 83, 0);
                return;
            case 2:
            case 5:
                uiSprites.drawFrame(graphics, 0, 120, 56);
                drawPanel(graphics, 2, 32, 56, 176, 34);
                drawPanel(graphics, 2, 32, 90, 176, 115);
                drawPanel(graphics, 2, 32, 207, 176, 59);
                uiSprites.drawFrameTransformed(graphics, 14, 101, 200, 0);
                uiSprites.drawFrameTransformed(graphics, 12, 85, 83, 0);
                uiSprites.drawFrameTransformed(graphics, 12, 149, 83, 0);
                return;
            case 10:
                uiSprites.drawFrame(graphics, 0, 120, 90);
                drawPanel(graphics, 2, 32, 90, 176, 115);
                drawPanel(graphics, 2, 32, 207, 176, 59);
                uiSprites.drawFrameTransformed(graphics, 14, 101, 200, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a panel of the given style from panelColors. Ringed styles paint ring after ring
     * inward, then call themselves with panelColors[style][0] as the inner style.
     */
    public final void drawPanel(Graphics graphics, int style, int x, int y, int width, int height) {
        switch (style) {
            case 0:
            case 12:
            case 18:
                // One ring per colour, each inset one pixel on every side, so style 0 draws six.
                for (int i = 0; i < panelColors[style].length; i++) {
                    graphics.setColor(panelColors[style][i]);
                    graphics.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }
                return;
            case 1: {
                // Rings shrink at the top and sides but reach the bottom edge; the last colour
                // fills the inside.
                int last = panelColors[style].length - 1;
                for (int i = 0; i < last; i++) {
                    graphics.setColor(panelColors[style][i]);
                    graphics.fillRect(x + i, y + i, width - i * 2, height - i);
                }
                graphics.setColor(panelColors[style][last]);
                graphics.fillRect(x + last, y + last, width - last * 2, height - last);
                return;
            }
            case 2:
                for (int i = 0; i < panelColors[style].length - 1; i++) {
                    graphics.setColor(panelColors[style][i + 1]);
                    graphics.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }
                // The inner fill is inset by the ring count. Style 2 has five rings, so style 0
                // fills from x + 5 with width - 10.
                drawPanel(graphics, panelColors[style][0], x + (panelColors[style].length - 1), y + (panelColors[style].length - 1),
                        width - 2 * (panelColors[style].length - 1), height - 2 * (panelColors[style].length - 1));
                uiSprites.drawFrameTransformed(graphics, 10, x, y, 0);
                uiSprites.drawFrameTransformed(graphics, 10, x, y + height - 11, 2);
                uiSprites.drawFrameTransformed(graphics, 10, x + width - 14, y, 1);
                uiSprites.drawFrameTransformed(graphics, 10, x + width - 13, y + height - 11, 3);
                return;
            case 3:
                for (int i = 0; i < panelColors[style].length - 1; i++) {
                    graphics.setColor(panelColors[style][i + 1]);
                    graphics.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }
                drawPanel(graphics, panelColors[style][0], x + (panelColors[style].length - 1), y + (panelColors[style].length - 1),
                        width - 2 * (panelColors[style].length - 1), height - 2 * (panelColors[style].length - 1));
                World.hudSheet.drawFrameTransformed(graphics, 5, x - 15, y - 10, 0);
                World.hudSheet.drawFrameTransformed(graphics, 5, x + width - 15, y - 10, 1);
                return;
            case 4:
            case 13:
            case 20:
            case 21:
            case 22:
                // Style 4 draws three rings and then style 0 inside them. Style 13 uses inner
                // style 12, and style 21 uses inner style 0.
                for (int i = 0; i < panelColors[style].length - 1; i++) {
                    graphics.setColor(panelColors[style][i + 1]);
                    graphics.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }
                drawPanel(graphics, panelColors[style][0], x + (panelColors[style].length - 1), y + (panelColors[style].length - 1),
                        width - 2 * (panelColors[style].length - 1), height - 2 * (panelColors[style].length - 1));
                return;
            case 5:
            case 6:
            case 7:
                // The line styles draw one horizontal line per colour from y - 4, shifted 34
                // pixels left, as the status bars. A width of 0 or less draws nothing.
                if (width > 0) {
                    for (int i = 0; i < panelColors[style].length; i++) {
                        graphics.setColor(panelColors[style][i]);
                        graphics.drawLine(x - 34, y + i - 4, x + width - 34, y + i - 4);
                    }
                    return;
                }
                break;
            case 8:
                // Outer border, inner fill, then one fill per extra colour, each starting a pixel
                // lower.
                graphics.setColor(panelColors[style][0]);
                graphics.fillRect(x, y, width, height);
                graphics.setColor(panelColors[style][1]);
                graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
                if (panelColors[style].length > 2) {
                    for (int i = 2; i < panelColors[style].length; i++) {
                        graphics.setColor(panelColors[style][i]);
                        graphics.fillRect(x + 2, y + i, width - 4, height - i - 2);
                    }
                }
                uiSprites.drawFrameTransformed(graphics, 15, x - 10, y - 1, 0);
                uiSprites.drawFrameTransformed(graphics, 15, x + width - 10, y - 1, 1);
                return;
            case 9:
                graphics.setColor(panelColors[style][0]);
                graphics.fillRect(x, y, width, height);
                graphics.setColor(panelColors[style][1]);
                graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
                if (panelColors[style].length > 2) {
                    for (int i = 2; i < panelColors[style].length; i++) {
                        graphics.setColor(panelColors[style][i]);
                        graphics.fillRect(x + 2, y + i, width - 4, height - i - 2);
                    }
                }
                uiSprites.drawFrameTransformed(graphics, 24, x - 10, y - 1, 0);
                uiSprites.drawFrameTransformed(graphics, 24, x + width - 10, y - 1, 1);
                return;
            case 10:
            case 14:
            case 16:
                for (int i = 0; i < panelColors[style].length - 1; i++) {
                    graphics.setColor(panelColors[style][i + 1]);
                    graphics.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }
                drawPanel(graphics, panelColors[style][0], x + (panelColors[style].length - 1), y + (panelColors[style].length - 1),
                        width - 2 * (panelColors[style].length - 1), height - 2 * (panelColors[style].length - 1));
                // Corner pieces at all four corners, plus a top and bottom ornament at x (x +
                // width) / 2 + 15.
                uiSprites.drawFrameTransformed(graphics, 27, x - 1, y - 1, 0);
                uiSprites.drawFrameTransformed(graphics, 27, x - 1, y + height - 18, 2);
                uiSprites.drawFrameTransformed(graphics, 27, x + width - 18, y - 1, 1);
                uiSprites.drawFrameTransformed(graphics, 27, x + width - 18, y + height - 18, 3);
                uiSprites.drawFrame(graphics, 9, (x + width) / 2 + 15, y);
                uiSprites.drawFrame(graphics, 10, (x + width) / 2 + 15, y + height - 15);
                return;
            case 11:
            case 15:
            case 17:
                for (int i = 0; i < panelColors[style].length - 1; i++) {
                    graphics.setColor(panelColors[style][i + 1]);
                    graphics.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }
                drawPanel(graphics, panelColors[style][0], x + (panelColors[style].length - 1), y + (panelColors[style].length - 1),
                        width - 2 * (panelColors[style].length - 1), height - 2 * (panelColors[style].length - 1));
                uiSprites.drawFrameTransformed(graphics, 27, x - 1, y - 1, 0);
                uiSprites.drawFrameTransformed(graphics, 27, x - 1, y + height - 18, 2);
                uiSprites.drawFrameTransformed(graphics, 27, x + width - 18, y - 1, 1);
                uiSprites.drawFrameTransformed(graphics, 27, x + width - 18, y + height - 18, 3);
                return;
            case 19:
                if (width > 0) {
                    for (int i = 0; i < panelColors[style].length; i++) {
                        graphics.setColor(panelColors[style][i]);
                        graphics.drawLine(x, y + i, x + width, y + i);
                    }
                    return;
                }
                break;
            case 23:
                for (int i = 0; i < panelColors[style].length - 1; i++) {
                    graphics.setColor(panelColors[style][i + 1]);
                    graphics.fillRect(x + i, y + i, width - (i << 1), height - (i << 1));
                }
                drawPanel(graphics, panelColors[style][0], x + (panelColors[style].length - 1), y + (panelColors[style].length - 1),
                        width - 2 * (panelColors[style].length - 1), height - 2 * (panelColors[style].length - 1));
                return;
            case 100:
                // selection frame centred on (x, y)
                graphics.setColor(16777215);
                graphics.drawRect(x - (width >> 1), y - (height >> 1), width - 1, height - 1);
                graphics.setColor(15914139);
                graphics.drawRect(x - (width >> 1) + 1, y - (height >> 1) + 1, width - 3, height - 3);
                break;
            default:
                break;
        }
    }

    /**
     * One frame per socket, 35 when empty and 34 when filled, 20 pixels apart.
     */
    private static void drawSockets(Graphics graphics, short[] item, int x, int y) {
        for (byte b = 0; b < item[4]; b++) {
            uiSprites.drawFrameTransformed(graphics, item[b + 5] == 0 ? 35 : 34, 80 + b * 20, 94, 0);
        }
    }

    /**
     * Draws the item's name in ItemData.color; type 0 draws nothing.
     */
    public static void drawItemName(Graphics graphics, int type, int id, int x, int y, int anchor) {
        if (type == 0) {
            return;
        }
        graphics.setColor(ItemData.color(type, id));
        Draw.text(graphics, ItemData.names[type][id], -1, x, y, anchor);
    }

    public final void drawMonster(Graphics graphics, int type, int id, int x, int y, int anchor) {
        graphics.setColor(16777215);
        Draw.text(graphics, ItemData.monsterNames[type][id], -1, x, y, anchor);
    }

    /**
     * Draws ItemData.gemTexts[id] in the item's colour at a fixed place in the details area.
     */
    private static void drawGemDescription(Graphics graphics, int type, int id, int x, int y, int anchor) {
        if (type == 0) {
            return;
        }
        graphics.setColor(ItemData.color(type, id));
        Draw.text(graphics, ItemData.gemTexts[id], -1, 58, 230, 0);
    }

    /**
     * Draws the name, then a symbol and the amount 12 pixels past it, counting 12 pixels per name
     * glyph. A four-glyph name at x 50 puts them at 110.
     */
    public final void drawItemAmount(Graphics graphics, int type, int id, int x, int y, int amount, int anchor) {
        drawItemName(graphics, type, id, x, y, 0);
        int nameEnd = x + ItemData.names[type][id].length * 12;
        y += 6;
        nameEnd += 12;
        Draw.symbol(graphics, 3, nameEnd, y, 1, 10);
        Draw.number(graphics, amount, nameEnd, y, 1, 6);
    }

    /**
     * Paints the loading screen: title, the current tip wrapped at charsPerLine, and progress in
     * tenths, so 7 shows 70%.
     */
    public static void drawLoading(Graphics graphics, int progress) {
        Draw.drawLayer(graphics, 0, 0, 0, 240, 320);
        Draw.string(graphics, "\u9006\u5929-\u8840\u5f71\u72c2\u5200", 120, 5, 17, 16439945);
        graphics.setColor(16777215);
        for (byte b = 0; b < GameManager.tips[GameManager.tipIndex].length; b++) {
            graphics.drawChar(GameManager.tips[GameManager.tipIndex][b], 5 + Fonts.charWidth * (b % charsPerLine),
                    10 + Fonts.lineHeight + Fonts.lineHeight * (b / charsPerLine), 20);
        }
        Draw.string(graphics, "\u52a0\u8f7d\u4e2d     " + progress * 10 + "%", 235,
                317 - Fonts.lineHeight, 24, 3689850);
    }

    /**
     * Builds the map picker list in selectedCell from the open nodes, then centres the view on its
     * first entry.
     */
    public final void initLevelSelect() {
        dirty = true;
        GameManager.showMap = true;
        number = 0;
        cursor = -1;
        for (int i = 0; i < World.mapNodes.length; i++) {
            if (World.nodeOpen[i]) {
                number++;
                // If several open nodes share the current map, the last one found is used.
                if (World.mapNodes[i][0] == World.currentMapId) {
                    cursor = i;
                }
            }
        }
        // the current map's node comes first, else node 0, which counts even when it is not open
        selectedCell = new short[cursor == -1 && !World.nodeOpen[0] ? number + 1 : number];
        if (cursor == -1) {
            selectedCell[0] = 0;
        } else {
            selectedCell[0] = (short) cursor;
        }
        // number now serves as the fill index and ends as the list length.
        number = 1;
        for (short s = 0; s < World.mapNodes.length; s++) {
            if (World.nodeOpen[s] && s != selectedCell[0]) {
                selectedCell[number] = s;
                number++;
            }
        }
        // The picker starts on the first entry.
        cursor = 0;
        // The view offset puts the centre of the first node's room, at half scale, 120 pixels from
        // the left. A room at x 400 with width 200 gives 130; the y offset works the same way with
        // 176.
        itemType = -120 + (mapRooms[World.mapNodes[selectedCell[0]][0]][0] >> 1) + (mapRooms[World.mapNodes[selectedCell[0]][0]][2] >> 2);
        itemId = -176 + (mapRooms[World.mapNodes[selectedCell[0]][0]][1] >> 1) + (mapRooms[World.mapNodes[selectedCell[0]][0]][3] >> 2);
    }

    /**
     * Handles the map picker keys and returns the map id to travel to, or -1 when there is none.
     */
    public final int selectMapNode() {
        if (GameCanvas.keyState != 0) {
            dirty = true;
        }
        if (GameCanvas.consumeKey(8)) {
            // Moving recentres the view on the new node's room, using the same formula as
            // initLevelSelect.
            cursor = --cursor < 0 ? 0 : cursor;
            itemType = -120 + (mapRooms[World.mapNodes[selectedCell[cursor]][0]][0] >> 1) + (mapRooms[World.mapNodes[selectedCell[cursor]][0]][2] >> 2);
            itemId = -176 + (mapRooms[World.mapNodes[selectedCell[cursor]][0]][1] >> 1) + (mapRooms[World.mapNodes[selectedCell[cursor]][0]][3] >> 2);
        } else if (GameCanvas.consumeKey(4)) {
            cursor = ++cursor >= number ? number - 1 : cursor;
            itemType = -120 + (mapRooms[World.mapNodes[selectedCell[cursor]][0]][0] >> 1) + (mapRooms[World.mapNodes[selectedCell[cursor]][0]][2] >> 2);
            itemId = -176 + (mapRooms[World.mapNodes[selectedCell[cursor]][0]][1] >> 1) + (mapRooms[World.mapNodes[selectedCell[cursor]][0]][3] >> 2);
        } else {
            if (GameCanvas.consumeKey(4112)) {
                GameManager.showMap = false;
                // Picking another map stores its entry point and map id in World before returning
                // it. Picking the current map just closes the picker.
                if (World.mapNodes[selectedCell[cursor]][0] != World.currentMapId) {
                    World.startX = World.mapNodes[selectedCell[cursor]][1];
                    World.startY = World.mapNodes[selectedCell[cursor]][2];
                    World.mapId = World.mapNodes[selectedCell[cursor]][0];
                    return World.mapNodes[selectedCell[cursor]][0];
                }
                return -1;
            }
            if (GameCanvas.consumeKey(8192)) {
                GameManager.showMap = false;
            }
        }
        return -1;
    }

    // on the map, itemType/itemId hold the view offset and itemLevel/itemStat/statId a marker's position and direction
    public final void drawMap(Graphics graphics) {
        // The rooms and list are painted only when dirty. The blinking markers below are drawn on
        // every call.
        if (dirty) {
            dirty = false;
            drawPanel(graphics, 15, 0, 0, 240, 320);
            drawSoftKeys(graphics, 0, 0, 240, 320);
            uiSprites.drawFrame(graphics, 15, 120, 30);
            Draw.text(graphics, texts[7][0], 0, 120, 30, 2);
            uiSprites.drawFrameTransformed(graphics, 17, 33, 21, 1);
            uiSprites.drawFrameTransformed(graphics, 17, 172, 21, 0);
            // Same three-row scroll as the task list.
            scrollTop = (scrollTop = cursor - 1) <= 0 ? 0 : scrollTop > number - 3 && number - 3 >= 0 ? number - 3 : scrollTop;
            drawListFrame(graphics, 1, true, cursor, scrollTop, number, 180, 3, 30, 197);
            graphics.setColor(16705972);
            for (byte b = 0; b < 3; b++) {
                if (scrollTop + b < number) {
                    Draw.text(graphics, World.mapNames[World.mapNodes[selectedCell[scrollTop + b]][0]], -1, 120, 214 + b * 26, 2);
                }
            }
            drawPanel(graphics, 4, 30, 48, 180, 145);
            // Rooms are clipped to the map box while they are painted, then the clip is opened up
            // again.
            graphics.setClip(34, 52, 172, 137);
            for (int i = 0; i < mapRooms.length; i++) {
                graphics.setColor(14203016);
                graphics.drawRect((mapRooms[i][0] >> 1) - itemType - 1, (mapRooms[i][1] >> 1) - itemId - 1, (mapRooms[i][2] >> 1) + 2,
                        (mapRooms[i][3] >> 1) + 2);
            }
            for (int i = 0; i < mapRooms.length; i++) {
                graphics.setColor(7353876);
                graphics.drawRect((mapRooms[i][0] >> 1) - itemType, (mapRooms[i][1] >> 1) - itemId, mapRooms[i][2] >> 1, mapRooms[i][3] >> 1);
            }
            for (int i = 0; i < mapLinks.length; i++) {
                graphics.setColor(16310416);
                graphics.fillRect((mapLinks[i][0] >> 1) + 1 - itemType, (mapLinks[i][1] >> 1) + 1 - itemId, mapLinks[i][2] >> 1, mapLinks[i][3] >> 1);
            }
            for (int i = 0; i < mapRooms.length; i++) {
                if (mapRooms[i][4] == -1) {
                    graphics.setColor(13127728);
                } else {
                    graphics.setColor(16310416);
                }
                graphics.fillRect((mapRooms[i][0] >> 1) - itemType + 1, (mapRooms[i][1] >> 1) - itemId + 1, (mapRooms[i][2] >> 1) - 1,
                        (mapRooms[i][3] >> 1) - 1);
            }
            graphics.setClip(0, 0, 30000, 30000);
        }
        Draw.setClipEnabled(true);
        Draw.setClip(34, 52, 172, 137);
        // Marker position relative to the map box: room x / 2, plus node x * 3 / 128, minus the
        // view offset and the box left edge 34. A node x of 256 adds 6.
        itemLevel = (mapRooms[World.mapNodes[selectedCell[cursor]][0]][0] >> 1) + (World.mapNodes[selectedCell[cursor]][1] * 3 >> 7) - itemType - 34;
        itemStat = (mapRooms[World.mapNodes[selectedCell[cursor]][0]][1] >> 1) + (World.mapNodes[selectedCell[cursor]][2] * 3 >> 7) - itemId - 52;
        // Inside the 172 by 137 box the marker blinks, switching frames each time bit 3 of
        // tickCount flips.
        if (itemLevel >= 0 && itemLevel <= 172 && itemStat >= 0 && itemStat <= 137) {
            uiSprites.drawFrameTransformed(graphics, (GameCanvas.tickCount & 8) == 0 ? 52 : 53, itemLevel + 120 - 92, itemStat + 160 - 114, 0);
        } else {
            // outside the view: draw an arrow on the edge pointing at it
            statId = Util.angle(itemLevel - 86, itemStat - 68);
            // The angle from the box centre (86, 68) picks an edge: 45 to 134 the bottom, 135 to
            // 224 the left, 225 to 314 the top, anything else the right. The arrow is clamped at
            // least 4 pixels inside the box.
            if (statId >= 45 && statId < 315) {
                if (statId < 135) {
                    uiSprites.drawFrameTransformed(graphics, (GameCanvas.tickCount & 8) == 0 ? 56 : 57,
                            30 + (itemLevel < 4 ? 4 : itemLevel > 168 ? 168 : itemLevel), 178, 7);
                } else if (statId < 225) {
                    uiSprites.drawFrameTransformed(graphics, (GameCanvas.tickCount & 8) == 0 ? 56 : 57, 34,
                            48 + (itemStat < 4 ? 4 : itemStat > 133 ? 133 : itemStat), 0);
                } else {
                    uiSprites.drawFrameTransformed(graphics, (GameCanvas.tickCount & 8) == 0 ? 56 : 57,
                            30 + (itemLevel < 4 ? 4 : itemLevel > 168 ? 168 : itemLevel), 52, 4);
                }
            } else {
                uiSprites.drawFrameTransformed(graphics, (GameCanvas.tickCount & 8) == 0 ? 56 : 57, 195,
                        48 + (itemStat < 4 ? 4 : itemStat > 133 ? 133 : itemStat), 1);
            }
        }
        for (int i = 0; i < GameManager.markers.length; i++) {
            // Only markers of kind 1 are drawn. Entry [0] is the room, and [2] and [3] are the
            // position inside it.
            switch (GameManager.markers[i][1]) {
                case 1:
                    itemLevel = (mapRooms[GameManager.markers[i][0]][0] >> 1) + (GameManager.markers[i][2] * 3 >> 7) - itemType - 34;
                    itemStat = (mapRooms[GameManager.markers[i][0]][1] >> 1) + (GameManager.markers[i][3] * 3 >> 7) - itemId - 52;
                    if (itemLevel >= 0 && itemLevel <= 172 && itemStat >= 0 && itemStat <= 137) {
                        uiSprites.drawFrameTransformed(graphics, (GameCanvas.tickCount & 8) == 0 ? 50 : 51, itemLevel + 120 - 88,
                                itemStat + 160 - 116, 0);
                        break;
                    }
                    statId = Util.angle(itemLevel - 86, itemStat - 68);
                    if (statId >= 45 && statId < 315) {
                        if (statId < 135) {
                            uiSprites.drawFrameTransformed(graphics, (GameCanvas.tickCount & 8) == 0 ? 54 : 55,
                                    30 + (itemLevel < 4 ? 4 : itemLevel > 168 ? 168 : itemLevel), 178, 7);
                            break;
                        }
                        if (statId < 225) {
                            uiSprites.drawFrameTransformed(graphics, (GameCanvas.tickCount & 8) == 0 ? 54 : 55, 34,
                                    48 + (itemStat < 4 ? 4 : itemStat > 133 ? 133 : itemStat), 0);
                            break;
                        }
                        uiSprites.drawFrameTransformed(graphics, (GameCanvas.tickCount & 8) == 0 ? 54 : 55,
                                30 + (itemLevel < 4 ? 4 : itemLevel > 168 ? 168 : itemLevel), 52, 4);
                        break;
                    }
                    uiSprites.drawFrameTransformed(graphics, (GameCanvas.tickCount & 8) == 0 ? 54 : 55, 195,
                            48 + (itemStat < 4 ? 4 : itemStat > 133 ? 133 : itemStat), 1);
                    break;
                default:
                    break;
            }
        }
        Draw.setClipEnabled(false);
    }

    /**
     * Starts a story, with text from /s/tt<textId>.hy when textId is not negative and image
     * /u/tt<imageId> when imageId is not negative.
     */
    public final void loadAnimation(byte textId, byte imageId) {
        storyActive = true;
        if (textId >= 0) {
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream("/s/tt" + textId + ".hy"));
            try {
                storyLines = Util.readShorts(stream);
                stream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            storyLength = 0;
            for (int i = 0; i < storyLines.length; i++) {
                // Four ticks per glyph, so three lines of ten glyphs last 120 ticks.
                storyLength += storyLines[i].length << 2;
            }
            storyLine = 0;
            storyChar = 0;
        } else {
            // Without text the story lasts a fixed 60 ticks.
            storyLength = 60;
        }
        storyTime = 0;
        // A negative imageId keeps whatever storyImage holds; stopAnimation clears it.
        if (imageId >= 0) {
            storyImage = Util.loadImage("/u/tt" + imageId);
        }
    }

    /**
     * Paints the story: black screen, the optional image, then the lines of the current four-line
     * page centred at 14 pixels per glyph, the last line typed up to storyChar.
     */
    public final void drawAnimation(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (storyImage != null) {
            Draw.image(graphics, storyImage, 0, 120, 0, 17);
        }
        if (storyLines != null) {
            // four lines per page, the last one is typed out up to storyChar
            number = storyLine % 4;
            scrollTop = storyLine / 4 << 2;
            graphics.setColor(16777215);
            for (int i = 0; i <= number; i++) {
                if (i == number) {
                    for (int i1 = 0; i1 <= storyChar; i1++) {
                        Draw.glyph(graphics, storyLines[scrollTop + i][i1], -1, 120 - storyLines[scrollTop + i].length * 7 + i1 * 14, 124 + i * 20);
                    }
                } else {
                    for (int i1 = 0; i1 < storyLines[scrollTop + i].length; i1++) {
                        Draw.glyph(graphics, storyLines[scrollTop + i][i1], -1, 120 - storyLines[scrollTop + i].length * 7 + i1 * 14, 124 + i * 20);
                    }
                }
            }
        }
        // Once time runs out, a prompt caption appears.
        if (storyTime > storyLength) {
            graphics.setColor(16777215);
            Draw.text(graphics, texts[8][4], -1, 1, 307, 0);
        }
    }

    /**
     * Advances the story each frame: the time, the typed glyph and the line, ending at the last
     * line or once the time runs out.
     */
    public final void updateAnimation() {
        if (storyTime > storyLength) {
            // Text stories end on their own; image-only ones wait for the confirm key.
            if (storyLines != null) {
                stopAnimation();
                return;
            }
            if (GameCanvas.consumeKey(4112)) {
                stopAnimation();
            }
        } else {
            if (GameCanvas.isKeyDown(16) && storyLines != null) {
                // Holding key 16 adds four times the speed and one glyph per frame.
                storyTime += storySpeed << 2;
                storyChar++;
            } else {
                storyTime += storySpeed;
                // Otherwise a glyph appears whenever storyTime reaches a multiple of 4, which is
                // every fourth frame at speed 1.
                if (storyTime % 4 == 0) {
                    storyChar++;
                }
            }
            // A finished line resets the glyph index, since drawAnimation reads up to storyChar
            // inclusive.
            if (storyLines != null && storyChar >= storyLines[storyLine].length) {
                storyChar = 0;
                storyLine++;
                if (storyLine % 4 == 0 || storyLine >= storyLines.length) {
                    if (storyLine >= storyLines.length) {
                        stopAnimation();
                    }
                    // pause at the end of a page
                    try {
                        // The sleep blocks the calling thread for one second.
                        Thread.sleep(1000L);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    private void stopAnimation() {
        storyActive = false;
        storyImage = null;
        storyLines = null;
    }

    /**
     * Opens an NPC shop on row index of World.shopItems. Type 1 takes payment in items instead of
     * money.
     */
    public final void openShop(int type, int index) {
        shopType = type;
        shopIndex = index;
        number = World.shopItems[index].length;
        resetState();
        GameManager.showShop = true;
        subState = 0;
    }

    /**
     * Key handling for NPC shops. It works like updateShopTab, except that up stops at the top
     * row, back closes the shop, and prices depend on shopType.
     */
    public final void updateShop() {
        switch (subState) {
            case 0:
                if (GameCanvas.consumeKey(8)) {
                    cursor = --cursor < 0 ? 0 : cursor;
                    return;
                }
                if (GameCanvas.consumeKey(4)) {
                    if ((cursor + 1) * 6 + subCursor < number) {
                        cursor++;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    subCursor = --subCursor < 0 ? cursor * 6 + 5 < number ? 5 : 0 : subCursor;
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    if (cursor * 6 + subCursor < number - 1) {
                        subCursor = ++subCursor > 5 ? 0 : subCursor;
                    }
                    return;
                }
                if (GameCanvas.consumeKey(4112) && cursor * 6 + subCursor < number) {
                    subState = 1;
                    column = 1;
                    // The total is the price field times 20 for money shops and times 1 for item
                    // shops.
                    choice = ItemData.items[World.shopItems[shopIndex][cursor * 6 + subCursor][0]][World.shopItems[shopIndex][cursor * 6 + subCursor][1]][2]
                            * (shopType == 0 ? 20 : 1);
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    GameManager.showShop = false;
                }
                return;
            case 1:
                if (GameManager.showMessage) {
                    if (GameCanvas.consumeKey(12304)) {
                        GameManager.showMessage = false;
                        switch (option) {
                            case 1:
                                subState = 0;
                                if (Billing.isEnabled()) {
                                    Billing.getInstance().open(Billing.shortageEntry, 2);
                                    GameManager.showBilling = true;
                                    subState = 2;
                                }
                                break;
                            case 2:
                                subState = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                if (GameCanvas.consumeKey(2)) {
                    column = --column <= 0 ? 100 : column;
                    choice = column * ItemData.items[World.shopItems[shopIndex][cursor * 6 + subCursor][0]][World.shopItems[shopIndex][cursor * 6 + subCursor][1]][2]
                            * (shopType == 0 ? 20 : 1);
                    return;
                }
                if (GameCanvas.consumeKey(1)) {
                    column = ++column > 100 ? 1 : column;
                    choice = column * ItemData.items[World.shopItems[shopIndex][cursor * 6 + subCursor][0]][World.shopItems[shopIndex][cursor * 6 + subCursor][1]][2]
                            * (shopType == 0 ? 20 : 1);
                    return;
                }
                if (GameCanvas.consumeKey(4112)) {
                    switch (shopType) {
                        case 0:
                            if (Player.money < choice) {
                                MessageBox.getInstance().show(5, "\u91d1\u94b1\u4e0d\u8db3\uff01".toCharArray());
                                option = 1;
                                return;
                            }
                            MessageBox.getInstance().show(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
                            Player.addMoney(-choice);
                            Player.getInstance().addItem(ItemData.create(World.shopItems[shopIndex][cursor * 6 + subCursor][0],
                                    World.shopItems[shopIndex][cursor * 6 + subCursor][1], column));
                            break;
                        case 1:
                            // paid with item 5/4 instead of money
                            if (Player.getInstance().hasItem(5, 4, choice)) {
                                MessageBox.getInstance().show(5, "\u8d2d\u4e70\u6210\u529f\uff01".toCharArray());
                                Player.getInstance().removeItem(5, 4, choice);
                                Player.getInstance().addItem(ItemData.create(World.shopItems[shopIndex][cursor * 6 + subCursor][0],
                                        World.shopItems[shopIndex][cursor * 6 + subCursor][1], column));
                                break;
                            }
                            // A shortage here still reaches option = 2, so the dialog returns to
                            // the grid rather than opening Billing.
                            MessageBox.getInstance().show(5, "\u661f\u7389\u4e0d\u8db3\uff01".toCharArray());
                            break;
                        default:
                            return;
                    }
                    option = 2;
                    return;
                }
                if (GameCanvas.consumeKey(8192)) {
                    subState = 0;
                }
                return;
            case 2:
                if (!Billing.getInstance().update()) {
                    GameManager.showBilling = false;
                    GameManager.requestRedraw();
                    subState = 0;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Paints an NPC shop the same way as the shop tab, using shopIndex. Row 2 shows a different
     * price label and the raw price field instead of twenty times it.
     */
    public final void drawShopPage(Graphics graphics) {
        switch (subState) {
            case 0:
                drawTitleBar(graphics, 10);
                Draw.text(graphics, texts[0][4], 1, 120, 80, 2);
                for (byte b = 0; b < 6; b++) {
                    for (byte b1 = 0; b1 < 4; b1++) {
                        uiSprites.drawFrame(graphics, 4, 60 + b * 24, 122 + b1 * 24);
                    }
                }
                for (byte b = 0; b < number; b++) {
                    drawCellIcon(graphics, World.shopItems[shopIndex][b][0], World.shopItems[shopIndex][b][1], 61 + b % 6 * 24,
                            112 + b / 6 * 24);
                }
                graphics.setColor(16711798);
                graphics.drawRect(49 + subCursor * 24, 101 + cursor * 24, 22, 22);
                graphics.setColor(9243499);
                graphics.drawRect(50 + subCursor * 24, 102 + cursor * 24, 20, 20);
                itemType = World.shopItems[shopIndex][cursor * 6 + subCursor][0];
                itemId = World.shopItems[shopIndex][cursor * 6 + subCursor][1];
                drawItemName(graphics, itemType, itemId, 47, 218, 0);
                Draw.number(graphics, ItemData.items[itemType][itemId][1], 110, 220, 1, 24);
                graphics.setColor(6965292);
                Draw.text(graphics, texts[1][0], 1, 120, 218, 0);
                if (shopIndex == 2) {
                    Draw.text(graphics, texts[3][14], 1, 143, 218, 0);
                } else {
                    Draw.text(graphics, texts[3][8], 1, 143, 218, 0);
                }
                if (shopIndex == 2) {
                    Draw.number(graphics, ItemData.items[itemType][itemId][2], 170, 220, 1, 20);
                } else {
                    Draw.number(graphics, ItemData.items[itemType][itemId][2] * 20, 170, 220, 1, 20);
                }
                if (ItemData.items[itemType][itemId][4] == 2 && itemType == 5) {
                    drawGemDescription(graphics, itemType, ItemData.items[itemType][itemId][6], 58, 230, 0);
                    return;
                }
                graphics.setColor(6965292);
                for (int i = 0; i < ItemData.items[itemType][itemId][5]; i++) {
                    statId = ItemData.items[itemType][itemId][6 + (i << 1)];
                    Draw.text(graphics, texts[2][statId], 1, 58 + i % 2 * 70, 232 + (i / 2 << 4), 0);
                    // Stats are shown at level 0.
                    Draw.number(graphics, ItemData.statValue(statId, ItemData.items[itemType][itemId][7 + (i << 1)], 0),
                            90 + i % 2 * 70, 234 + (i / 2 << 4), 1, 0);
                }
                return;
            case 1:
                drawPanel(graphics, 15, 56, 106, 128, 111);
                drawSoftKeys(graphics, 56, 106, 128, 111);
                graphics.setColor(6965292);
                Draw.text(graphics, texts[3][7], 1, 120, 136, 3);
                drawItemName(graphics, World.shopItems[shopIndex][cursor * 6 + subCursor][0],
                        World.shopItems[shopIndex][cursor * 6 + subCursor][1], 120, 150, 3);
                graphics.setColor(6965292);
                Draw.text(graphics, texts[3][3], 1, 82, 156, 0);
                Draw.text(graphics, texts[3][4], 1, 82, 172, 0);
                uiSprites.drawFrameTransformed(graphics, 8, 116, 156, 0);
                uiSprites.drawFrameTransformed(graphics, 8, 161, 156, 1);
                Draw.number(graphics, column, 144, 162, 1, 3);
                Draw.number(graphics, choice, 154, 177, 1, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Creates the MBoxClient once, with this singleton as the listener and the 240 by 320 screen
     * size.
     */
    public final void initClient() {
        if (mboxClient == null) {
            mboxClient = new MBoxClient(Midlet.midlet, Display.getDisplay(Midlet.midlet), GameCanvas.getInstance(),
                    getInstance(), 240, 320, -6, -7, 40, 70, "");
        }
    }

    /**
     * Returns 18 values: opponentData[0], then opponentData[6..22]. Indices 1..5 are left out, so
     * data[1] is opponentData[6].
     */
    public final int[] getOpponentData() {
        int[] data = new int[18];
        data[0] = opponentData[0];
        for (int i = 1; i < 18; i++) {
            data[i] = opponentData[i + 5];
        }
        return data;
    }

    /**
     * Switches the player tab, resets the row and clears players, so the list shows its connecting
     * text until notify type 9 arrives.
     */
    private void requestPlayers(int tab) {
        playerTab = tab;
        playerIndex = 0;
        players = null;
        mboxClient.requestPlayerInfo(playerTabTypes[tab], 10, 1);
    }

    /**
     * Name of the selected player; players must hold the selected row.
     */
    public final String getOpponentName() {
        return players[playerIndex].nickName;
    }

    /**
     * Enters a challenge page at step 0 and starts that page's request.
     */
    private void setChallengeState(int state) {
        challengePage = state;
        challengeStep = 0;
        switch (state) {
            case 0:
                GameManager.requestRedraw();
                break;
            case 1:
                // When logged in, the profile data is requested at once. Otherwise the client
                // opens, and step 1 polls for the login.
                if (mboxClient.isLogin()) {
                    mboxClient.requestData(1001);
                    return;
                }
                challengeStep = 1;
                mboxClient.startMBox(1, 10);
                return;
            case 2:
                // Pending keys are cleared so the confirm that chose this page does not also act
                // on the list.
                GameCanvas.clearKeys();
                requestPlayers(0);
                return;
            case 3:
                GameCanvas.clearKeys();
                uploadType = 0;
                // The upload page opens at state 0 with the score values refreshed.
                setUploadState(0);
                return;
            case 4:
                // Page 4 opens the client; update then returns to the menu.
                mboxClient.startMBox(1, 10);
                return;
            default:
                break;
        }
    }

    public final void setUploadType(int type) {
        uploadType = type;
    }

    /**
     * Key handling for the upload page. It returns false only when back is pressed in state 0,
     * which sends the caller back to the challenge menu.
     */
    public final boolean updateUpload() {
        switch (uploadState) {
            case 0:
                // Confirm closes a pending message.
                if (GameManager.showMessage && GameCanvas.consumeKey(4112)) {
                    GameManager.showMessage = false;
                }
                if (GameCanvas.consumeKey(4096)) {
                    switch (uploadType) {
                        case 0:
                            // Type 0 sends the score alone. Types 1 and 2 also send the selected
                            // player's uid and score and the type number, so players must hold
                            // that row. notify type 3 answers and moves the page to state 1.
                            mboxClient.uploadUserData(GameCanvas.statValues[5], "", 0, 0, "", GameCanvas.statsString, "");
                            return true;
                        case 1:
                            mboxClient.uploadUserData(GameCanvas.statValues[5], players[playerIndex].uid, players[playerIndex].score, 1, "",
                                    GameCanvas.statsString, "2:\u7834\u9aa8\u65a7");
                            return true;
                        case 2:
                            mboxClient.uploadUserData(GameCanvas.statValues[5], players[playerIndex].uid, players[playerIndex].score, 2, "",
                                    GameCanvas.statsString, "");
                            return true;
                        default:
                            return true;
                    }
                }
                if (GameCanvas.consumeKey(8192)) {
                    return false;
                }
                break;
            case 1:
                if (GameCanvas.consumeKey(4096)) {
                    // In state 1, left opens the client for more challenges and back returns to
                    // the score page.
                    mboxClient.startMBox(1, 12);
                    break;
                }
                if (GameCanvas.consumeKey(8192)) {
                    setUploadState(0);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Sets the upload state. State 0 refreshes the score values the page shows.
     */
    private void setUploadState(int state) {
        uploadState = (byte) state;
        switch (uploadState) {
            case 0:
                World.getInstance().refreshScore();
                break;
            default:
                break;
        }
    }

    public final void drawUpload(Graphics graphics) {
        drawPanel(graphics, 23, 0, 0, 240, 320);
        switch (uploadState) {
            case 0:
                Draw.string(graphics, "\u6e38\u620f\u79ef\u5206\u4e0a\u4f20", 120, 15 - Fonts.textOffset, 17, 16711680);
                Draw.string(graphics, "\u514d\u8d39\u4e0a\u4f20", 4, 305 - Fonts.textOffset, 20, 16711680);
                Draw.string(graphics, "\u8fd4\u56de", 236, 305 - Fonts.textOffset, 24, 16777215);
                graphics.setColor(16777215);
                for (byte b = 0; b < scoreLabels.length; b++) {
                    // Rows 1 and 2 are skipped and later rows move up one line: row 3 is at 35 + 2
                    // lines and row 5 at 35 + 4 lines, leaving 35 + 5 lines for the note.
                    if (b != 1 && b != 2) {
                        graphics.drawString(scoreLabels[b] + "  " + GameCanvas.statValues[b],
                                5, 35 + b * Fonts.lineHeight + (b > 1 ? -Fonts.lineHeight : 0), 0);
                    }
                }
                Draw.string(graphics, "\u514d\u8d39\u4e0a\u4f20\u79ef\u5206(\u4e0d\u542b\u901a\u4fe1\u8d39)", 5, 35 + 5 * Fonts.lineHeight,
                        0, 16711680);
                return;
            case 1:
                Draw.string(graphics, "\u66f4\u591a\u6311\u6218", 4, 305 - Fonts.textOffset, 20, 16711680);
                Draw.string(graphics, "\u8fd4\u56de", 236, 305 - Fonts.textOffset, 24, 16777215);
                graphics.setColor(16777215);
                for (int b = 0; b < chars.length; b++) {
                    // The reply wraps every charsPerLine glyphs.
                    graphics.drawChar(chars[b], 5 + b % charsPerLine * Fonts.charWidth, 35 + b / charsPerLine * Fonts.lineHeight, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a placeholder row and requests the tab's ranking; notify later replaces rankRows.
     */
    public final void requestRankTab(int tab) {
        rankTab = tab;
        rankRows = new String[][]{{"\u6570\u636e\u8fde\u63a5\u4e2d\u3002\u3002", "", ""}};
        mboxClient.requestData(rankRequestIds[tab]);
    }

    /**
     * Paints the ranking with three 80 pixel tabs and as many rows as fit above y 285.
     */
    public final void drawRankPage(Graphics graphics) {
        drawPanel(graphics, 0, 0, 0, 240, 320);
        drawPanel(graphics, 23, 0, 0, 240, 30);
        drawPanel(graphics, 23, 0, 290, 240, 30);
        Draw.string(graphics, "\u6392\u884c\u699c", 120, 15 - Fonts.textOffset, 17, 16711680);
        Draw.string(graphics, "\u6311\u6218\u4e13\u533a", 4, 305 - Fonts.textOffset, 20, 16711680);
        Draw.string(graphics, "\u8fd4\u56de", 236, 305 - Fonts.textOffset, 24, 16777215);
        for (byte b = 0; b < 3; b++) {
            drawPanel(graphics, b == rankTab ? 13 : 4, b * 240 / 3, 32, 80, 21);
            graphics.setColor(16777215);
            graphics.drawString(rankTabNames[b], b * 240 / 3 + 40, 43 - Fonts.textOffset, 17);
        }
        if (rankRows != null) {
            // Rows stop once 35 + b * lineHeight would pass 285 - lineHeight.
            for (byte b = 0; b < rankRows.length && 35 + b * Fonts.lineHeight <= 285 - Fonts.lineHeight; b++) {
                graphics.drawString(rankRows[b][0], 5, 55 + b * Fonts.lineHeight, 0);
                graphics.drawString(rankRows[b][1], 90, 55 + b * Fonts.lineHeight, 24);
                graphics.drawString(rankRows[b][2], 110, 55 + b * Fonts.lineHeight, 0);
            }
        }
    }

    /**
     * Left and right switch rank tabs with wrap-around and request again; the left soft key opens
     * the client. Returns false on back.
     */
    public final boolean updateRankPage() {
        if (GameCanvas.consumeKey(2)) {
            rankTab = --rankTab < 0 ? 2 : rankTab;
            requestRankTab(rankTab);
        } else if (GameCanvas.consumeKey(1)) {
            rankTab = ++rankTab > 2 ? 0 : rankTab;
            requestRankTab(rankTab);
        } else if (GameCanvas.consumeKey(4096)) {
            mboxClient.startMBox(1, 12);
        } else if (GameCanvas.consumeKey(8192)) {
            return false;
        }
        return true;
    }

    /**
     * InfoListener callback. The code treats info.getCode() 0 as success, and type says which
     * request answered: 2 and 12 ranking, 3 upload, 7 own profile, 8 opponent profile, 9 player
     * list, 10 join.
     */
    public final void notify(int type, ResponseInfo info) {
        int code = info.getCode();
        switch (type) {
            case 2:
            case 12:
                if (code == 0) {
                    resultText = info.getMessage();
                    // A header row plus up to ten entries.
                    rankRows = new String[11][3];
                    rankRows[0][0] = "\u6392\u540d";
                    rankRows[0][1] = "\u5206\u6570";
                    rankRows[0][2] = "QQ\u6635\u79f0";
                    // each entry is "<score>|<name>|#|"
                    int start = 0;
                    int row = 1;
                    int end;
                    // Each entry fills rank, score and name. "120|x|#|95|y|#|" gives rows "1.",
                    // "120", "x" and "2.", "95", "y". Parsing stops after ten entries, when no end
                    // marker is left, or when one is found at index 0.
                    while (row < rankRows.length && (end = resultText.indexOf("|#|", start)) > 0) {
                        int sep = resultText.indexOf("|", start);
                        rankRows[row][0] = row + ".";
                        rankRows[row][1] = resultText.substring(start, sep);
                        rankRows[row][2] = resultText.substring(sep + 1, end);
                        start = end + 3;
                        row++;
                    }
                    // Unused rows are blanked, so drawRankPage prints nothing for them.
                    for (int i = row; i < rankRows.length; i++) {
                        for (int j = 0; j < 3; j++) {
                            rankRows[i][j] = "";
                        }
                    }
                    return;
                }
                if (code != 0) {
                    rankRows = new String[][]{{"\u8bbf\u95ee\u6570\u636e\u5931\u8d25\u6216\u672a\u767b\u5f55!", "", ""}};
                    return;
                }
                break;
            case 3:
                if (code == 0) {
                    // On a successful upload the best score is raised and saved to "spl2_qqp".
                    // The server message is then shown in upload state 1.
                    if (GameCanvas.statValues[5] > World.bestScore) {
                        World.bestScore = GameCanvas.statValues[5];
                    }
                    World.getInstance().save("spl2_qqp");
                    chars = info.getMessage().toCharArray();
                } else {
                    chars = "\u4e0a\u4f20\u79ef\u5206\u5931\u8d25!".toCharArray();
                }
                // Either outcome moves the page to state 1, which shows chars.
                setUploadState(1);
                return;
            case 6:
                return;
            case 7:
                if (code == 0) {
                    // Only the first reply fills infoLines, until leaving page 1 clears userInfo.
                    if (userInfo == null) {
                        userInfo = mboxClient.getUserInfo();
                        infoLines = new String[]{"\u6635\u79f0\uff1a" + userInfo.nickName,
                                "\u6027\u522b\uff1a" + (userInfo.sex == 0 ? "\u672a\u77e5" : userInfo.sex == 1 ? "\u5973" : "\u7537"),
                                "\u5e74\u9f84\uff1a" + userInfo.age,
                                "\u6700\u9ad8\u5206\uff1a" + userInfo.score,
                                "\u80dc\u5229\u573a\u6b21\uff1a" + userInfo.win,
                                "\u5931\u8d25\u573a\u6b21\uff1a" + userInfo.lost};
                        return;
                    }
                    break;
                }
                // Code -1 shows a failure line; other codes leave infoLines unchanged.
                if (code == -1) {
                    infoLines = new String[]{"\u8bbf\u95ee\u6570\u636e\u5931\u8d25\u6216\u672a\u767b\u5f55!", "", ""};
                    return;
                }
                break;
            case 8:
                if (code == 0) {
                    // oppUserInfo is not cleared here, so later replies keep the first opponent's
                    // lines.
                    if (oppUserInfo == null) {
                        oppUserInfo = mboxClient.getOppUserInfo();
                        infoLines = new String[]{"ID:" + oppUserInfo.uid,
                                "\u6635\u79f0\uff1a" + oppUserInfo.nickName,
                                "\u6027\u522b\uff1a" + (oppUserInfo.sex == 0 ? "\u672a\u77e5" : oppUserInfo.sex == 1 ? "\u5973" : "\u7537"),
                                "\u5e74\u9f84\uff1a" + oppUserInfo.age,
                                "\u6700\u9ad8\u5206\uff1a" + oppUserInfo.score,
                                "\u7b49\u7ea7\uff1a\uff1a" + oppUserInfo.level};
                        return;
                    }
                    break;
                }
                if (code == -1) {
                    infoLines = new String[]{"\u8bbf\u95ee\u6570\u636e\u5931\u8d25\u6216\u672a\u767b\u5f55!", "", ""};
                    return;
                }
                break;
            case 9:
                if (code == 0) {
                    // A failed list request writes to rankRows and leaves players null.
                    players = mboxClient.getPlayersInfo();
                    return;
                }
                rankRows = new String[][]{{"\u8bbf\u95ee\u6570\u636e\u5931\u8d25\u6216\u672a\u767b\u5f55!", "", ""}};
                return;
            case 10:
                if (code == 0) {
                    // Success sets joined for step 3. Failures set a title and a text chosen by
                    // the code, -1 to -4; any other code keeps the previous text.
                    joined = true;
                    resultText = "\u53c2\u52a0\u6311\u6218\u6210\u529f";
                    resultTitle = " ";
                    return;
                }
                resultTitle = "\u53c2\u52a0\u6311\u6218\u5931\u8d25\uff0c";
                joined = false;
                if (code == -1) {
                    resultText = "\u4e0a\u6b21\u6311\u6218\u672a\u5b8c\u6210";
                    return;
                }
                if (code == -2) {
                    resultText = "\u540e\u53f0\u63a5\u53e3\u5f02\u5e38\u6216\u8d85\u65f6";
                    return;
                }
                if (code == -3) {
                    resultText = "\u7f51\u7edc\u5f02\u5e38 ";
                    return;
                }
                if (code == -4) {
                    resultText = "\u5176\u4ed6\u672a\u77e5\u9519\u8bef\u6216\u5f02\u5e38";
                }
                break;
            default:
                break;
        }
    }
}
