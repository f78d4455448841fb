/*
 * Runs one battler in a grid of 20 slots. Slots 0–9 take the ally column and row tables and 10–19
 * the enemy tables, and each back slot sits 40 px from its front slot. read() fills stats and
 * status flags from a stream and sets a mode in flipY. Modes 1 and 4 build a layered body with
 * equipment, while modes 2, 3, 5 and 11 draw one cached model image. Each draw() call renders the
 * unit and then runs tickAction, so all action timing is counted in draw calls. Attacks go from
 * approach action 14 through strike actions 6, 8, 9 or 12 to finishAttack, and targets settle
 * damage through resolveTurn.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds one battler's stats and drives its action state machine; other battlers are reached by
 * slot index through resources.battlers.
 */
public final class BattleUnit extends AnimatedSprite
{

    /**
     * Picks what tickHitResult does after the four approach steps: 0 goes to melee action 6, 1 to
     * animated action 9, and 2 (set by castAt) to the cast branch.
     */
    public int castState = 0;


    /**
     * Reaction phase that decides how resolveTurn ends a received hit; phases 1–4 call
     * onAttackDone, which resets it to 0.
     */
    public int reaction = 0;


    /**
     * Battler index that castAt approaches when skillMask is 8192, so it must then index
     * resources.battlers.
     */
    public int targetIdx = -1;


    /**
     * Row shift added to the action for units with flipX 1; read sets 14 for modes 1 and 4 and 11
     * for all other modes.
     */
    private short actionOffset = 0;


    /**
     * Key into eimgCache for the image used by non-player modes, loaded from valuesB in update.
     */
    private int animFrame = 0;


    /**
     * When set, action 9 is stepped by tickFire instead of by draw, and tickAction routes it to
     * tickFire rather than tickAttack.
     */
    private boolean skipAnim = false;


    /**
     * Approach steps taken so far; tickHitResult moves while it is 0–3 and changes action once it
     * reaches 4.
     */
    private int stepCount = 0;


    /**
     * Battler that tickAttack hits partway through the strike; -1 means none, and finishAttack
     * resets it.
     */
    public int lockTarget = -1;


    /**
     * Zero picks action 8 (or action 9 with skipAnim after an approach); any other value picks
     * action 12. read resets it to 0.
     */
    public int castCount = 0;


    /**
     * Keeps applyHit to one call per strike while tickFire waits out pendingHits on the last
     * frame.
     */
    private boolean attackFired = false;


    /**
     * Counter that drawOverlays advances on each frame it shows status icons; each icon holds for
     * 8 ticks.
     */
    private int bubbleTick = 0;


    /**
     * Frames left for the speech bubble; say sets it to 20 and drawBubble counts it down.
     */
    private int bubbleTimer = 0;


    private String bubbleText = "";


    /**
     * Set by update when hp is 0 or below; while dead and in action 13, setAction refuses new
     * actions until revive clears it.
     */
    public boolean dead = false;


    /**
     * Count returned by the last addSkillEffect call in applyHit; tickFire spends one call per
     * count before finishing the attack.
     */
    private int pendingHits = 0;


    /**
     * Battler indices this unit's attack hits; -1 marks a free entry once clearTargets has run.
     */
    private int[] targets = new int[20];


    /**
     * Per-slot arrays, with slotDelay and slotTimer, that initSlots sets to -1, 0 and 0.
     */
    private byte[] slotKind = new byte[20];


    private int[] slotDelay = new int[20];


    private int[] slotTimer = new int[20];


    /**
     * Status flags by id, nonzero meaning active; ids 1–127 map to 20 px icons, and entry 0 is
     * never counted or drawn.
     */
    byte[] hitFlags;


    /**
     * HP the bars show; it is copied from hp when damage is settled, so hp can move ahead of it
     * until then.
     */
    public int hpShown;


    public int sp;


    /**
     * Actual HP, kept within 0..maxHp by addHp; update marks the unit dead when it reaches 0.
     */
    public int hp;


    public int maxHp;


    public int maxSp;


    public byte phraseIndex;


    public int skillId;


    public int skillMask;


    public boolean moveQueued;


    public int moveArmed;


    /**
     * SP total that addSp clamps to 0..maxSp; resolveTurn copies it into sp.
     */
    private int savedSp;


    /**
     * Pending status ids 0–63 from addFlags, with flagBitsHigh holding 64–127; collectFlags moves
     * them into hitFlags and clears them.
     */
    private long flagBitsLow;


    private long flagBitsHigh;


    /**
     * Selects overlays: sparks for ranks 1–4 (or 3 and up in modes 2 and 5), a looping glow above
     * 4 in modes 1 and 4, and monsterGrid sprites for 5–8.
     */
    private byte rank;


    /**
     * Tier 2 draws a small animated mark, and tier 3 and up draw a sprite-sheet entry offset by
     * the tier; lower tiers draw nothing.
     */
    private byte effectTier;


    /**
     * Read only for player modes; a positive value switches the unit to mode 11 and indexes
     * valuesA and valuesB in update.
     */
    private short summonIdx;


    private String nameText;


    /**
     * 0 or 1, since read keeps only the low bit; it feeds getDirBase, the death icon and the
     * equipment mirror mode.
     */
    private byte sex;


    /**
     * Image numbers for the 7 equip slots that drawBody matches to body boxes; 0 hides the piece
     * in every slot except slot 0.
     */
    private short[] stats;


    /**
     * Values 1–5 select a block of 4 appearance rows in getDirBase; the death icon also uses kind
     * - 1.
     */
    private byte kind;


    /**
     * Sets the subtype together with kind; variants 4 and 5 also make tickFire step every frame in
     * player modes.
     */
    private byte variant;


    /**
     * Key into esprCache for the model of non-player modes, loaded from valuesA in update.
     */
    private int animId;


    /**
     * Start and end of an approach, recorded by startMove and castAt; stepX and stepY are derived
     * from them.
     */
    private int moveFromX;


    private int moveFromY;


    private int moveToX;


    private int moveToY;


    /**
     * Per-step delta in hundredths of a pixel, equal to a quarter of the whole distance.
     */
    private int stepX;


    private int stepY;


    /**
     * Advanced on each spawnSparks call; it selects which of 16 packed offsets each spark uses.
     */
    private int sparkTick;


    /**
     * Sets up only the slot arrays, hitFlags and stats; the mode, stats and sprite ids come later
     * from read.
     */
    public BattleUnit(BattleScreen battle)
        {
            super(battle);
            initSlots();
            hitFlags = new byte[128];
            stats = new short[7];
        }


    /**
     * Arms a move for active units; isMovePending reports it until resetMove or the end of a
     * reaction clears it.
     */
    public void playHit()
        {
            if (state != 0)
                {
                    moveArmed = 1;
                }
        }


    /**
     * Queues a move only for active, living units; isMoving reads this flag.
     */
    public void startTurn()
        {
            if (state != 0 && !dead)
                {
                    moveQueued = true;
                }
        }


