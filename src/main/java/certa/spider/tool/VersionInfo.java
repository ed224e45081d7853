/*
 * Exposes the program version as static fields, filled from version.properties on the classpath
 * when the class is first used, with version strings derived from them.
 */
package certa.spider.tool;

import java.io.InputStream;
import java.util.Properties;

public class VersionInfo {
	public static int major = 0;
	public static int minor = 0;
	public static int bugfix = 0;
	public static int build = 0;
	public static String id = "0";
	public static boolean internal = true;

	/**
	 * Built first from the defaults, so before loading both read "0.0+"; the static block below
	 * recomputes them.
	 */
	public static String shortString = makeShortString();
	public static String fullString = makeFullString();

	private static String makeShortString() {
		return Integer.toString(major) + '.' + Integer.toString(minor) + (internal ? "+" : ""); 
	}

	private static String makeFullString() {
		return Integer.toString(major) + '.' + Integer.toString(minor) + '.' + Integer.toString(bugfix) + (internal ? "+" : "");
	}
	
	static {
		try (InputStream in = Utils.getResourceStream("version.properties")) {
			Properties p = new Properties();
			p.load(in);
			major = Utils.StringToIntDef(p.getProperty("version.major", ""), 0);
			minor = Utils.StringToIntDef(p.getProperty("version.minor", ""), 0);
			bugfix = Utils.StringToIntDef(p.getProperty("version.bugfix", ""), 0);
			String rev = p.getProperty("version.revision", "");
			// A "+" in the revision marks an internal build and is stripped before the build
			// number is parsed: "12+" gives build 12, internal.
			internal = rev.contains("+");
			build = Utils.StringToIntDef(rev.replace("+", ""), 0);
			id = p.getProperty("version.id", "0");

			shortString = makeShortString();
			fullString = makeFullString();

		} catch (Throwable e) {
			Utils.ProcessException(e, false);
		}	
	}

	
}
