package xjava.fft;

/**
 * Exact discrete Fourier transform of images and volumes of any size (not only 
 * powers of two) by Bluestein's chirp-z transform along each axis.
 * <p>
 * Data are laid out as index = z*width*height + y*width + x.  The forward 
 * transform is unnormalised, X[k] = sum x[n]*exp(-2*pi*i*k*n/N); the inverse 
 * uses exp(+2*pi*i*k*n/N) and 1/N on each axis.
 */
public class xnFFT
{
	/**
	 * Forward or inverse FFT of a (real, imaginary) or (magnitude, angle) pair.
	 * 
	 * @param a real part or magnitude
	 * @param b imaginary part or angle, null for zeros
	 * @param inverse inverse FFT instead of forward FFT
	 * @param formatMagAng magnitude and angle for the output of the FFT or the input of the IFFT
	 * @param noFFT scaling (FFT) or re-scaling (IFFT) only
	 * @param logScale logarithmic scaling of the FFT output, undone on the IFFT input
	 * @param sqrtScale square root scaling of the FFT output, undone on the IFFT input
	 * @return [0] real part or magnitude, [1] imaginary part or angle
	 */
	public static double[][] fft(int width, int height, int depth, double[] a, double[] b, 
			boolean inverse, boolean formatMagAng, boolean noFFT, boolean logScale, boolean sqrtScale)
	{
		int length = width*height*depth;
		// Cloned so the caller's arrays stay unchanged; a null b stands for an all-zero imaginary
		// part of the same length.
		double[] re = a.clone();
		double[] im = (b == null) ? new double[length] : b.clone();
		
		// The order mirrors the forward path: forward is transform, polar, scale; inverse is
		// unscale, cartesian, transform.
		if (inverse)
		{
			// undo the scaling first, then transform
			scale(re, im, formatMagAng, logScale, sqrtScale, true);
			if (!noFFT)
			{
				if (formatMagAng)
				{
					for (int i = 0; i < length; i++)
					{
						// The magnitude is read before re is overwritten, because the angle in im
						// is still needed for both lines.
						double mag = re[i];
						re[i] = mag*Math.cos(im[i]);
						im[i] = mag*Math.sin(im[i]);
					}
				}
				transform(width, height, depth, re, im, true);
			}
		}
		else
		{
			if (!noFFT)
			{
				transform(width, height, depth, re, im, false);
				if (formatMagAng)
				{
					for (int i = 0; i < length; i++)
					{
						// The magnitude and atan2 both use the old re, so re is replaced last.
						double mag = Math.hypot(re[i], im[i]);
						im[i] = Math.atan2(im[i], re[i]);
						re[i] = mag;
					}
				}
			}
			scale(re, im, formatMagAng, logScale, sqrtScale, false);
		}
		
		return new double[][]{re, im};
	}
	
	/**
	 * Log or square root scaling (or its reverse) of both parts, or of the magnitude alone.
	 */
	private static void scale(double[] re, double[] im, boolean formatMagAng, boolean logScale, boolean sqrtScale, boolean reverse)
	{
		if (!logScale && !sqrtScale) return;
		
		// In magnitude/angle format only the magnitude (p == 0) is scaled; the angle is never
		// touched.
		for (int p = 0; p < (formatMagAng ? 1 : 2); p++)
		{
			double[] v = (p == 0) ? re : im;
			for (int i = 0; i < v.length; i++)
			{
				// The scaling acts on the absolute value and the sign is put back, so it stays odd
				// and maps 0 to 0. For example, -3 becomes -log(4) = -1.386 with log, and -9
				// becomes -3 with sqrt. expm1 and squaring are the exact reverses.
				double abs = Math.abs(v[i]);
				if (logScale) abs = reverse ? Math.expm1(abs) : Math.log1p(abs);
				else abs = reverse ? abs*abs : Math.sqrt(abs);
				v[i] = Math.signum(v[i])*abs;
			}
		}
	}
	
	/**
	 * 1-D transforms along x for every row, along y for every column and along z.
	 */
	private static void transform(int width, int height, int depth, double[] re, double[] im, boolean inverse)
	{
		int plane = width*height;
		int length = plane*depth;
		
		// axis length and stride of x, y and z
		int[][] axes = {{width, 1}, {height, width}, {depth, plane}};
		
		for (int[] axis : axes)
		{
			int n = axis[0];
			int stride = axis[1];
			// An axis of length 1 is the identity, as is depth 1 for a 2-D image.
			if (n < 2) continue;
			
			// One Bluestein is made per axis and reused for every line, so its shared work arrays
			// allow one line at a time only.
			Bluestein bs = new Bluestein(n, inverse);
			double[] lineRe = new double[n];
			double[] lineIm = new double[n];
			
			for (int start = 0; start < length; start++)
			{
				// a line starts where the index along this axis is zero
				if ((start/stride) % n != 0) continue;
				
				for (int k = 0; k < n; k++)
				{
					lineRe[k] = re[start + k*stride];
					lineIm[k] = im[start + k*stride];
				}
				bs.transform(lineRe, lineIm);
				for (int k = 0; k < n; k++)
				{
					re[start + k*stride] = lineRe[k];
					im[start + k*stride] = lineIm[k];
				}
			}
		}
	}
	
