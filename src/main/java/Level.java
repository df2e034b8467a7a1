import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Игровой уровень: карта, объекты, камера, анимации и логика уровня.
 * Класс сам читает и готовит игровой мир перед началом сессии.
 */
public final class Level {
	public static final byte[] categories = { 0, 1, 2, 2, 2, 1, 1, 3, 4, 5, 6, 7, 8, 7, 8, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10 };
	
	/*
	 * Для упаковки карт используется побитовый формат. У каждого слоя хранится
	 * размер elementSize, который показывает, сколько бит занимает один элемент.
	 * Это позволяет хранить слои меньшим размером.
	*/
	public byte[] cellX;

	public byte[] cellY;

	public byte[] itemKind;

	public byte remaining;

	public static byte itemCount;

	public int[] pixelX;

	public int[] pixelY;

	public int[] velocityX;

	public int[] velocityY;

	public byte[] frame;

	public byte monsterNext;

	public byte monsterCount;

	public byte doorCol;

	public byte doorRow;

	public int doorPixelX;

	public int doorPixelY;

	public Walker[] movers;

	public byte moverNext;

	public byte moverCount;

	public boolean hasTimer;

	public long flashTime;

	public boolean flashOn;

	public static int scrollSpeedX;

	public static int scrollSpeedY;

	public byte hitIndex;

	public static int bobEven;

	public static int bobTimer;

	public static int bobVelocity;

	public static int bobFixed;

	public int jumpOffset;

	public int jumpTimer;

	public int jumpVelocity;

	public int jumpPosition;

	public static boolean bobbing;

	public boolean jumping;

	public static long lastTick;

	public static int mapWidth;

	public static int mapHeight;

	public Sprite[] spriteSets;

	public static Image[] tileImages;

	public byte[] groundLayer;

	public byte[] tileLayer;

	public byte[] frameLayer;

	public byte[] animLayer;

	public static int cameraX;

	public static int cameraY;

	public int cameraMaxX;

	public int cameraMaxY;

	public int cameraMinX;

	public int cameraMinY;

	public int startColumn;

	public int startRow;

	public byte[] drawOrder;

	public final byte[] frameSetA = new byte[] { 10, 11, 12, 13, 17, 18, 19, 20 };

	public final byte[] frameSetB = new byte[] { 3, 4, 5, 17, 18, 19, 20, 20 };

	public final byte[] frameSetC = new byte[] { 15, 16, 17, 18, 19, 20, 21, 21 };

	public boolean animated;

	public byte frameA;

	public long frameATime;

	public boolean holdingA;

	public byte frameB;

	public long frameBTime;

	public boolean holdingB;

	public Sprite backdropSprite;

	public long animTime;

	public byte pulseFrame;

	public byte[] backdrop;

	public boolean overflowing;

	public short overflowWidth;

	public boolean blinkOn;

	public long blinkTime;

	public boolean canScrollRight;

	public boolean canScrollLeft;

	public boolean canScrollDown;

	public boolean canScrollUp;

	public short counterY;

	public DataInputStream input;

	public static byte variant;

	public boolean hasExtra;

	public boolean hasBlocks;

	public boolean hasPlatforms;

	/**
     * Задаёт начальную скорость камеры.
     */
	public Level() {
		// Camera speeds and positions are 16.16 fixed point, so this is 40 pixels per unit of
		// time.
		scrollSpeedX = scrollSpeedY = 40 << 16;
	}

	/**
     * Сортирует порядок отрисовки по текущей позиции объектов по вертикали.
     */
	public final void sortDrawOrder() {
		int len = drawOrder.length -1, oldY, newY;
		byte temp;

		for (int i=0; i<len; i++) {
			for (int j=i+1; j<len +1; j++) {

				oldY = drawOrder[i] != -1 ? FruitGame.monsters[drawOrder[i]].posY : FruitGame.player.offsetY;
				newY = drawOrder[j] != -1 ? FruitGame.monsters[drawOrder[j]].posY : FruitGame.player.offsetY;

				if (FruitGame.player.direction == 5) {
					if (drawOrder[i] == -1) {
						// When direction is 5, the player (-1) is always sorted after every monster,
						// whatever its position.
						oldY = newY + 1; // always swap
					} else if (drawOrder[j] == -1) {
						newY = oldY + 1; // never swap
					}
				}

				if (oldY > newY) {
					temp = drawOrder[i];
					drawOrder[i] = drawOrder[j];
					drawOrder[j] = temp;
				}
			}
		}
	}

