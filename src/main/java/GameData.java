/*
 * Holds the game's shared static resources and its save data: a system font and a clock-seeded
 * random generator made when the class loads, image path and menu label tables, a 200-step sine
 * table with a cosine lookup, and the progress saved to a record store. loadGame and saveGame move
 * currentLevel, unlockedLevels and soundOn from FruitGame, plus this class's level times and high
 * scores, to and from one 71-byte record. Ints in that record are packed big-endian through
 * writeInt and readInt. saveGame calls deleteSave first, so each save rebuilds the store from
 * scratch.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class GameData
{
  public static Font defaultFont;
  public static Random random;

  public static final String[] imagePaths = { 
    "/Demon.png",
    "/Digits.png",
    "/Dog.png",
    "/Door.png",
    "/Evil2.png",
    "/Forest2.png",
    "/Fruits.png",
    "/Ice2.png",
    "/Infraworlds.png",
    "/LevelSel.png",
    "/LvlArrow.png",
    "/Morse.png",
    "/Nina.png",
    "/NinaBoom.png",
    "/NinaEvil.png",
    "/NinaForest.png",
    "/NinaIce.png",
    "/NinaLose.png",
    "/NinaPom.png",
    "/NinaWin.png",
    "/Pass.png",
    "/Pig.png",
    "/Pinguin.png",
    "/Push.png",
    "/Scorpion.png",
    "/Traps.png",
    "/World.png",
    "/WL.png",
    "/IntroLogo.png",
    "/Infusio.png",
    "/Copyright.png",

    "/Infraworlds2.png",
    "/EvilBack.png",
    "/ForestBack.png",
    "/IceBack.png",
    "/LightIntro1.png",
    "/LightIntro2.png",
    "/FontTile.png",
    "/CMCC_DreamNet.png",
  };

  public static final String[] menuLabels = { 
    "\u5f00\u59cb", 
    "\u6211\u7684\u6210\u7ee9", 
    "\u58f0\u97f3", 
    "\u5e2e\u52a9", 
    "\u5173\u4e8e", 
    "\u9000\u51fa" 
  };

  /**
   * These sizes must match the save layout, because loadGame and saveGame loop over exactly 3
   * scores and 50 level times.
   */
  public static int[] highScores = new int[3];
  public static byte[] levelTimes = new byte[50];

  // One full sine period in 200 steps, scaled to 32767.
  public static final short[] sineTable = {
    0, 1029, 2057, 3083, 4106, 5126, 6140, 7148, 8149, 9141,
    10125, 11099, 12062, 13013, 13951, 14876, 15786, 16680, 17557, 18418,
    19260, 20083, 20887, 21669, 22431, 23170, 23886, 24579, 25248, 25891,
    26509, 27101, 27666, 28204, 28714, 29196, 29649, 30072, 30466, 30830,
    31164, 31466, 31738, 31978, 32187, 32364, 32509, 32622, 32703, 32751,
    32767, 32751, 32703, 32622, 32509, 32364, 32187, 31978, 31738, 31466,
    31164, 30830, 30466, 30072, 29649, 29196, 28714, 28204, 27666, 27101,
    26509, 25891, 25248, 24579, 23886, 23170, 22431, 21669, 20887, 20083,
    19260, 18418, 17557, 16680, 15786, 14876, 13951, 13013, 12062, 11099,
    10125, 9141, 8149, 7148, 6140, 5126, 4106, 3083, 2057, 1029,
    0, -1029, -2057, -3083, -4106, -5126, -6140, -7148, -8149, -9141,
    -10125, -11099, -12062, -13013, -13951, -14876, -15786, -16680, -17557, -18418,
    -19260, -20083, -20887, -21669, -22431, -23170, -23886, -24579, -25248, -25891,
    -26509, -27101, -27666, -28204, -28714, -29196, -29649, -30072, -30466, -30830,
    -31164, -31466, -31738, -31978, -32187, -32364, -32509, -32622, -32703, -32751,
    -32767, -32751, -32703, -32622, -32509, -32364, -32187, -31978, -31738, -31466,
    -31164, -30830, -30466, -30072, -29649, -29196, -28714, -28204, -27666, -27101,
    -26509, -25891, -25248, -24579, -23886, -23170, -22431, -21669, -20887, -20083,
    -19260, -18418, -17557, -16680, -15786, -14876, -13951, -13013, -12062, -11099,
    -10125, -9141, -8149, -7148, -6140, -5126, -4106, -3083, -2057, -1029
  };
  /**
   * These come to 200, 100 and 50 steps. The quarter period of 50 is the offset cosine adds, and
   * index 50 holds the peak value 32767.
   */
  public static final int sineLength = sineTable.length;
  public static final int halfSineLength = sineTable.length / 2;
  public static final int quarterSineLength = sineTable.length / 4;

  private static RecordStore saveStore;

  public GameData() {}
  
  /**
   * Masking off the top 8 bits keeps the result in 0..16777215, never negative, whatever sign
   * nextInt returns.
   */
  public static final int randomBits() {
    return random.nextInt() & 0xFFFFFF;
  }
  
  /**
   * Stores n big-endian in target[pos..pos+3], so 0x01020304 becomes the bytes 1, 2, 3, 4. The
   * caller must leave four bytes of room.
   */
  public static final void writeInt(int n, byte[] target, int pos) {
    target[pos] = (byte) ((n & 0xFF000000) >> 24);
    target[pos + 1] = (byte) ((n & 0x00FF0000) >> 16);
    target[pos + 2] = (byte) ((n & 0x0000FF00) >> 8);
    target[pos + 3] = (byte) (n & 0x000000FF);
  }
  
  /**
   * Each byte is masked with 0xFF before shifting because Java bytes are signed; without the mask
   * a byte of -1 would sign-extend and set every higher bit.
   */
  public static final int readInt(byte[] source, int pos) {
    return  (source[pos + 3] & 0xFF) | ((source[pos + 2] & 0xFF) << 8) |
            ((source[pos + 1] & 0xFF) << 16) | ((source[pos] & 0xFF) << 24);
  }

  // Reads the table a quarter period ahead of the given angle.
  public static final short cosine(int angle) {
    // angle must be non-negative, because the loop only subtracts. Example: angle 175 becomes 225,
    // wraps to 25 and returns 23170; angle 0 reads index 50, which is 32767.
    angle = angle + GameData.quarterSineLength;
    while (angle >= GameData.sineLength)
      angle -= GameData.sineLength;
    return GameData.sineTable[angle];

  }
 
  /**
   * Record 1 layout (71 bytes): currentLevel at 0, unlockedLevels at 4, 50 level times at 8..57,
   * three high scores at 58..69, sound flag at 70. A shorter record or any store error resets
   * everything to defaults and returns false.
   */
  public static final boolean loadGame() {
    boolean error = false;
    try {
      // Opening with createIfNecessary false makes a missing store throw, which lands in the catch
      // below and selects the defaults.
      saveStore = RecordStore.openRecordStore("FFSave", false);
      byte[] record;
      try {
        // The finally block closes the store even when getRecord fails; the bytes are parsed only
        // after closing.
        record = saveStore.getRecord(1);
      } finally {
        saveStore.closeRecordStore();
      }
      if (record.length >= 71) {
        FruitGame.currentLevel   = readInt(record,  0);
        FruitGame.unlockedLevels = readInt(record,  4);
        for (int i = 0; i < 50; i++)
          levelTimes[i]          = record[8 + i];
        for (int i = 0; i <  3; i++)
          highScores[i]          = readInt(record, 58 + (i * 4));
        FruitGame.soundOn        = (record[58 + (3 * 4)]!=0);
      }
      else
        error = true;
    } catch (RecordStoreException ex2) {
      error = true;
    }
    // score is reset only on this path and is left untouched by a successful load.
    if (error) {
      FruitGame.currentLevel = 0;
      FruitGame.unlockedLevels = 8;
      FruitGame.score = 0;
      for (int i=0; i< 50; i++)
        levelTimes[i] = 0;
      for (int i=0; i< 3; i++)
        highScores[i] = 0;
      FruitGame.soundOn = true;
    }
    return !error;
  }
  
  public static final boolean saveGame() {
    // After the delete, the store opened below is normally new and empty, so addRecord creates
    // record 1, the ID loadGame reads. setRecord handles a store that survived deletion.
    deleteSave();
    byte[] output = new byte[71];
    writeInt(FruitGame.currentLevel,  output,  0);
    writeInt(FruitGame.unlockedLevels,  output,  4);
    for (int i=0; i < 50; i++)
      output[8 + i]                = levelTimes[i];
    for (int i=0; i <  3; i++)
      writeInt(highScores[i],  output, 58 + (i * 4));
    output[58 + (3 * 4)]           = (byte) ( FruitGame.soundOn ? 1 : 0);
    try {
      saveStore = RecordStore.openRecordStore ("FFSave", true);
      try {
        if (saveStore.getNumRecords() == 0)
          saveStore.addRecord(output, 0, output.length);
        else
          saveStore.setRecord(1, output, 0, output.length);
      } finally {
        saveStore.closeRecordStore();
      }
      return true;
    } catch (RecordStoreFullException ex1) {
      FruitGame.errorText = "Out of memory!";
      FruitGame.failed = true;
      return false;
    } catch (RecordStoreException ex2) {}
    return false;
  }

  /**
   * Returns false when the store cannot be deleted, for example when none exists. saveGame ignores
   * this result.
   */
  public static final boolean deleteSave() {
    try {
      RecordStore.deleteRecordStore("FFSave");
      return true;
    } catch (RecordStoreException ex2) {}
    return false;
  }

  static {
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    // Seeding from the clock gives a different sequence on each launch.
    random = new Random(System.currentTimeMillis());
  }
}
