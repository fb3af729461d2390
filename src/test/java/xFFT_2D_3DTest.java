/*
 * Tests the xFFT_2D_3D plugin from end to end. Each test opens float, RGB, byte or short images
 * and runs the plugin with macro options. It then reads the results back from windows found by
 * title, such as "FFT 2D, real, no scal". Numeric output is checked against a DFT summed directly
 * by dft, with tolerances that allow for float pixels. The options name each image by its position
 * in the open-window order and its title, so the window indices in the options depend on the order
 * of earlier show and run calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ShortProcessor;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the plugin as a macro's run("xFFT 2D 3D", options) does: options on a
 * Run$_ thread, the plugin through ImageJ's PlugInFilterRunner, results read
 * back from the open windows.
 */
public class xFFT_2D_3DTest
{
	/**
	 * Fifteen values fill exactly one 5x3 slice; the same array is also reused for a 3x5 image.
	 */
	private static final double[] A = {3, 1, 4, 1, 5, 9, 2, 6, 5, 3, 5, 8, 9, 7, 9};
	
	@After
	public void closeAll()
	{
		// The ID list is null when no image is open, which the last test asserts after its own
		// closes.
		int[] ids = WindowManager.getIDList();
		if (ids == null) return;
		for (int id : ids)
		{
			ImagePlus imp = WindowManager.getImage(id);
			// Clearing the changed flag lets close proceed without ImageJ asking to save the
			// image.
			imp.changes = false;
			imp.close();
		}
	}
	
	private static void run(final ImagePlus imp, final String options) throws InterruptedException
	{
		// ImageJ hands macro options only to threads whose names start with "Run$_", so the plugin
		// must run on such a thread to read them instead of opening a dialog.
		Thread thread = new Thread("Run$_xFFT test")
		{
			public void run()
			{
				Macro.setOptions(options);
				IJ.runPlugIn(imp, "xFFT_2D_3D", "");
				// Resetting the options stops them from being reused by a later dialog on this
				// thread.
				Macro.setOptions(null);
			}
		};
		thread.start();
		// Joining makes the call synchronous, so the assertions see the windows the plugin opened.
		thread.join();
	}
	
	private static ImagePlus show(String title, int width, int height, double[] values)
	{
		ImageStack stack = new ImageStack(width, height);
		// One float slice is built per full plane, so values.length should be a multiple of
		// width*height; 60 values at 5x3 give 4 slices.
		for (int s = 0; s < values.length/(width*height); s++)
		{
			float[] pixels = new float[width*height];
			for (int i = 0; i < pixels.length; i++) pixels[i] = (float)values[s*pixels.length + i];
			stack.addSlice(new FloatProcessor(width, height, pixels));
		}
		ImagePlus imp = new ImagePlus(title, stack);
		imp.show();
		return imp;
	}
	
	/** All pixels of the open image of that title, slice after slice. */
	private static double[] pixels(String title)
	{
		ImagePlus imp = WindowManager.getImage(title);
		ImageStack stack = imp.getStack();
		int length = imp.getWidth()*imp.getHeight();
		double[] values = new double[length*stack.getSize()];
		for (int s = 0; s < stack.getSize(); s++)
		{
			// Stack processors are numbered from 1, while slice s is stored at offset s*length.
			for (int i = 0; i < length; i++) values[s*length + i] = stack.getProcessor(s + 1).getf(i);
		}
		return values;
	}
	
	/** The DFT summed directly: [0] real, [1] imaginary. */
	private static double[][] dft(int w, int h, int d, double[] re)
	{
		double[][] out = new double[2][w*h*d];
		for (int k = 0; k < out[0].length; k++)
		{
			for (int n = 0; n < re.length; n++)
			{
				// Each flat index splits into x = i%w, y = i/w%h and z = i/(w*h), matching the
				// plugin's layout; with w=5 and h=3, k=7 gives x=2, y=1, z=0. The input is taken
				// as real, with zero imaginary part.
				double phase = -2*Math.PI*((double)(k%w)*(n%w)/w + (double)(k/w%h)*(n/w%h)/h + (double)(k/(w*h))*(n/(w*h))/d);
				out[0][k] += re[n]*Math.cos(phase);
				out[1][k] += re[n]*Math.sin(phase);
			}
		}
		return out;
	}
	
	@Test
	public void noImageOpen() throws Exception
	{
		// Reading the message here discards any earlier error, so the assertion below sees only
		// this run's.
		IJ.getErrorMessage();
		run(null, "real=[] imaginary=[] scaling=none");
		assertEquals("There are no images open", IJ.getErrorMessage());
		assertEquals(0, WindowManager.getImageCount());
	}
	
