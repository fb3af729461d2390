/*
 * Runs a forward or inverse Fourier transform, or only the scaling step, on one image, on each
 * slice of a stack, or on a whole stack as a volume, with an optional second image as the
 * imaginary or angle part. setup lists the open images and shows the dialog, whose listener copies
 * each control into static fields that later calls read. ImageJ then calls run once per slice when
 * stack processing is on, or once otherwise. Each run call reads pixels through imageInput, hands
 * them to fft, which calls xnFFT.fft once per color plane, and writes the two result parts through
 * imageOutput into new windows. In volumetric mode the slices are gathered in dataA and dataB over
 * successive calls, and the transform runs only on the call for the last slice.
 */
import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import xjava.fft.xnFFT;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xNonBlockingGenericDialog;

/**
 * This program provides 2D or 3D forward FFT and inverse FFT (IFFT) of 
 * arbitrarily sized images or image volumes.  Hence, not only power
 * of two sized images are processed correctly.  This plugin has been
 * built since other FFT plugins of ImageJ are calculating the FFT 
 * with periods of 2^N.  This is fundamentally wrong for images 
 * containing sizes unequal to a power of two.
 * 
 * The following arguments are available:<br>
 * <ol>
 * 	<li>Real part or magnitude of input image or volume: selected image</li>
 * 	<li>Imaginary part or angle of input image or volume: second part of 
 * 		selected image</li>
 * 	<li>Scaling of FFT: either none, logarithmic or square root scaling can 
 * 		be used for visualization purpose of the FFT functions</li>
 * 	<li>Inverse FFT?: either FFT or inverse FFT (IFFT)</li>
 * 	<li>Dont perform FFT (i.e. perform scaling / re-scaling only)?: if 
 * 		selected, no operations than scaling (if FFT is selected) or 
 * 		re-scaling (if IFFT is selected) are performed.  Scaling is just used 
 * 		for enhancing the contrast on the FFT functions, re-scaling is for 
 * 		getting back the original functions by IFFT</li>
 * 	<li>Use magnitude and angle instead of real and imaginary format for 
 * 		output of FFT or input of IFFT?: default is real and imaginary format</li>
 * 	<li>Entire stack processing?: process single image or entire stack?</li>
 * 	<li>FFT mode: if entire stack is being processed, process in slicewise 2D 
 * 		or in real 3D?</li>
 * </ol>
 * <p>
 * References:<br>
 * 1 - Bluestein L.I., "A linear filtering approach to the computation 
 * 		of the discrete Fourier transform", Northeast Electronics Research 
 * 		and Engineering Meeting Record 10, pp.218-219, 1968.<br>
 * 2 - Rabiner L.R., Schafer R.W., Rader C.M., "The chirp z-transform 
 * 		Algorithmus", IEEE Trans. Audio Electroacoustics 17(2), pp.86-92, 
 * 		1969.
 */
public class xFFT_2D_3D implements PlugInFilter, DialogListener
{
	/**
	 * Choice labels for the first input, rebuilt in setup from the open windows; each label starts
	 * with that image's position in openImaList.
	 */
	private static String[] inputIma = {""};
	/**
	 * Position in openImaList of the chosen first image; setup points it at the image the plugin
	 * was started on.
	 */
	private static int inputImaIndex = 0;
	
	/**
	 * Labels for the optional second input; entry 0 is an empty choice meaning no second image, so
	 * entry k refers to openImaList[k - 1].
	 */
	private static String[] secondIma = {""};
	private static int secondImaIndex = 0;
	
	/**
	 * Index 0 means no scaling, 1 logarithm, 2 square root; fft turns the index into the logScale
	 * and sqrtScale flags, and run turns it into the title suffix.
	 */
	private static String[] scaling = {"none", "logarithm", "square root"};
	private static int scalingIndex = 0;
	
	private static boolean doInverse = false;
	private static boolean formatMagAng = false;
	private static boolean doNoFFT = false;
	private static boolean processStack = false;
	/**
	 * Index 0 transforms each slice in 2D; index 1 transforms the whole stack as one 3D volume,
	 * which only takes effect with processStack and more than one slice.
	 */
	private static String[] mode = {"Slice-wise", "Volumetric"};
	private static int modeIndex = 0;
	
	private GenericDialog gd;
	
	/**
	 * Slice count of the current image; the stack checkbox and mode choice are added to the dialog
	 * and read back only when it exceeds 1.
	 */
	private int stackSize = 1;
	
