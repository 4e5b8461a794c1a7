/*
 * Drives the wallpaper service under Robolectric the way a wallpaper host would, then checks the
 * DNA file the engine writes when it is hidden. Each test builds an engine through createEngine,
 * with or without a 480 by 800 surface, and reads the file back through hideAndRead. Byte 0 of the
 * file holds the picture index and the remaining DNA_BYTES bytes hold the DNA. tap waits on the GL
 * thread's event queue so the file is read only after the tap has been handled.
 */
package jp.co.renreza.evo.livewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.WallpaperManager;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService.GLEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the wallpaper host: binds the service, gives the engine its surface and shows it. */
@RunWith(RobolectricTestRunner.class)
public class DmEvoWallpaperServiceTest {

	/**
	 * Byte size of 300 * 21 four-byte floats, the DNA buffer size GeneticRendererTest uses for a
	 * renderer built with 300.
	 */
	private static final int DNA_BYTES = 300 * 21 * 4;
	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;

	private DmEvoWallpaperService mService;
	private GLEngine mEngine;
	private File mDnaFile;

	@Before
	public void setUp() {
		mService = Robolectric.buildService(DmEvoWallpaperService.class).create().get();
		mDnaFile = new File(mService.getFilesDir(), mService.getString(R.string.dna_file_name));
	}

	@After
	public void tearDown() {
		if (mEngine != null) {
			// Destroying the engine makes its GL thread exit and joins it, so no renderer thread
			// outlives the test.
			mEngine.onDestroy();
		}
	}

	private void createEngine(boolean withSurface) {
		mEngine = (GLEngine) mService.onCreateEngine();
		SurfaceHolder holder = mEngine.getSurfaceHolder();
		mEngine.onCreate(holder);
		if (withSurface) {
			// Without these two calls the GL thread never gets a surface, so no frame is drawn and
			// the DNA cannot evolve.
			mEngine.onSurfaceCreated(holder);
			mEngine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		}
		mEngine.onVisibilityChanged(true);
	}

	private byte[] hideAndRead() throws Exception {
		// Hiding makes the engine write the DNA file, which is read straight away.
		mEngine.onVisibilityChanged(false);
		return Files.readAllBytes(mDnaFile.toPath());
	}

	/** Shows and hides the wallpaper until the saved DNA has evolved from zero (20 s at most). */
	private byte[] waitForEvolution() throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			byte[] saved = hideAndRead();
			// Starts at 1 because byte 0 is the picture index; any nonzero DNA byte means the DNA
			// has left its zeroed start.
			for (int i = 1; i < saved.length; i++) {
				if (saved[i] != 0) {
					return saved;
				}
			}
			mEngine.onVisibilityChanged(true);
			Thread.sleep(10);
		}
		fail("DNA did not evolve");
		return null;
	}

	/** Taps, then waits until the GL thread has handled the tap. */
	private void tap(int x, int y) throws Exception {
		mEngine.onCommand(WallpaperManager.COMMAND_TAP, x, y, 0, null, false);
		CountDownLatch handled = new CountDownLatch(1);
		// The GL thread runs queued events in order, so once this latch event has run, every event
		// queued before it has run too.
		mEngine.queueEvent(handled::countDown);
		assertTrue(handled.await(20, TimeUnit.SECONDS));
	}

	@Test
	public void visibleWallpaperEvolvesAndSavesDnaWhenHidden() throws Exception {
		createEngine(true);
		byte[] saved = waitForEvolution();
		assertEquals(1 + DNA_BYTES, saved.length);
		assertEquals(0, saved[0]);
	}

	@Test
	public void tapOnIconMovesToNextPictureAndTapOutsideDoesNot() throws Exception {
		createEngine(true);
		// The first picture is near enough to black that the first frame saturates: the icon shows.
		waitForEvolution();
		// waitForEvolution leaves the wallpaper hidden, so it is shown again before the tap.
		mEngine.onVisibilityChanged(true);
		// The icon sits near the top-right corner: x 100 misses it and the index stays 0, while x
		// 448 (WIDTH - 32) at the same height hits it and the index moves to 1.
		tap(100, 64);
		assertEquals(0, hideAndRead()[0]);
		mEngine.onVisibilityChanged(true);
		tap(WIDTH - 32, 64);
		assertEquals(1, hideAndRead()[0]);
	}

	@Test
	public void tapChangesNothingWhenIconIsTurnedOffBeforeEngineIsMade() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(mService).edit()
				.putBoolean(mService.getString(R.string.setting_nexticon_visible_key), false).commit();
		createEngine(true);
		waitForEvolution();
		mEngine.onVisibilityChanged(true);
		tap(WIDTH - 32, 64);
		assertEquals(0, hideAndRead()[0]);
	}

	@Test
	public void showingRestoresSavedDnaOrStartsZeroedAtFirstPictureWhenNoneOrEmpty() throws Exception {
		byte[] saved = new byte[1 + DNA_BYTES];
		saved[0] = 4;
		for (int i = 1; i < saved.length; i++) {
			saved[i] = (byte) i;
		}
		Files.write(mDnaFile.toPath(), saved);
		// With no surface no frame is drawn, so the restored file is written back unchanged, index
		// 4 included.
		createEngine(false);
		assertArrayEquals(saved, hideAndRead());

		assertTrue(mDnaFile.delete());
		mEngine.onVisibilityChanged(true);
		assertArrayEquals(new byte[1 + DNA_BYTES], hideAndRead());

		// An empty file, as an interrupted save leaves, starts the same way.
		Files.write(mDnaFile.toPath(), new byte[0]);
		mEngine.onVisibilityChanged(true);
		assertArrayEquals(new byte[1 + DNA_BYTES], hideAndRead());
	}

	@Test
	public void lastPictureIsFollowedByTheFirstAndHiddenIconTakesNoTap() throws Exception {
		// The renderer is driven directly with no-op callbacks and three pictures, so the
		// wrap-around takes only three taps.
		DmEvoWallpaperRenderer renderer = new DmEvoWallpaperRenderer(mService, () -> {}, () -> {},
				new int[] { R.drawable.picture001, R.drawable.picture002, R.drawable.picture003 });
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> null);
		renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
		// With three pictures the index goes from 0 to 1, to 2, then wraps to 0.
		int[] expected = { 1, 2, 0 };
		for (int index : expected) {
			// The icon is shown before each tap, and hiding right after saves the index to byte 0.
			renderer.viewNextImageIcon(true);
			renderer.onTouch(WIDTH - 32, 64, 0);
			renderer.onVisibilityChanged(false);
			assertEquals(index, Files.readAllBytes(mDnaFile.toPath())[0]);
		}
		// A hidden icon takes no tap.
		renderer.onTouch(WIDTH - 32, 64, 0);
		renderer.onVisibilityChanged(false);
		assertEquals(0, Files.readAllBytes(mDnaFile.toPath())[0]);
	}
}