    /**
     * Refreshes the position and sprite source from state and flipY, then marks the unit dead if
     * hp is 0 or below. read calls it last, once flipY and summonIdx are final.
     */
    public void update()
        {
            if (state != 0)
                {
                    updatePosition();
                    // Player modes build a layered body from appearance rows and always draw it;
                    // the other modes look up a cached model, and paused stays false when it is
                    // missing.
                    switch (flipY)
                        {
                        case 1:
                        case 4:
                            loadSpriteIds();
                            setAction(4);
                            paused = true;
                            break;

                        case 2:
                        case 3:
                        case 5:
                            // valuesA gives the model key and valuesB the image key; reset then
                            // loads the model and sets paused only if it is found, which lets draw
                            // render the full body.
                            animId = resources.canvas.valuesA[state];
                            animFrame = resources.canvas.valuesB[state];
                            paused = false;
                            reset();
                            setAction(4);
                            break;

                        case 11:
                            animId = resources.canvas.valuesA[summonIdx];
                            animFrame = resources.canvas.valuesB[summonIdx];
                            paused = false;
                            reset();
                            setAction(4);
                            break;

                        default:
                            break;
                        }

                    // setAction(13) still works here, because its guard only blocks a unit that is
                    // already dead in action 13.
                    if (hp <= 0)
                        {
                            dead = true;
                            setAction(13);
                        }
                }
        }


    /**
     * Changes hp only; hpShown catches up later through resolveTurn, syncHp or updateTarget.
     * Example: hp 10 with amount -25 gives -15, which clamps to 0.
     */
    public void addHp(int amount)
        {
            hp += amount;

            if (hp < 0)
                {
                    hp = 0;
                }

            if (hp >= maxHp)
                {
                    hp = maxHp;
                }
        }


    /**
     * Ends a reaction: a hit from this unit's own slot clears its move flags, and any other hit
     * plays the given action if HP is still shown.
     */
    public void onAttackDone(int action, int slot)
        {
            reaction = 0;

            if (slot == layer)
                {
                    resetMove();
                }

            else if (hpShown > 0)
                {
                    setAction(action);
                }
        }


    /**
     * Starts a four-step approach with action 14, and tickHitResult does the moving. The end point
     * shifts 50 px, toward +x for flipX 0 and toward -x otherwise.
     */
    public void startMove(int fromX, int fromY, int toX, int toY)
        {
            moveFromX = fromX;
            moveFromY = fromY;
            moveToX = toX;
            moveToY = toY;
            if (flipX == 0)
                moveToX += 50;
            else
                {
                    moveToX -= 50;
                }

            setAction(14);
            // Example: from x 100 to a target at 300 with flipX 0 gives moveToX 350 and stepX (350
            // - 100) * 100 / 4 = 6250.
            stepX = (moveToX - moveFromX) * 100 / 4;
            stepY = (moveToY - moveFromY) * 100 / 4;
            stepCount = 0;
        }


    public void spawnHpEffect(int target, int slot, int power, int crit, byte element)
        {
            // The sign is flipped before the popup mode is chosen. Input 30 becomes -30 and gives
            // mode 2; input -30 becomes 30 and gives mode 1 with crit 0, or mode 0 with any other
            // crit.
            target = -target;
            int mode = target < 0 ? 2 : crit == 0 ? 1 : 0;
            int range = getSlotRange(slot);
            // A power of -1 raises the popup 20 px, sends 0 damage, and sets the effect's state field
            // to 1.
            if (power == -1)
                {
                    range -= 20;
                }
            // The popup sits at the target slot's x from getSlotAtk and y from getSlotRange.
            int effect = resources.addDamageEffect(target, layer, slot, getSlotAtk(slot), range,
                                                   power == -1 ? 0 : power, mode, element);
            if (power == -1)
                {
                    resources.effects[effect].state = 1;
                }
        }


    /**
     * Renders one frame and then runs tickAction, so all action timing is counted in draw calls.
     * With paused false only sprite-sheet entry 11 is drawn and no action ticks.
     */
    public void draw(CanvasPainter canvas)
        {
            if (!paused)
                {
                    GameView.graphics.drawImageAligned(resources.canvas.spriteSheet.getEntry(11), offsetX, offsetY + 8, 33);
                }

            else
                {
                    // Vertical offset of the tier-2 mark; it becomes 53 when the map player's
                    // position is 3 or 4 and that player's sex is 0.
                    byte g8 = 47;
                    if (resources.canvas.mapRenderer.player.position == 3 || resources.canvas.mapRenderer.player.position == 4)
                        {
                            if (resources.canvas.mapRenderer.player.sex == 0)
                                {
                                    g8 = 53;
                                }
                        }
                    // Cycles 0, 1, 2, changing every 4 frames, and picks the 37 px column of the
                    // tier-2 mark.
                    byte fr = (byte)((GameView.frameCount >> 2) % 3);

                    if (rank > 4 && (flipY == 1 || flipY == 4) && !dead && hp > 0)
                        {
                            // Steps 0..3 every 2 frames through the 110×105 cells of icon 43,
                            // drawn 55 px left of and 50 px above the unit.
                            int col = (GameView.frameCount % 8) / 2;
                            GameView.drawImageClipped(resources.iconBank.getEntry(43),
                                                      offsetX - 55, offsetY - 50,
                                                      col * 110, 0, 110, 105);
                        }

                    // Tier overlays are drawn before the body, so they appear behind it.
                    if (effectTier >= 2 && !dead)
                        {
                            if (flipY == 1 || flipY == 4)
                                {
                                    if (effectTier >= 3)
                                        {
                                            // Tier 3 uses sprite-sheet entry 99, tier 4 entry 100,
                                            // and so on.
                                            canvas.drawImageAligned(resources.canvas.spriteSheet.getEntry(effectTier + 99 - 3),
                                                                    offsetX, offsetY, 3);
                                        }
                                    if (effectTier == 2)
                                        {
                                            GameView.drawImageClipped(resources.canvas.spriteSheet.getEntry(0),
                                                                      offsetX - 17, offsetY - g8, fr * 37, 0, 34, 37);
                                        }
                                }
                            else if (flipY == 2 || flipY == 5 || flipY == 11)
                                {
                                    if (effectTier >= 3)
                                        {
                                            // In these modes tier 3 uses entry 57, tier 4 entry
                                            // 58, and so on.
                                            canvas.drawImageAligned(resources.canvas.spriteSheet.getEntry(effectTier + 57 - 3),
                                                                    offsetX, offsetY, 3);
                                        }
                                    if (effectTier == 2)
                                        {
                                            canvas.drawImageAligned(resources.canvas.spriteSheet.getEntry(56),
                                                                    offsetX - 15, offsetY - 30, 20);
                                        }
                                }
                        }

                    // This sprite is drawn before the body, so it sits behind it. The grid index
                    // adds 10 per rank above 5: layer 12 at rank 7 gives 2 + 5 + 20 = 27.
                    if ((flipY == 2 || flipY == 5) && !dead && hp > 0 && rank > 5 && rank <= 8)
                        {
                            int m;
                            // layer % 5 folds back slots onto front slots, so layers 2 and 7 share
                            // an entry; enemy layers take entries 5–9 within each rank's block of
                            // 10.
                            if (layer >= 10)
                                m = layer % 5 + 5;
                            else
                                m = layer % 5;

                            if (m >= 0 && m < 10)
                                {
                                    m += (rank - 5) * 10;

                                    resources.canvas.monsterGrid[m].drawSprite(canvas, offsetX, offsetY, false);

                                    if (GameView.frameCount % 2 == 0)
                                        {
                                            resources.canvas.monsterGrid[m].advanceFrame();
                                        }
                                }
                        }

                    // The stepping rate depends on the action. Most step every other frame, action
                    // 6 steps every frame outside modes 1 and 4, and 8 and 12 leave stepping to
                    // tickFire, as does 9 when skipAnim is set.
                    switch (action)
                        {
                        case 4:
                        case 5:
                        case 7:
                        case 10:
                        case 11:
                        case 14:
                            if (GameView.frameCount % 2 == 0)
                                {
                                    advanceFrame();
                                }
                            drawBody(canvas, offsetX, offsetY);
                            break;

                        case 6:
                            if (flipY != 1 && flipY != 4)
                                {
                                    advanceFrame();
                                }

                            else if (GameView.frameCount % 2 == 0)
                                {
                                    advanceFrame();
                                }

                            drawBody(canvas, offsetX, offsetY);
                            break;

                        case 8:
                        case 12:
                            drawBody(canvas, offsetX, offsetY);
                            break;

                        case 9:
                            if (!skipAnim && GameView.frameCount % 2 == 0)
                                {
                                    advanceFrame();
                                }

                            drawBody(canvas, offsetX, offsetY);
                            break;

                        case 13:
                            int iconIdx;
                            if (flipY == 1 || flipY == 4)
                                {
                                    // Player death icons start at 173 with two per kind, one per
                                    // sex: kind 3 with sex 1 gives index 5 and icon 178. All other
                                    // modes share icon 183.
                                    iconIdx = sex + (kind - 1) * 2;
                                    if (flipX == 1)
                                        {
                                            GameView.drawImageAlpha(resources.iconBank.getEntry(173 + iconIdx),
                                                                    offsetX, offsetY, 33);
                                        }

                                    else
                                        {
                                            canvas.drawImageAligned(resources.iconBank.getEntry(173 + iconIdx),
                                                                    offsetX, offsetY, 33);
                                        }
                                }

                            else if (flipX == 1)
                                {
                                    GameView.drawImageAlpha(resources.iconBank.getEntry(183), offsetX, offsetY, 33);
                                }

                            else
                                {
                                    canvas.drawImageAligned(resources.iconBank.getEntry(183), offsetX, offsetY, 33);
                                }

                            break;

                        default:
                            if (GameView.frameCount % 2 == 0)
                                {
                                    advanceFrame();
                                }
                            drawBody(canvas, offsetX, offsetY);
                            break;
                        }

                    // Overlays and the bubble go over the body, and only then does tickAction
                    // advance, so the frame shown is the one from before the tick.
                    drawOverlays(canvas);
                    drawBubble(canvas);
                    tickAction();

                    // Ranks 5 and 6 add a monsterGrid sprite in front of the body, using the same
                    // index scheme as the one drawn behind it.
                    if (!dead && hp > 0 && (rank == 5 || rank == 6))
                        {
                            int n;

                            if (layer >= 10)
                                n = layer % 5 + 5;
                            else
                                n = layer % 5;

                            if (n >= 0 && n < 10)
                                {
                                    n += (rank - 5) * 10;
                                    resources.canvas.monsterGrid[n].drawSprite(canvas, offsetX, offsetY, false);
                                    if (GameView.frameCount % 2 == 0)
                                        {
                                            resources.canvas.monsterGrid[n].advanceFrame();
                                        }
                                }
                        }
                }
        }