	/**
	 * Number of run calls so far; it is incremented before reading, so it equals the 1-based slice
	 * number being processed.
	 */
	private int stackID = 0;
	
	private ImagePlus impA = null;
	/**
	 * Output stacks filled slice by slice: index 0 for the real or magnitude part, index 1 for the
	 * imaginary or angle part.
	 */
	private ImageStack[] nstacks = null;

	/**
	 * Window IDs of the images open at setup time, in the order the choice labels were built.
	 */
	private int[] openImaList;
	
	/**
	 * Set when the two inputs differ in size, type or bands, so the remaining per-slice calls
	 * return at once.
	 */
	private boolean doAbort = false;

	/**
	 * Pixel buffers of the first and second input; in volumetric mode they are allocated on slice
	 * 1 and filled one slice per call until the last.
	 */
	private Object dataA = null;
	private Object dataB = null;
	
	private String imageTitle = null;
	
	private xImageJhelp hlp;
	private String hlpText = "This program provides 2D or 3D forward FFT and inverse FFT (IFFT) of \n"
			+"arbitrarily sized images or image volumes.  Hence, not only power \n"
			+"of two sized images are processed correctly.  This plugin has been \n"
			+"built since other FFT plugins of ImageJ are calculating the FFT \n"
			+"with periods of 2^N.  This is fundamentally wrong for images \n"
			+"containing sizes unequal to a power of two.\n\n"
			+"The following arguments are available:\n"
			+"1 - Real part or magnitude of input image or volume: selected image\n"
			+"2 - Imaginary part or angle of input image or volume: second part of \n"
			+"    selected image\n"
			+"3 - Scaling of FFT: either none, logarithmic or square root scaling can \n" 
			+"    be used for visualization purpose of the FFT functions\n" 
			+"4 - Inverse FFT?: either FFT or inverse FFT (IFFT)\n" 
			+"5 - Dont perform FFT (i.e. perform scaling / re-scaling only)?: if \n" 
			+"    selected, no operations than scaling (if FFT is selected) or \n" 
			+"    re-scaling (if IFFT is selected) are performed.  Scaling is just used \n" 
			+"    for enhancing the contrast on the FFT functions, re-scaling is for \n" 
			+"    getting back the original functions by IFFT\n" 
			+"6 - Use magnitude and angle instead of real and imaginary format for \n"
			+"    output of FFT or input of IFFT?: default is real and imaginary format\n"
			+"7 - Entire stack processing?: process single image or entire stack?\n"
			+"8 - FFT mode: if entire stack is being processed, process in slicewise 2D \n"
			+"    or in real 3D?\n"
			+"    \n"
			+"    References:\n"
			+"1 - Bluestein L.I., \"A linear filtering approach to the computation \n"
			+"    of the discrete Fourier transform\", Northeast Electronics Research \n"
			+"    and Engineering Meeting Record 10, pp.218-219, 1968.\n"
			+"2 - Rabiner L.R., Schafer R.W., Rader C.M., \"The chirp z-transform \n"
			+"    Algorithmus\", IEEE Trans. Audio Electroacoustics 17(2), pp.86-92, \n"
			+"    1969.\n";
	
	/**
	 * Builds the image choice lists, shows the dialog and returns the filter flags; returning DONE
	 * stops ImageJ from calling run.
	 */
	public int setup(String command, ImagePlus current)
	{
		if (current == null) 
		{
			IJ.noImage();
			return DONE;
		}
		
		imageTitle = current.getTitle();
		
		openImaList = WindowManager.getIDList();
		
		inputIma = new String[openImaList.length];
		secondIma = new String[openImaList.length + 1];
		secondIma[0] = "";
		
		ImagePlus image;
		
		int secondIndex = 0;
		
		for (int i = 0; i < openImaList.length; i++)
		{
			image = WindowManager.getImage(openImaList[i]);
			
			if (image != null)
			{
				// inputIma is filled densely through secondIndex, while the label number is i, the
				// position in openImaList; secondIma is shifted by one so slot 0 stays the empty
				// choice. Example: with three open images, inputIma[2] and secondIma[3] both start
				// with "2 ".
				inputIma[secondIndex] = i + " " + getLabel(image);
				secondIma[++secondIndex] = i + " " + getLabel(image);
				if (image == current) inputImaIndex = i;
			}
		}
		
		if (inputIma.length == 0) inputIma = new String[] {""};
		if (secondIma.length == 0) inputIma = new String[] {""};
		
		stackSize = current.getStackSize();
		
		if(!showDialog()) return DONE;
		
		// NO_CHANGES and NO_UNDO since results go to new windows; DOES_STACKS makes ImageJ call
		// run once for each slice.
		int flags = DOES_ALL + PlugInFilter.NO_CHANGES + PlugInFilter.NO_UNDO;
		if (processStack) flags += PlugInFilter.DOES_STACKS;
		
		return flags;
	}
	
