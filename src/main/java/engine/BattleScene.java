/*
 * Runs a turn-based battle between a front row that acts on its own and a back row whose turns are
 * chosen by the player through a four-level menu. setShown(true) loads sheets, places both rows
 * and paints the fixed status panel into the shared back buffer, and setShown(false) releases
 * them, restores the saved music and empties the roster. Each update either picks a random fighter
 * to act when nothing is running, or feeds the open menu and advances every fighter. The row
 * counts, busy and activeFighter are shared by update, the AI turn and the menu code. finishBattle
 * runs once, when either row count reaches zero.
 */
package engine;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 战斗场景: 战士布阵、状态面板、指令菜单与回合流程
 */
public class BattleScene extends BaseScreen {

    /* ── 布局常量 ── */
    /** 每排战士的分布范围 */
    public static final int ROW_SPAN = 106;
    /** 头像相对面板顶部的 Y 偏移 */
    public static final int ICON_OFFSET_Y = 12;
    /**
     * Height of one menu row in pixels; layoutMenu multiplies it by the row count to center the
     * menu.
     */
    public static final int ROW_HEIGHT = 15;
    /** HP 条 Y (面板内偏移) */
    public static final int BAR_Y = 45;
    /**
     * Horizontal offset to the left of each bar slot where the system_1 image is drawn.
     */
    public static final int BAR_GAP = 8;
    /** 面板内容区顶边 */
    public static final int BAR_TOP_Y = 45;
    /**
     * Horizontal step between back-row status slots; drawFighterBars and paint must advance by the
     * same amount so the live numbers land on the painted bars. Example: from portraitX 14, slots
     * sit at 14, 57 and 100.
     */
    public static final int SLOT_SPACING = 43;
    public static final int PORTRAIT_WIDTH = 68;
    /** HP/MP 条完整宽度 */
    public static final int BAR_WIDTH = 34;
    public static final int BAR_START_Y = 45;
    /** MP 条 Y */
    public static final int BAR2_Y = 56;
    public static final int BAR2_START_Y = 56;
    /** 战士排布的起始坐标 */
    public static final int FIELD_ORIGIN_X = 32;

    /* ── 成员字段 ── */
    public final short[] usableKinds;
    /** 战场上的全部战士 */
    private FighterList fighters;
    /**
     * Level-1 list of four commands; runTurnAction treats cursor 0 as attack, 1 as magic, 2 as
     * items and 3 as escape.
     */
    private Vector commandList;
    /**
     * Level-2 list, rebuilt from the active fighter's actions each time magic is chosen, keeping
     * only spells whose cost counts[2] does not exceed stat 5.
     */
    private Vector spellList;
    /**
     * Level-3 list, filled with records whose kind appears in usableKinds.
     */
    private Vector itemList;
    /**
     * Level-4 list of candidate fighters, rebuilt by collectTargets.
     */
    private Vector targetList;
    /** 下标 0 未使用, 1-4: 指令/法术/道具/目标列表 */
    private ActionMenu battleMenu;

    /** 地图图块图片 */
    private FrameImage backdrop;
    /** tile 数据 */
    private byte[] tileData = null;
    /** 地图宽度 (图块数) */
    private int mapWidth;
    /**
     * Map height in tiles; tileData is stored row by row with mapWidth as the stride.
     */
    private int mapHeight;
    /** 地图图块图片名 */
    public String mapName;

    /** 正在切换 (加载/释放资源) */
    private boolean transitioning;
    /**
     * Set while a front-row action plays or any fighter reports ready; update picks no new fighter
     * while it is true.
     */
    private boolean busy;
    /**
     * Set by a successful escape; finishBattle reads it to choose the outcome.
     */
    private boolean fled;
    /**
     * Keeps finishBattle to one call per battle; setShown(false) clears it.
     */
    private boolean resultShown;

    /** 等待下达指令的战士 */
    private Fighter activeFighter;
    /** 后列存活计数 */
    private int backCount;
    /** 前列存活计数 */
    private int frontCount;
    /** 面板顶边 Y */
    private int panelY;
    /**
     * X of the first back-row status slot, shared by drawFighterBars and paint.
     */
    private int portraitX;
    /** 帧计数 */
    private int frameCount;
    /**
     * Frame of system_4 used as each back-row fighter's portrait, in list order; filled by
     * setShown and read by drawFighterBars.
     */
    private int[] portraitFrames;
    /**
     * Music track and loop count that were playing before the battle, restored on hide; -1 means
     * nothing was saved.
     */
    private int savedTrack = -1;
    private int savedLoop = -1;

