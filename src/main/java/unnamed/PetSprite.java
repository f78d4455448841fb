/*
 * Animates a map character built from a part-based model and draws overlays for its equipment,
 * name, level, title and status icons above it. load reads the appearance and status fields from a
 * data stream, and loadFromTable then picks the image variant and model through getRowIndex, so
 * position, sex and stance must be set first. equipWeapon, createShadow and createSummon attach
 * companion Monster sprites. Each update either steps along a path or runs updateIdle, and moves
 * pass through onMove or stepMove into updateMotion, which picks the facing action and advances
 * frames. onDraw calls drawOffset and then renderAt, which needs animTable to be set by
 * initFromTemplate or loadFromTable beforehand.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 宠物精灵，继承自 Actor
 * 负责动画显示、外观属性管理以及名称、称号等信息的绘制。
 */
public final class PetSprite extends Actor {
    /**
     * Shared by all instances and never reset here; each sprite not created in state 14 takes the
     * current value as its instanceId.
     */
    private static int instanceCount = 0;

    /**
     * Rows of shapes are actions: column 1 holds the frame count, column 2 a multi-frame flag,
     * column 3 the default transform, and column 4 onward the frame ids. Rows of groups are frames
     * made of parts. The field stays null until initFromTemplate or loadFromTable sets it, and
     * getActionShape and renderAt read it without a check.
     */
    private ModelData animTable;

    /**
     * Entry index in owner.uiImages that supplies the source pixels for every part not replaced by
     * a stats overlay.
     */
    private int variant;
    /**
     * Current row of animTable.shapes; setAction changes it only when the new value is inside the
     * shape count.
     */
    int action;
    /**
     * Position inside the current action; advanceFrame wraps it modulo getFrameCount, and
     * setAction sets it back to 0.
     */
    private int frameIndex;

    /** 实例序号 */
    public int instanceId;

    /** 名称 */
    public String name;

    /** 等级 */
    public byte level;

    /** 转生次数 */
    public byte rebirthCount;

    /** 性别标识 */
    public byte sex;

    /**
     * Values 1 to 5 choose a block in getRowIndex and getColumnIndex (0, 4, 8, 12, 16) and in
     * setBaseStat and randomizeStat (12, 6, 0, 18, 24); any other value falls through those
     * switches as base 0.
     */
    public byte position;

    /**
     * Model id read in load and passed to equipWeapon; equipWeapon also stores it, and
     * resetAction(false) sets it to -1.
     */
    int ownerId;

    /**
     * Model id used by createShadow; values of 0 or less create no shadow sprite.
     */
    int mountId;

    /** 名称前缀档位，每 9 为一档 */
    byte tier;

    /**
     * Together with position, decides getAttackFlag and therefore the table row; setAttackType
     * writes it.
     */
    public byte stance;

    public byte growth;

    /** 每 4 位一个图标编号，低位在前，遇到 0 或大于 7 时结束 */
    private int actionBits;

    /** 头衔 */
    public String title;

    /** 大于 0 时名称显示为红色 */
    public short redAlert;

    /** 状态位：bit0=战斗中, bit1=附带 actionBits */
    public byte flags;

    public byte reserved;

    /**
     * When above 0, createSummon builds summonSprite, onDraw draws that sprite in place of the
     * body, and advanceFrame delegates to it.
     */
    short summonId;
    /**
     * onDraw calls length() on this and equals() on title in state 1, so both must be set before
     * drawing; when load takes its short path, neither is read.
     */
    String subtitle;

    /**
     * Seven overlay slots. Slot i replaces parts whose box index equals animTable.extraData[i]. In
     * slots 1 to 6 a value of 0 hides the part and any other value selects image offset value-1,
     * while slot 0 uses its value directly.
     */
    public short[] stats;

    /**
     * Counts steps and idle ticks; frames advance on every second count, or on every fourth count
     * while a summon or weapon animation is active.
     */
    int stepCount;

    int spare;

    /**
     * State 14 Monster made by createSummon; onDraw updates it and draws it on every frame in
     * state 1.
     */
    private Monster summonSprite;

    /**
     * Mount Monster registered in owner.sprites; updateMotion makes it follow this sprite, and
     * onDraw writes the tier label over it.
     */
    Monster shadowSprite;

    /**
     * Companion Monster in state 7, counted as present only when its moveStep is above 0. Its
     * ItemDataTable entry gives a vertical lift in bits 16 to 23 and the step size in the low 16
     * bits.
     */
    Monster weaponSprite;

    /**
     * Values 1 to 4 play burst(emote-1, emote+1); values above 4 draw the animated sheet entry 43
     * above the head.
     */
    byte emote;

    /** Equipment status byte sent with equip replies; 0 draws the status icon over the name. */
    byte status;

    /** Role in the team: 0 when the player is in no team (set by the team replies). */
    byte teamRole;

    /** Reputation, sent with the attribute reply (mask bit 64). */
    short reputation;

    /** 图标排列顺序 */
    private byte[] slotOrder;
    /**
     * renderAt returns without drawing when this is false; only the constructor sets it.
     */
    private boolean drawable;
    /**
     * Set by onMove so that the next updateIdle only clears it, and a moving sprite is not
     * animated twice in one tick.
     */
    private boolean movedFlag;

    /**
     * Sets the fixed size and scale values. A state 14 sprite does not take a number from
     * instanceCount, so its instanceId stays 0.
     */
    public PetSprite(MapRenderer scene, byte state, short shapeId, int moveStep) {
        super(scene, shapeId);
        slotOrder = new byte[]{3, 1, 0, 2, 4};
        drawable = true;
        movedFlag = false;
        phase = 1;

        this.state = state;
        this.moveStep = moveStep;
        target = -1;
        width = 20;
        widthScale = 20;
        height = 64;
        heightScale = 8;
        stats = new short[7];

        if (state != 14) {
            instanceId = instanceCount;
            instanceCount++;
        }
    }

    /**
     * Column 3 of the current action row is the whole-sprite transform that renderAt uses when it
     * is given 0.
     */
    public int getActionShape() {
        return animTable.shapes[action][3];
    }

    public boolean hasWeapon() {
        return (weaponSprite == null) ? false : (weaponSprite.moveStep > 0);
    }

    /**
     * Weapon directions 0 and 3 select action 17 and the others select 31; weaponSprite must not
     * be null.
     */
    public void selectWeaponAction() {
        if ((weaponSprite.direction != 0) && (weaponSprite.direction != 3)) {
            setAction(31);
        } else {
            setAction(17);
        }
    }

