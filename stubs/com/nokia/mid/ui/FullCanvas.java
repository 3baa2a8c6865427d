// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It only gives a
// MIDP 2.0 Canvas that covers the whole screen, which is all that MainCanvas asks of it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
