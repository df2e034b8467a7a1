/*
 * Moves one object on the 24-pixel tile grid, with positions in 16.16 fixed point. A small walker
 * is moved one tile at a time by moveUp, moveDown, moveLeft and moveRight; a large walker patrols
 * a line by itself through turnAround. A move checks the target with canMove, clears the current
 * tile through releaseTile and sets moveState, targetPos and targetLimit. advance, called with a
 * time delta, then slides the position toward targetPos. A small walker marks its tile in the
 * level's tile layer when it comes to rest, while a large walker carries a player standing still
 * on its tile. draw turns positions into screen coordinates relative to the camera and the view.
 */
import javax.microedition.lcdui.Graphics;

public final class Walker
{
  /**
   * A small walker at rest writes -(slot + 1) into the tile layer, so slot 0 becomes -1 and slot 2
   * becomes -3.
   */
  public byte slot;
  public int posX;
  public int posY;
  public int speedX;
  public int speedY;
  public long turnStartTime;
  public byte column;
  public byte row;
  public byte kind;
  public byte category;
  public short tileIndex;
  public byte frameX;
  public byte frameY;
  public byte frameWidth;
  public byte frameHeight;
  /**
   * 0 means idle; 1, 2, 3 and 4 move left, right, up and down toward targetPos.
   */
  public byte moveState;
  /**
   * targetPos is the destination in 16.16 fixed point. targetLimit is the point half a tile short
   * of it where column, row and tileIndex switch to the new tile; it is set to -1 once passed.
   */
  public int targetPos;
  public int targetLimit;
  /**
   * Used by large walkers: reversed picks the direction of travel, waiting marks the pause at an
   * end of the path, and horizontal picks the axis.
   */
  public boolean reversed;
  public boolean waiting;
  public boolean large;
  public boolean horizontal;
  public byte spriteIndex;
  public boolean detached;

  /**
   * kind picks the frame tables, so it must be 7..14. Positions are 16.16 fixed point, 24 pixels
   * per tile: column 3 starts at 72 << 16. The category decides large; sprite[] is indexed by the
   * same i and has only four entries, so a walker that is not large needs kind 7..10.
   */
  public Walker(int col, int row, int kind, int category, int slot) {
    this.slot = (byte) slot;
    this.column = (byte) col;
    this.row = (byte)    row;
    this.kind = (byte)   kind;
    this.category = (byte)category; 
    // Tiles are numbered row by row: column 3, row 2 with a map width of 10 gives 23.
    this.tileIndex = (short) (col + (row * Level.mapWidth));
    this.posX = this.column * 24 << 16;
    this.posY = this.row * 24 << 16;

    byte[] frameXs = {0,71,48,24,53,53,8,8};
    byte[] frameYs = {0,0,0,0,2,2,4,4}; 
    byte[] width = { 24, 24, 24, 24, 48, 48, 36, 36};
    byte[] height = { 24, 24, 24, 24, 24, 24, 23, 23};
    // i is kind - 7, so kind 7 reads entry 0 (24x24 at 0,0) and kind 11 reads entry 4 (48x24).
    byte i = (byte) (this.kind - 7); 
    this.frameX = frameXs[i];
    this.frameY = frameYs[i];
    this.frameWidth = width[i];
    this.frameHeight = height[i];
    this.large = (category > 6);
    if (this.large) {
      this.detached = true;
      this.horizontal = (category == 7);
    } else {
      byte[] sprite = {0,3,2,1};
      this.spriteIndex = sprite[i];
    }
    this.moveState = 0;
    // Large walkers move at half the speed of small ones: 28 against 56 pixels per 1024 units of
    // delta.
    this.speedX = this.speedY = (this.large ? 28 : 56) << 16;
  }