    /**
     * Draws each part of the current model frame, combining each part's transform with the
     * whole-frame transform from getDelay. Nothing is drawn while active is false.
     */
    public void drawBody(CanvasPainter canvas, int x, int y)
        {
            if (active)
                {
                    int transform = getDelay();
                    int frameIdx = getFrame();
                    // Each frame row keeps its part count at index 1 and its parts from index 8
                    // on, four values per part: box id, x, y and transform.
                    int partCount = frameData.groups[frameIdx][1];
                    int offset = 8;

                    for (int part = 0; part < partCount; ++part, offset += 4)
                        {
                            int boxId = frameData.groups[frameIdx][offset + 0];
                            // dx and dy hold the negated part offsets, so before any transform
                            // drawX = x + partX.
                            int dx = -frameData.groups[frameIdx][offset + 1];
                            int dy = -frameData.groups[frameIdx][offset + 2];
                            int drawX = x - dx;
                            int drawY = y - dy;
                            int partTransform = frameData.groups[frameIdx][offset + 3];
                            int clipX = frameData.boxes[boxId][0];
                            int clipY = frameData.boxes[boxId][1];
                            int clipW = frameData.boxes[boxId][2];
                            int clipH = frameData.boxes[boxId][3];
                            int finalTransform;
                            // A transformed frame moves each anchor so the part mirrors or rotates
                            // about the unit; transforms 4–7 swap the roles of x and y. Example
                            // for transform 2 with partX 10 and width 20: drawX = x - (20 + 10) =
                            // x - 30, the mirror of x+10..x+30.
                            if (transform != 0)
                                {
                                    // combine the part's own transform with the whole-frame transform
                                    finalTransform = ModelData.symmetryTable[partTransform][transform];
                                    switch (transform)
                                        {
                                        case 1:
                                            drawY = y - (clipH - dy);
                                            break;
                                        case 2:
                                            if (partTransform > 3)
                                                {
                                                    if (partTransform == 4)
                                                        {
                                                            drawX = x - (clipH - dx);
                                                        }
                                                    else
                                                        {
                                                            drawX = x - (clipH - dx);
                                                        }
                                                }
                                            else
                                                {
                                                    drawX = x - (clipW - dx);
                                                }
                                            break;
                                        case 3:
                                            drawY = y - (clipH - dy);
                                            drawX = x - (clipW - dx);
                                            break;
                                        case 4:
                                            drawY = y - dx;
                                            drawX = x - dy;
                                            break;
                                        case 5:
                                            drawY = y - dx;
                                            drawX = x - (clipH - dy);
                                            break;
                                        case 6:
                                            drawY = y - (clipW - dx);
                                            drawX = x - dy;
                                            break;
                                        case 7:
                                            drawY = y - (clipW - dx);
                                            drawX = x - (clipH - dy);
                                            break;
                                        default:
                                            break;
                                        }
                                }
                            else
                                {
                                    finalTransform = partTransform;
                                }

                            // Player modes lay equipment over the body: a body box bound to an
                            // equip slot is replaced by that slot's image, or hidden when the slot
                            // is empty.
                            if (flipY == 1 || flipY == 4)
                                {
                                    boolean drawn = false;
                                    int dirBase = getDirBase();
                                    // Appearance row 9 at the unit's direction base picks the
                                    // sprite table that supplies the per-slot offsets.
                                    byte tableId = resources.canvas.appearanceTable.getByte((byte) 9, dirBase);

                                    // equipment pieces replace the body part they are bound to
                                    for (int equipSlot = 0; equipSlot < 7; ++equipSlot)
                                        {
                                            if (frameData.extraData[equipSlot] != -1 &&
                                                frameData.extraData[equipSlot] == boxId)
                                                {
                                                    // Slot 0 uses its stat as the image index directly;
                                                    // the other slots store index + 1, so 0 can mean
                                                    // nothing equipped.
                                                    short stat = stats[equipSlot];
                                                    if (stat == 0 && equipSlot != 0)
                                                        {
                                                            drawn = true;
                                                        }
                                                    else
                                                        {
                                                            int imageIdx = stat - (equipSlot == 0 ? 0 : 1);
                                                            int mirror = SpriteTable.spriteMirrorMode(kind, sex);
                                                            int offX = resources.canvas.sprites[tableId].computePosition(equipSlot, imageIdx, finalTransform, true, mirror);
                                                            int offY = resources.canvas.sprites[tableId].computePosition(equipSlot, imageIdx, finalTransform, false, mirror);
                                                            // Cache keys keep the slots apart: slot 3 uses 16385
                                                            // + index, and the others use slot*4096 +
                                                            // mirror*1024 + index + 1. Example: slot 2, mirror
                                                            // 1, index 5 gives 9222.
                                                            int cacheKey = equipSlot == 3 ? imageIdx + 16384 + 1 : equipSlot * 4096 + mirror * 1024 + imageIdx + 1;
                                                            // A negative threshold draws nothing yet still marks
                                                            // the box handled, so the bare body part stays
                                                            // hidden. Threshold 1 looks up the cached image,
                                                            // passing frame-bank entry 847 to the lookup; any
                                                            // other value draws the frame-bank image at the
                                                            // slot's base offset.
                                                            int threshold = SpriteTable.compareThreshold(equipSlot, imageIdx);
                                                            if (threshold >= 0)
                                                                {
                                                                    if (threshold == 1)
                                                                        {
                                                                            BitmapImage misc = resources.canvas.miscCache.get(cacheKey, resources.frameBank.getEntry(847));
                                                                            ModelData.draw(canvas, misc, 0, 0, misc.getWidth(), misc.getHeight(),
                                                                                           finalTransform,
                                                                                           drawX + offX,
                                                                                           drawY + offY,
                                                                                           20);
                                                                        }
                                                                    else
                                                                        {
                                                                            ModelData.draw(canvas, resources.frameBank.getEntry(imageIdx + SpriteTable.getBaseOffset(equipSlot, kind, sex)), 0, 0,
                                                                                           resources.frameBank.current.getWidth(),
                                                                                           resources.frameBank.current.getHeight(),
                                                                                           finalTransform, drawX + offX,
                                                                                           drawY + offY,
                                                                                           20);
                                                                        }
                                                                }
                                                            drawn = true;
                                                        }
                                                }
                                        }

                                    // Only boxes not bound to any equip slot reach this draw,
                                    // which takes them from the sprite bank at imageBase.
                                    if (!drawn)
                                        {
                                            ModelData.draw(canvas, resources.spriteBank.getEntry(imageBase + 0), clipX, clipY,
                                                           clipW, clipH, finalTransform, drawX,
                                                           drawY, 20);
                                        }
                                }

                            // Non-player modes draw from one cached image keyed by animFrame. If
                            // that image is not cached, the method returns at once and skips every
                            // remaining part of the frame.
                            if (flipY == 3 || flipY == 2 || flipY == 5 || flipY == 11)
                                {
                                    BitmapImage image = resources.canvas.eimgCache.get(animFrame, ObjectCache.defaultImage);
                                    if (image == ObjectCache.defaultImage)
                                        {
                                            return;
                                        }

                                    ModelData.draw(canvas, image, clipX, clipY, clipW, clipH, finalTransform, drawX, drawY, 20);
                                }
                        }

                }
        }


