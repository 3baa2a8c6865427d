/*
 * Runs the front-end screens (logo, splash, main menu, options, level select, scrolling text pages
 * and high-score name entry) in one object whose mode field picks the behaviour. init loads images
 * and text for a mode, with cases falling through so related modes share setup. paint both draws
 * and advances each animation by one step per call, and sets nextScreen once a screen is done.
 * tick applies held-key repeat for name entry and returns nextScreen, while keyPressed and
 * keyReleased change the selection, held flags and phase. Positions and slide offsets are fixed
 * point with 5 fraction bits, so 32 is one pixel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class MenuScreen {
	public static final int screenWidth = GameMidlet.canvas.getWidth();
	public static final int screenHeight = GameMidlet.canvas.getHeight();
	/**
	 * Fixed-point Y six pixels past the bottom edge, used to park the title or logo just
	 * off-screen.
	 */
	public static final int offscreenY = (screenHeight + 6) << 5;
	/**
	 * Compared in order against each released key code on the menu and options screens; codeIndex
	 * counts how many have matched in a row.
	 */
	public static final int[] konamiSequence = new int[] { Canvas.KEY_STAR, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_NUM6, Canvas.KEY_NUM9, Canvas.KEY_STAR };
	/**
	 * One period of a small wobble in pixels; paint reads it at frame and at a quarter period
	 * later to shake the highlight box.
	 */
	public static final int[] bounceOffsets = new int[] { 1, 2, 2, 1, -1, -2, -2, -1 };
	/**
	 * Blink test used throughout: (frame & 7) > 3 holds for four of every eight values.
	 */
	public int frame = 0;
	public int mode;
	public int nextScreen = 0;
	/**
	 * Set when the splash loads; the next menu setup reads it to start title and logo where the
	 * splash left them, then clears it.
	 */
	public static boolean fromSplash = false;
	public SpriteSheet titleImage;
	public SpriteSheet logo;
	public SpriteSheet[] backgrounds = new SpriteSheet[2];
	public SpriteSheet[] arrows = new SpriteSheet[2];
	public SpriteSheet subtitleImage;
	/**
	 * Static so that returning to the main menu or options reselects the last chosen row.
	 */
	public static int menuChoice = 0;
	public static int optionsChoice = 0;
	public int selected = 0;
	public int levelNumber = 0;
	public int listTop;
	/**
	 * Starts far below any screen so the first frame's highlight clip lands off-screen before any
	 * row has set it.
	 */
	public int cursorY = 1000;
	public int cursorBottom;
	/**
	 * Fixed-point slide distance of the list; rows are pushed down and spread apart by it, so it
	 * is zero when the list is at rest.
	 */
	public int scrollY;
	/**
	 * Fixed-point shift that keeps the highlighted row visible on lists taller than the screen.
	 */
	public int scrollAdjust = 0;
	/**
	 * 0 slide in, 1 slide out, 2 idle, 3 act on the choice; text pages use 0, 1 and 2 the same
	 * way.
	 */
	public int phase;
	private String[] labels;
	private int[] labelWidths;
	private boolean[] labelEnabled;
	public SpriteSheet fontActive;
	public SpriteSheet fontInactive;
	public int titleY;
	public int titleTarget;
	public int logoY;
	public int logoTarget;
	public static boolean codeEntered = false;
	public int codeIndex = 0;
	public boolean needsClear = false;
	public String[] textLines;
	public int[] lineOffsets;
	public int slideX = 0;
	public int scrollOffset = 0;
	/**
	 * Fixed point, from 0 down to -maxScroll; scrollOffset eases toward it.
	 */
	public int scrollTarget = 0;
	/**
	 * Slide-out step in fixed point, starting at one pixel per frame.
	 */
	public int slideSpeed = 32;
	public int maxScroll;
	public boolean upHeld = false;
	public boolean downHeld = false;
	public String imageBase = "/k04.hex";
	public long nextTickTime = 0L;
	public long tickDelay = 0L;
	public boolean leftHeld = false;
	public boolean rightHeld = false;
	/**
	 * Glyph under the name-entry cursor, 0 to 26; indexes both the font frames and the character
	 * string appended on FIRE.
	 */
	public int cursorIndex = 0;
	public String titleText;
	public String nameInput;
	public String hintLeft;
	public String hintRight;

	public MenuScreen(final int newMode) {
		this.init(newMode);
	}

	/**
	 * Cases fall through so name entry reuses the menu setup and the menus reuse the title
	 * loading; calling it from paint restarts the slide-in for the new mode.
	 */
	public final void init(final int newMode) {
		String s = null;
		this.mode = newMode;

		switch (newMode) {
			case 1:
				this.logo = SpriteSheet.load("/k14.hex");
				break;

			case 9:
				{
					GameMidlet.loadHighScores();
					// A score below the lowest stored entry skips name entry and goes to the
					// high-score table; this break leaves the whole switch.
					if(GameMidlet.lowestScore() > Game.score) {
						this.nextScreen = 8;
						break;
					}

					this.labels = null;
					this.titleText = GameMidlet.readTextSection(null, 18);
					this.hintLeft = GameMidlet.readTextSection(null, 19);
					this.hintRight = GameMidlet.readTextSection(null, 20);
					// Prefills the name with the one saved on the last confirm.
					this.nameInput = GameMidlet.readRecord("TPH");
					this.listTop = 0;
				}
				// name entry continues with the menu setup

			case 3:
			case 4:
				int startIndex;
				int endIndex;
				this.phase = 0;

				// Backgrounds are kept once loaded, so switching between menu and options does not
				// load them again.
				if(this.backgrounds[0] == null) {
					this.backgrounds[0] = SpriteSheet.loadWithFlags(this.imageBase, 320);
				}

				SpriteSheet.releaseCache();

				if(this.backgrounds[1] == null) {
					this.backgrounds[1] = SpriteSheet.loadWithFlags(this.imageBase, 192);
				}

				SpriteSheet.releaseCache();

				// Main menu uses text sections 0 to 4, options 5 to 7; name entry takes the
				// options branch, but paint stops before drawing rows in that mode.
				if(newMode == 3) {
					startIndex = 0;
					endIndex = 4;
					this.selected = menuChoice;
				}
				else {
					startIndex = 5;
					endIndex = 7;
					this.selected = optionsChoice;
				}

				this.labels = new String[endIndex - startIndex + 1];
				this.labelWidths = new int[endIndex - startIndex + 1];
				this.labelEnabled = new boolean[endIndex - startIndex + 1];
				this.fontActive = GameMidlet.font;
				this.fontInactive = SpriteSheet.loadWithFlags("/k16.hex", 512);

				{ // labels, widths, enable them all (might disable below)
					for(int k = 0; k <= endIndex - startIndex; ++k) {
						this.labels[k] = GameMidlet.readTextSection(null,
								k + startIndex);
						// drawText with a null Graphics is used for the width it returns, so each
						// label can be centred.
						this.labelWidths[k] = GameMidlet.drawText(null,
								this.labels[k], 0, 0);
						this.labelEnabled[k] = true;
					}

					if(newMode == 3) {
						if(GameMidlet.highestLevel < 2) { // level select needs an unlocked level
							// Level select stays greyed out and ignores FIRE until a level beyond
							// the first is reached.
							this.labelEnabled[2] = false;
						}
					}
				}

				{ // menu/options screen y pos offset
					// Height the list needs: 13 px per row plus 44 above and 15 below. Five rows
					// on a 208 px screen need 124, so listTop = 44 + 84 / 2 = 86; a taller list
					// starts at 44 and relies on scrollAdjust.
					int i = this.labels.length * 13;
					i += 44;
					i += 18;
					i -= 3;

					if(i < screenHeight) {
						this.listTop = 44 + (screenHeight - i) / 2;
					}
					else {
						this.listTop = 44;
					}

					// Starts the first row 10 px below the bottom edge; with listTop 86 on a 208
					// px screen that is 132 px, or 4224.
					this.scrollY = (screenHeight - this.listTop + 10) << 5;
				}

				// After the splash the title and logo continue from where it left them; otherwise
				// the title drops in from 50 px above and the logo rises from below.
				this.titleY = fromSplash ? 1600 : -1600;
				this.logoY = fromSplash ? 3680 : offscreenY;
				this.titleTarget = 32;
				this.logoTarget = 3680;
				fromSplash = false;
				// menus also load the title images

			case 2:
				this.titleImage = SpriteSheet.load("/k15.hex");
				this.logo = SpriteSheet.load("/k14.hex");
				if(newMode == 2) {
					fromSplash = true;
					this.subtitleImage = SpriteSheet.load("/k12.hex");
					this.backgrounds[0] = SpriteSheet.loadWithFlags(this.imageBase, 64);
					// Both start at the bottom edge and ease up, the title to 50 px and the logo
					// to 115 px.
					this.titleY = screenHeight << 5;
					this.titleTarget = 1600;
					this.logoY = screenHeight << 5;
					this.logoTarget = 3680;
				}
				break;

			case 6:
				this.levelNumber = 1;
				this.backgrounds[0] = SpriteSheet.loadWithFlags("/k01.hex", 64);
				this.backgrounds[1] = null;
				break;

			case 7:
				// s picks the text file; each case sets it only if a case above has not, and the
				// high-score table leaves it null.
				if(s == null) {
					s = "/s02.txt";
				}

			case 10:
				if(s == null) {
					s = "/s01.txt";
				}

			case 8:
				this.phase = 0;
				this.arrows[0] = SpriteSheet.load("/k13.hex");
				this.arrows[1] = SpriteSheet.loadWithFlags("/k13.hex", 64 >> 1);
				this.backgrounds[1] = SpriteSheet.loadWithFlags(this.imageBase, 192);

				if(s == null) {
					GameMidlet.loadHighScores();
					this.textLines = GameMidlet.getHighScoreLines();
				}
				else {
					this.textLines = GameMidlet.instance.wrapText(
							GameMidlet.readTextSection(s, -1), screenWidth);
				}

				// Each line's x offset centres it on the screen.
				this.lineOffsets = new int[this.textLines.length];

				for(int j = 0; j < this.textLines.length; j++) {
					this.lineOffsets[j] = (screenWidth - GameMidlet.drawText(null,
							this.textLines[j], 0, 0)) / 2;
				}

				// Scroll range: text height minus the band between 12 px top and bottom margins.
				// Twenty lines on a 208 px screen give 238 - 184 = 54 px, or 1728.
				this.maxScroll = this.textLines.length * 12 - 2;
				this.maxScroll -= screenHeight - 12 - 12;
				this.maxScroll <<= 5;
				// Text starts one screen width to the right and slides in.
				this.slideX = (screenWidth << 5);

				// Text shorter than the band is centred by half the spare height and cannot
				// scroll; five lines on a 208 px screen give -126 px, so the offset is 63 px.
				if(this.maxScroll < 0) {
					this.scrollOffset = 0 - (this.maxScroll >> 1);
					this.maxScroll = 0;
				}
				else {
					this.scrollOffset = 0;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Called once per frame; returns nextScreen, which stays 0 until this object sets a target.
	 */
	public final int tick() {
		switch (this.mode) {
			case 9:
				// name entry
				if(this.nextTickTime < System.currentTimeMillis()) {
					if(this.leftHeld) {
						this.cursorIndex = (this.cursorIndex - 1 + 54) % 27;
					}
					if(this.rightHeld) {
						this.cursorIndex = (this.cursorIndex + 1) % 27;
					}

					this.tickDelay = Math.max(this.tickDelay - 10L, 0L);
					this.nextTickTime = System.currentTimeMillis() + this.tickDelay;
				}
				break;
		}
		return nextScreen;
	}

	/**
	 * Draws the current mode and steps its animations one frame per call; modes 2, 3, 4 and 9
	 * leave the switch to draw the sliding title and logo at the end.
	 */
	public final void paint(final Graphics g) {
		switch (this.mode) {

			case 1:
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				this.logo.drawFrame(g, 0, (screenWidth - this.logo.frameWidth) / 2,
						(screenHeight - this.logo.frameHeight) / 2);
				// The logo shows for one paint, then hands over to the splash.
				this.nextScreen = 2;
				return;

			case 2:
				break;

			case 3:
			case 4:
			case 9:
				{
					this.backgrounds[1].drawFrame(g, 0, 0, 0);

					switch (this.phase) {
						case 0: {
							// Each frame removes a quarter of the remaining slide; once under one
							// pixel the list is idle.
							final int offset = (this.scrollY >> 5);

							if(offset <= 0) {
								this.phase = 2;
								break;
							}

							this.scrollY -= (this.scrollY / 4);
							break;
						}

						case 1: {
							// Slide-out ends once the first row is 10 px past the bottom edge,
							// with scrollAdjust taken out.
							final int offset = screenHeight - this.listTop - (this.scrollAdjust >> 5) + 10;

							if((this.scrollY >> 5) >= offset) {
								this.phase = 3;

								// Name entry and level select draw text section 15 in the middle
								// of the frame just before phase 3 acts.
								if(this.mode == 9 || (this.mode == 3 && this.selected == 2)) {
									GameMidlet.drawText(g, GameMidlet.readTextSection(null, 15), -1024, (screenHeight - GameMidlet.font.frameHeight) / 2);
								}
								break;
							}

							// Growth by a quarter needs a nonzero scrollY, which is why FIRE
							// raises a zero scrollY to 32.
							this.scrollY += (this.scrollY / 4);
							break;
						}

						case 2:
							// Shifts the list by a fifth of the overshoot per frame until the
							// highlighted row lies between y 44 and 18 px above the bottom;
							// cursorY and cursorBottom come from the previous frame's row loop.
							if(this.cursorY < 44) {
								this.scrollAdjust += (44 - this.cursorY << 5) / 5;
							}

							if(this.cursorBottom > screenHeight - 18) {
								this.scrollAdjust -= (this.cursorBottom - (screenHeight - 18) << 5) / 5;
							}

							break;

						// Switching between menu and options goes through init, which restarts the
						// slide-in; other choices hand over through nextScreen.
						case 3:
							if(this.mode == 3) {
								menuChoice = this.selected;
								switch (this.selected) {
									case 0:
										this.init(4);
										break;
									case 1:
										this.nextScreen = 8;
										break;
									case 2:
										this.nextScreen = 6;
										break;
									case 3:
										this.nextScreen = 7;
										break;
									case 4:
										GameMidlet.quit();
										break;
								}
							}
							else if(this.mode == 4) {
								optionsChoice = this.selected;
								switch (this.selected) {
									case 0:
										this.nextScreen = 5;
										break;
									case 1:
										// Resets progress to level 1 and stores it before leaving.
										GameMidlet.unlockedLevel = 1;
										GameMidlet.saveSettings();
										this.nextScreen = 5;
										break;
									case 2:
										this.init(3);
										break;
								}
								if(this.selected != 2) {
									GameMidlet.drawText(g, GameMidlet.readTextSection(null, 15), -1024, (screenHeight - GameMidlet.font.frameHeight) / 2);
								}
							}

							// The name was stored on confirm; here it enters the table with the
							// score and the table is saved.
							if(this.mode == 9) {
								GameMidlet.insertHighScore(this.nameInput,
										Game.score);
								GameMidlet.saveHighScores();
								this.nextScreen = 8;
							}

							break;
					}

					// Each later row adds scrollY plus 13 px, so rows fan out while sliding and
					// settle 13 px apart at rest.
					int y = this.scrollY + (this.listTop << 5);
					y += this.scrollAdjust;

					if(this.mode == 9) {
						int cursor = this.cursorIndex;

						Image[] frames = GameMidlet.font.frames;
						String s = this.nameInput;
						int spaceWidth = GameMidlet.spaceWidth;
						int x = (screenWidth - frames[cursor].getWidth()) / 2;

						// Under eight letters a blinking space marks the next slot, then dots pad
						// the name to eight characters.
						if(s.length() < 8) {
							if((this.frame & 7) > 3) {
								s += " ";
							}
						}

						while (s.length() < 8) {
							s += ".";
						}

						GameMidlet.drawText(g, this.titleText, -1024, (this.scrollY >> 5) + screenHeight * 40 / 100);
						// Narrower spacing for the padded name only; 8 is put back for all other
						// text.
						GameMidlet.spaceWidth = 4;
						GameMidlet.drawText(g, s, -1024, (this.scrollY >> 5) + screenHeight * 60 / 100);
						GameMidlet.spaceWidth = 8;

						// x starts with the selected glyph centred; stepping left over earlier
						// glyphs finds the first at or past the left edge, then glyphs are drawn
						// rightwards with 8 px gaps until past the right edge.
						while (x > 0) {
							cursor = (cursor - 1 + 54) % 27;
							x -= frames[cursor].getWidth() + 8;
						}

						while (x < screenWidth) {
							// The selected glyph blinks, glyph 26 (the '.') sits 5 px lower, and
							// the row slides at three times scrollY.
							if(cursor != this.cursorIndex || ((this.frame & 7) > 3)) {
								g.drawImage(frames[cursor], x, (this.scrollY * 3 >> 5) + screenHeight * 75 / 100 + (cursor == 26 ? (8 >> 1) + 1 : 0), Graphics.LEFT | Graphics.TOP);
							}

							x += frames[cursor].getWidth() + 8;
							cursor = (cursor + 1) % 27;
						}

						if(this.phase == 2) {
							if((this.frame & 7) > 3) {
								// The left hint looks enabled only with more than two letters, the
								// test key -6 uses to confirm; the right one when there is a
								// letter for key -7 to delete.
								GameMidlet.font = this.nameInput.length() > 2 ? this.fontActive : this.fontInactive;
								GameMidlet.drawText(g, this.hintLeft, 1, screenHeight - 10 - 1);

								GameMidlet.font = this.nameInput.length() > 0 ? this.fontActive : this.fontInactive;
								GameMidlet.drawText(g, this.hintRight, screenWidth - GameMidlet.drawText(null, this.hintRight, 0, 0) - 1, screenHeight - 10 - 1);

								GameMidlet.font = this.fontActive;
							}
						}
						break;
					}

					// dy reads the table a quarter period ahead, so the box widens and heightens
					// at different times.
					int dx = this.bounceOffsets[this.frame % this.bounceOffsets.length];
					int dy = this.bounceOffsets[(this.frame + (this.bounceOffsets.length >> 2)) % this.bounceOffsets.length];

					// The highlight is backgrounds[0] shown through a clip around the selected
					// row, inset 4 px at the sides and 2 px above, wobbling by dx and dy.
					g.setClip(0 + 4 - dx, this.cursorY - 2 - dy, screenWidth - 8 + dx + dx, 10 + 4 + dy + dy);
					this.backgrounds[0].drawFrame(g, 0, 0, 0);
					g.setClip(0, 0, screenWidth, screenHeight);

					for(int i = 0; i < this.labels.length; i++) {
						final String s = this.labels[i];
						int rowY = y >> 5;

						if(this.selected == i) {
							this.cursorY = rowY;
							this.cursorBottom = this.cursorY + 10;
						}

						// GameMidlet.font is shared and is swapped per row to grey out disabled
						// entries.
						GameMidlet.font = this.labelEnabled[i] ? this.fontActive : this.fontInactive;
						GameMidlet.drawText(g, s, (screenWidth - this.labelWidths[i]) / 2, rowY);

						y += this.scrollY + 416;
					}
				}
				break;

			case 6:
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				int top = (screenHeight - this.backgrounds[0].frameHeight) / 2;
				GameMidlet.readTextSection(null, 12);

				// keyReleased loads a new level image into slot 1; it moves into slot 0 here so
				// this draw shows it.
				if(this.backgrounds[1] != null) {
					this.backgrounds[0] = this.backgrounds[1];
					this.backgrounds[1] = null;
				}

				this.backgrounds[0].drawFrame(g, 0, (screenWidth - this.backgrounds[0].frameWidth) / 2, top);

				if((this.frame & 7) > 3) {
					final String hintLeftLocal = GameMidlet.readTextSection(null, 16);
					final String hintRightLocal = GameMidlet.readTextSection(null, 17);

					GameMidlet.drawText(g, hintLeftLocal, 1, screenHeight - 10 - 1);
					GameMidlet.drawText(g, hintRightLocal, screenWidth - GameMidlet.drawText(null, hintRightLocal, 0, 0) - 1, screenHeight - 10 - 1);
				}
				return;

			case 7:
			case 8:
			case 10:
				this.backgrounds[1].drawFrame(g, 0, 0, 0);

				switch (this.phase) {
					case 0:
						// Slides in by a fifth of the remaining distance per frame; at zero pixels
						// the page becomes scrollable.
						if((this.slideX >> 5) > 0) {
							this.slideX -= (this.slideX / 5);
							break;
						}

						this.phase = 2;
						break;

					case 1:
						// Slides out right with growing speed, 32, 65, 98 units per frame; mode 10
						// leads to name entry, the others back to the menu.
						if(this.slideX >= (screenWidth << 5)) {
							if(this.mode == 10) {
								this.nextScreen = 9;
								break;
							}
							this.nextScreen = 3;
							break;
						}

						this.slideX += this.slideSpeed;
						this.slideSpeed += 33;
						break;

					case 2:
						if(this.maxScroll > 0) {
							if(this.scrollOffset < this.scrollTarget) {
								// Eases by a quarter of the gap; the +3 rounds up so any gap of
								// one unit or more still moves.
								this.scrollOffset += (this.scrollTarget - this.scrollOffset + 3) / 4;
							}

							if(this.scrollOffset > this.scrollTarget) {
								this.scrollOffset -= (this.scrollOffset - this.scrollTarget + 3) / 4;
							}
						}

						break;
				}

				// Clips to the band between the 12 px margins; translating by 12 makes y relative
				// to that band.
				g.setClip(0, 0 + 12, screenWidth, screenHeight - 12 - 12);

				for(int i = 0, y = (this.scrollOffset >> 5), x = (this.slideX >> 5); (y < screenHeight - 12 - 12) && (i < this.textLines.length); y += 12, i++) {
					g.translate(0, 0 + 12);

					// Lines wholly above the band are skipped; the loop stops at the first line
					// below it.
					if((y + 10) >= 0) {
						GameMidlet.drawText(g, this.textLines[i], this.lineOffsets[i] + x, y);
					}

					g.translate(0, -(0 + 12));
				}

				g.setClip(0, 0, screenWidth, screenHeight);

				if(this.phase == 2 && this.maxScroll > 0) {
					if(this.upHeld) {
						// Held keys move the target one 12 px line (384) per frame, clamped
						// between 0 and -maxScroll.
						this.scrollTarget = Math.min(this.scrollTarget + 384, 0);
					}

					if(this.downHeld) {
						this.scrollTarget = Math.max(this.scrollTarget - 384, -this.maxScroll);
					}

					// Blinking arrows show only when there is more text above or below.
					if((this.frame & 7) > 3) {
						if((this.scrollTarget >> 5) < 0) {
							this.arrows[0].drawFrame(g, 0, (screenWidth - this.arrows[0].frameWidth) / 2, 0 + 3);
						}

						if(this.scrollTarget > -this.maxScroll) {
							this.arrows[1].drawFrame(g, 0, (screenWidth - this.arrows[0].frameWidth) / 2, screenHeight - 3 - this.arrows[0].frameHeight);
						}
					}
				}
				return;

			default:
				return;
		}

		// splash, menu and name entry share the sliding title
		if(this.mode == 2) {
			this.backgrounds[0].drawFrame(g, 0, 0, 0);
			this.subtitleImage.drawFrame(g, 0, 0, 0);
		}

		// Title and logo each close a fifth of the gap to their targets per frame; FIRE in the
		// menus retargets them off-screen so they leave with the list.
		this.titleY += (this.titleTarget - this.titleY) / 5;
		this.logoY += (this.logoTarget - this.logoY) / 5;
		this.titleImage.drawFrame(g, 0, (screenWidth - this.titleImage.frameWidth) / 2, this.titleY >> 5);

		if(this.mode != 9) {
			this.logo.drawFrame(g, 0, (screenWidth - this.logo.frameWidth) / 2, this.logoY >> 5);
		}

		// Set when the code sequence completes; whites out the frame once over everything drawn
		// above.
		if(this.needsClear) {
			this.needsClear = false;
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Held flags ignore repeated presses until keyReleased clears them.
	 */
	public final void keyPressed(int keyCode, int keyAction) {
		switch (this.mode) {
			case 7:
			case 8:
			case 10:
				// scrolling text
				switch (keyAction) {
					case Canvas.UP:
						this.upHeld = true;
						break;
					case Canvas.DOWN:
						this.downHeld = true;
						break;
				}
				break;
			case 9:
				// name entry
				switch (keyAction) {
					case Canvas.LEFT:
						// The first step happens at once and arms tick's repeat 200 ms later.
						if(!this.leftHeld) {
							this.leftHeld = true;
							this.tickDelay = 200L;
							this.nextTickTime = System.currentTimeMillis() + this.tickDelay;
							this.cursorIndex = (this.cursorIndex - 1 + 54) % 27;
						}
						break;
					case Canvas.RIGHT:
						if(!this.rightHeld) {
							this.rightHeld = true;
							this.tickDelay = 200L;
							this.nextTickTime = System.currentTimeMillis() + this.tickDelay;
							this.cursorIndex = (this.cursorIndex + 1) % 27;
						}
						break;
				}
				break;
		}
	}

	/**
	 * Most screen actions happen on release rather than press.
	 */
	public final void keyReleased(final int keyCode, final int keyAction) {
		switch (this.mode) {

			// splash screen
			case 2:
				if(keyAction == Canvas.FIRE) {
					this.nextScreen = 3;
				}
				break;

			// menu / options
			case 3:
			case 4:
				// Each released key code is matched against the next entry and a mismatch restarts
				// the count; after all six match, the static flag is not cleared again by this
				// class.
				if(!codeEntered) {
					if(konamiSequence[this.codeIndex] == keyCode) {
						this.codeIndex++;
						if(this.codeIndex == konamiSequence.length) {
							codeEntered = true;
							this.needsClear = true;
						}
					}
					else {
						this.codeIndex = 0;
					}
				}

				switch (keyAction) {
					case Canvas.DOWN:
						// Selection changes only while the list slides in or is idle, clamped at
						// both ends rather than wrapping.
						if(this.phase == 2 || this.phase == 0) {
							this.selected = Math.min(this.selected + 1, this.labels.length - 1);
						}
						break;

					case Canvas.UP:
						if(this.phase == 2 || this.phase == 0) {
							this.selected = Math.max(this.selected - 1, 0);
						}
						break;

					case Canvas.FIRE:
						// Disabled rows ignore FIRE; otherwise list, title and logo slide out, and
						// 32 lets a list at rest start growing.
						if(this.labelEnabled[this.selected]) {
							this.phase = 1;
							if(this.scrollY == 0) {
								this.scrollY = 32;
							}
							this.titleTarget = -1600;
							this.logoTarget = offscreenY;
						}
						break;
				}
				break;

			case 7:
			case 8:
			case 10:
				// scrolling text
				switch (keyAction) {
					case Canvas.FIRE:
						if(this.phase == 2) {
							this.phase = 1;
						}
						break;

					case Canvas.UP:
						this.upHeld = false;
						break;
					case Canvas.DOWN:
						this.downHeld = false;
						break;
				}
				break;

			// level select
			case 6:
				// Key code -6 and FIRE return to the menu; left and right (or key -7) step through
				// levels 1 to highestLevel - 1 with wrap, and other keys do nothing.
				if(keyCode != -6 && keyAction != Canvas.FIRE) {
					boolean loadFile = false;

					if(keyAction == Canvas.LEFT) {
						loadFile = true;
						this.levelNumber--;

						if(this.levelNumber < 1) {
							this.levelNumber = GameMidlet.highestLevel - 1;
						}
					}

					if(keyCode == -7 || keyAction == Canvas.RIGHT) {
						loadFile = true;
						this.levelNumber++;

						if(this.levelNumber > GameMidlet.highestLevel - 1) {
							this.levelNumber = 1;
						}
					}

					if(loadFile) {
						// Levels below 10 get a leading zero, so level 3 loads /k03.hex.
						this.backgrounds[1] = SpriteSheet.loadWithFlags("/k" + (this.levelNumber < 10 ? "0" : "") + this.levelNumber + ".hex", 64);
						SpriteSheet.releaseCache();
					}

					break;
				}

				this.nextScreen = 3;
				break;

			// name entry
			case 9:
				switch (keyCode) {
					case -7:
						// Deletes the last letter; an empty name stays empty.
						this.nameInput = this.nameInput.substring(0, Math.max(this.nameInput.length() - 1, 0));
						break;

					case -6:
						// Needs at least three letters; the name is stored for init to prefill
						// next time, and the slide-out leads to phase 3, which saves the score.
						if(this.nameInput.length() > 2) {
							GameMidlet.writeRecord("TPH", this.nameInput.getBytes());
							this.phase = 1;
							if(this.scrollY == 0) {
								this.scrollY = 32;
							}
							this.titleTarget = -1600;
							this.logoTarget = offscreenY;
						}
						break;

					default:
						switch (keyAction) {
							case Canvas.LEFT:
								this.leftHeld = false;
								break;
							case Canvas.RIGHT:
								this.rightHeld = false;
								break;
							case Canvas.FIRE:
								if(this.nameInput.length() < 8) {
									// Only the first 27 characters are reachable since cursorIndex
									// stays below 27; the name holds at most eight.
									this.nameInput += "ABCDEFGHIJKLMNOPQRSTUVWXYZ.0123456789,!".charAt(this.cursorIndex);
								}
								break;
						}
						break;
				}
				break;
		}
	}
}