  public final void advance(int delta) {
    boolean playerInside = false;
    if (this.large) {
      turnAround();
      // This is tested before this frame's movement, while tileIndex still names the tile a
      // resting player shares with the walker.
      playerInside = ((FruitGame.player.dirMoving == 0)
              && (FruitGame.player.tileIndex == this.tileIndex));
    }

    if (this.moveState != 0) {
      switch (this.moveState) {
        case 1:
          // The step is speed * delta / 1024. At speed 56 << 16 and delta 50 that is 179200, about
          // 2.7 pixels. The product is an int, so delta must stay below 586 for small walkers and
          // 1171 for large ones.
          this.posX -= (this.speedX * delta) / 1024;
          if (this.targetLimit != -1)
            if (this.posX <= this.targetLimit) {
              this.targetLimit = -1;
              --this.column;
              -- this.tileIndex;
            }
          // Clamping to targetPos removes the last step's overshoot, so the walker ends exactly
          // aligned to the grid.
          if (this.posX <= this.targetPos) {
            this.posX = this.targetPos;
            this.moveState = 0;
          }
          break;
        case 2:
          this.posX += (this.speedX * delta) / 1024;
          if (this.targetLimit != -1)
            if (this.posX >= this.targetLimit) {
              this.targetLimit = -1;
              ++this.column;
              ++this.tileIndex;
            }
          if (this.posX >= this.targetPos) {
            this.posX = this.targetPos;
            this.moveState = 0;
          }
          break;
        case 3:
          this.posY -= (this.speedY * delta) / 1024;
          if (this.targetLimit != -1)
            if (this.posY <= this.targetLimit) {
              this.targetLimit = -1;
              --this.row;
              this.tileIndex -= Level.mapWidth;
            }
          if (this.posY <= this.targetPos) {
            this.posY = this.targetPos;
            this.moveState = 0;
          }
          break;
        case 4:
          this.posY += (this.speedY * delta) / 1024;
          if (this.targetLimit != -1)
            if (this.posY >= this.targetLimit) {
              this.targetLimit = -1;
              ++this.row;
              this.tileIndex += Level.mapWidth;
            }
          if (this.posY >= this.targetPos) {
            this.posY = this.targetPos;
            this.moveState = 0;
          }
          break;
      }
      if (!this.large) {
        if (this.moveState == 0) {
          // This runs only on the frame a small walker arrives, and claims its new tile with the
          // -(slot + 1) marker.
          FruitGame.level.tileLayer[this.tileIndex] = (byte) (0 - this.slot - 1);
          this.detached = false;
        }
      }
    }
    if (playerInside) {
      // The player is snapped to the walker's position, 2 pixels higher, so it rides on the large
      // walker.
      FruitGame.player.setCellSnap(   this.column, this.row,
              this.posX, this.posY - (2 << 16), this.tileIndex);

    }
  }


  public final void draw(Graphics g) {
    // Frames are centred across the tile: a 48-wide frame shifts 12 pixels left and a 36-wide one
    // shifts 6. Vertically they align to the tile bottom, so a 23-high frame drops 1 pixel.
    int vX = FruitGame.viewX +
      ((this.posX + Level.cameraX) >> 16) +
      ((24 - this.frameWidth) >> 1);
    int vY = FruitGame.viewY +
      ((this.posY + Level.cameraY) >> 16) +
      ((24) - this.frameHeight);

    // Nothing is drawn when the frame lies wholly outside the view rectangle.
    if ((vX <= FruitGame.viewX - this.frameWidth)
            || (vX >= FruitGame.viewX + FruitGame.viewWidth)
            || (vY <= FruitGame.viewY - this.frameHeight)
            || (vY >= FruitGame.viewY + FruitGame.viewHeight))
      ;
    else {
      if (this.large)
        Sprite.drawFrame( g, FruitGame.logoImage, vX, vY,
                this.frameX, this.frameY,
                this.frameWidth, this.frameHeight );
      else {
        FruitGame.blockSprite.screenX = vX;
        FruitGame.blockSprite.screenY = vY;
        FruitGame.blockSprite.setFrame(this.spriteIndex);
        FruitGame.blockSprite.paint(g);
      }
    }
  }


  public final boolean canMove(byte col, byte row, short tile) {
    // A move is refused while one is in progress, when the target's animation layer value is
    // non-zero, or when probeTile returns non-zero for the target.
    if (this.moveState != 0);
    else if (FruitGame.level.animLayer[tile] != 0);
    else if (FruitGame.level.probeTile(col, row, true, true, true, true, -1) != 0);
    else return true;
    return false;
  }
  

  /**
   * Restores the ground tile under the walker and marks it detached until advance claims a tile
   * again.
   */
  public final void releaseTile() {
    FruitGame.level.tileLayer[this.tileIndex] =
            FruitGame.level.groundLayer[this.tileIndex];
    this.detached = true;
  }


  public final boolean moveUp() {
    byte targetRow = (byte) (this.row - 1);
    short targetTile = (short) (this.tileIndex - Level.mapWidth);
    // The bound check runs first, so canMove never indexes a tile above row 0.
    if (targetRow >= 0 && canMove(this.column, targetRow, targetTile)) {
      this.releaseTile();
      this.moveState = 3;
      this.targetPos = targetRow * 24 << 16;
      // 3 * 1024 * 256 equals 12 << 16, half a 24-pixel tile. When moving up, the limit sits 12
      // pixels below the target, so the row switches midway.
      this.targetLimit = this.targetPos + (3 * 1024 * 256);
      return true;
    } else
      return false;
  }


