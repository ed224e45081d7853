/*
 * Static helpers shared by the tool: crash logging and process halting, number rounding, parsing
 * and formatting, paths under the working directory, and classpath resource loading.
 * ProcessException and ProcessError both end in WriteRip and an immediate halt when the error is
 * fatal.
 */
package certa.spider.tool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
	public final static String RootDir = System.getProperty("user.dir");

	public final static DecimalFormatSymbols DECIMAL_SYMBOLS = new DecimalFormatSymbols();
	
	static {
		DECIMAL_SYMBOLS.setDecimalSeparator('.');
		DECIMAL_SYMBOLS.setGroupingSeparator(',');
	}

	
	
	public static void WriteRip(String text) {
		try {
			// Opening by name truncates crash.log in the working directory, so it holds only the
			// latest report, headed by a timestamp and the thread name.
			final PrintWriter writer = new PrintWriter(RootDir + File.separatorChar + "crash.log", "UTF-8");
			try {
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				writer.write(sdf.format(new Date()));
				writer.write("\nThread: " + Thread.currentThread().getName() + "\n\n");
				writer.write(text);
			} finally {
				writer.close();
			}
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public static void WriteRip(Throwable ex) {
		try {
			final PrintWriter writer = new PrintWriter(RootDir + File.separatorChar + "crash.log", "UTF-8");
			try {
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				writer.write(sdf.format(new Date()));
				writer.write("\nThread: " + Thread.currentThread().getName() + "\n\n");
				ex.printStackTrace(writer);
			} finally {
				writer.close();
			}
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void ProcessException(Throwable e, boolean fatal) {
		ProcessException(e, null, fatal);
	}
	

	
	/**
	 * Logs through the SLF4J logger named Main; a null exception logs nothing. When fatal, the
	 * crash log is written and Runtime.halt ends the process with status 1 without running
	 * shutdown hooks.
	 */
	public static void ProcessException(Throwable e, String description, boolean fatal) {
		Logger logger = LoggerFactory.getLogger("Main");
		if (e != null) {
			String msg = "EXCEPTION" + ((description != null) ? (" (" + description + ")") : "");
			logger.error(msg, e);
		}
		if (fatal) {
			logger.error("HALTED!");		
			WriteRip(e);
			Runtime.getRuntime().halt(1);
		}
	}

	public static void ProcessError(String description, boolean fatal) {
		System.err.println("ERROR: '" + description + "'");
		// A throwaway exception prints the current call stack so the code that reported the error
		// can be found.
		new Exception("stack dump").printStackTrace();
		if (fatal) {
			System.err.println("HALTED!");
			WriteRip(description);
			Runtime.getRuntime().halt(1);
		}
	}

	/**
	 * Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3, whereas a plain cast would
	 * truncate both toward zero.
	 */
	public static int Round(double val) {
		if (val >= 0d) {
			return (int) (val + 0.5d);
		} else {
			return (int) (val - 0.5d);
		}
	}
	
	public static long RoundLong(double val) {
		if (val >= 0d) {
			return (long) (val + 0.5d);
		} else {
			return (long) (val - 0.5d);
		}
	}

	public static double StringToDouble(String s) {
		double result;
		if (s == null) s = "";
		try {
			// Commas become dots, so "3,14" parses as 3.14; null and text that does not parse give
			// NaN.
			result = Double.parseDouble(s.replace(',','.'));
		} catch (NumberFormatException e) {
			result = Double.NaN;
		}
		return result;
	}

	/**
	 * Reads eight 4-bit digits from lowest to highest, weighting each by a power of ten: 0x1234
	 * gives 1234.
	 */
	public static int BCDToInt(int value) {
		int result = 0;
		int factor = 1;
		for (int i = 0; i < 8; i++) {
			result += ((value >>> (4*i)) & 0xf) * factor;
			factor *= 10; 
		}
		return result;
	}
	
	public static String numToString(double value) {
		// Whole values print without a fraction: 3.0 gives "3" and 3.5 gives "3.5".
		if (value == (long)value)
			return Long.toString((long)value);
		else
			return Double.toString(value);
	}

	public static String FormatDouble(double value, String format) {
		// The fixed symbols give a dot decimal whatever the default locale, and HALF_UP replaces
		// the default half-even rounding, so with pattern "0" the value 2.5 gives "3" rather than
		// "2".
		return new DecimalFormat(format, DECIMAL_SYMBOLS){
			private static final long serialVersionUID = 1L;
			{
				setRoundingMode(RoundingMode.HALF_UP);
			}
			}.format(value);
	}
	
	public static String FormatDouble(double value, int precision) {
		if (precision > 0) {
			// Builds a pattern with that many zero decimals: precision 2 pads 0 to "00", giving
			// "0.00"; zero or negative precision formats to a whole number.
			return FormatDouble(value, String.format("0.%0" + precision + "d", 0));
		} else {
			return FormatDouble(value, "0");
		}
	}
	
	public static int StringToIntDef(String s, int def) {
		int result = def;
		if (s != null) {
			try {
				result = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				result = def;
			}
		}
		return result;
	}
	
	public static boolean StringToBool(String s) {
		// Only an integer string other than zero is true; null, "0" and text such as "true" give
		// false.
		return StringToIntDef(s, 0) != 0;		
	}
	
	public static String FullPath(String relFileName) {
		return RootDir + File.separator + relFileName; 
	}

	public static String FullPath(String dir, String relFileName) {
		return RootDir + File.separator + dir + File.separator + relFileName; 
	}
	
	public static boolean strEmpty(String s) {
		return ((s == null) || s.isEmpty());
	}

	public static URL getResource(String path) {
		if (!strEmpty(path)) { 
			return ClassLoader.getSystemResource(path);
		}
		return null;
	}
	
	public static InputStream getResourceStream(String path) {
		if (!strEmpty(path)) { 
			return ClassLoader.getSystemResourceAsStream(path);
		}
		return null;
	}

	public static ImageIcon loadImageIcon(String path) {
	    if (path != null) {
	        URL imgURL = getResource(path);
	        if (imgURL != null) {
	            return new ImageIcon(imgURL, path);
	        } else {
	            System.err.println("Couldn't find file: " + path);
	            return null;
	        }
	    } else {
	        return null;
	    }
	}

}