    /**
     * When the position (x, y) equals the target (scaleY, alpha), the sprite runs its idle
     * animation. Otherwise it steps along the current path while tileX is above 0, and it requests
     * a new path when tileX is 0.
     */
    @Override
    public void update() {
        if ((x == scaleY) && (y == alpha)) {
            updateIdle();
        } else {
            try {
                try {
                    if (tileX > 0) {
                        if (!owner.stepTowardTarget(this)) {
                            // A failed step ends the path, so the next update asks findPath for a
                            // fresh route.
                            tileX = 0;
                        }
                    } else {
                        owner.findPath(this, x, y, scaleY, alpha);
                    }
                } catch (Exception e) {
                    // Any exception while pathing snaps the sprite onto its target, so the next
                    // update takes the idle branch.
                    x = scaleY;
                    y = alpha;
                }
            } catch (Throwable e) {
                throw e;
            }

        }

        // Keeps the weapon sprite on top of the body; a negative weapon kind resets the action
        // with the weapon facing.
        if (hasWeapon()) {
            syncEquipPosition();
            if (weaponSprite.kind < 0) {
                resetAction(true);
            }
        }
    }

    /**
     * stats[0] becomes the block base plus sex*3 plus stat. For example, position 4, sex 1 and
     * stat 2 give 18+3+2 = 23.
     */
    public void setBaseStat(byte stat) {
        byte actor_type = (byte) 0;
        switch (position) {
            case 1:
                actor_type = (byte) (actor_type + 12);
                break;
            case 2:
                actor_type = (byte) (actor_type + 6);
                break;
            case 3:
                actor_type = (byte) (actor_type + 0);
                break;
            case 4:
                actor_type = (byte) (actor_type + 18);
                break;
            case 5:
                actor_type = (byte) (actor_type + 24);
                break;
        }
        actor_type = (byte) (actor_type + (sex * 3));
        stat = (byte) (actor_type + stat);
        stats[0] = (short) stat;
    }

    /**
     * Ids of 0 or less do nothing, and ownerId stays as it was. If the same model is already
     * equipped in state 7 it is kept. Otherwise the old sprite is reset and a new one is made at
     * this position with the same kind, using slot -1, so it is not placed in owner.sprites.
     */
    public void equipWeapon(int weaponModelId) {
        if (weaponModelId > 0) {
            if (weaponSprite != null) {
                if ((weaponSprite.state == 7) && (weaponSprite.moveStep == weaponModelId)) {
                    return;
                }
                weaponSprite.reset();
            }
            weaponSprite = new Monster(owner, (short) -1, weaponModelId, (byte) 7);
            weaponSprite.kind = kind;
            ownerId = weaponModelId;
            weaponSprite.x = x;
            weaponSprite.y = y;
        }
    }

    /**
     * x and y move first, so even a zero move sets movedFlag and makes the next idle tick a no-op.
     * Horizontal motion overrides vertical because it is tested later: dx=-2 and dy=3 give dir 3.
     */
    @Override
    public void onMove(int dx, int dy) {
        movedFlag = true;
        x += dx;
        y += dy;

        int dir = 0;

        if ((dx == 0) && (dy > 0)) {
            dir = 2;
        }

        if ((dx == 0) && (dy < 0)) {
            dir = 0;
        }

        if (dx < 0) {
            dir = 3;
        }

        if (dx > 0) {
            dir = 1;
        }

        if ((dx == 0) && (dy == 0)) {
            return;
        }

        stepCount++;

        // In state 9 the step is counted, but neither the facing nor the weapon position changes.
        if (state == 9) {
            return;
        }

        updateMotion(dir);
        syncEquipPosition();
    }

    /**
     * The template index drives every lookup. For index 5, variant = 5>>1 = 2, the model is
     * models[5], sex = 5%2 = 1 and position = 5/4 = 1. stats[6] copies equipDef just as stats[5]
     * does.
     */
    public void initFromTemplate(int templateIndex, int isOwnPet, short stanceType, short formType, short equipAtk, short equipDef) {
        stats[0] = (short) (byte) isOwnPet;
        stats[1] = stanceType;
        stats[2] = formType;
        stats[4] = 0;
        stats[3] = equipAtk;
        stats[5] = equipDef;
        stats[6] = equipDef;

        // The companion references are dropped without calling reset on them.
        shadowSprite = null;
        weaponSprite = null;

        int index = templateIndex >> 1;
        int offset = 0;
        variant = offset + index;

        index = templateIndex + 0;
        offset = 0;
        animTable = owner.canvas.models[index + offset];

        sex = (byte) (templateIndex % 2);
        position = (byte) (templateIndex / 4);
    }

    /**
     * True for every action except 0, 2 and 17; drawBuffIcons and the shadow follow logic use it
     * to choose the layout for each side.
     */
    private boolean isMirrored() {
        return (action != 0) && (action != 2) && (action != 17);
    }

    /**
     * Draws the base badge, entry 153 + position%3, and then up to five small icons read from
     * actionBits with the low nibble first. The badge and the icon anchor p_x, p_y are offset
     * differently on each side.
     */
    private void drawBuffIcons(CanvasPainter canvas) {
        int iconIndex = position % 3;

        int p_x;
        int p_y;

        if (isMirrored()) {
            p_x = x - 10;
            p_y = y + 4;
            BinArchive archive = owner.imageSet;
            int entry = iconIndex + 153;
            GameView.drawImageAlpha(archive.getEntry(entry), (x - 39) + owner.camera.x, (y - 11) + owner.camera.y,
                    20);
        } else {
            BinArchive archive = owner.imageSet;
            int entry = iconIndex + 153;
            canvas.drawImageAligned(archive.getEntry(entry), (x - 20) + owner.camera.x, (y - 8) + owner.camera.y,
                    20);
            p_x = x + 9;
            p_y = y + 7;
        }

        int usedMask = 0;
        // slotOrder is read forward when mirrored and backward otherwise, so the icon row runs in
        // opposite directions on the two sides.
        for (int slot = 0; slot < 5; slot++) {
            int icon = actionBits >> (slot * 4);
            byte order = this.slotOrder[slot];
            if (!isMirrored()) {
                order = this.slotOrder[4 - slot];
            }

            icon &= 0xF;
            // The first nibble that is 0 or above 7 ends the row; nibbles after it are never
            // drawn.
            if ((icon == 0) | (icon > 7)) {
                break;
            }
            // Nibble 7 reuses the image for 2, and the usedMask test below then shows that image
            // only once.
            if (icon == 7) {
                icon = 2;
            }

            // Each icon image is drawn at most once; usedMask records the images already drawn.
            if ((1 << icon & usedMask) == 0) {
                usedMask |= 1 << icon;
                int offsetX;
                // Odd order values go left and even values go right by (order>>1)*8. Order 3 gives
                // offsetX -8 and order 4 gives +8.
                if (order % 2 == 1) {
                    offsetX = -(order >> 1) * 8;
                } else {
                    offsetX = (order >> 1) * 8;
                }

                // The row slopes by half the x offset: order 3 gives offsetY -4 when mirrored and
                // +4 otherwise.
                int offsetY = offsetX / 2;
                if (!isMirrored()) {
                    offsetY = -offsetY;
                }
                if (isMirrored()) {
                    BinArchive archive = owner.imageSet;
                    int entry = icon + 147 - 1;
                    GameView.drawImageAlpha(archive.getEntry(entry), offsetX + p_x + owner.camera.x,
                            offsetY + p_y + owner.camera.y, 3);
                } else {
                    BinArchive archive = owner.imageSet;
                    int entry = icon + 147 - 1;
                    canvas.drawImageAligned(archive.getEntry(entry), offsetX + p_x + owner.camera.x,
                            offsetY + p_y + owner.camera.y, 3);
                }
            }
        }
    }

