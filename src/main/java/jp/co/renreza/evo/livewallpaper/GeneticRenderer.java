/*
 * Approximates a reference picture with polygons using native code. The DNA is a direct buffer of
 * polygon floats that the native evolve call mutates against a decoded reference bitmap, and the
 * render call then draws it into a scaled viewport. The constructor sizes the DNA and loads the
 * first reference image. setSurfaceSize relies on that image's raster size, and evolveAndRender is
 * then called once per frame. serialize and deserialize keep the reference index and DNA bytes in
 * the app's files directory, and changeRefImage cycles through the reference ids. Every public
 * method except setStopEvolveFlag is synchronized, so the atomic flag is the way to end a running
 * evolve loop from another thread.
 */
package jp.co.renreza.evo.livewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.renreza.util.Log;

public class GeneticRenderer
{
	/**
	 * Each polygon takes 21 four-byte elements, so 50 polygons need 50*21*4 = 4200 bytes of DNA.
	 */
	private static final int ELEMENTS_PER_POLYGON = 21;
	private static final int BYTES_PER_ELEMENT = 4;

	public interface OnDirtyCallback
	{
		public void onDirty();
	}

	public interface OnSaturatedCallback
	{
		public void onSaturated();
	}

	private OnDirtyCallback mOnDirtyCallback;
	private OnSaturatedCallback mOnSaturatedCallback;

	static{
        System.loadLibrary("geneticrenderer");
	}

	/**
	 * evolve returns a score that evolveAndRender treats as lower-is-better; the ref and surface
	 * rasters are passed as int views, one int per ARGB_8888 pixel.
	 */
	protected native float evolve( Buffer dnaBuffer, Buffer refRasterBuffer, Buffer surfaceRasterBuffer, int rasterWidth, int rasterHeight );
	protected native void render( Buffer dnaBuffer, int surfaceWidth, int surfaceHeight, int viewportWidth, int viewportHeight );

	/*
	 * MEMBERS
	 */
	private Context mContext;
	/**
	 * Sized once in the constructor; the native calls see it through asFloatBuffer, which starts
	 * at the current position, so code that moves the position rewinds afterwards.
	 */
	private ByteBuffer mDnaBuffer;
	/**
	 * Both raster buffers only grow when a larger image needs more bytes, so capacity can exceed
	 * the current width*height*4.
	 */
	private ByteBuffer mRefRasterBuffer;
	private ByteBuffer mSurfaceRasterBuffer;
	private int mPolygonCount;
	private int mRasterWidth;
	private int mRasterHeight;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private int mViewportWidth;
	private int mViewportHeight;

	/*
	 * HELPERS
	 */
	private int mRefImageIndex;
	private int[] mRefImageIds;
	/**
	 * Float.MAX_VALUE means no score yet, so the first evolve result counts as an improvement.
	 */
	private float mEvaluationValue;
	private int mSaturationCount;
	/**
	 * Atomic because setStopEvolveFlag is not synchronized and may run while evolveAndRender holds
	 * the lock.
	 */
	private AtomicBoolean mIsStopEvolve;

	/*
	 * DEBUG HELPERS
	 */
	private int mLogCounter;

	/*
	 * LIFECYCLE METHODS
	 */
	public GeneticRenderer( Context context,
			OnDirtyCallback onDirtyCallback,
			OnSaturatedCallback onSaturatedCallback,
			int[] refImageIds,
			int polygonCount ) {
		Log.d( Log.TAG, toString() );

		// save param
		this.mContext = context;
		this.mOnDirtyCallback = onDirtyCallback;
		this.mOnSaturatedCallback = onSaturatedCallback;
		this.mRefImageIds = refImageIds;
		this.mRefImageIndex = 0;
		this.mPolygonCount = polygonCount;

		// allocate memory
		this.mDnaBuffer = ByteBuffer.allocateDirect(
				this.mPolygonCount * ELEMENTS_PER_POLYGON * BYTES_PER_ELEMENT );

		// init variable
		this.mEvaluationValue = Float.MAX_VALUE;
		this.mSaturationCount = 0;
		this.mIsStopEvolve = new AtomicBoolean( false );

		// load initial ref image
		setRefImage( this.mRefImageIds[this.mRefImageIndex] );
	}