    /**
     * Fields must come in exactly this order, and the player block is present only when flipY is 1
     * or 4. Within it stats[4] is read before stats[3].
     */
    public void read(ResourceReader reader, DataInputStream stream)
    throws IOException
        {
            flipY = stream.readByte();
            state = stream.readInt();
            hpShown = stream.readInt();
            // Shown and actual HP start equal, as do sp and savedSp.
            hp = hpShown;
            maxHp = stream.readInt();
            sp = stream.readInt();
            savedSp = sp;
            maxSp = stream.readInt();
            nameText = reader.readUtf();
            effectTier = stream.readByte();
            rank = stream.readByte();
            phraseIndex = stream.readByte();
            // Clears status flags and the dead flag before the new flags are collected.
            resetHitFlags();
            byte flagCount = stream.readByte();
            // Pending bits are cleared so that only this record's flags reach hitFlags through
            // collectFlags.
            this.flagBitsLow = 0L;
            this.flagBitsHigh = 0L;

            for (int i = 0; i < flagCount; ++i)
                {
                    // Each flag arrives as one byte. For a byte from 0 to 127 the three upper
                    // bytes are zero, so addFlags also sets bit 0, which collectFlags skips.
                    this.addFlags(stream.readByte());
                }

            collectFlags();
            if (flipY == 1 || flipY == 4)
                {
                    sex = (byte)(stream.readByte() & 1);
                    kind = stream.readByte();
                    variant = stream.readByte();
                    stats[0] = (short) stream.readByte();
                    stats[1] = stream.readShort();
                    stats[2] = stream.readShort();
                    stats[4] = stream.readShort();
                    stats[3] = stream.readShort();
                    stats[5] = stream.readShort();
                    // Slot 6 uses the same image as slot 5.
                    stats[6] = stats[5];
                    summonIdx = stream.readShort();

                    // A positive summonIdx switches the unit to mode 11. update() then takes its
                    // sprite ids from summonIdx instead of state.
                    if (summonIdx > 0)
                        {
                            flipY = 11;
                        }
                }

            // Computed after the switch to mode 11, so summoned units get offset 11.
            actionOffset = (short)((flipY == 1 || flipY == 4) ? 14 : 11);
            // Loads the sprite ids for the final mode and marks the unit dead if hp is 0 or below.
            update();
            castCount = 0;
            bubbleTimer = 0;
        }


    /**
     * Empty text leaves any current bubble running; other text shows for 20 drawn frames.
     */
    public void say(String text)
        {
            if (text.length() != 0)
                {
                    this.bubbleTimer = 20;
                    this.bubbleText = text;
                }
        }


    /**
     * paused becomes true only when esprCache holds the model for animId; until then draw shows
     * only sprite-sheet entry 11.
     */
    @Override
    protected void reset()
        {
            frameData = (ModelData) resources.canvas.esprCache.getValue(animId);
            paused = (frameData != null);
        }

    /**
     * Changes only savedSp; sp takes the new value the next time resolveTurn runs.
     */
    public void addSp(int amount)
        {
            savedSp += amount;

            if (savedSp < 0)
                {
                    savedSp = 0;
                }

            if (savedSp >= maxSp)
                {
                    savedSp = maxSp;
                }
        }


    /**
     * Starts a skill and sets castState 2, so a later approach ends in tickHitResult's cast
     * branch. Mask 8192 approaches targetIdx first; every other mask, 4096 included, casts in
     * place with action 8 on the first cast and 12 after that.
     */
    public void castAt(int fromX, int fromY, int toX, int toY)
        {
            skipAnim = false;
            moveFromX = fromX;
            moveFromY = fromY;
            moveToX = toX;
            moveToY = toY;

            if (flipX == 0)
                {
                    moveToX += 50;
                }

            else
                {
                    moveToX -= 50;
                }

            castState = 2;

            switch (skillMask)
                {
                case 4096:
                    if (castCount == 0)
                        {
                            setAction(8);
                        }
                    else
                        {
                            setAction(12);
                        }
                    break;

                // The approach starts from the unit's current position.
                case 8192:
                    startMove(offsetX, offsetY, resources.battlers[targetIdx].offsetX,
                              resources.battlers[targetIdx].offsetY);
                    break;

                default:
                    if (castCount == 0)
                        {
                            setAction(8);
                        }
                    else
                        {
                            setAction(12);
                        }
                }
        }


