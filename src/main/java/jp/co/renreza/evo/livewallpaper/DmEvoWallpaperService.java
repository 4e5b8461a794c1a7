/*
 * Hosts the live wallpaper. Each engine creates a DmEvoWallpaperRenderer, registers itself as the
 * renderer's dirty and saturated callbacks, and renders only on request. When the GeneticRenderer
 * reports it is dirty, the engine waits for an interval derived from the drawing-speed preference
 * and then asks for a frame. When it reports saturation, the engine shows the next icon if the
 * preference allows. Taps arrive as wallpaper commands and are passed to the renderer on the GL
 * thread, and visibility changes are forwarded so the renderer can load or save its DNA.
 */
package jp.co.renreza.evo.livewallpaper;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import jp.co.renreza.util.Log;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class DmEvoWallpaperService extends GLWallpaperService {

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(Log.TAG, "service created");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(Log.TAG, "service destroyed");
	}


	@Override
	public WallpaperService.Engine onCreateEngine() {
		Log.d(Log.TAG, "engine create");
		return new EvoWallpaperEngine();
	}


	class EvoWallpaperEngine extends GLEngine
		implements 
			SharedPreferences.OnSharedPreferenceChangeListener,
			GeneticRenderer.OnDirtyCallback,
			GeneticRenderer.OnSaturatedCallback   {

		/**
		 * Bounds for mIntervalMs, the delay in milliseconds before each requested frame.
		 */
		private final int INTERVAL_MAX = 100;
		private final int INTERVAL_MIN = 0;

		private DmEvoWallpaperRenderer mRenderer;
		private int mIntervalMs; 
		private boolean mNextIconVisible;

		
		EvoWallpaperEngine() {
			super();

			Log.d(Log.TAG, this.toString());

			mIntervalMs = INTERVAL_MIN;
			mNextIconVisible = true;

			// Called once with a null key so the speed and icon settings are loaded before first
			// use; the handler reads both values whatever the key.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DmEvoWallpaperService.this);
			pref.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(pref, null);



			// reference for phenotype
			int[] refImageIds =
			{
				R.drawable.picture001,
				R.drawable.picture002,
				R.drawable.picture003,
				R.drawable.picture004,
				R.drawable.picture005,
				R.drawable.picture006,
				R.drawable.picture007,
				R.drawable.picture008,
				R.drawable.picture009,
				R.drawable.picture010,
			};


			mRenderer = new DmEvoWallpaperRenderer(
					DmEvoWallpaperService.this,
					this,	// OnDirtyCallback
					this,	// OnSaturatedCallback
					refImageIds);

		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			Log.d(Log.TAG, this.toString());

			surfaceHolder.setSizeFromLayout();

			// Touch events stay off, and taps arrive through onCommand as COMMAND_TAP instead.
			setTouchEventsEnabled(false);


			setRenderer(mRenderer);
			// Frames are drawn only when requestRender is called, which onDirty does.
			setRenderMode(RENDERMODE_WHEN_DIRTY);

		}


		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			Log.d(Log.TAG, "visible:" + visible);

			if (mRenderer != null) {
				mRenderer.onVisibilityChanged(visible);
			}

			
		}

		@Override    
		public void onDestroy() {
			super.onDestroy();
			Log.d(Log.TAG, this.toString());

			if (mRenderer != null) {
				mRenderer.onDestroy();
				mRenderer = null;
			}
			
			// Removes the listener that the constructor registered.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DmEvoWallpaperService.this);
			pref.unregisterOnSharedPreferenceChangeListener(this);
		}

		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key ) {
			Log.d(Log.TAG, "");


			// draw speed
			{
				int drawSpeed = DmEvoWallpaperSettingActivity.getDrawingSpeed(DmEvoWallpaperService.this);
				// A higher speed gives a shorter wait: speed 100 (the default) gives 0 ms and 30
				// gives 70 ms. Results outside 0..100 are clamped, so speed -20 gives 100 ms.
				mIntervalMs = INTERVAL_MIN + (1 * (INTERVAL_MAX - drawSpeed));
				if (mIntervalMs < INTERVAL_MIN) mIntervalMs = INTERVAL_MIN;
				if (mIntervalMs > INTERVAL_MAX) mIntervalMs = INTERVAL_MAX;
				Log.d(Log.TAG, "mIntervalMs:" + mIntervalMs);
			}

			// next icon visible
			{
				mNextIconVisible = DmEvoWallpaperSettingActivity.getNextIconVisible(DmEvoWallpaperService.this);
				Log.d(Log.TAG, "mNextIconVisible:" + mNextIconVisible);
			}


		}

		
		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			
			// With the icon setting off, taps are ignored entirely.
			if (mNextIconVisible) { 
				if ( WallpaperManager.COMMAND_TAP.equals(action) ) {
					Log.d(Log.TAG, String.format("x:%d y:%d z:%d", x, y, z));

					// queueEvent runs onTouch on the GL thread, where the renderer draws and
					// changes its reference image.
					queueEvent(new Runnable() {
						@Override
						public void run() {

							// change ref image
							if (mRenderer!=null) mRenderer.onTouch(x, y, z);	
						}
					});
				}
			}

			return super.onCommand(action, x, y, z, extras, resultRequested);
		}



		// OnDirtyCallback
		@Override
		public void onDirty() {

			// sleep interval
			if (mIntervalMs > 0) {
				// Blocks whatever thread calls onDirty; an interrupt ends the wait early, and the
				// frame is still requested.
				try {
					Thread.sleep(mIntervalMs);
		        } catch (InterruptedException e) {
		        }
			}

			// render
			requestRender();
		}


		// OnSaturatedCallback
		@Override
		public void onSaturated() {
			Log.d(Log.TAG, "");

			// view next image icon
			if (mRenderer!=null) {
				// Passing the preference instead of true means a disabled icon is never shown.
				mRenderer.viewNextImageIcon(mNextIconVisible);
			}

		}


	}
	
}