  public final boolean moveDown() {
    byte targetRow = (byte) (this.row + 1);
    short targetTile = (short) (this.tileIndex + Level.mapWidth);
    if (targetRow < Level.mapHeight &&
            canMove(this.column, targetRow, targetTile)) {
      this.releaseTile();
      this.moveState = 4;
      this.targetPos = targetRow * 24 << 16;
      // When moving down, the limit sits 12 pixels before the target.
      this.targetLimit = this.targetPos - (3 * 1024 * 256);
      return true;
    } else
      return false;
  }


  public final boolean moveLeft() {
    byte targetCol = (byte) (this.column - 1);
    short targetTile = (short) (this.tileIndex - 1);
    if (targetCol >= 0 && canMove(targetCol, this.row, targetTile)) {
      this.releaseTile();
      this.moveState = 1;
      this.targetPos = targetCol * 24 << 16;
      this.targetLimit = this.targetPos + (3 * 1024 * 256);
      return true;
    } else
      return false;
  }


  public final boolean moveRight() {
    byte targetCol = (byte) (this.column + 1);
    short targetTile = (short) (this.tileIndex + 1);
    if (targetCol < Level.mapWidth &&
            canMove(targetCol, this.row, targetTile)) {
      this.releaseTile();
      this.moveState = 2;
      this.targetPos = targetCol * 24 << 16;
      this.targetLimit = this.targetPos - (3 * 1024 * 256);
      return true;
    } else
      return false;
  }


  /**
   * Called from advance before movement. Only tiles whose animation layer value is 2 or 6 through
   * 8 can be entered. At a map edge or any other tile the walker waits 2000 ms and then reverses.
   * When not reversed, horizontal walkers head left and vertical ones head up.
   */
  public final void turnAround() {
    boolean doTurn = false;
    if (this.waiting) {
      // The call that ends the pause returns without starting a move; the next call moves in the
      // new direction.
      if ((FruitGame.totalTimeMs - this.turnStartTime) >= 2000) {
        this.waiting = false;
        this.reversed = !this.reversed;
      }
      return;
    } else
      if (this.horizontal) {
        if (!this.reversed) {
          int testCol = this.column - 1;
          int testTile = this.tileIndex - 1;
          // A new step is chosen only while the walker is at rest, so a move in progress is never
          // cut short.
          if (this.moveState == 0) {
            byte tileValue = FruitGame.level.animLayer[testTile];
            if (testCol < 0 || (tileValue != 2 && (tileValue < 6 || tileValue > 8)))
              doTurn = true;
            else {
              this.moveState = 1;
              this.targetPos = testCol * 24 << 16;
              this.targetLimit = this.targetPos + (3 * 1024 * 256);
            }
          }
        } else {
          int testCol = this.column + 1;
          int testTile = this.tileIndex + 1;
          if (this.moveState == 0) {
            byte tileValue = FruitGame.level.animLayer[testTile];
            if (testCol >= Level.mapWidth || (tileValue != 2 && (tileValue < 6 || tileValue > 8)))
              doTurn = true;
            else {
              this.moveState = 2;
              this.targetPos = testCol * 24 << 16;
              this.targetLimit = this.targetPos - (3 * 1024 * 256);
            }
          }
        }
     } else {
        if (!this.reversed) {
          int testRow = this.row - 1;
          int testTile = this.tileIndex - Level.mapWidth;
          if (this.moveState == 0) {
            byte tileValue = FruitGame.level.animLayer[testTile];
            if (testRow < 0 || (tileValue != 2 && (tileValue < 6 || tileValue > 8)))
              doTurn = true;
            else {
              this.moveState = 3;
              this.targetPos = testRow * 24 << 16;
              this.targetLimit = this.targetPos + (3 * 1024 * 256);
            }
          }
        } else {
          int testRow = this.row + 1;
          int testTile = this.tileIndex + Level.mapWidth;
          if (this.moveState == 0) {
            byte tileValue = FruitGame.level.animLayer[testTile];
            if (testRow >= Level.mapHeight || (tileValue != 2 && (tileValue < 6 || tileValue > 8)))
              doTurn = true;
            else {
              this.moveState = 4;
              this.targetPos = testRow * 24 << 16;
              this.targetLimit = this.targetPos - (3 * 1024 * 256);
            }
          }
        }
      }
    if (doTurn) {
      // The pause is timed against totalTimeMs from this moment.
      this.turnStartTime = FruitGame.totalTimeMs;
      this.waiting = true;
    }
  }
}