    private void drawLabel(String string, CanvasPainter canvas, int x, int y, int color) {
        GameScreen.drawOutlinedText(canvas, string, x, y, color, 0, 33);
    }

    /**
     * 绘制精灵
     *
     * @param canvas  canvas 对象
     * @param slot_x  绘制偏移 x
     * @param p       绘制偏移 y
     */
    @Override
    public void onDraw(CanvasPainter canvas, int slot_x, int p) {
        // Only states 1 and 14 draw anything. State 14 draws just the body, and state 1 adds the
        // summon, labels and icons.
        switch (state) {
            case 1: {
                // The summon is updated and drawn before the visibility test below, so it shows
                // even when the rest of this sprite is skipped.
                if (summonId > 0) {
                    summonSprite.update();
                    int lift = 0;
                    if (hasWeapon()) {
                        // bit16~23 = 纵向偏移量
                        lift = (ItemDataTable.lookupEntry(weaponSprite.moveStep, 7, 29) >> 16) & 0xFF;
                    }
                    summonSprite.drawSprite(canvas, x + slot_x, y + p - lift, false);
                }

                // The player's own sprite always passes. Another sprite is skipped when debugMode
                // is off, and with debugMode on it is drawn only while its Manhattan distance from
                // the player is below ScreenLayout3.listHeight.
                if ((!owner.debugMode && (moveStep != owner.player.moveStep))
                        || ((moveStep != owner.player.moveStep)
                        && (Math.abs(owner.player.x - x) + Math.abs(owner.player.y - y) >= ScreenLayout3.listHeight))) {
                    break;
                }

                // The label tier is tier/9, so a tier of 20 gives index 2. Indexes of 9 and above
                // match no case and draw the bare "(name)" with colour 0.
                if (owner.canvas.backpackScreen.isEnabled(3) && (shadowSprite != null)) {
                    int tierIndex = tier / 9;

                    String c_name = "";
                    int color = 0;

                    switch (tierIndex) {
                        case 0:
                            c_name = "宠物";
                            color = 0xFFFFFF;
                            break;
                        case 1:
                            c_name = "地宠";
                            color = 0x73FF68;
                            break;
                        case 2:
                            c_name = "天宠";
                            color = 0xFDFF3A;
                            break;
                        case 3:
                            c_name = "仙宠";
                            color = 0xBC5FFF;
                            break;
                        case 4:
                            c_name = "神宠";
                            color = 0xFFAE54;
                            break;
                        case 5:
                            c_name = "灵宠";
                            color = 0xFFAE54;
                            break;
                        case 6:
                            c_name = "幻宠";
                            color = 0xFFAE54;
                            break;
                        case 7:
                            c_name = "圣宠";
                            color = 0xFFAE54;
                            break;
                        case 8:
                            c_name = "佛宠";
                            color = 0xFFAE54;
                            break;
                    }

                    GameScreen.drawOutlinedText(canvas, c_name + "(" + name + ")",
                            shadowSprite.x + slot_x, shadowSprite.y + p - 30, color, 0, 33);
                    // Tier indexes 3 and up play a burst over the mount, clamped at 4: index 3
                    // calls burst(0, 2) and every higher index calls burst(1, 3).
                    if (tierIndex > 2) {
                        if (tierIndex > 4) {
                            tierIndex = 4;
                        }
                        shadowSprite.burst(slot_x, p, tierIndex - 3, tierIndex - 1);
                    }
                }

                drawShadow(canvas, slot_x, p);

                // Base height of the label and icons above the feet: 47, plus 6 for position 3 or
                // 4 with sex 0, plus the weapon lift.
                int nameOffset = 47 + ((((position == 3) || (position == 4)) && (sex == 0)) ? 6 : 0);
                if (hasWeapon()) {
                    // bit16~23 = 纵向偏移量
                    nameOffset += (ItemDataTable.lookupEntry(weaponSprite.moveStep, 7, 29) >> 16) & 0xFF;
                }

                if (emote > 4) {
                    // Cycles through four 110-pixel columns, with each column shown for two
                    // frames.
                    int frame = (GameView.frameCount % 8) / 2;
                    GameView.drawImageClipped(owner.canvas.spriteSheet.getEntry(43), x + owner.camera.x - 55,
                            (y + owner.camera.y) - 20 - nameOffset, frame * 110, 0, 110, 105);
                }

                if (state == 1) {

                    if ((flags & 0x2) > 0) {
                        drawBuffIcons(canvas);
                    }

                    // Flag 0x40 plays a four-row strip, 31 pixels per row, under the sprite.
                    if ((flags & 0x40) > 0) {
                        int frame = (GameView.frameCount % 8) / 2;
                        GameView.drawImageClipped(owner.canvas.spriteSheet.getEntry(15), x + owner.camera.x - 49,
                                (y + owner.camera.y) - 15, 0, frame * 31, 98, 31);
                    }

                    // Runs 0, 1, 2 and then repeats, changing every four frames; it drives the
                    // rebirth strip and the status icon bob.
                    int _T = (GameView.frameCount >> 2) % 3;

                    if (rebirthCount >= 3) {
                        // Rebirth count 3 maps to sheet entry 99, 4 to 100, and so on.
                        int iconEntry = (rebirthCount + 99) - 3;
                        canvas.drawImageAligned(owner.canvas.spriteSheet.getEntry(iconEntry), x + slot_x,
                                y + p, 3);
                    }

                    // The weapon is drawn before the body so that the body overlaps it. When the
                    // weapon is not dirty, onHide is called first.
                    if (hasWeapon()) {
                        if (summonId <= 0) {
                            if (!weaponSprite.dirty) {
                                weaponSprite.onHide();
                            }
                            weaponSprite.onDraw(canvas, slot_x, p);
                        }

                        if ((summonId <= 0) && (rebirthCount == 2)) {  // 二转用
                            GameView.drawImageClipped(owner.canvas.spriteSheet.getEntry(0), x + slot_x - 17,
                                    y - nameOffset + p, _T * 37, 0, 34, 37);
                        }

                        if (summonId <= 0) {
                            // The body drops by 1 pixel on odd weapon steps, so it bobs with the
                            // weapon animation.
                            drawOffset(canvas, x + slot_x, y + p
                                    - ((weaponSprite.getStep() % 2 == 1) ? 1 : 0));
                        }
                    } else {
                        if ((summonId <= 0) && (rebirthCount == 2)) {  // 二转用
                            GameView.drawImageClipped(owner.canvas.spriteSheet.getEntry(0), x + slot_x - 17,
                                    y - nameOffset + p, _T * 37, 0, 34, 37);
                        }

                        if (summonId <= 0) {
                            drawOffset(canvas, x + slot_x, y + p);
                        }
                    }

                    String c_name = name;
                    // With rebirthCount 2 and level 35 the label is "(2转35级)", or "(2转35级队长)" for
                    // a team leader; a rebirthCount of 0 leaves out the prefix.
                    String c_rebirthDisplay = rebirthCount > 0 ? rebirthCount + "转" : "";
                    String c_level = "";

                    if (isTeamLeader()) {
                        c_level = "(" + c_rebirthDisplay + level + "级队长)";
                    } else {
                        c_level = "(" + c_rebirthDisplay + level + "级)";
                    }

                    if ((flags & 1) > 0) {
                        c_level = c_level + "战斗中";
                    }

                    // The name line sits 50 pixels above the sprite. It rises 20 more when a title
                    // or subtitle line is shown below it, and by the weapon lift as well.
                    int TY = y + p - 50;

                    // Reads as (title not empty AND option 5 on) OR subtitle not empty; the same
                    // test decides later whether that line is drawn.
                    if ((!title.equals("")) && (owner.canvas.backpackScreen.isEnabled(5))
                            || (subtitle.length() > 0)) {
                        TY -= 20; // 下方还要显示称号
                    }
                    if (hasWeapon()) {
                        TY -= (ItemDataTable.lookupEntry(weaponSprite.moveStep, 7, 29) >> 16) & 0xFF;
                    }

                    int _NW = GameView.pool.stringWidth(c_name);
                    int _LW = GameView.pool.stringWidth(c_level);
                    // Starting x that centres the name and the level label together as one string.
                    int _TW = x + slot_x - ((_LW + _NW) >> 1);

                    // Names are shown only when option 3 is on or the sprite is the player's own.
                    if (owner.canvas.backpackScreen.isEnabled(3) || (moveStep == owner.player.moveStep)) {
                        // A positive redAlert takes priority over the rebirth colour.
                        if (redAlert > 0) {
                            GameScreen.drawOutlinedText(canvas, c_name, _TW, TY, 0xFF0000, 0,
                                    36);
                        } else if (rebirthCount != 0) {
                            GameScreen.drawOutlinedText(canvas, c_name, _TW, TY, 0x73FF68, 0,
                                    36);
                        } else {
                            GameScreen.drawOutlinedText(canvas, c_name, _TW, TY, 0xFFFFFF, 0,
                                    36);
                        }

                        // The level label colour compares the player's level with this sprite's
                        // level.
                        GameScreen.drawOutlinedText(canvas, c_level, _TW + _NW, TY,
                                levelColor((int) owner.player.level,
                                        (int) level),
                                0, 36);

                        if ((flags & 4) != 0) {
                            int bob = ((GameView.frameCount % 8) < 3) ? 0 : 2;
                            canvas.drawImageAligned(owner.canvas.spriteSheet.getEntry(307),
                                    _TW - 2, TY - bob, 40);
                        }
                    }

                    // kind is 1 without a subtitle and 2 with one, and frameCount>>5 switches the
                    // shown line every 32 frames. When the title is hidden, case 0 shows the
                    // subtitle as well.
                    if (((!title.equals("")) && (owner.canvas.backpackScreen.isEnabled(5)))
                            || (subtitle.length() > 0)) {
                        int TX = x + slot_x;
                        int TY2 = TY + 20;
                        int kind = 1;
                        String string = "";

                        if (subtitle.length() > 0) {
                            kind++;
                            string = subtitle;
                        }

                        // 头衔与副标题轮流显示
                        switch ((GameView.frameCount >> 5) % kind) {
                            case 0:
                                if ((!title.equals("")) && owner.canvas.backpackScreen.isEnabled(5)) {
                                    drawLabel(title, canvas, TX, TY2, 0xFF00);
                                } else {
                                    drawLabel(string, canvas, TX, TY2, 0x56D4D5);
                                }
                                break;
                            case 1:
                                drawLabel(string, canvas, TX, TY2, 0x56D4D5);
                        }
                    }

                    // The icon height adds 20 when a title or subtitle line is present, plus the
                    // weapon lift.
                    int iconLift = 88 + (((!title.equals("")) && owner.canvas.backpackScreen.isEnabled(5))
                            || (subtitle.length() > 0) ? 20 : 0);
                    if (hasWeapon()) {
                        // bit16~23 = 纵向偏移量
                        iconLift += (ItemDataTable.lookupEntry(weaponSprite.moveStep, 7, 29) >> 16) & 0xFF;
                    }

                    // Status 0 draws a 10x15 icon whose source column follows _T; it moves down 2
                    // pixels in the middle phase.
                    if (status == 0) {
                        int anim = _T * 10;
                        GameView.drawImageClipped(owner.canvas.spriteSheet.getEntry(191), x + owner.camera.x - 5,
                                (y - iconLift) + owner.camera.y + (_T == 1 ? 2 : 0), anim, 0, 10, 15);
                    }

                    // When the status icon is present, this icon shifts right by 20 instead of
                    // left by 5 so the two do not overlap.
                    if ((flags & 0x20) != 0 && (redAlert > 0)) {
                        if (status == 0) {
                            canvas.drawImageAligned(owner.canvas.spriteSheet.getEntry(185), x + slot_x + 20,
                                    (y - iconLift) + p + (_T == 1 ? 2 : 0), 17);
                        } else {
                            canvas.drawImageAligned(owner.canvas.spriteSheet.getEntry(185), x + slot_x - 5,
                                    (y - iconLift) + p + (_T == 1 ? 2 : 0), 17);
                        }
                    }

                    if ((emote > 0) && (emote <= 4)) {
                        burst(slot_x, p, emote - 1, emote + 1);
                    }

                }

                break;
            }
            case 14:
                drawAtPosition(canvas, x + slot_x, y + p);
                break;
        }
    }