	/**
	 * Bluestein's chirp-z transform of length n: chirp, convolution with the 
	 * conjugate chirp by a power of two FFT of length m >= 2n-1, chirp again.
	 */
	private static class Bluestein
	{
		private int n, m;
		private boolean inverse;
		private double[] chirpRe, chirpIm;
		private double[] filterRe, filterIm;
		private double[] workRe, workIm;
		
		Bluestein(int n, boolean inverse)
		{
			this.n = n;
			this.inverse = inverse;
			// m is the smallest power of two >= 2n-1; n = 5 needs 9, so m = 16.
			m = 1;
			while (m < 2*n - 1) m <<= 1;
			
			// chirp w[k] = exp(-+ pi*i*k^2/n), k^2 taken modulo 2n for accuracy
			double sign = inverse ? 1 : -1;
			chirpRe = new double[n];
			chirpIm = new double[n];
			for (int k = 0; k < n; k++)
			{
				// k*k is taken as long so it cannot overflow past k = 46340. exp(pi*i*k^2/n)
				// repeats every 2n in k^2, so n = 5, k = 4 gives 16 % 10 = 6 and angle 6*pi/5.
				double angle = sign*Math.PI*(((long)k*k) % (2L*n))/n;
				chirpRe[k] = Math.cos(angle);
				chirpIm[k] = Math.sin(angle);
			}
			
			// filter: conjugate chirp at indices k and m-k, transformed once
			filterRe = new double[m];
			filterIm = new double[m];
			// Mirroring at m-k makes the circular convolution reach the differences -(n-1)..n-1.
			// With m >= 2n-1 the two ends never overlap.
			for (int k = 0; k < n; k++)
			{
				filterRe[k] = chirpRe[k];
				filterIm[k] = -chirpIm[k];
				if (k > 0)
				{
					filterRe[m - k] = chirpRe[k];
					filterIm[m - k] = -chirpIm[k];
				}
			}
			radix2(filterRe, filterIm, false);
			
			workRe = new double[m];
			workIm = new double[m];
		}
		
		void transform(double[] re, double[] im)
		{
			// The work arrays are reused across lines, so the padding beyond n must be zeroed
			// again each time.
			java.util.Arrays.fill(workRe, 0);
			java.util.Arrays.fill(workIm, 0);
			for (int k = 0; k < n; k++)
			{
				workRe[k] = re[k]*chirpRe[k] - im[k]*chirpIm[k];
				workIm[k] = re[k]*chirpIm[k] + im[k]*chirpRe[k];
			}
			
			// circular convolution with the filter
			radix2(workRe, workIm, false);
			for (int k = 0; k < m; k++)
			{
				// A temporary is needed because workIm still needs the old workRe.
				double r = workRe[k]*filterRe[k] - workIm[k]*filterIm[k];
				workIm[k] = workRe[k]*filterIm[k] + workIm[k]*filterRe[k];
				workRe[k] = r;
			}
			radix2(workRe, workIm, true);
			
			// 1/m of the power of two inverse, and 1/n for the inverse DFT
			double norm = inverse ? 1.0/((double)m*n) : 1.0/m;
			for (int k = 0; k < n; k++)
			{
				re[k] = (workRe[k]*chirpRe[k] - workIm[k]*chirpIm[k])*norm;
				im[k] = (workRe[k]*chirpIm[k] + workIm[k]*chirpRe[k])*norm;
			}
		}
	}
	
	/**
	 * In-place iterative radix-2 FFT of a power of two length, unnormalised.
	 */
	private static void radix2(double[] re, double[] im, boolean inverse)
	{
		// The length must be a power of two; Bluestein guarantees this for m.
		int m = re.length;
		
		// bit reversal permutation
		for (int i = 1, j = 0; i < m; i++)
		{
			int bit = m >> 1;
			for (; (j & bit) != 0; bit >>= 1) j ^= bit;
			j ^= bit;
			// Swapping only when i < j exchanges each pair once.
			if (i < j)
			{
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		
		for (int len = 2; len <= m; len <<= 1)
		{
			// The forward transform uses exp(-2*pi*i/len), matching the class's sign convention.
			double angle = (inverse ? 2 : -2)*Math.PI/len;
			for (int j = 0; j < len/2; j++)
			{
				double wr = Math.cos(angle*j);
				double wi = Math.sin(angle*j);
				for (int i = j; i < m; i += len)
				{
					int h = i + len/2;
					double tr = re[h]*wr - im[h]*wi;
					double ti = re[h]*wi + im[h]*wr;
					re[h] = re[i] - tr;
					im[h] = im[i] - ti;
					re[i] += tr;
					im[i] += ti;
				}
			}
		}
	}
}
