/*
 * Moves the player over a grid of 24-pixel cells in 16.16 fixed point, pushes movable blocks,
 * reacts to the tile layers of the shared Level and plays a win or lose sequence that sets
 * FruitGame.phase. update is the per-frame entry: choose picks a direction, the step is checked
 * against Level.probeTile and the movers, the walker slides and takes over the new cell halfway,
 * and then the tile under it may collect an item, start the teleport effect or call startEnding.
 * Once startEnding sets direction to 5, update only steps the ending animation every 120 ms, and
 * draw uses the same animIndex and sequenceType to offset the sprite. All timing comes from
 * FruitGame.totalTimeMs.
 */
import javax.microedition.lcdui.Graphics;

public final class TileWalker {
    /**
     * Copied into the sprite's mode in draw; setCell resets it to 0 and only ending sequence 1
     * changes it, from flipSeq.
     */
    public int mirrorMode;
    // positions are 16.16 fixed point, a cell is 24 pixels wide
    public int offsetX;
    public int offsetY;
    /**
     * Destination offset of the step in progress, in 16.16: an X offset for directions 1 and 2, a
     * Y offset for 3 and 4.
     */
    public int targetPos;
    /**
     * Halfway point of the current step, or -1 once crossed. Real values are multiples of 65536,
     * so they can never equal the -1 marker.
     */
    public int moveLimit;
    /**
     * Time of the last animation tick; walking checks it against 90 ms, idling and the ending
     * against 120 ms.
     */
    public long lastMoveTime;
    /**
     * Row-major index cellX + cellY * Level.mapWidth into the level layers; every cell change
     * updates it together with cellX or cellY.
     */
    public short tileIndex;
    /**
     * Static, so shared by all walkers; 0x380000 is 56 pixels per 1024 ms once divided in update.
     */
    public static int speedX;
    public static int speedY;
    /**
     * 0 none, 1 left, 2 right, 3 up, 4 down; 5 means the ending is running and normal movement
     * stops.
     */
    public byte direction;
    public byte spriteIndex;
    /**
     * Always 1..4 after setCell, and used as dirFacing - 1 into the four-entry tables in update
     * and advanceFrame.
     */
    public byte dirFacing;
    public byte cellX;
    public byte cellY;
    public byte spriteFrame;
    /**
     * Direction of the step in progress, 0 while resting on a cell.
     */
    public byte dirMoving;
    /**
     * Also used by draw for off-screen culling and the shadow size.
     */
    public byte width;
    public byte height;
    /**
     * True while choose holds the walker on a sliding tile; advanceFrame then shows a still frame,
     * and a blocked step reverses dirFacing.
     */
    public boolean stopped;
    /**
     * Set by setCellSnap; on the next cell change update realigns the cross-axis offset to the
     * grid.
     */
    public boolean snapPending;
    /**
     * During the ending, true while a frame table drives the sprite; false selects the plain
     * five-frame countdown in update.
     */
    public boolean animating;
    public boolean won;
    /**
     * Number of completed passes through winFrames; the third pass ends the win sequence.
     */
    public byte loopCount;
    /**
     * Win-dance frames, one per 120 ms tick; bobOffsets is read with the same animIndex to lift
     * the sprite in draw.
     */
    public static final byte[] winFrames = {0, 3, 1, 2, 0};
    public static final byte[] bobOffsets = {0, -4, -6, -4, 0};
    /**
     * Time of the last key press; 5000 ms after it, a resting walker starts the idle animation.
     */
    public long idleSince;
    public boolean idling;
    public boolean idleReversed;
    public byte idleFrame;

    /**
     * Places the walker at cell 0,0 facing down and sets the shared speeds.
     */
    public TileWalker() {
        setCell(0, 0);
        speedY = 0x380000;
        speedX = 0x380000;
        width = 29;
        height = 29;
        idleSince = FruitGame.totalTimeMs;
    }

    /**
     * Snaps to the grid and cancels any step: offsets become the cell corner, direction and
     * dirMoving go to 0, and the walker faces down with frame 2. Example: cell 3,2 gives offsetX
     * 72 << 16 and offsetY 48 << 16.
     */
    public final void setCell(int column, int row) {
        cellX = (byte) column;
        cellY = (byte) row;
        offsetX = cellX * 24 << 16;
        offsetY = cellY * 24 << 16;
        tileIndex = (short) (cellX + cellY * Level.mapWidth);
        dirFacing = 4;
        spriteFrame = 2;
        mirrorMode = 0;
        dirMoving = 0;
        direction = 0;
        stopped = false;
    }