	/**
	 * Builds a choice label: the source directory with forward slashes, plus the title when there
	 * is a single slice or no directory; images without file info get their title, size, slice
	 * count, type, channel and frame counts. Returns null for a null image.
	 */
	private static String getLabel(ImagePlus imp)
	{
		if (imp == null)
		{
			return null;
		}
		else
		{
			String label = "";
			if (imp.getOriginalFileInfo() != null)
			{
				if ((imp.getOriginalFileInfo() != null) && (imp.getOriginalFileInfo().directory != null)) 
				{
					label += imp.getOriginalFileInfo().directory.replace('\\', '/');
				}
				if ((imp.getNSlices() == 1) || (label.trim().length() == 0)) label += imp.getTitle();
			}
			else if ((imp.getImage() != null) && (imp.getFileInfo() != null))
			{
				if ((imp.getOriginalFileInfo() != null) && (imp.getOriginalFileInfo().directory != null)) 
				{
					label += imp.getFileInfo().directory.replace('\\', '/');
				}
				if ((imp.getNSlices() == 1) || (label.trim().length() == 0)) label += imp.getTitle();
			}
			else 
			{
				label += imp.getTitle()+" "+imp.getWidth()+" x "+imp.getHeight()
						+" x "+imp.getNSlices()+", "+imp.getType()+", "
						+imp.getNChannels()+", "+imp.getNFrames();
			}
			
			return label;
		}
	}