    /**
     * Draws each part of the current frame. A transform of 0 means the action's own transform from
     * column 3. Part records are 4 ints starting at index 8 of the frame row: box index, x offset,
     * y offset and part transform. The box gives the source rectangle in the variant image.
     */
    public void renderAt(CanvasPainter canvas, int baseX, int baseY, int transform) {

        // A null canvas raises the exception here, before any state is read.
        if (canvas == null) {
            throw new NullPointerException();
        }

        if (!drawable) {
            return;
        }

        int actionShape = getActionShape();

        if (transform == 0) {
            transform = actionShape;
        }

        int frame = getCurrentFrame();

        int partCount = animTable.groups[frame][1];
        int columnIndex = getColumnIndex();
        // Byte from row 9 of appearanceTable for this body, used to pick the sprites entry that
        // positions the overlays.
        byte offsetTable = owner.canvas.appearanceTable.getByte((byte) 9, columnIndex);

        int part = 0;
        int cursor = 8;

        while (part < partCount) {
            int covered = 0;

            int boxIndex = animTable.groups[frame][cursor + 0];
            // The offsets are negated here so that dst = base + raw offset in the plain case,
            // while the mirrored formulas below can subtract the box size.
            int offsetX = -animTable.groups[frame][cursor + 1];
            int offsetY = -animTable.groups[frame][cursor + 2];
            int partTransform = animTable.groups[frame][cursor + 3];

            int dst_x = baseX - offsetX;
            int dst_y = baseY - offsetY;
            int srcX = animTable.boxes[boxIndex][0];
            int srcY = animTable.boxes[boxIndex][1];
            int boxWidth = animTable.boxes[boxIndex][2];
            int boxHeight = animTable.boxes[boxIndex][3];

            // A non-zero transform combines each part's own transform with the whole-sprite one
            // through symmetryTable and moves the part to the mirrored or rotated place about the
            // base point.
            if (transform != 0) {
                int mapped = ModelData.symmetryTable[partTransform][transform];

                switch (transform) {
                    case 0:
                        partTransform = mapped;
                        break;
                    case 1:
                        partTransform = mapped;
                        // Vertical flip: with raw offset 5 and box height 10, the part covers
                        // base-15 to base-5 instead of base+5 to base+15.
                        dst_y = baseY - (boxHeight - offsetY);
                        break;
                    case 2:

                        if (partTransform <= 3) {
                            partTransform = mapped;
                            dst_x = baseX - (boxWidth - offsetX);
                            break;
                        }

                        if (partTransform == 4) {
                            partTransform = mapped;
                            dst_x = baseX - (boxHeight - offsetX);
                            break;
                        }

                        partTransform = mapped;
                        dst_x = baseX - (boxHeight - offsetX);
                        break;
                    case 3:
                        partTransform = mapped;
                        dst_y = baseY - (boxHeight - offsetY);
                        dst_x = baseX - (boxWidth - offsetX);
                        break;
                    case 4:
                        partTransform = mapped;
                        // Cases 4 to 7 exchange the axes: the raw x offset moves y and the raw y
                        // offset moves x, with the box size subtracted on each flipped axis.
                        dst_y = baseY - offsetX;
                        dst_x = baseX - offsetY;
                        break;
                    case 5:
                        partTransform = mapped;
                        dst_y = baseY - offsetX;
                        dst_x = baseX - (boxHeight - offsetY);
                        break;
                    case 6:
                        partTransform = mapped;
                        dst_y = baseY - (boxWidth - offsetX);
                        dst_x = baseX - offsetY;
                        break;
                    case 7:
                        partTransform = mapped;
                        dst_y = baseY - (boxWidth - offsetX);
                        dst_x = baseX - (boxHeight - offsetY);
                        break;
                    default:
                        partTransform = mapped;
                        break;
                }

            }

            // extraData entries of -1 mark slots that no box uses.
            for (int slot = 0; slot < 7; slot++) {

                if ((animTable.extraData[slot] != -1)
                        && (animTable.extraData[slot] == boxIndex)) {

                    short statValue = stats[slot];

                    // Slots 1 to 6 with value 0 hide the part; slot 0 is drawn even at 0.
                    if ((statValue == 0) && (slot != 0)) {
                        covered = 1;
                    } else {
                        int stat_diff = statValue - (slot == 0 ? 0 : 1);

                        int mirrorMode = SpriteTable.spriteMirrorMode(position, sex);
                        int shiftX = owner.canvas.sprites[offsetTable].computePosition(slot, stat_diff, partTransform, true, mirrorMode);
                        int shiftY = owner.canvas.sprites[offsetTable].computePosition(slot, stat_diff, partTransform, false, mirrorMode);

                        // Example: slot 2 with mirrorMode 1 and stat_diff 4 gives 8192+1024+5 =
                        // 9221. Slot 3 ignores mirrorMode and gives 16384 + stat_diff + 1.
                        int cacheKey = slot != 3 ? 4096 * slot + 1024 * mirrorMode + stat_diff + 1 : 16384 + stat_diff + 1;

                        // A negative threshold draws nothing, though the part still counts as
                        // covered. A threshold of 1 draws the cached image from miscCache, and any
                        // other threshold draws the fontSet entry at stat_diff plus the slot's
                        // base offset.
                        int threshold = SpriteTable.compareThreshold(slot, stat_diff);
                        if (threshold >= 0) {
                            if (threshold == 1) {
                                BitmapImage image = owner.canvas.miscCache.get(cacheKey, owner.fontSet.getEntry(498));
                                ModelData.draw(canvas, image, 0, 0, image.getWidth(), image.getHeight(), partTransform,
                                        dst_x + shiftX, dst_y + shiftY, 20);
                                covered = 1;
                                continue;
                            }

                            ModelData.draw(canvas,
                                    owner.fontSet.getEntry(stat_diff + SpriteTable.getBaseOffset(slot, position, sex)),
                                    0, 0, owner.fontSet.current.getWidth(), owner.fontSet.current.getHeight(),
                                    partTransform, dst_x + shiftX, dst_y + shiftY, 20);
                        }

                        covered = 1;
                    }
                }
            }

            // Only parts that no stat slot claimed are copied from the variant image.
            if (covered == 0) {
                ModelData.draw(canvas, owner.uiImages.getEntry(variant), srcX, srcY, boxWidth, boxHeight, partTransform, dst_x,
                        dst_y, 20);
            }

            part++;
            cursor += 4;
        }
    }

