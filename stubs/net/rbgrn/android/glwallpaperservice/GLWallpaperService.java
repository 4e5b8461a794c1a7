/*
 * A small replacement for the GLWallpaperService library, which no package registry serves: only
 * the members this project calls. Each GLEngine runs its own GL thread that calls the renderer as
 * the library does, but GL itself is a stand-in: the renderer gets a GL10 that draws nothing, and
 * no EGL context or surface is made.
 */
package net.rbgrn.android.glwallpaperservice;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

	public interface Renderer {
		public void onSurfaceCreated(GL10 gl, EGLConfig config);
		public void onSurfaceChanged(GL10 gl, int width, int height);
		public void onDrawFrame(GL10 gl);
	}

	public class GLEngine extends Engine {
		public static final int RENDERMODE_WHEN_DIRTY = 0;

		// GL device stand-in: every GL10 call does nothing.
		private final GL10 mGl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class }, (proxy, method, args) -> null);
		private final ArrayDeque<Runnable> mEvents = new ArrayDeque<Runnable>();
		private Thread mGLThread;
		private Renderer mRenderer;
		private boolean mHasSurface;
		private boolean mSurfaceCreatedPending;
		private boolean mSizePending;
		private int mWidth;
		private int mHeight;
		private boolean mVisible;
		private boolean mRequestRender;
		private boolean mExit;

		public GLEngine() {
			super();
		}

		public void setRenderer(Renderer renderer) {
			mRenderer = renderer;
			mGLThread = new Thread(this::guardedRun, "GLThread");
			mGLThread.setDaemon(true);
			mGLThread.start();
		}

		/** Only RENDERMODE_WHEN_DIRTY is used: a frame is drawn for each requestRender. */
		public void setRenderMode(int renderMode) {
		}

		public synchronized void requestRender() {
			mRequestRender = true;
			notifyAll();
		}

		public synchronized void queueEvent(Runnable r) {
			mEvents.add(r);
			notifyAll();
		}

		@Override
		public synchronized void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			mHasSurface = true;
			mSurfaceCreatedPending = true;
			notifyAll();
		}

		@Override
		public synchronized void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mWidth = width;
			mHeight = height;
			mSizePending = true;
			mRequestRender = true;
			notifyAll();
		}

		@Override
		public synchronized void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mHasSurface = false;
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			synchronized (this) {
				mVisible = visible;
				mRequestRender |= visible;
				notifyAll();
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			synchronized (this) {
				mExit = true;
				notifyAll();
			}
			if (mGLThread != null) {
				try {
					mGLThread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		/** The GL thread: queued events first, then surface changes, then a frame when one is due. */
		private void guardedRun() {
			while (true) {
				Runnable event = null;
				boolean create = false, change = false;
				int width, height;
				synchronized (this) {
					while (!mExit && mEvents.isEmpty()
							&& !(mHasSurface && (mSurfaceCreatedPending || mSizePending || (mVisible && mRequestRender)))) {
						try {
							wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					if (mExit) {
						return;
					}
					event = mEvents.poll();
					if (event == null) {
						create = mSurfaceCreatedPending;
						change = !create && mSizePending;
						mSurfaceCreatedPending = false;
						mSizePending &= !change;
						mRequestRender &= create || change;
					}
					width = mWidth;
					height = mHeight;
				}
				if (event != null) {
					event.run();
				} else if (create) {
					mRenderer.onSurfaceCreated(mGl, null);
				} else if (change) {
					mRenderer.onSurfaceChanged(mGl, width, height);
				} else {
					mRenderer.onDrawFrame(mGl);
				}
			}
		}
	}
}
