// Stand-in for the Cocos2d-x engine's GL surface view: only its event queue, which runs the
// queued events one after another on a thread of its own, as the engine's GL thread does.
package org.cocos2dx.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView {

    /**
     * Exists from class load and is never null, unlike the engine's view, which is set when it is
     * created.
     */
    private static final Cocos2dxGLSurfaceView INSTANCE = new Cocos2dxGLSurfaceView();

    private final ExecutorService glThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GLThread");
        thread.setDaemon(true);
        return thread;
    });

    public static Cocos2dxGLSurfaceView getInstance() {
        return INSTANCE;
    }

    public void queueEvent(Runnable event) {
        glThread.execute(event);
    }
}