    /**
     * Fields are read in a fixed order that the sender must match; note stats[4] is read before
     * stats[3]. When stateID is true, reading stops after the stats, and only the model and
     * variant are reloaded.
     */
    public void load(ResourceReader textReader, DataInputStream dataStream, boolean havePet, boolean stateID) throws IOException {
        name = textReader.readUtf();
        rebirthCount = dataStream.readByte();
        level = dataStream.readByte();
        // Only the low bit is kept, so sex is always 0 or 1 and the sex*2 and sex*3 offsets stay
        // in their blocks.
        sex = (byte) (dataStream.readByte() & 0x1);
        position = dataStream.readByte();
        stance = dataStream.readByte();
        stats[0] = (short) dataStream.readByte();
        stats[1] = dataStream.readShort();
        stats[2] = dataStream.readShort();
        stats[4] = dataStream.readShort();
        stats[3] = dataStream.readShort();
        stats[5] = dataStream.readShort();
        stats[6] = stats[5];

        if (stateID) {
            loadFromTable();
        } else {
            summonId = dataStream.readShort();
            growth = dataStream.readByte();
            readFlags(dataStream);
            // This int is read and dropped so that the fields after it are taken from the right
            // place in the stream.
            dataStream.readInt();
            title = textReader.readUtf();
            redAlert = dataStream.readShort();
            subtitle = owner.canvas.getSubTypeName(dataStream.readShort());
            ownerId = dataStream.readInt();
            mountId = dataStream.readInt();
            tier = dataStream.readByte();
            emote = dataStream.readByte();
            // Runs after the stream fields because getRowIndex depends on position, sex and
            // stance.
            loadFromTable();

            // Both companion sprites are reset and dropped; the weapon is rebuilt only when
            // havePet is set, from the ownerId just read.
            if (shadowSprite != null) {
                shadowSprite.reset();
            }
            if (weaponSprite != null) {
                weaponSprite.reset();
            }

            shadowSprite = null;
            weaponSprite = null;

            if (havePet) {
                equipWeapon(ownerId);
                resetAction(true);
            }

            createSummon();
        }
    }