	/**
	 * Reads the current slice of both inputs, checks that they match, builds the output titles,
	 * then runs the transform, at once in 2D mode, or only when the last slice of the volume has
	 * been gathered in 3D mode.
	 */
	public void run(ImageProcessor processor)
	{
		if (doAbort)
		{
			IJ.showProgress(100, 100);
			return;
		}	
		else
		{
			IJ.showProgress(0, 100);
			IJ.showStatus("FFT, get slice No. "+(stackID + 1));
			
			// Images are looked up again by window ID, so the image chosen in the dialog is the
			// source, not necessarily the one ImageJ passes as processor.
			ImagePlus image = WindowManager.getImage(openImaList[inputImaIndex]);
			ImagePlus secondImp = null;
			// secondImaIndex 0 is the empty choice; other values are shifted by one because
			// secondIma has the extra leading entry.
			if (secondImaIndex > 0)
			{
				secondImp = WindowManager.getImage(openImaList[secondImaIndex - 1]);
			}
			
			// Incremented before reading so the first call handles slice 1.
			stackID ++;
			
			Object[] resultA = imageInput(image, dataA, processStack, modeIndex, stackID);
			if (resultA == null) return;
			dataA = resultA[0];
			
			// imageInput returns null data once stackID exceeds the slice count of the first
			// image, which ends the call.
			if (dataA == null) return;
			
			// resultA[1] holds width, height, depth, slices, type, bits and channels in that
			// order.
			int width = ((int[])resultA[1])[0];
			int height = ((int[])resultA[1])[1];
			int depth = ((int[])resultA[1])[2];
			int slices = ((int[])resultA[1])[3];
			int type = ((int[])resultA[1])[4];
			int bits = ((int[])resultA[1])[5];
			int channels = ((int[])resultA[1])[6];
			
			// resultB is null when no second image was chosen; dataB then stays null and xnFFT.fft
			// receives no second part.
			Object[] resultB = imageInput(secondImp, dataB, processStack, modeIndex, stackID);
			if (resultB != null)
			{
				dataB = resultB[0];
				
				int mismatch = 0;
				
				// Depth is compared only in volumetric mode; the first differing property decides
				// which message is shown.
				if (((int[])resultB[1])[0] != width) mismatch = 1;
				else if (((int[])resultB[1])[1] != height) mismatch = 2;
				else if ((modeIndex > 0) && (((int[])resultB[1])[2] != depth)) mismatch = 3;
				else if (((int[])resultB[1])[4] != type) mismatch = 4;
				else if (((int[])resultB[1])[6] != channels) mismatch = 5;
				
				if (mismatch > 0)
				{
					if (mismatch == 1) IJ.error("Error", "mx of second image does not agree with first image");
					else if (mismatch == 2) IJ.error("Error", "my of second image does not agree with first image");
					else if (mismatch == 3) IJ.error("Error", "mz of second image does not agree with first image");
					else if (mismatch == 4) IJ.error("Error", "typ of second image does not agree with first image");
					else if (mismatch == 5) IJ.error("Error", "number of bands of second image does not agree with first image");
					// Later per-slice calls see doAbort and return after showing full progress.
					doAbort = true;
					return;
				}
			}
			
			String imagOp, realOp;
			
			if (doNoFFT)
			{
				imagOp = "no FFT";
				realOp = "no FFT";
			}
			else if (!doInverse) 
			{
				imagOp = "FFT";
				realOp = "FFT";
			}
			else 
			{
				imagOp = "IFFT";
				realOp = "IFFT";
			}
			
			// Titles combine operation, dimension, format and scaling, e.g. an inverse 3D
			// transform in magnitude-angle format with log scaling gives "IFFT 3D, mag, log scal"
			// and "IFFT 3D, angle, log scal"; with doNoFFT no dimension is added.
			if (!doNoFFT)
			{
				if ((modeIndex > 0) && (depth > 1))
				{
					realOp += " 3D";
					imagOp += " 3D";
				}
				else
				{
					realOp += " 2D";
					imagOp += " 2D";
				}
			}
			
			String realLabel, imagLabel;
			String realTitle, imagTitle;

			if (!formatMagAng)
			{
				realLabel = realOp+", real";
				imagLabel = imagOp+", imag";
			}
			else
			{
				realLabel = realOp+", mag";
				imagLabel = imagOp+", angle";
			}

			if (scalingIndex == 1) 
			{
				realTitle = realLabel+", log scal";
				imagTitle = imagLabel+", log scal";
			}
			else if (scalingIndex == 2) 
			{
				realTitle = realLabel+", sqrt scal";
				imagTitle = imagLabel+", sqrt scal";
			}
			else 
			{
				realTitle = realLabel+", no scal";
				imagTitle = imagLabel+", no scal";
			}
			
			// Created on the first call and then reused, so every slice of one run is added to the
			// same two stacks.
			if (nstacks == null)
			{
				nstacks = new ImageStack[2];
			}

			if ((modeIndex > 0) && (depth > 1))
			{
				// Earlier calls only gather slice data in dataA and dataB; the 3D transform runs
				// once, on the call that supplies slice number depth.
				if (stackID == depth)
				{
					IJ.showProgress(50, 100);
					IJ.showStatus("Perform 3D FFT...");
					
					Object result = fft(width, height, depth, type, bits, channels, dataA, dataB);
					Object output = null;
					
					// A double result means gray input and 32-bit float output; an int result
					// means packed RGB, so the output type is set to match before writing.
					if ((result instanceof double[][]))
					{
						type = ImagePlus.GRAY32;
						output = ((double[][])result)[0];
					}
					else if ((result instanceof int[][]))
					{
						type = ImagePlus.COLOR_RGB;
						output = ((int[][])result)[0];
					}
					// Row 0 goes to nstacks[0] under realTitle; row 1 is then written the same way
					// to nstacks[1] under imagTitle.
					imageOutput(width, height, depth, slices, type, output, processor, image, processStack, stackID, nstacks, 0, realTitle);

					if ((result instanceof double[][]))
					{
						output = ((double[][])result)[1];
					}
					else if ((result instanceof int[][]))
					{
						output = ((int[][])result)[1];
					}
					imageOutput(width, height, depth, slices, type, output, processor, image, processStack, stackID, nstacks, 1, imagTitle);
					
					IJ.showProgress(100, 100);
				}
			}
			else
			{
				IJ.showStatus("Perform 2D FFT...");
	            
				Object result = fft(width, height, 1, type, bits, channels, dataA, dataB);
				Object output = null;
				
				if ((result instanceof double[][]))
				{
					type = ImagePlus.GRAY32;
					output = ((double[][])result)[0];
				}
				else if ((result instanceof int[][]))
				{
					type = ImagePlus.COLOR_RGB;
					output = ((int[][])result)[0];
				}
				imageOutput(width, height, 1, slices, type, output, processor, image, processStack, stackID, nstacks, 0, realTitle);
				
				if ((result instanceof double[][]))
				{
					output = ((double[][])result)[1];
				}
				else if ((result instanceof int[][]))
				{
					output = ((int[][])result)[1];
				}
				imageOutput(width, height, 1, slices, type, output, processor, image, processStack, stackID, nstacks, 1, imagTitle);
				
				// Progress counts slices, e.g. slice 3 of 10 shows 30 percent.
				IJ.showProgress(stackID, depth);
			}
		}
	}