    /**
     * Everything here needs hpShown above 0, so a unit showing 0 HP loses its aim marker, sparks,
     * bars and status icons.
     */
    public void drawOverlays(CanvasPainter canvas)
        {
            if (hpShown > 0)
                {
                    drawAim(canvas);
                    if (flipY != 2 && flipY != 5)
                        {
                            // Ranks 1–4 use spark row rank - 1 and draw rank + 1 sparks; rank 3,
                            // for example, draws 4 sparks from row 2.
                            if (rank > 0 && rank <= 4)
                                {
                                    spawnSparks(0, -10, rank - 1, rank + 1);
                                }
                        }
                    else
                        {
                            // Modes 2 and 5 start sparks at rank 3, with tier = rank - 2, so rank
                            // 4 gives row 1 and 3 sparks.
                            int tier;
                            if (rank > 2)
                                {
                                    tier = rank - 2;
                                }
                            else
                                {
                                    tier = 0;
                                }

                            if (tier > 0)
                                {
                                    spawnSparks(0, -10, tier - 1, tier + 1);
                                }
                        }

                    // Bars and the name show only in idle-type actions, and only on the listed
                    // maps or during reaction actions 10 and 11.
                    if (isSpecialAction())
                        {

                            // Bars sit 18 px right of the unit. Flipped units place them 30 px
                            // left, or 5 px right on screens 208 px wide or less.
                            int x = offsetX + 15 + 3;
                            if (flipX != 0)
                                {
                                    x = offsetX - (Display.width <= 208 ? -5 : 30);
                                }

                            if ((resources.canvas.mapRenderer.mapId == 201) || (resources.canvas.mapRenderer.mapId == 203) || (resources.canvas.mapRenderer.mapId == 204) || (resources.canvas.mapRenderer.mapId == 222) ||
                                (resources.canvas.mapRenderer.mapId == 210) || (resources.canvas.mapRenderer.mapId == 211) || (resources.canvas.mapRenderer.mapId == 226) || (resources.canvas.mapRenderer.mapId == 221) ||
                                (resources.canvas.mapRenderer.mapId == 225) || (resources.canvas.mapRenderer.mapId == 208) ||
                                (action == 11) || (action == actionOffset + 11) ||
                                (action == 10) || (action == actionOffset + 10))
                                {

                                    canvas.drawImageAligned(resources.iconBank.getEntry(32), x - 2, offsetY - 2, 36);

                                    resources.canvas.drawProgressFrame(GameView.graphics, x, offsetY - 32 - 4, 3, 32, maxHp, hpShown, 0);

                                    // Modes 3, 4 and 5 show a full SP bar whatever sp holds.
                                    if ((flipY == 3) || (flipY == 5) || (flipY == 4))
                                        {
                                            resources.canvas.drawProgressFrame(GameView.graphics, x + 3 + 3, offsetY - 32 - 4, 3, 32, maxSp, maxSp, 0);
                                        }
                                    else
                                        {
                                            resources.canvas.drawProgressFrame(GameView.graphics, x + 3 + 3, offsetY - 32 - 4, 3, 32, maxSp, sp, 0);
                                        }

                                    GameScreen.drawText(canvas, nameText, offsetX, offsetY, 16777215, 0, 17);
                                }

                        }

                    // Shows a badge and then one status icon at a time in turn.
                    if (hasHitFlags())
                        {
                            if (flipX == 0)
                                {
                                    GameView.drawImageAlpha(resources.iconBank.getEntry(172), offsetX + 20, offsetY - 30, 33);
                                }
                            else
                                {
                                    canvas.drawImageAligned(resources.iconBank.getEntry(172), offsetX - 20, offsetY - 30, 33);
                                }

                            ++bubbleTick;

                            int flagCount = 0;

                            for (int i = 1; i < 128; ++i)
                                {
                                    if (hitFlags[i] != 0)
                                        {
                                            ++flagCount;
                                        }
                                }

                            // cycle through the active flags, one icon at a time
                            if (flagCount != 0)
                                {
                                    int shown = 0;

                                    for (int i = 1; i < 128; ++i)
                                        {
                                            if (hitFlags[i] != 0)
                                                {
                                                    // The shown index moves every 8 ticks and wraps at
                                                    // flagCount. With 3 flags, ticks 0–7 show the first,
                                                    // 8–15 the second and 16–23 the third.
                                                    if ((bubbleTick >> 3) % flagCount == shown)
                                                        {
                                                            // Flag id i maps to column i % 8 and row i / 8 of
                                                            // the status sheets that start at icon 157. Flag 19,
                                                            // for example, is the 20×20 cell at x 60 in icon
                                                            // 159.
                                                            int col = i % 8;
                                                            int row = i / 8;
                                                            if (flipX == 0)
                                                                {
                                                                    canvas.drawImageRegion(resources.iconBank.getEntry(157 + row), col * 20, 0, 20, 20, 0, offsetX + 25, offsetY - 30, 33);
                                                                }
                                                            else
                                                                {
                                                                    canvas.drawImageRegion(resources.iconBank.getEntry(157 + row), col * 20, 0, 20, 20, 2, offsetX - 25, offsetY - 30, 33);
                                                                }
                                                        }

                                                    ++shown;
                                                }
                                        }
                                }
                        }
                }

        }


    /**
     * Returns a slot's screen x. Slots 0–4 and 10–14 read the column tables, 5–9 sit 40 px lower
     * and 15–19 sit 40 px higher, and any other slot gives 0.
     */
    public int getSlotAtk(int slot)
        {
            int pos = 0;
            if (slot < 5)
                {
                    pos = resources.allyColumnX[slot];
                }

            if (slot >= 5 && slot < 10)
                {
                    pos = resources.allyColumnX[slot - 5] - 40;
                }

            if (slot < 15 && slot >= 10)
                {
                    pos = resources.enemyColumnX[slot - 10];
                }

            if (slot >= 15 && slot < 20)
                {
                    pos = resources.enemyColumnX[slot - 15] + 40;
                }

            return pos;
        }


    /**
     * Returns the unit to its slot's home position and sets its facing: flipX 0 for layers 0–9 and
     * 1 for 10–19. Layers outside 0–19 keep their current position.
     */
    public void updatePosition()
        {
            if (layer < 5)
                {
                    offsetX = resources.allyColumnX[layer];
                    offsetY = resources.allyRowY[layer];
                    flipX = 0;
                }

            if (layer < 15 && layer >= 10)
                {
                    offsetX = resources.enemyColumnX[layer - 10];
                    offsetY = resources.enemyRowY[layer - 10];
                    flipX = 1;
                }

            if (layer >= 5 && layer < 10)
                {
                    offsetX = resources.allyColumnX[layer - 5] - 40;
                    offsetY = resources.allyRowY[layer - 5];
                    flipX = 0;
                }

            if (layer >= 15 && layer < 20)
                {
                    offsetX = resources.enemyColumnX[layer - 15] + 40;
                    offsetY = resources.enemyRowY[layer - 15];
                    flipX = 1;
                }
        }