    public BattleScene(ScriptEngine game) {
        super(game);
        portraitFrames = new int[] { 0, 0, 0, 0, 0 };
        portraitX = 14;
        usableKinds = new short[] { 0, 1, 2, 3, 4, 5 };
        fighters = new FighterList(10);
        bindMenuLists();
    }

    /**
     * Paints the fixed part of the status panel into buffers[0] once per battle, so paint only
     * redraws the changing numbers each frame. panelY is set here and read by paint, so this must
     * run before the first paint after showing, which setShown does. Only back-row fighters get a
     * slot.
     */
    public void drawFighterBars() {
        FrameImage panel = DataCache.getImage("system_0");
        // Bottom-aligns the panel on the 208-pixel-high screen.
        panelY = 208 - panel.getFrameHeight();
        panel.drawImage(game.scene.buffers[0], 0, panelY);
        int iconIndex = 0;
        int x = portraitX;
        for(int idx = 0;idx < fighters.size();idx++) {
            Fighter fighter = (Fighter) fighters.get(idx);
            if(!fighter.inFront) {
                game.scene.buffers[0].setColor(110, 50, 24);
                game.scene.buffers[0].setClip(0, 0, 176, 208);
                // Fills the two BAR_WIDTH-wide strips where the HP and MP bars sit, 7 pixels high
                // each.
                game.scene.buffers[0].fillRect(x, panelY + BAR_Y, BAR_WIDTH, 7);
                game.scene.buffers[0].fillRect(x, panelY + 55, BAR_WIDTH, 7);
                // iconIndex advances only for back-row fighters, matching the order in which
                // setShown filled portraitFrames.
                DataCache.getImage("system_4").drawFrame(game.scene.buffers[0], portraitFrames[iconIndex++], x, panelY + ICON_OFFSET_Y);
                DataCache.getImage("system_1").drawImage(game.scene.buffers[0], x - BAR_GAP, panelY + BAR_TOP_Y);
                // Column 3 of stats 2 and 4 is drawn here once; paint adds stats 3 and 5 at x + 15
                // every frame.
                GameUtils.drawNumber(game.scene.buffers[0], "system_5", x + BAR_WIDTH, panelY + BAR_TOP_Y, fighter.getStat(2, 3), false);
                DataCache.getImage("system_5").drawFrame(game.scene.buffers[0], 10, x + 15, panelY + BAR_TOP_Y + 1);
                GameUtils.drawNumber(game.scene.buffers[0], "system_5", x + BAR_WIDTH, panelY + BAR2_Y, fighter.getStat(4, 3), false);
                DataCache.getImage("system_5").drawFrame(game.scene.buffers[0], 10, x + 15, panelY + BAR2_Y + 1);
                x += SLOT_SPACING;
            }
        }
    }
    /**
     * Registers a fighter: its slot is its list index, which highlightTargets and startAction use
     * to find it, and its row count grows so layout and random picks include it.
     */
    public void addFighter(Fighter fighter) {
        // queued is set so the re-queue pass in update will not count this fighter a second
        // time.
        fighter.queued = true;
        fighter.slot = fighters.size();
        if (fighter.inFront) frontCount++; else backCount++;
        fighter.setActive(true);
        fighter.queued = true;
        fighter.benched = false;
        fighters.add(fighter);
    }