	@Test
	public void secondImageOfOtherSizeIsRefused() throws Exception
	{
		ImagePlus a = show("a", 5, 3, A);
		show("b", 3, 5, A);
		// A 5x3 image paired with a 3x5 image disagrees in width, and the plugin reports this as
		// mx.
		run(a, "real=[0 a] imaginary=[1 b] scaling=none");
		assertEquals("mx of second image does not agree with first image", IJ.getErrorMessage());
		// A 5x2 image keeps the width but not the height, so my is reported instead.
		show("c", 5, 2, new double[10]);
		run(a, "real=[0 a] imaginary=[2 c] scaling=none");
		assertEquals("my of second image does not agree with first image", IJ.getErrorMessage());
		// Only a, b and c remain open, so neither refused run opened an output window.
		assertEquals(3, WindowManager.getImageCount());
	}
	
	@Test
	public void forwardAndInverse2D() throws Exception
	{
		ImagePlus a = show("a", 5, 3, A);
		// An empty imaginary choice runs the transform on the real image alone.
		run(a, "real=[0 a] imaginary=[] scaling=none");
		double[][] expected = dft(5, 3, 1, A);
		assertArrayEquals(expected[0], pixels("FFT 2D, real, no scal"), 1e-4);
		assertArrayEquals(expected[1], pixels("FFT 2D, imag, no scal"), 1e-4);
		
		// At this point a is window 0, and the real and imaginary outputs are windows 1 and 2.
		run(WindowManager.getImage("FFT 2D, real, no scal"), "real=[1 FFT 2D, real, no scal] imaginary=[2 FFT 2D, imag, no scal] scaling=none inverse");
		assertArrayEquals(A, pixels("IFFT 2D, real, no scal"), 1e-4);
		assertArrayEquals(new double[15], pixels("IFFT 2D, imag, no scal"), 1e-4);
	}
	
	@Test
	public void magnitudeAndAngle() throws Exception
	{
		ImagePlus a = show("a", 5, 3, A);
		run(a, "real=[0 a] imaginary=[] scaling=none use");
		double[][] expected = dft(5, 3, 1, A);
		double[] mag = pixels("FFT 2D, mag, no scal");
		double[] angle = pixels("FFT 2D, angle, no scal");
		for (int i = 0; i < A.length; i++)
		{
			assertEquals(Math.hypot(expected[0][i], expected[1][i]), mag[i], 1e-4);
			assertEquals(Math.atan2(expected[1][i], expected[0][i]), angle[i], 1e-4);
		}
		
		// The inverse in magnitude and angle form takes the polar pair and must reproduce the
		// original real data.
		run(WindowManager.getImage("FFT 2D, mag, no scal"), "real=[1 FFT 2D, mag, no scal] imaginary=[2 FFT 2D, angle, no scal] scaling=none inverse use");
		// the plugin names the inverse's output by the format flag; it holds the real part
		assertArrayEquals(A, pixels("IFFT 2D, mag, no scal"), 1e-4);
	}
	
	@Test
	public void scalingAndReScaling() throws Exception
	{
		String[][] scalings = {{"logarithm", "log"}, {"square root", "sqrt"}};
		for (String[] s : scalings)
		{
			closeAll();
			ImagePlus a = show("a", 5, 3, A);
			run(a, "real=[0 a] imaginary=[] scaling=none");
			double[] real = pixels("FFT 2D, real, no scal");
			run(a, "real=[0 a] imaginary=[] scaling=[" + s[0] + "]");
			String title = "FFT 2D, real, " + s[1] + " scal";
			double[] scaled = pixels(title);
			for (int i = 0; i < real.length; i++)
			{
				double v = Math.abs(real[i]);
				// Log scaling is checked as sign times log(1+|v|), and square root scaling as sign
				// times sqrt(|v|).
				assertEquals(Math.signum(real[i])*(s[1].equals("log") ? Math.log(1 + v) : Math.sqrt(v)), scaled[i], 1e-4);
			}
			
			// the windows so far: a, the unscaled pair and this scaling's pair
			run(WindowManager.getImage(title), "real=[3 " + title + "] imaginary=[] scaling=[" + s[0] + "] inverse dont");
			// The looser tolerance covers the error that exp or squaring amplifies from
			// float-rounded scaled values.
			assertArrayEquals(real, pixels("no FFT, real, " + s[1] + " scal"), 1e-3);
		}
	}
	