    /**
     * Works like spawnHpEffect but uses element 17, the type resolveTurn passes to collectDamage
     * for its sp deduction, and never raises the popup.
     */
    public void spawnMpEffect(int target, int slot, int power, int crit)
        {
            target = -target;
            int mode = target < 0 ? 2 : crit == 0 ? 1 : 0;
            int effect = resources.addDamageEffect(target, layer, slot, getSlotAtk(slot), getSlotRange(slot),
                                                   power == -1 ? 0 : power, mode, (byte) 17);
            if (power == -1)
                {
                    resources.effects[effect].state = 1;
                }
        }


    /**
     * Shown when this layer's bit is set in battleStamp, except in mode 3; the marker bobs up 2 px
     * on 3 of every 8 frames.
     */
    public void drawAim(CanvasPainter canvas)
        {
            int y = 0;
            if (GameView.frameCount % 8 < 3)
                {
                    y = 2;
                }
            // << binds tighter than &, so this tests bit number layer of battleStamp.
            if ((resources.battleStamp & 1 << layer) != 0 && flipY != 3)
                {
                    if (flipX == 0)
                        {
                            canvas.drawImageAligned(resources.iconBank.getEntry(26), offsetX - 20, offsetY - 30 - y, 33);
                        }
                    else
                        {
                            canvas.drawImageAligned(resources.iconBank.getEntry(26), offsetX + 20, offsetY - 30 - y, 33);
                        }
                }

        }


    /**
     * Returns a slot's screen y; each back slot shares its front slot's row, and slots outside
     * 0–19 give 0.
     */
    public int getSlotRange(int slot)
        {
            short pos = 0;
            if (slot < 5)
                {
                    pos = resources.allyRowY[slot];
                }

            if (slot >= 5 && slot < 10)
                {
                    pos = resources.allyRowY[slot - 5];
                }

            if (slot < 15 && slot >= 10)
                {
                    pos = resources.enemyRowY[slot - 10];
                }

            if (slot >= 15 && slot < 20)
                {
                    pos = resources.enemyRowY[slot - 15];
                }

            return pos;
        }


    /**
     * Appearance row 8 gives the sprite-bank base and row 9 the model index, both taken at the
     * unit's direction base.
     */
    public void loadSpriteIds()
        {
            int dirBase = getDirBase();
            imageBase = resources.canvas.appearanceTable.getByte((byte) 8, dirBase) + 0;
            frameData = resources.canvas.models[resources.canvas.appearanceTable.getByte((byte) 9, dirBase) + 0];
        }


    /**
     * Draws count sparks within 0..37 px of a point 20 px left of and above the given offset.
     * sparkTick advances on each call, so the pattern shifts every frame.
     */
    protected void spawnSparks(int dx, int dy, int slot, int count)
        {
            sparkTick++;

            int baseX = offsetX + dx - 20;
            int baseY = offsetY + dy - 20;

            for (int i = 0; i < count; i++)
                {
                    // + binds tighter than &, so each spark takes the next of the 16 positions
                    // after sparkTick.
                    int step = sparkTick + i & 0xf;
                    // each constant packs sixteen 4-bit offsets, scaled to 0..37 pixels
                    int sx = (int) (1044021013500875430L >> step * 4 & 0xfL);
                    int sy = (int) (1830136316859001725L >> step * 4 & 0xfL);

                    // slot becomes the vertical cell of the spark sheet, and the horizontal cell
                    // cycles through 5 values, moving 2 per call plus 1 per spark.
                    drawIcon((sx * 40 >> 4) + baseX, (sy * 40 >> 4) + baseY, slot, (sparkTick + sparkTick + i) % 5);
                }
        }


    /**
     * Draws while hp is above 0 and time remains, counting down one per call; a unit at 0 HP keeps
     * the time it has left. Returns whether anything was drawn.
     */
    public boolean drawBubble(CanvasPainter canvas)
        {
            boolean drawn = false;
            if (hp > 0 && bubbleTimer > 0)
                {
                    drawn = true;
                    // The width is the text plus 18 px. The bubble is centered on the unit 80 px
                    // above it, then clamped to the screen width and kept below the top edge.
                    int w = GameView.pool.stringWidth(bubbleText) + 18;
                    int left = offsetX - (w >> 1);
                    int top = offsetY - 80;
                    int clampedX = GameView.clamp(left,
                                                  0, Display.width - w);
                    int clampedY = GameView.clamp(top, 0, Display.height);
                    resources.canvas.gameRoomScreen.drawFrame(canvas, clampedX, clampedY, w, bubbleTimer);
                    canvas.setColor(0);
                    canvas.drawString(bubbleText, (w >> 1) + clampedX, clampedY + 4, 17);
                    --bubbleTimer;
                }

            return drawn;
        }


    /**
     * Returns 0 or 1 to pick one of the two appearance rows for each sex. Kind 1 gives 0 only for
     * variant 2, kind 4 gives 1 only for variant 4, and unknown kinds give 0.
     */
    public int getSubtype()
        {
            int subtype = 0;
            switch (kind)
                {
                case 1:
                    subtype = variant != 2 ? 1 : 0;
                    break;

                case 2:
                    subtype = variant != 1 ? 1 : 0;
                    break;

                case 3:
                    subtype = variant != 1 ? 1 : 0;
                    break;

                case 4:
                    subtype = variant == 4 ? 1 : 0;
                    break;

                case 5:
                    subtype = variant == 5 ? 1 : 0;
                }

            return subtype;
        }


    /**
     * Starts skill effects on each listed target and has each target settle the hit at once.
     * pendingHits keeps only the value from the last target processed.
     */
    public void applyHit(int skill)
        {
            for (int i = 0; i < 20; ++i)
                {
                    if (targets[i] != -1)
                        {
                            pendingHits = resources.addSkillEffect(skill, layer,
                                                                   targets[i], getSlotAtk(targets[i]),
                                                                   getSlotRange(targets[i]));
                            resources.battlers[targets[i]].resolveTurn(layer);
                        }
                }
        }


    /**
     * Draws a 9×9 cell of icon 146 centered on x, y; row picks the horizontal cell and col the
     * vertical one.
     */
    protected void drawIcon(int x, int y, int col, int row)
        {
            GameView.drawImageClipped(resources.iconBank.getEntry(146), x - 4, y - 4, row * 9, col * 9, 9, 9);
        }


    @Override
    public int getDelay()
        {
            // Units facing left (flipX == 1) read their action rows shifted by actionOffset, which
            // is 14 or 11. The frameData.shapes table must have that many extra rows.
            return flipX == 1 ? frameData.shapes[action +
                                                  actionOffset][3] : frameData.shapes[action][3];
        }