    /**
     * Unlike setCell, takes raw offsets and an index and leaves direction, dirMoving and the
     * facing as they are; snapPending lets update realign to the grid after the next completed
     * cell change.
     */
    public final void setCellSnap(int column, int row, int x, int y, int index) {
        cellX = (byte) column;
        cellY = (byte) row;
        offsetX = x;
        offsetY = y;
        tileIndex = (short) index;
        snapPending = true;
    }

    /**
     * Ending frame tables are indexed by animIndex, which update raises once per 120 ms tick;
     * index 0 is applied by startEnding. A sprite index of 50 in spriteSeqType2 or spriteSeqType3
     * hides the walker for that tick, because draw returns early on it.
     */
    public byte frameSeqType0[] = {
        0, 0, 1, 1, 2, 2, 1, 1, 0, 0
    };
    public byte spriteSeqType2[] = {
        3, 6, 6, 6, 50, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6
    };
    public byte frameSeqType2[] = {
        1, 0, 1, 2, 50, 2, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3
    };
    public byte offsetYType2[] = {
        0, 0, 7, 7, 0, 7, 7, 0, 2, 0, 2, 0, 2, 0, 2, 0
    };
    public byte spriteSeqType3[] = {
        5, 6, 6, 6, 50, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7
    };
    public byte frameSeqType3[] = {
        2, 0, 1, 2, 50, 2, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1
    };
    public byte offsetYType3[] = {
        0, 0, 7, 7, 0, 7, 7, 3, 5, 3, 5, 3, 3, 3, 3, 3
    };
    public byte spriteSeqType1[] = {
        3, 5, 5, 5, 5, 5, 5, 5, 5, 5
    };
    public byte frameSeqType1[] = {
        2, 1, 0, 1, 0, 1, 0, 1, 0, 1
    };
    /**
     * Pixel offsets added in draw during ending sequence 1, indexed like frameSeqType1.
     */
    public byte offsetXType1[] = {
        0, 0, -4, 0, 4, 0, -4, 0, 4, 0
    };
    public byte offsetYType1[] = {
        0, -3, 0, -3, 0, -3, 0, -3, 0, -3
    };
    /**
     * Per tick of sequence 1, true selects mirror mode 1 for the sprite.
     */
    public boolean flipSeq[] = {
        false, false, true, false, false, false, true, false, false, false
    };
    /**
     * Read position in GameData.sineTable with 8 fractional bits, so pathPos >> 8 is the table
     * index.
     */
    public int pathPos;
    /**
     * Drift of ending sequence 1 after its table runs out, in 1/256 pixel; draw adds scrollX >> 8.
     */
    public int scrollX;
    public int scrollY;
    public byte animIndex;
    /**
     * Ending kind: 0 to 3 use the frame tables, 4 and 5 only the short countdown.
     */
    public byte sequenceType;
    /**
     * Effect rectangle relative to the sprite position: x, y, width, height, maximum width, then
     * the stage 0..3.
     */
    public int[] bounds = new int[6];
    /**
     * While true, update only runs stepEffect and draw only draws the rectangle.
     */
    public boolean expanding;

