/*
 * Runs the app loop: a background thread repaints, waits frameDelay milliseconds and repeats, and
 * each paint advances whichever of the menu screen or the game is active and then draws it. The
 * value returned by tick picks the next screen, so screens change only inside paint. Key presses
 * and releases go to the active screen.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends FullCanvas implements Runnable {
	private volatile Thread currentThread = null;
	private static int frameDelay = 25;
	private int screenState;
	private MenuScreen menuScreen = null;
	private Game game = null;

	/**
	 * A non-zero initial state makes the first paint build a screen; startApp passes 1, which
	 * creates MenuScreen(1).
	 */
	public MainCanvas(int screenState) {
		this.screenState = screenState;
	}

	public static final void setFrameDelay(int delay) {
		frameDelay = delay;
	}

	protected final void paint(Graphics g) {
		try {
			if (menuScreen != null) {
				menuScreen.frame++;
				screenState = menuScreen.tick();
			}
			if (game != null) {
				game.clearActors(g);
				game.frameCounter++;
				screenState = game.tick();
			}
			// A non-zero state switches to a new screen.
			if (screenState != 0) {
				// Every screen switch drops all cached sprites and resets the delay to 25 ms;
				// state 5 selects the play screen.
				setFrameDelay(25);
				SpriteSheet.releaseCache();
				game = null;
				menuScreen = null;
				System.gc();
				if (screenState == 5) {
					game = new Game();
				} else {
					menuScreen = new MenuScreen(screenState);
				}
			}
			if (menuScreen == null) {
				game.paint(g);
			} else {
				menuScreen.paint(g);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final synchronized void startGameLoop() {
		currentThread = new Thread(this);
		currentThread.start();
	}

	protected final void keyPressed(int keyCode) {
		if (menuScreen == null) {
			// Presses go to handleDirectionKey and releases to handleKey.
			game.handleDirectionKey(keyCode, getGameAction(keyCode));
		} else {
			menuScreen.keyPressed(keyCode, getGameAction(keyCode));
		}
	}

	protected final void keyReleased(int keyCode) {
		if (menuScreen == null) {
			game.handleKey(keyCode, getGameAction(keyCode));
		} else {
			menuScreen.keyReleased(keyCode, getGameAction(keyCode));
		}
	}

	public final void run() {
		Thread thread = Thread.currentThread();
		try {
			// The loop ends once currentThread points at another thread, so a new startGameLoop
			// call retires the old loop after its current wait.
			while (thread == currentThread) {
				repaint();
				serviceRepaints();
				synchronized (this) {
					wait(frameDelay);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
