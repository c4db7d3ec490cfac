/**
 * Holds a player's position, health and animation, with frames chosen from animTable by mainState
 * and state. animate is called once per tick: on each new frame it takes the next entry of the
 * current row, wrapping at the end, and applyAction then moves posX or posY by that pair of
 * states, so movement follows frame changes. setState rewinds the row and swaps in the walk and
 * attack rows. When a jump row ends while animDone is false, startAction chains into state 9,
 * which moves by a stored offset each frame.
 */
public final class Player {
    public byte mainState;
    public byte rowIndex = 0;
    public byte colIndex = 0;
    public byte hitOffsetX;
    public byte hitOffsetY;
    public boolean isSpecial = false;
    /**
     * Counts the frames taken in mainState 0, state 9.
     */
    byte actionCount = 0;
    public boolean invincible = false;
    private byte idleFrame = 3;
    public int prevX;
    public int posY;
    public int prevY;
    public int posX;
    public byte state;
    public int baseSpeed = 1;
    public byte facing = 1;
    public byte health = 50;
    public byte direction = -1;
    public byte stepSize = 1;
    public int timer = 0;
    public byte currentFrame;
    public byte frameIndex;
    public int tick;
    public byte ticksPerFrame = 1;
    /**
     * Walk rows for states 1 and 2 of mainState 0, alternated by updateAnimTable on each entry to
     * those states.
     */
    private byte[][] flipFrames = new byte[][]{{6, 7}, {8, 9}};
    boolean toggleFlag = false;
    /**
     * Indexed [rowIndex][colIndex]; in mainState 0, state 0 the frame from here replaces the table
     * entry.
     */
    private byte[][] standFrames = new byte[][]{{6, 6, 6}, {19, 19, 19}, {10, 12, 14}};
    /**
     * Row colIndex becomes the mainState 0, state 4 row on entry to that state.
     */
    private byte[][] attackFrames = new byte[][]{{10, 13, 13}, {12, 11, 11}, {14, 15, 15}};
    public boolean hasBomb = false;
    public boolean animDone = true;
    /**
     * Read at frameIndex after its increment, so an 8-entry jump row uses entries 1 to 8, which
     * sum to 0 and bring posY back to its start height.
     */
    private byte[] jumpOffsets = new byte[]{0, -6, -6, -6, 0, 6, 6, 6, 0};
    /**
     * Indexed [mainState][state][frameIndex]; the empty rows of mainState 0 for states 1, 2 and 4
     * are filled by updateAnimTable before use, and the single entry of state 9 is rewritten by
     * startAction.
     */
    byte[][][] animTable = new byte[][][]{{{6}, new byte[0], new byte[0], {16, 17, 17, 17, 18, 18, 18, 16},
        new byte[0], {26, 26, 26, 27, 27, 27, 27}, {19, 20, 20, 20, 20}, {1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
        {16, 17, 17, 17, 18, 18, 18, 16}, {17}, {25, 30, 6}, {4, 31, 6}}, {{30}, {31, 31, 32, 32}, {30, 31, 31, 31, 32, 32}},
        {{21}, {22, 23}, {22, 23}}, {{0}}, {{24}, {25, 24}, {25, 24}, {29, 29, 29}, {4, 6, 24}}, {{28}}, {{5}}};
    /**
     * Holds left, right, bottom and top; top is posY minus height, so Y grows downward.
     */
    public int[] hitBox = new int[4];

    public Player() {
        this.baseSpeed = 1;
        this.stepSize = 1;
    }

    public final void resetStats(int value) {
        this.baseSpeed = 1;
        this.stepSize = 1;
        this.health = 50;
    }
    
    /**
     * Re-entering the current state does nothing, so the row is not rewound; a new state also
     * takes its first frame at once.
     */
    public final void changeState(byte newState) {
        if (newState != state) {
            setState(newState);
            animate();
        }
    }

    public final void setState(byte state) {
        this.state = state;
        this.frameIndex = 0;
        this.tick = 0;
        this.updateAnimTable();
        System.out.println(new StringBuffer().append("main_state==").append(this.mainState).toString());
        System.out.println(new StringBuffer().append("state==").append(this.state).toString());
    }

    public final void animate() {
        // Frames change only at tick 0; with ticksPerFrame 1, every call takes a new frame.
        if (tick == 0) {
            if (frameIndex >= animTable[mainState][state].length) {
                frameIndex = 0;
            }
            currentFrame = animTable[mainState][state][frameIndex];
            frameIndex++;
            applyAction();
        }
        tick++;
        if (tick >= ticksPerFrame) {
            tick = 0;
        }
        // animDone is public: a caller clears it to have the end of the row detected, and once set
        // true it stays true until cleared again.
        if (!animDone) {
            checkAnimEnd();
        }
        // Runs on every call, not only on frame changes.
        applyFall();
    }

    private void applyAction() {
        switch (mainState) {
            case 0:
                switch (state) {
                    case 0:
                        currentFrame = standFrames[rowIndex][colIndex];
                        // While invincible, idleFrame 3 overrides the standing frame.
                        if (invincible) {
                            currentFrame = idleFrame;
                        }
                        break;
                    case 1:
                        posX -= 3;
                        break;
                    case 2:
                        posX += 3;
                        break;
                    case 3:
                        posX += 4;
                        // With row {16, 17, 17, 17, 18, 18, 18, 16}, posY moves -6 on the first
                        // three frames and +6 on frames five to seven.
                        posY += jumpOffsets[frameIndex];
                        break;
                    case 8:
                        posX -= 4;
                        posY += jumpOffsets[frameIndex];
                        break;
                    case 9:
                        // Row {17} holds one entry, so with ticksPerFrame 1 the offset applies on
                        // every call: after a forward jump that is 4 right and 15 down per call.
                        actionCount++;
                        posY += hitOffsetY;
                        posX += hitOffsetX;
                        break;
                }
                break;
            case 1:
                switch (state) {
                    case 1:
                        // A crawl moves on every entry but the first and third; GameScreen2's sign
                        // push skips the same entries.
                        if (frameIndex == 1 || frameIndex == 3) {
                            break;
                        }
                        posX -= 3;
                        break;
                    case 2:
                        if (frameIndex == 1 || frameIndex == 3) {
                            break;
                        }
                        posX += 3;
                        break;
                }
                break;
            case 2:
                switch (state) {
                    case 1:
                        posX -= 3;
                        break;
                    case 2:
                        posX += 3;
                        break;
                }
                break;
            case 3:
                switch (state) {
                    case 11:
                        posX += 3;
                        break;
                }
                break;
            case 4:
                switch (state) {
                    case 1:
                        posY -= 3;
                        break;
                    case 2:
                        posY += 3;
                        break;
                }
                break;
            case 5:
                // mainState 5 moves down 3 on every new frame, whatever the state.
                posY += 3;
                 break;
        }
    }     

    private void updateAnimTable() {
        if (mainState == 0) {
            if (state == 4) {
                animTable[mainState][state] = null;
                animTable[mainState][state] = attackFrames[colIndex];
            }
            if (state == 1 || state == 2) {
                animTable[mainState][state] = null;
                // The first walk entry takes {8, 9}, the next {6, 7}, and so on; entering any
                // other state clears toggleFlag, so the next walk starts again with {8, 9}.
                if (toggleFlag) {
                    animTable[mainState][state] = flipFrames[0];
                    toggleFlag = false;
                } else {
                    animTable[mainState][state] = flipFrames[1];
                    toggleFlag = true;
                }
            } else {
                toggleFlag = false;
            }
        }
    }

    private void checkAnimEnd() {
        // Reached only while animDone is false; the end of a jump row, state 3 or 8, turns into
        // state 9, moving in the jump's direction.
        if (frameIndex >= animTable[mainState][state].length) {
            animDone = true;
            if (mainState == 0) {
                if (state == 8) {
                    startAction(-4, 15, false);
                } else if (state == 3) {
                    startAction(4, 15, false);
                }
            }
        } else {
            animDone = false;
        }
    }

    public final void startAction(int offsetX, int offsetY, boolean special) {
        isSpecial = special;
        state = 9;
        mainState = 0;
        // The byte casts wrap offsets outside -128 to 127.
        hitOffsetX = (byte) offsetX;
        hitOffsetY = (byte) offsetY;
        if (special) {
            // Row 9 of mainState 0 is shared, so this entry sets the frame for every later state 9
            // until the next startAction.
            animTable[0][9][0] = 28;
        } else {
            animTable[0][9][0] = 17;
        }
        // setState rewinds the one-entry row so the patched frame shows on the next animate.
        setState((byte) 9);
    }

    public final void updateHitBox(int width, int height) {
        hitBox[0] = posX;
        hitBox[1] = posX + width;
        hitBox[2] = posY;
        hitBox[3] = posY - height;
    }

    private void applyFall() {
        // animDone starts true, so unless a caller clears it, this state drops 25 on every call.
        if ((mainState == 4) && (state == 4) && animDone) {
            posY += 25;
        }
    }

}