	@Test
	public void sliceWiseStack() throws Exception
	{
		double[] values = new double[60];
		// The values span -3 to 7, so the transform sees negative input.
		for (int i = 0; i < values.length; i++) values[i] = (i*7) % 11 - 3;
		ImagePlus a = show("a", 5, 3, values);
		// Slice-wise mode transforms each of the 4 slices as its own 2D image.
		run(a, "real=[0 a] imaginary=[] scaling=none entire fft=Slice-wise");
		assertEquals(4, WindowManager.getImage("FFT 2D, real, no scal").getStackSize());
		assertEquals(4, WindowManager.getImage("FFT 2D, imag, no scal").getStackSize());
		double[] real = pixels("FFT 2D, real, no scal");
		double[] imag = pixels("FFT 2D, imag, no scal");
		for (int s = 0; s < 4; s++)
		{
			double[] slice = new double[15];
			System.arraycopy(values, s*15, slice, 0, 15);
			double[][] expected = dft(5, 3, 1, slice);
			for (int i = 0; i < 15; i++)
			{
				assertEquals(expected[0][i], real[s*15 + i], 1e-4);
				assertEquals(expected[1][i], imag[s*15 + i], 1e-4);
			}
		}
	}
	
	@Test
	public void volumetric3D() throws Exception
	{
		double[] values = new double[60];
		for (int i = 0; i < values.length; i++) values[i] = (i*5) % 13 - 4;
		ImagePlus a = show("a", 5, 3, values);
		// Volumetric mode transforms along z as well, so the expected values come from a 3D sum
		// with depth 4.
		run(a, "real=[0 a] imaginary=[] scaling=none entire fft=Volumetric");
		double[][] expected = dft(5, 3, 4, values);
		assertArrayEquals(expected[0], pixels("FFT 3D, real, no scal"), 1e-3);
		assertArrayEquals(expected[1], pixels("FFT 3D, imag, no scal"), 1e-3);
		
		run(WindowManager.getImage("FFT 3D, real, no scal"), "real=[1 FFT 3D, real, no scal] imaginary=[2 FFT 3D, imag, no scal] scaling=none inverse entire fft=Volumetric");
		assertArrayEquals(values, pixels("IFFT 3D, real, no scal"), 1e-4);
	}
	
	@Test
	public void rgb() throws Exception
	{
		int[] rgb = new int[15];
		double[] red = new double[15];
		for (int i = 0; i < rgb.length; i++)
		{
			red[i] = (i*i*29 + i*3) % 256;
			// Red, green and blue are packed from different formulas; red is kept separately for
			// the comparison at the end.
			rgb[i] = 0xff000000 | ((int)red[i] << 16) | (((i*91) % 256) << 8) | ((i*53) % 256);
		}
		ImagePlus a = new ImagePlus("a", new ColorProcessor(5, 3, rgb.clone()));
		a.show();
		run(a, "real=[0 a] imaginary=[] scaling=none dont");
		// With no transform and no scaling, the RGB pixels must come back unchanged.
		assertArrayEquals(rgb, (int[])WindowManager.getImage("no FFT, real, no scal").getProcessor().getPixels());
		closeAll();
		
		a = new ImagePlus("a", new ColorProcessor(5, 3, rgb.clone()));
		a.show();
		run(a, "real=[0 a] imaginary=[] scaling=none");
		int[] color = ((int[])WindowManager.getImage("FFT 2D, real, no scal").getProcessor().getPixels()).clone();
		closeAll();
		
		run(show("r", 5, 3, red), "real=[0 r] imaginary=[] scaling=none");
		double[] gray = pixels("FFT 2D, real, no scal");
		for (int i = 0; i < 15; i++)
		{
			// Each red byte of the colour FFT must equal the grey FFT of the red channel, clamped
			// to 0..255 and truncated: -12.3 gives 0, 300 gives 255 and 42.9 gives 42.
			assertEquals((int)Math.max(0, Math.min(255, gray[i])), (color[i] >> 16) & 255);
		}
	}
	
	@Test
	public void unsignedPixelTypes() throws Exception
	{
		ByteProcessor bytes = new ByteProcessor(5, 3);
		// 200 exceeds the signed byte range, and 40000 exceeds the signed short range, so these
		// checks fail if the pixels are read as signed.
		bytes.set(7, 200);
		ShortProcessor shorts = new ShortProcessor(5, 3);
		shorts.set(7, 40000);
		ImagePlus[] images = {new ImagePlus("a", bytes), new ImagePlus("a", shorts)};
		for (ImagePlus a : images)
		{
			a.show();
			run(a, "real=[0 a] imaginary=[] scaling=none dont");
			// A delta of 0 requires the passed-through value to be exact.
			assertEquals(a.getProcessor().get(7), WindowManager.getImage("no FFT, real, no scal").getProcessor().getf(7), 0);
			closeAll();
		}
		assertNull(WindowManager.getIDList());
	}
}