	/**
	 * For color input returns int[2][n] of packed RGB values, row 0 the real or magnitude part and
	 * row 1 the imaginary or angle part; for gray input returns the double[][] from xnFFT.fft
	 * unchanged, of which run reads rows 0 and 1.
	 */
	public Object fft(int width, int height, int depth, int type, int bits, int channels, Object a, Object b)
	{
		// calculates the forward or inverse FFT
		char mag = 'r';
		char ang = 'i';
		if (formatMagAng == true)
		{
			mag = 'm';
			ang = 'a';
		}
		
		boolean logScale = false;
		boolean sqrtScale = false;
		
		if (scalingIndex == 1) logScale = true;
		else if (scalingIndex == 2) sqrtScale = true;
		
		// Color input is split into red, green and blue planes, and each plane is transformed on
		// its own, since xnFFT.fft takes one real-valued plane per call.
		if (type == ImagePlus.COLOR_RGB)
		{
			// split color planes
			int[] rgbLoc = (int[])a;
			int[] rgbLocB = (int[])b;
				
			// define one dimensional double arrays
			double[] loc_r = new double[rgbLoc.length];
			double[] loc_g = new double[rgbLoc.length];
			double[] loc_b = new double[rgbLoc.length];
				
			for (int x = 0; x < rgbLoc.length; x++)
			{
				Color color = new Color(rgbLoc[x]);
				loc_r[x] = color.getRed();
				loc_g[x] = color.getGreen();
				loc_b[x] = color.getBlue();
			}
			
			double[] loc_rB = null;
			double[] loc_gB = null;
			double[] loc_bB = null;
			
			// Without a second image the B planes stay null and are passed as such to xnFFT.fft.
			if (rgbLocB != null)
			{
				loc_rB = new double[rgbLocB.length];
				loc_gB = new double[rgbLocB.length];
				loc_bB = new double[rgbLocB.length];
				
				for (int x = 0; x < rgbLocB.length; x++)
				{
					Color color = new Color(rgbLocB[x]);
					loc_rB[x] = color.getRed();
					loc_gB[x] = color.getGreen();
					loc_bB[x] = color.getBlue();
				}
			}
			
			// perform FFT
			double loc_res_r[][] = xnFFT.fft(width, height, depth, loc_r, loc_rB, doInverse, formatMagAng, doNoFFT, logScale, sqrtScale);
			double loc_res_g[][] = xnFFT.fft(width, height, depth, loc_g, loc_gB, doInverse, formatMagAng, doNoFFT, logScale, sqrtScale);
			double loc_res_b[][] = xnFFT.fft(width, height, depth, loc_b, loc_bB, doInverse, formatMagAng, doNoFFT, logScale, sqrtScale);
			
			// integrate color planes
			int loc_res[][] = new int[2][rgbLoc.length];
			// Each result value is clamped to [0,255], the range of the int Color constructor,
			// so output of xnFFT beyond it is cut off.
			for (int y = 0; y < loc_res.length; y++)
			{
				for (int x = 0; x < loc_res[y].length; x++)
				{
					float c_r = (float)loc_res_r[y][x];
					float c_g = (float)loc_res_g[y][x];
					float c_b = (float)loc_res_b[y][x];
					if (c_r < 0) c_r = 0f;
					if (c_g < 0) c_g = 0f;
					if (c_b < 0) c_b = 0f;
					if (c_r > 255f) c_r = 255f;
					if (c_g > 255f) c_g = 255f;
					if (c_b > 255f) c_b = 255f;
					// After clamping, values are truncated toward zero when cast to int, e.g. 37.9
					// becomes 37.
					Color color = new Color((int)c_r, (int)c_g, (int)c_b);
					loc_res[y][x] = color.getRGB();
				}
			}
			
			// return data
			return loc_res;
		}
		else
		{
			// do FFT
			double loc_res[][] = xnFFT.fft(width, height, depth, (double[])a, (double[])b, doInverse, formatMagAng, doNoFFT, logScale, sqrtScale);
			
			// return data
			return loc_res;
		}
	}
	