	/**
     * Освобождает тяжёлые ресурсы уровня.
     */
	public final void dispose() {
		for (int i = 0; i < spriteSets.length; ++i) {
			if (spriteSets[i] != null) {
				spriteSets[i].releaseImage();
				spriteSets[i] = null;
			}
		}

		spriteSets = null;

		for (int i = 0; i < tileImages.length; ++i) {
			if (tileImages[i] != null) {
				tileImages[i] = null;
			}
		}

		groundLayer = null;
		tileLayer = null;
		frameLayer = null;
		animLayer = null;

		cellX = null;
		cellY = null;
		itemKind = null;
		pixelX = null;
		pixelY = null;
		velocityX = null;
		velocityY = null;
		frame = null;

		if (movers != null) {
			for (int i = 0; i < movers.length; ++i) {
				movers[i] = null;
			}

			movers = null;
		}

		if (FruitGame.monsters != null) {
			for (int i = 0; i < FruitGame.monsters.length; ++i) {
				FruitGame.monsters[i] = null;
			}

			FruitGame.monsters = null;
		}

		drawOrder = null;
		backdrop = null;
		backdropSprite.releaseImage();
		backdropSprite = null;
	}

	/**
     * Отрисовывает предметы уровня, в том числе летящие к счётчику.
     */
	public final void drawItems(Graphics g) {
		// originX and originY turn map pixels into screen coordinates; the -3 and 24-30 offsets
		// match collectItem so an item does not jump when it starts flying.
		for (int i = 0, x, y, originX = FruitGame.viewX -3 + (cameraX>>16), originY = FruitGame.viewY + 24 -30 + (cameraY>>16); i < itemCount; ++i) {
			if (itemKind[i] == -1) continue;

			// draw
			x = pixelX[i] >> 16;
			y = pixelY[i] >> 16;

			// frame -1 means the item is still resting on the map; otherwise pixelX/Y already hold
			// screen coordinates set by collectItem.
			if (frame[i] != -1) {
				FruitGame.itemSprite.screenX = x;
				FruitGame.itemSprite.screenY = y;

				FruitGame.itemSprite.setFrame(itemKind[i] -16);

				FruitGame.itemSprite.paint(g);
			} else {
				FruitGame.itemSprite.screenX = x + originX;
				// Items on cells of one checkerboard color use bobEven; the rest follow the jump
				// bounce.
				FruitGame.itemSprite.screenY = y + originY + ((cellX[i] +cellY[i] &1) == 0 ? bobEven : jumpOffset);

				FruitGame.itemSprite.setFrame(itemKind[i] -16);

				FruitGame.itemSprite.paint(g);
			}
		}
	}

	/**
     * Продвигает собранные предметы и скрывает их после окончания полёта.
     */
	public final void updateItems() {
		byte fm;

		for (int i = 0; i < itemCount; ++i) {
			fm = frame[i];

			if (itemKind[i] == -1 || fm == -1) continue;

			// update
			pixelX[i] += velocityX[i];
			pixelY[i] += velocityY[i];

			++frame[i];

			// An item is hidden after six update steps; with velocity = distance/5 it reaches the
			// counter on the fifth.
			if (++fm > 5) itemKind[i] = -1;
		}
	}

	/**
     * Отрисовывает дверь на карте.
     * Передаёт спрайту координаты с учётом камеры.
     */
	public final void drawDoor(Graphics g) {
		FruitGame.doorSprite.screenX = FruitGame.viewX + ((doorPixelX + (cameraX)) >> 16) -1;
		FruitGame.doorSprite.screenY = FruitGame.viewY + ((doorPixelY + (cameraY)) >> 16) + 24 -29;

		FruitGame.doorSprite.setFrame(remaining > 0 ? 0 : 1);
		FruitGame.doorSprite.paint(g);
	}

