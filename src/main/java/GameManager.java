/*
 * Runs the in-game screen as a singleton state machine: update() advances the current state and
 * render() draws it, and both switch on the static byte state, which only setState changes here.
 * State 0 loads a map over eleven update calls driven by loadStep, then hands control to state 6,
 * which runs scripts. State 1 is the play loop that updates actors, camera, combo and entities.
 * State 3 handles dialogs, billing, chest purchases and battle results, and states 4 and 8 handle
 * failure and upload. Actors live in objects, objectOrder keeps them sorted by depth (y plus
 * floor<<10), and drawOrder holds the visible ones, which drawWorld merges with EntityManager
 * entities.
 */
import javax.microedition.lcdui.Graphics;

public final class GameManager implements Renderable{
    /**
     * Current mode, read by both update() and render(). The code handles values 0 to 4 and 6 to 8,
     * and setState also clears GameCanvas.keyState whenever it writes this field.
     */
    public static byte state=0;

    /***********************************************/
    public static int camX, camY;
    /**
     * All live actors sit in the first objectCount slots. addObject grows the array by 5 when it
     * is full, and removeObject shifts later entries down, so indexes into it change after a
     * removal.
     */
    public static Actor[] objects;
    public static int objectCount;
    /**
     * objectOrder holds indexes into objects sorted by depth key. drawOrder holds the visible
     * subset in the same order, and only its first drawCount entries are valid. Load step 4
     * rebuilds both arrays at objects.length.
     */
    public short[] objectOrder, drawOrder;
    public static int drawCount;
    /**
     * The subset of objects whose isUnit is set. Each unit's index field equals its slot here,
     * which findTarget relies on. unitOrder lists the visible units, and only its first
     * visibleUnitCount entries are valid.
     */
    public static Unit[] units=new Unit[300];
    public static short[] unitOrder=new short[300];
    public static int unitCount, visibleUnitCount;

    public static boolean showToast=false;
    public static boolean showBattle=false;
    public static boolean showMessage=false, showShop=false, showPrompt=false, showBilling=false;
    public static boolean spareFlag=false;
    public static boolean showMap=false;
    private World assets;
    public int overrideLayer=-1; // Layer drawn instead of the tile map when >= 0

    public static boolean battleOver=false;
    /**
     * Set when the player picks the first option in the battle-over dialog. While it is true,
     * state 3 draws the upload screen and polls updateUpload until that returns false.
     */
    private static boolean inResult=false;
    public static boolean hasNext=false;

    /**
     * A 21x21 ARGB mask built in enter() and dropped in exit(). The state 1 HUD draws it over each
     * quick slot, so enter() must run before state 1 is rendered.
     */
    private int[] overlayPixels;

    public static final char[][] tips={
        "升级技能点数对提高自身实力有很大帮助。".toCharArray(),
        "等级不是万能的，但是没有等级是万万不能的.".toCharArray(),
        "关闭游戏声音可以大幅度提高游戏速度。".toCharArray(),
        "硬抗BOSS不是明智的选择，多跑跑更安全。".toCharArray(),
        "大宝箱中都是好装备。".toCharArray(),
        "击败金 银 铜统领能得到大量的经验值。".toCharArray(),
        "时刻保证物品栏中有大量合适自己的补给品.".toCharArray(),
        "怒气回复很重要，谁用谁知道！".toCharArray(),
        "庭天哥很威猛，游戏中的动作切勿模仿".toCharArray()
    };
    /**
     * Chosen at random in setState(0), always within 0..tips.length-1.
     */
    public static byte tipIndex;

    private static GameManager instance;
    public static GameManager getInstance() {
        if (instance == null)
            instance = new GameManager();
        return instance;
    }
    private GameManager() {
        assets = World.getInstance();
    }
    /**
     * Releases the cooldown mask, the World assets and the tile map. After this call, enter() has
     * to run again before state 1 can be rendered.
     */
    public final void exit(){
        overlayPixels=null;
        World.getInstance().release();
        TileMap.getInstance().clear();//背景地图
    }
    /**
     * Rebuilds the mask, then switches to state 0 so the next update() starts loading from step 0.
     */
    public final void enter() {
        // Translucent mask used to draw the quick slot cooldowns
        overlayPixels=new int[21*21];
        // Fills the mask with black at alpha 0x99 of 0xFF, so drawRGB with alpha processing
        // darkens a slot without hiding it.
        for(int i=0;i<overlayPixels.length;i++) overlayPixels[i]=0x99000000;
        setState(0);
    }

    /*--------------------Rendering---------------Rendering-----------------Rendering----------------------*/
    public int layer=0; // Full-screen layer drawn on top when showLayer is set
    public static boolean showLayer=false;

