import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class FruitGame extends GameCanvas implements Runnable, PlayerListener {

	private static final byte SCENE_LOGO = 4;
	private static final byte SCENE_MENU = 1;
	private static final byte SCENE_GAME = 2;
	private static final byte SCENE_END = 3;

	private static final byte SCENE_LEVEL_SELECT = 5;
	private static final byte SCENE_CREDIT = 7;

	private static FruitFactory app;
	private volatile Thread gameThread;

	public boolean loading = true;

	public static boolean repaintNeeded = false;

	public static boolean keyAny;
	public static boolean keyUp;
	public static boolean keyDown;
	public static boolean keyLeft;
	public static boolean keyRight;
	public static boolean keyFire;
	public static boolean softLeft;
	public static boolean softRight;
	public static boolean keyPound;

	public static boolean inputEnabled = true;

	public static String errorText;
	public static boolean failed;

	public static long lastTimeMs;
	public static long stateStartMs;
	public static int frameMs;
	public static int screenWidth;
	public static int screenHeight;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int centerX;
	public static int centerY;
	public static int halfViewWidth;
	public static int halfViewHeight;

	private static FruitGame instance;

	public static Level level;

	public static int currentLevel;
	public static int unlockedLevels;
	public static byte phase;
	public static TileWalker player;
	public static Monster[] monsters;

	public static Sprite[] ninaSprites;
	public static Sprite[] monsterSprites;

	public static Sprite itemSprite;
	public static Sprite digitSprite;
	public static Sprite doorSprite;
	public static byte flashFrames;
	public static Sprite blockSprite;
	public static Image logoImage;

	public static boolean paused;

	public byte menuIndex;
	public static int bgOffsetX;
	public static int bgOffsetY;

	public Image backBuffer;
	public Image rawImageA;
	public Image rawImageB;
	public Image rawImageC;
	public Image rawImageD;
	public Image mirrorImageA;
	public Image mirrorImageB;
	public Image mirrorImageC;
	public Image mirrorImageD;
	public Image mainImage;
	public Image topImage;
	public Image iconsImage;
	public Image midImage;
	public Image buttonsImage;
	public Image titleImage;

	public int animFrame;
	public static int logoY;
	public int scrollX;
	public int hopOffset;
	public boolean hopFalling;
	public int screenPosY;
	public int scrollPhase;
	public short[] particleX;
	public short[] particleY;
	public byte[] particleKind;
	public byte[] particlePhase;
	public boolean endScene;
	public int ninaFrame;
	public int fallY;
	public int winFrameIndex;
	public short dropY;
	public short dropSpeed;
	public static boolean soundOn;

	private byte state = SCENE_LOGO;
	private byte transitionStep;

	public static boolean hidden = false;
	private static boolean loadingActive;
	private static int progressDone;
	private static int progressTotal;
	private static int barX;
	private static int barY;
	private static int barWidth;
	private static int barHeight;

	public static long totalTimeMs;

	public Vector textLines;
	public static Vector textStyles;
	public boolean textOpen;
	public int textIndex;
	public int textScrollY;
	public int textHeight;

	public static int score;
	public static int levelTime;
	public boolean quitOpen;
	public boolean showLine;
	public boolean titleShown = true;
	public boolean newHighScore;
	public long animMs;
	public long menuFrameMs;
	public int animFrameIdx;
	public boolean showCorner;
	public int letterSpacing = 90;
	public int creditsMinX;
	public int[] letterIndexes;
	public int creditsX;
	public int creditsWave;
	public int creditsWave2;
	public int starCount;
	public int[] starX;
	public int[] starY;
	public int[] starZ;
	public int[] projX;
	public int[] projY;
	public int[] projZ;
	public int angleA;
	public int angleB;
	public int angleC;
	public static byte[] midiData;
	public static boolean midiLoop;
	public static Player midiPlayer;

	public final void hideNotify() {
		clearKeys();
		hidden = true;
		repaintNeeded = true;
		releaseMusic();
	}

	public final void showNotify() {
		clearKeys();
		hidden = false;
		repaintNeeded = true;
	}

	public final void sizeChanged(final int w, final int h) {
		screenWidth = w;
		screenHeight = h;
		viewWidth = screenWidth;
		viewHeight = screenHeight;
		halfViewWidth = viewWidth >> 1;
		halfViewHeight = viewHeight >> 1;
		viewX = (screenWidth - viewWidth) >> 1;
		viewY = (screenHeight - viewHeight) >> 1;
		centerX = viewX + halfViewWidth;
		centerY = viewY + halfViewHeight;

		barWidth = viewWidth - 16;
		barHeight = 2;
		barX = centerX - (barWidth >> 1);
		barY = screenHeight - barHeight - 2;
	}

	public static final void readBytes(final DataInputStream stream,
			final byte[] buffer, final int offset, final int length)
			throws IOException {
		int done = 0;
		do {
			final int read = stream.read(buffer, offset + done, length - done);
			done += read;
			if (read <= 0) {
				break;
			}
		} while (done < length);
	}

	public static final void readFully(final DataInputStream stream,
			final byte[] buffer, final int offset, final int length)
			throws IOException {
		int done = 0;
		do {
			final int read = stream.read(buffer, offset + done, length - done);
			done += read;
			if (read <= 0) {
				break;
			}
		} while (done < length);
	}

	public static final void skipFully(final DataInputStream stream, final int count)
			throws IOException {
		int done = 0;
		do {
			final int skipped = stream.skipBytes(count - done);
			done += skipped;
			if (skipped <= 0) {
				break;
			}
		} while (done < count);
	}

	public static final Vector wrapText(final String text, final int maxWidth,
			final Font font) {
		byte currentStyle = 0;
		textStyles = new Vector();
		final Vector lines = new Vector();
		final StringBuffer word = new StringBuffer(32);
		final StringBuffer line = new StringBuffer(64);
		final int spaceWidth = font.stringWidth(" ");
		for (int index = 0; index < text.length(); ++index) {
			final boolean isLast = (index == text.length() - 1);
			char ch;
			if ((ch = text.charAt(index)) == ' ' || ch == '@' || ch == '$'
					|| isLast) {
				if (ch != '@' && ch != '$' && ch != ' ' && isLast) {
					word.append(ch);
				}
				if (ch == '@') {
					currentStyle = 0;
				} else if (ch == '$') {
					currentStyle = 1;
				}
				final String wordText = word.toString();
				final int wordWidth = font.stringWidth(wordText);
				int lineWidth;
				if ((lineWidth = font.stringWidth(line.toString()))
						+ spaceWidth + wordWidth >= maxWidth) {
					if (line.length() > 0) {
						lines.addElement(line.toString());
						textStyles.addElement(new Byte(currentStyle));
						line.delete(0, line.length());
					}
					line.append(wordText);
				} else {
					if (line.length() > 0) {
						line.append(' ');
					}
					line.append(wordText);
				}
				if (ch == '@' || ch == '$') {
					lines.addElement(line.toString());
					textStyles.addElement(new Byte(currentStyle));
					line.delete(0, line.length());
				}
				word.delete(0, word.length());
			} else if (ch == '|') {
				word.append('@');
			} else {
				word.append(ch);
			}
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
			textStyles.addElement(new Byte(currentStyle));
			line.delete(0, line.length());
		}
		return lines;
	}

	public final void updateScore() {
		computeScore();
		for (int slot = 0; slot < 3; ++slot) {
			if (GameData.highScores[slot] < score) {
				// shift lower entries down one place before inserting
				for (int k = 2; k > slot; --k) {
					GameData.highScores[k] = GameData.highScores[k - 1];
				}
				GameData.highScores[slot] = score;
				newHighScore = true;
				break;
			}
		}
		for (int index = 0; index < 50; ++index) {
			GameData.levelTimes[index] = 0;
		}
	}

	public static final byte getFruitKind(final int index) {
		final byte[] kinds = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 3, 2, 3, 2, 3, 0, 1,
				0, 0, 3, 2, 4, 3, 4, 0, 1, 3, 4, 4, 4, 2, 5, 1, 4, 3, 1, 2, 2, 2,
				4, 1, 0, 2, 4, 1, 2, 1, 1, 2, 2 };
		return kinds[index];
	}

	public static final byte getFruitPrice(final int index) {
		final byte[] prices = { 4, 1, 8, 2, 3, 7, 4, 2, 5, 2, 3, 6, 6, 8, 4, 7,
				8, 10, 3, 4, 5, 5, 5, 9, 4, 4, 9, 8, 8, 8, 7, 5, 4, 8, 3, 5, 6,
				7, 3, 8, 5, 12, 6, 15, 6, 3, 3, 5, 5, 1 };
		return prices[index];
	}

	public static final byte getFruitTier(final int index) {
		final byte[] tiers = { 1, 1, 1, 1, 1, 2, 1, 2, 0, 0, 0, 1, 1, 0, 2, 1,
				2, 2, 0, 0, 1, 2, 1, 2, 2, 0, 0, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2,
				2, 2, 2, 0, 0, 0, 1, 0, 0, 0, 0, 0, 2 };
		return tiers[index];
	}

	public static final String twoDigits(final int value) {
		return new StringBuffer(
				value < 10 ? "0" : "").append(value)
				.toString();
	}

	public static final void drawCheckerboard(final Graphics graphics) {
		int y = bgOffsetY;
		int row = 0;
		while (y < screenHeight) {
			int x = bgOffsetX;
			int col = 0;
			while (x < screenWidth) {
				if (((col + row) & 0x1) == 0) {
					graphics.setColor(134, 155, 197);
				} else {
					graphics.setColor(155, 176, 218);
				}
				graphics.fillRect(x, y, 25, 25);
				x += 25;
				++col;
			}
			y += 25;
			++row;
		}
		--bgOffsetX;
		--bgOffsetY;
		if (bgOffsetX < -50) {
			bgOffsetX += 50;
		}
		if (bgOffsetY < -50) {
			bgOffsetY += 50;
		}
	}

	public static final int wrapAngle(int angle) {
		if (angle >= GameData.halfSineLength << 1) {
			angle -= GameData.halfSineLength << 1;
		}
		return angle;
	}

	public FruitGame(FruitFactory app, Display display) {
		super(false);
		setFullScreenMode(true);
		FruitGame.instance = this;
		FruitGame.app = app;
		FruitGame.lastTimeMs = System.currentTimeMillis();
		GameData.loadGame();
		FruitGame.screenWidth = this.getWidth();
		FruitGame.screenHeight = this.getHeight();
		FruitGame.viewWidth = FruitGame.screenWidth;
		FruitGame.viewHeight = FruitGame.screenHeight;
		FruitGame.halfViewWidth = FruitGame.viewWidth >> 1;
		FruitGame.halfViewHeight = FruitGame.viewHeight >> 1;
		FruitGame.viewX = (FruitGame.screenWidth - FruitGame.viewWidth) >> 1;
		FruitGame.viewY = (FruitGame.screenHeight - FruitGame.viewHeight) >> 1;
		FruitGame.centerX = FruitGame.viewX + FruitGame.halfViewWidth;
		FruitGame.centerY = FruitGame.viewY + FruitGame.halfViewHeight;
		FruitGame.barWidth = FruitGame.viewWidth - 16;
		FruitGame.barHeight = 2;
		FruitGame.barX = FruitGame.centerX - (FruitGame.barWidth >> 1);
		FruitGame.barY = FruitGame.screenHeight - FruitGame.barHeight - 2;
	}

	public final void startThread() {
		if (this.gameThread == null) {
			this.gameThread = new Thread(this);
			this.gameThread.start();
		}
	}

	public final void stopThread() {
		this.gameThread = null;
		errorText = null;
	}

	public final void run() {
		while (this.gameThread != null) {
			final long now;
			FruitGame.frameMs = (int) (((now = System
					.currentTimeMillis()) - FruitGame.lastTimeMs) * 1024L / 1000L);
			if (FruitGame.frameMs < 1) {
				FruitGame.frameMs = 1;
			} else if (FruitGame.frameMs > 127) {
				FruitGame.frameMs = 127;
			}
			FruitGame.lastTimeMs = now;
			if (!hidden) {
				if (!paused) {
					totalTimeMs += FruitGame.frameMs;
				}

				if (!failed) {
					try {
						this.updateState();
					} catch (final Exception e1) {
						errorText = e1.toString();
						failed = true;
					}
				}
				this.repaint(0, 0, screenWidth, screenHeight);
				try {
					this.serviceRepaints();
				} catch (final Exception e1) {
				}
			}
			while (System.currentTimeMillis() - now < 20L) {
				Thread.yield();
			}
		}
	}

	public final void setKeyState(final int keyCode, final boolean pressed) {
		keyAny = pressed;
		switch (keyCode) {

		case -7: {
			softRight = pressed;
			break;
		}
		case -6: {
			softLeft = pressed;
			break;
		}
		case KEY_NUM9: {
			break;
		}
		case KEY_POUND: {
			keyPound = pressed;
			break;
		}

		default: {
			switch (getGameAction(keyCode)) {

			case UP: {
				keyUp = pressed;
				break;
			}
			case DOWN: {
				keyDown = pressed;
				break;
			}
			case LEFT: {
				keyLeft = pressed;
				break;
			}
			case RIGHT: {
				keyRight = pressed;
				break;
			}
			case FIRE: {
				keyFire = pressed;
				break;
			}
			}
			break;
		}
		}
	}

	public final void keyPressed(final int keyCode) {
		if (loadingActive) {
			return;
		}
		if (failed) {
			FruitGame.app.destroyApp(true);
			return;
		}
		clearKeys();
		this.setKeyState(keyCode, true);
	}

	public final void keyReleased(final int keyCode) {
		if (loadingActive) {
			return;
		}
		if (failed) {
			return;
		}
		if (inputEnabled) {
			clearKeys();
			this.setKeyState(keyCode, false);
		}
	}

	public static final void clearKeys() {
		keyAny = false;
		keyUp = false;
		keyDown = false;
		keyLeft = false;
		keyRight = false;
		keyFire = false;
		softLeft = false;
		softRight = false;
		keyPound = false;
	}

	public final void enterState(final int stateId) {
		switch (stateId) {

		case SCENE_MENU:
			this.enterMenu();
			break;
		case SCENE_GAME:
			this.enterGame();
			break;
		case SCENE_END:
			this.enterEnd();
			break;
		case SCENE_LOGO:
			this.enterLogo();
			break;
		case SCENE_LEVEL_SELECT:
			this.enterLevelSelect();
			break;
		case SCENE_CREDIT:
			this.enterCredits();
			break;
		}
		clearKeys();
	}

	public final void exitState(final int stateId) {
		switch (stateId) {
		case SCENE_MENU:
			this.exitMenu();
			break;
		case SCENE_GAME:
			this.exitGame();
			break;
		case SCENE_END:
			this.exitEnd();
			break;
		case SCENE_LOGO:
			this.exitLogo();
			break;
		case SCENE_LEVEL_SELECT:
			this.exitLevelSelect();
			break;
		case SCENE_CREDIT:
			this.exitCredits();
			break;
		}
		System.gc();
	}

	public final void paint(final Graphics graphics) {
		if (repaintNeeded) {
			repaintNeeded = false;
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		graphics.setFont(GameData.defaultFont);
		if (failed) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(16777215);
			graphics.drawString("Error:", 0, 10, 0);
			if (errorText != null) {
				graphics.drawString(errorText, 0, 20, 0);
			}
			return;
		}
		if (this.loading) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.drawString("请稍等...",
					centerX
							- graphics.getFont().stringWidth("请稍等...") / 2,
					centerY - graphics.getFont().getHeight(), 0);
		} else {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if (this.transitionStep == 0) {
				switch (this.state) {

				case SCENE_MENU: {
					this.drawMenu(graphics);
					break;
				}
				case SCENE_GAME: {
					this.drawGame(graphics);
					break;
				}
				case SCENE_END: {
					this.drawEnd(graphics);
					break;
				}
				case SCENE_LOGO: {
					this.drawLogo(graphics);
					break;
				}
				case SCENE_LEVEL_SELECT: {
					this.drawLevelSelect(graphics);
					break;
				}
				case SCENE_CREDIT: {
					this.drawCredits(graphics);
					break;
				}
				}
			}
			if (System.currentTimeMillis() - this.animMs >= 250L) {
				this.animMs = System.currentTimeMillis();
				++this.animFrameIdx;
				if (this.animFrameIdx >= 3) {
					this.animFrameIdx = 0;
				}
			}
			if (this.showCorner) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0, 0, 0);
				graphics.drawLine(screenWidth - 1 - 0 - 3 - 1, screenHeight - 1
						+ 1 - this.animFrameIdx - 2, screenWidth - 1 - 2 - 3
						+ 1, screenHeight - 1 + 1 - this.animFrameIdx - 2);
				graphics.drawLine(screenWidth - 1 - 1 - 3 - 1, screenHeight - 1
						- this.animFrameIdx - 2, screenWidth - 1 - 1 - 3 + 1,
						screenHeight - 1 - this.animFrameIdx - 2);
				graphics.drawLine(screenWidth - 1 - 2 - 3 - 1, screenHeight - 1
						- 1 - this.animFrameIdx - 2, screenWidth - 1 - 3 + 1,
						screenHeight - 1 - 1 - this.animFrameIdx - 2);
				graphics.drawLine(screenWidth - 1 - 3 - 3 - 1, screenHeight - 1
						- 2 - this.animFrameIdx - 2, screenWidth - 1 + 1 - 3
						+ 1, screenHeight - 1 - 2 - this.animFrameIdx - 2);
				graphics.drawLine(screenWidth - 1 - 4 - 3 - 1, screenHeight - 1
						- 3 - this.animFrameIdx - 2, screenWidth - 1 + 2 - 3
						+ 1, screenHeight - 1 - 3 - this.animFrameIdx - 2);
				graphics.setColor(16776960);
				graphics.drawLine(screenWidth - 1 - 1 - 3, screenHeight - 1
						- this.animFrameIdx - 2, screenWidth - 1 - 1 - 3,
						screenHeight - 1 - this.animFrameIdx - 2);
				graphics.drawLine(screenWidth - 1 - 2 - 3, screenHeight - 1 - 1
						- this.animFrameIdx - 2, screenWidth - 1 - 3,
						screenHeight - 1 - 1 - this.animFrameIdx - 2);
				graphics.drawLine(screenWidth - 1 - 3 - 3, screenHeight - 1 - 2
						- this.animFrameIdx - 2, screenWidth - 1 + 1 - 3,
						screenHeight - 1 - 2 - this.animFrameIdx - 2);
			}
		}
		if (loadingActive) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(16776960);
			graphics.fillRect(barX, barY, barWidth, barHeight);
			graphics.drawRect(barX, barY, barWidth, barHeight);
			graphics.setColor(0);
			graphics.fillRect(barX + 1, barY + 1, progressDone
					* (barWidth - 1) / progressTotal, barHeight - 1);

		} else if (progressDone == 127) {
			progressDone = 0;
			graphics.setColor(0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	private synchronized void updateState() {
		if (!this.loading && this.transitionStep == 0) {
			byte next = 0;
			switch (this.state) {

			case SCENE_MENU: {
				next = this.updateMenu();
				break;
			}
			case SCENE_GAME: {
				next = this.updateGame();
				break;
			}
			case SCENE_END: {
				next = this.updateEnd();
				break;
			}
			case SCENE_LOGO: {
				next = this.updateLogo();
				break;
			}
			case SCENE_LEVEL_SELECT: {
				next = this.updateLevelSelect();
				break;
			}
			case SCENE_CREDIT: {
				next = this.updateCredits();
				break;
			}
			}
			if (next != 0) {
				this.transitionStep = 1;
				this.exitState(this.state);
				this.state = next;
			}
			return;
		}
		this.enterState(this.state);
		this.transitionStep = 0;
		this.loading = false;
	}

	public final void advanceLevel() {
		++currentLevel;
		if (currentLevel >= 50) {
			this.endScene = true;
			this.updateScore();
			currentLevel = 0;
		}
		if (currentLevel >= unlockedLevels) {
			++unlockedLevels;
		}
		GameData.saveGame();
	}

	public static final void computeScore() {
		score = 0;
		for (int index = 0; index < 50; ++index) {
			final int stored;
			if ((stored = GameData.levelTimes[index] & 0xFF) > 0) {
				score += getFruitPrice(index) * 5;
				if (stored <= 60) {
					score += 60 - stored + 1;
				}
			}
		}
	}

	public final void drawIntroBackground(final Graphics graphics) {
		if (this.backBuffer == null) {
			this.backBuffer = Image.createImage(screenWidth, screenHeight);
			final Graphics backGraphics = this.backBuffer.getGraphics();
			try {
				this.mainImage = loadImage(35);
			} catch (final IOException e1) {
			}
			int x = 0;
			int alt = 0;
			final int rowY = (centerY - 89) - 10 + 78;
			if (rowY > 0) {
				backGraphics.setColor(164, 202, 255);
				backGraphics.fillRect(0, 0, screenWidth, rowY);
				backGraphics.setColor(16777215);
				backGraphics.fillRect(0, screenHeight - rowY, screenWidth,
						rowY);
			}
			while (x < screenWidth) {
				if (alt == 0) {
					Sprite.drawFrame(backGraphics, this.mainImage, x, rowY, 0,
							0, 64, 58);
				} else {
					Sprite.drawMirroredX(backGraphics, this.mainImage, x,
							rowY, 0, 0, 64, 58);
				}
				x += 64;
				alt = ((alt != 0) ? 0 : 1);
			}
			int x2 = 0;
			int alt2 = 0;
			while (x2 < screenWidth) {
				if (alt2 == 0) {
					Sprite.drawFrame(backGraphics, this.mainImage, x2, rowY
							+ 58, 64, 0, 43, 43);
				} else {
					Sprite.drawMirroredX(backGraphics, this.mainImage, x2,
							rowY + 58, 64, 0, 43, 43);
				}
				x2 += 43;
				alt2 = ((alt2 != 0) ? 0 : 1);
			}
		}
		graphics.drawImage(this.backBuffer, 0, 0, 0);
	}

	public static final void drawShadow(final Graphics graphics, final int x,
			final int y, final int width, final int height, final int inset) {
		graphics.setColor(133, 133, 133);
		graphics.drawLine(x + 2 + inset, y + height - 2, x + width - 2 - inset,
				y + height - 2);
		graphics.drawLine(x + inset, y + height - 1, x + width - inset, y
				+ height - 1);
		graphics.drawLine(x + 2 + inset, y + height, x + width - 2 - inset, y
				+ height);
	}

	public static final int findNameIndex(final String name) {
		for (int index = 0; index < GameData.imagePaths.length; ++index) {
			if (GameData.imagePaths[index] != null
					&& GameData.imagePaths[index].compareTo(name) == 0) {
				return index;
			}
		}
		return -1;
	}

	public final boolean enterLogo() {
		try {
			this.mainImage = loadImage(8);
			this.midImage = loadImage(31);
			this.topImage = loadImage(29);
			this.titleImage = loadImage(38);
		} catch (IOException e1) {
		}
		bgOffsetX = 0;
		stateStartMs = totalTimeMs;
		return true;
	}

	public final void exitLogo() {
		this.mainImage = null;
		this.topImage = null;
		this.midImage = null;
		this.titleImage = null;
	}

	public final void drawLogo(final Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		switch (bgOffsetX) {
		case 0: {
			int width = this.titleImage.getWidth();
			int height = this.titleImage.getHeight();
			Sprite.drawFrame(graphics, this.titleImage, centerX - (width >> 1),
					centerY - (height >> 1), 0, 0, width, height);
			break;
		}
		case 1: {
			int width = this.topImage.getWidth();
			int height = this.topImage.getHeight();
			Sprite.drawFrame(graphics, this.topImage, centerX - (width >> 1),
					centerY - (height >> 1), 0, 0, width, height);
			break;
		}
		case 2: {
			int width = this.mainImage.getWidth();
			int height = this.mainImage.getHeight();
			int width1 = this.midImage.getWidth();
			int height1 = this.midImage.getHeight();
			int topY = centerY - (height + height1 + 6 >> 1);
			Sprite.drawFrame(graphics, this.midImage, centerX
					- (width1 >> 1), topY, 0, 0, width1, height1);
			Sprite.drawFrame(graphics, this.mainImage, centerX
					- (width >> 1), topY + (height1 + 6), 0, 0, width, height);
			break;
		}
		default:
			break;
		}
	}

	public final byte updateLogo() {
		if (totalTimeMs - stateStartMs >= 2000L) {
			FruitGame.clearKeys();
			FruitGame.stateStartMs = FruitGame.totalTimeMs;
			++bgOffsetX;
			if (bgOffsetX >= 3) {
				bgOffsetX = 0;
				return SCENE_MENU;
			}
		}
		return 0;
	}

	public final boolean enterMenu() {
		try {
			this.topImage = loadImage(28);
			this.midImage = loadImage(36);
			this.iconsImage = loadImage(12);
			this.buttonsImage = loadImage(10);
			FruitGame.logoImage = loadImage(30);
		} catch (IOException e1) {
		}
		FruitGame.resetBounce(-71);
		stateStartMs = totalTimeMs;
		this.animFrame = 0;
		final int logoTop = centerY - 89;
		FruitGame.logoY = (logoTop + 11 >= 0) ? logoTop + 11 : 0;
		this.scrollX = -screenWidth << 16;
		FruitGame.loadMidi("/intro.bin");
		FruitGame.startMusic(true);
		return true;
	}

	public final void exitMenu() {
		this.mainImage = null;
		this.topImage = null;
		this.midImage = null;
		this.iconsImage = null;
		FruitGame.logoImage = null;
		this.buttonsImage = null;
		this.topImage = null;
		this.mainImage = null;
		FruitGame.releaseMusic();
	}

	public final void drawMenu(final Graphics graphics) {
		if (totalTimeMs - this.menuFrameMs >= 60L) {
			this.menuFrameMs = totalTimeMs;
			++this.animFrame;
			if (this.animFrame >= 4) {
				this.animFrame = 0;
			}
		}
		if (this.textOpen) {
			int scrollY = this.textScrollY;
			drawCheckerboard(graphics);
			int line = 0;
			while (line < this.textLines.size() && scrollY < screenHeight) {
				byte style;
				if ((style = ((Byte) textStyles.elementAt(line)).byteValue()) == 1) {
					++style;
				}
				drawText(graphics, (String) this.textLines
						.elementAt(line), -1, scrollY, style);
				scrollY += graphics.getFont().getHeight();
				++line;
			}
			if ((this.animFrame & 0x3) != 0) {
				if (this.textScrollY < 0) {
					graphics.setColor(16776960);
					graphics.drawLine(
							(screenWidth >> 1) - 1 - 5 + 2, 0, (screenWidth >> 1)
									- 1 - 2, 0);
					graphics.drawLine(
							(screenWidth >> 1) - 1 - 5 + 1, 1, (screenWidth >> 1)
									- 1 - 1, 1);
					graphics.drawLine(
							(screenWidth >> 1) - 1 - 5, 2, (screenWidth >> 1)
									- 1, 2);
				}
				if (this.textScrollY + this.textHeight > screenHeight) {
					graphics.setColor(16776960);
					graphics.drawLine(
							(screenWidth >> 1) - 1 - 5, screenHeight - 1 - 2,
							(screenWidth >> 1) - 1, screenHeight - 1 - 2);
					graphics.drawLine(
							(screenWidth >> 1) - 1 - 5 + 1, screenHeight - 1 - 1,
							(screenWidth >> 1) - 1 - 1, screenHeight - 1 - 1);
					graphics.drawLine(
							(screenWidth >> 1) - 1 - 5 + 2, screenHeight - 1,
							(screenWidth >> 1) - 1 - 2, screenHeight - 1);
				}
			}
			return;
		}
		final int margin = screenWidth / 20;
		final int halfFrame = this.animFrame >> 1;
		this.drawIntroBackground(graphics);
		if (this.menuIndex == 1) {
			int y = (screenHeight - graphics.getFont().getHeight() - (graphics
					.getFont().getHeight() + 4) * 3) / 2;
			for (int slot = 0; slot < 3; ++slot) {
				drawText(graphics, new StringBuffer().append(
						slot + 1).append("/- ").append("成绩").append(": ").append(
						GameData.highScores[slot]).toString(), -1, y, 1);
				y += graphics.getFont().getHeight() + 4;
			}
		} else {
			int rowY = centerY + 46 - 10;
			if (this.titleShown) {
				Sprite.drawFrame(graphics, this.topImage, centerX - 64,
						FruitGame.logoY + Level.bobEven, 0, 0, 128, 71);
				if (totalTimeMs - Level.lastTick >= 40L) {
					Level.lastTick = totalTimeMs;
					if (Level.bobbing) {
						Level.bobTimer += 9;
						Level.bobEven = (((Level.bobTimer << 16) / 10 * 981
								/ 100 >> 1) + Level.bobVelocity)
								* Level.bobTimer / 10 + Level.bobFixed >> 16;
						if (Level.bobEven >= 0) {
							Level.bobEven = 0;
							Level.bobVelocity = -((Level.bobTimer - 9 << 16)
									/ 10 * 981 / 100 + Level.bobVelocity) * 6 / 10;
							Level.bobFixed = Level.bobEven << 16;
							Level.bobTimer = 0;
							if (Level.bobVelocity >= -10) {
								Level.bobbing = false;
							}
						}
					}
				}
			} else {
				Sprite.drawFrame(graphics, this.topImage, centerX - 64,
						FruitGame.logoY, 0, 0, 128, 71);
			}
			int leftX = margin + (this.scrollX >> 16);
			rowY -= 39;
			int rowTop = rowY;
			drawShadow(graphics, leftX, rowTop, 29, 36, 2);
			Sprite.drawFrame(graphics, this.midImage, leftX, rowY, 0 + 29
					* halfFrame, 21, 29, 36);
			int midX = leftX + (29 + margin / 2);
			drawShadow(graphics, midX, rowTop, 29, 36, 2);
			Sprite.drawFrame(graphics, this.midImage, midX, rowY, 0 + 29
					* (2 + halfFrame), 21, 29, 36);
			int rightX = screenWidth - 20 - margin + (this.scrollX >> 16);
			int rightY = rowY + (18 - this.hopOffset);
			drawShadow(graphics, rightX, rowTop, 20, 36, 0);
			Sprite.drawFrame(graphics, this.midImage, rightX, rightY, 0
					+ 20 * this.animFrame, 0, 20, 20);
			int iconX = rightX - (margin / 2 + 29);
			int iconY = rowTop + 36 - 29;
			drawShadow(graphics, iconX, rowTop, 29, 36, 2);
			Sprite.drawFrame(graphics, this.iconsImage, iconX, iconY, 29
					* (halfFrame + 3), 29, 29, 29);
			if (!this.hopFalling) {
				++this.hopOffset;
				if (this.hopOffset >= 4) {
					this.hopFalling = true;
				}
			} else {
				--this.hopOffset;
				if (this.hopOffset <= 0) {
					this.hopFalling = false;
				}
			}
			this.scrollX += 1310720 * frameMs / 1024;
			if (this.scrollX >= screenWidth << 16) {
				this.scrollX = -screenWidth << 16;
			}
		}
		if (!this.titleShown) {
			String label = GameData.menuLabels[this.menuIndex];
			if (this.menuIndex == 2) {
				label = new StringBuffer(label).append(
						": ").append(soundOn ? "开" : "关").toString();
			}
			final int labelWidth = graphics.getFont().stringWidth(label);
			final int rowH = ((22 > graphics.getFont().getHeight()) ? 22
					: graphics.getFont().getHeight());
			final int labelX = centerX - (labelWidth >> 1);
			int labelY;
			drawText(graphics, label, labelX, (labelY = screenHeight
					- rowH - 2)
					+ (rowH - graphics.getFont().getHeight() >> 1), 1);
			final int buttonY = labelY + (rowH - 22 >> 1);
			if ((this.animFrame & 0x3) != 0) {
				Sprite.drawMirroredX(graphics, this.buttonsImage, labelX
						- 10 - 5, buttonY, 0, 0, 11, 22);
				Sprite.drawFrame(graphics, this.buttonsImage, labelX
						+ labelWidth + 5, buttonY, 0, 0, 11, 22);
			}
		} else {
			Sprite.drawFrame(graphics, FruitGame.logoImage, centerX
					- (FruitGame.logoImage.getWidth() - 2) / 2, screenHeight
					- FruitGame.logoImage.getHeight(), 0, 0,
					FruitGame.logoImage.getWidth() - 2, FruitGame.logoImage.getHeight());
		}
	}

	public final byte updateMenu() {
		if (this.titleShown) {
			if (keyAny || totalTimeMs - stateStartMs >= 4000L) {
				stateStartMs = totalTimeMs;
				clearKeys();
				this.titleShown = false;
			}
			return 0;
		}
		if (this.textOpen) {
			if (keyFire || softLeft || softRight) {
				this.textLines.removeAllElements();
				this.textLines = null;
				FruitGame.textStyles.removeAllElements();
				FruitGame.textStyles = null;
				this.textOpen = false;
				clearKeys();
			}
			if (this.textHeight > screenHeight) {
				if (keyUp) {
					clearKeys();
					if (this.textScrollY < 0) {
						this.textScrollY += screenHeight * 2 / 3;
						if (this.textScrollY > 0) {
							this.textScrollY = 0;
						}
					}
				}
				if (keyDown) {
					clearKeys();
					if (this.textScrollY > screenHeight - this.textHeight) {
						this.textScrollY -= screenHeight * 2 / 3;
						if (this.textScrollY < screenHeight - this.textHeight) {
							this.textScrollY = screenHeight - this.textHeight;
						}
					}
				}
			}
			return 0;
		}
		if (softRight) {
			softRight = false;
			this.menuIndex = (byte) (GameData.menuLabels.length - 1);
		}
		if (keyLeft) {
			keyLeft = false;
			if (this.menuIndex > 0) {
				--this.menuIndex;
			} else {
				this.menuIndex = (byte) (GameData.menuLabels.length - 1);
			}
		}
		if (keyRight) {
			keyRight = false;
			if (this.menuIndex < GameData.menuLabels.length - 1) {
				++this.menuIndex;
			} else {
				this.menuIndex = 0;
			}
		}
		if (keyFire || softLeft) {
			switch (this.menuIndex) {

			case 0: {
				return SCENE_LEVEL_SELECT;
			}
			case 2: {
				soundOn = !soundOn;
				FruitGame.releaseMusic();
				if (soundOn) {
					FruitGame.loadMidi("/intro.bin");
					FruitGame.startMusic(true);
				}
				clearKeys();
				GameData.saveGame();
				break;
			}
			case 3: {
				this.textOpen = true;
				this.textLines = FruitGame
						.wrapText(
								"帮助妮娜收集@所有的美味@并且避开怪兽.@@控制妮娜:$2: 上@8: 下@4: 左@6: 右@#: 暂停@@客服电话:@010-55501234@客服EMAIL:@help%staff.@publisher.example",
								(screenWidth > 91) ? 91 : (screenWidth - 5),
								GameData.defaultFont);
				this.textHeight = this.textLines.size()
						* GameData.defaultFont.getHeight();
				this.textScrollY = (this.textHeight > screenHeight) ? 0
						: (centerY - this.textHeight / 2);
				clearKeys();
				break;
			}
			case 4: {
				this.textOpen = true;
				this.textLines = FruitGame
						.wrapText(
								"@星河无线代理发行@发行商网站:@http://www.@publisher.example@客服电话:@010-55501234@@制作人员:@开发者$Nortale@游戏设计:$Alex MARTIN@和@Ben DUVAL@制作人:$Claude PETIT@编程:$David MOREAU@和@'Max' Eric TRAN@GFX:$Felix BLANC@和@Alex MARTIN@音乐:$Gilles FAURE@发行商$Bluecrest@产品经理:$Helene ROCHE@制作人:$Ivan LAMBERT@(c) Bluecrest 2004",
								(screenWidth > 91) ? 91 : (screenWidth - 5),
								GameData.defaultFont);
				this.textHeight = this.textLines.size()
						* GameData.defaultFont.getHeight();
				this.textScrollY = (this.textHeight > screenHeight) ? 0
						: (centerY - this.textHeight / 2);
				clearKeys();
				break;
			}
			case 5: {
				FruitGame.releaseMusic();
				FruitGame.app.destroyApp(true);
				break;
			}
			}
		}
		return 0;
	}

	public final boolean enterGame() {
		FruitGame.startProgress(15);
		FruitGame.level = new Level();
		stepProgress();
		level.load(currentLevel);
		stepProgress();
		final byte[] ninaImageIdx = { 12, 13, 18,
				19, 17, 14, 15, 16, -1 };

		final byte[] monsterImageIdx = { 0, 24, 2, 22, 21,
				11 };
		FruitGame.ninaSprites = new Sprite[ninaImageIdx.length];
		try {
			stepProgress();
			ninaSprites[0] = new Sprite(
					null, ninaImageIdx[0], 29, 29);
			stepProgress();
			final Image sheet = ninaSprites[0].image;
			final int width = sheet.getWidth();
			final Image leftImage = Image.createImage(sheet, 0, 29,
					width, 29, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
			ninaSprites[FruitGame.ninaSprites.length - 1] = new Sprite(
					leftImage, 29, 29);
			ninaSprites[1] = new Sprite(
					null, ninaImageIdx[1], 36, 31);
			stepProgress();
			ninaSprites[2] = new Sprite(
					null, ninaImageIdx[2], 35, 29);
			ninaSprites[3] = new Sprite(
					null, ninaImageIdx[3], 29, 28);
			ninaSprites[4] = new Sprite(
					null, ninaImageIdx[4], 29, 25);
			stepProgress();
			FruitGame.itemSprite = new Sprite(null, 6, 30, 30);
			stepProgress();
			FruitGame.digitSprite = new Sprite(null, 1, 11, 15);
			stepProgress();
			FruitGame.doorSprite = new Sprite(null, 3, 25, 29);
			stepProgress();
			if (level.hasBlocks) {
				FruitGame.blockSprite = new Sprite(null, 23, 24, 24);
			}
			stepProgress();
			if (level.hasPlatforms) {
				FruitGame.logoImage = FruitGame.loadImage(20);
			}
			stepProgress();
			stepProgress();
		} catch (IOException e1) {
		}
		FruitGame.player = new TileWalker();
		stepProgress();
		FruitGame.level.loadSprites();
		switch (Level.variant) {
		case 0: {
			FruitGame.ninaSprites[5] = new Sprite(
					null, ninaImageIdx[5], 29, 29);
			break;
		}
		case 2: {
			FruitGame.ninaSprites[7] = new Sprite(
					null, ninaImageIdx[7], 29, 38);
		}
		case 1: {
			FruitGame.ninaSprites[6] = new Sprite(
					null, ninaImageIdx[6], 29, 28);
			break;
		}
		default:
			break;
		}
		stepProgress();
		FruitGame.monsterSprites = new Sprite[monsterImageIdx.length];
		for (int index = 0; index < FruitGame.level.monsterCount; ++index) {
			final int kind = FruitGame.monsters[index].type - 1;
			if (FruitGame.monsterSprites[kind] == null) {
				FruitGame.monsterSprites[kind] = new Sprite(
						null, monsterImageIdx[kind], 35, 36);
			}
			FruitGame.monsters[index].pickDirection();
		}
		stepProgress();
		phase = 0;
		paused = false;
		FruitGame.flashFrames = 0;
		FruitGame.levelTime = (int) totalTimeMs;
		this.endScene = false;
		this.quitOpen = false;
		finishProgress();
		FruitGame.computeScore();
		this.newHighScore = false;
		this.showCorner = false;
		FruitGame.loadMidi("/start.bin");
		FruitGame.startMusic(false);
		return true;
	}

	public final void exitGame() {
		if (level.hasBlocks) {
			FruitGame.blockSprite.releaseImage();
			FruitGame.blockSprite = null;
		}
		level.dispose();
		level = null;
		FruitGame.paused = false;
		for (int index = 0; index < FruitGame.ninaSprites.length; ++index) {
			if (FruitGame.ninaSprites[index] != null) {
				FruitGame.ninaSprites[index]
						.releaseImage();
				FruitGame.ninaSprites[index] = null;
			}
		}
		FruitGame.ninaSprites = null;
		if (FruitGame.monsterSprites != null) {
			for (int index = 0; index < FruitGame.monsterSprites.length; ++index) {
				if (FruitGame.monsterSprites[index] != null) {
					FruitGame.monsterSprites[index]
							.releaseImage();
					FruitGame.monsterSprites[index] = null;
				}
			}
			FruitGame.monsterSprites = null;
		}
		FruitGame.itemSprite.releaseImage();
		FruitGame.itemSprite = null;
		FruitGame.digitSprite.releaseImage();
		FruitGame.digitSprite = null;
		FruitGame.doorSprite.releaseImage();
		FruitGame.doorSprite = null;
		FruitGame.logoImage = null;
		FruitGame.player = null;
		this.showCorner = false;
		FruitGame.releaseMusic();
	}

	public final void drawGame(final Graphics graphics) {
		if (FruitGame.ninaSprites[0] != null) {
			if (this.quitOpen) {
				final int height = graphics.getFont().getHeight();
				final int lineY = centerY - height;
				drawCheckerboard(graphics);
				drawText(graphics, "退出", -1, lineY, 0);
				drawText(graphics, "游戏吗?", -1, lineY + height, 0);
				drawText(graphics, "是", 0, screenHeight - height, 0);
				final String noLabel = "否";
				drawText(graphics, noLabel, screenWidth
						- graphics.getFont().stringWidth(noLabel),
						screenHeight - height, 0);
				return;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setClip(viewX, viewY, viewWidth, viewHeight);
			level.drawScene(graphics);
			level.updateItems();
			level.sortDrawOrder();
			for (int index = 0; index < level.drawOrder.length; ++index) {
				byte entry;
				if ((entry = level.drawOrder[index]) == -1) {
					player.draw(graphics);
				} else {
					FruitGame.monsters[entry]
							.paint(graphics);
				}
			}
			level.drawCounter(graphics);
		}
		if (FruitGame.flashFrames > 0) {
			if ((FruitGame.flashFrames & 0x1) != 0x0) {
				graphics.setColor(16777215);
				graphics.fillRect(FruitGame.viewX,
						FruitGame.viewY, FruitGame.viewWidth,
						FruitGame.viewHeight);
			}
			--FruitGame.flashFrames;
		}
		if (FruitGame.paused) {
			FruitGame.level.drawHud(graphics);
		}
	}

	public final byte updateGame() {
		if (loadingActive) {
			softRight = false;
			return 0;
		}
		if (this.quitOpen) {
			if (!keyFire && !softLeft) {
				if (softRight) {
					this.quitOpen = false;
					softRight = false;
					this.showCorner = false;
				}
				return 0;
			}
			return SCENE_LEVEL_SELECT;
		}
		if (keyPound) {
			keyPound = false;
			if (paused) {
				Level.computeCameraTarget();
			}
			paused = (!paused);
		}
		if (keyFire || softLeft) {
			keyFire = false;
			softLeft = false;
			this.quitOpen = true;
			this.showCorner = false;
		}
		if (paused == false) {
			FruitGame.player.update(FruitGame.frameMs);
			FruitGame.level.update(FruitGame.frameMs);
			for (int index = 0; index < FruitGame.level.monsterCount; ++index) {
				FruitGame.monsters[index].update(FruitGame.frameMs);
			}
		} else {
			FruitGame.level.update(FruitGame.frameMs);
			FruitGame.level.moveCameraByInput(FruitGame.frameMs);
		}
		switch (phase) {

		case 1: {
			FruitGame.computeScore();
			this.advanceLevel();
			return SCENE_END;
		}
		case 2: {
			this.updateScore();
			GameData.saveGame();
			return SCENE_END;
		}
		case 3: {
			return SCENE_LEVEL_SELECT;
		}
		default: {
			return 0;
		}
		}
	}

	public final boolean enterEnd() {
		if (this.endScene) {
			try {
				this.topImage = loadImage(27);
				this.midImage = loadImage(6);
				this.rawImageA = loadImage(21);
				this.rawImageB = loadImage(2);
				this.rawImageC = loadImage(0);
				this.rawImageD = loadImage(11);
			} catch (IOException e1) {
			}
			this.mirrorImageA = Image.createImage(this.rawImageA, 0, 0,
					35, 36, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
			this.mirrorImageB = Image.createImage(this.rawImageB, 0, 0,
					35, 36, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
			this.mirrorImageC = Image.createImage(this.rawImageC, 0, 0,
					35, 36, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
			this.mirrorImageD = Image.createImage(this.rawImageD, 0, 0,
					35, 36, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
			FruitGame.ninaSprites = new Sprite[2];
			FruitGame.ninaSprites[0] = new Sprite(
					null, 12, 29, 29);
			FruitGame.ninaSprites[1] = new Sprite(
					null, 19, 29, 28);
			this.ninaFrame = 1536;
			this.fallY = -3801088;
			this.winFrameIndex = 0;
			this.dropY = 0;
			this.dropSpeed = 6;
			this.screenPosY = 0;
			FruitGame.resetBounce(-centerY - 21);
			this.particleX = new short[5];
			this.particleY = new short[5];
			this.particleKind = new byte[5];
			this.particlePhase = new byte[5];
			final int range = centerY - 36 + 39;
			for (int index = 0; index < 5; ++index) {
				final int px = GameData.randomBits() % screenWidth;
				final int py = GameData.randomBits() % range;
				final int kind = GameData.randomBits() % 7;
				this.particleX[index] = (short) px;
				this.particleY[index] = (short) py;
				this.particleKind[index] = (byte) kind;
				this.particlePhase[index] = -1;
			}
			FruitGame.loadMidi("/end.bin");
			FruitGame.startMusic(true);
			return true;
		}
		try {
			this.mainImage = loadImage(27);
			int rowCount = 2;
			final int halfH = screenHeight >> 3;
			if ((!this.newHighScore || phase == 2)
					&& FruitGame.levelTime > 0 && FruitGame.levelTime <= 60) {
				++rowCount;
			}
			final int blockH = (halfH + 31 + GameData.defaultFont.getHeight()
					* rowCount + 3 + (1 * rowCount - 1)) / 2;
			this.fallY = centerY - blockH;
			this.screenPosY = this.fallY + 31 + halfH / 2;
			FruitGame.resetBounce(-this.screenPosY);
			if (!this.newHighScore && phase == 2) {
				FruitGame.loadMidi("/lose.bin");
				FruitGame.startMusic(false);
			} else {
				FruitGame.loadMidi("/win.bin");
				FruitGame.startMusic(false);
			}
		} catch (IOException e1) {
		}
		return true;
	}

	public final void exitEnd() {
		if (this.endScene) {
			this.topImage = null;
			this.midImage = null;
			this.mainImage = null;
			this.mirrorImageD = null;
			this.mirrorImageC = null;
			this.mirrorImageB = null;
			this.mirrorImageA = null;
			this.rawImageD = null;
			this.rawImageC = null;
			this.rawImageB = null;
			this.rawImageA = null;
			for (int index = 0; index < FruitGame.ninaSprites.length; ++index) {
				FruitGame.ninaSprites[index]
						.releaseImage();
				FruitGame.ninaSprites[index] = null;
			}
			FruitGame.ninaSprites = null;
			this.particleY = null;
			this.particleX = null;
			this.particlePhase = null;
			this.particleKind = null;
		} else {
			this.mainImage = null;
		}
		FruitGame.releaseMusic();
	}

	public final void drawEnd(final Graphics graphics) {
		if (totalTimeMs - stateStartMs >= 60L) {
			stateStartMs = totalTimeMs;
			++this.animFrame;
			if (this.animFrame >= 4) {
				this.animFrame = 0;
			}
		}
		if (this.endScene) {
			final int baseY = centerY - 36 - 5 - 3;
			this.drawIntroBackground(graphics);
			final int blink = ((this.animFrame & 0x3) < 2) ? 1 : 0;
			final int groundY = baseY + 72 - 9;
			Sprite.drawFrame(graphics, this.mainImage, centerX - 20, groundY,
					64, 49, 40, 9);
			if (baseY + 72 - 30 - 2 + this.dropY <= -30) {
				Sprite.drawFrame(graphics, this.topImage, centerX - 46,
						centerY - 10 - 50 + Level.bobEven, 0, 31, 93, 31);
				final int step = GameData.halfSineLength * 2 / 8;
				for (int index = 0; index < 5; ++index) {
					if (this.particlePhase[index] != -1) {
						int sinePhase = 0;
						for (int k = 0; k < 8; ++k) {
							switch (this.particleKind[index]) {
							case 0:
								graphics.setColor(16711680); // red
								break;
							case 1:
								graphics.setColor(65280); // green
								break;
							case 2:
								graphics.setColor(255); // blue
								break;
							case 3:
								graphics.setColor(16776960); // yellow
								break;
							case 4:
								graphics.setColor(65535); // cyan
								break;
							case 5:
								graphics.setColor(16711935); // purple
								break;
							case 6:
								graphics.setColor(16777215); // white
								break;
							default:
								break;
							}
							graphics
									.fillRect(
											this.particleX[index]
													+ (GameData.cosine(sinePhase) * this.particlePhase[index] >> 15),
											this.particleY[index]
													+ (GameData.sineTable[sinePhase] * this.particlePhase[index] >> 15),
											2, 2);
							sinePhase += step;
						}
					}
				}
			}
			final int phaseA = this.screenPosY;
			final int bobA = -GameData.sineTable[this.screenPosY >> 8] * 10 >> 15;
			int phaseB;
			if ((phaseB = phaseA + (GameData.halfSineLength >> 2 << 8)) >= GameData.halfSineLength << 8) {
				phaseB -= GameData.halfSineLength << 8;
			}
			final int bobB = -GameData.sineTable[phaseB >> 8] * 10 >> 15;
			int phaseC;
			if ((phaseC = phaseB + (GameData.halfSineLength >> 2 << 8)) >= GameData.halfSineLength << 8) {
				phaseC -= GameData.halfSineLength << 8;
			}
			int phaseD;
			if ((phaseD = phaseC + (GameData.halfSineLength >> 2 << 8)) >= GameData.halfSineLength << 8) {
				phaseD -= GameData.halfSineLength << 8;
			}
			final int bobD = -GameData.sineTable[phaseD >> 8] * 10 >> 15;
			int phaseE;
			if ((phaseE = phaseD + (GameData.halfSineLength >> 2 << 8)) >= GameData.halfSineLength << 8) {
				phaseE -= GameData.halfSineLength << 8;
			}
			final int bobE = -GameData.sineTable[phaseE >> 8] * 10 >> 15;
			final int monsterY = groundY - 36;
			final int x1 = centerX - 9 - 35 - 5 - 17;
			drawShadow(graphics, x1, monsterY, 35, 36, 2);
			if (blink == 1) {
				Sprite.drawFrame(graphics, this.mirrorImageA, x1, monsterY + bobA,
						0, 0, 35, 36);
			} else {
				Sprite.drawFrame(graphics, this.rawImageA, x1, monsterY + bobA,
						0, 0, 35, 36);
			}
			final int x2 = centerX - 9 - 35 - 5;
			drawShadow(graphics, x2, monsterY + 5, 35, 36, 2);
			if (blink == 1) {
				Sprite.drawFrame(graphics, this.mirrorImageB, x2, monsterY
						+ 5 + bobB, 0, 0, 35, 36);
			} else {
				Sprite.drawFrame(graphics, this.rawImageB, x2,
						monsterY + 5 + bobB, 0, 0, 35, 36);
			}
			final int x3 = centerX - 9 + 19 + 5 + 17;
			drawShadow(graphics, x3, monsterY, 35, 36, 2);
			if (blink == 1) {
				Sprite.drawFrame(graphics, this.mirrorImageD, x3, monsterY + bobE,
						0, 0, 35, 36);
			} else {
				Sprite.drawFrame(graphics, this.rawImageD, x3,
						monsterY + bobE, 0, 0, 35, 36);
			}
			final int x4 = centerX - 9 + 19 + 5;
			drawShadow(graphics, x4, monsterY + 5, 35, 36, 2);
			if (blink == 1) {
				Sprite.drawFrame(graphics, this.mirrorImageC, x4, monsterY
						+ 5 + bobD, 0, 0, 35, 36);
			} else {
				Sprite.drawFrame(graphics, this.rawImageC, x4,
						monsterY + 5 + bobD, 0, 0, 35, 36);
			}
			int spriteIndex = 0;
			int walkerY = baseY + 72 - 29 - 2;
			drawShadow(graphics, this.fallY >> 16, walkerY, 29, 29, 2);
			if (this.fallY >> 16 >= centerX - 14) {
				walkerY += TileWalker.bobOffsets[this.winFrameIndex >> 16];
				spriteIndex = 1;
			}
			FruitGame.ninaSprites[spriteIndex].screenX = this.fallY >> 16;
			FruitGame.ninaSprites[spriteIndex].screenY = walkerY;
			FruitGame.ninaSprites[spriteIndex].setFrame(this.ninaFrame >> 8);
			FruitGame.ninaSprites[spriteIndex].paint(graphics);
			final int dropTop;
			if ((dropTop = baseY + 72 - 30 - 2 + this.dropY) > -30) {
				final int dropX = centerX - 15;
				Sprite.drawFrame(graphics, this.midImage, dropX, dropTop, 60, 0,
						30, 30);
			}
			if (totalTimeMs - Level.lastTick < 40L) {
				return;
			}
			for (int index = 0; index < 5; ++index) {
				if (this.particlePhase[index] != -1) {
					for (int k = 0; k < 8; ++k) {
						++this.particlePhase[index];
						if (this.particlePhase[index] > 22) {
							final int range = centerY - 36 + 39;
							this.particleX[index] = (short) (GameData
									.randomBits() % screenWidth);
							this.particleY[index] = (short) (GameData
									.randomBits() % range);
							this.particleKind[index] = (byte) (GameData
									.randomBits() % 7);
							this.particlePhase[index] = -1;
						}
					}
				} else if (GameData.randomBits() % 3 == 0) {
					this.particlePhase[index] = 0;
				}
			}
			this.screenPosY += (GameData.sineLength << 8) * frameMs
					/ 1024;
			while (this.screenPosY >= GameData.halfSineLength << 8) {
				this.screenPosY -= GameData.halfSineLength << 8;
			}
			Level.lastTick = totalTimeMs;
			if (this.fallY >> 16 < centerX - 14) {
				this.fallY += 2621440 * frameMs / 1024;
				if (this.fallY >> 16 >= centerX - 14) {
					this.ninaFrame = 0;
					return;
				}
				this.ninaFrame += 3072 * frameMs / 1024;
				if (this.ninaFrame >= 3072) {
					this.ninaFrame = 1536;
				}
				return;
			}
			this.fallY = centerX - 14 << 16;
			if (baseY + 72 - 30 - 2 + this.dropY > -30) {
				this.dropY -= this.dropSpeed;
				++this.dropSpeed;
			} else {
				FruitGame.updateBounce();
			}
			this.ninaFrame = TileWalker.winFrames[this.winFrameIndex >> 16] << 8;
			this.winFrameIndex += 524288 * frameMs / 1024;
			if (this.winFrameIndex >= TileWalker.winFrames.length << 16) {
				this.winFrameIndex = 0;
				this.ninaFrame = TileWalker.winFrames[0] << 8;
			}
			return;
		}
		drawCheckerboard(graphics);
		final int titleX = centerX - 46;
		final int titleY = this.fallY;
		Sprite.drawFrame(graphics, this.mainImage, titleX, titleY
				+ Level.bobEven, 0, 0 + ((phase == 1) ? 31 : 0), 93, 31);
		if (totalTimeMs - Level.lastTick >= 40L) {
			Level.lastTick = totalTimeMs;
			FruitGame.updateBounce();
		}
		if (this.newHighScore && phase != 1) {
			int lineY = this.screenPosY;
			drawText(graphics, "新的高分!", -1, lineY, 3);
			lineY += graphics.getFont().getHeight() + 1;
			drawText(graphics, new StringBuffer("成绩:").append(FruitGame.score)
					.toString(), -1, lineY - 1, 0);
			return;
		}
		int lineY = this.screenPosY;
		drawText(graphics, new StringBuffer("美味:").append(
				(phase == 1) ? Level.itemCount : 0)
				.toString(), -1, lineY, 0);
		lineY += graphics.getFont().getHeight() + 1;
		if (FruitGame.levelTime > 0 && FruitGame.levelTime <= 60) {
			drawText(graphics, new StringBuffer("时间:").append(
					FruitGame.levelTime).append("秒").toString(),
					-1, lineY, 0);
			lineY += graphics.getFont().getHeight() + 1;
		}
		graphics.setColor(0);
		graphics.drawLine(centerX - 35, lineY + 1, centerX
				+ 35, lineY + 1);
		graphics.setColor(16777215);
		graphics.drawLine(centerX - 35, lineY, centerX + 35,
				lineY);
		lineY += 3;
		drawText(graphics, new StringBuffer("成绩:").append(FruitGame.score)
				.toString(), -1, lineY - 1, 0);
	}

	public final byte updateEnd() {
		if (this.endScene && (keyFire || softLeft)) {
			return SCENE_CREDIT;
		}
		if (!keyFire && !softRight && !softLeft) {
			return 0;
		}
		if (phase == 1) {
			return SCENE_LEVEL_SELECT;
		}
		return SCENE_LEVEL_SELECT;
	}

	public final boolean enterLevelSelect() {
		try {
			this.iconsImage = loadImage(9);
			this.midImage = loadImage(10);
			this.topImage = loadImage(26);
		} catch (IOException e1) {
		}
		stateStartMs = totalTimeMs;
		this.animFrame = 0;
		this.scrollPhase = 0;
		this.screenPosY = 0;
		this.showCorner = true;
		FruitGame.loadMidi("/intro.bin");
		FruitGame.startMusic(true);
		return true;
	}

	public final void exitLevelSelect() {
		this.backBuffer = null;
		this.mainImage = null;
		this.iconsImage = null;
		this.midImage = null;
		this.topImage = null;
		this.showCorner = false;
		FruitGame.releaseMusic();
	}

	public final void drawLevelSelect(final Graphics graphics) {
		int rowY = centerY - 13;
		this.drawIntroBackground(graphics);
		final int baseX = centerX - 37;
		final int phaseY0 = this.screenPosY;
		final int phaseX0 = this.scrollPhase;
		final int y = (centerY - 17) / 2 - 5;
		// title letters bob on offset sine phases
		Sprite.drawFrame(graphics, this.iconsImage, baseX + (GameData.sineTable[phaseX0] * 5 >> 15),
				y + (GameData.sineTable[phaseY0] * 5 >> 15), 11, 0, 13, 17);
		final int phaseY1 = wrapAngle(phaseY0 + (GameData.halfSineLength >> 2));
		final int phaseX1 = wrapAngle(phaseX0 + (GameData.halfSineLength >> 2));
		Sprite.drawFrame(graphics, this.iconsImage, baseX + 13
				+ (GameData.sineTable[phaseX1] * 5 >> 15), y + (GameData.sineTable[phaseY1] * 5 >> 15), 24, 0, 16, 17);
		final int phaseY2 = wrapAngle(phaseY1 + (GameData.halfSineLength >> 2));
		final int phaseX2 = wrapAngle(phaseX1 + (GameData.halfSineLength >> 2));
		Sprite.drawFrame(graphics, this.iconsImage, baseX + 13 + 16
				+ (GameData.sineTable[phaseX2] * 5 >> 15), y + (GameData.sineTable[phaseY2] * 5 >> 15), 40, 0, 16, 17);
		final int phaseY3 = wrapAngle(phaseY2 + (GameData.halfSineLength >> 2));
		final int phaseX3 = wrapAngle(phaseX2 + (GameData.halfSineLength >> 2));
		Sprite.drawFrame(graphics, this.iconsImage, baseX + 13 + 16 + 16
				+ (GameData.sineTable[phaseX3] * 5 >> 15), y + (GameData.sineTable[phaseY3] * 5 >> 15), 56, 0, 15, 17);
		final int phaseY4 = wrapAngle(phaseY3 + (GameData.halfSineLength >> 2));
		final int phaseX4 = wrapAngle(phaseX3 + (GameData.halfSineLength >> 2));
		Sprite.drawFrame(graphics, this.iconsImage, baseX + 13 + 16 + 16 + 15
				+ (GameData.sineTable[phaseX4] * 5 >> 15), y + (GameData.sineTable[phaseY4] * 5 >> 15), 71, 0, 15, 17);
		this.screenPosY = wrapAngle(this.screenPosY + (GameData.halfSineLength >> 2));
		this.scrollPhase = wrapAngle(this.scrollPhase + (GameData.halfSineLength >> 3));
		final int panelX = centerX - 37;
		int x = panelX;
		Sprite.drawFrame(graphics, this.iconsImage, panelX, rowY, 0, 0, 10, 27);
		for (x += 10; x < panelX + 75 - 10; ++x) {
			Sprite.drawFrame(graphics, this.iconsImage, x, rowY, 9, 0, 1, 27);
		}
		Sprite.drawMirroredX(graphics, this.iconsImage, x, rowY, 0, 0, 10, 27);

		final String counterText = new StringBuffer(twoDigits(currentLevel + 1))
				.append("/").append(50).toString();
		int counterX = centerX - (graphics.getFont().stringWidth(counterText) + 6 + 20 >> 1);
		Sprite.drawFrame(graphics, this.topImage, counterX, rowY + 3,
				(((getFruitKind(currentLevel) > 0) ? 3 : 0) + getFruitTier(currentLevel))
						* 20, 0, 20, 20);
		graphics.setColor(100, 100, 100);
		graphics.drawRect(counterX - 1, rowY + 3 - 1, 21, 21);
		counterX += 26;
		drawText(graphics, counterText, counterX, rowY
				+ (27 - graphics.getFont().getHeight() >> 1), 0);

		final String priceText = twoDigits(getFruitPrice(currentLevel));
		rowY += 27;
		final int boxY = rowY + (screenHeight - rowY - 20 >> 1);
		final int textY = boxY + (20 - graphics.getFont().getHeight() >> 1);
		final byte bonus = GameData.levelTimes[currentLevel];
		final boolean showBonus = bonus > 0 && bonus <= 60;
		int priceX;
		if (showBonus) {
			priceX = centerX
					- ((20 + graphics.getFont().stringWidth(priceText) + 3) * 2
							+ 10 >> 1);
		} else {
			priceX = centerX
					- (20 + graphics.getFont().stringWidth(priceText) + 3 >> 1);
		}
		Sprite.drawFrame(graphics, this.topImage, priceX, boxY, 140, 0, 20, 20);
		priceX += 23;
		drawText(graphics, priceText, priceX, textY, 0);
		if (showBonus) {
			int bonusX = priceX + (graphics.getFont().stringWidth(priceText)
					+ 3 + 10);
			final String bonusText = twoDigits(bonus & 0xFF);
			Sprite.drawFrame(graphics, this.topImage, bonusX, boxY, 120, 0, 20,
					20);
			bonusX += 23;
			drawText(graphics, bonusText, bonusX, textY, 0);
		}

		final int arrowX = centerX - 37;
		final int arrowY = centerY - 13 + 2;

		if (totalTimeMs - stateStartMs >= 60L) {
			stateStartMs = totalTimeMs;
			++this.animFrame;
			if (this.animFrame >= 4) {
				this.animFrame = 0;
			}
		}
		if (unlockedLevels > 1 && (this.animFrame & 0x3) != 0) {
			Sprite.drawMirroredX(graphics, this.midImage, arrowX -
					10 - 5, arrowY, 0, 0, 11, 22);
			Sprite.drawFrame(graphics, this.midImage, arrowX + 75
					+ 5, arrowY, 0, 0, 11, 22);
		}
	}

	public final byte updateLevelSelect() {
		if (keyFire || softLeft) {
			GameData.saveGame();
			return SCENE_GAME;
		}
		if (softRight) {
			return SCENE_MENU;
		}
		if (keyUp) {
			if (currentLevel < unlockedLevels - 5 - 1) {
				currentLevel += 5;
			} else {
				currentLevel = unlockedLevels - 1;
			}
		}
		if (keyDown) {
			if (currentLevel >= 5) {
				currentLevel -= 5;
			} else {
				currentLevel = 0;
			}
		}
		if (keyLeft) {
			if (currentLevel > 0) {
				--currentLevel;
			} else {
				currentLevel = unlockedLevels - 1;
			}
		}
		if (keyRight) {
			if (currentLevel < unlockedLevels - 1) {
				++currentLevel;
			} else {
				currentLevel = 0;
			}
		}
		clearKeys();
		return 0;
	}

	public static final void startProgress(final int steps) {
		loadingActive = true;
		progressDone = 0;
		progressTotal = steps - 1;
	}

	public static final void stepProgress() {
		if (progressDone < progressTotal) {
			progressDone++;
		}
		instance.repaint(barX, barY, barWidth + 1, barHeight + 1);
		instance.serviceRepaints();
	}

	public static final void finishProgress() {
		progressDone = 127;
		loadingActive = false;
		instance.repaint(barX, barY, barWidth + 1, barHeight + 1);
		instance.serviceRepaints();
	}

	public final void drawScrollTitle(final Graphics graphics) {
		// start offset of each glyph in the row table, one per letter of the scroll alphabet
		final short[] glyphStarts = new short[] { 0, 31, 58, 89, 110, 131, 152, 173,
				210, 241, 264, 295, 318, 339, 372, 407 };
		// seven rows per glyph, each a list of (column, length) pairs ended by -1
		final byte[] glyphRuns = {
				1, 5, -1, 0, 2, 5, 2, -1, 0, 7, -1, 0, 2, 5, 2, -1, 0, 2, 5, 2, -1, 0, 2, 5, 2, -1, 0, 2, 5, 2, -1,
				2, 4, -1, 1, 2, 5, 2, -1, 0, 2, -1, 0, 2, -1, 0, 2, 5, 2, -1, 0, 3, 4, 2, -1, 1, 4, -1,
				0, 4, -1, 0, 2, 3, 2, -1, 0, 2, 4, 2, -1, 0, 2, 5, 2, -1, 0, 2, 6, 1, -1, 0, 2, 6, 1, -1, 0, 6, -1,
				0, 7, -1, 0, 2, -1, 0, 5, -1, 0, 2, -1, 0, 2, -1, 0, 2, -1, 0, 7, -1,
				0, 7, -1, 0, 2, -1, 0, 5, -1, 0, 2, -1, 0, 2, -1, 0, 2, -1, 0, 2, -1,
				0, 7, -1, 2, 2, -1, 2, 2, -1, 2, 2, -1, 2, 2, -1, 2, 2, -1, 0, 7, -1,
				0, 2, -1, 0, 2, -1, 0, 2, -1, 0, 2, -1, 0, 2, -1, 0, 2, -1, 0, 7, -1,
				0, 2, 6, 1, -1, 0, 3, 6, 1, -1, 0, 4, 6, 1, -1, 0, 2, 3, 2, 6, 1, -1, 0, 2, 4, 3, -1, 0, 2, 5, 2, -1, 0, 2, 6, 1, -1,
				1, 4, -1, 0, 3, 5, 1, -1, 0, 2, 6, 1, -1, 0, 2, 6, 1, -1, 0, 2, 6, 1, -1, 0, 3, 5, 2, -1, 1, 5, -1,
				0, 6, -1, 0, 2, 5, 2, -1, 0, 6, -1, 0, 2, -1, 0, 2, -1, 0, 2, -1, 0, 2, -1,
				0, 6, -1, 0, 2, 5, 2, -1, 0, 6, -1, 0, 2, 3, 2, -1, 0, 2, 4, 2, -1, 0, 2, 5, 2, -1, 0, 2, 5, 2, -1,
				1, 6, -1, 0, 3, -1, 0, 6, -1, 5, 2, -1, 5, 2, -1, 0, 2, 4, 2, -1, 1, 4, -1,
				0, 7, -1, 2, 2, -1, 2, 2, -1, 2, 2, -1, 2, 2, -1, 2, 2, -1, 2, 2, -1,
				0, 2, 5, 2, -1, 0, 2, 5, 2, -1, 0, 2, 5, 2, -1, 0, 2, 5, 2, -1, 0, 2, 5, 2, -1, 1, 2, 5, 2, -1, 2, 5, -1,
				0, 3, 4, 3, -1, 0, 2, 5, 2, -1, 0, 2, 5, 2, -1, 0, 2, 3, 1, 5, 2, -1, 0, 7, -1, 0, 3, 4, 3, -1, 0, 2, 5, 2, -1,
				0, 2, 6, 1, -1, 0, 2, 6, 1, -1, 0, 3, 5, 2, -1, 1, 5, -1, 3, 2, -1, 3, 2, -1, 3, 2, -1 };
		int letterX = this.creditsX;
		final int baseY = (screenHeight - 80 >> 1) + 10;
		this.creditsWave += GameData.halfSineLength >> 3;
		if (this.creditsWave >= GameData.halfSineLength) {
			this.creditsWave = 0;
		}
		this.creditsWave2 = wrapAngle(this.creditsWave2 + (GameData.halfSineLength >> 2));
		int letter = 0;
		while (letter < this.letterIndexes.length && letterX < screenWidth) {
			if (letterX > -80) {
				int wave = wrapAngle(this.creditsWave + letter * (GameData.halfSineLength >> 2));
				while (wave >= GameData.halfSineLength) {
					wave -= GameData.halfSineLength;
				}
				int letterY = baseY - (GameData.sineTable[wave] * ((screenHeight << 4) / 80) >> 15);
				final int glyph;
				if ((glyph = (this.letterIndexes[letter] & 0xFF)) < glyphStarts.length) {
					int run = glyphStarts[glyph];
					int sheetY = 0;
					int glyphRow = 0;
					while (glyphRow < 7) {
						int rowWave = wrapAngle(this.angleC + glyphRow * (GameData.halfSineLength >> 3));
						while (rowWave >= GameData.halfSineLength << 1) {
							rowWave -= GameData.halfSineLength << 1;
						}
						final int swayX = GameData.sineTable[rowWave] * 20 >> 15;
						while ((glyphRuns[run] & 0xFF) != 0xFF) {
							final int runX = swayX + letterX + (glyphRuns[run] - 1) * 10;
							final int runWidth = 10 * glyphRuns[run + 1];
							Sprite.drawFrame(graphics, this.mainImage, runX, letterY,
									0, sheetY, runWidth, 10);
							Sprite.drawFrame(graphics, this.mainImage, runX + runWidth,
									letterY, 70, sheetY, 10, 10);
							run += 2;
						}
						++run;
						letterY += 10;
						++glyphRow;
						sheetY += 10;
					}
				}
			}
			letterX += this.letterSpacing;
			++letter;
		}
		this.creditsX -= 20;
		if (this.creditsX < this.creditsMinX) {
			this.creditsX = screenWidth;
		}
	}

	public final void projectPoint(final int[] xs, final int[] ys, final int index,
			final int angleX, final int x, final int y) {
		xs[index] = GameData.cosine(angleX) * x + GameData.sineTable[angleX] * y >> 15;
		ys[index] = -GameData.sineTable[angleX] * x + GameData.cosine(angleX) * y >> 15;
	}

	public final boolean enterCredits() {
		this.starX = new int[2000];
		this.starY = new int[2000];
		this.starZ = new int[2000];
		this.projX = new int[2000];
		this.projY = new int[2000];
		this.projZ = new int[2000];
		this.starCount = 100;
		for (int index = 0; index < 2000; ++index) {
			this.starX[index] = GameData.randomBits() % screenWidth
					- screenWidth / 2;
			this.starY[index] = GameData.randomBits() % screenHeight
					- screenHeight / 2;
			this.starZ[index] = GameData.randomBits() % 100 - 50;
		}
		this.textLines = FruitGame
				.wrapText(
						"水果工厂@开发者$Nortale@游戏设计:$Alex MARTIN@和@Ben DUVAL@制作人:$Claude PETIT@编程:$David MOREAU@和@'Max' Eric TRAN@GFX:$Felix BLANC@和@Alex MARTIN@音乐:$Gilles FAURE@发行商$Bluecrest@产品经理:$Helene ROCHE@制作人:$Ivan LAMBERT@(c) Bluecrest 2004",
						screenWidth, GameData.defaultFont);
		this.textHeight = this.textLines.size();
		this.textScrollY = (this.textHeight > screenHeight) ? 0
				: (centerY - this.textHeight / 2);
		this.textIndex = 0;
		this.showLine = true;
		try {
			this.mainImage = loadImage(37);
		} catch (IOException e1) {
		}
		final String letters = "ACDEFILNOPRSTUWY";
		final String title = "NORTALE PRESENTS      FRUIT FACTORY";
		this.letterIndexes = new int[title.length()];
		final char[] titleChars = title.toCharArray();
		final char[] letterChars = letters.toCharArray();
		for (int index = 0; index < title.length(); ++index) {
			int k = 0;
			while (k < letters.length()) {
				if (titleChars[index] == letterChars[k]) {
					break;
				}
				++k;
			}
			this.letterIndexes[index] = k;
		}
		this.creditsMinX = -this.letterSpacing * (this.letterIndexes.length + 5);

		this.creditsX = screenWidth + 1024;
		this.creditsWave = 0;
		stateStartMs = totalTimeMs;
		return true;
	}

	public final void exitCredits() {
		this.starX = null;
		this.starY = null;
		this.starZ = null;
		this.projX = null;
		this.projY = null;
		this.projZ = null;
		this.textLines.removeAllElements();
		this.textLines = null;
		FruitGame.textStyles.removeAllElements();
		FruitGame.textStyles = null;
		this.letterIndexes = null;
		this.mainImage = null;
	}

	public final void drawCredits(final Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight
				- graphics.getFont().getHeight());
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		for (int index = 0; index < this.starCount; ++index) {
			final int px = this.starX[index];
			final int py = this.starY[index];
			final int pz = this.starZ[index];
			this.projectPoint(this.projY, this.projZ, index,
					this.angleA, py, pz);
			this.projectPoint(this.projX, this.projZ, index, this.angleB, px,
					this.projZ[index]);
			this.projectPoint(this.projX, this.projY, index, this.angleC,
					this.projX[index], this.projY[index]);
			final int nextZ = pz + 6;
			if (nextZ >= 50) {
				this.starZ[index] = -50;
			} else {
				this.starZ[index] = nextZ;
			}
			final int depth = this.projZ[index];
			final int denom;
			if ((denom = (100 - depth)) != 0) {
				final int scale = 6553600 / denom;
				final int sx = (scale * this.projX[index] >> 16) + centerX;
				final int sy = (scale * this.projY[index] >> 16)
						+ centerY - (graphics.getFont().getHeight() >> 1);
				int shade;
				if ((shade = (depth + 50 << 8) / 100) > 255) {
					shade = 255;
				} else if (shade < 0) {
					shade = 0;
				}
				graphics.setColor(shade, shade, shade);
				graphics.fillRect(sx, sy, 1, 1);
			}
		}
		this.angleC += 2;
		this.angleC = wrapAngle(this.angleC);
		this.drawScrollTitle(graphics);
		if (this.showLine) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			this.showLine = false;
			graphics.setColor(0);
			graphics.fillRect(0, screenHeight - graphics.getFont().getHeight(),
					screenWidth, graphics.getFont().getHeight());
			final byte style;
			if ((style = ((Byte) FruitGame.textStyles.elementAt(this.textIndex))
					.byteValue()) == 0) {
				graphics.setColor(16777215);
			} else {
				graphics.setColor(16776960);
			}
			final String line = (String) this.textLines
					.elementAt(this.textIndex);
			graphics.drawString(line, centerX
					- graphics.getFont().stringWidth(line) / 2, screenHeight
					- graphics.getFont().getHeight(), 0);
		}
	}

	public final byte updateCredits() {
		if (totalTimeMs - FruitGame.stateStartMs >= 2000L) {
			this.showLine = true;
			FruitGame.stateStartMs = FruitGame.totalTimeMs;
			++this.textIndex;
			if (this.textIndex >= this.textHeight) {
				this.textIndex = 0;
			}
		}
		if (!FruitGame.keyFire && !FruitGame.softLeft) {
			return 0;
		}
		return SCENE_MENU;
	}

	public static final void drawText(final Graphics graphics,
			final String text, int x, int y, final int style) {
		if (x == -1) {
			x = centerX - graphics.getFont().stringWidth(text) / 2;
		}
		if (y == -1) {
			y = centerY - graphics.getFont().getHeight() / 2;
		}
		if (style == -1) {
			graphics.setColor(0);
			graphics.drawString(text, x - 1, y, 0);
			graphics.drawString(text, x + 1, y, 0);
			graphics.drawString(text, x, y - 1, 0);
			graphics.drawString(text, x, y + 1, 0);
			graphics.setColor(16777215);
			graphics.drawString(text, x, y, 0);
			return;
		}
		if (style != 1) {
			graphics.setColor(0);
		} else {
			graphics.setColor(16777215);
		}
		graphics.drawString(text, x + 1, y + 1, 0);
		switch (style) {

		case 0: {
			graphics.setColor(16777215);
			break;
		}
		case 1: {
			graphics.setColor(0);
			break;
		}
		case 2: {
			graphics.setColor(16776960);
			break;
		}
		case 3: {
			graphics.setColor(16711680);
			break;
		}
		}
		graphics.drawString(text, x, y, 0);
	}

	public static final Image loadImage(final int index) throws IOException {
		return Image.createImage(GameData.imagePaths[index]);
	}

	public final void playerUpdate(final Player player, final String event,
			final Object eventData) {
		try {
			if (event.equals(END_OF_MEDIA)) {
				if (midiLoop) {
					player.start();
				} else {
					player.stop();
					player.deallocate();
				}
				return;
			}
		} catch (Exception ex) {
		}
	}

	public static final void loadMidi(final String resourcePath) {
		if (!soundOn) {
			return;
		}
		if (midiData != null) {
			releaseMusic();
		}
		DataInputStream stream = null;
		try {
			final int length;
			midiData = new byte[length = (stream = new DataInputStream(instance
					.getClass().getResourceAsStream(resourcePath))).readInt()];
			readFully(stream, midiData, 0, length);
		} catch (IOException e1) {
		} finally {
			try {
				stream.close();
			} catch (Exception e1) {
			}
		}
		try {
			midiPlayer = Manager.createPlayer(new ByteArrayInputStream(
					midiData), "audio/midi");
			if (midiPlayer.getState() == Player.PREFETCHED) {
				midiPlayer.deallocate();
			}
			midiPlayer.addPlayerListener(instance);
			return;
		} catch (Exception e1) {
			return;
		}
	}

	public static final void startMusic(final boolean loop) {
		if (!soundOn) {
			return;
		}
		midiLoop = loop;
		try {
			switch (midiPlayer.getState()) {

			case Player.UNREALIZED: {
				midiPlayer.realize();
			}
			case Player.REALIZED: {
				midiPlayer.prefetch();
			}
			case Player.PREFETCHED: {
				midiPlayer.start();
				break;
			}
			}
			return;
		} catch (Exception e1) {
			return;
		}
	}

	public static final void stopMusic() {
		midiLoop = false;
		if (midiPlayer != null) {
			try {
				midiPlayer.stop();
				midiPlayer.deallocate();
				return;
			} catch (Exception e1) {
			}
		}
	}

	public static final void releaseMusic() {
		stopMusic();
		midiData = null;
		midiPlayer = null;
	}

	public static final void resetBounce(final int value) {
		Level.bobEven = value;
		Level.bobFixed = Level.bobEven << 16;
		Level.bobVelocity = 0;
		Level.bobTimer = 0;
		Level.bobbing = true;
		Level.lastTick = totalTimeMs;
	}

	public static final void updateBounce() {
		if (Level.bobbing) {
			Level.bobTimer += 9;
			Level.bobEven = (((Level.bobTimer << 16) / 10 * 981 / 100 >> 1)
					+ Level.bobVelocity) * Level.bobTimer / 10
					+ Level.bobFixed >> 16;
			if (Level.bobEven >= 0) {
				Level.bobEven = 0;
				Level.bobVelocity = -((Level.bobTimer - 9 << 16) / 10 * 981
						/ 100 + Level.bobVelocity) * 6 / 10;
				Level.bobFixed = Level.bobEven << 16;
				Level.bobTimer = 0;
				if (Level.bobVelocity >= -10) {
					Level.bobbing = false;
				}
			}
		}
	}

}
