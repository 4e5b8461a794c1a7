/*
 * Draws the live wallpaper each frame by letting a GeneticRenderer evolve and render its polygons,
 * then optionally overlays a small textured "next" icon in the top-right corner. onSurfaceCreated
 * sets up blending and uploads the icon texture, onSurfaceChanged records the surface size and
 * builds the icon quad, and onDrawFrame uses both. onTouch hit-tests the same pixel rectangle that
 * the quad covers. The icon appears only after viewNextImageIcon(true) and hides again once
 * tapped, and that tap also switches the reference image. Visibility changes pause evolution while
 * the DNA file is loaded or saved.
 */
package jp.co.renreza.evo.livewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.renreza.util.Log;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class DmEvoWallpaperRenderer implements GLWallpaperService.Renderer {

	private final int POLYGON_COUNT = 300;
	private GeneticRenderer mGeneticRenderer;

	private Context mContext;
	private int mSurfaceWidth;
	private int mSurfaceHeight;


	private FloatBuffer mNextIconVerticesBuffer;
	private FloatBuffer mNextIconTextureCoordsBuffer;
	private int mNextIconTextureNo;
	/**
	 * Set by viewNextImageIcon and cleared by a hit in onTouch; while it is false, onDrawFrame
	 * draws no icon and onTouch ignores taps.
	 */
	private boolean mIsViewNextImageIcon;


	public DmEvoWallpaperRenderer() {
	}
	public DmEvoWallpaperRenderer(Context context,
			GeneticRenderer.OnDirtyCallback onDirtyCallback,
			GeneticRenderer.OnSaturatedCallback onSaturatedCallback,
			int[] refImageIds) {
		this();

		Log.d(Log.TAG, this.toString());

		mContext = context;
		mIsViewNextImageIcon = false;

		mGeneticRenderer = new GeneticRenderer(
				context,
				onDirtyCallback,
				onSaturatedCallback,
				refImageIds,
				POLYGON_COUNT);

	}


	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.d(Log.TAG, "");


		// set surface color and blending
		{
			// set transparent color
			gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

			// Culling and depth testing are off, so overlapping flat shapes are drawn in
			// submission order and mixed by the alpha blend below instead of hiding each other.
			gl.glDisable(gl.GL_CULL_FACE);
			gl.glDisable(gl.GL_DEPTH_TEST);
			gl.glEnable(gl.GL_DITHER);
			gl.glShadeModel(gl.GL_SMOOTH);

			gl.glEnable(gl.GL_BLEND);
			gl.glBlendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA);
		}

		// set texture configuration for next icon
		{
			gl.glEnable(gl.GL_TEXTURE_2D);


			int[] textures = new int[1];
			gl.glGenTextures(1, textures, 0);
			mNextIconTextureNo = textures[0];
			gl.glBindTexture(gl.GL_TEXTURE_2D, mNextIconTextureNo);
			gl.glTexParameterf(
					gl.GL_TEXTURE_2D,
					gl.GL_TEXTURE_MIN_FILTER,
					gl.GL_LINEAR);
			gl.glTexParameterf(
					gl.GL_TEXTURE_2D,
					gl.GL_TEXTURE_MAG_FILTER,
					gl.GL_LINEAR);
			gl.glTexParameterf(
					gl.GL_TEXTURE_2D,
					gl.GL_TEXTURE_WRAP_S,
					gl.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(
					gl.GL_TEXTURE_2D,
					gl.GL_TEXTURE_WRAP_T,
					gl.GL_CLAMP_TO_EDGE);


			// set texture
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// inScaled false keeps the bitmap at its pixel size instead of scaling it by screen
			// density.
			opt.inScaled = false;
			Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.next_icon, opt);
			GLUtils.texImage2D(gl.GL_TEXTURE_2D, 0, bitmap, 0);
			// texImage2D has already copied the pixels into the bound GL texture, so the bitmap
			// can be freed here.
			bitmap.recycle();
			// Texturing goes off again after upload so the polygon drawing stays untextured;
			// onDrawFrame enables it only around the icon.
			gl.glDisable(gl.GL_TEXTURE_2D);

		}


		// set state
		{
			// Vertex and color arrays stay enabled as the default state; the icon drawing in
			// onDrawFrame swaps the color array out and then restores it.
			gl.glEnableClientState(gl.GL_VERTEX_ARRAY);
			gl.glEnableClientState(gl.GL_COLOR_ARRAY);
		}

	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.d(Log.TAG, String.format("w:%d h:%d", width, height));

		mSurfaceWidth = width;
		mSurfaceHeight = height;


	    {
			gl.glMatrixMode(gl.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glOrthof(-1.0f, 1.0f, -1.0f, 1.0f, 0.0f, 0.0f);


			float scaledDensity = mContext.getResources().getDisplayMetrics().scaledDensity;

			// Corners are in normalized device coordinates, where 2 units span the surface, so
			// 128*scaledDensity/width units equal 64*scaledDensity pixels. For example, width 720
			// and scaledDensity 2 put the left edge at 1-256/720≈0.64, which is pixel 592. The
			// quad spans 32 to 96 scaledDensity pixels from the top, matching the hit box in
			// onTouch. A and B are the lower corners and C and D the upper ones, in triangle-strip
			// order.
			final float vertices[] = {
					1.0f - (128f*scaledDensity/width), 1.0f - (192f*scaledDensity/height), 0.0f,	// A
					1.0f, 1.0f - (192f*scaledDensity/height), 0.0f,									// B
					1.0f - (128f*scaledDensity/width), 1.0f - (64f*scaledDensity/height), 0.0f,	// C
					1.0f, 1.0f - (64f*scaledDensity/height), 0.0f,									// D
					};

			// glVertexPointer needs a direct, native-order buffer with 4 bytes per float. rewind
			// resets the position that put advanced, so GL reads from the first vertex.
			ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
			byteBuf.order(ByteOrder.nativeOrder());
			mNextIconVerticesBuffer = byteBuf.asFloatBuffer().put(vertices);
			mNextIconVerticesBuffer.rewind();


			// t runs opposite to y, so the lower corners get t=1, because the bitmap's first row,
			// uploaded at t=0, is its top row.
			final float texCoords[] = {
					0f, 1f,	// A
					1f, 1f, // B
					0, 0,	// C
					1f, 0	// D
					};

			byteBuf = ByteBuffer.allocateDirect(texCoords.length * 4);
			byteBuf.order(ByteOrder.nativeOrder());
			mNextIconTextureCoordsBuffer = byteBuf.asFloatBuffer().put(texCoords);
			mNextIconTextureCoordsBuffer.rewind();

		}

	
	    // mGeneticRenderer is null once onDestroy has run.
	    if (mGeneticRenderer != null) {
	    	mGeneticRenderer.setSurfaceSize(width, height);
	    }


	}

	@Override
	public void onDrawFrame(GL10 gl) {
		
		// evolve and draw
	    if (mGeneticRenderer != null) {
	    	mGeneticRenderer.evolveAndRender();
	    }
	    	

		// draw next icon
	    {
	    	if (mIsViewNextImageIcon) {
				// set viewport
				gl.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);

				// set texture
				gl.glEnable(gl.GL_TEXTURE_2D);
				// The icon takes its colours from the texture under a white glColor, so the
				// per-vertex colour array is swapped for texture coordinates. The lines at the end
				// of this block restore the state that onSurfaceCreated set, ready for the next
				// evolveAndRender.
				gl.glDisableClientState(gl.GL_COLOR_ARRAY);
				gl.glEnableClientState(gl.GL_TEXTURE_COORD_ARRAY);

				// bind texture
				gl.glBindTexture(gl.GL_TEXTURE_2D, mNextIconTextureNo);

				// set color
				gl.glColor4f(1f, 1f, 1f, 1f);

				// draw icon
				gl.glVertexPointer(
						3,
						gl.GL_FLOAT,
						0,
						mNextIconVerticesBuffer);
				gl.glTexCoordPointer(
						2,
						gl.GL_FLOAT,
						0,
						mNextIconTextureCoordsBuffer);
				gl.glDrawArrays(
						gl.GL_TRIANGLE_STRIP,
						0,
						4);


				// set texture
				gl.glDisableClientState(gl.GL_TEXTURE_COORD_ARRAY);
				gl.glEnableClientState(gl.GL_COLOR_ARRAY);
				gl.glDisable(gl.GL_TEXTURE_2D);
			}
	    }

	    
	}

	/**
	 * The engine's OnSaturatedCallback calls this with the user's icon preference, so false also
	 * hides an icon that is already shown.
	 */
	public void viewNextImageIcon(boolean view) {
		Log.d(Log.TAG, "");
		mIsViewNextImageIcon = view;
	}

	/**
	 * x and y are surface pixels with y measured from the top, and the engine runs this on the GL
	 * thread; z is only logged.
	 */
	public void onTouch(int x, int y, int z) {
		Log.d(Log.TAG, String.format("x:%d y:%d z:%d", x, y, z));

		if (mIsViewNextImageIcon) {
			float scaledDensity = mContext.getResources().getDisplayMetrics().scaledDensity;
			// For example, with width 720 and scaledDensity 2, a hit needs 592 < x < 720 and 64 <
			// y < 192, the same rectangle the quad covers.
			if ((mSurfaceWidth - 64f*scaledDensity < x && x < mSurfaceWidth)
					&& 32f*scaledDensity < y && y < 96f*scaledDensity) {
				Log.d(Log.TAG, "--icon touched--");

				// hide next image icon
				mIsViewNextImageIcon = false;

				// change ref image for phenotype
				if (mGeneticRenderer != null) {
					mGeneticRenderer.changeRefImage();
				}
			}

		}
	}

	public void onVisibilityChanged(boolean visible) {
		Log.d(Log.TAG, "visible:" + visible);

		// load/save DNA
		if (mGeneticRenderer != null) {

			// Evolution is stopped around the DNA read and restarted after it. After a save the
			// flag stays set, so evolution resumes only at the next visible event.
			if (visible) {
				// read DNA
				mGeneticRenderer.setStopEvolveFlag(true);
				mGeneticRenderer.deserialize(mContext.getString(R.string.dna_file_name));
				mGeneticRenderer.setStopEvolveFlag(false);
			}
			else {
				// write DNA
				mGeneticRenderer.setStopEvolveFlag(true);
				mGeneticRenderer.serialize(mContext.getString(R.string.dna_file_name));
			}

		}

	}

	/**
	 * Only drops the GeneticRenderer reference; the null checks in later calls then skip it.
	 */
	public void onDestroy() {
		Log.d(Log.TAG, this.toString());

		if (mGeneticRenderer != null) {
			mGeneticRenderer = null;
		}
	}
	
}