    /**
     * Registers up to four status ids packed one per byte, low byte first, and reports whether any
     * lies in 80–95. Example: 0x00005A03 sets ids 3, 90 and 0 and returns true.
     */
    public boolean addFlags(int flags)
        {
            int f1 = flags & 255;
            int f2 = flags >> 8 & 255;
            int f3 = flags >> 16 & 255;
            int f4 = flags >> 24 & 255;

            setFlagBit(f1);
            setFlagBit(f2);
            setFlagBit(f3);
            setFlagBit(f4);

            return f1 >= 80 && f1 < 96 ? true :
                   (f2 >= 80 && f2 < 96 ? true :
                    (f3 >= 80 && f3 < 96 ? true :
                     (f4 >= 80 && f4 < 96)));
        }


    /**
     * Gives each kind 4 rows, two per sex, plus the subtype. Kind 3 with sex 1 and subtype 1 gives
     * 8 + 2 + 1 = 11, and unknown kinds use kind 1's block.
     */
    public int getDirBase()
        {
            int base;

            switch (kind)
                {
                case 1:
                    base = 0;
                    break;

                case 2:
                    base = 4;
                    break;

                case 3:
                    base = 8;
                    break;

                case 4:
                    base = 12;
                    break;

                case 5:
                    base = 16;
                    break;

                default:
                    base = 0;
                }

            return base + sex * 2 + getSubtype();
        }


    /**
     * Ids 0–63 go to the low word and 64–127 to the high word.
     */
    public void setFlagBit(int bit)
        {
            if (bit < 64)
                {
                    flagBitsLow |= 1L << bit;
                }
            else
                {
                    flagBitsHigh |= 1L << bit - 64;
                }
        }


    /**
     * Called once per drawn frame; sends the current action to the handler that advances it. Other
     * actions, including idle 4 and death 13, need no tick.
     */
    public void tickAction()
        {
            switch (action)
                {
                case 6:
                    tickAttack();
                    break;

                case 8:
                case 12:
                    tickFire();
                    break;

                case 9:
                    if (skipAnim)
                        {
                            tickFire();
                        }
                    else
                        {
                            tickAttack();
                        }
                    break;

                case 10:
                case 11:
                    tickAttackWait();
                    break;

                case 14:
                    tickHitResult();
                }
        }


    /**
     * Clears up to four ids packed as in addFlags. Each byte must be below 128, the length of
     * hitFlags; a zero byte clears entry 0, which is never counted.
     */
    public void removeStatus(int flags)
        {
            hitFlags[flags & 255] = 0;
            hitFlags[flags >> 8 & 255] = 0;
            hitFlags[flags >> 16 & 255] = 0;
            hitFlags[flags >> 24 & 255] = 0;
        }


    /**
     * Skips ids already listed and stores new ones in the first -1 entry. When no entry is free
     * the target is dropped, and entries only become free after clearTargets.
     */
    public void addTarget(int target)
        {
            int i;
            for (i = 0; i < 20; ++i)
                {
                    if (targets[i] == target)
                        {
                            return;
                        }
                }

            for (i = 0; i < 20; ++i)
                {
                    if (targets[i] == -1)
                        {
                            targets[i] = target;
                            break;
                        }
                }

        }


    /**
     * True for actions 4, 5, 7, 10 and 11, in either plain or actionOffset-shifted numbering.
     */
    public boolean isSpecialAction()
        {
            int current = action;
            return current == 4 || current == actionOffset + 4 || current == 5 ||
                   current == actionOffset + 5 ||
                   current == 7 || current == actionOffset + 7 ||
                   current == 10 || current == actionOffset + 10 ||
                   current == 11 || current == actionOffset + 11;
        }


    /**
     * Runs during action 14: four calls move the unit, and the fifth chooses the strike from
     * castState.
     */
    public void tickHitResult()
        {
            if (stepCount >= 4)
                {
                    switch (castState)
                        {
                        case 0:
                            setAction(6);
                            break;
                        case 1:
                            setAction(9);
                            skipAnim = false;
                            break;
                        case 2:
                            if (castCount == 0)
                                {
                                    skipAnim = true;
                                    setAction(9);
                                }
                            else
                                {
                                    setAction(12);
                                }
                        }
                }
            else
                {
                    // Positions step in hundredths but are truncated each time, so the unit can
                    // fall short: from 100 with stepX 3750 it moves to 137, 174, 211 and 248.
                    offsetX = (offsetX * 100 + stepX) / 100;
                    offsetY = (offsetY * 100 + stepY) / 100;
                    stepCount++;
                }

        }


    /**
     * Settles the hit from the attacker in slot target: that attacker's effects on this unit end,
     * sp and hpShown are updated, and then the unit is revived or killed or plays its reaction.
     */
    public void resolveTurn(int target)
        {
            resources.markEffectsDone(target, (int) layer);

            // Type 17 damage is taken from sp and clamped, and then sp is replaced by savedSp.
            int dmg = resources.collectDamage(target, layer, 17);
            sp -= dmg;

            if (sp < 0)
                {
                    sp = 0;
                }

            if (sp >= maxSp)
                {
                    sp = maxSp;
                }

            sp = savedSp;

            // The type 14 result is not used here; hpShown ends equal to hp whatever the clamps
            // did.
            resources.collectDamage(target, layer, 14);
            if (hpShown < 0)
                {
                    hpShown = 0;
                }

            if (hpShown >= this.maxHp)
                {
                    hpShown = this.maxHp;
                }

            hpShown = hp;
            // A dead unit whose hp is above 0 comes back. A unit still dead shows 0 HP and, unless
            // it is already in action 13, runs die and returns before the reaction.
            if (dead && hp > 0)
                {
                    revive();
                    moveArmed = 0;
                }
            else
                {
                    if (dead)
                        {
                            hpShown = 0;
                            if (dead && action != 13)
                                {
                                    die();
                                    moveArmed = 0;
                                    return;
                                }
                        }

                    // reaction 2 adds battle effect 19 and ends with action 10. Phases 1, 3 and
                    // 4 end with action 11, and other phases do nothing.
                    switch (reaction)
                        {
                        case 1:
                        case 3:
                        case 4:
                            onAttackDone(11, target);
                            break;
                        case 2:
                            resources.addBattleEffect(19, layer, layer);
                            onAttackDone(10, target);
                        }
                }
        }


    /**
     * Also clears dead, so a unit reloaded through read starts alive until update finds hp at 0.
     */
    public void resetHitFlags()
        {
            hitFlags = null;
            hitFlags = new byte[128];
            dead = false;
        }


    /**
     * Settles effect types 18 and 19 for battler target, copies its hp to hpShown and runs die if
     * it is dead at 0 HP. finishAttack passes the unit's own layer.
     */
    public void updateTarget(int target)
        {
            resources.collectDamage(target, target, 18);
            resources.collectDamage(target, layer, 19);
            resources.battlers[target].hpShown = resources.battlers[target].hp;

            if (resources.battlers[target].dead && resources.battlers[target].hp <= 0)
                {
                    resources.battlers[target].hpShown = 0;
                    resources.battlers[target].die();
                }

        }


    /**
     * Settles type 18 from the given slot on this unit and updates the shown HP, laying the unit
     * down if it is dead at 0 HP.
     */
    public void syncHp(int target)
        {
            resources.collectDamage(target, layer, 18);
            hpShown = hp;
            if (dead && hp <= 0)
                {
                    hpShown = 0;
                    die();
                }

        }


