/*
 * Moves one tile-grid enemy in 16.16 fixed-point pixels, 24 pixels per tile, and draws it with an
 * alert mark or an off-view edge marker. Each update runs think() to choose a direction, tests
 * contact with the player, starts a one-tile step when canMoveTo allows the next tile, then
 * advances the step, moving tileX/tileY over halfway through it. Kind 2 walks straight and turns
 * only after being blocked; other kinds chase the player when near and stand still otherwise.
 * Direction codes 1 to 4 mean left, right, up and down, and moveState holds the code of the step
 * in progress or 0 at rest. pickDirection must run before paint, since it sets the sprite and
 * size.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster {
    public int posX;
    public int posY;
    public int targetPos;
    public int threshold;
    public long lastMoveTime;
    public short tileIndex;
    public int speedX;
    public int speedY;
    public byte direction;
    public byte lastDirection;
    public byte tileX;
    public byte tileY;
    public byte animFrame;
    public byte moveState;
    public byte kind;
    public byte type;
    public byte width;
    public byte height;
    public byte slot;
    public byte spriteId;
    public boolean blocked;
    public boolean alerted;
    public boolean active;
    public Sprite sprite;
    public byte waitSteps = 0;
    
    /**
     * setTile derives tileIndex from Level.mapWidth, so the level size must be set before a
     * monster is built. Speed 2752512 is 42 << 16, that is 42 pixels per 1024 units of elapsed in
     * update.
     */
    public Monster(int tileX, int tileY, byte type, byte kind, int slot) {
        this.kind = kind;
        this.type = type;
        this.slot = (byte)slot;
        setTile(tileX, tileY);
        speedY = 2752512;
        speedX = 2752512;
        // type is 1-based here; spriteId indexes monsterSprites from 0.
        spriteId = (byte)(type - 1);
        active = true;
    }
    
    /**
     * index must equal tileX + tileY * Level.mapWidth for the same tile. The bounds tests come
     * first and && short-circuits, so a tile past the left or right edge is refused before its
     * index, which would wrap into the neighbouring row, reaches animLayer or probeTile. Both
     * animLayer and probeTile must report 0.
     */
    public final boolean canMoveTo(int tileX, int tileY, int index) {
        if(tileX >= 0 && tileX < Level.mapWidth && tileY >= 0 && tileY < Level.mapHeight && FruitGame.level.animLayer[index] == 0 && FruitGame.level.probeTile(tileX, tileY, true, true, false, true, slot) == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Sets size and sprite; kind 2 takes the first free direction, others start standing still.
     */
    public final void pickDirection() {
    
        width = 35;
        height = 36;
        sprite = FruitGame.monsterSprites[spriteId];

        // Candidates are tried up, right, down, left; if none is free, the loop ends with
        // direction 1 (left) from the last try.
        if(kind == 2) {
            byte[] dirs = {3, 2, 4, 1};
            int idx;
            for(idx = 0; idx < dirs.length; ++idx) {
                byte nx = tileX;
                byte ny = tileY;
                short nt = tileIndex;
                direction = dirs[idx];

                switch(direction) {
                case 1:
                    --nx;
                    --nt;
                    break;

                case 2:
                    ++nx;
                    ++nt;
                    break;

                case 3:
                    --ny;
                    nt -= Level.mapWidth;
                    break;

                case 4:
                    ++ny;
                    nt += Level.mapWidth;
                }

                if(canMoveTo(nx, ny, nt)) {
                    break;
                }
            }
        }
        else {
            direction = 0;
        }
        // A standing monster gets lastDirection 4 (down) as its facing.
        lastDirection = direction != 0 ? direction : 4;
    }
    
    /**
     * Positions the monster on a tile.
     */
    public final void setTile(int tileX, int tileY) {
        this.tileX = (byte)tileX;
        this.tileY = (byte)tileY;
        tileIndex = (short)(this.tileX + this.tileY * Level.mapWidth);
        // Tile (3, 2) gives posX = 72 << 16 and posY = 48 << 16.
        posX = this.tileX * 24 << 16;
        posY = this.tileY * 24 << 16;
        // Resetting moveState drops any step in progress, so the monster rests exactly on the new
        // tile.
        moveState = 0;
        animFrame = 1;
    }
    
    /**
     * Only sets direction and alerted; update acts on them in the same call. Kind 2 reads blocked
     * from the previous update, because update clears and sets it only after think returns.
     */
    public final void think() {
        if(kind == 2) {
            // Kind 2 turns only at rest after a refused step; otherwise it keeps its direction and
            // walks straight.
            if(moveState == 0 && blocked) {
                byte[] dirs = new byte[2];

                // A horizontal heading (1 or 2) turns to the vertical pair, a vertical one to the
                // horizontal pair.
                if(lastDirection <= 2) {
                    dirs[0] = 3;
                    dirs[1] = 4;
                }
                else {
                    dirs[0] = 1;
                    dirs[1] = 2;
                }

                // The random swap keeps either perpendicular direction from always being tried
                // first.
                if((GameData.randomBits() & 1) == 0) {
                    byte tmp = dirs[0];
                    dirs[0] = dirs[1];
                    dirs[1] = tmp;
                }

                int idx;

                for(idx = 0; idx < dirs.length; ++idx) {
                    byte nx = tileX;
                    byte ny = tileY;
                    short nt = tileIndex;
                    direction = dirs[idx];

                    switch(direction) {
                    case 1:
                        --nx;
                        --nt;
                        break;

                    case 2:
                        ++nx;
                        ++nt;
                        break;

                    case 3:
                        --ny;
                        nt -= Level.mapWidth;
                        break;

                    case 4:
                        ++ny;
                        nt += Level.mapWidth;
                    }

                    if(canMoveTo(nx, ny, nt)) {
                        break;
                    }
                }

                // Neither side is free, so 1 + randomBits() % 4 picks a code at random (1 to 4 for
                // a non-negative value); the next update tests it with canMoveTo.
                if(idx >= dirs.length) {
                    direction = (byte)(1 + GameData.randomBits() % 4);
                }
            }
        }
        else {
            // While waitSteps is positive the monster keeps its last heading and ignores the
            // player; update lowers the count each time a step crosses a tile half-way and zeroes
            // it when a step is refused.
            if(waitSteps > 0) {
                direction = lastDirection;
                return;
            }

            // Chase the player once within 3 tiles on both axes
            int dx = FruitGame.player.cellX - tileX;
            int dy = FruitGame.player.cellY - tileY;

            if(dx < 0) {
                dx = -dx;
            }

            if(dy < 0) {
                dy = -dy;
            }

            // Example: player at (7, 4), monster at (5, 4): dx 2, dy 0, same row, so direction 2
            // (right). If both coordinates differ, one axis is chosen at random and the monster
            // closes that gap.
            if(dx <= 3 && dy <= 3) {
                alerted = true;

                // When the player stands on the monster's own tile, no branch assigns direction,
                // so the previous one stays.
                if(FruitGame.player.cellX == tileX) {
                    if(FruitGame.player.cellY < tileY) {
                        direction = 3;
                    }
                    else if(FruitGame.player.cellY > tileY) {
                        direction = 4;
                    }
                }
                else if(FruitGame.player.cellY == tileY) {
                    if(FruitGame.player.cellX < tileX) {
                        direction = 1;
                    }
                    else if(FruitGame.player.cellX > tileX) {
                        direction = 2;
                    }
                }
                else {
                    switch(GameData.randomBits() & 1) {
                    case 0:
                        if(FruitGame.player.cellX < tileX) {
                            direction = 1;
                        }
                        else if(FruitGame.player.cellX > tileX) {
                            direction = 2;
                        }
                        break;

                    case 1:
                        if(FruitGame.player.cellY < tileY) {
                            direction = 3;
                        }
                        else if(FruitGame.player.cellY > tileY) {
                            direction = 4;
                        }
                        break;
                    }
                }
            }
            else {
                // direction 0 makes update start no step, so the monster stands still.
                alerted = false;
                direction = 0;
            }
        }
    }
    
    /**
     * Position changes by speed * elapsed / 1024 per call, so movement scales with elapsed.
     */
    public final void update(int elapsed) {
        if(!active) {
            return;
        }

        think();

        if(waitSteps == 0) {
            int px = posX >> 16;
            int py = posY >> 16;
            // The contact box is 20 pixels square, starting 10 pixels before the player's offset;
            // player offsetX 100 px gives zoneX 90, and monster x 91 to 109 counts if y also falls
            // inside. Bounds are strict, and no contact is tested while waitSteps is positive.
            int zoneX = (FruitGame.player.offsetX >> 16) - 24 + 14;
            int zoneY = (FruitGame.player.offsetY >> 16) - 24 + 14;

            if(px > zoneX && px < zoneX + 20 && py > zoneY && py < zoneY + 20) {
                // Contact ends the update at once, without moving the monster.
                FruitGame.player.startEnding(false, 0);
                return;
            }
        }

        byte nx = tileX;
        byte ny = tileY;
        short nt = tileIndex;
        int check = 0;

        switch(direction) {
        case 1:
            // A step starts from rest, or for kind 1 also while moving the opposite way (state 2,
            // right), which lets it turn back mid-step toward tileX - 1.
            if(moveState == 0 || kind == 1 && moveState == 2) {
                --nx;
                --nt;
                check = 1;
            }
            break;

        case 2:
            if(moveState == 0 || kind == 1 && moveState == 1) {
                ++nx;
                ++nt;
                check = 1;
            }
            break;

        case 3:
            if(moveState == 0 || kind == 1 && moveState == 4) {
                --ny;
                nt -= Level.mapWidth;
                check = 1;
            }
            break;

        case 4:
            if(moveState == 0 || kind == 1 && moveState == 3) {
                ++ny;
                nt += Level.mapWidth;
                check = 1;
            }
            break;
        }

        // blocked is cleared on every update and set only when a chosen step is refused.
        blocked = false;

        if(check != 0) {
            // lastDirection records the attempted heading even when the tile is refused.
            lastDirection = direction;

            if(canMoveTo(nx, ny, nt)) {
                switch(direction) {
                case 1:
                    targetPos = nx * 24 << 16;
                    // threshold sits half a tile (786432 = 12 << 16) before the target. Leaving
                    // tile 5 to the left, the target is 96 px and the threshold 108 px, so tileX
                    // becomes 4 once posX drops to 108 px.
                    threshold = targetPos + 786432;
                    break;

                case 2:
                    targetPos = nx * 24 << 16;
                    threshold = targetPos - 786432;
                    break;

                case 3:
                    targetPos = ny * 24 << 16;
                    threshold = targetPos + 786432;
                    break;

                case 4:
                    targetPos = ny * 24 << 16;
                    threshold = targetPos - 786432;
                }

                moveState = direction;
            }
            else {
                // A refused step clears waitSteps, so the chase logic in think resumes on the next
                // update.
                waitSteps = 0;
                blocked = true;
            }
        }

        boolean moveDone = false;

        switch(moveState) {
        case 0:
            // At rest kind 1 keeps cycling walk frames 0 to 3 every 90 ms of totalTimeMs; other
            // kinds hold frame 1.
            if(1 == kind) {
                if(FruitGame.totalTimeMs - lastMoveTime >= 90L) {
                    nextFrame((byte)0, 4);
                    lastMoveTime = FruitGame.totalTimeMs;
                }
            }
            else
            {
                nextFrame((byte)1, 0);
            }
            break;

        case 1:
            if(FruitGame.totalTimeMs - lastMoveTime >= 90L) {
                nextFrame((byte)0, 4);
                lastMoveTime = FruitGame.totalTimeMs;
            }

            posX -= (kind != 1 ? speedX : speedX >> 1) * elapsed / 1024;

            // Kind 1 moves at half speed. threshold -1 marks that this step has already advanced
            // the tile coordinates, so they move only once per step.
            if(threshold != -1 && posX <= threshold) {
                threshold = -1;
                --tileX;
                --tileIndex;
                moveDone = true;
            }

            // Snapping to targetPos ends the step exactly on the tile, and moveState 0 lets the
            // next update begin another.
            if(posX <= targetPos) {
                posX = targetPos;
                moveState = 0;
            }
            break;

        case 2:
            if(FruitGame.totalTimeMs - lastMoveTime >= 90L) {
                nextFrame((byte)0, 4);
                lastMoveTime = FruitGame.totalTimeMs;
            }

            posX += (kind != 1 ? speedX : speedX >> 1) * elapsed / 1024;

            if(threshold != -1 && posX >= threshold) {
                threshold = -1;
                ++tileX;
                ++tileIndex;
                moveDone = true;
            }

            if(posX >= targetPos) {
                posX = targetPos;
                moveState = 0;
            }
            break;

        case 3:
            if(FruitGame.totalTimeMs - lastMoveTime >= 90L) {
                nextFrame((byte)0, 4);
                lastMoveTime = FruitGame.totalTimeMs;
            }

            posY -= (kind != 1 ? speedY : speedY >> 1) * elapsed / 1024;

            if(threshold != -1 && posY <= threshold) {
                threshold = -1;
                --tileY;
                tileIndex -= Level.mapWidth;
                moveDone = true;
            }

            if(posY <= targetPos) {
                posY = targetPos;
                moveState = 0;
            }
            break;

        case 4:
            if(FruitGame.totalTimeMs - lastMoveTime >= 90L) {
                nextFrame((byte)0, 4);
                lastMoveTime = FruitGame.totalTimeMs;
            }

            posY += (kind != 1 ? speedY : speedY >> 1) * elapsed / 1024;

            if(threshold != -1 && posY >= threshold) {
                threshold = -1;
                ++tileY;
                tileIndex += Level.mapWidth;
                moveDone = true;
            }

            if(posY >= targetPos) {
                posY = targetPos;
                moveState = 0;
            }
        }

        // waitSteps falls by one per tile entered, not per update.
        if(moveDone && waitSteps > 0) {
            --waitSteps;
        }
    }
    
    /**
     * Cycles animFrame through first to first + count - 1 and jumps to first when out of that
     * range. With count 0 the result is always first: nextFrame(1, 0) leaves animFrame at 1.
     */
    public final void nextFrame(byte first, int count) {
        ++animFrame;

        if(animFrame >= first + count || animFrame < first) {
            animFrame = first;
        }
    }
    
    /**
     * Draws nothing unless active, and needs sprite, width and height from pickDirection.
     */
    public final void paint(Graphics g) {
        if(active) {
            int camX = Level.cameraX >> 16;
            int camY = Level.cameraY >> 16;
            // The sprite is centred on the 24-pixel tile and bottom-aligned to it, raised 2
            // pixels; with frameWidth 30 the x offset is (24 - 30) >> 1 = -3.
            int sx = FruitGame.viewX + (posX >> 16) + (24 - sprite.frameWidth >> 1) + camX;
            int sy = FruitGame.viewY + (posY >> 16) + 24 - sprite.frameHeight + camY - 2;

            // Drawn only when the width by height box overlaps the view.
            if(sx > FruitGame.viewX - width && sx < FruitGame.viewX + FruitGame.viewWidth && sy > FruitGame.viewY - height && sy < FruitGame.viewY + FruitGame.viewHeight) {
                FruitGame.drawShadow(g, sx, sy - 1, width, height, 3);
                sprite.screenX = sx;
                sprite.screenY = sy;
                sprite.setFrame(animFrame);
                sprite.paint(g);

                String mark = "!";
                int stringWidth = g.getFont().stringWidth(mark);
                // This local height is the font height and hides the field only inside this block;
                // the marker code below uses the field again.
                int height = g.getFont().getHeight();
                int textX = sx + (width - stringWidth >> 1);
                int textY = sy - height;

                // The "!" is centred above the sprite and shown only when alerted and wholly on
                // screen.
                if(alerted && textX >= 0 && textY >= 0 && textX < FruitGame.screenWidth - stringWidth && textY < FruitGame.screenHeight - height) {
                    FruitGame.drawText(g, mark, textX, textY, 0);
                }
            }

            // Off-screen marker at the view edge or corner nearest to the monster
            g.setColor(130, 0, 0);

            // The tests use a 14-pixel margin, so a sprite with 14 pixels or less inside the view
            // still gets a marker. Corners are tested before edges, so a monster beyond two edges
            // gets a five-row corner triangle.
            if(sx < FruitGame.viewX - width + 14 && sy < FruitGame.viewY - height + 14) {
                for(int k = 0; k <= 4; ++k) {
                    g.drawLine(FruitGame.viewX + 0 + 1, FruitGame.viewY + k + 1, FruitGame.viewX + 4 - k + 1, FruitGame.viewY + k + 1);
                }
                return;
            }
            else if(sx > FruitGame.viewX + FruitGame.viewWidth - 14 && sy < FruitGame.viewY - height + 14) {
                for(int k = 0; k <= 4; ++k) {
                    g.drawLine(FruitGame.viewX + FruitGame.viewWidth - 1 - 4 + k - 1, FruitGame.viewY + k + 1, FruitGame.viewX + FruitGame.viewWidth - 1 - 1, FruitGame.viewY + k + 1);
                }
                return;
            }
            else if(sx < FruitGame.viewX - width + 14 && sy > FruitGame.viewY + FruitGame.viewHeight - 14) {
                for(int k = 0; k <= 4; ++k) {
                    g.drawLine(FruitGame.viewX + 0 + 1, FruitGame.viewY + FruitGame.viewHeight - 1 - k - 1, FruitGame.viewX + 4 - k + 1, FruitGame.viewY + FruitGame.viewHeight - 1 - k - 1);
                }
                return;
            }
            else if(sx > FruitGame.viewX + FruitGame.viewWidth - 14 && sy > FruitGame.viewY + FruitGame.viewHeight - 14) {
                for(int k = 0; k <= 4; ++k) {
                    g.drawLine(FruitGame.viewX + FruitGame.viewWidth - 1 - 4 + k - 1, FruitGame.viewY + FruitGame.viewHeight - 1 - k - 1, FruitGame.viewX + FruitGame.viewWidth - 1 - 1, FruitGame.viewY + FruitGame.viewHeight - 1 - k - 1);
                }
                return;
            }
            else if(sy < FruitGame.viewY - height + 14) {
                // Edge markers are four-row triangles centred on the monster's middle x or y, so
                // they slide along the edge with it.
                int midX = sx + (width >> 1);
                for(int t = 0; t <= 3; ++t) {
                    g.drawLine(midX - t, FruitGame.viewY + t + 1, midX + t, FruitGame.viewY + t + 1);
                }
                return;
            }
            else if(sy > FruitGame.viewY + FruitGame.viewHeight - 14) {
                int midX = sx + (width >> 1);
                for(int t = 0; t <= 3; ++t) {
                    g.drawLine(midX - t, FruitGame.viewY + FruitGame.viewHeight - 1 - t - 1, midX + t, FruitGame.viewY + FruitGame.viewHeight - 1 - t - 1);
                }
                return;
            }
            else if(sx < FruitGame.viewX - width + 14) {
                int midY = sy + (height >> 1);
                for(int t = 0; t <= 3; ++t) {
                    g.drawLine(FruitGame.viewX + t + 1, midY - t, FruitGame.viewX + t + 1, midY + t);
                }
                return;
            }
            else if(sx > FruitGame.viewX + FruitGame.viewWidth - 14) {
                int midY = sy + (height >> 1);
                for(int t = 0; t <= 3; ++t) {
                    g.drawLine(FruitGame.viewX + FruitGame.viewWidth - 1 - t - 1, midY - t, FruitGame.viewX + FruitGame.viewWidth - 1 - t - 1, midY + t);
                }
                return;
            }
        }
    }
}