    /**
     * Loaded once, in load step 8, and kept across later map loads. It is drawn only in state 1.
     */
    private SpriteSheet monsterSprite;
    /**
     * The offset currently added to the camera by the shake effect. render() subtracts the
     * previous offset before adding a new one, so the camera does not drift.
     */
    private int shakeX, shakeY;
    public int shakeFrames=0;
    /**
     * Draws the background, either an override layer or the tile map scrolled to the camera. It
     * then merges two lists that are each already sorted by depth, actors via drawOrder and
     * entities via EntityManager.order, so nearer sprites are drawn over farther ones.
     */
    private void drawWorld(Graphics g) {
        // Background
        if(overrideLayer>=0) Draw.drawLayer(g,overrideLayer,0,0,240,320);
        else {
            Draw.drawLayer(g,0,0,0,240,320);
            TileMap.getInstance().scrollTo( camX, camY );
            TileMap.getInstance().draw( g, 0, 0);
        }
        // Sprites - interleaves Actors and Entities by depth
        int entityCount=EntityManager.getInstance().count;
        int i=0,j=0;
        EntityManager manager=EntityManager.getInstance();
        while( i<drawCount && j<entityCount ){
            // The actor key is y + floor*1024 and the entity key is y + depthOffset. For example,
            // an actor at y=100 on floor 1 has key 1124, so it is drawn after an entity at y=500
            // with offset 0. Because the test is strict <, the entity is drawn first when the keys
            // tie.
            if( objects[drawOrder[i]].y + (objects[drawOrder[i]].floor<<10) < manager.entities[manager.order[j]].y + manager.entities[manager.order[j]].depthOffset ) objects[drawOrder[i++]].draw(g);
            else manager.entities[manager.order[j++]].draw(g);
        }
        // Once one list runs out, the rest of the other list is drawn in order.
        for( ; i<drawCount; i++ ) objects[drawOrder[i]].draw(g);
        for( ; j<entityCount; j++ ) manager.entities[manager.order[j]].draw(g);
    } /* |||||||||||||||||||||||||||||||||||||||||||||||||||||||| */
    /**
     * Set by requestRedraw and by the game-over path. In states 1, 2, 3, 4, 6 and 7 the world is
     * drawn once while it is set, then it is cleared.
     */
    private static boolean redraw=false;
    public static void requestRedraw(){
        redraw=true;
    }
    public final void render(Graphics g) {
        switch (state) {
            case 0:
                GameScene.getInstance().drawLoading(g,loadStep);
                break;

            case 1:
            case 6:
                if (redraw) {
                    drawWorld(g);
                    redraw = false;
                }

                // Battle background
                if( showBattle ) {
                    GameScene.getInstance().drawPage(g);
                    break;
                }
                if(showMap){
                    GameScene.getInstance().drawMap(g);
                    break;
                }
                // Shake effect
                if (shakeFrames > 0) {
                    // Removes last frame's offset first, then applies a new one. On odd ticks a
                    // random offset is picked (x in -1..1, y in 3..4), and on even ticks the
                    // offset is mirrored. For example, (1,3) is followed by (-1,-3), so the view
                    // jitters around the true camera.
                    camX -= shakeX;
                    camY -= shakeY;
                    if(( GameCanvas.tickCount & 1 )==1 ) {
                        shakeX=RandomUtil.range(-1,1);
                        shakeY=RandomUtil.range(3,4);
                    } else {
                        shakeX=-shakeX;
                        shakeY=-shakeY;
                    }
                    camX += shakeX;
                    camY += shakeY;
                    shakeFrames--;
                }

                // While a story animation runs, it replaces the world, the HUD and the dialogs for
                // this frame.
                if(GameScene.storyActive) {
                    GameScene.getInstance().drawAnimation(g);
                    break;
                }
                if(!showShop) {
                    Draw.drawLayer(g,0,0,240,320,0);
                    drawWorld(g);

                        // Array of animation : #life, #id, #frame, x, y, deltax, deltay
                        if (animating) {
                            // Cleared here and set again only if some slot is still alive, so once
                            // every slot has expired the loop is skipped until addAnimation runs.
                            animating = false;
                            for (int i=0; i<animSlots.length; i++)
                                if (animSlots[i][0] > 0) {
                                    // Slots hold world coordinates, so the camera is subtracted
                                    // for drawing. Each frame a slot then moves by its delta and
                                    // loses one unit of life.
                                    Draw.drawFrame(g, animSlots[i][1], animSlots[i][2], animSlots[i][3]-camX, animSlots[i][4]-camY);
                                    animSlots[i][3] += animSlots[i][5];
                                    animSlots[i][4] += animSlots[i][6];
                                    animSlots[i][0]--;
                                    animating = true;
                                }
                        }

                        // Weather effects
                        if (effectTimer > 0 || effectTimer == -1)
                            switch (effectType) {
                                case 0: // Rain streaks ending in splash rings
                                    g.setColor(0xFFFFFF);
                                    for (byte i=0; i<effectParticles.length; i++)
                                        if( effectParticles[i][0]==0 ){
                                            // A new streak gets a life of 13 to 17 frames and a
                                            // spawn value X in 0..560. Any overflow past 240
                                            // becomes the start Y and is taken back off X. For
                                            // example, X=400 gives Y=160 and X=240, which is on
                                            // the right edge partway down, while X=100 gives Y=0,
                                            // on the top edge.
                                            effectParticles[i][0]=(short)RandomUtil.range(13,17); // Life
                                            effectParticles[i][1]=(short)RandomUtil.range(0,560); // X
                                            effectParticles[i][2]=(short)(effectParticles[i][1]-240);
                                            // The overflow is the start Y; streaks spawned over
                                            // the screen start at 0.
                                            effectParticles[i][2]=effectParticles[i][2]<0?0:effectParticles[i][2];
                                            effectParticles[i][1]-=effectParticles[i][2];
                                            effectParticles[i][3]=(short)RandomUtil.range(4,20); // Speed
                                        } else {
                                            // A streak is recycled once it passes the bottom or
                                            // the left edge.
                                            if (effectParticles[i][2]>320||effectParticles[i][1]<0) effectParticles[i][0]=0;
                                            else {
                                                // For the last four frames of life a splash ring is
                                                // drawn, with radius speed>>life, so it widens as
                                                // life falls. For example, at speed 16 the radius is
                                                // 1 at life 4 and 8 at life 1, and the ring is drawn
                                                // twice as wide as it is tall.
                                                if(effectParticles[i][0]<5) g.drawArc( effectParticles[i][1]-( (effectParticles[i][3]>>effectParticles[i][0])), effectParticles[i][2]-(( effectParticles[i][3]>>effectParticles[i][0])>>1), (effectParticles[i][3]>>effectParticles[i][0])<<1, effectParticles[i][3]>>effectParticles[i][0], 0, 360);
                                                else {
                                                    // The streak leans by speed*wind/16 in x over a
                                                    // height of speed. It then moves left by
                                                    // speed*wind/8 and down by 2*speed. For example,
                                                    // speed 8 with wind 6 draws a 3x8 line and moves it
                                                    // by (-6, +16).
                                                    g.drawLine( effectParticles[i][1], effectParticles[i][2], effectParticles[i][1]+(((effectParticles[i][3]*effectParam))>>4), effectParticles[i][2]-effectParticles[i][3] );
                                                    effectParticles[i][1]-=(((effectParticles[i][3]*effectParam))>>3);
                                                    effectParticles[i][2]+=effectParticles[i][3]<<1;
                                                }
                                                effectParticles[i][0]--;
                                            }
                                        }
                                    break;
                                case 1: // Falling flakes
                                    for (byte i=0; i<effectParticles.length; i++)
                                        if( effectParticles[i][0]==0 ){
                                            // A flake lives 45 frames. Its size, 4 to 8, is also
                                            // its fall speed per frame.
                                            effectParticles[i][0]=45; // Life
                                            effectParticles[i][1]=(short)RandomUtil.range(4,8); // Size
                                            effectParticles[i][2]=(short)RandomUtil.range(-30,270); // X
                                            effectParticles[i][3]=(short)RandomUtil.range(-80,0); // Y
                                            effectParticles[i][4]=effectParticles[i][1]; // Timer for horizontal movement adjustment
                                        } else {
                                            effectParticles[i][3]+=effectParticles[i][1];
                                            // The counter starts at the size, which is at least 4,
                                            // so the first update jitters at once. After that the
                                            // counter resets to 0, and the flake jitters by up to
                                            // ±2*size every fourth frame.
                                            if (effectParticles[i][4]>2) { effectParticles[i][2]+=RandomUtil.range(-effectParticles[i][1]<<1,effectParticles[i][1]<<1); effectParticles[i][4]=0; }
                                            else effectParticles[i][4]++;
                                            g.setColor(0x5555FF);
                                            // A blue disc the size of the flake is drawn with a
                                            // smaller white disc inside it. effectParam is reused
                                            // as the inner diameter, size-2-size/8, so size 8
                                            // gives 5.
                                            g.fillArc( effectParticles[i][2]-((effectParticles[i][1])>>1), effectParticles[i][3]-((effectParticles[i][1])>>1), effectParticles[i][1], effectParticles[i][1], 0, 360 );
                                            g.setColor(0xFFFFFF);
                                            effectParam=effectParticles[i][1]-2-((effectParticles[i][1])>>3);
                                            g.fillArc( effectParticles[i][2]-((effectParam)>>1), effectParticles[i][3]-((effectParam)>>1), effectParam, effectParam, 0, 360 );
                                            effectParticles[i][0]--;
                                            // A flake is recycled once it leaves the bottom or
                                            // either side of the screen.
                                            if(effectParticles[i][3]>320||effectParticles[i][2]<0||effectParticles[i][2]>240) effectParticles[i][0]=0;
                                        }
                                    break;
                                case 2: // Drifting particles
                                    for (byte i=0; i<effectParticles.length; i++)
                                        if( effectParticles[i][0]==0 ){
                                            // Uses the same edge mapping as rain, except X is
                                            // clamped to 240 instead of shifted. For example,
                                            // X=400 gives Y=160 and X=240.
                                            effectParticles[i][0]=(short)RandomUtil.range(300,500); // Life
                                            effectParticles[i][1]=(short)RandomUtil.range(1,5); // Size
                                            effectParticles[i][2]=(short)RandomUtil.range(0,560); // X
                                            effectParticles[i][3]=effectParticles[i][2]<240?0:(short)(effectParticles[i][2]-240);
                                            effectParticles[i][2]=effectParticles[i][2]>240?240:effectParticles[i][2];
                                            effectParticles[i][4]=effectParticles[i][1]; // Timer for horizontal movement adjustment
                                        } else {
                                            // The counter is never reset here, so once it exceeds
                                            // 2 the particle jitters every frame by up to
                                            // ±size*6/8. Sizes 3 to 5 start jittering at once.
                                            // Size 1 gets a range of 0, and with the shifts below
                                            // it stays still.
                                            if (effectParticles[i][4]>2) effectParticles[i][2]+=RandomUtil.range(-((effectParticles[i][1]*6)>>3),(effectParticles[i][1]*6)>>3);
                                            else effectParticles[i][4]++;

                                            // A particle drifts left by size*3/8 and down by
                                            // size/2 each frame. For example, size 4 moves by (-1,
                                            // +2).
                                            effectParticles[i][2]-=(effectParticles[i][1]*3)>>3;
                                            effectParticles[i][3]+=(effectParticles[i][1])>>1;
                                            effectParticles[i][0]--;
                                            // A fresh colour is picked every frame, so each
                                            // particle flickers between the three shades.
                                            switch( RandomUtil.range(0,2) ) {
                                            case 0: g.setColor(0xC178C5); break;
                                            case 1: g.setColor(0x6B5895); break;
                                            case 2: g.setColor(0x8965B7); break;
                                            }
                                            // The two overlapping bars form a small plus shape.
                                            g.fillRect(effectParticles[i][2]+((effectParticles[i][1])>>2), effectParticles[i][3], (effectParticles[i][1])>>1, effectParticles[i][1]);
                                            g.fillRect(effectParticles[i][2], effectParticles[i][3]+((effectParticles[i][1])>>2), effectParticles[i][1], (effectParticles[i][1])>>1);
                                            // A particle is recycled once it passes the left edge
                                            // by 20 pixels or falls below 335.
                                            if (effectParticles[i][2]<-20||effectParticles[i][3]>335) effectParticles[i][0]=0;
                                        }
                                    break;
                            }

                        // Only a positive timer counts down. When it reaches 0 the particles are
                        // dropped, which ends the effect. A timer of -1 is never decremented.
                        if( effectTimer>0 && --effectTimer==0 ) effectParticles=null;

                        // Draw monster walking at the bottom of the screen
                        if( state==1 && monsterSprite!=null ) {
                            monsterSprite.paint(g);
                            monsterSprite.nextFrame();
                        }

                } else GameScene.getInstance().drawShopPage(g);

                switch(state){
                case 1:
                    // Drawn once after each setProgress call, because the flag is cleared here.
                    // progressMax must be nonzero. The fill width is value*206/max, so 50 of 100
                    // gives 103 pixels.
                    if ( progressDirty ) {
                        progressDirty=false;

                        // Progress bar
                        g.setColor(0x0);
                        g.drawRect(16, 272, 207, 4);
                        g.setColor(0x444444);
                        g.fillRect(17, 273, 206, 3);
                        g.setColor(0xF23A1F);
                        g.fillRect(17, 273, progressValue*206/progressMax, 1);
                        g.setColor(0x9D2719);
                        g.fillRect(17, 274, progressValue*206/progressMax, 2);
                    }

                    // Combo chain
                    if (comboCount > 0) {
                        World.hudSheet.drawFrame(g, comboTimer>33?2:1, 212, 80);
                        Draw.number(g, comboCount, 182,64, 6,24);
                    }

                    // When the hero is within 80 pixels below and 110 pixels right of the camera
                    // corner, the HUD slides up 6 pixels per frame to -48 so it does not cover
                    // him. Otherwise it slides back down to 0.
                    if( Player.hero.y-camY<80 && Player.hero.x-camX<110 ) hudOffsetY=(hudOffsetY-=6)<-48?(short)-48:hudOffsetY; else hudOffsetY=(hudOffsetY+=6)>0?0:hudOffsetY;
                    // While hintTimer is positive, frame 6 replaces frame 0 and the timer counts
                    // down once per rendered frame.
                    if( hintTimer>0 ) { World.hudSheet.drawFrame(g, 6, 0, hudOffsetY); hintTimer--; } else World.hudSheet.drawFrame(g, 0, 0, hudOffsetY);
                    Draw.setClipEnabled(true); // CROP
                    // The clip widths scale the bars, 68 pixels for HP against stat 5 and 57 for
                    // mana against maxMana, so both divisors must be nonzero. For example, 30 HP
                    // of 120 shows 17 pixels.
                    Draw.setClip( 33,hudOffsetY, 68*Player.hero.hp/Player.hero.getStat((byte)5), 32 );
                    World.hudSheet.drawFrame(g, 4, 0, hudOffsetY);
                    Draw.setClip( 36,hudOffsetY, 57*Player.mana/Player.maxMana, 32 );
                    World.hudSheet.drawFrame(g, 5, 0, hudOffsetY);
                    Draw.setClipEnabled( false ); // CROP

                    // Menu panel
                    if(Player.hero.y-camY>290) panelY=(panelY+=6)>350?(short)350:panelY; else panelY=(panelY-=6)<320?(short)317:panelY;
                    // Main panel icons
                    GameScene.getInstance().drawPanel(g, 3, 50,panelY-27, 140, 30);
                    for(int i=0;i<4;i++) World.hudSheet.drawFrameTransformed(g,2,63+30*i,panelY-21,0);
                    World.hudSheet.drawFrameTransformed(g,1,88,panelY-32,0);
                    World.hudSheet.drawFrameTransformed(g,1,120,panelY-32,1);
                    // Each slot row is [type, id, cooldown]. Type 8 takes its full cooldown from
                    // World.skills[id][6], and other nonzero types use 50. Type 0 leaves maxVal as
                    // an earlier slot in this loop set it, or 1.
                    short maxVal=1;
                    for(int i=0;i<4;i++){
                        switch( Player.quickSlots[i][0] ){
                            case 8:
                                maxVal=World.skills[Player.quickSlots[i][1]][6];
                                // falls through to draw the icon
                            case 0:
                                GameScene.getInstance().drawCellIcon(g,Player.quickSlots[i][0],Player.quickSlots[i][1],73+i*30,panelY-12);
                                break;
                            default:
                                GameScene.getInstance().drawCellCount(g,Player.quickSlots[i][0],Player.quickSlots[i][1],Player.countItems(Player.quickSlots[i][0],Player.quickSlots[i][1]),73+i*30,panelY-12);
                                maxVal=50;
                                break;
                        }

                        // Cooldown
                        if( Player.quickSlots[i][2]>0 ) {
                            // The mask covers cooldown*21/maxVal pixels, so 25 of 50 covers 10.
                            // Cooldowns are decremented here, once per rendered frame.
                            g.drawRGB( overlayPixels,0, 21, 62+i*30, panelY-23, Player.quickSlots[i][2]*21/maxVal, 21,true);
                            Player.quickSlots[i][2]--;
                        }
                    }

                    // Experience bar
                    g.setColor(0x0);
                    g.fillRect(58,panelY-1,124,3);
                    // The width is (exp*1240/expToNext)/10, and expToNext must be nonzero. For
                    // example, 37 of 100 gives 458/10 = 45 of the 124 pixels.
                    GameScene.getInstance().drawPanel(g, 19,58,panelY-1,Player.exp*1240/Player.expToNext()/10,3);

                    // Skill icons
                    for(int i=0;i<skillIcons.length;i++)
                        World.hudSheet.drawFrameTransformed(g, skillIcons[i], 75+30*i,panelY-9,0);
                    break;
                case 6:
                    // In state 6 the script overlay replaces the whole HUD.
                    ScriptRunner.getInstance().draw(g);
                    break;
                }

                if (showToast)
                    MessageBox.getInstance().drawOverlay(g);

                // Layer overlay
                if(showLayer) Draw.drawLayer(g,layer,0,0,240,320);

                // Text dialogs
                if ( dialogOpen )
                    drawDialog(g);

                // eventQueue is a ring buffer, and it is empty when head equals tail. Event type 4
                // holds [type, group, id, count], and type 5 holds [type, value].
                if( eventHead!=eventTail ){ // Queued event notices
                    GameScene.getInstance().drawPanel(g,4,60,264,120,20);
                    switch( eventQueue[eventHead][0] ){
                    // Generic notices
                    case 0: case 1: case 2: case 3: case 6: case 7:
                        Draw.text(g,eventIcons[eventQueue[eventHead][0]],0,120,274,2);
                        break;
                    case 4: // Monster icon
                        Draw.text(g,eventIcons[4],0,70,274,1);
                        GameScene.getInstance().drawMonster(g,eventQueue[eventHead][1],eventQueue[eventHead][2],106,274,1);
                        // Names are laid out at 12 pixels per character, so the symbol and the
                        // count follow the name's length.
                        Draw.symbol(g,3,106+ItemData.monsterNames[eventQueue[eventHead][1]][eventQueue[eventHead][2]].length*12,274,1,6);
                        Draw.number(g,eventQueue[eventHead][3],113+ItemData.monsterNames[eventQueue[eventHead][1]][eventQueue[eventHead][2]].length*12,274,1,6);
                        break;
                    case 5:
                        Draw.text(g,eventIcons[5],0,70,274,1);
                        Draw.number(g,eventQueue[eventHead][1],130,274,1,6);
                        break;
                    }

                    // Counts the queued events, allowing for wrap-around. For example, head 38 and
                    // tail 2 with 40 slots gives 4.
                    if(eventTail>eventHead) eventGap=eventTail-eventHead;
                    else eventGap=eventTail+eventQueue.length-eventHead;

                    // The timer starts at 25 and drops by the queue size each frame, capped at 25,
                    // so notices move faster when many are waiting. With one queued it lasts 26
                    // frames, with five it lasts 6 (25 down to -5), and with 25 or more it lasts
                    // 2.
                    if((eventTimer-=eventGap>25?25:eventGap)<0) { eventHead=(byte)(++eventHead>=eventQueue.length?0:eventHead); eventTimer=25; }
                }
                break;
            case 2:
                if (redraw) {
                    drawWorld(g);
                    redraw = false;
                }

                GameScene.getInstance().drawPage(g);

                break;
            case 7:
                if (redraw) {
                    drawWorld(g);
                    redraw = false;
                }

                GameScene.getInstance().render(g);
                break;
            case 3:
                if (redraw) {
                    drawWorld(g);
                    redraw = false;
                }

                if ( dialogOpen )
                    drawDialog(g);
                else if( showPrompt ) GameScene.getInstance().drawDescription(g);

                // The upload screen is drawn over any dialog or prompt while inResult is set.
                if(inResult) GameScene.getInstance().drawUpload(g);
                break;
            case 4:
                if( redraw ) {
                    drawWorld(g);
                    redraw = false;
                }
                break;
            case 8:
                GameScene.getInstance().drawUpload(g);
                break;
        }

        // Message and billing overlays are drawn last in every state, so they appear above
        // everything else.
        if( showMessage )
            MessageBox.getInstance().draw(g);

        if(showBilling)
            Billing.getInstance().paint(g);
    }/* |||||||||||||||||||||||||||||||||||||||||||||||||||||||| */
    /*******************************************************/
    /*----------------------------Update-----------------Update---------------------------*/
    /******************************************************/
    public static void centerCamera( int x, int y ) {
        // The hero may sit between 112 and 128 pixels from the left of the screen before the
        // camera moves, and then the camera snaps him back to that edge. For example, x=300 with
        // camX=150 gives 150>128, so camX becomes 172. Vertically, any offset other than 152 snaps
        // to 152 (from above) or 168 (from below).
        if ( x-camX < 112 ) camX=x+8-120;
        else if ( x-camX > 128 ) camX=x-8-120;

        if ( y-camY < 152 ) camY=y+8-160;
        else if ( y-camY > 152 ) camY=y-8-160;

        // Clamps the camera inside the map. A map narrower or shorter than the 240x320 screen
        // clamps that axis to 0, for example a width of 200 gives a maximum of 0.
        camX=camX<0?0:camX;
        camX=camX>TileMap.getInstance().width-240?(TileMap.getInstance().width-240>0?TileMap.getInstance().width-240:0):camX;
        camY=camY<0?0:camY;
        camY=camY>TileMap.getInstance().height-320?(TileMap.getInstance().height-320>0?TileMap.getInstance().height-320:0):camY;
    }
    private byte loadStep;
    /**
     * State 0 loads over several frames: each call runs one step, picked by loadStep, and then
     * advances it, so the loading screen can redraw between heavy steps.
     */
    public void update() /* |||||||||||||||||||||||||||||||||||||||||||||||||||||||| */          {
        switch (state) {
            case 0:{
                switch( loadStep ) {
                    case 0:
                        // The frame limit is lifted while loading and restored at step 10.
                        GameCanvas.setNoFrameLimit(true);
                        // Passing type -1 clears any weather, including an endless one.
                        startEffect( (byte)-1, 0); // Reset long effects
                        Sound.stop();

                        World.clearCache();
                        assets.release();
                        Player.hero.resetState();
                        GameCanvas.keyState=0; // Reset keys
                        shakeFrames=0; // Remove camera shake
                        break;
                    case 1:
                        GameCanvas.clearKeys();
                        break;
                    case 2:
                        World.loadMap( World.mapId );
                        assets.freeUnused(); // Free up memory
                        overrideLayer=-1; // Remove override
                        break;
                    case 3:
                        assets.loadMapData( World.mapId );
                        break;
                    case 4:
                        // Graphics loading
                        World.loadMapGraphics( World.mapId );
                        // objects must already be non-null here, because its length sizes both
                        // order arrays. drawCount is set to every actor until sortObjects rebuilds
                        // drawOrder at step 10.
                        drawCount=objectCount; // Will redraw all Actors at next render()
                        objectOrder=new short[objects.length];
                        drawOrder=new short[objects.length];
                        // Starts from identity order. sortObjects at step 10 puts it into depth
                        // order.
                        for(short i=0;i<objectCount;i++) objectOrder[i]=i;
                        World.initActors();
                        World.initEntities();
                        break;
                    case 5: // Place the hero at the start position
                        // Map 70 keeps the hero where he is and, at step 10, shows no area name.
                        if( World.mapId == 70 ) break;

                        Player.hero.setPosition( World.startX,World.startY );
                        Player.hero.setDirection( (byte)World.startDir );
                        Player.hero.setAnimation( Player.hero.getFacingAnimation(0) );
                        centerCamera( World.startX,World.startY );
                        Player.hero.placeOnMap();
                        break;
                    case 6: // Free scripts
                        ScriptRunner.getInstance().clear();
                        break;
                    case 7: // Pre-render map
                        TileMap.getInstance().prepareBuffer();
                        // Pre-renders at the camera set by centerCamera in step 5, so step 5 must
                        // run first.
                        TileMap.getInstance().prerender(camX, camY);
                        break;
                    case 8:
                        // The bag is created only on the first load that finds it missing.
                        if(Player.getInstance().bag==null) Player.getInstance().initItems();

                        EntityManager.getInstance().clear();

                        if(monsterSprite==null){
                            monsterSprite = SpriteSheet.load("/u/mon");
                            monsterSprite.setPosition(228,317); // Set starting location : x=228 y=317
                        }
                        break;
                    case 9:
                        /* Initialization before the game is started */
                        animating=false;
                        for (int i=0; i<animSlots.length; i++) animSlots[i][0]=0; // Clear animation
                        comboCount=0;
                        GameCanvas.clearKeys();

                        // State initialization
                        battleOver=false;
                        hasNext=false;
                        Player.battleState=0;
                        break;
                    case 10:
                        /* Finalization, start of game */
                        GameCanvas.setNoFrameLimit(false);
                        Sound.play(World.music);

                        if( World.mapId != 70 )
                            MessageBox.getInstance().showText(World.areaName,40);
                        // Switches to state 6 before running the scripts, so they start inside the
                        // script state. sortObjects then fills drawOrder for the first frame.
                        setState(6);
                        ScriptRunner.getInstance().run();
                        sortObjects();
                        // loadStep is reset and the method returns early, skipping the increment
                        // below, so the next load starts from step 0.
                        loadStep=0;
                        return;
                }
                loadStep++;
            } return;

            case 1:
                // Each live actor is updated, then animated, before the player. The camera then
                // follows the hero's new position.
                for( int i=0; i<objectCount; i++ ){
                    objects[i].update();
                    objects[i].animate();
                }

                Player.getInstance().update();
                centerCamera( Player.hero.x, Player.hero.y );

                if( ScriptRunner.pending ) ScriptRunner.getInstance().run();

                // The combo pays out once its timer runs down. If setProgress ran during this
                // frame it pays comboCount*3, otherwise comboCount*2/3. For example, a combo of 6
                // gives 18 or 4. With no combo the payout is addExp(0).
                if ( comboTimer>0 ) comboTimer--;
                else {
                    Player.addExp( barDirty ? comboCount*3 : (comboCount<<1)/3 );
                    comboCount=0;
                }
                // barDirty therefore covers only the frame in which setProgress was called.
                barDirty=false;

                EntityManager.getInstance().update();
                EntityManager.getInstance().refresh();

                sortObjects();
                return;

            case 2:
                GameScene.getInstance().updateState();
                return;

            case 3:
                // State 3 serves one modal at a time, in priority order: billing, then chest
                // purchase, then prompt, then battle results, then plain messages.
                if( showBilling ) {
                    // While the billing offer is running, break leaves state 3 without changing
                    // state.
                    if( Billing.getInstance().update() ) break;
                    showBilling=false;
                    switch( Billing.getInstance().getResult() ) {
                        // Result 3 with the hero dead starts the game-over path. Any other result,
                        // or a living hero, returns to play.
                        case 3:
                            if( Player.hero.hp<=0 ) {
                                // Game Over
                                redraw=true;
                                // On map 71 the hero is kept at 1 HP. State 4 then waits for the
                                // notice to close and moves to the upload state.
                                if( World.mapId == 71 ) {
                                    showBilling=false;
                                    Player.hero.hp=1;
                                    MessageBox.getInstance().show(1,"挑战失败".toCharArray());
                                    setState(4);
                                    return;
                                }
                                Player.hero.hp=Player.hero.getStat((byte)5);
                                // Whether or not the slot holds a save, the hero is healed and
                                // state 0 reloads the map. Slot 0 loads record s21 and slot 1
                                // loads s22.
                                if( World.saveSlots[World.currentSlot][0]!=0 ) {
                                    switch( World.currentSlot ) {
                                        case 0: World.getInstance().loadRecord( "s21" ); break;
                                        case 1: World.getInstance().loadRecord( "s22" ); break;
                                    }
                                    getInstance().setState(0);
                                    return;
                                }
                                getInstance().setState(0);
                                return;
                            }
                            setState(1);
                            return;

                        default:
                            setState(1);
                            return;
                    }
                }
                if( awaitingPurchase ) {
                    if ( showMessage ) {
                        // Key 12304 closes the not-enough-money notice. The flag set when Confirm
                        // failed then opens the shortage offer instead of going back to the map.
                        if( GameCanvas.consumeKey(12304) ) {
                            awaitingPurchase=false;
                            showMessage=false;
                            dialogOpen=false;
                            // Check if that's sufficient money
                            if( Player.money<purchaseCost ) {
                                if( insufficientFunds ) {
                                    Billing.getInstance().open(Billing.shortageEntry, 2);
                                    showBilling=true;
                                    break;
                                }
                                setState(1);
                                break;
                            }
                            setState(1);
                            break;
                        }
                    } else {
                        // This key leaves the purchase without buying.
                        if ( GameCanvas.consumeKey(8192) ) {
                            setState(1);
                            awaitingPurchase=false;
                            dialogOpen=false;
                            break;
                        }
                        // pollMenuChoice returns -1 until a choice is confirmed, so most frames
                        // fall through to the return below.
                        switch( pollMenuChoice() ){
                            case 0: // Confirm
                                // A successful purchase deducts the cost, adds the card to the
                                // items and as an entity, and marks its chest as opened.
                                if( Player.money >= purchaseCost ){
                                    Player.addMoney(-purchaseCost);
                                    ItemData.addItem(pendingCard.id,pendingCard);
                                    EntityManager.getInstance().add(pendingCard,7);
                                    World.chestOpened[pendingCard.chestIndex]=true;
                                    setState(1);
                                    awaitingPurchase=false;
                                    return;
                                }
                                // Shows the notice and sets the flag. The showMessage branch above
                                // turns that into the shortage offer once the notice is closed.
                                MessageBox.getInstance().show(5,"金钱不足!".toCharArray());
                                insufficientFunds=true;
                                return;
                            case 1: // Description
                                MessageBox.getInstance().showItem(pendingCard.id);
                                // Clearing the flag means closing the description returns to the
                                // map instead of opening the shortage offer.
                                insufficientFunds=false;
                                break;
                        }
                    }
                    return;
                }
                if ( showPrompt ) {
                    // Either key closes the prompt. Because of short-circuit evaluation, only one
                    // of them is consumed per frame.
                    if ( !GameCanvas.consumeKey(512) && !GameCanvas.consumeKey(16) ) break;
                    showPrompt=false;
                    setState(1);
                    return;
                }
                if ( battleOver ) {
                    // The first choice starts the upload and the second returns. With hasNext set,
                    // returning goes to the title screen.
                    if ( dialogOpen ) {
                        switch( pollMenuChoice() ){
                            case 0: // Upload
                                dialogOpen=false;
                                inResult=true;
                                GameCanvas.updateStatistics();
                                return;
                            case 1: // Back
                                dialogOpen=false;
                                if( hasNext ){
                                    GameCanvas.getInstance().setScreen(TitleScreen.getInstance());
                                    return;
                                }
                                // Load previous scenario
                                World.mapId=World.currentMapId=GameScene.savedPosition[0];
                                World.startX=Player.hero.x=GameScene.savedPosition[1];
                                World.startY=Player.hero.y=GameScene.savedPosition[2];
                                World.startDir=Player.hero.direction=GameScene.savedPosition[3];
                                Player.hero.hp=Player.hero.getStat((byte)5);
                                assets.save(World.currentSlot==0?"s21":"s22");

                                getInstance().setState(0);
                                return;
                            default:
                                return;
                        }
                    }

                    // updateUpload returns true while the upload is still running, and false means
                    // it has finished.
                    if ( inResult && !GameScene.getInstance().updateUpload() ) {
                        inResult=false;
                        dialogOpen=false;
                        if( hasNext ) {
                            GameCanvas.getInstance().setScreen(TitleScreen.getInstance());
                            return;
                        }
                        // Load previous scenario
                        World.mapId=World.currentMapId=GameScene.savedPosition[0];
                        World.startX=Player.hero.x=GameScene.savedPosition[1];
                        World.startY=Player.hero.y=GameScene.savedPosition[2];
                        World.startDir=Player.hero.direction=GameScene.savedPosition[3];
                        Player.hero.hp=Player.hero.getStat((byte)5);
                        assets.save(World.currentSlot==0?"s21":"s22");
                        GameCanvas.getInstance().setScreen(getInstance());
                        getInstance().setState(0);
                        return;
                    }
                    break;
                }
                if ( showMessage ) {
                    MessageBox.getInstance().update();

                    // If no more dialogs left
                    if( !showMessage ) {
                        setState(1);
                        return;
                    }
                }
                break;
            case 4:
                // A key press only closes the notice. The transition waits for the next update.
                if( showMessage ) {
                    if( GameCanvas.consumeKey( 12304 ) ) {
                        showMessage=false;
                        return;
                    }
                    break;
                }

                // Map 71 ends in the upload state. Every other map heals the hero and reloads its
                // slot record.
                if( World.mapId == 71 ) {
                    GameCanvas.updateStatistics();
                    GameScene.getInstance().setUploadType(0);
                    setState(8);
                    return;
                }

                Player.hero.hp=Player.hero.getStat((byte)5);
                switch( World.currentSlot ) {
                    case 0: World.getInstance().loadRecord( "s21" ); break;
                    case 1: World.getInstance().loadRecord( "s22" ); break;
                }
                getInstance().setState(0);
                return;
            case 6:
                // State 6 runs scripts, then messages, then script updates, and keeps the draw
                // order current. Actors are animated but not updated, so they hold still apart
                // from their animation.
                ScriptRunner.getInstance().run();
                if( showMessage ) MessageBox.getInstance().update();
                ScriptRunner.getInstance().update();
                EntityManager.getInstance().refresh();
                sortObjects();
                for(int i=0;i<objectCount;i++) objects[i].animate();
                return;
            case 7:
                GameScene.getInstance().update();
                return;
            case 8:
                // When the upload finishes, maps other than 71 go to the title screen. Map 71
                // restores the saved position in the same way as state 3.
                if( !GameScene.getInstance().updateUpload() ) {
                    if ( World.mapId != 71 ) {
                        GameCanvas.getInstance().setScreen(TitleScreen.getInstance());
                        return;
                    }
                    inResult=false;
                    dialogOpen=false;

                    // Load previous scenario
                    World.mapId=World.currentMapId=GameScene.savedPosition[0];
                    World.startX=Player.hero.x=GameScene.savedPosition[1];
                    World.startY=Player.hero.y=GameScene.savedPosition[2];
                    World.startDir=Player.hero.direction=GameScene.savedPosition[3];

                    Player.hero.hp=Player.hero.getStat((byte)5);
                    assets.save(World.currentSlot==0?"s21":"s22");
                    GameCanvas.getInstance().setScreen(getInstance());
                    getInstance().setState(0);
                }
                break;
        }
    } /* |||||||||||||||||||||||||||||||||||||||||||||||||||||||| */
    /**
     * Applies side effects before switching. Entering 0 restarts loading and picks a tip, entering
     * 1 hides the prompt, and entering 2 refreshes the scene. Entering 6 while battleState is 1 or
     * 3 also resets the player's status. Every path clears the key state.
     */
    public void setState(int newState) {
        switch (newState) {
            case 0:
                loadStep=0;
                tipIndex=(byte)RandomUtil.range(0,tips.length-1);
                break;
            case 1:
                showPrompt=false;
                break;
            case 2:
                GameScene.getInstance().refresh();
                break;
            case 6:
                switch( Player.battleState ){
                case 1:
                case 3:
                    Player.getInstance().changeStatus((byte)0);
                    GameCanvas.keyState=0;
                    state=(byte)newState;
                    return;
                }
                break;
            default:
                break;
        }
        GameCanvas.keyState=0;

        state=(byte)newState;
    }
    /*--------------------------Object Ordering-----------------------------*/
    private void sortObjects() /* |||||||||||||||||||||||||||||||||||||||||||||||||||||||| */             {
        short moved=0;
       // Insertion sort of the draw order by depth
       for( short i=0; i<objectCount-1; i++ ) {
           if( objects[objectOrder[i]].y+(objects[objectOrder[i]].floor<<10)>objects[objectOrder[i+1]].y+(objects[objectOrder[i+1]].floor<<10) ){
               moved=objectOrder[i+1];
               for( int j=i; j>=0; j-- ) {
                   if( objects[moved].y+(objects[moved].floor<<10)>=objects[objectOrder[j]].y+(objects[objectOrder[j]].floor<<10) ) {
                       // Shifts entries j+1..i up one place to open slot j+1.
                       System.arraycopy( objectOrder,j+1,objectOrder,j+2,i-j );
                       objectOrder[j+1]=moved;
                       break;
                   } else if( j==0 ) {
                       // No earlier key is small enough, so the element goes to the front and 0..i
                       // shifts up.
                       System.arraycopy(objectOrder, j, objectOrder, j+1, i-j+1);
                       objectOrder[j]=moved;
                   }
               }
           }
       }

        // drawOrder and unitOrder are rebuilt from scratch, so visibility changes show up after
        // each sort.
        drawCount=0;
        for (short i=0; i<objectCount; i++)
            if(objects[objectOrder[i]].isVisible()) drawOrder[drawCount++]=objectOrder[i];

        visibleUnitCount=0;
        for (short i=0; i<unitCount; i++)
            if (units[i].isVisible()) unitOrder[visibleUnitCount++]=i;
    }