    /**
     * Starts the teleport rectangle at stage 0; update then calls stepEffect once per frame until
     * it ends.
     */
    public final void startEffect(int x, int y, int w, int h, int maxSize) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
        bounds[4] = maxSize;
        bounds[5] = 0;
        expanding = true;
    }

    /**
     * Fills the rectangle in white (-1 sets all colour bits) during stages 0 to 2; stage 3 draws
     * nothing.
     */
    public final void drawEffect(Graphics g, int x, int y) {
        g.setColor(-1);
        if (bounds[5] < 3) {
            g.fillRect(bounds[0] + x, bounds[1] + y, bounds[2], bounds[3]);
        }
    }

    /**
     * Each stage moves x or y by half the size change so the rectangle stays centred. Example with
     * 10x10 and maximum 30: stage 0 widens to 22, then 34; stage 1 narrows 34, 22, 10, then -2
     * clamped to 2 while height grows to 46; stage 2 shrinks height 30, 14, then 2; stage 3 grows
     * width 10, 18, 26, 34 and ends there.
     */
    public final void stepEffect() {
        switch (bounds[5]) {
        case 0:
            bounds[0] -= 6;
            bounds[2] += 12;
            if (bounds[2] >= bounds[4]) {
                bounds[5]++;
            }
            break;
        case 1:
            bounds[0] += 6;
            bounds[2] -= 12;
            bounds[1] -= 6;
            bounds[3] += 12;
            if (bounds[2] <= 2) {
                bounds[2] = 2;
                bounds[5]++;
            }
            break;
        case 2:
            bounds[1] += 8;
            bounds[3] -= 16;
            if (bounds[3] <= 2) {
                bounds[3] = 2;
                bounds[5]++;
            }
            break;
        case 3:
            bounds[0] -= 4;
            bounds[2] += 8;
            bounds[1] -= 4;
            bounds[3] += 8;
            // Reads the layer value of the cell the walker was snapped to before the effect and
            // moves it to the cell findTile returns for that value, then recomputes the camera.
            if (bounds[2] > bounds[4]) {
                expanding = false;
                byte b = FruitGame.level.animLayer[tileIndex];
                int i = FruitGame.level.findTile(b);
                setCell(i % Level.mapWidth, i / Level.mapWidth);
                Level.computeCameraTarget();
            }
            break;
        }
    }

    /**
     * Sets direction for this frame. Keys are checked left, right, up, down, so with two held the
     * earlier one wins; none gives 0. Any press restarts the idle timer and leaves the idle
     * animation, resetting its frame and sprite.
     */
    public final void choose() {
        // on a sliding tile the walker keeps going the way it faces
        if (FruitGame.level.animLayer[tileIndex] == 5) {
            // Only between steps: the facing becomes the direction, so update tries another step
            // the same way until something blocks it.
            if (dirMoving == 0) {
                direction = dirFacing;
                stopped = true;
            }
            return;
        }
        stopped = false;
        if (FruitGame.keyLeft) {
            direction = 1;
        } else if (FruitGame.keyRight) {
            direction = 2;
        } else if (FruitGame.keyUp) {
            direction = 3;
        } else if (FruitGame.keyDown) {
            direction = 4;
        } else {
            direction = 0;
        }
        if (direction != 0) {
            idleSince = FruitGame.totalTimeMs;
            if (idling) {
                idling = false;
                idleReversed = false;
                idleFrame = 0;
                spriteIndex = 0;
            }
        }
    }

    /**
     * Called at the halfway point, before cellX or cellY changes, so it acts on the cell being
     * left: layer 3 becomes layer 9 with frame 8, and the lose check below treats layer 9 as
     * fatal.
     */
    public final void markCollapsed() {
        if (FruitGame.level.animLayer[tileIndex] == 3) {
            FruitGame.level.frameLayer[tileIndex] = 8;
            FruitGame.level.animLayer[tileIndex] = 9;
        }
    }

    /**
     * Per-frame entry with three modes in order: the teleport effect, the ending (direction 5), or
     * normal walking.
     */
    public final void update(int elapsedMs) {
        if (expanding) {
            stepEffect();
        } else if (direction == 5) {
            // Ending ticks run every 120 ms; fire or the left soft key skips straight to phase 1
            // after a win or phase 2 otherwise.
            if (FruitGame.totalTimeMs - lastMoveTime >= 120L) {
                if (FruitGame.keyFire || FruitGame.softLeft) {
                    FruitGame.phase = (byte) (won ? 1 : 2);
                }
                lastMoveTime = FruitGame.totalTimeMs;
                if (animating) {
                    animIndex++;
                    // Five ticks per pass and three passes, so phase 1 comes 15 ticks, about 1800
                    // ms, after the win.
                    if (won) {
                        if (animIndex >= winFrames.length) {
                            loopCount++;
                            if (loopCount >= 3) {
                                FruitGame.phase = 1;
                            } else {
                                animIndex = 0;
                                spriteFrame = winFrames[0];
                            }
                        } else {
                            spriteFrame = winFrames[animIndex];
                        }
                    } else {
                        // An unknown sequenceType leaves seqLen 0, so the end-of-table branch runs
                        // at once.
                        int seqLen = 0;
                        switch (sequenceType) {
                        case 0:
                            seqLen = frameSeqType0.length;
                            break;
                        case 1:
                            seqLen = frameSeqType1.length;
                            break;
                        case 2:
                            seqLen = frameSeqType2.length;
                            break;
                        case 3:
                            seqLen = frameSeqType3.length;
                            break;
                        }
                        if (animIndex >= seqLen) {
                            // Past the end of its table, sequence 1 keeps going: the frame
                            // alternates 2 and 3 by the parity of animIndex, scrollX grows by
                            // 23040 per 1024 ms (90 pixels after >> 8), and scrollY follows the
                            // sine table while pathPos wraps below halfSineLength << 8. Sequences
                            // 2 and 3 end with phase 2; sequence 0 switches to the countdown.
                            if (sequenceType == 2 || sequenceType == 3 || sequenceType == 1) {
                                if (sequenceType == 1) {
                                    spriteFrame = (byte) (2 + (animIndex & 1));
                                    scrollX += 23040 * elapsedMs / 1024;
                                    scrollY = -(GameData.sineTable[pathPos >> 8] * 15) >> 7;
                                    pathPos += (GameData.sineLength * 3 << 8) * elapsedMs / 1024;
                                    while (pathPos >= GameData.halfSineLength << 8) {
                                        pathPos -= GameData.halfSineLength << 8;
                                    }
                                } else {
                                    FruitGame.phase = 2;
                                }
                            } else {
                                spriteIndex = 1;
                                spriteFrame = 0;
                                animating = false;
                            }
                        } else {
                            switch (sequenceType) {
                            case 0:
                                spriteFrame = frameSeqType0[animIndex];
                                break;
                            case 1:
                                spriteIndex = spriteSeqType1[animIndex];
                                spriteFrame = frameSeqType1[animIndex];
                                mirrorMode = flipSeq[animIndex] ? 1 : 0;
                                break;
                            case 2:
                                spriteIndex = spriteSeqType2[animIndex];
                                spriteFrame = frameSeqType2[animIndex];
                                break;
                            case 3:
                                spriteIndex = spriteSeqType3[animIndex];
                                spriteFrame = frameSeqType3[animIndex];
                                break;
                            }
                        }
                    }
                } else {
                    // Countdown used by sequences 4 and 5 and after sequence 0: from frame 0 it
                    // takes five ticks, about 600 ms, to reach 5 and set phase 2.
                    spriteFrame++;
                    if (spriteFrame >= 5) {
                        FruitGame.phase = 2;
                    }
                }
            }
        } else {
            choose();
            // Candidate cell and index start from the current cell; if a step is under way and its
            // halfway point was crossed, that is already the new cell.
            byte newCellX = cellX;
            byte newCellY = cellY;
            short newTileIndex = tileIndex;
            boolean hasMoved = false;
            boolean canMoveDir = false;
            switch (direction) {
            case 1:
                // A key is accepted when resting or when moving the opposite way, so a step can be
                // reversed; other directions wait until dirMoving returns to 0.
                if (dirMoving == 0 || dirMoving == 2) {
                    newCellX--;
                    newTileIndex--;
                    canMoveDir = true;
                    // Backdating by 90 ms makes the 90 ms animation check below pass on this same
                    // frame, so the walk cycle starts without delay.
                    lastMoveTime = FruitGame.totalTimeMs - 90L;
                }
                break;
            case 2:
                if (dirMoving == 0 || dirMoving == 1) {
                    newCellX++;
                    newTileIndex++;
                    canMoveDir = true;
                    lastMoveTime = FruitGame.totalTimeMs - 90L;
                }
                break;
            case 3:
                if (dirMoving == 0 || dirMoving == 4) {
                    newCellY--;
                    newTileIndex -= Level.mapWidth;
                    canMoveDir = true;
                    lastMoveTime = FruitGame.totalTimeMs - 90L;
                }
                break;
            case 4:
                if (dirMoving == 0 || dirMoving == 3) {
                    newCellY++;
                    newTileIndex += Level.mapWidth;
                    lastMoveTime = FruitGame.totalTimeMs - 90L;
                    canMoveDir = true;
                }
                break;
            }
            // Stays true when no step was tried, so the reversal below follows only a blocked
            // attempt.
            boolean canMove = true;
            if (canMoveDir) {
                dirFacing = direction;
                if (dirFacing == 1) {
                    // Facing left uses the last sprite in FruitGame.ninaSprites; every other direction
                    // uses sprite 0.
                    spriteIndex = (byte) (FruitGame.ninaSprites.length - 1);
                } else {
                    spriteIndex = 0;
                }
                // cellX and cellY are bytes, so a step off the left or top edge gives -1 here and
                // is refused.
                if (newCellX < 0 || newCellX >= Level.mapWidth || newCellY < 0 || newCellY >= Level.mapHeight) {
                    canMove = false;
                } else {
                    byte targetTile = FruitGame.level.probeTile(newCellX, newCellY,
                        false, true, true, true, -1);
                    byte targetTileIdx = FruitGame.level.hitIndex;
                    byte targetLayer = FruitGame.level.animLayer[newTileIndex];
                    // Tile kinds 3 to 6 are blocks, each pushed only one way (5 left, 6 right, 3
                    // up, 4 down) through movers[hitIndex], whose move method decides; a block hit
                    // from another side stops the walker. Kind 9 stops it while level.remaining is
                    // not 0, and layer 1 stops it unless a block sits there.
                    boolean targetIsMover = targetTile >= 3 && targetTile <= 6;
                    if ((targetTile == 9 && FruitGame.level.remaining != 0)
                            || (!targetIsMover && targetLayer == 1)) {
                        canMove = false;
                    } else {
                        // moveLimit lies half a cell (12 << 16) before the target
                        switch (direction) {
                        case 1:
                            if (targetTile == 5) {
                                canMove = FruitGame.level.movers[targetTileIdx].moveLeft();
                            } else if (targetIsMover) {
                                canMove = false;
                            }
                            if (canMove) {
                                targetPos = newCellX * 24 << 16;
                                // 786432 is 12 << 16, half a cell. Moving left, the walker takes
                                // over the new cell (cellX, tileIndex) as soon as offsetX drops
                                // past targetPos + 12 pixels, well before it arrives.
                                moveLimit = targetPos + 786432;
                            }
                            break;
                        case 2:
                            if (targetTile == 6) {
                                canMove = FruitGame.level.movers[targetTileIdx].moveRight();
                            } else if (targetIsMover) {
                                canMove = false;
                            }
                            if (canMove) {
                                targetPos = newCellX * 24 << 16;
                                moveLimit = targetPos - 786432;
                            }
                            break;
                        case 3:
                            if (targetTile == 3) {
                                canMove = FruitGame.level.movers[targetTileIdx].moveUp();
                            } else if (targetIsMover) {
                                canMove = false;
                            }
                            if (canMove) {
                                // For vertical moves targetPos holds the target Y offset; the same
                                // field serves both axes and cases 3 and 4 below compare offsetY
                                // against it.
                                targetPos = newCellY * 24 << 16;
                                moveLimit = targetPos + 786432;
                            }
                            break;
                        case 4:
                            if (targetTile == 4) {
                                canMove = FruitGame.level.movers[targetTileIdx].moveDown();
                            } else if (targetIsMover) {
                                canMove = false;
                            }
                            if (canMove) {
                                targetPos = newCellY * 24 << 16;
                                moveLimit = targetPos - 786432;
                            }
                            break;
                        }
                        // targetPos and moveLimit are only written when the step is accepted, and
                        // only then does dirMoving change.
                        if (canMove) {
                            dirMoving = direction;
                        }
                    }
                }
            }
            // On a sliding tile a blocked step flips the facing, 1 and 2 or 3 and 4, so choose
            // slides the walker back the other way. Example: sliding right into a wall turns
            // dirFacing 2 into 1.
            if (!canMove && stopped) {
                byte[] swap = { 2, 1, 4, 3 };
                dirFacing = swap[dirFacing - 1];
            }
            switch (dirMoving) {
            case 0:
                if (idling) {
                    spriteFrame = idleFrame;
                    // Idle uses sprite sheet 2 regardless of facing.
                    spriteIndex = 2;
                    if (FruitGame.totalTimeMs - lastMoveTime >= 120L) {
                        lastMoveTime = FruitGame.totalTimeMs;
                        if (!idleReversed) {
                            idleFrame++;
                            // idleFrame swings 0..7 and back, one step every 120 ms.
                            if (idleFrame >= 7) {
                                idleReversed = true;
                            }
                        } else {
                            idleFrame--;
                            if (idleFrame <= 0) {
                                idleReversed = false;
                            }
                        }
                    }
                } else {
                    // lastMoveTime is reset here so the first idle frame change comes 120 ms after
                    // idling starts.
                    if (FruitGame.totalTimeMs - idleSince >= 5000L) {
                        lastMoveTime = FruitGame.totalTimeMs;
                        idling = true;
                    }
                    // Resting frame per facing: left 5, right 6, up 14, down 2. With maxFrames 0,
                    // advanceFrame pins spriteFrame to that value.
                    byte[] swap = { 5, 6, 14, 2 };
                    advanceFrame(swap[dirFacing - 1], 0);
                }
                break;
            case 1:
                // Walk frames step every 90 ms; left counts down from 5 to 0 on the last sprite
                // sheet.
                if (FruitGame.totalTimeMs - lastMoveTime >= 90L) {
                    advanceFrame((byte) 0, 6);
                    lastMoveTime = FruitGame.totalTimeMs;
                }
                // At 0x380000 a 16 ms frame moves 57344 units, 0.875 pixels, so a 24-pixel step
                // takes about 439 ms.
                offsetX -= speedX * elapsedMs / 1024;
                // moveLimit is set to -1 once crossed, so the cell switch, markCollapsed and
                // hasMoved fire exactly once per step even though this runs every frame until
                // offsetX reaches targetPos.
                if (moveLimit != -1 && offsetX <= moveLimit) {
                    markCollapsed();
                    moveLimit = -1;
                    cellX--;
                    tileIndex--;
                    hasMoved = true;
                }
                // Clamping to targetPos stops overshoot when elapsedMs is large. With speed 0x380000
                // (56 px per 1024 ms) a 100 ms frame moves about 5.5 pixels.
                if (offsetX <= targetPos) {
                    offsetX = targetPos;
                    dirMoving = 0;
                }
                break;
            case 2:
                if (FruitGame.totalTimeMs - lastMoveTime >= 90L) {
                    // Moving right cycles frames 6 to 11; the rest mirrors the left case.
                    advanceFrame((byte) 6, 6);
                    lastMoveTime = FruitGame.totalTimeMs;
                }
                offsetX += speedX * elapsedMs / 1024;
                if (moveLimit != -1 && offsetX >= moveLimit) {
                    markCollapsed();
                    moveLimit = -1;
                    cellX++;
                    tileIndex++;
                    hasMoved = true;
                }
                if (offsetX >= targetPos) {
                    offsetX = targetPos;
                    dirMoving = 0;
                }
                break;
            case 3:
                if (FruitGame.totalTimeMs - lastMoveTime >= 90L) {
                    // Moving up cycles frames 12 to 17.
                    advanceFrame((byte) 12, 6);
                    lastMoveTime = FruitGame.totalTimeMs;
                }
                // Same halfway and clamp rules as the horizontal cases, on offsetY.
                offsetY -= speedY * elapsedMs / 1024;
                if (moveLimit != -1 && offsetY <= moveLimit) {
                    markCollapsed();
                    moveLimit = -1;
                    cellY--;
                    tileIndex -= Level.mapWidth;
                    hasMoved = true;
                }
                if (offsetY <= targetPos) {
                    offsetY = targetPos;
                    dirMoving = 0;
                }
                break;
            case 4:
                if (FruitGame.totalTimeMs - lastMoveTime >= 90L) {
                    // Moving down cycles frames 0 to 5 on sheet 0.
                    advanceFrame((byte) 0, 6);
                    lastMoveTime = FruitGame.totalTimeMs;
                }
                offsetY += speedY * elapsedMs / 1024;
                if (moveLimit != -1 && offsetY >= moveLimit) {
                    markCollapsed();
                    moveLimit = -1;
                    cellY++;
                    tileIndex += Level.mapWidth;
                    hasMoved = true;
                }
                if (offsetY >= targetPos) {
                    offsetY = targetPos;
                    dirMoving = 0;
                }
                break;
            }
            // Read after the possible cell change, so it is the layer of the cell the walker now
            // occupies.
            byte tile;
            // Layer 9, or a timer tile (layer 4) while the level's flashOn is set, ends the round
            // with sequence 4.
            if ((tile = FruitGame.level.animLayer[tileIndex]) == 9 || (tile == 4 && FruitGame.level.flashOn)) {
                startEnding(false, 4);
            }
            byte probe;
            // probe is the first operand, so it is assigned on every frame, and the snap check
            // below relies on it. Layers 2 and 6 to 8 end the round with sequence 1 +
            // Level.variant unless probe is 7 or 8, and the walker is snapped to its cell first.
            if (((probe = FruitGame.level.probeTile(cellX, cellY, false, true, true, true, -1)) != 7)
                    && (probe != 8) && (tile == 2 || (tile >= 6 && tile <= 8))) {
                offsetX = cellX * 24 << 16;
                offsetY = cellY * 24 << 16;
                startEnding(false, 1 + Level.variant);
            }
            if (hasMoved) {
                // Realigns only the axis across the motion: Y for horizontal steps, X for vertical
                // ones.
                if (snapPending && probe != 7 && probe != 8) {
                    snapPending = false;
                    if (dirMoving != 0) {
                        if (dirMoving <= 2) {
                            offsetY = cellY * 24 << 16;
                        } else {
                            offsetX = cellX * 24 << 16;
                        }
                    }
                }
                // The break means at most one item is collected per cell change; an item matches
                // when its kind is not -1 and its frame is -1.
                for (int h = 0; h < Level.itemCount; h++) {
                    if (FruitGame.level.itemKind[h] != -1 && FruitGame.level.frame[h] == -1
                            && FruitGame.level.cellX[h] == cellX && FruitGame.level.cellY[h] == cellY) {
                        FruitGame.level.collectItem(h);
                        break;
                    }
                }
                // Layers 50 to 99 teleport: setCell stops motion on the current cell, and the
                // effect starts as a 10x10 square at 5,5 from the sprite position with maximum
                // width 30.
                if (tile >= 50 && tile < 100) {
                    setCell(cellX, cellY);
                    startEffect(5, 5, 10, 10, 30);
                    FruitGame.clearKeys();
                }
                if (tile >= 100 && tile < 150) {
                    // For layers 100..149, even values end the round. Odd values clear this tile
                    // and its partner from findTile, giving them frames 4 and 6.
                    if ((tile & 1) == 0) {
                        startEnding(false, 5);
                    } else {
                        int tileIdx = FruitGame.level.findTile(tile);
                        FruitGame.level.frameLayer[tileIdx] = 4;
                        FruitGame.level.frameLayer[tileIndex] = 6;
                        FruitGame.level.animLayer[tileIdx] = 0;
                        FruitGame.level.animLayer[tileIndex] = 0;
                    }
                }
                if (FruitGame.level.remaining == 0 && FruitGame.level.doorCol == cellX
                        && FruitGame.level.doorRow == cellY) {
                    // Here levelTime is first read as a start timestamp and then holds the
                    // elapsed whole seconds, capped at 61, for example 73500 ms gives 73 and then
                    // 61. The stored byte therefore never exceeds 61.
                    FruitGame.levelTime = (int)((FruitGame.totalTimeMs - FruitGame.levelTime) / 1000L);
                    if (FruitGame.levelTime > 60) {
                        FruitGame.levelTime = 61;
                    }
                    GameData.levelTimes[FruitGame.currentLevel] = (byte) FruitGame.levelTime;
                    startEnding(true, 0);
                }
            }
        }
    }

    /**
     * Moves spriteFrame one step within step to step + maxFrames - 1, upward or downward when
     * facing left, wrapping at either end; a frame outside the range jumps to the start. Example:
     * right with step 6 and 6 frames goes 7, 8 … 11, then back to 6. While stopped it shows the
     * resting frame for the facing.
     */
    public final void advanceFrame(byte step, int maxFrames) {
        if (!stopped) {
            if (dirFacing == 1) {
                spriteFrame--;
                if (maxFrames == 0) {
                    // Raising 0 to 1 keeps step + maxFrames - 1 equal to step, so the downward
                    // case also pins the frame.
                    maxFrames++;
                }
                if (spriteFrame >= step + maxFrames || spriteFrame < step) {
                    spriteFrame = (byte) (step + maxFrames - 1);
                }
            } else {
                spriteFrame++;
                if (spriteFrame >= step + maxFrames || spriteFrame < step) {
                    spriteFrame = step;
                }
            }
        } else {
            byte[] table = { 5, 6, 14, 2 };
            spriteFrame = table[dirFacing - 1];
        }
    }

    /**
     * Nothing is drawn for sprite index 50, the hidden frame of ending sequences 2 and 3.
     */
    public final void draw(Graphics g) {
        if (spriteIndex == 50) {
            return;
        }
        int scrX = Level.cameraX >> 16;
        int scrY = Level.cameraY >> 16;
        // Centres the frame across the 24-pixel cell and aligns its bottom to the cell bottom,
        // raised 4 pixels. Example: a frame 20 wide is inset (24 - 20) >> 1 = 2 pixels; shift
        // binds looser than minus.
        int drawX = FruitGame.viewX + (offsetX >> 16) + (24 - FruitGame.ninaSprites[spriteIndex].frameWidth >> 1) + scrX;
        int drawY = FruitGame.viewY + (offsetY >> 16) + 24 - FruitGame.ninaSprites[spriteIndex].frameHeight + scrY - 2 - 2;
        // Culled unless some part can fall inside the view, using width and height 29 as the
        // margin.
        if (drawX > FruitGame.viewX - width && drawX < FruitGame.viewX + FruitGame.viewWidth
                && drawY > FruitGame.viewY - height && drawY < FruitGame.viewY + FruitGame.viewHeight) {
            if (expanding) {
                drawEffect(g, drawX, drawY);
            } else {
                // The shadow shows while walking, during the win, and during sequence 0 while its
                // table runs; other endings hide it.
                if (direction != 5 || (animating && (won || sequenceType == 0))) {
                    FruitGame.drawShadow(g, drawX, drawY, width, height, 3);
                }
                if (direction == 5) {
                    if (won) {
                        drawY += bobOffsets[animIndex];
                    } else {
                        switch (sequenceType) {
                        case 1:
                            if (animIndex < offsetYType1.length) {
                                drawX += offsetXType1[animIndex];
                                drawY += offsetYType1[animIndex];
                            } else {
                                // Once the drifting sprite passes the right edge of the view, the
                                // round moves to phase 2.
                                drawX += scrollX >> 8;
                                drawY += scrollY >> 8;
                                if (drawX >= FruitGame.viewX + FruitGame.viewWidth) {
                                    FruitGame.phase = 2;
                                }
                            }
                            break;
                        case 2:
                            if (animIndex < offsetYType2.length) {
                                drawY += offsetYType2[animIndex];
                            }
                            break;
                        case 3:
                            if (animIndex < offsetYType3.length) {
                                drawY += offsetYType3[animIndex];
                            }
                            break;
                        }
                    }
                }
                FruitGame.ninaSprites[spriteIndex].mode = mirrorMode;
                FruitGame.ninaSprites[spriteIndex].screenX = drawX;
                FruitGame.ninaSprites[spriteIndex].screenY = drawY;
                FruitGame.ninaSprites[spriteIndex].setFrame(spriteFrame);
                FruitGame.ninaSprites[spriteIndex].paint(g);
            }
        }
    }

    /**
     * Only the first call has effect, because it sets direction to 5: when the same update
     * triggers several endings, the earliest wins. It plays the win or lose tune once, selects the
     * sprite and frame for animIndex 0, and restarts the 120 ms tick clock.
     */
    public final void startEnding(boolean win, int seqType) {
        if (direction != 5) {
            if (win) {
                FruitGame.loadMidi("/nwin.bin");
                FruitGame.startMusic(false);
            } else {
                FruitGame.loadMidi("/nlose.bin");
                FruitGame.startMusic(false);
            }
            direction = 5;
            dirMoving = 0;
            spriteIndex = 0;
            won = win;
            animating = true;
            sequenceType = (byte) seqType;
            animIndex = 0;
            if (won) {
                spriteIndex = 3;
                loopCount = 0;
                spriteFrame = winFrames[0];
            } else if (sequenceType == 4 || sequenceType == 5) {
                animating = false;
                spriteIndex = 1;
                spriteFrame = 0;
            } else {
                // Sequences 1 to 3 start on sprite 0; update takes the sprite from their tables
                // from the first tick on.
                switch (sequenceType) {
                case 0:
                    spriteIndex = 4;
                    spriteFrame = frameSeqType0[0];
                    break;
                case 1:
                    spriteFrame = frameSeqType1[0];
                    break;
                case 2:
                    spriteFrame = frameSeqType2[0];
                    break;
                case 3:
                    spriteFrame = frameSeqType3[0];
                    break;
                }
            }
            lastMoveTime = FruitGame.totalTimeMs;
        }
    }
}