	/**
	 * Copies one slice of imp into a double buffer for gray types or an int buffer for RGB, and
	 * returns it with the properties array {width, height, depth, slices, type, bits, channels};
	 * returns null only for a null image.
	 */
	public static Object[] imageInput(ImagePlus imp, Object data, boolean processStack, int modeIndex, int stackIndex)
	{
		if (imp == null) 
		{
			return null;
		}
		
		// init data
		int width = imp.getWidth();
		int height = imp.getHeight();
		int length = width*height;
		int type = imp.getType();
		int slices = imp.getNSlices();
		int depth = slices;
		// depth is the slice count only when the whole stack is processed, otherwise 1.
		if (!processStack) depth = 1;
		int channels = imp.getProcessor().getNChannels();
		int bits = 0;
		
		// init ImageProcessor
		ImageProcessor processor;
		if (processStack)
		{
			// Past the last slice, returns null data with the properties so the caller stops.
			if (slices < stackIndex)
			{
				int[] properties = {width, height, depth , slices, type, bits, channels};
				return new Object[]{null, properties};
			}
			else processor = imp.getStack().getProcessor(stackIndex);
		}
		else processor = imp.getStack().getProcessor(imp.getCurrentSlice());
		processor = processor.crop();
		
		int offset = 0;
		
		// init data
		if ((modeIndex > 0) && (depth > 1))
		{
			// In volumetric mode the buffer is allocated on slice 1 only and then reused through
			// the data argument; slice k goes at offset (k - 1) * width * height, e.g. slice 3 of
			// a 100 x 50 stack starts at 10000.
			if (stackIndex == 1)
			{
				if (type != ImagePlus.COLOR_RGB) data = new double[length*depth];
				else data = new int[length*depth];
			}
			
			offset = (stackIndex - 1)*length;
		}
		else
		{
			// In every other case a fresh buffer is made on each call, so the data argument is not
			// used.
			if (type != ImagePlus.COLOR_RGB) data = new double[length];
			else data = new int[length];
		}
		
		// get pixel values (data), convert to double
		double[] loc = null;
		int[] loc_rgb = null;
		
		if (data instanceof double[])
		{
			loc = (double[])data;
		}
		else if (data instanceof int[])
		{
			loc_rgb = (int[])data;
		}

		switch(type)
		{
			// 8-bit image
			case ImagePlus.GRAY8:
			{
				bits = 8;
				byte[] pixels = (byte[])processor.getPixelsCopy();
				
				for (int x = 0; x < length; x++)
				{
					// Java bytes are signed; adding 256 maps negative values into 0..255, e.g. -1
					// becomes 255.
					if (pixels[x] >= 0) loc[x+offset] = pixels[x];
					else loc[x+offset] = 256 + pixels[x];
				}
				
				break;
			}
			
			// color look up table image
			case ImagePlus.COLOR_256:
			{
				// Indexed-color pixels are taken as their raw 0..255 index values, not the colors
				// of the lookup table.
				bits = 8;
				byte[] pixels = (byte[])processor.getPixelsCopy();
				
				for (int x = 0; x < length; x++)
				{
					if (pixels[x] >= 0) loc[x+offset] = pixels[x];
					else loc[x+offset] = 256 + pixels[x];
				}
				
				break;
			}
			
			// 16-bit image
			case ImagePlus.GRAY16:
			{
				bits = 16;
				short[] pixels = (short[])processor.getPixelsCopy();
				
				for (int x = 0; x < length; x++)
				{
					// Same for 16-bit: short -1 becomes 65535, giving the range 0..65535.
					if (pixels[x] >= 0) loc[x+offset] = pixels[x];
					else loc[x+offset] = 65536 + pixels[x];
				}
				
				break;
			}
			
			// 32-bit image
			case ImagePlus.GRAY32:
			{
				bits = 32;
				float[] pixels = (float[])processor.getPixelsCopy();
				
				for (int x = 0; x < length; x++)
				{
					loc[x+offset] = pixels[x];
				}
				
				break;
			}
			
			// integer color image
			case ImagePlus.COLOR_RGB:
			{
				// Packed RGB ints are copied unchanged; fft later splits them into channels.
				bits = 8;
				int[] pixels = (int[])processor.getPixelsCopy();
				for (int x = 0; x < length; x++)
				{
					loc_rgb[x+offset] = pixels[x];
				}
				
				break;
			}
		}
		
		// return data
		int[] properties = {width, height, depth , slices, type, bits, channels};
		
		return new Object[]{data, properties};
	}
	