    /**
     * Drives the menu for the back-row fighter held in activeFighter and does nothing while a
     * dialog is open. A poll result of 2 confirms the current entry; at level 4, 3 clears target
     * highlights and values below 2 refresh the target preview.
     */
    private void runTurnAction() {
        if(!game.dialog.isClosed()) return;
        int step = battleMenu.pollSelection();
        if(battleMenu.menuLevel == 1 && step == 2) {
            // Attack lists living, non-benched front-row fighters as targets.
            if(battleMenu.cursor == 0) collectTargets(targetList, true, false);
            if(battleMenu.cursor == 1 || battleMenu.cursor == 2) {
                if(battleMenu.cursor == 1) {
                    // A negative stat 12 blocks casting.
                    if(activeFighter.stats[12] < 0) {
                        game.showDialog(-1, "不能施法", null, true);
                    } else if(activeFighter.actions.length < 1) {
                        game.showDialog(-1, "无魔法", null, true);
                        // Moving the cursor back to 0 leaves the player on attack when there is
                        // nothing to cast.
                        battleMenu.cursor = 0;
                    } else {
                        DataCache.collectItems(activeFighter.actions, spellList, 4);
                        for(int idx = 0;idx < spellList.size();idx++) {
                            if(((Item)spellList.elementAt(idx)).counts[2] > activeFighter.getStat(5, 0)) {
                                // Post-decrementing idx keeps the loop on the element that slid
                                // into the removed position.
                                spellList.removeElementAt(idx--);
                            }
                        }
                        if(spellList.size() < 1) {
                            game.showDialog(-1, "无法使用", null, true);
                            battleMenu.cursor = 0;
                        }
                    }
                } else {
                    DataCache.collectRecordsByType(usableKinds, itemList, 4);
                }
            }
            if(battleMenu.cursor == 3) {
                // Escape succeeds only when mapId is 1; elsewhere a failure dialog is shown and
                // the turn stays open.
                if(game.mapId != 1) game.showDialog(-1, "逃跑失败", null, true);
                else {
                    activeFighter.acting = false;
                    activeFighter = null;
                    fled = true;
                    // Every living back-row fighter performs action 8 and ends its action at once.
                    for(int idx = 0;idx < fighters.size();idx++) {
                        Fighter fighter = (Fighter) fighters.get(idx);
                        if(!fighter.inFront && !fighter.dead) {
                            fighter.applyAction(8, 0, 0, 0);
                            fighter.endAction();
                        }
                    }
                }
            }
        }
        if((battleMenu.menuLevel == 2 || battleMenu.menuLevel == 3) && step == 2) {
            Item element = ((Item)battleMenu.selected);
            // Spell kinds are stored 20 higher than item kinds, so both become one effect code:
            // above 3 targets the front row, a remainder mod 4 above 1 targets fallen fighters,
            // and an odd value hits the whole row. Example: spell kind 25 gives 5, meaning the
            // whole living front row.
            int effectType = battleMenu.menuLevel == 2 ? element.kind - 20 : element.kind;
            if(!collectTargets(targetList, (effectType > 3), (effectType % 4 > 1))) {
                game.showDialog(-1, "无法使用", null, true);
                battleMenu.cursor = 0;
            }
        }
        if(battleMenu.menuLevel == 4) {
            // The command chosen at level 1: 0 attack, 1 magic, 2 item.
            int command = battleMenu.cursorAtLevel(1);
            if(step < 2) {
                if(command == 0) highlightTargets(((Fighter)battleMenu.selected).slot, false);
                if(command > 0) {
                    Item element = (Item)battleMenu.itemAt(1);
                    int kind = command == 1 ? element.kind - 20 : element.kind;
                    int targetIndex = ((Fighter)battleMenu.selected).slot;
                    // An odd kind targets a whole row: -2 (front) when kind > 3, otherwise -1
                    // (back).
                    if((kind % 2) == 1) targetIndex = (kind > 3) ? -2 : -1;
                    highlightTargets(targetIndex, (kind % 4 > 1));
                }
            }
            if(step == 2) {
                // -3 matches no row code and no slot, so every fighter's highlight is cleared.
                highlightTargets(-3, false);
                int selected = battleMenu.cursorAt(2);
                // Behavior 1 is a plain attack on the chosen fighter; magic and items pass 2 and 3
                // together with the record id.
                if(selected == 0) activeFighter.startAction(1, fighters, ((Fighter)battleMenu.selected).slot, false, 0);
                if(selected > 0) {
                    Item item = (Item)battleMenu.itemAt(1);
                    int kind = (selected == 1) ? item.kind - 20 : item.kind;
                    int targetSlot = ((Fighter)battleMenu.selected).slot;
                    if((kind % 2) == 1) targetSlot = (kind > 3) ? -2 : -1;
                    activeFighter.startAction(selected + 1, fighters, targetSlot, (kind % 4 > 1), item.id);
                }
                // Clearing activeFighter ends the turn; update then waits until no fighter reports
                // ready.
                activeFighter.acting = false;
                activeFighter = null;
            }
            if(step == 3) highlightTargets(-3, false);
        }
    }