	/**
     * Отрисовывает игровую сцену.
     * Рисует фон, тайлы, объекты, дверь и предметы.
     */
	public final void drawScene(Graphics g) {
		int viewRight = FruitGame.viewX + FruitGame.viewWidth;
		int viewBottom = FruitGame.viewY + FruitGame.viewHeight;

		int cameraPixelX = 0;
		int cameraPixelY = 0;

		int baseColumn = 0;
		int baseRow = 0;
		int screenX = 0;
		int screenY = 0;

		cameraPixelX = cameraX>>16;
		cameraPixelY = cameraY>>16;

		// Integer division truncates toward zero, so a positive camera offset gives a negative
		// column, which is clamped to zero below.
		baseColumn = (-cameraPixelX) / 24;
		baseRow = (-cameraPixelY) / 24;

		screenX = cameraPixelX + baseColumn * 24;
		screenY = cameraPixelY + baseRow * 24;

		if (baseColumn < 0) {
			screenX -= (baseColumn * 24);
			baseColumn = 0;
		}

		if (baseRow < 0) {
			screenY -= (baseRow * 24);
			baseRow = 0;
		}

		// draw scroll background
		if (screenY > 0) {
			backdropSprite.screenY = FruitGame.viewY + screenY -31;

			for (int i = 0, worldX = FruitGame.viewX + cameraPixelX - (cameraMaxX>>16); i < backdrop.length; ++i, worldX += 59) {
				if (worldX <= -(FruitGame.viewX + 59) || worldX >= FruitGame.viewX + FruitGame.viewWidth) continue;

				byte cellFrame = backdrop[i];
				backdropSprite.screenX = worldX;
				backdropSprite.setFrame(cellFrame == 0 ? pulseFrame : (cellFrame +3 -1));
				backdropSprite.paint(g);
			}

			// fill the sides outside the map
			if (overflowing) {
				int width = (FruitGame.viewWidth - overflowWidth) >> 1;

				g.setColor(0);
				g.fillRect(FruitGame.viewX, backdropSprite.screenY, width, 31);
				g.fillRect(FruitGame.viewX + FruitGame.viewWidth - width, backdropSprite.screenY, width, 31);
			}
		}

		int y = FruitGame.viewY + screenY;
		int row = baseRow;
		int chunk = baseColumn + baseRow * mapWidth;
		int tileIndex;

		do {
			int x = FruitGame.viewX + screenX;
			int col = baseColumn;
			int line = chunk;

			do {
				tileIndex = frameLayer[line];
				byte v = tileLayer[line];

				// Timer blocks with frames 1 and 2 alternate every two seconds.
				if (hasTimer && v == 3 && (tileIndex == 1 || tileIndex == 2)) tileIndex = flashOn ? 1:2;

				// animate tiles
				if (animated) {
					// Neighbouring cells use frame A or frame B by checkerboard parity; frameB
					// starts half a cycle off so the animation ripples.
					byte fr = (col + row &1) == 0 ? frameA : frameB;

					switch (animLayer[line]) {
						case 6:
							tileIndex = frameSetA[fr];
							break;
						case 7:
							tileIndex = frameSetB[fr];
							break;
						case 8:
							tileIndex = frameSetC[fr];
							break;
					}
				}

				// an object stands on this tile
				if (v < 0) {
					FruitGame.blockSprite.screenX = x;
					FruitGame.blockSprite.screenY = y;

					FruitGame.blockSprite.setFrame(movers[-v -1].spriteIndex);
					FruitGame.blockSprite.paint(g);
				} else {
					// Tiles not of the current variant come from the extra sheet stored from index
					// 24.
					int icon = v != variant ? 24 + tileIndex : tileIndex;
					g.drawImage(tileImages[icon], x, y, 0);
				}

				x += 24;
				++col;
				++line;
			} while (x < viewRight && col < mapWidth);

			y += 24;
			++row;
			chunk += mapWidth;
		} while (y < viewBottom && row < mapHeight);

		// draw door
		drawDoor(g);

		// draw items
		drawItems(g);

		for (int i = 0; i < moverCount; ++i) {
			if (!movers[i].detached) continue;

			movers[i].draw(g);
		}
	}

	/**
     * Вычисляет скорость камеры по расстоянию до её цели.
     */
	public final static void computeCameraTarget() {
		int destX = -FruitGame.player.offsetX + ((FruitGame.viewWidth - FruitGame.player.width)<<15);
		int destY = -FruitGame.player.offsetY + ((FruitGame.viewHeight - FruitGame.player.height)<<15);

		if (destY > 0) {
			destY = 0;
		} else if (destY < -24 * mapHeight + FruitGame.viewHeight<<16) {
			destY = -24 * mapHeight + FruitGame.viewHeight<<16;
		}

		if (destX > 0) {
			destX = 0;
		} else if (destX < -24 * mapWidth + FruitGame.viewWidth<<16) {
			destX = -24 * mapWidth + FruitGame.viewWidth<<16;
		}

		int speedX = destX - cameraX;
		int speedY = destY - cameraY;

		if (speedX < 0) speedX = -speedX;
		if (speedY < 0) speedY = -speedY;

		// The camera covers a fifth of the remaining distance at first but never slower than the
		// 40 px floor.
		scrollSpeedX = speedX / 5;
		scrollSpeedY = speedY / 5;

		if (scrollSpeedX < 40<<16) {
			scrollSpeedX = 40<<16;
		}

		if (scrollSpeedY < 40<<16) {
			scrollSpeedY = 40<<16;
		}
	}

	/**
     * Перемещает камеру к игроку.
     * Учитывает границы уровня, чтобы вид не выходил за мир.
     */
	public final void moveCamera(int delta, boolean instant) {
		int oldX = cameraX;
		int oldY = cameraY;

		int destX = -FruitGame.player.offsetX + ((FruitGame.viewWidth - FruitGame.player.width)<<15);
		int destY = -FruitGame.player.offsetY + ((FruitGame.viewHeight - FruitGame.player.height)<<15);

		if (instant) {
			cameraX = destX;
			cameraY = destY;
		} else {
			if (destX > cameraX) {
				// Step = speed*delta/512; if the step would pass the target, the camera snaps to
				// it so it never overshoots.
				if (destX - cameraX > scrollSpeedX * delta / 512) {
					cameraX += scrollSpeedX * delta / 512;
				} else {
					cameraX = destX;
				}
			} else {
				if (cameraX - destX > scrollSpeedX * delta / 512) {
					cameraX -= scrollSpeedX * delta / 512;
				} else {
					cameraX = destX;
				}
			}

			if (destY > cameraY) {
				if (destY - cameraY > scrollSpeedY * delta / 512) {
					cameraY += scrollSpeedY * delta / 512;
				} else {
					cameraY = destY;
				}
			} else {
				if (cameraY - destY > scrollSpeedY * delta / 512) {
					cameraY -= scrollSpeedY * delta / 512;
				} else {
					cameraY = destY;
				}
			}
		}

		clampCamera();

		// Once the camera stops, speed goes back to the floor so the next move starts slow.
		if (oldX == cameraX && oldY == cameraY) {
			scrollSpeedX = scrollSpeedY = 40<<16; // reset speed
		}
	}