    /*------------------Effects------------Effects------------Effects-----------Effects-----------*/
    private int effectTimer=0; // Number of frames left. -1 for infinite

    private short[][] effectParticles;
    private byte effectType;
    private int effectParam;
    /**
     * Type -1 stops any effect. Types 0 and 1 start with every particle at life 0, so particles
     * spawn on the first rendered frame. Type 2 seeds every particle at once, scattered by up to
     * 30 pixels, so the screen starts full. Any other type sets the timer and type, and render
     * draws nothing for it.
     */
    public void startEffect( byte type, int time ){
        if( type==-1 ) {
            effectTimer=0; // Reset
            effectParticles=null;
            return;
        }
        effectTimer=time;
        effectType=type;
        switch( type ){
            case 0: // Rain
                effectParticles=new short[60][4];
                effectParam=6; // Wind
                return;
            case 1: // Falling flakes
                effectParticles=new short[60][5];
                return;
            case 2: // Drifting particles
                effectParticles=new short[60][5];
                effectParam=6;
                for (int i=0; i<effectParticles.length; i++) {
                    effectParticles[i][0]=(short)RandomUtil.range(300,500); // Life
                    effectParticles[i][1]=(short)RandomUtil.range(1,5); // Size
                    effectParticles[i][2]=(short)RandomUtil.range(0,560); // X
                    effectParticles[i][3]=effectParticles[i][2]<240?0:(short)(effectParticles[i][2]-240);
                    effectParticles[i][2]=effectParticles[i][2]>240?240:effectParticles[i][2];
                    effectParticles[i][3]+=RandomUtil.range(-30,30);
                    effectParticles[i][2]+=RandomUtil.range(-30,30);
                    effectParticles[i][4]=effectParticles[i][1]; // Timer for horizontal movement adjustment
                }
                break;
        }
    }
    private boolean animating=false;
    private int[][] animSlots=new int[10][7]; // life, id, f, x, y, delta_x, delta_y
    /**
     * Uses the first slot whose life is 0 or less. When every slot is busy, the array grows by 5
     * and the new animation goes in the first new slot, so with 10 busy slots the array grows to
     * 15 and slot 10 is used.
     */
    public void addAnimation(int life, int id, int frame, int x, int y, int delta_x, int delta_y) {
        animating=true;
        for (int i=0; i<animSlots.length; i++) {
            if (animSlots[i][0] <= 0) {
                animSlots[i][0]=life;
                animSlots[i][1]=id;
                animSlots[i][2]=frame;
                animSlots[i][3]=x;
                animSlots[i][4]=y;
                animSlots[i][5]=delta_x;
                animSlots[i][6]=delta_y;
                return;
            } else if (i == animSlots.length-1) {
                int[][] newAnimSlots = new int[animSlots.length+5][7];
                for (int j = 0; j < animSlots.length; j++)
                    newAnimSlots[j] = animSlots[j];
                animSlots=newAnimSlots;
                i++;
                animSlots[i][0]=life;
                animSlots[i][1]=id;
                animSlots[i][2]=frame;
                animSlots[i][3]=x;
                animSlots[i][4]=y;
                animSlots[i][5]=delta_x;
                animSlots[i][6]=delta_y;
                return;
            }
        }
    }