    /**
     * actionBits is in the stream only when flag bit 1 is set; otherwise the previous value stays.
     */
    public void readFlags(DataInputStream dis) throws IOException {
        flags = dis.readByte();
        if ((flags & 0x2) != 0) {
            actionBits = dis.readInt();
        }
    }

    /**
     * With type true and a weapon, actions other than 0 and 2 set weapon direction 2 and pick the
     * weapon action, and actions 0 and 2 set direction 3. Otherwise actions 17 and 31 go to 2,
     * every other action goes to 3, and ownerId becomes -1.
     */
    public void resetAction(boolean type) {
        if ((type) && (weaponSprite != null)) {
            if ((action != 2) && (action != 0)) {
                if ((action != 3) && (action != 1)) {
                    weaponSprite.setDirection(2);
                } else {
                    weaponSprite.setDirection(2);
                }
                selectWeaponAction();
                weaponSprite.kind = 0;
            } else {
                weaponSprite.setDirection(3);
            }
        } else {
            if ((action == 17) || (action == 31)) {
                setAction(2);
            } else {
                setAction(3);
            }
            ownerId = -1;
        }
    }

    /**
     * diff = src - tgt. A diff of 10 or more is grey, 5 to 9 green, -4 to 4 yellow, -9 to -5
     * orange, and -10 or less red. Example: player level 40 against level 33 gives 7, which is
     * green.
     */
    public int levelColor(int src, int tgt) {

        int diff = src - tgt;

        if (diff >= 10) {
            return 0x999999;
        }

        if ((diff < 10) && (diff >= 5)) {
            return 0xff00;
        }

        if ((diff > -5) && (diff < 5)) {
            return 0xf0ec0c;
        }

        if ((diff <= -5) && (diff > -10)) {
            return 0xf2a30f;
        }

        return 0xFF0000;
    }

    /**
     * Maps 0 to 4 onto positions 1 to 5; any other value leaves position as it was.
     */
    public void setPosition(byte stanceType) {
        switch (stanceType) {
            case 0:
                position = (byte) 1;
                break;
            case 1:
                position = (byte) 2;
                break;
            case 2:
                position = (byte) 3;
                break;
            case 3:
                position = (byte) 4;
                break;
            case 4:
                position = (byte) 5;
                break;
        }
    }

    /**
     * Moves by getRadius in one of four directions: 0 up, 1 right, 2 down, 3 left. Right and down
     * moves are cast to short. Other dir values move nothing but still go through updateMotion.
     */
    public void stepMove(int dir) {
        stepCount++;

        int stepSize = getRadius();

        switch (dir) {
            case 0:
                y -= stepSize;
                break;
            case 1:
                x = (short) (stepSize + x);
                break;
            case 2:
                y = (short) (stepSize + y);
                break;
            case 3:
                x -= stepSize;
                break;
        }

        updateMotion(dir);
    }

    /**
     * The ground shadow image is drawn only when no weapon is present.
     */
    public void drawShadow(CanvasPainter canvas, int offsetX, int offsetY) {
        if (!hasWeapon()) {
            canvas.drawImageAligned(owner.canvas.spriteSheet.getEntry(145), x + offsetX, y + offsetY, 3);
        }
    }

    /**
     * Resets both companions before dropping them, so their state does not outlive this sprite;
     * summonSprite is not touched here.
     */
    @Override
    public void reset() {
        super.reset();

        if (shadowSprite != null) {
            shadowSprite.reset();
        }
        if (weaponSprite != null) {
            weaponSprite.reset();
        }

        shadowSprite = null;
        weaponSprite = null;
    }

    /**
     * Positions 1 to 3 map attackType 0 to the stance that makes getAttackFlag 0, and positions 4
     * and 5 map it to the stance that makes the flag 1. For example, position 4 with type 0 gives
     * stance 4 and flag 1. Unknown positions leave stance unchanged.
     */
    public void setAttackType(byte attackType) {
        switch (position) {
            case 1:
                if (attackType == 0) {
                    stance = 2;
                } else {
                    stance = 3;
                }
                break;
            case 2:
                if (attackType == 0) {
                    stance = 1;
                } else {
                    stance = 3;
                }
                break;
            case 3:
                if (attackType == 0) {
                    stance = 1;
                } else {
                    stance = 2;
                }
                break;
            case 4:
                if (attackType == 0) {
                    stance = 4;
                } else {
                    stance = 3;
                }
                break;
            case 5:
                if (attackType == 0) {
                    stance = 5;
                } else {
                    stance = 2;
                }
                break;
        }
    }