	/**
     * Ограничивает камеру границами карты.
     * После этого вид можно безопасно отрисовывать.
     */
	public final void clampCamera() {
		if (cameraX >= cameraMaxX) {
			cameraX = cameraMaxX;
			canScrollRight = false;
		}

		if (cameraX <= cameraMinX) {
			cameraX = cameraMinX;
			canScrollLeft = false;
		}

		if (cameraY >= cameraMaxY) {
			cameraY = cameraMaxY;
			canScrollDown = false;
		}

		if (cameraY <= cameraMinY) {
			cameraY = cameraMinY;
			canScrollUp = false;
		}
	}

	/**
     * Обновляет текущее состояние уровня.
     * Продвигает анимации, перемещения объектов и камеру.
     */
	public final void update(int delta) {
		if (FruitGame.totalTimeMs -lastTick >= 40) {
			lastTick = FruitGame.totalTimeMs;

			// animate level
			FruitGame.updateBounce();

			if (jumping) {
				jumpTimer += 9;

				// bounce under gravity
				jumpOffset = ((((jumpTimer<<16) / 10 * 981 / 100 >> 1) + jumpVelocity) * jumpTimer / 10 + jumpPosition) >> 16;

				if (jumpOffset >= 0) {
					jumpOffset = 0;
					// On landing the velocity reverses and keeps 60%; the bounce stops once it is
					// nearly zero.
					jumpVelocity = -((((jumpTimer - 9)<<16) / 10 * 981 / 100) + jumpVelocity) * 6 / 10;
					jumpPosition = jumpOffset<<16;
					jumpTimer = 0;

					if (jumpVelocity >= -10) {
						jumping = false;
					}
				}
			}
		}

		if (System.currentTimeMillis() - animTime >= 100L) {
			// The backdrop pulse frame repeats 0, 1, 2 every 100 ms.
			if (++pulseFrame >= 3) pulseFrame = 0; animTime = System.currentTimeMillis();
		}

		if (animated) {
			int frame = 0;

			// animate tiles
			if (!holdingA) {
				if (System.currentTimeMillis() - frameATime >= 100L) {
					// The frame climbs every 100 ms to the last entry, holds it for a second, then
					// restarts at 0.
					if (++frameA >= frameSetA.length) {
						--frameA;
						holdingA = true;
					}
					frameATime = System.currentTimeMillis();
				}
			} else {
				if (System.currentTimeMillis() - frameATime >= 1000L) {
					holdingA = false;
					frameA = 0;
					frameATime = System.currentTimeMillis();
				}
			}

			if (!holdingB) {
				if (System.currentTimeMillis() - frameBTime >= 100L) {
					// Both tile counters are limited by frameSetA's length; all three frame sets
					// have 8 entries.
					if (++frameB >= frameSetA.length) {
						--frameB;
						holdingB = true;
					}
					frameBTime = System.currentTimeMillis();
				}
			} else {
				if (System.currentTimeMillis() - frameBTime >= 1000L) {
					holdingB = false;
					frameB = 0;
					frameBTime = System.currentTimeMillis();
				}
			}
		}

		updateItems();

		// While paused, items and animations still run but movers, timers and the camera do not.
		if (FruitGame.paused) {
			// blink
			if (System.currentTimeMillis() - blinkTime >= 500L) {
				blinkOn = !blinkOn;
				blinkTime = System.currentTimeMillis();
			}

			return;
		}

		if (FruitGame.player.direction != 5) {
			// update movers
			Walker f;

			for (int i = 0; i < moverCount; ++i) {
				f = movers[i];

				if (f.large || f.moveState != 0) {
					f.advance(delta);
				}
			}
		}

		if (hasTimer) {
			// change state for flashing blocks
			if (FruitGame.totalTimeMs -flashTime >= 2000L) {
				flashTime = FruitGame.totalTimeMs;
				flashOn = !flashOn;
			}
		}

		moveCamera(delta, false);
	}

	/**
     * Ищет клетку слоя анимации с парным значением (отличается младшим битом).
     * Возвращает индекс клетки или -1.
     */
	public final int findTile(int base) {
		int len = mapWidth * mapHeight;
		// Clears bit 0 and sets it to the opposite of base's bit 0: 4 becomes 5, 5 becomes 4.
		int partner = base &~1 | (base+1) &1;

		for (int i=0; i<len; i++) {
			if (animLayer[i] == partner) {
				return i;
			}
		}

		return -1;
	}