    /*-------------HUD-------------HUD--------------------HUD--------------HUD---------------*/
    private int progressValue,progressMax;
    private boolean progressDirty=false,barDirty=false;
    /**
     * Stores the bar values and marks both the bar and the combo multiplier as due. See render and
     * update.
     */
    public void setProgress(int value, int max) {
        progressValue=value;
        progressMax=max;
        progressDirty=true;
        barDirty=true;
    }
    private int comboCount=0,comboTimer=0;
    private short hudOffsetY=0;
    public static byte hintTimer=2;
    /**
     * Each hit extends the combo window to 38 update frames. When the window runs out, update
     * converts the count into experience.
     */
    public void addCombo() {
        comboCount++;
        comboTimer=38;
    }

    /**
     * HUD frame numbers drawn over the four quick slots.
     */
    private int[] skillIcons={12,14,18,20};
    private short panelY=320;

    // Treasure chest purchase
    private boolean insufficientFunds=false;
    private boolean awaitingPurchase=false;
    private Card pendingCard;
    private int purchaseCost;

    /**
     * The price is the sum, over the chest's contents, of items[group][id][2]*20*count. For
     * example, one entry with base value 15 and count 2 costs 600. The method then opens the
     * yes/no dialog and enters state 3, where update handles the answer.
     */
    public void offerChest(Card card) {
        awaitingPurchase=true;
        pendingCard=card;
        purchaseCost=0;
        for (int i=0; i<World.chestContents[card.id].length; i++)
            purchaseCost+=ItemData.items[World.chestContents[card.id][i][0]][World.chestContents[card.id][i][1]][2]*20*World.chestContents[card.id][i][2];
        showDialog("是否花费" + purchaseCost + "金钱开启神秘宝箱，获取强力隐藏装备", "是", "否");
        setState(3);
    }


