import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet in MicroEmulator with no window and in-memory record stores,
 * stops the canvas thread and steps frames by painting on an off-screen image. The game's classes
 * live in the emulator's MIDlet class loader, so they are reached by reflection.
 */
public final class Emulator {
	public final ClassLoader loader;
	public final MIDlet midlet;
	public final Object canvas;
	public final Graphics graphics;

	public Emulator() throws Exception {
		Headless.main(new String[] { "GameMidlet" });
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		stopLoop();
		// Starts the screens again, as startApp does, now without the thread.
		canvas = create("MainCanvas", 1);
		set("GameMidlet", "canvas", canvas);
		graphics = Image.createImage(176, 220).getGraphics();
	}

	/** Ends the thread of the canvas that the MIDlet last started. */
	public void stopLoop() throws Exception {
		Object running = get("GameMidlet", "canvas");
		Thread thread = (Thread) get(running, "currentThread");
		set(running, "currentThread", null);
		thread.join();
		// Waits until the emulator has served the paints that it has queued; showing the canvas
		// queues one more paint, hence twice.
		for (int i = 0; i < 2; i++) {
			CountDownLatch served = new CountDownLatch(1);
			Display.getDisplay(midlet).callSerially(served::countDown);
			served.await(10, TimeUnit.SECONDS);
		}
	}

	/** Paints n frames; each paint is one tick of the active screen. */
	public void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			call(canvas, "paint", graphics);
		}
	}

	public void press(int keyCode) throws Exception {
		call(canvas, "keyPressed", keyCode);
	}

	public void release(int keyCode) throws Exception {
		call(canvas, "keyReleased", keyCode);
	}

	/** Presses and releases a key, with one frame after it. */
	public void key(int keyCode) throws Exception {
		press(keyCode);
		release(keyCode);
		frames(1);
	}

	/** Paints frames until the given screen mode is active. */
	public void waitFor(int mode) throws Exception {
		for (int i = 0; i < 300 && mode() != mode; i++) {
			frames(1);
		}
		if (mode() != mode) {
			throw new AssertionError("mode " + mode() + " instead of " + mode);
		}
	}

	/** From the start to the main menu. */
	public void mainMenu() throws Exception {
		waitFor(2);
		key(-5);
		waitFor(3);
	}

	/** From the main menu, through the play menu (continue) and the level intro into play. */
	public Object play() throws Exception {
		key(-5);
		waitFor(4);
		key(-5);
		waitFor(5);
		Object game = screen();
		key(-5);
		frames(3);
		return game;
	}

	/** Puts ghost 0 on the player and plays one frame. */
	public void catchPlayer(Object game) throws Exception {
		Array.set(get(game, "ghostX"), 0, get(game, "playerX"));
		Array.set(get(game, "ghostY"), 0, get(game, "playerY"));
		frames(1);
	}

	/** The menu screen or the play screen, whichever is active. */
	public Object screen() throws Exception {
		Object menu = get(canvas, "menuScreen");
		return menu != null ? menu : get(canvas, "game");
	}

	public int mode() throws Exception {
		Object menu = get(canvas, "menuScreen");
		return menu == null ? 5 : num(menu, "mode");
	}

	/** Builds an object of a game class with the constructor that takes as many arguments. */
	public Object create(String name, Object... args) throws Exception {
		for (Constructor<?> c : loader.loadClass(name).getConstructors()) {
			if (c.getParameterTypes().length == args.length) {
				return c.newInstance(args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Reads a field; a String target names a class, for a static field. */
	public Object get(Object target, String name) throws Exception {
		return field(target, name).get(target instanceof String ? null : target);
	}

	public int num(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	public void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof String ? null : target, value);
	}

	public int at(Object target, String name, int index) throws Exception {
		return ((Number) Array.get(get(target, name), index)).intValue();
	}

	/** Calls a method by name and argument count; a String target names a class. */
	public Object call(Object target, String name, Object... args) throws Exception {
		Class<?> type = type(target);
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof String ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private Class<?> type(Object target) throws Exception {
		return target instanceof String ? loader.loadClass((String) target) : target.getClass();
	}

	private Field field(Object target, String name) throws Exception {
		for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