    private void bindMenuLists() {
        commandList = new Vector();
        spellList = new Vector();
        itemList = new Vector();
        targetList = new Vector();
        // Index 0 is null so that menu level n reads list n.
        battleMenu = new ActionMenu(new Vector[] { null, commandList, spellList, itemList, targetList });
        GameUtils.fillItems(commandList, new String[] { "\u653b\u51fb", "\u9b54\u6cd5", "\u7269\u54c1", "\u9003\u8dd1" }, null, new int[] { 4, 2, 3, 0 });
    }

    /**
     * At depth 1 returns true and leaves menuY alone; otherwise centers the menu in the space
     * above the system_3 sheet and returns false. Example: frame height 60 and 4 rows give (208 -
     * 60 - 2 - 60) / 2 = 43.
     */
    public boolean layoutMenu(Graphics g, Vector items) {
        if(battleMenu.depth == 1) return true;
        battleMenu.menuY = (208 - DataCache.getImage("system_3").getFrameHeight() - 2 - battleMenu.getRowCount() * ROW_HEIGHT) / 2;
        return false;
    }
    /**
     * Draws one spell or item row and returns true; at other menu levels returns false and draws
     * nothing.
     */
    public boolean drawEntry(Graphics g, int row, Object entry, int x, int y) {
        if(battleMenu.menuLevel != 2 && battleMenu.menuLevel != 3) return false;
        // In modes 2 and 3, rows that are not Item are consumed without being drawn.
        if(!(entry instanceof Item)) return true;
        Item itemData = (Item)entry;
        int[] frame = GameUtils.drawItemFrame(g, x, y, itemData);
        int numberY = 2;
        int sideY = 1;
        // Centers the name in a 72-pixel column after the item frame. Example: frame at x 10,
        // width 16, and a 40-pixel name give 26 + 16 = 42.
        int textX = frame[0] + frame[2] + (72 - GameUtils.measureText(itemData.name)) / 2;
        GameUtils.drawShadowText(g, itemData.name, textX, y);
        if(battleMenu.menuLevel == 2) {
            // Spells show their cost counts[2] right of the name, followed by the system_13 image.
            GameUtils.drawNumber(g, "system_11", x + 124, y + numberY, itemData.counts[2], false);
            DataCache.getImage("system_13").drawImage(g, x + 140 - 15, y + sideY);
        }
        if(battleMenu.menuLevel == 3) {
            int count = itemData.count;
            // The count is shown as at least 1.
            if(count <= 0) count = 1;
            int countX = frame[0] + frame[2] + 140 - 24;
            GameUtils.drawNumber(g, "system_11", countX, y + numberY, count, true);
        }
        return true;
    }
    private void chooseFighterAction(Fighter fighter) {
        // On map 1, each front-row turn has a 7-in-100 roll to use action 8, which is the same
        // code the party uses when escaping.
        if(game.mapId == 1 && GameUtils.randomInt(100) < 7) {
            fighter.applyAction(8, 0, 0, 0);
            fighter.endAction();
        } else {
            // Action 0 means attacking a random living back-row fighter; any other value is a
            // spell id.
            short action = fighter.actions[fighter.actionIndex];
            int behavior = action == 0 ? 1 : 2;
            int target = pickRandomSlot(false);
            if(behavior == 2) {
                Item element = DataCache.getItem(action);
                // The AI casts only when the cost is strictly below stat 5. The menu filter in
                // runTurnAction also allows an equal cost. If the spell is missing or casting is
                // blocked, the fighter attacks instead.
                if(!(element == null || element.counts[2] >= fighter.getStat(5, 0) || fighter.stats[12] < 0)) {
                    // Spells above kind 21 aim at the back row, the rest at the front row; an odd
                    // kind hits that whole row (-1 back, -2 front), an even kind one random living
                    // fighter of it. Example: kind 23 gives -1.
                    if(element.kind > 21) {
                        target = (element.kind % 2 == 1) ? -1 : pickRandomSlot(false);
                    } else {
                        target = (element.kind % 2 == 1) ? -2 : pickRandomSlot(true);
                    }
                } else {
                    behavior = 1;
                }
            }
            // The fighter cycles through its actions. Example: with 3 actions, index 2 wraps to 0.
            // actions must have at least one entry, because it is indexed above.
            fighter.actionIndex = ++fighter.actionIndex % fighter.actions.length;
            // actionIndex advances even when the turn fell back to an attack, and the action id is
            // passed in both cases.
            fighter.startAction(behavior, fighters, target, false, action);
        }
        // Keeps update from picking another fighter until no fighter's update reports ready.
        busy = true;
    }
    /**
     * Releases the wait count taken in setShown, queues the next stage and the result messages,
     * and grants rewards on a win. The map stage is queued on escape, on a win or when stageIndex
     * is 0, and init stage 2 on a loss, so a loss at stageIndex 0 queues both.
     */
    private void finishBattle() {
        game.waitCount--;
        if(fled || backCount > 0 || game.stageIndex == 0) game.queueCommands(new String[] { "stage", String.valueOf(ScriptEngine.STATE_MAP), "0" }, true);
        if(!fled && backCount == 0) game.queueCommands(new String[] { "stage", String.valueOf(ScriptEngine.STATE_INIT), String.valueOf(2) }, true);
        if(fled) {
            game.result = 0;
            game.queueCommands(new String[]{"info", "逃离战场"}, true);
        } else if(backCount > 0) {
            // A win means living back-row fighters remain; escape and defeat both store 0.
            game.result = 1;
            int expSum = 0;
            int goldSum = 0;
            int actorCount = 0;
            IntList drops = new IntList(17);
            int expMultiplier = 1;
            int goldMultiplier = 1;
            for(int idx = 0;idx < fighters.size();idx++) {
                Fighter fighter = (Fighter) fighters.get(idx);
                // Experience (stat 1) and gold (stat 11) are summed over every non-benched
                // front-row fighter, fallen or not.
                if(fighter.inFront && !fighter.benched) {
                    expSum += fighter.getStat(1, 0);
                    goldSum += fighter.getStat(11, 0);
                    // drop roll: entries are [itemId, chance] pairs
                    for(int dropIdx = 0;fighter.drops != null && dropIdx < fighter.drops.length;dropIdx += 2) {
                        // Example: drops {12, 30} adds item 12 when randomInt(100) returns less
                        // than 30.
                        if(GameUtils.randomInt(100) < fighter.drops[dropIdx + 1]) drops.add(fighter.drops[dropIdx]);
                    }
                }
                if(!fighter.inFront && !fighter.dead) {
                    actorCount += 1;
                    // One living back-row fighter with stat 50 or 51 above zero doubles the whole
                    // party's experience or gold.
                    if(fighter.stats[50] > 0) expMultiplier = 2;
                    if(fighter.stats[51] > 0) goldMultiplier = 2;
                }
            }
            for (int idx = 0;idx < drops.size();idx++) {
                Item reward = DataCache.getItem(drops.get(idx));
                DataCache.addItem(reward.id, 1);
                game.queueCommands(new String[]{"info", new StringBuffer().append("得到 ").append(reward.name).toString()}, true);
            }
            int gainedGold = goldSum * goldMultiplier;
            game.gold += gainedGold;
            game.queueCommands(new String[]{"info", new StringBuffer().append("得到").append(gainedGold).append("\\d").toString()}, true);
            int gainedExp = expSum * expMultiplier;
            for (int idx = 0;idx < fighters.size();idx++) {
                Fighter member = (Fighter) fighters.get(idx);
                // Each living back-row fighter receives the full gainedExp; it is not split.
                if(!member.inFront && gainedExp > 0 && !member.dead) {
                    member.setStat(1, 0, gainedExp, false);
                    int levelGain = GameUtils.expToNextLevel(member);
                    // A result of zero or below counts as reaching the next level, and its
                    // absolute value becomes the new stat 1; only one level is checked per battle.
                    if(levelGain <= 0) {
                        member.setStat(0, 0, 1, false);
                        member.setStat(1, 0, Math.abs(levelGain), true);
                        member.setStat(2, 0, GrowthTable.rates[member.growthIndex][0], false);
                        member.setStat(4, 0, GrowthTable.rates[member.growthIndex][1], false);
                        // Stats 6 to 9 are derived from stats 2 and 4. Example: stat 2 of 120 and
                        // stat 4 of 30 give 13, 16, 16 and 21.
                        member.setStat(6, 0, member.getStat(2, 0) / 10 + 1, true);
                        member.setStat(7, 0, member.getStat(2, 0) / 8 + 1, true);
                        member.setStat(8, 0, member.getStat(4, 0) / 2 + 1, true);
                        member.setStat(9, 0, member.getStat(4, 0) * 2 / 3 + 1, true);
                        member.setStat(3, 0, member.getStat(2, 3), true);
                        member.setStat(5, 0, member.getStat(4, 3), true);
                        for(int statIdx = 0;statIdx < member.levelTables.length;statIdx++) {
                            short[] table = (short[]) member.levelTables[statIdx];
                            // Column 3 of each level table becomes (column 0 + column 1) * column
                            // 2 / 100, cast to short. Example: 40, 10 and 120 give 60.
                            table[3] = (short)((table[0] + table[1]) * table[2] / 100);
                        }
                        game.queueCommands(new String[]{"info", new StringBuffer().append(member.name).append("升级了").toString()}, true);
                    }
                }
            }
            game.queueCommands(new String[]{"info", new StringBuffer().append("得到").append(gainedExp).append("点经验").toString()}, true);
        } else {
            game.result = 0;
            game.queueCommands(new String[]{"info", "战斗失败"}, true);
        }
    }