    /**
     * The parameter is a direction from 0 to 3 and hides the action field. Directions 1 and 3 face
     * action 0 or 1. Directions 0 and 2 keep the facing but turn an idle action (2 or 3) into its
     * moving form (0 or 1); with a weapon present, its directions are remapped the same way.
     */
    public void updateMotion(int action) {
        switch (action) {
            case 0:
                if (hasWeapon()) {
                    if (weaponSprite.direction == 3) {
                        weaponSprite.setDirection(0);
                    }
                    if (weaponSprite.direction == 2) {
                        weaponSprite.setDirection(1);
                    }

                    selectWeaponAction();
                } else {
                    if (this.action == 2) {
                        setAction(0);
                    }
                    if (this.action == 3) {
                        setAction(1);
                    }
                }
                break;
            case 1:
                if (hasWeapon()) {
                    if (weaponSprite.direction != 0) {
                        weaponSprite.setDirection(0);
                    }
                    selectWeaponAction();
                } else if (this.action != 0) {
                    setAction(0);
                }
                break;
            case 2:
                if (hasWeapon()) {
                    if (weaponSprite.direction == 2) {
                        weaponSprite.setDirection(1);
                    }
                    if (weaponSprite.direction == 3) {
                        weaponSprite.setDirection(0);
                    }

                    selectWeaponAction();
                } else {
                    if (this.action == 2) {
                        setAction(0);
                    }
                    if (this.action == 3) {
                        setAction(1);
                    }
                }
                break;
            case 3:
                if (hasWeapon()) {
                    if (weaponSprite.direction != 1) {
                        weaponSprite.setDirection(1);
                    }
                    selectWeaponAction();
                } else if (this.action != 1) {
                    setAction(1);
                }
                break;
        }

        // Frame advancing runs after the facing is chosen, because setAction sets frameIndex back
        // to 0.
        if ((hasWeapon()) && (weaponSprite.dirty)) {
            if (stepCount % 4 == 0) {
                weaponSprite.advanceFrame();
            }
        }

        if (summonId > 0) {
            if (stepCount % 4 == 0) {
                advanceFrame();
            }
        } else if (stepCount % 2 == 0) {
            advanceFrame();
        }

        // The mount follows at a distance equal to the current step size.
        if (shadowSprite != null) {
            shadowSprite.setTargetPosition(x, y, isMirrored());
            shadowSprite.chaseRange = getRadius();
        }
    }

    public void drawAt(CanvasPainter canvas, int p, int i3) {
        drawOffset(canvas, p, i3);
    }

    /**
     * Does nothing while animTable is null. A summon's direction takes newAnim only when its
     * current direction is in range, and actions 17, 31, 4 and 3 then override it. An out-of-range
     * newAnim leaves action and frameIndex unchanged.
     */
    public void setAction(int newAnim) {

        if (animTable != null) {

            if ((summonId > 0) && (summonSprite != null)) {
                if ((summonSprite.direction >= 0) && (summonSprite.direction < summonSprite.getAnimationLength())) {
                    summonSprite.direction = newAnim;
                    summonSprite.step = 0;
                }

                if (newAnim == 17) {
                    summonSprite.setDirection(3);
                }

                if (newAnim == 31) {
                    summonSprite.setDirection(4);
                }

                if (newAnim == 4) {
                    summonSprite.setDirection(3);
                }

                if (newAnim == 3) {
                    summonSprite.setDirection(4);
                }
            }

            if ((newAnim >= 0) && (newAnim < animTable.getShapeCount())) {
                action = newAnim;
                frameIndex = 0;
            }
        }
    }

    public void drawAtPosition(CanvasPainter canvas, int x, int y) {
        renderAt(canvas, x, y, 0);
    }

