/*
 * Runs one maze level of a pellet-eating chase game on a 26 by 26 grid of 5-unit cells, with each
 * cell type's behaviour looked up as bits in cellFlags. startLevel reads the level's cell bytes
 * and paints two off-screen images: mazeImage without pellets and mazeImage2 with them. tick
 * advances the play state: the power timer, collisions, player steering at cell boundaries and
 * random ghost turns. paint, clearActors and drawCellsAround repaint only the areas around actors
 * from those images. paint and handleKey together move gameState through the intro, countdown,
 * play, pause, level-cleared, death and game-over states, and tick returns exitCode to its caller.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game {
  /**
   * Indexed by direction code: 0 stands still, 1 left, 2 up, 3 right, 4 down; the same codes are
   * used in playerDir, nextDir and ghostDirs.
   */
  public static final byte[] dirDx = {0, -1, 0, 1, 0};
  public static final byte[] dirDy = {0, 0, -1, 0, 1};
  /**
   * Opposite of each direction code, so 1 and 3 swap, 2 and 4 swap, and 0 maps to itself.
   */
  public static final byte[] reverseDir = {0, 3, 4, 1, 2};

  /**
   * Bit 0x1 lets the player enter a cell, while ghosts test 0x1 or 0x2, so type 14 is open to
   * ghosts only; 0x4 marks a pellet; 0x100 is where an eaten ghost recovers; 0x80 with one of 0x8,
   * 0x10, 0x20 or 0x40 forces an eaten ghost to move left, up, right or down; bits 0x200 to 0x2000
   * choose which wall quadrants startLevel paints.
   */
  public static final short[] cellFlags =
      {
        /*-- 0.. 11 --*/ (short) 0x1000,
        (short) 0x1800,
        (short) 0x0800,
        (short) 0x0A00,
        (short) 0x0400,
        (short) 0x0600,
        (short) 0x2000,
        (short) 0x1400,
        (short) 0x1600,
        (short) 0x0E00,
        (short) 0x1C00,
        (short) 0x1A00,
        /*-- 12.. 15 --*/ (short) 0x0005,
        (short) 0x0005,
        (short) 0x0002,
        (short) 0x1E00,
        /*-- 16.. 19 --*/ (short) 0x008D,
        (short) 0x0095,
        (short) 0x00A5,
        (short) 0x00C5,
        /*-- 20.. 27 --*/ (short) 0x0000,
        (short) 0x0000,
        (short) 0x0000,
        (short) 0x0000,
        (short) 0x0000,
        (short) 0x0000,
        (short) 0x0000,
        (short) 0x0000,
        /*-- 28.. 39 --*/ (short) 0x0001,
        (short) 0x0101,
        (short) 0x0101,
        (short) 0x0101,
        (short) 0x0001,
        (short) 0x0000,
        (short) 0x0101,
        (short) 0x0001,
        (short) 0x0089,
        (short) 0x0091,
        (short) 0x00A1,
        (short) 0x00C1
      };

  /**
   * Pairs of cell offsets (dx, dy): 8 pairs for the ring at distance 1 and 16 for the ring at
   * distance 2, so the centre cell is left out.
   */
  public static final int[] ringOffsets =
      { // inner ring
        -1, -1, 0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0,
        // outer ring
        -2, -2, -1, -2, 0, -2, 1, -2, 2, -2, 2, -1, 2, 0, 2, 1, 2, 2, 1, 2, 0, 2, -1, 2, -2, 2, -2, 1,
            -2, 0, -2, -1
      };

  /**
   * Evaluated when the class is initialised, so GameMidlet.canvas must already exist before Game
   * is first used.
   */
  public static final int screenWidth = GameMidlet.canvas.getWidth();
  public static final int screenHeight = GameMidlet.canvas.getHeight();
  public static final int hudY = screenHeight - 8;
  /**
   * Side of the clip square drawBackground paints; startLevel lowers it to 2 for one call and
   * restores it to 3.
   */
  public static int spriteSize = 3;
  /**
   * Centres the 200-unit block of five 40-unit backdrop tiles; on a 176-wide screen this gives
   * (176 - 200) / 2 = -12.
   */
  public static final int mazeOriginX = (screenWidth - 200)/2;
  public static final int mazeOriginY = (screenHeight - 200)/2;

  public int frameCounter = 0;

  /**
   * Cell type codes indexed [x][y], each an index into cellFlags; eatCell rewrites them as pellets
   * are eaten.
   */
  public int[][] cells = new int[26][26];

  /**
   * nextDir holds the latest requested turn, which tick applies to playerDir at the next cell
   * boundary; lastDir keeps the last non-zero direction so a stopped player still shows a facing
   * sprite.
   */
  public int playerDir = 1, nextDir = 1, lastDir = playerDir;

  public SpriteSheet tileSheet;

  /**
   * Static and allocated only when null, so they are reused across restarts of a level until paint
   * state 8 or a non-zero exitCode clears them.
   */
  public static Image mazeImage;
  public static Image mazeImage2;
  public static Graphics mazeGraphics;
  public static Graphics mazeGraphics2;

  /**
   * Counted while the level loads; eatCell ends the level when it reaches zero.
   */
  public int pelletCount;

  /**
   * Indexed by direction minus one, so index 0 is drawn for left and index 3 for down.
   */
  public SpriteSheet[] actorSprites = new SpriteSheet[4];

  public SpriteSheet ghostSprite;
  public SpriteSheet pelletSprite;
  public SpriteSheet levelSprite;

  public int playerX, playerY;
  public int[] ghostX = new int[4], ghostY = new int[4];
  // Directions of ghost
  public int[] ghostDirs = new int[4]; // 0 - does not exists
  public boolean[] ghostScared = new boolean[4];
  /**
   * An eaten ghost ignores collisions and is drawn with the second block of frames until it
   * reaches a 0x100 cell.
   */
  public boolean[] ghostEaten = new boolean[4];
  public boolean powered;
  /**
   * 0 intro prompt, 1 to 4 countdown, 5 play, 6 pause, 7 level cleared, 8 and 9 level picture, 10
   * restart, 11 life lost, 12 game over, 13 final message.
   */
  public int gameState;
  /**
   * State to return to when the pause in state 6 is left with the -6 key.
   */
  public int savedState;
  public boolean blinkOn;
  public boolean pictureShown;
  /**
   * Set when leaving pause so the next paint copies the whole of mazeImage2 over the pause labels.
   */
  public boolean needCleanup = false;
  /**
   * Time in milliseconds, on the System.currentTimeMillis scale, at which the power pellet effect
   * ends.
   */
  public long powerEndTime;
  public boolean flashing = false;
  /**
   * Multiplies the 400 points for each scared ghost eaten, rising by one per ghost, and goes back
   * to 1 when the power timer runs out.
   */
  public long ghostComboMultiplier = 1;

  /**
   * Zero while the game runs; tick returns it to the caller, with 3 from quitting the pause menu,
   * 9 from game over and 10 from startLevel when unlockedLevel is 8.
   */
  public int exitCode = 0;

  public static int score = 0;

  public int lives = 2;

  /**
   * Must run before startLevel, which draws with tileSheet and actorSprites[0].
   */
  public final void loadSprites() {
    tileSheet = SpriteSheet.load("/b07.hex");
    actorSprites[0] = SpriteSheet.load("/b05.hex");
    actorSprites[1] = SpriteSheet.load("/b08.hex");
    actorSprites[2] = SpriteSheet.loadWithFlags("/b05.hex", 16);
    actorSprites[3] = SpriteSheet.loadWithFlags("/b08.hex", 32);

    ghostSprite = SpriteSheet.load("/b04.hex");
    pelletSprite = SpriteSheet.load("/b06.hex");
  }

  // Draws the 40x40 backdrop tiles into a small clip at (x, y) on both buffers
  public final void drawBackground(SpriteSheet tiles, Graphics g, Graphics g2, int x, int y) {
    // Snaps the point down to its 40-unit backdrop tile and adds the maze origin; for x = 43 this
    // gives 40 + mazeOriginX + 1.
    int drawX = x - x % 40 + mazeOriginX + 1;
    int drawY = y - y % 40 + mazeOriginY + 1;

    // Only this spriteSize square is painted, and the four tiles around the snapped corner make
    // sure backdrop covers it.
    g.setClip(x, y, spriteSize, spriteSize);
    g2.setClip(x, y, spriteSize, spriteSize);

    tiles.drawFrame(g, 0, drawX, drawY);
    tiles.drawFrame(g2, 0, drawX, drawY);
    drawX += 40;

    tiles.drawFrame(g, 0, drawX, drawY);
    tiles.drawFrame(g2, 0, drawX, drawY);
    drawY += 40;

    tiles.drawFrame(g, 0, drawX, drawY);
    tiles.drawFrame(g2, 0, drawX, drawY);
    drawX -= 40;

    tiles.drawFrame(g, 0, drawX, drawY);
    tiles.drawFrame(g2, 0, drawX, drawY);
  }

  /**
   * Settings are loaded first because startLevel reads GameMidlet.unlockedLevel to choose the
   * level files.
   */
  public Game() {
    GameMidlet.loadSettings();
    MainCanvas.setFrameDelay(20);

    score = 0;

    loadSprites();
    startLevel();
  }

  public final void startLevel() {
    // Reaching level 8 ends the game: exitCode 10 is what tick returns next.
    if (GameMidlet.unlockedLevel == 8) {
      gameState = 10;
      exitCode = 10;

      return;
    }
    int x, y, currentCell, ghost, px, py;
    frameCounter = 0;

    pelletCount = 0;
    gameState = 0;
    blinkOn = true;
    pictureShown = false;
    playerDir = 1;
    nextDir = 1;
    needCleanup = false;

    powered = false;
    for (int i = 0; i < ghostDirs.length; i++) {
      ghostDirs[i] = 0;
      ghostScared[i] = false;
      ghostEaten[i] = false;
    }

    try {
      // Level numbers are padded to two digits, so level 3 reads "/w03.hex" and level 12 reads
      // "/w12.hex".
      InputStream inputstream =
          Runtime.getRuntime()
              .getClass()
              .getResourceAsStream(
                  "/w" + (GameMidlet.unlockedLevel < 10 ? "0" : "") + GameMidlet.unlockedLevel + ".hex");

      for (y = 0; y < 26; y++) {
        for (x = 0; x < 26; x++) {
          // One byte per cell, row by row; pellets are counted while the grid fills, because the
          // flag lookup needs the cell just stored.
          cells[x][y] = (byte) inputstream.read();
          if (cellFlag(x, y, (short) 4)) {
            pelletCount++;
          }

          // Type 28 gives the player's start and types 29 to 31 give the starts of ghosts 0 to 2,
          // stored in 5-unit positions, so cell (4, 7) becomes (20, 35).
          switch (cells[x][y]) {
            case 28:

              playerX = x * 5;
              playerY = y * 5;
              break;

            case 29:
            case 30:
            case 31:
              ghost = cells[x][y] - 29;
              ghostX[ghost] = x * 5;
              ghostY[ghost] = y * 5;
              // A ghost slot whose direction stays 0 is skipped by tick, paint and clearActors.
              ghostDirs[ghost] = 2;
              break;
          }
        }
      }
      inputstream.close();

    } catch (Exception exception) {
      // A missing or short level file is only reported here; loading carries on with the cells
      // that were read.
      System.out.println("STYAS");
    }

    levelSprite = null;

    SpriteSheet.releaseCache();
    System.gc();
    
    // The level picture is drawn as the bottom layer of both maze images.
    SpriteSheet levelImage =
        SpriteSheet.loadWithFlags(
            "/k" + (GameMidlet.unlockedLevel < 10 ? "0" : "") + GameMidlet.unlockedLevel + ".hex",
            64);

    // Each image is created once; later calls repaint the existing one.
    if (mazeImage == null) {
      mazeImage = Image.createImage(screenWidth, screenHeight);
      mazeGraphics = mazeImage.getGraphics();
    }

    if (mazeImage2 == null) {
      mazeImage2 = Image.createImage(screenWidth, screenHeight);
      mazeGraphics2 = mazeImage2.getGraphics();
    }

    mazeGraphics.setColor(120, 120, 120);
    mazeGraphics2.setColor(120, 120, 120);
    mazeGraphics.fillRect(0, 0, screenWidth, screenHeight);
    mazeGraphics2.fillRect(0, 0, screenWidth, screenHeight);

    levelImage.drawFrame(mazeGraphics, 0, 0, 0);
    levelImage.drawFrame(mazeGraphics2, 0, 0, 0);

    SpriteSheet backdropTiles = null;
    SpriteSheet.releaseCache();

    // Even levels take their backdrop and walls from b01 and odd levels from b02.
    if ((GameMidlet.unlockedLevel & 1) == 0)
      backdropTiles = SpriteSheet.loadWithFlags("/b01.hex", 0x440);
    else backdropTiles = SpriteSheet.loadWithFlags("/b02.hex", 0x840);
      
    // The 5 by 5 backdrop tiles go only into mazeImage2.
    for (int _y = 0; _y < 5; _y++)
      for (int _x = 0; _x < 5; _x++) {
        backdropTiles.drawFrame(
            mazeGraphics2, 0, _x*40 + mazeOriginX + 1, _y*40 + mazeOriginY + 1);
      }

    SpriteSheet wallTiles = null;
    SpriteSheet.releaseCache();
    if ((GameMidlet.unlockedLevel & 1) == 0) {
      wallTiles = SpriteSheet.loadWithFlags("/b01.hex", 64);
    } else {
      wallTiles = SpriteSheet.loadWithFlags("/b02.hex", 64);
    }

    // Shifts both images by one pixel, matching the -1 offset paint uses when drawing sprites at
    // cell positions.
    mazeGraphics.translate(-1, -1);
    mazeGraphics2.translate(-1, -1);
    for (y = 0; y < 26; y++) {
      for (x = 0; x < 26; x++) {
        currentCell = cells[x][y];
        px = x * 5;
        py = y * 5;

        final short flags = cellFlags[currentCell];

        // Paints a 2 by 2 wall square at the cell corner by lowering spriteSize for a single call.
        if ((flags & 0x2000) > 0) {
          spriteSize--;
          drawBackground(wallTiles, mazeGraphics, mazeGraphics2, px, py);
          spriteSize++;
        }
        // Each of the four bits paints a 3-unit wall quadrant: top-left, top-right, bottom-left
        // and bottom-right of the 5-unit cell.
        if ((flags & 0x200) > 0) drawBackground(wallTiles, mazeGraphics, mazeGraphics2, px, py);
        if ((flags & 0x400) > 0) drawBackground(wallTiles, mazeGraphics, mazeGraphics2, px + 3, py);
        if ((flags & 0x800) > 0) drawBackground(wallTiles, mazeGraphics, mazeGraphics2, px, py + 3);
        if ((flags & 0x1000) > 0) drawBackground(wallTiles, mazeGraphics, mazeGraphics2, px + 3, py + 3);

        mazeGraphics.setClip(0, 0, screenWidth, screenHeight);
        mazeGraphics2.setClip(0, 0, screenWidth, screenHeight);
        // Pellet cells are drawn as frame 35, an empty walkable cell, so mazeImage holds no
        // pellets while mazeImage2 gets the real cell frame.
        tileSheet.drawFrame(
            mazeGraphics,
            (cellFlags[currentCell] & 4) > 0 ? 35 : currentCell,
            px,
            py);
        {
          tileSheet.drawFrame(mazeGraphics2, currentCell, px, py);
        }
      }
    }

    SpriteSheet.releaseCache();

    mazeGraphics.translate(1, 1);
    mazeGraphics2.translate(1, 1);

    // One player icon per remaining life, 9 pixels apart from the right edge on the HUD row.
    for (int i = 0; i < lives; i++) {
      actorSprites[0].drawFrame(mazeGraphics, 0, screenWidth - 9 - i * 9, hudY);
      actorSprites[0].drawFrame(mazeGraphics2, 0, screenWidth - 9 - i * 9, hudY);
    }
  }

  /**
   * Called for every cell the player stops on and for every cell an eaten ghost passes; cells
   * without the pellet bit are left alone.
   */
  public final void eatCell(int x, int y) {
    if (cellFlag(x, y, (short) 4)) {
      score += 5;
      // Eating the last pellet raises the saved level and switches to the level-cleared state;
      // tick stops moving actors from then on.
      if (--pelletCount == 0) {
        GameMidlet.unlockedLevel++;
        gameState = 7;
        GameMidlet.saveSettings();
      }
      // Cells with a forced direction become types 36 to 39, which keep the same direction bit
      // without the pellet, for example 17 gives (17 & 3) + 36 = 37; other pellet cells become
      // empty type 35.
      if (cellFlag(x, y, (short) 0x80)) {
        cells[x][y] = (cells[x][y] & 3) + 36;
      } else {
        cells[x][y] = 35;
      }
    }
  }

  /**
   * Does game logic only in state 5; the lastDir update and exit handling run in every state.
   */
  public final int tick() {
    int cellX, cellY, ghostCellX, ghostCellY;
    if (gameState == 5) {
      long now = System.currentTimeMillis();

      // With powerEndTime still 0 this branch runs every tick, keeping ghosts unscared until a
      // power pellet is eaten.
      if (powerEndTime < now) {
        ghostComboMultiplier = 1;
        powered = false;

        for (int ghost = 0; ghost < ghostDirs.length; ghost++) {
          ghostScared[ghost] = false;
        }
      } else {
        // Counts 400 ms steps left and flashes on even counts below 6: 1700 ms left gives 4 and
        // flashes, 2000 ms gives 5 and does not.
        int remaining = (int) (powerEndTime - now)/400;
        flashing = (remaining < 6 && (remaining & 1) == 0);
      }

      for (int ghost = 0; ghost < ghostDirs.length; ghost++) {
        if (ghostDirs[ghost] != 0) {
          // Two 7-unit boxes overlap when both axis gaps are at most 7, so player x 20 and ghost x
          // 27 touch but 28 does not.
          boolean touching = !ghostEaten[ghost];

          touching &= playerX - 1 <= ((ghostX[ghost] - 1) + 7);
          touching &= playerY - 1 <= ((ghostY[ghost] - 1) + 7);
          touching &= playerX - 1 + 7 >= (ghostX[ghost] - 1);
          touching &= playerY - 1 + 7 >= (ghostY[ghost] - 1);

          if (touching) {
            if (ghostScared[ghost]) {
              if (!ghostEaten[ghost]) {
                // Points grow linearly: 400, 800, 1200, 1600 for successive ghosts during one
                // power period.
                score += 400 * ghostComboMultiplier;
                ghostComboMultiplier++;
                ghostEaten[ghost] = true;
              }
            } else {
              // The state changes here stop the movement block below, because it checks for state
              // 5 again.
              if (lives == 0) {
                gameState = 12;
              } else {
                gameState = 11;
              }
            }
          }
        }
      }

      if (gameState == 5) {
        // Steering and eating only happen when the player is exactly on a cell, at positions that
        // are multiples of 5.
        if (playerX % 5 == 0 && playerY % 5 == 0) {
          cellX = playerX / 5;
          cellY = playerY / 5;

          // Type 13 is the power pellet: all ghosts become scared for 10 seconds and moving ghosts
          // reverse at once.
          if (cells[cellX][cellY] == 13) {
            for (int ghost = 0; ghost < ghostDirs.length; ghost++) {
              ghostScared[ghost] = true;
            }

            powered = true;

            powerEndTime = System.currentTimeMillis() + 10000L;

            for (int ghost = 0; ghost < ghostDirs.length; ghost++) {
              if (ghostDirs[ghost] != 0) ghostDirs[ghost] = reverseDir[ghostDirs[ghost]];
            }
          }

          eatCell(cellX, cellY);

          // A requested turn takes effect only if the neighbouring cell in that direction is open
          // to the player.
          if (cellFlag(cellX + dirDx[nextDir], cellY + dirDy[nextDir], (short) 1)) {
            playerDir = nextDir;
          }

          // The player stops with direction 0 when facing a closed cell; direction 0 checks the
          // current cell, which is open, so it stays stopped.
          if (!cellFlag(cellX + dirDx[playerDir], cellY + dirDy[playerDir], (short) 1)) {
            playerDir = 0;
          }
        }

        playerX += dirDx[playerDir];
        playerY += dirDy[playerDir];

        // The grid wraps on every edge: stepping left from x 0 gives 129, which is 26 * 5 - 1.
        if (playerX < 0) playerX += 26 * 5;
        if (playerY < 0) playerY += 26 * 5;
        if (playerX >= 26 * 5) playerX -= 26 * 5;
        if (playerY >= 26 * 5) playerY -= 26 * 5;

        for (int ghost = 0; ghost < ghostDirs.length; ghost++) {
          if (ghostDirs[ghost] == 0) {
            continue;
          }

          cellX = ghostX[ghost];
          cellY = ghostY[ghost];

          boolean canMove[] = {false, false, false, false, false};

          int moveCount = 0;

          // Ghosts also choose a direction only when aligned on a cell; in between they keep their
          // current direction.
          if (cellX % 5 == 0 && cellY % 5 == 0) {
            ghostCellX = cellX / 5;
            ghostCellY = cellY / 5;

            if (ghostEaten[ghost]) {
              eatCell(ghostCellX, ghostCellY);
            }

            // An eaten ghost recovers on a 0x100 cell, such as its start cell.
            if (ghostEaten[ghost] && cellFlag(ghostCellX, ghostCellY, (short) 256)) {
              ghostScared[ghost] = false;
              ghostEaten[ghost] = false;
            }

            // On a forced-direction cell an eaten ghost takes the direction given by that cell's
            // bit instead of choosing at random.
            if (ghostEaten[ghost] && cellFlag(ghostCellX, ghostCellY, (short) 128)) {
              if (cellFlag(ghostCellX, ghostCellY, (short) 8)) {
                ghostDirs[ghost] = 1;
              }
              if (cellFlag(ghostCellX, ghostCellY, (short) 16)) {
                ghostDirs[ghost] = 2;
              }
              if (cellFlag(ghostCellX, ghostCellY, (short) 32)) ghostDirs[ghost] = 3;
              if (cellFlag(ghostCellX, ghostCellY, (short) 64)) ghostDirs[ghost] = 4;
            } else {
              // Any open neighbour except straight back is a candidate; the 0x2 bit lets ghosts
              // use cells the player cannot enter.
              for (int dir = 1; dir < dirDx.length; dir++) {
                canMove[dir] =
                    dir != reverseDir[ghostDirs[ghost]]
                        ? cellFlag(ghostCellX + dirDx[dir], ghostCellY + dirDy[dir], (short) 3)
                        : false;

                if (canMove[dir]) moveCount++;
              }

              // In a dead end the ghost turns back.
              if (moveCount == 0) {
                ghostDirs[ghost] = reverseDir[ghostDirs[ghost]];
              } else {
                // Walks to the candidate numbered steps: with left and right open and steps 2,
                // chosen passes 1, then 2 and lands on 3; index 0 is never open, so the walk
                // always stops on a real direction.
                int steps = 1 + GameMidlet.randomInt(moveCount);
                int chosen = 0;

                while (steps > 0) {
                  steps--;
                  do {
                    chosen = (chosen + 1) % canMove.length;
                  } while (!canMove[chosen]);
                }
                ghostDirs[ghost] = chosen;
              }
            }
          }

          ghostX[ghost] += dirDx[ghostDirs[ghost]];
          ghostY[ghost] += dirDy[ghostDirs[ghost]];
          if (ghostX[ghost] < 0) ghostX[ghost] += 26 * 5;
          if (ghostY[ghost] < 0) ghostY[ghost] += 26 * 5;
          if (ghostX[ghost] >= 26 * 5) ghostX[ghost] -= 26 * 5;
          if (ghostY[ghost] >= 26 * 5) ghostY[ghost] -= 26 * 5;
        }
      }
    }

    // lastDir remembers the facing for the sprite chosen in paint while the player is stopped.
    if (playerDir != 0) lastDir = playerDir;

    // On exit the static images are released so a new Game allocates them again.
    if (exitCode != 0) {
      mazeImage = null;
      mazeImage2 = null;
      mazeGraphics = null;
      mazeGraphics2 = null;
    }

    return exitCode;
  }

  /**
   * Wraps each coordinate by one grid width, which covers neighbours one step off either edge: x
   * -1 reads column 25.
   */
  public final boolean cellFlag(int x, int y, short mask) {
    if (x < 0) x += 26;
    if (y < 0) y += 26;
    if (x >= 26) x -= 26;
    if (y >= 26) y -= 26;
    return (cellFlags[cells[x][y]] & mask) > 0;
  }

  /**
   * The message sits around mid-screen and moves up 6 pixels when a prompt follows; the prompt
   * text 0x0c appears only on frames where blinkOn is set.
   */
  public final void drawMessage(Graphics g, int messageId, String suffix, boolean withPrompt) {
    String text = GameMidlet.readTextSection(null, messageId) + suffix;
    int offset = withPrompt ? 6 : 0;

    GameMidlet.drawText(g, text, -1024, (screenHeight - 10) / 2 - offset);
    
    if (withPrompt) {
      if (blinkOn) {
        String prompt = GameMidlet.readTextSection(null, 0x0c);
        // With a level picture on screen the prompt moves near the bottom edge instead of below
        // the message.
        int promptY = !pictureShown ? (screenHeight - 10) / 2 + 6 : screenHeight - 10 - 3;

        GameMidlet.drawText(g, prompt, -1024, promptY);
      }
    }
  }

  // Restores the maze background around an actor on screen and on the second buffer
  public final void clearActor(Graphics g, int x, int y, int dir) {
    // The default 8 by 8 box starts one unit above and left of the actor; for direction 3 at (10,
    // 10) the box becomes x 6, y 5, 9 wide and 13 high.
    int width = 8;
    int height = 8;
    x--;
    y--;
    switch (dir) {
      case 1:
        y -= 4;
        x--;
        width = 9;
        height = 13;
        break;

      case 2:
        x -= 4;
        y--;
        width = 13;
        height = 9;
        break;

      case 3:
        x -= 3;
        y -= 4;
        width = 9;
        height = 13;
        break;

      case 4:
        x -= 4;
        y -= 3;
        width = 13;
        height = 9;
        break;

      default:
        break;
    }
    g.setClip(x, y, width, height);
    mazeGraphics2.setClip(x, y, width, height);
    // Both the screen and mazeImage2 get the pellet-free mazeImage here, and drawCellsAround puts
    // the pellets back.
    g.drawImage(mazeImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    mazeGraphics2.drawImage(mazeImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
    mazeGraphics2.setClip(0, 0, screenWidth, screenHeight);

  }

  /**
   * Normal ghosts restore a 7-unit square from mazeImage2 so pellets under them reappear. Eaten
   * ghosts use clearActor and mazeImage.
   */
  public final void clearActors(Graphics g) {
    // Nothing is erased in the message and picture states, whose paint path draws no actors.
    if (gameState != 10 && gameState < 7) {
      clearActor(g, playerX, playerY, playerDir);
      for (int ghost = 0; ghost < ghostDirs.length; ghost++) {
        if (ghostDirs[ghost] != 0) {
          if (ghostEaten[ghost]) {
            clearActor(g, ghostX[ghost], ghostY[ghost], ghostDirs[ghost]);
          } else {
            // A 7 by 7 square starting two units above and left of the ghost, copied from
            // mazeImage2, so pellets under it stay visible.
            g.setClip(ghostX[ghost] - 1 - 1, ghostY[ghost] - 1 - 1, 7, 7);
            g.drawImage(ghostEaten[ghost] ? mazeImage : mazeImage2, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
          }
        }
      }
    }
  }

  /**
   * Acts as both renderer and state machine: several states advance themselves here after drawing,
   * and the frame delay set here controls how fast the message states advance and blink.
   */
  public final void paint(Graphics g) {
    // Shows the final message over the level picture, then moves to state 10, whose next paint
    // restarts the level through startLevel.
    if (gameState == 13) {
      levelSprite.drawFrame(g, 0, 0, 0);
      GameMidlet.drawText(g, GameMidlet.readTextSection(null, 15), -1024,
                (screenHeight - GameMidlet.font.frameHeight) / 2);
      gameState = 10;
      return;
    }
    
    // Drops the maze images before loading the full-screen level picture; startLevel creates them
    // again later because they are null.
    if (gameState == 8) {
      mazeImage = null;
      mazeImage2 = null;
      mazeGraphics = null;
      mazeGraphics2 = null;
      System.gc();
      
      // The level has already been incremented by eatCell or the star key, so the finished level's
      // picture is loaded: unlocked level 4 loads "/k03.hex".
      levelSprite =
         SpriteSheet.loadWithFlags(
            "/k"
                + ((GameMidlet.unlockedLevel - 1) < 10 ? "0" : "")
                + (GameMidlet.unlockedLevel - 1)
                + ".hex",
                64);

      gameState = 9;
      return;
    }

    if (gameState != 10 && gameState != 9) {
      // During play only the changed areas are redrawn; in other states, or after leaving pause,
      // all of mazeImage2 is copied first.
      if (gameState != 5 || needCleanup) {
        needCleanup = false;
        g.drawImage(mazeImage2, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      // Matches the one-pixel shift used when the maze images were painted.
      g.translate(-1, -1);

      drawCellsAround(g, playerX / 5, playerY / 5);

      for (int y = 0; y < ghostDirs.length; y++) {
        if (ghostDirs[y] != 0) {
          // (frameCounter % 18) >> 1 gives animation frames 0 to 8; eaten ghosts add 9 and scared
          // ghosts add 18 unless flashing, so counter 5 on a scared ghost gives frame 20.
          int frame =
              (frameCounter % (8 * 2 + 2) >> 1)
                  + (ghostEaten[y]
                      ? 9
                      : (ghostScared[y] && !flashing ? 9 * 2 : 0));

          ghostSprite.drawFrame(g, frame, ghostX[y] - 1, ghostY[y] - 1);
        }
        if (ghostEaten[y]) {
          drawCellsAround(g, ghostX[y] / 5, ghostY[y] / 5);
        }
      }

      // A stopped player uses lastDir so the sprite set index stays between 0 and 3; the frame is
      // (frameCounter % 16) >> 1, from 0 to 7.
      actorSprites[
        (playerDir == 0 ? lastDir : playerDir) - 1
      ].drawFrame(g,
          (frameCounter % (4 * 4) >> 1)
              + (powered ? 0 : 0),
          playerX - 1,
          playerY - 1);
      g.translate(1, 1);
    } else if (gameState == 9) {
      levelSprite.drawFrame(g, 0, 0, 0);
    }

    switch (gameState) {
      case 0:
        // A 200 ms delay sets the blink rate of the intro prompt; FIRE moves on to the countdown.
        MainCanvas.setFrameDelay(200);
        drawMessage(g, 11, " " + GameMidlet.unlockedLevel, true);

        blinkOn = !blinkOn;
        break;

      case 1:
        // States 1 to 3 each show one countdown message for 1000 ms, and state 4 restores the 20
        // ms play delay.
        MainCanvas.setFrameDelay(1000);
        drawMessage(g, 8, "", false);
        gameState = 2;
        break;

      case 2:
        drawMessage(g, 9, "", false);
        gameState = 3;
        break;

      case 3:
        drawMessage(g, 10, "", false);
        gameState = 4;
        break;

      case 4:
        MainCanvas.setFrameDelay(20);
        gameState = 5;
        break;

      case 6:
        // The pause labels go at the bottom left and bottom right, and the right one is placed
        // using the width that drawText returns when called with a null Graphics.
        String quit = GameMidlet.readTextSection(null, 5),
            cont = GameMidlet.readTextSection(null, 4);
        MainCanvas.setFrameDelay(200);

        if (blinkOn) {
          GameMidlet.drawText(g, quit, 1, screenHeight - 10 - 1);
          GameMidlet.drawText(
              g, cont, screenWidth - GameMidlet.drawText(null, cont, 0, 0) - 1, screenHeight - 10 - 1);
        }
        blinkOn = !blinkOn;
        break;

      case 7:
        MainCanvas.setFrameDelay(200);
        drawMessage(g, 13, "", true);
        blinkOn = !blinkOn;
        break;

      case 9:
        {
          pictureShown = true;
          drawMessage(g, 22, "", true);

          blinkOn = !blinkOn;
        }
        break;

      // Restarts the current level, which is how both a lost life and a new level begin.
      case 10:
        startLevel();
        break;

      case 11:
        MainCanvas.setFrameDelay(200);
        drawMessage(g, 14, "", true);

        blinkOn = !blinkOn;
        break;

      case 12:
        MainCanvas.setFrameDelay(200);
        drawMessage(g, 21, "", true);

        blinkOn = !blinkOn;
        break;

      default:
        break;
    }
  }

  /**
   * Only sets nextDir, which tick applies at the next cell boundary; the soft keys -6 and -7
   * return early so they never change direction.
   */
  public final void handleDirectionKey(int keyCode, int action) {
    switch (keyCode) {
      case '#':
        GameMidlet.instance.destroyApp(true);
        return;

      case -6:
      case -7:
        return;
    }

    switch (action) {
      case Canvas.UP:
        nextDir = 2;
        break;
      case Canvas.LEFT:
        nextDir = 1;
        break;
      case Canvas.RIGHT:
        nextDir = 3;
        break;
      case Canvas.DOWN:
        nextDir = 4;
    }
  }

  /**
   * FIRE checks run one after another, but no target state is tested again later, so one press
   * makes at most one transition: 0 to 1, 9 to 13, 7 to 8, 11 to 10 with a life lost, or 12 to
   * exit code 9.
   */
  public final void handleKey(int keyCode, int action) {
    switch (keyCode) {
      case '#':
        GameMidlet.instance.destroyApp(true);
        break;

      // Toggles pause; entering saves the current state, and leaving restores it with needCleanup
      // set so the labels are painted over.
      case -6:
        if (gameState == 6) {
          MainCanvas.setFrameDelay(20);
          gameState = savedState;

          needCleanup = true;
        } else {
          savedState = gameState;
          gameState = 6;
        }
        break;

      // In pause this key ends the game with exit code 3; otherwise it only opens the pause menu.
      case -7:
        if (gameState == 6) {
          MainCanvas.setFrameDelay(20);
          exitCode = 3;
        } else {
          savedState = gameState;
          gameState = 6;
        }
        break;

      // Skips the current level when MenuScreen.codeEntered is set, going through the same
      // level-cleared path as eating the last pellet.
      case Canvas.KEY_STAR:
        if (MenuScreen.codeEntered) {
          GameMidlet.unlockedLevel++;
          gameState = 7;
        GameMidlet.saveSettings();
        }
        break;

      default:
        switch (action) {
          case Canvas.FIRE:
            if (gameState == 0) {
              gameState = 1;
            }
            if (gameState == 9) {
              gameState = 13;
            }
            if (gameState == 7) {
              gameState = 8;
            }
            if (gameState == 11) {
              lives--;
              gameState = 10;
            }
            if (gameState == 12) {
              exitCode = 9;
            }
            break;
        }
    }
  }

  /**
   * Called around the player each frame and around each eaten ghost, the actors whose erasing uses
   * the pellet-free image.
   */
  public final void drawCellsAround(Graphics g2, int x, int y) {
    // Pellets are repainted on screen and into mazeImage2, since clearActor restores the
    // pellet-free mazeImage into both.
    int cellY, index = 0, cellX = 0;

    mazeGraphics2.translate(-1, -1);

    // Visits the 24 cells of the 5 by 5 square around the centre, wrapping at the grid edges; the
    // centre is left out.
    while (index < ringOffsets.length) {
      cellX = x + ringOffsets[index++];
      cellY = y + ringOffsets[index++];

      if (cellX < 0) cellX += 26;
      if (cellY < 0) cellY += 26;
      if (cellX >= 26) cellX -= 26;
      if (cellY >= 26) cellY -= 26;

      if (cellFlag(cellX, cellY, (short) 4)) {
        // Frame 1 is used for power pellets (type 13) and frame 0 for ordinary pellets, drawn at
        // the cell's 5-unit position.
        pelletSprite.drawFrame(
            g2, (cells[cellX][cellY] == 13 ? 1 : 0), cellX * 5, cellY * 5);
        pelletSprite.drawFrame(
            mazeGraphics2,
            (cells[cellX][cellY] == 13 ? 1 : 0),
            cellX * 5,
            cellY * 5);
      }
    }
    mazeGraphics2.translate(1, 1);
  }
}