	/**
     * Проверяет, что находится в клетке: дверь, монстры, движущиеся объекты или предметы.
     * Возвращает тип найденного и запоминает его индекс в hitIndex.
     */
	public final byte probeTile(int x, int y, boolean checkMonsters, boolean checkMovers, boolean checkItems, boolean checkDoor, int ignore) {
		int pos = x + y * mapWidth;
		int px, py, left, top, padLeft, padRight, padTop, padBottom;

		hitIndex = -1;

		// Result 9 means the door, checked before anything else.
		if (checkDoor && doorCol == x && doorRow == y) return 9;

		if (checkMonsters) {
			px = x * 24;
			py = y * 24;

			for (int i=0; i<monsterCount; i++) {
				if (i != ignore && FruitGame.monsters[i].active) {
					padLeft = padRight = padTop = padBottom = 0;

					// With no ignored monster, the hit box widens toward the monster's last direction
					// by 7 px to cover a monster between cells.
					if (ignore == -1) {
						switch (FruitGame.monsters[i].lastDirection) {
							case 1: padRight = padLeft = 7; break;
							case 2: padRight = 7; break;
							case 3: padBottom = padTop = 7; break;
							case 4: padBottom = 7; break;
						}
					}

					left = (FruitGame.monsters[i].posX >>16) - 24 -padLeft;
					top = (FruitGame.monsters[i].posY >>16) - 24 -padTop;

					// The comparison is strict, so a monster exactly one cell away does not count as
					// a hit.
					if (px > left && px < left + 48 +padRight && py > top && py < top + 48 +padBottom) {
						hitIndex = (byte)i;

						return FruitGame.monsters[i].kind;
					}
				}
			}
		}

		if (checkMovers) {
			for (int i=0; i<moverCount; i++) {
				if (movers[i] == null) continue;

				if (movers[i].tileIndex == pos) {
					hitIndex = (byte)i;

					return movers[i].category;
				}
			}
		}

		if (checkItems) {
			for (int i=0; i<itemCount; i++) {
				if (itemKind[i] != -1 && cellX[i] == x && cellY[i] == y) {
					hitIndex = (byte)i;

					return itemKind[i];
				}
			}
		} else {
			return 0;
		}

		return 0;
	}

	/**
     * Запускает полёт собранного предмета к счётчику.
     */
	public final void collectItem(int i) {
		int startX = FruitGame.viewX + ((pixelX[i] + cameraX)>>16) -3;
		int startY = FruitGame.viewY + ((pixelY[i] + cameraY)>>16) + 24 -30;

		pixelX[i] = startX<<16;
		pixelY[i] = startY<<16;

		// velocity is a fifth of the path to the counter, so it arrives after five updates.
		velocityX[i] = ((FruitGame.viewX +1 - startX)<<16) / 5;
		velocityY[i] = ((FruitGame.viewY -2 - startY)<<16) / 5;
		frame[i] = 0;

		// When the last item is taken the flash starts, and drawCounter then slides the counter
		// away.
		if (--remaining == 0) {
			FruitGame.flashFrames = 1;
		}
	}

	/**
     * Отрисовывает счётчик оставшихся предметов.
     */
	public final void drawCounter(Graphics g) {
		int tens = 0;
		int units = 0;
		int x, y;

		x = FruitGame.viewX +1;
		y = FruitGame.viewY -2;

		if (counterY > -60) {
			FruitGame.itemSprite.screenX = x;
			FruitGame.itemSprite.screenY = y + counterY;
			FruitGame.itemSprite.setFrame(9);
			FruitGame.itemSprite.paint(g);

			y += 7;

			// Two digits only, so the counter shows counts from 0 to 99.
			tens = remaining / 10;
			units = remaining % 10;

			FruitGame.digitSprite.screenX = x + 30;
			FruitGame.digitSprite.screenY = y + counterY;
			FruitGame.digitSprite.setFrame(tens);
			FruitGame.digitSprite.paint(g);

			FruitGame.digitSprite.screenX += 11;
			FruitGame.digitSprite.setFrame(units);
			FruitGame.digitSprite.paint(g);

			// After everything is collected the counter slides up one pixel per frame until it
			// passes -60.
			if (remaining == 0) --counterY;
		}
	}

	/**
     * Прокручивает камеру по нажатым клавишам.
     */
	public final void moveCameraByInput(int delta) {
		canScrollUp = true;
		canScrollDown = true;
		canScrollLeft = true;
		canScrollRight = true;

		// Keys move the view the opposite way: pressing left raises cameraX, which shows more of
		// the left side.
		if (FruitGame.keyLeft) cameraX += ((TileWalker.speedX <<2) * delta / 1024);
		if (FruitGame.keyRight) cameraX -= ((TileWalker.speedX <<2) * delta / 1024);
		if (FruitGame.keyUp) cameraY += ((TileWalker.speedY <<2) * delta / 1024);
		if (FruitGame.keyDown) cameraY -= ((TileWalker.speedY <<2) * delta / 1024);

		clampCamera();
	}