    /**
     * True when row 0, column 0 of skillBag equals this moveStep and at least one of columns 1 to
     * 4 is positive; an empty bag gives false.
     */
    public boolean isTeamLeader() {
        if ((owner.canvas.playerState.skillBag.rowCount > 0) && (owner.canvas.playerState.skillBag.getIntValue(0, 0) == moveStep)) {
            for (int member = 1; member < 5; member++) {
                if (owner.canvas.playerState.skillBag.getIntValue(0, member) > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The body is drawn higher by bits 16 to 23 of the weapon entry.
     */
    public void drawOffset(CanvasPainter canvas, int x, int y) {
        if (hasWeapon()) {
            // bit16~23 = 纵向偏移量
            drawAtPosition(canvas, x, y - ((ItemDataTable.lookupEntry(weaponSprite.moveStep, 7, 29) >> 16) & 0xFF));
        } else {
            drawAtPosition(canvas, x, y);
        }
    }

    /**
     * Compares the whole shifted value, so a slot matches only when its nibble is 7 and every
     * higher bit is 0. For example, 0x71 matches at slot 1, but 0x17 matches at no slot.
     */
    public boolean hasSpecialSkill() {
        for (int slot = 0; slot < 5; slot++) {
            if (actionBits >> (slot * 4) == 7) {
                return true;
            }
        }
        return false;
    }

    public void randomizeStat() {
        byte actor_type = (byte) 0;
        switch (position) {
            case 1:
                actor_type = (byte) (actor_type + 12);
                break;
            case 2:
                actor_type = (byte) (actor_type + 6);
                break;
            case 3:
                actor_type = (byte) (actor_type + 0);
                break;
            case 4:
                actor_type = (byte) (actor_type + 18);
                break;
            case 5:
                actor_type = (byte) (actor_type + 24);
                break;
        }
        actor_type = (byte) (actor_type + (sex * 3));

        // The stat steps on within the current position/sex block. nextIndex is given the
        // offset inside the block and a span of 3, and the block base is added back.
        int actor_stat = GameView.nextIndex(stats[0] - actor_type, 3, true);
        stats[0] = (short) (byte) (actor_type + actor_stat);
    }

    /**
     * Position 1 gives 0 only for stance 2, and positions 2 and 3 give 0 only for stance 1.
     * Position 4 gives 1 only for stance 4, position 5 gives 1 only for stance 5, and any other
     * position gives 0.
     */
    public int getAttackFlag() {
        int flag = 0;
        switch (position) {
            case 1:
                flag = stance == 2 ? 0 : 1;
                break;
            case 2:
                flag = stance == 1 ? 0 : 1;
                break;
            case 3:
                flag = stance == 1 ? 0 : 1;
                break;
            case 4:
                flag = stance == 4 ? 1 : 0;
                break;
            case 5:
                flag = stance == 5 ? 1 : 0;
                break;
        }
        return flag;
    }

    /**
     * Advances the animation on every second call without changing the facing.
     */
    public void tick() {
        stepCount++;
        if (stepCount % 2 == 0) {
            advanceFrame();
        }
    }

    /**
     * The summon takes a free slot number but, unlike the mount, is not stored in owner.sprites.
     */
    public void createSummon() {
        if (summonId > 0) {
            short spriteSlot = owner.findFreeSlot();
            summonSprite = new Monster(owner, spriteSlot, summonId, (byte) 14);
        }
    }

    /**
     * Any earlier mount is released before a new one is placed at this position and registered in
     * owner.sprites.
     */
    public void createShadow() {
        removeShadow();

        if (mountId > 0) {
            short spriteSlot = owner.findFreeSlot();
            shadowSprite = new Monster(owner, spriteSlot, mountId, (byte) 8);
            shadowSprite.x = x;
            shadowSprite.y = y;
            shadowSprite.setTargetPosition(x, y, isMirrored());
            owner.sprites[spriteSlot] = shadowSprite;
        }
    }

    /**
     * The step size is the low 16 bits of the weapon's entry, or 8 when no weapon is present.
     */
    @Override
    public int getRadius() {
        return hasWeapon() ? (ItemDataTable.lookupEntry(weaponSprite.moveStep, 7, 29) & 0xFFFF) : 8;
    }

    public void removeShadow() {
        if (shadowSprite != null) {
            shadowSprite.reset();
            shadowSprite = null;
        }
    }

    /**
     * Row 8 of appearanceTable gives the variant image and row 9 gives the model index, both at
     * getRowIndex.
     */
    public void loadFromTable() {
        int shape = getRowIndex();

        String parm_string = "set sex" + sex;
        int tableValue = owner.canvas.appearanceTable.getByte((byte) 8, shape);

        variant = tableValue + 0;
        parm_string = "set pngId" + owner.canvas.appearanceTable.getByte((byte) 8, shape);
        parm_string = "set spId" + owner.canvas.appearanceTable.getByte((byte) 9, shape);

        tableValue = owner.canvas.appearanceTable.getByte((byte) 9, shape);

        animTable = owner.canvas.models[tableValue + 0];
    }

    /**
     * Fills slots 1, 2, 3 and 5 from table columns through levelOf; slots 4 and 6 keep their
     * values.
     */
    public void loadStatsA() {
        int shape = getRowIndex();

        stats[1] = ItemDataTable.levelOf(owner.canvas.appearanceTable.getIntValue(3, shape));
        stats[2] = ItemDataTable.levelOf(owner.canvas.appearanceTable.getIntValue(4, shape));
        stats[3] = ItemDataTable.levelOf(owner.canvas.appearanceTable.getIntValue(6, shape));
        stats[5] = ItemDataTable.levelOf(owner.canvas.appearanceTable.getIntValue(5, shape));
        stats[5] = ItemDataTable.levelOf(owner.canvas.appearanceTable.getIntValue(5, shape));
    }

    /**
     * Fills all slots from 1 to 6; slots 5 and 6 both come from column 5.
     */
    public void loadStatsB() {
        int shape = getRowIndex();

        stats[1] = ItemDataTable.levelOf(owner.canvas.appearanceTable.getIntValue(3, shape));
        stats[2] = ItemDataTable.levelOf(owner.canvas.appearanceTable.getIntValue(4, shape));
        stats[3] = ItemDataTable.levelOf(owner.canvas.appearanceTable.getIntValue(6, shape));
        stats[4] = ItemDataTable.levelOf(owner.canvas.appearanceTable.getIntValue(7, shape));
        stats[5] = ItemDataTable.levelOf(owner.canvas.appearanceTable.getIntValue(5, shape));
        stats[6] = ItemDataTable.levelOf(owner.canvas.appearanceTable.getIntValue(5, shape));
    }

    /**
     * Example: position 3, sex 1 and attack flag 1 give 8+2+1 = 11. Valid positions give 0 to 19.
     */
    public int getRowIndex() {
        int job = 0;

        switch (position) {
            case 1:
                job = 0;
                break;
            case 2:
                job = 4;
                break;
            case 3:
                job = 8;
                break;
            case 4:
                job = 12;
                break;
            case 5:
                job = 16;
                break;
        }

        return job + (sex * 2 + getAttackFlag());
    }

    /**
     * Uses the same formula as getRowIndex; renderAt uses it to read the overlay table byte.
     */
    public int getColumnIndex() {
        int base = 0;
        switch (position) {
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
        }
        return base + (sex * 2 + getAttackFlag());
    }

    public void syncEquipPosition() {
        if (hasWeapon()) {
            weaponSprite.x = x;
            weaponSprite.y = y;
        }
    }

    /**
     * Skips this tick if onMove already ran. Otherwise it turns moving facings into idle ones:
     * weapon directions 0 and 3 become 3, directions 1 and 2 become 2, and without a weapon action
     * 0 becomes 2 and action 1 becomes 3.
     */
    public void updateIdle() {
        if (movedFlag) {
            movedFlag = false;
        } else {
            stepCount++;

            boolean dirty = false;
            if (hasWeapon()) {
                if (weaponSprite.dirty) {
                    dirty = true;

                    if ((weaponSprite.direction == 3)
                            || (weaponSprite.direction == 0)) {
                        if (weaponSprite.direction != 3) {
                            weaponSprite.setDirection(3);
                        }
                    }
                    if ((weaponSprite.direction == 2)
                            || (weaponSprite.direction == 1)) {
                        if (weaponSprite.direction != 2) {
                            weaponSprite.setDirection(2);
                        }
                    }
                    selectWeaponAction();
                }
            } else {
                if ((action == 2) || (action == 0)) {
                    if (action != 2) {
                        setAction(2);
                    }
                }
                if ((action == 3) || (action == 1)) {
                    if (action != 3) {
                        setAction(3);
                    }
                }
            }

            // The weapon animates on every fourth idle tick, and only while it is dirty.
            if (dirty) {
                if (stepCount % 4 == 0) {
                    weaponSprite.advanceFrame();
                }
            }

            if (summonId > 0) {
                if (stepCount % 4 == 0) {
                    advanceFrame();
                }
            } else if (stepCount % 2 == 0) {
                advanceFrame();
            }
        }
    }

    /**
     * Action 0 changes to 15 and action 1 to 29 if the model has those rows, and frames then step
     * on every second call.
     */
    public void startAlert() {
        if (action == 0) {
            setAction(15);
        }
        if (action == 1) {
            setAction(29);
        }

        stepCount++;

        if (stepCount % 2 == 0) {
            advanceFrame();
        }
    }

    /**
     * Returns the two alert actions to their idle facings, 2 and 3.
     */
    public void stopAlert() {
        if (action == 15) {
            setAction(2);
        }
        if (action == 29) {
            setAction(3);
        }
    }

    public boolean isAlerting() {
        return (action == 15) || (action == 29);
    }

    /**
     * Delegates to the summon when one exists. Otherwise frameIndex wraps, and true means it has
     * landed on the last frame: with 4 frames, stepping from 2 to 3 returns true. The current
     * action must have a positive frame count, or the modulo divides by zero.
     */
    public boolean advanceFrame() {
        boolean end = false;

        if ((summonId > 0) && (summonSprite != null)) {
            end = summonSprite.advanceFrame();
        } else {
            frameIndex += 1;
            frameIndex %= getFrameCount();
            end = frameIndex == getFrameCount() - 1;
        }

        return end;
    }

    /**
     * Multi-frame rows store a pair per frame, so frameIndex 2 reads column 8; single rows read
     * column 6.
     */
    public int getCurrentFrame() {
        return isMultiFrame() ? animTable.shapes[action][frameIndex * 2 + 4]
                : animTable.shapes[action][frameIndex + 4];
    }

    /**
     * Gives 0 while no model is loaded.
     */
    public int getFrameCount() {
        return animTable == null ? 0 : animTable.shapes[action][1];
    }

    public boolean isMultiFrame() {
        return animTable.shapes[action][2] == 1;
    }

}