    private byte dialogLines=0;
    private boolean dialogOpen=false;
    private byte dialogChoice;
    private char[][] dialogText = new char[5][];
    private String[] dialogOptions = new String[2];
    /**
     * Key 8 selects the first option and key 4 the second, and both return -1. Key 4112 closes the
     * dialog and returns the current choice. With no key pressed it returns -1.
     */
    public int pollMenuChoice(){
        if( GameCanvas.consumeKey(8) ) dialogChoice=0;
         else if( GameCanvas.consumeKey(4) ) dialogChoice=1;
         else if( GameCanvas.consumeKey(4112) ) {
             dialogOpen=false;
             return dialogChoice;
        }
        return -1;
    }
    /**
     * Wraps the message into at most five lines of 152 pixels. The character that overflows starts
     * the next line. For example, with 12-pixel glyphs 12 characters fit (144) and the 13th would
     * reach 156. Any exception, such as a sixth line or a null message, makes the loop retry with
     * the fallback text and options.
     */
    public void showDialog( String message, String option1, String option2 ){
        while( true ) {
            try{
                char[] text = message.toCharArray();
                int lineWidth = 0;
                int lineStart = 0;
                dialogLines=0;
                // Split the message into lines of at most 152 pixels
                for( int i=0; i<text.length; i++ ) {
                    if( (lineWidth+=Fonts.font.charWidth(text[i]))>152 ) {
                        dialogText[dialogLines] = new char[i-lineStart];
                        for( int j=0; j<dialogText[dialogLines].length; j++ ) dialogText[dialogLines][j]=text[lineStart+j];
                        lineWidth=Fonts.font.charWidth(text[i]);
                        lineStart=i;
                        dialogLines++;
                    }
                    // the last character ends the last line, also when it started that line
                    if ( i==text.length-1 ) {
                        dialogText[dialogLines] = new char[i-lineStart+1];
                        for( int j=0; j<dialogText[dialogLines].length; j++ ) dialogText[dialogLines][j]=text[lineStart+j];
                        dialogLines++;
                    }
                }
                dialogOptions[0]=option1;
                dialogOptions[1]=option2;
                dialogChoice=0;
                dialogOpen=true;
                return;
            } catch(Exception e){
                // Retry with a fallback message
                option2="不同意";
                option1="同意";
                message="支付三千银两,我就可以替你易容";
            }
        }
    }
    /**
     * Message lines are centred from y=80, spaced lineHeight+2 apart. The selected option uses
     * panel style 11 and the other uses 15.
     */
    private void drawDialog(Graphics g){
        GameScene.getInstance().drawPanel(g,14,32,58,176,204);
        GameScene.getInstance().drawPanel(g,15,40,74,160,105);
        g.setColor(0xffffff);
        for(byte i=0;i<dialogLines;++i){
            g.drawChars( dialogText[i], 0, dialogText[i].length, 120, 80+i*(Fonts.lineHeight+2), Graphics.TOP| Graphics.HCENTER);
        }
        for(byte i=0;i<2;++i){
            GameScene.getInstance().drawPanel(g,i==dialogChoice?11:15, 40, 185+i*34,160, 24);
            g.setColor(0xffffff);
            g.drawString(dialogOptions[i], 120, 197-Fonts.textOffset+i*34 , Graphics.TOP| Graphics.HCENTER);
        }
    }