	/**
     * Рисует HUD уровня.
     * Показывает номер уровня, количество очков и стрелки прокрутки.
     */
	public final void drawHud(Graphics g) {
		Font f = g.getFont();
        int headerOffset = FruitGame.centerY - (((f.getHeight() + 2) * 2) >> 1);

		String text = new StringBuffer("Уровень:").append((FruitGame.currentLevel + 1)).toString();
		FruitGame.drawText(g, text, -1, headerOffset, -1);
		headerOffset += f.getHeight() + 2;

		FruitGame.drawText(g, new StringBuffer("Очки:").append(FruitGame.score).toString(), -1, headerOffset, -1);

		int[] xs = {0, -1, 1, 0, 0};
		int[] ys = {0, 0, 0, -1, 1};

		// The four black offsets are drawn first and white at offset 0 last, outlining each arrow.
		for (int i = xs.length - 1; i >= 0; --i) {
			if (i == 0) {
				g.setColor(255, 255, 255);
			} else {
				g.setColor(0);
			}

			int x = xs[i];
			int y = ys[i];

			if (blinkOn) continue;

			// Arrows point the way there is more map to see; clampCamera clears the flags at the
			// edges.
			if (canScrollDown) {
				for (int j = 0, px = FruitGame.centerX + x, py = FruitGame.viewY + y + 1; j < 5; ++j, ++py) {
					g.drawLine(px - j, py, px + j, py);
				}
			}

			if (canScrollUp) {
				for (int j = 0, px = FruitGame.centerX + x, py = FruitGame.viewY + FruitGame.viewHeight - 2 + y; j < 5; ++j, --py) {
					g.drawLine(px - j, py, px + j, py);
				}
			}

			if (canScrollRight) {
				for (int j = 0, px = FruitGame.viewX + x + 1, py = FruitGame.centerY + y; j < 5; ++j, ++px) {
					g.drawLine(px, py - j, px, py + j);
				}
			}

			if (canScrollLeft) {
				for (int j = 0, px = FruitGame.viewX + FruitGame.viewWidth - 2 + x, py = FruitGame.centerY + y; j < 5; ++j, --px) {
					g.drawLine(px, py - j, px, py + j);
				}
			}
		}
	}

	/**
     * Извлекает один элемент размером size бит со смещения offset (в битах)
     * и записывает его в dst[pos].
     */
	public final void unpackBits(int size, int offset, byte[] src, int pos, byte[] dst) {
		// Bits are taken most-significant first: z is the index (7 = top bit) of the element's
		// first bit inside byte offset>>3. Example: offset 13, size 4 gives z = 2, delta = -1, so
		// the element spans two bytes.
		int z = 7 - (offset & 7); // bit position in the first byte
		// delta is how far the element's lowest bit sits above bit 0 of the first byte; a negative
		// value means the element runs into the next byte by -delta bits.
		int delta = z - size + 1;

		if (delta >= 0) {
			// copy from a single byte
			dst[pos] = (byte)((src[offset >> 3] >> delta) & ((1 << size) -1));
		} else {
			// copy from two bytes
			int mod = -delta;

			// The high size-mod bits come from the low end of the first byte and are shifted up to
			// leave room for the mod bits that follow.
			dst[pos] = (byte)((src[offset >> 3] & ((1 << (size - mod)) -1)) << mod);
			// The remaining mod bits are the top bits of the next byte. Example: size 4, mod 1
			// takes 3 bits from the first byte and 1 bit from the second.
			dst[pos] |= (byte)((src[(offset >> 3) + 1] >> (8 - mod)) & ((1 << mod) -1));
		}
	}

	/**
     * Читает упакованный слой карты; при dst == null пропускает его.
     */
	public final void readLayer(byte[] dst) {
		byte[] src;

		int elementSize = 0;
		int size = 0;
		int offset = 0;

		try {
			elementSize = input.readByte();
			// Byte count is the bit count rounded up: 3 bits over a 5x5 map is 75 bits, which is
			// (75-1)/8+1 = 10 bytes. This must match the file exactly, or every later read shifts.
			size = (elementSize * mapWidth * mapHeight - 1) / 8 + 1;

			if (dst != null) {
				src = new byte[size];

				FruitGame.readFully(input, src, 0, size);
			} else {
				FruitGame.skipFully(input, size);

				return;
			}

			// Elements lie back to back with no padding, so offset grows by elementSize for every
			// cell.
			for (int i = 0; i < dst.length; ++i) {
				unpackBits(elementSize, offset, src, i, dst);
				offset += elementSize;
			}
		} catch (IOException e) {
		}
	}