	/**
	 * Layout is one byte holding the low 8 bits of the ref index, then every DNA byte. Absolute
	 * get(i) leaves the position unchanged. Errors are printed and swallowed.
	 */
	public synchronized void serialize( String dnaFileName )
	{
		Log.d( Log.TAG, "" );
		if ( mDnaBuffer != null ) {
			BufferedOutputStream os = null;
			try {
				// create dna file
				final String dnaFilePath = mContext.getFilesDir().getAbsolutePath() + "/" + dnaFileName;
				Log.d( Log.TAG, "dnaFilePath:" + dnaFilePath );
				File dnaFile = new File( dnaFilePath );
				if ( dnaFile.exists() ) {
					dnaFile.delete();
				}
				// prepare for writing to dna file
				os = new BufferedOutputStream( new FileOutputStream( dnaFile ) );
				// write ref image index
				os.write( this.mRefImageIndex );
				// write dna contents
				for ( int i=0; i<mDnaBuffer.capacity(); i++ ) {
					os.write( mDnaBuffer.get( i ) );
				}
				// rewind
				mDnaBuffer.rewind();
				// flush
				os.flush();
			}
			catch ( Exception e ) {
				e.printStackTrace();
			}
			finally {
				// close dna file
				if ( os != null ) {
					try {
						os.close();
					}
					catch ( IOException e ) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * A missing file zeroes the DNA and selects index 0. A stored index outside mRefImageIds
	 * throws after the DNA has been overwritten, and the exception is caught and printed.
	 */
	public synchronized void deserialize( String dnaFileName )
	{
		Log.d( Log.TAG, "" );
		if ( mDnaBuffer != null ) {
			BufferedInputStream is = null;
			try {
				// open dna file
				final String dnaFilePath = mContext.getFilesDir().getAbsolutePath() + "/" + dnaFileName;
				Log.d( Log.TAG, "dnaFilePath:" + dnaFilePath );
				File dnaFile = new File( dnaFilePath );
				if ( !dnaFile.exists() ) {
					Log.d( Log.TAG, "DnaFile not exist" );
					this.mRefImageIndex = 0;
					for ( int i=0; i<mDnaBuffer.capacity(); i++ ) {
						mDnaBuffer.put( (byte)0 );
					}
					mDnaBuffer.rewind();
				}
				else {
					Log.d( Log.TAG, "DnaFile found" );
					// prepare for reading from dna file
					is = new BufferedInputStream( new FileInputStream( dnaFile ) );
					// read ref image index; read() returns -1 at end of stream, taken as 0 here, so
					// an empty or short file starts the rest as with no file.
					this.mRefImageIndex = Math.max( is.read(), 0 );
					// read dna contents
					for ( int i=0; i<mDnaBuffer.capacity(); i++ ) {
						mDnaBuffer.put( (byte)Math.max( is.read(), 0 ) );
					}
					// rewind
					mDnaBuffer.rewind();
				}
				// load ref image
				setRefImage( this.mRefImageIds[this.mRefImageIndex] );
			}
			catch ( Exception e ) {
				e.printStackTrace();
			}
			finally {
				// close dna file
				if ( is != null ) {
					try {
						is.close();
					}
					catch ( IOException e ) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public synchronized void setSurfaceSize( int surfaceWidth, int surfaceHeight )
	{
		Log.d( Log.TAG, String.format( "surfaceWidth:%d surfaceHeight:%d", surfaceWidth, surfaceHeight ) );
		mSurfaceWidth = surfaceWidth;
		mSurfaceHeight = surfaceHeight;

		// Needs a decoded raster, since a zero raster size makes the scales infinite.
		float widthScale = (float)mSurfaceWidth / mRasterWidth;
		float heightScale = (float)mSurfaceHeight / mRasterHeight;
		float scale;
		// A landscape surface takes the smaller scale so the image fits; a portrait one takes the
		// larger so it fills. Raster 200x150 on 800x480 gives scales 4 and 3.2, so 3.2 and a
		// 640x480 viewport. On 480x800, 5.333 gives 1067x800.
		if ( mSurfaceWidth > mSurfaceHeight ) {
			scale = ( widthScale > heightScale ) ? heightScale : widthScale;
		}
		else {
			scale = ( widthScale > heightScale ) ? widthScale : heightScale;
		}
		mViewportWidth = (int)( mRasterWidth * scale + 0.5f );
		mViewportHeight = (int)( mRasterHeight * scale + 0.5f );

		Log.d( Log.TAG, String.format( "mViewportWidth:%d mViewportHeight:%d", mViewportWidth, mViewportHeight ) );
	}

	public synchronized void evolveAndRender()
	{
		// evolve
		float val = Float.MAX_VALUE;
		// Evolves until a score drops below the last kept one, the stop flag is set, or 1001 calls
		// have been made. If the flag is already set, val stays Float.MAX_VALUE and that value is
		// stored as the score.
		while ( !mIsStopEvolve.get() && mEvaluationValue <= val && mSaturationCount <= 1000 ) {
			val = evolve( mDnaBuffer.asFloatBuffer(), mRefRasterBuffer.asIntBuffer(), mSurfaceRasterBuffer.asIntBuffer(), mRasterWidth, mRasterHeight );
			mSaturationCount += 1;
		}
		mLogCounter++;
		if ( mLogCounter == 1000 ) {
			Log.d( Log.TAG, "val:" + val + " sat:" + mSaturationCount );
			mLogCounter = 0;
		}

		// render
		render( mDnaBuffer.asFloatBuffer(), mSurfaceWidth, mSurfaceHeight, mViewportWidth, mViewportHeight );

		// callback and other logic
		this.mOnDirtyCallback.onDirty();
		// Saturation is reported when the score reaches 150000000 or lower, or when 100 or more
		// evolve calls were needed this frame.
		if ( val <= 150000000 ||
				this.mSaturationCount >= 100 ) {
			this.mOnSaturatedCallback.onSaturated();
		}
		// The last result is kept even when the loop ended without improving.
		this.mEvaluationValue = val;
		this.mSaturationCount = 0;
	}

	public synchronized void changeRefImage()
	{
		Log.d( Log.TAG, "" );

		// init variables
		this.mSaturationCount = 0;
		this.mEvaluationValue = Float.MAX_VALUE;

		// inc ref image index
		int tempRefImageIndex = this.mRefImageIndex;
		this.mRefImageIndex += 1;
		if ( this.mRefImageIndex >= this.mRefImageIds.length ) {
			this.mRefImageIndex = 0;
		}
		Log.d( Log.TAG, String.format( "currentIndex:%d mRefImageIndex:%d", tempRefImageIndex, mRefImageIndex ) );

		// change ref image
		setRefImage( this.mRefImageIds[this.mRefImageIndex] );
	}

	/*
	 * HELPER METHODS
	 */
	private synchronized void setRefImage( int refImageFileId )
	{
		Log.d( Log.TAG, "refImageFileId:" + refImageFileId );

		// decode resource
		Bitmap bmp = null;
		final BitmapFactory.Options opt = new BitmapFactory.Options();
		// ARGB_8888 gives 4 bytes per pixel, matching requiredCapacity. With inScaled off, the
		// raster keeps the resource's own pixel size instead of a density-scaled one.
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inScaled = false;
		bmp = BitmapFactory.decodeResource( this.mContext.getResources(), refImageFileId, opt );
		if ( bmp != null ) {
			// save width and height
			mRasterWidth = bmp.getWidth();
			mRasterHeight = bmp.getHeight();

			// re-allocate memory if needed
			int requiredCapacity = mRasterWidth * mRasterHeight * 4;
			if ( this.mRefRasterBuffer == null || this.mRefRasterBuffer.capacity() <  requiredCapacity ) {
				Log.d( Log.TAG, String.format( "allocate new mRefRasterBuffer:%d bytes", requiredCapacity ) );
				this.mRefRasterBuffer = ByteBuffer.allocateDirect( requiredCapacity );
			}

			// copy to ref raster buffer
			bmp.copyPixelsToBuffer( this.mRefRasterBuffer );
			bmp.recycle();
			this.mRefRasterBuffer.rewind();

			// re-allocate memory if needed
			if ( this.mSurfaceRasterBuffer == null || this.mSurfaceRasterBuffer.capacity() <  requiredCapacity ) {
				Log.d( Log.TAG, String.format( "allocate new mSurfaceRasterBuffer:%d bytes", requiredCapacity ) );
				this.mSurfaceRasterBuffer = ByteBuffer.allocateDirect( requiredCapacity );
			}
		}
		else {
			Log.e( Log.TAG, "RefImage could not decode: id" + refImageFileId );
		}
	}

	/**
	 * Not synchronized, so it can interrupt the evolve loop while another thread holds the lock.
	 */
	public void setStopEvolveFlag(boolean isStop)
	{
		Log.d( Log.TAG, "isStop : " + isStop );
		mIsStopEvolve.set(isStop);
	}
}
