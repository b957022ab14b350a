/*
 * Checks the textures that NativeLib builds from image bytes and from text, using Robolectric's
 * native graphics. Before each test, glContext installs a GL10 proxy that answers with 2048 and
 * clears the bitmaps that the Uploads shadow collects, so each test reads only its own uploads.
 * The text tests compare NativeLib's sizes and ink positions with the widths that width measures
 * with a Paint.
 */
package es.no2.shinobit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLUtils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Textures made for the engine. The host has no GL context, so the test hands NativeLib a GL10
 * that names textures, and keeps a copy of each bitmap uploaded through GLUtils.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TexturesTest.Uploads.class)
public class TexturesTest {

	@Implements(GLUtils.class)
	public static class Uploads {
		static final List<Bitmap> bitmaps = new ArrayList<Bitmap>();

		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			// Keeps a read-only copy rather than the bitmap itself, so later changes to the
			// uploaded bitmap cannot alter what the tests inspect.
			bitmaps.add(bitmap.copy(bitmap.getConfig(), false));
		}
	}

	private static final float SIZE = 20;

	@Before
	public void glContext() {
		NativeLib.glContext = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] {GL10.class}, (proxy, method, args) -> {
					// Both GL10 calls take (int, int[], offset), so args[1] is the output array
					// and args[2] the index to fill; every generated texture name and every
					// queried integer becomes 2048.
					if (method.getName().equals("glGenTextures") || method.getName().equals("glGetIntegerv")) {
						((int[]) args[1])[(Integer) args[2]] = 2048;
					}
					return null;
				});
		// The list is static and outlives each test, so it is cleared here to keep index 0 and the
		// last entry pointing at this test's uploads.
		Uploads.bitmaps.clear();
	}

	/**
	 * Measures at SIZE with anti-aliasing, subpixel text and typeface 0 without bold. The result
	 * is fractional, so the tests round it up and add 2 before comparing it with contentWidth.
	 */
	private static float width(String text) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setTextSize(SIZE);
		paint.setTypeface(NativeLib.getTypeFace(0, false));
		return paint.measureText(text);
	}

	/**
	 * Always uses typeface 0 without bold at SIZE; a width of 0 keeps the text on one line, as the
	 * one-line case in textWrapsAtWordsWithinTheWidth shows.
	 */
	private static NativeLib.TextureDesc text(String text, float width, int alignment, int overflow, int lines) {
		return NativeLib.create_text_texture2(text, 0, false, SIZE, width, alignment, overflow, lines, 1, 1, 1);
	}

	/** The first column with ink in the lower half of the last uploaded bitmap. */
	private static int firstInkInLastLine() {
		Bitmap bitmap = Uploads.bitmaps.get(Uploads.bitmaps.size() - 1);
		for (int x = 0; x < bitmap.getWidth(); x++) {
			// Starts at the middle row, so for the two-line text only the second line's ink
			// counts; a bitmap without ink gives -1.
			for (int y = bitmap.getHeight() / 2; y < bitmap.getHeight(); y++) {
				if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
					return x;
				}
			}
		}
		return -1;
	}

	@Test
	public void aBufferIsPaddedToPowersOfTwoAndBadDataGivesNull() {
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);

		NativeLib.TextureDesc desc = NativeLib.create_texture_from_buffer(png.toByteArray());

		// 300x200 rounds up to 512x256, the next powers of two, while the content keeps 300x200;
		// the name 2048 is the value that the proxy wrote.
		assertEquals("2048 512x256 300x200", desc.name + " " + (int) desc.textureWidth + "x"
				+ (int) desc.textureHeight + " " + (int) desc.contentWidth + "x" + (int) desc.contentHeight);
		Bitmap uploaded = Uploads.bitmaps.get(0);
		assertEquals(512, uploaded.getWidth());
		// (299,199) is the last pixel of the picture and stays red; (300,200) lies in the padding,
		// which is transparent.
		assertEquals(Color.RED, uploaded.getPixel(299, 199));
		assertEquals(0, Color.alpha(uploaded.getPixel(300, 200)));

		// Three bytes that form no image and a missing asset both give null instead of throwing.
		assertNull(NativeLib.create_texture_from_buffer(new byte[] {1, 2, 3}));
		assertNull(NativeLib.load_texture("missing.png"));
	}

	@Test
	public void textWrapsAtWordsWithinTheWidth() {
		NativeLib.TextureDesc one = text("uno dos tres", 0, 0, 0, 0);
		NativeLib.TextureDesc wrapped = text("uno dos tres", width("uno dos") + 2, 0, 0, 0);

		// With width 0 all three words stay on one line, and contentWidth is the measured width
		// rounded up plus 2.
		assertEquals((int) Math.ceil(width("uno dos tres")) + 2, (int) one.contentWidth);
		assertNotEquals(0.5f, one.baseLine, 0f);
		// A limit just over "uno dos" moves "tres" to a second line. The texture is then as wide
		// as the first line, more than 1.8 times as tall, and its baseLine is 0.5.
		assertEquals((int) Math.ceil(width("uno dos")) + 2, (int) wrapped.contentWidth);
		assertEquals(0.5f, wrapped.baseLine, 0f);
		assertTrue(wrapped.contentHeight > 1.8f * one.contentHeight);
		assertEquals(wrapped.textureHeight, (float) NativeLib.power_of_two((int) wrapped.contentHeight), 0f);
	}

	@Test
	public void theLastLineOverflowsWholeCutOrWithDots() {
		float limit = width("uno dos") + 2;

		NativeLib.TextureDesc whole = text("uno dos tres cuatro", limit, 0, 0, 1);
		NativeLib.TextureDesc cut = text("uno dos tres cuatro", limit, 0, 1, 1);
		NativeLib.TextureDesc dots = text("uno dos tres cuatro", limit, 0, 2, 1);

		// With one line allowed, mode 0 lets the line grow to "uno dos tres" past the limit, and
		// mode 1 stops at "uno dos". Mode 2 ends within the limit with dots, at the same height as
		// mode 0.
		assertEquals((int) Math.ceil(width("uno dos tres")) + 2, (int) whole.contentWidth);
		assertEquals((int) Math.ceil(width("uno dos")) + 2, (int) cut.contentWidth);
		assertTrue(dots.contentWidth <= limit + 2);
		assertTrue(dots.contentWidth > width("...") + 2);
		assertEquals(whole.contentHeight, dots.contentHeight, 0f);
	}

	@Test
	public void linesAlignLeftCentreOrRight() {
		String text = "uno dos tres\nuno";

		text(text, 0, 0, 0, 0);
		int left = firstInkInLastLine();
		text(text, 0, 1, 0, 0);
		int centre = firstInkInLastLine();
		text(text, 0, 2, 0, 0);
		int right = firstInkInLastLine();

		float gap = width("uno dos tres") - width("uno");
		// Left ink starts within the first 4 columns. Centre must start half the width gap further
		// right, and right must start the whole gap further right, each within 2 pixels.
		assertTrue(left < 4);
		assertEquals(left + gap / 2, centre, 2);
		assertEquals(left + gap, right, 2);
	}
}