    /**
     * Entry 0 is ignored, matching the count in drawOverlays.
     */
    public boolean hasHitFlags()
        {
            boolean found = false;

            for (int i = 1; i < 128; ++i)
                {
                    if (hitFlags[i] != 0)
                        {
                            found = true;
                            break;
                        }
                }

            return found;
        }


    /**
     * Moves pending flag bits into hitFlags for every listed target.
     */
    public void resetPose()
        {
            for (int i = 0; i < 20; ++i)
                {
                    if (targets[i] != -1)
                        {
                            resources.battlers[targets[i]].collectFlags();
                        }
                }
        }


    /**
     * A dead unit in action 13 stays there; any other change restarts the frame at 0. revive
     * clears dead first so the unit can leave action 13.
     */
    @Override
    public void setAction(int newAction)
        {
            if (!dead || action != 13)
                {
                    action = newAction;
                    frame = 0;
                }
        }


    /**
     * Moves each pending bit into hitFlags and clears it; bit 0 is skipped and stays pending.
     */
    public void collectFlags()
        {

            for (int i = 1; i < 64; ++i)
                {
                    if ((flagBitsLow & 1L << i) != 0L)
                        {
                            hitFlags[i] = 1;
                            // OR and then subtract clears the bit: the OR leaves the already-set
                            // bit unchanged, and subtracting its value removes it.
                            flagBitsLow |= 1L << i;
                            flagBitsLow -= 1L << i;
                        }
                }

            for (int i = 64; i < 128; ++i)
                {
                    if ((flagBitsHigh & 1L << i - 64) != 0L)
                        {
                            hitFlags[i] = 1;
                            flagBitsHigh |= 1L << i - 64;
                            flagBitsHigh -= 1L << i - 64;
                        }
                }

        }


    public void clearTargets()
        {
            for (int i = 0; i < 20; ++i)
                targets[i] = -1;
        }


    public void initSlots()
        {
            for (int i = 0; i < 20; ++i)
                {
                    slotKind[i] = -1;
                    slotDelay[i] = 0;
                    slotTimer[i] = 0;
                }
        }


    /**
     * Runs on even frames for reaction actions 10 and 11. For reactions 0–4 it returns to action 4
     * on the last frame, or at once when the animation has one frame or none; a 6-frame animation
     * ends at frame 5.
     */
    public void tickAttackWait()
        {
            if (GameView.frameCount % 2 == 0)
                {
                    switch (reaction)
                        {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            int last = getFrameCount() - 1;
                            if (frame != last && last > 0)
                                {
                                    break;
                                }

                            setAction(4);
                            // A unit that died during the reaction is laid down here.
                            if (dead)
                                {
                                    hpShown = 0;
                                    die();
                                }

                            moveArmed = 0;
                            break;

                        default:
                            break;
                        }

                }

        }


    /**
     * Drives melee action 6, and action 9 without skipAnim: it hits the locked target partway
     * through and finishes on the last frame.
     */
    public void tickAttack()
        {
            int frameCount = getFrameCount();
            // Only mode 1 checks every other frame; every other mode checks each frame.
            int speed = 2;
            if (flipY == 1)
                {
                    if (flipY == 4)
                        {
                            speed = 1;
                        }
                }
            else
                {
                    speed = 1;
                }

            if (GameView.frameCount % speed == 0)
                {
                    // the locked target takes its hit a few frames before the animation ends
                    if (lockTarget >= 0)
                        {
                            // The hit lands lead frames before the end, leaving room for the
                            // target's action-11 reaction plus 2. With 10 frames and a 4-frame
                            // reaction, lead is 4 and the hit lands at frame 6; a lead of 0 or
                            // less hits on the last frame.
                            int lead = frameCount - resources.battlers[lockTarget].getFrameCountOf(11) - 2;
                            if (frameCount - (lead <= 0 ? 1 : lead) == frame)
                                {
                                    resources.battlers[lockTarget].resolveTurn(layer);
                                }
                        }

                    // A frame count of 0 or less also finishes, so an empty animation cannot stall
                    // the attack.
                    if (frame == getFrameCount() - 1 || getFrameCount() <= 0)
                        {
                            finishAttack();
                        }

                }

        }


    /**
     * Ends this unit's attack: settles its own pending types, returns it to its slot, resets it in
     * the shared resources, kills targets at 0 HP and clears lockTarget and the move flags.
     */
    public void finishAttack()
        {
            updateTarget(layer);
            updatePosition();
            resources.resetBattler(layer);
            if (!dead)
                {
                    setAction(4);
                }

            killDeadTargets();
            lockTarget = -1;
            resetMove();
        }


    /**
     * Lays down every listed target whose hp is 0 or below.
     */
    public void killDeadTargets()
        {
            for (int i = 0; i < 20; ++i)
                {
                    if (targets[i] != -1 && resources.battlers[targets[i]].hp <= 0)
                        {
                            resources.battlers[targets[i]].die();
                        }
                }

        }


    /**
     * Acts only when the unit is dead or at 0 HP; it returns the unit to its slot, plays action 13
     * and drops all status flags.
     */
    public void die()
        {
            if (dead || hp <= 0)
                {
                    resetMove();
                    updatePosition();
                    setAction(13);
                    hitFlags = new byte[128];
                }

        }


    /**
     * dead is cleared first, because setAction would otherwise refuse to leave action 13.
     */
    public void revive()
        {
            dead = false;
            setAction(4);
            hitFlags = new byte[128];
        }


    /**
     * Drives actions 8 and 12, and action 9 with skipAnim: it steps the frame up to the last one,
     * then applies the hit.
     */
    public void tickFire()
        {

            boolean advance = false;
            // In player modes, variants 4 and 5 advance every frame; all other units advance every
            // other frame.
            advance |= (variant == 4 || variant == 5) && (flipY == 1 || flipY == 4);
            advance |= GameView.frameCount % 2 == 0;

            if (advance)
                {
                    // On the last frame the hit is applied once, guarded by attackFired. The unit
                    // then waits one call for each pending hit before finishAttack. attackFired is
                    // cleared when the attack finishes.
                    if (frame >= getFrameCount() - 1)
                        {
                            if (!attackFired)
                                {
                                    applyHit(skillId);
                                    attackFired = true;
                                }

                            // With pendingHits 2 the unit stays on its last frame for two more
                            // calls before finishAttack.
                            if (pendingHits > 0)
                                {
                                    -- pendingHits;
                                }
                            else
                                {
                                    attackFired = false;
                                    finishAttack();
                                }
                        }
                    else
                        {
                            advanceFrame();
                        }
                }
        }


    /**
     * Clears both the queued and the armed move, which isMoving and isMovePending report.
     */
    public void resetMove()
        {
            moveQueued = false;
            moveArmed = 0;
        }


    /**
     * Reports moveQueued only for active units (state not 0) that are alive.
     */
    public boolean isMoving()
        {
            boolean result = false;
            if (state == 0)
                {
                    result = false;
                }
            else if (dead)
                {
                    result = false;
                }
            else
                {
                    result = moveQueued;
                }
            return result;
        }


    /**
     * Reports whether a move is armed, only for active units that are alive.
     */
    public boolean isMovePending()
        {
            boolean result = false;
            if (state == 0)
                {
                    result = false;
                }
            else if (dead)
                {
                    result = false;
                }
            else
                {
                    result = moveArmed != 0;
                }
            return result;
        }

}