    /**
     * Fills out with non-benched fighters of the given row whose dead flag equals fallen, resets
     * each one's category to 0, and reports whether any were found.
     */
    private boolean collectTargets(Vector out, boolean frontRow, boolean fallen) {
        out.removeAllElements();
        for(int idx = 0;idx < fighters.size();idx++) {
            Fighter fighter = (Fighter) fighters.get(idx);
            if(fighter.inFront == frontRow && fighter.dead == fallen && !fighter.benched) {
                fighter.category = 0;
                out.addElement(fighter);
            }
        }
        return out.size() > 0;
    }

    private int pickRandomSlot(boolean frontRow) {
        // This picks the n-th living fighter of the requested row, with n drawn from that row's
        // count. If n runs past the fighters that match, it returns
        // -1.
        int remaining = GameUtils.randomInt((frontRow ? frontCount : backCount));
        for(int idx = 0;idx < fighters.size();idx++) {
            Fighter fighter = (Fighter) fighters.get(idx);
            if(fighter.inFront == frontRow && !fighter.dead) {
                if(remaining-- <= 0) return fighter.slot;
            }
        }
        return -1;
    }
    /**
     * Reads width and height ints, one skipped byte, then width * height tile bytes row by row,
     * and draws each tile as a 16-pixel frame of the mapName sheet into buffers[0], so mapName
     * must be set first. Tiles of 0 or below stay undrawn; bytes are signed, so values 128 to 255
     * read negative. Any exception ends drawing with what was drawn so far.
     */
    public void loadMap(DataInputStream in) {
        try {
            final int TILE = 16;
            mapWidth = in.readInt();
            mapHeight = in.readInt();
            in.readByte(); // 保留 byte
            int tilesX = mapWidth;
            int tilesY = mapHeight;
            // The caps compare tile counts with the screen's pixel size, so they limit the loop to
            // 176 columns and 208 rows.
            if(mapWidth > 176) tilesX = 176;
            if(mapHeight > 208) tilesY = 208;

            int size = mapHeight * mapWidth;
            tileData = null;
            tileData = new byte[size];
            in.read(tileData, 0, mapWidth * mapHeight);
            int cols = tilesX;
            int rows = tilesY;
            backdrop = DataCache.getImage(mapName);
            int x = 0;
            int y = 0;
            int idx = 0;
            int offset = 0;
            for(y = 0;y < rows;y++) {
                x = 0;
                offset = y * mapWidth;
                for(idx = 0;idx < cols;idx++) {
                    int type = tileData[offset + idx];
                    if(type > 0) backdrop.drawFrame(game.scene.buffers[0], type, x, y * TILE);
                    x += TILE;
                }
            }
        } catch(Exception e) {

        }
    }
    /**
     * Shows black while transitioning; otherwise draws frameImages[0], the live HP and MP numbers,
     * every fighter, the four command icons and, during a player turn, the open menu.
     */
    public void paint(Graphics g) {
        g.setColor(0,0,0);
        g.setClip(0, 0, 176, 208);
        if(transitioning) {
            g.fillRect(0, 0, 176, 208);
            return;
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(game.scene.frameImages[0], 0, 0, 20);
        int currentX = portraitX;
        try {
            for(int idx = 0;idx < fighters.size();idx++) {
                Fighter fighter = (Fighter) fighters.get(idx);
                if(!fighter.inFront) {
                    // Same slot rule and spacing as drawFighterBars, so the current stat 3 and
                    // stat 5 values land on the pre-painted bars.
                    GameUtils.drawNumber(g, "system_5", currentX + 15, panelY + BAR_Y, fighter.getStat(3, 0), false);
                    GameUtils.drawNumber(g, "system_5", currentX + 15, panelY + BAR2_Y, fighter.getStat(5, 0), false);
                    currentX += SLOT_SPACING;
                }
                fighter.draw(g);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int command = battleMenu.cursorAt(battleMenu.depth - 1);
        for(int idx = 0;idx < 4;idx++) {
            if(idx == command) {
                // The icon at the cursor of the deepest menu level comes from system_3, the others
                // from system_2.
                DataCache.getImage("system_3").drawFrame(g, idx, 144, panelY + 5 + idx * 15);
            } else {
                DataCache.getImage("system_2").drawFrame(g, idx, 144, panelY + 5 + idx * 15);
            }
        }
        g.setClip(0, 0, 176, 208);
        if(activeFighter != null) {
            if(battleMenu.menuLevel == 4) {
                Item element = (Item)battleMenu.itemAt(1);
                int type = element.kind > 20 ? element.kind-20 : element.kind;
                // Whole-row effects (odd type) set refresh on the menu.
                if((type % 2 == 1)) battleMenu.refresh = true;
            }
            if(battleMenu.menuLevel != 2 && battleMenu.menuLevel != 3) {
                battleMenu.draw(this, g, 3, 60);
            } else {
                battleMenu.draw(this, g, 8, 140);
            }
        }
        frameCount++;
    }
    /**
     * -1 selects the back row, -2 the front row, and any other value the fighter with that slot. A
     * matching fighter is highlighted only when its dead flag equals isSelection and otherwise
     * keeps its previous highlight; every non-matching fighter is cleared.
     */
    private void highlightTargets(int targetSlot, boolean isSelection) {
        for (int idx = 0;idx < fighters.size();idx++) {
            Fighter fighter = (Fighter) fighters.get(idx);
            if(targetSlot == -1 && !fighter.inFront || targetSlot == -2 && fighter.inFront || targetSlot == fighter.slot) {
                if(fighter.dead == isSelection) {
                    fighter.highlighted = true;
                }
            } else {
                fighter.highlighted = false;
            }
        }
    }
    public void setShown(boolean active) {
        // transitioning makes paint draw only black while resources are loaded or released.
        transitioning = true;
        // Showing saves and stops the current music, loads the shared sheets and each fighter's
        // sheet, places the rows, paints the panel and loops track 1; hiding restores the music,
        // releases every sheet and empties the roster and counters.
        if(active) {
            if(game.host.sound.isPlaying()) {
                savedTrack = game.host.sound.currentTrack;
                savedLoop = game.host.sound.loopCount;
                game.host.sound.stop();
            }
            game.setLoading(true, 10);
            DataCache.loadSpriteSheetAndCollect("/system.bin", "system_2", 26, 15);
            DataCache.loadSpriteSheetAndCollect("/system.bin", "system_3", 26, 15);
            DataCache.loadSpriteSheetAndCollect("/system.bin", "system_4", 30, 30);
            DataCache.loadSheet("/system.bin", "system_0");
            DataCache.loadSpriteSheet("/system.bin", "system_6", 12);
            DataCache.loadSpriteSheet("/system.bin", "system_7", 12);
            game.setLoading(true, 80);
        } else {
            game.scene.dirty = true;
            game.host.sound.stop();
            game.host.sound.play(savedTrack, savedLoop);
            tileData = null;
            savedTrack = -1;
            savedLoop = -1;
            DataCache.releaseImage("system_2");
            DataCache.releaseImage("system_3");
            DataCache.releaseImage("system_4");
            DataCache.releaseImage("system_0");
            DataCache.releaseImage("system_6");
            DataCache.releaseImage("system_7");
        }
        int portraitCount = 0;
        for(int i = 0;i < fighters.size();i++) {
            Fighter fighter = (Fighter) fighters.get(i);
            if(active) {
                if(fighter.inFront) DataCache.loadSheet("/fighter.bin", fighter.imageKey);
                else {
                    DataCache.loadSpriteSheet("/fighter.bin", fighter.imageKey, 7);
                    GroupRecord def = DataCache.getGroup(fighter.id);
                    // Portraits are collected in list order, skipping front-row fighters.
                    // drawFighterBars reads portraitFrames in that same order, so both loops must keep
                    // the same skip rule. portraitFrames has room for 5 back-row fighters.
                    portraitFrames[portraitCount++] = def.values[0];
                }
            } else {
                DataCache.releaseImage(fighter.imageKey);
                DataCache.releaseImage(fighter.faceKey);
            }
        }
        if(active) {
            // Paired with the decrement in finishBattle.
            game.waitCount++;
            int backIdx = 0;
            int frontIdx = 0;
            for (int i = 0;i < fighters.size();i++) {
                Fighter fighter = (Fighter) fighters.get(i);
                int w = DataCache.getImage(fighter.imageKey).getFrameHeight();
                if(fighter.inFront) {
                    fighter.posY = 36;
                    // Each row spreads over ROW_SPAN pixels in equal cells, and the frame height
                    // serves as the width. Example: 2 front fighters with frame 30 give cell 53,
                    // pad 11 and posX 73 and 126. A frame wider than the cell makes pad negative.
                    // addFighter counts every fighter, so a row with a fighter never divides by
                    // zero.
                    int pad = (ROW_SPAN / frontCount > w) ? ((ROW_SPAN / frontCount - w) / 2) : (ROW_SPAN / frontCount - w);
                    fighter.posX = FIELD_ORIGIN_X + (ROW_SPAN / frontCount) * frontIdx + pad + w;
                    frontIdx++;
                } else {
                    fighter.posY = 140;
                    int pad = (ROW_SPAN / backCount > w) ? ((ROW_SPAN / backCount - w) / 2) : (ROW_SPAN / backCount - w);
                    fighter.posX = FIELD_ORIGIN_X + (ROW_SPAN / backCount) * backIdx + pad + w;
                    backIdx++;
                }
            }
        } else {
            fighters.clearAll();
            frontCount = 0;
            backCount = 0;
            fled = false;
            resultShown = false;
        }
        if(active) {
            drawFighterBars();
            game.host.sound.play(1, -1);
        }
        transitioning = false;
    }
    /**
     * 战斗主更新: 空闲时刷新存活计数并挑选下一个行动的战士,
     * 一方全灭时结算; 否则处理当前指令并推进所有战士的动作。
     */
    public void update() {
        // The idle branch runs only when no player turn is open and nothing is playing.
        if (!transitioning && activeFighter == null && !busy) {
            int i;
            // 阵亡或离场的战士移出队列
            for (i = 0; i < fighters.size(); i++) {
                Fighter fighter = (Fighter) fighters.get(i);
                if (fighter.queued && (fighter.dead || fighter.benched)) {
                    fighter.queued = false;
                    fighter.setActive(true);
                    // A fighter leaving the queue lowers its row count; a front-row one also loses
                    // counted, a back-row one gets respawnTimer 6.
                    if (fighter.inFront) {
                        fighter.counted = false;
                        frontCount--;
                    } else {
                        fighter.respawnTimer = 6;
                        backCount--;
                    }
                }
                // 重新可行动的战士加入队列
                if (!fighter.dead && !fighter.queued && !fighter.benched) {
                    fighter.queued = true;
                    if (fighter.inFront) {
                        fighter.counted = true;
                        frontCount++;
                    } else {
                        backCount++;
                    }
                }
            }
            // With both rows nonempty, random picks repeat until one is neither dead nor benched
            // and has a non-negative stat 11.
            if (backCount > 0 && frontCount > 0) {
                Fighter fighter;
                do {
                    fighter = (Fighter) fighters.pickRandom();
                    // 轮回到首位时重置所有战士的行动标记
                    if (fighter == fighters.get(0)) {
                        for (i = 0; i < fighters.size(); i++) {
                            Fighter f = (Fighter) fighters.get(i);
                            f.setActive(false);
                        }
                    }
                } while (!((!(fighter.dead || fighter.benched)) && fighter.stats[11] >= 0));
                // A front-row fighter acts through the AI at once; a back-row fighter opens the
                // menu and waits in activeFighter.
                if (fighter.inFront) {
                    chooseFighterAction(fighter);
                } else {
                    battleMenu.reset();
                    activeFighter = fighter;
                    activeFighter.acting = true;
                }
                frameCount = 0;
            } else if (!resultShown) {
                resultShown = true;
                finishBattle();
            }
        } else {
            if (activeFighter != null) {
                runTurnAction();
            }
            // busy is recomputed on every update from the fighters' ready flags.
            busy = false;
            for (int i = 0; i < fighters.size(); i++) {
                Fighter fighter = (Fighter) fighters.get(i);
                fighter.update();
                if (fighter.ready) {
                    busy = true;
                }
            }
        }
    }
}