	/**
	 * Turns a result buffer holding depth slices into processors, and either adds them to
	 * nstacks[typeID], showing the stack once its last slice is added, or shows each one as its
	 * own window.
	 */
	public static void imageOutput(int width, int height, int depth, int slices, int type, Object data, 
			ImageProcessor processor, ImagePlus imp, boolean processStack, int stackID, ImageStack[] nstacks, int typeID, String imageTitle)
	{
		int length, offset;
		
		double[] loc = null;
		int[] loc_rgb = null;
		
		if (type == ImagePlus.COLOR_RGB) loc_rgb = (int[])data;
		else loc = (double[])data;
		
		offset = 0;
		
		for (int d = 1; d <= depth; d++)
		{
			// Slice number in the output stack: stackID when one slice is written per call, or d
			// when a whole volume is written in one call.
			int counter = stackID;
			
			if (depth > 1)
			{
				counter = d;
			}
			
			length = width*height;
			ImageProcessor processor2 = null;
			int[] pixels_rgb = null;
			float[] pixels = null;
			
			ColorModel cm;
			
			switch(type)
			{
				// 32-bit image
				case ImagePlus.GRAY32:
				{
					pixels = new float[length];
					
					for (int x = 0; x < length; x++)
					{
						pixels[x] = (float)loc[x+offset];
					}
					
					cm = makeDefaultColorModel();
					processor2 = new FloatProcessor(width, height, pixels, cm);
					processor2.setPixels(pixels);
					break;
				}
				
				// color image
				case ImagePlus.COLOR_RGB:
				{
					pixels_rgb = new int[length];
					
					System.arraycopy(loc_rgb, offset, pixels_rgb, 0, length);
					
					processor2 = new ColorProcessor(width, height, pixels_rgb);
					processor2.setPixels(pixels_rgb);
					break;
				}
			}
			// Moves the offset to the start of the next slice in the buffer.
			offset += length;
	
			if (processStack)
			{
				// A new stack is started at slice 1 and shown once the slice number reaches the
				// input's slice count; each slice label is copied from the matching input slice.
				if (counter == 1)
				{
					nstacks[typeID] = new ImageStack(width, height, processor2.getColorModel());
				}
				
				nstacks[typeID].addSlice(imp.getStack().getSliceLabel(counter), processor2);
				
				if (counter == slices)
				{
					ImagePlus imp2 = imp.createImagePlus();
					
					imp2.setStack(imageTitle, nstacks[typeID]);
					
					// getDimensions returns width, height, channels, slices and frames, so dim[2]
					// to dim[4] restore the hyperstack layout; composite input gets a composite
					// result in the same display mode.
					int dim[] = imp.getDimensions();
					imp2.setDimensions(dim[2], dim[3], dim[4]);
					
					if (imp.isHyperStack()) imp2.setOpenAsHyperStack(true);
					if (imp.isComposite())
					{
						imp2 = new CompositeImage(imp2, ((CompositeImage)imp).getMode());
					}
					
					imp2.show();
				}
			}
			else
			{
				// Without stack processing every call shows one new window.
				ImagePlus imp2 = new ImagePlus(imageTitle, processor2);
				imp2.show();
			}
		}
	}
	
	/**
	 * Builds an 8-bit gray ramp in which index i maps to red, green and blue all equal to i, so 0
	 * is black and 255 white.
	 */
	private static ColorModel makeDefaultColorModel()
	{
		int LEVELS = 256;
		byte[] r = new byte[LEVELS];
		byte[] g = new byte[LEVELS];
		byte[] b = new byte[LEVELS];
		for(int i=0;i<LEVELS;i++){
			r[i]=(byte)i;
			g[i]=(byte)i;
			b[i]=(byte)i;
		}
		return new IndexColorModel(8, LEVELS, r, g, b);
	}
	