    // Event notices
    private byte eventHead=0, eventTail=0;
    private int eventGap=0;
    /**
     * Frames left for the notice at the head. It counts down faster when more notices wait.
     */
    private byte eventTimer=25;
    private short[][] eventQueue=new short[40][];
    // Glyph sequences for each event type
    private static final short[][] eventIcons={ {17,18, 152,153, 165},  {4,5, 154,155,156,165}, {157,158, 159,160}, {66,14}, {161,77}, {161,77, 162,163}, {164,89, 152,153,165}, {166,167, 168,152, 5,96, 38,4, 5}, new short[0] };
    /**
     * One slot is always left empty so that head==tail can mean empty, which gives a capacity of
     * 39. The event array is stored, not copied.
     */
    public void queueEvent(short[] event) {
        if(eventTail>eventHead) eventGap=eventTail-eventHead;
        else eventGap=eventTail+eventQueue.length-eventHead;
        if( eventGap==eventQueue.length-1 ) return; // Queue full: the new event is dropped
        eventQueue[eventTail]=event;
        eventTail=(byte)(++eventTail>=eventQueue.length?0:eventTail);
    }

    /*------------------------------GRID---------------------------------*/
    public final void addObject( Actor newObject ) {
        // An actor already present is ignored, so adding the same actor twice has no effect.
        for( short i=0; i<objectCount; i++ ) if( newObject==objects[i] ) return;

        // objects and objectOrder grow by 5, and drawOrder is resized to the new objects length.
        if( ++objectCount>objects.length ) {
            Actor[] newObjects = new Actor[objects.length+5];
            System.arraycopy(objects, 0, newObjects, 0, objects.length);
            objects=newObjects;
            short[] newObjectOrder = new short[objectOrder.length+5];
            System.arraycopy(objectOrder, 0, newObjectOrder, 0, objectOrder.length);
            objectOrder=newObjectOrder;
            short[] newDrawOrder = new short[objects.length];
            System.arraycopy(drawOrder, 0, newDrawOrder, 0, drawOrder.length);
            drawOrder=newDrawOrder;
        }
        objects[objectCount-1]=newObject;
        objectOrder[objectCount-1]=(short)(objectCount-1);

        if( newObject.isUnit ) {
            if(++unitCount>units.length) {
                Unit[] newUnits = new Unit[units.length+5];
                System.arraycopy( units, 0, newUnits, 0, units.length );
                units=newUnits;
            }

            units[unitCount-1]=(Unit)newObject;
            // Each unit stores its own array index, which findTarget returns. Removing a unit
            // shifts later units; Unit.remove renumbers their indexes.
            units[unitCount-1].index=unitCount-1;
            unitOrder[unitCount-1]=(short)(unitCount-1);
        }
    }
    /**
     * The actor is taken out of units first, shifting later units down. It is then taken out of
     * objects, and victim.remove() runs. objectOrder is reset to identity and re-sorted, because
     * every later index has shifted. A victim that is not in objects changes nothing beyond the
     * unit list.
     */
    public final void removeObject( Actor victim ) {
        // Refreshes unit array
        if(victim.isUnit)
            for( short j=0; j<unitCount; j++ )
                if( units[j]==victim ) {
                    System.arraycopy( units, j+1, units, j, unitCount-j-1);
                    unitCount--;
                    units[unitCount]=null;
                    break;
                }

        for( short i=0; i<objectCount; i++ ){
            if( victim==objects[i] ){
                victim.remove();
                System.arraycopy(objects, i+1, objects, i, objectCount-i-1);
                objectCount--;
                objects[objectCount]=null;

                for( short j=0; j<objectCount; j++ ) objectOrder[j]=j;
                sortObjects();
                return;
            }
        }
    }

