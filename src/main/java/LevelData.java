/**
 * The game's four levels as plain tables, indexed [level] or [level][stage]. GameScreen2 makes a
 * new LevelData for each load and writes flags into the rows it takes, so every table is an
 * instance field filled afresh. The ground's top is y 176, where the hero's feet stand at 167.
 */
public final class LevelData {
    /**
     * There are four levels, and every table below is indexed by level. A [level][stage] table
     * must hold stageCodes[level] rows, so level index 0 has two rows in each. A stage's width is
     * its levelCounts entry times 176: 3 screens × 176 = 528, the width of that stage's ground
     * strip.
     */
    public String[] stageNames = {"\u7b2c\u4e00\u5173", "\u7b2c\u4e8c\u5173", "\u7b2c\u4e09\u5173", "\u7b2c\u56db\u5173"};
    /**
     * One entry per level, in the same order as stageNames.
     */
    public String[] zoneNames = {"\u57ce\u90ca", "\u5de5\u5382", "\u6e2f\u53e3", "\u57fa\u5730"};
    // Stages per level.
    public int[] stageCodes = {2, 2, 1, 1};
    // Each stage's length in screens.
    public int[][] levelCounts = {{3, 3}, {2, 3}, {3}, {2}};
    // Entry 0 opens the game; entry L+1 closes level L at its computer. Even entries are the
    // hero's (bottom bar), odd ones the caption's (top bar).
    public String[][][] dialogues = {
        {{"\u6307\u6325\u90e8\uff0c\u6211\u5df2\u5230\u8fbe\u3002"}, {"\u654c\u4eba\u7684\u57fa\u5730\u5c31\u5728\u524d\u9762\u3002", "\u5c0f\u5fc3\u5de1\u903b\u7684\u58eb\u5175\u3002"}, {"\u660e\u767d\u3002"}, {"\u6309 * \u6362\u6b66\u5668\uff0c", "\u6309 5 \u653b\u51fb\u3002"}},
        {{"\u627e\u5230\u7535\u8111\u4e86\u3002"}, {"\u8d44\u6599\u5df2\u7ecf\u4e0b\u8f7d\u3002", "\u5f88\u597d\uff0c\u53bb\u5de5\u5382\u3002"}},
        {{"\u5de5\u5382\u7684\u7535\u8111\u5230\u624b\u3002"}, {"\u6e2f\u53e3\u8fd8\u6709\u4e00\u53f0\u3002"}, {"\u9a6c\u4e0a\u8fc7\u53bb\u3002"}},
        {{"\u6e2f\u53e3\u7684\u8d44\u6599\u4e5f\u62ff\u5230\u4e86\u3002"}, {"\u6700\u540e\u662f\u57fa\u5730\u3002"}},
        {{"\u57fa\u5730\u7684\u7535\u8111\u5df2\u7ecf\u7834\u89e3\u3002"}, {"\u4efb\u52a1\u5b8c\u6210\uff0c\u5e72\u5f97\u597d\uff01"}, {"\u7ec8\u4e8e\u53ef\u4ee5\u56de\u5bb6\u4e86\u3002"}}};
    // The hero's start: x, y, mainState, state.
    public int[][][] startPoints = {{{20, 167, 0, 0}, {20, 167, 0, 0}}, {{20, 167, 0, 0}, {20, 167, 0, 0}}, {{20, 167, 0, 0}}, {{20, 167, 0, 0}}};
    // The goal: x, y; on a level's last stage the computer stands there.
    public int[][][] goalPoints = {{{320, 95}, {505, 167}}, {{335, 167}, {500, 167}}, {{510, 167}}, {{340, 95}}};
    // Ground strips: x, y, width, held 0, no-grab 0/1.
    public int[][][][] spriteRects = {
        {{{0, 176, 528, 0, 0}, {220, 104, 120, 0, 0}}, {{0, 176, 128, 0, 0}, {168, 176, 132, 0, 0}, {360, 176, 168, 0, 0}}},
        {{{0, 176, 352, 0, 0}}, {{0, 176, 300, 0, 0}, {420, 176, 108, 0, 0}, {160, 104, 80, 0, 1}}},
        {{{0, 176, 528, 0, 0}, {380, 126, 96, 0, 0}}},
        {{{0, 176, 352, 0, 0}, {230, 104, 122, 0, 0}}}};
    // Safe zones: x, bottom, width, height.
    public int[][][][] backdropRects = {{{}, {}}, {{}, {}}, {{{60, 137, 48, 32}, {380, 167, 96, 41}}}, {{}}};
    // Signs: x, bottom, held 0, height.
    public int[][][][] bannerRects = {{{}, {{400, 167, 0, 36}}}, {{{200, 167, 0, 36}}, {}}, {{}}, {{}}};
    // Bars: x, y, width, held 0.
    public int[][][][] effectRects = {{{}, {{240, 114, 110, 0}}}, {{}, {}}, {{}}, {{}}};
    // Ladders: x, foot y, height, in use 0.
    public int[][][][] tileRects = {{{{250, 167, 70, 0}}, {}}, {{}, {{180, 167, 70, 0}}}, {{}}, {{{250, 167, 70, 0}}}};
    // Doors: x, y.
    public int[][][][] doorRects = {{{{60, 167}}, {}}, {{}, {}}, {{}}, {{{30, 167}}}};
    // Poles: x, bottom, height.
    public int[][][][] markerRects = {{{}, {}}, {{}, {{260, 167, 72}}}, {{}}, {{}}};
    // Mines: x, y, 0, 0.
    public int[][][][] portalRects = {{{}, {}}, {{{300, 167, 0, 0}}, {}}, {{{290, 167, 0, 0}}}, {{}}};
    // The bomb item: x, y.
    public int[][][][] itemRects = {{{}, {}}, {{{70, 167}, {260, 167}}, {}}, {{}}, {{}}};
    // Laser turrets: left x, right x, y, x, move 0/1/-1, 0, bob 0/1/-1, 0..2, 0.
    public int[][][][] platformRects = {{{}, {}}, {{}, {{40, 110, 36, 75, 1, 0, 1, 1, 0}}}, {{}}, {{}}};
    // Gliders: x, y, -1 until ridden, x speed, y speed, x where it drops the hero.
    public int[][][][] bossRects = {{{}, {}}, {{}, {{270, 146, -1, 4, 0, 399}}}, {{}}, {{}}};
    // Enemies: x, bottom, left limit, right limit, patrols 1/0, facing 0/1, wait frames.
    public int[][][][] enemyRects = {
        {{}, {{450, 167, 450, 450, 0, 1, 0}}},
        {{{234, 167, 234, 234, 0, 1, 0}}, {}},
        {{{385, 117, 385, 385, 0, 0, 0}}},
        {{{160, 167, 60, 150, 1, 0, 10}, {300, 95, 250, 310, 1, 0, 10}}}};
    // Wall blocks: x, bottom, width, height, wall image 0..2.
    public int[][][][] entityRects = {
        {{{400, 167, 64, 80, 1}}, {{40, 167, 48, 64, 0}}},
        {{{120, 167, 64, 96, 1}}, {{440, 167, 80, 64, 0}}},
        {{{60, 137, 48, 32, 0}, {380, 167, 96, 48, 1}}},
        {{{20, 167, 64, 80, 1}}}};
    // Windows: x, y, image 0/1.
    public int[][][][] pointFlags = {
        {{{412, 136, 0}, {444, 136, 1}}, {{54, 136, 1}}},
        {{{132, 116, 0}, {164, 116, 0}}, {{460, 136, 1}}},
        {{}},
        {{{32, 136, 0}, {64, 136, 1}}}};
    // Plants: x, y.
    public int[][][][] plantPoints = {{{{150, 167}, {500, 167}}, {{100, 167}}}, {{{30, 167}}, {{380, 167}}}, {{{160, 167}}}, {{{200, 167}}}};
}