	/**
     * Загружает карту и объекты уровня.
     * Заполняет параметры игрока, объектов и слои тайлов.
     */
	public final void loadLevel(int index) {
		try {
			// Levels are stored one after another with no index, so every earlier level has to be
			// read through to reach the requested one.
			for (int lev = 0; lev <= index; ++lev) {
				mapWidth = (input.readByte() & 0xff);
				mapHeight = (input.readByte() & 0xff);

				if (lev == index) {
					groundLayer = new byte[mapWidth * mapHeight];
					frameLayer = new byte[mapWidth * mapHeight];
					animLayer = new byte[mapWidth * mapHeight];

					readLayer(groundLayer);
					readLayer(frameLayer);
					readLayer(animLayer);

					tileLayer = new byte[mapWidth * mapHeight];

					// copy the ground layer
					for (int i = 0; i < mapWidth * mapHeight; ++i) {
						tileLayer[i] = groundLayer[i];
					}
				} else {
					// dummy read
					readLayer(null);
					readLayer(null);
					readLayer(null);
				}

				if (lev == index) {
					monsterCount = input.readByte();
					moverCount = input.readByte();
					itemCount = input.readByte();

					if (itemCount > 0) {
						cellX = new byte[itemCount];
						cellY = new byte[itemCount];
						itemKind = new byte[itemCount];
						pixelX = new int[itemCount];
						pixelY = new int[itemCount];
						velocityX = new int[itemCount];
						velocityY = new int[itemCount];
						frame = new byte[itemCount];
					}

					if (moverCount > 0) {
						movers = new Walker[moverCount];
					}

					if (monsterCount > 0) {
						FruitGame.monsters = new Monster[monsterCount];
					}
				} else {
					// dummy read
					input.readShort();
					input.readByte();
				}

				int objCount = (input.readByte() & 0xff);
				int pos;
				byte x, y, kind;

				for (int i = 0; i < objCount; ++i) {
					// A position is one unsigned byte, so objects can only sit in the first 256
					// cells of a map.
					pos = (input.readByte() & 0xff);

					x = (byte)(pos % mapWidth);
					y = (byte)(pos / mapWidth);
					kind = input.readByte();

					if (lev == index) {
						if (kind >= 16) { // items
							// remaining is both the insertion index and the count of items still
							// to collect, so it must start at zero and is only raised here.
							cellX[remaining] = x;
							cellY[remaining] = y;
							pixelX[remaining] = (x*24)<<16;
							pixelY[remaining] = (y*24)<<16;
							frame[remaining] = -1;
							itemKind[remaining++] = kind;
						} else {
							if (kind == 15) {
								doorCol = x;
								doorRow = y;
								doorPixelX = doorCol * 24 <<16;
								doorPixelY = doorRow * 24 <<16;
							} else { // regular objects
								if (kind >= 7) {
									// moverNext is incremented inside the argument list, so
									// moverNext - 1 passes the slot just written.
									movers[moverNext++] = new Walker(x, y, kind, categories[kind], moverNext -1);

									if (kind <= 10) {
										// Cells holding a mover are stored as -(index+1) in
										// tileLayer; drawScene decodes v < 0 back to movers[-v-1].
										tileLayer[pos] = (byte)-moverNext;

										hasBlocks = true;
									} else {
										hasPlatforms = true;
									}
								} else if (kind >= 1) {
									FruitGame.monsters[monsterNext] = new Monster(x, y, kind, categories[kind], monsterNext++);
								} else {
									startColumn = x;
									startRow = y;
								}
							}
						}
					}
				}
			}

			// prepare the draw order
			drawOrder = new byte[monsterCount +1]; // include player

			int i = 0;

			for (; i < drawOrder.length -1; ++i) {
				drawOrder[i] = (byte)i;
			}

			// the player has no monster index
			drawOrder[i] = -1;

			// The stream is closed and dropped after one level, so load must open a fresh stream
			// before loading again.
			input.close();
			input = null;

			System.gc();
		} catch (IOException e) {
			try {
				input.close();
			} catch (IOException e2) {
			}
		}
	}

	/**
     * Подготавливает ресурсы уровня.
     * Загружает фон, служебные иконки и состояние слоёв уровня.
     */
	public final boolean load(int depth) {
		try {
			InputStream in = FruitFactory.gameCanvas.getClass().getResourceAsStream("/Levels.bin");
			input = new DataInputStream(in);

			spriteSets = new Sprite[input.readByte() & 0xff];
			input.readByte();

			loadLevel(depth);

			int value;

			for (int i=0; i<mapWidth * mapHeight; ++i) {
				// Ground values of 3 and above use the extra tile sheet drawn at
				// tileImages[24..32].
				if ((value = groundLayer[i]) >= 3) { // these tiles are additional
					hasExtra = true;
				}

				// The last ground value below 3 found in the scan decides the variant, which
				// selects the tile sheet and backdrop pattern.
				if (value < 3) { // grab type
					variant = (byte)value;
				}

				if ((value = animLayer[i]) == 4) {
					hasTimer = true;
				} else if (value >= 6 && value <= 8) {
					animated = true;
				}
			}

			if (hasTimer) flashTime = FruitGame.totalTimeMs;

			if (animated) {
				frameB = (byte)(frameSetA.length >>1);
				frameATime = frameBTime = System.currentTimeMillis();
			}

			initCamera();

			// The bounds grow by the backdrop strip height (31 px) so the strip above the map
			// stays in view.
			cameraMaxY += 31 << 16; // leave room for the scroll background
			cameraMinY += 31 << 16;

			animTime = System.currentTimeMillis();

			// randomly fill the backdrop
			byte[] groups = null;

			switch (variant) {
				case 0:
					groups = new byte[] {1, 2, 3, -1,
										0, 2, 3, -1,
										0, 1, 3, -1,
										0, 1, 2, -1};
					break;
				case 1:
					groups = new byte[] {1, 3, -1,
										0, 3, -1,
										1, 3, -1,
										0, 1, -1};
					break;
				case 2:
					groups = new byte[] {1, 2, 3, -1,
										0, 2, 3, -1,
										1, 3, -1,
										0, 1, 2, -1};
					break;
			}

			byte piece = (byte)(GameData.randomBits() % 4);

			backdrop[0] = piece;

			// For each slot, skip piece groups to reach group number piece, then pick one random
			// entry from it as the next frame.
			for (int slot=1, start, end, i; slot<backdrop.length; ++slot) {
				start = 0;
				for (i=0; i<piece; ++i) {
					for (; start<groups.length; ++start) {
						if (groups[start] == -1) {
							break;
						}
					}
					
					++start;
				}

				end = start;
				// find the end of the selected group
				for (; end<groups.length; ++end) {
					if (groups[end] == -1) break;
				}

				// The modulo stays below the group length, so the pick never lands on the -1
				// marker.
				piece = groups[start + (GameData.randomBits() % (end - start)/*size of selected group */)];

				backdrop[slot] = piece;
			}

			bobEven = -50;
			bobFixed = bobEven<<16;

			bobbing = true;

			// The bounce starts 55 px above rest, with the timer one step in so the first update
			// already moves it.
			jumpOffset = -55;
			jumpTimer = 9;
			jumpPosition = jumpOffset<<16;
			jumping = true;

			lastTick = FruitGame.totalTimeMs;
			jumpVelocity = bobTimer = bobVelocity = 0;

			return true;
		} catch (IOException e) {
		}

		return false;
	}