    /**
     * Returns an index into units, or -1. A side 1 unit picks the nearest living unit hostile to
     * side 1. A side 2 unit targets the companion if it is alive with energy, and switches to the
     * hero only when he is strictly closer, so ties go to the companion. Any other side returns
     * -1.
     */
    public static int findTarget( Unit u ) {
        int shortDist=30000;
        int target=-1;
        switch( u.side ){
            case 1:
                for ( int i=0; i<unitCount; i++ ) {
                    int distance;
                    if ( Unit.isHostile((byte)1,units[i].side)&&units[i].isAlive() && (distance=u.distanceTo(units[i]))<shortDist ) {
                        shortDist=distance;
                        target=i;
                    }
                }
                break;

            case 2:
                if( Player.companion!=null && Player.companion.isAlive() && Player.companion.energy>0 ) {
                    shortDist=u.distanceTo(Player.companion);
                    target=Player.companion.index;
                }
                if( u.distanceTo(Player.hero)<shortDist ) {
                    target=Player.hero.index;
                }
                break;
            default:
                break;
        }
        return target;
    }

    /**
     * Each row is [room, shown, x, y]. A row whose shown value is 0 counts as free, so shown must
     * be nonzero for a marker to hold its row.
     */
    public static short markers[][] = new short[5][4];
    /**
     * Action 0 clears every row that matches all four values. Action 1 fills the first free row,
     * or, when none is free, grows the table by 5 and uses the first new row. Any other action
     * does nothing.
     */
    public static void updateMarkers(int room, int shown, int action, int x, int y) {
        switch(action) {
            case 0: // Remove from markers if present
                for(int i=0; i<markers.length; i++)
                    if(markers[i][0]==room && markers[i][1]==shown && markers[i][2]==x && markers[i][3]==y) {
                        markers[i][0]=0;
                        markers[i][1]=0;
                        markers[i][2]=0;
                        markers[i][3]=0;
                    }
                return;
            case 1: // Add to markers
                for(int i=0; i<markers.length; i++)
                    if(markers[i][1]==0) {
                        markers[i][0]=(short)room;
                        markers[i][1]=(short)shown;
                        markers[i][2]=(short)x;
                        markers[i][3]=(short)y;
                        return;
                    } else if( i==markers.length-1 ) {
                        short[][] newMarkers = new short[markers.length+5][4];
                        newMarkers[markers.length][0]=(short)room;
                        newMarkers[markers.length][1]=(short)shown;
                        newMarkers[markers.length][2]=(short)x;
                        newMarkers[markers.length][3]=(short)y;
                        System.arraycopy(markers,0,newMarkers,0,markers.length);
                        markers=newMarkers;
                        return;
                    }
                break;
            default:
                break;
        }
    }
}
