/*
 * Runs GeneticRenderer.evolve from zeroed DNA against picture001. It checks that the returned
 * score is the squared colour distance between the drawn surface and the picture, that the score
 * never rises, and that it falls well below its start.
 */
package jp.co.renreza.evo.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeneticRendererTest {

	/**
	 * Sums squared byte differences over the colour channels, skipping byte 3 of each four-byte
	 * pixel; pixels (10,20,30,255) and (12,20,27,0) give 4 + 0 + 9 = 13.
	 */
	private static double difference(ByteBuffer surface, ByteBuffer ref) {
		double sum = 0;
		for (int i = 0; i < ref.capacity(); i++) {
			if (i % 4 != 3) {
				int d = (surface.get(i) & 0xff) - (ref.get(i) & 0xff);
				sum += d * d;
			}
		}
		return sum;
	}

	@Test
	public void evolvingZeroedDnaApproachesThePictureAndUndoesWorseChanges() {
		int[] pictures = { R.drawable.picture001 };
		GeneticRenderer renderer = new GeneticRenderer(RuntimeEnvironment.getApplication(), () -> {}, () -> {},
				pictures, 300);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Unscaled decoding keeps the bitmap at the resource's own pixel size.
		opt.inScaled = false;
		Bitmap bmp = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), pictures[0], opt);
		int width = bmp.getWidth(), height = bmp.getHeight();
		ByteBuffer ref = ByteBuffer.allocateDirect(width * height * 4);
		bmp.copyPixelsToBuffer(ref);
		// copyPixelsToBuffer leaves the position at the end, and asIntBuffer views from the
		// position, so it is set back to 0.
		ref.rewind();
		ByteBuffer surface = ByteBuffer.allocateDirect(width * height * 4);
		ByteBuffer dna = ByteBuffer.allocateDirect(300 * 21 * 4);

		float start = renderer.evolve(dna.asFloatBuffer(), ref.asIntBuffer(), surface.asIntBuffer(), width, height);
		assertEquals(difference(surface, ref), start, start * 1e-6);
		float last = start;
		int undone = 0;
		byte[] before = new byte[dna.capacity()];
		// get advances the position, so the rewind lets the next asFloatBuffer see the whole
		// buffer.
		dna.get(before).rewind();
		for (int i = 0; i < 3000; i++) {
			float value = renderer.evolve(dna.asFloatBuffer(), ref.asIntBuffer(), surface.asIntBuffer(), width, height);
			assertTrue(value <= last);
			byte[] after = new byte[dna.capacity()];
			dna.get(after).rewind();
			// Unchanged DNA bytes mean the step's change was undone, and then the score must equal
			// the previous one exactly.
			if (Arrays.equals(before, after)) {
				assertEquals(last, value, 0f);
				undone++;
			}
			last = value;
			before = after;
		}
		assertTrue(undone > 0);
		assertTrue(last + " vs " + start, last < start / 2);
		// The surface raster holds the drawing of the kept DNA.
		assertEquals(difference(surface, ref), last, last * 1e-6);
	}
}