	/**
     * Загружает спрайты уровня.
     * Создаёт объекты изображений для программной отрисовки кадров.
     */
	public final void loadSprites() {
		byte[] res = new byte[] {4, 5, 7, 25};
		byte[] resBackdrop = new byte[] {32, 33, 34};

		// The backdrop sprite survives between levels, so it is only created once.
		if (FruitGame.level.backdropSprite == null) {
			FruitGame.level.backdropSprite = new Sprite(null, resBackdrop[variant], 59, 31);
		}

		spriteSets[variant] = new Sprite(null, res[variant], 24, 24);

		if (hasExtra) {
			spriteSets[res.length - 1] = new Sprite(null, res[res.length -1], 24, 24);
		}

		tileImages = new Image[24 + 9];

		// Tile frames are drawn once into small images so each frame is drawn with drawImage and
		// the sheet can be freed.
		for (int i=0, end=spriteSets[variant].frameCount; i<end; i++) {
			tileImages[i] = Image.createImage(24,24);

			Graphics g = tileImages[i].getGraphics();

			spriteSets[variant].screenX = 0; // reset for drawing on the offscreen image
			spriteSets[variant].screenY = 0;
			spriteSets[variant].setFrame(i);
			spriteSets[variant].paint(g);
		}

		spriteSets[variant].releaseImage(); // free normal res
		spriteSets[variant] = null;

		if (hasExtra) {
			for (int i=0, j=res.length -1; i<9; i++) {
				tileImages[24 + i] = Image.createImage(24,24);

				Graphics g = tileImages[24 + i].getGraphics();

				spriteSets[j].screenX = 0; // reset for drawing on the offscreen image
				spriteSets[j].screenY = 0;
				spriteSets[j].setFrame(i);
				spriteSets[j].paint(g);
			}

			spriteSets[res.length -1].releaseImage(); // free normal res
			spriteSets[res.length -1] = null;
		}

		// place player in the initial position
		FruitGame.player.setCell(startColumn, startRow);

		moveCamera(0, true);
	}

	/**
     * Вычисляет границы камеры уровня.
     * Не даёт показывать пустоту за пределами карты.
     */
	public final void initCamera() {
		int x = 24 * mapWidth;

		// A map wider than the view scrolls from 0 down to -(mapPixels - view); a narrower one is
		// fixed and centered.
		if (FruitGame.viewWidth < x) {
			cameraMaxX = 0;
			cameraMinX = -x + FruitGame.viewWidth<<16;

			// One backdrop piece is 59 px wide; the count is rounded up so the map width is fully
			// covered.
			backdrop = new byte[x / 59 + (x %59 == 0 ? 0 : 1)];
		} else {
			// (view - map)/2 in 16.16, as <<15 multiplies by 65536/2.
			cameraMaxX = FruitGame.viewWidth - x<<15;
			cameraMinX = cameraMaxX;

			backdrop = new byte[FruitGame.viewWidth / 59 + (FruitGame.viewWidth %59 == 0 ? 0 : 1)];

			overflowing = true;
			overflowWidth = (short)x;
		}

		x = 24 * mapHeight + 31; // scroller height

		if (FruitGame.viewHeight < x) { // if too large
			cameraMaxY = 0;

			cameraMinY = -x + FruitGame.viewHeight<<16;
		} else {
			cameraMaxY = (FruitGame.viewHeight - x)<<15;
			cameraMinY = cameraMaxY;
		}
	}
}