	/**
	 * Shows the options dialog and returns false on cancel or an invalid number. While recording
	 * or during a macro a blocking GenericDialog is used; otherwise a non-blocking one.
	 */
	private boolean showDialog()
	{
   		if (Recorder.record || IJ.macroRunning()) gd = new GenericDialog("FFT of "+imageTitle);
   		else gd = new xNonBlockingGenericDialog("FFT of "+imageTitle);
   		
   		// Falls back to the first entry when the remembered index lies past the end of the new
   		// list, e.g. after images were closed.
   		if (inputIma.length > inputImaIndex) gd.addChoice("Real part or magnitude of input image or volume:", inputIma, inputIma[inputImaIndex]);
		else gd.addChoice("Real part or magnitude of input image or volume:", inputIma, inputIma[0]);
   		if (secondIma.length > secondImaIndex) gd.addChoice("Imaginary part or angle of input image or volume:", secondIma, secondIma[secondImaIndex]);
		else gd.addChoice("Imaginary part or angle of input image or volume:", secondIma, secondIma[0]);
   		gd.addChoice("Scaling of FFT:", scaling, scaling[scalingIndex]);
   		gd.addCheckbox("Inverse FFT?", doInverse);
   		gd.addCheckbox("Use magnitude and angle instead of real and imaginary format for output of FFT or input of IFFT?", formatMagAng);
   		gd.addCheckbox("Dont perform FFT (i.e. perform scaling / re-scaling only)?", doNoFFT);
		if (stackSize > 1) 
		{
	   		gd.addCheckbox("Entire stack processing?", processStack);
			gd.addChoice("FFT mode", mode, mode[modeIndex]);
		}
		
		// Choice 3 is the FFT mode, present only for stacks; it starts disabled, and
		// EnableDisableThread enables it once the stack checkbox is on.
		Vector choices = gd.getChoices();
		if (choices.size() > 3)
		{
			Choice choice = (Choice)choices.elementAt(3);
			choice.setEnabled(false);
		}
		
   		hlp = new xImageJhelp(gd, hlpText);
   		hlp.createHelpButton();
   		
   		gd.addDialogListener(this);
   		gd.showDialog();
   		
   		if (gd.wasCanceled()) return false;
   		if (gd.invalidNumber())
   		{
   			IJ.error("Error", "Invalid input number");
   			return false;
   		}
   		// Registers the class with ImageJ so it is kept loaded and the static settings carry over
   		// to the next use.
   		IJ.register(getClass());
   		
   		return true;
 	}

	/**
	 * Reads the controls back in the order they were added in showDialog, which must stay the
	 * same; the stack checkbox and mode are read only when stackSize shows they exist. Returning
	 * true keeps the dialog input accepted.
	 */
	@SuppressWarnings({ "unchecked" })
	public boolean dialogItemChanged(GenericDialog dialog, AWTEvent event) 
	{
		inputImaIndex = dialog.getNextChoiceIndex();
		secondImaIndex = dialog.getNextChoiceIndex();
		scalingIndex = dialog.getNextChoiceIndex();
		doInverse = dialog.getNextBoolean();
		formatMagAng = dialog.getNextBoolean();
		doNoFFT = dialog.getNextBoolean();
		if (stackSize > 1) 
		{
			processStack = dialog.getNextBoolean();
			modeIndex = dialog.getNextChoiceIndex();
		}
		
		// The mode choice is enabled or disabled on a separate thread, which gets copies of the
		// current values.
		Thread thread = new EnableDisableThread(this, stackSize, modeIndex, processStack, gd);
		thread.start();

		return true;
	}
	
	/**
	 * Enables the FFT mode choice when stack processing is on; otherwise selects Slice-wise and
	 * disables it.
	 */
	private static class EnableDisableThread extends Thread
	{
		private int stackSize = 0;
		private int modeIndex = 0;
		private boolean processStack = false;
		private GenericDialog gd;
		private final xFFT_2D_3D plugin;
		
		public EnableDisableThread(xFFT_2D_3D plugin, int stackSize, int modeIndex, boolean processStack, GenericDialog gd)
		{
			this.plugin = plugin;
			this.stackSize = stackSize;
			this.modeIndex = modeIndex;
			this.processStack = processStack;
			this.gd = gd;
		}

		@SuppressWarnings({ "unchecked" })
	    public void run() 
		{
			Vector choices = gd.getChoices();
			if (stackSize > 1)
			{
				if (processStack)
				{
					Choice choice = (Choice)choices.elementAt(3);
					choice.setEnabled(true);
				}
				else
				{
					modeIndex = 0;
					// The reset to Slice-wise is skipped while a macro runs; the choice is
					// disabled in both cases.
					if (!IJ.macroRunning()) ((Choice)choices.elementAt(3)).select(0);
					Choice choice = (Choice)choices.elementAt(3);
					choice.setEnabled(false);
				}
			}
	    }
	};
}
