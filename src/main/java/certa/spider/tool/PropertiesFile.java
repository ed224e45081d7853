/*
 * Keeps a key/value settings file in java.util.Properties format. The file is created if missing
 * and loaded once at construction, reads go to the in-memory table with a caller default, and each
 * save call sets one key and rewrites the whole file. Get and save methods are synchronized on the
 * instance, so a change and its file rewrite happen under one lock. If the file cannot be created
 * or resolved, settings still work in memory but are never written.
 */
package certa.spider.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Properties;

public class PropertiesFile {
	
	private Path path;
	private Properties props;
	
	public PropertiesFile(String fileName) {
		File file = new File(fileName);
		loadFile(file);
	}
	
	public PropertiesFile(URL fileUrl) {
		File file;
		try {
			file = new File(fileUrl.toURI());
		} catch (URISyntaxException e) {
			// A path that is not a valid URI, e.g. with unescaped spaces, is taken as it stands.
			Utils.ProcessException(e, fileUrl.toString(), false);
			file = new File(fileUrl.getPath());
		}
		
		loadFile(file);
	}
	
	protected void loadFile(File file) {

		try {
			file.createNewFile();
			// toRealPath makes the path absolute with links resolved; it throws if the file does
			// not exist, which createNewFile prevents.
			this.path = file.toPath().toRealPath();
		} catch (IOException e) {
			this.path = null;
			Utils.ProcessException(e, "Cannot create: " + file.getPath(), false);
		}
		
		props = new Properties();
		if (path != null) {
			try {
				final FileInputStream fis = new FileInputStream(path.toString());
				try {
					props.load(fis);
				} finally {
					fis.close();
				}
			} catch (IOException e) {
				Utils.ProcessException(e, "Load error: " + path.toString(), false);
			}
		}		
	}

	private void saveData() {
		if (path != null) {
			try {
				final FileOutputStream fos = new FileOutputStream(path.toString());
				try {
					props.store(fos, "Do not modify this file while program runs. Changes will be lost.");
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				Utils.ProcessException(e, "Write error: " + path.toString(), false);
			}
		}
	}

	synchronized public String getString(String key, String def) {
		return props.getProperty(key, def);
	}

	synchronized public double getDouble(String key, double def) {
		String result;
		result = props.getProperty(key, null);
		if (result == null) {
			return def;
		} else {
			// StringToDouble accepts a comma as decimal separator, so "1,5" gives 1.5; text that
			// does not parse yields NaN and the default is returned.
			double value = Utils.StringToDouble(result);
			if (Double.isNaN(value)) {
				Utils.ProcessError("Invalid double number: " + key + " = " + result + " in " + path, false);
				return def;
			}
			return value;
		}
	}

	synchronized public int getInt(String key, int def) {
		String result;
		result = props.getProperty(key, null);
		if (result == null) {
			return def;
		} else {
			try {
				return Integer.parseInt(result);
			} catch (NumberFormatException e) {
				Utils.ProcessError("Invalid double number: " + key + " = " + result + " in " + path, false);
				return def;
			}
		}
	}

	synchronized public boolean getBool(String key, boolean def) {
		String res;
		// A missing key falls back to "1" for a true default and "" for false; the match ignores
		// case, so "yes" and "True" count as true and anything else as false.
		res = props.getProperty(key, def ? "1" : "").toUpperCase();
		if (res.equals("TRUE") || res.equals("YES") || res.equals("1")) {
			return true;
		} else {
			return false;
		}
	}

	synchronized public void saveString(String key, String value) {
		// A null value is stored as an empty string because Properties rejects null values.
		props.setProperty(key, (value == null) ? "" : value);
		saveData();
	}

	synchronized public void saveDouble(String key, double value) {
		props.setProperty(key, Double.toString(value));
		saveData();
	}

	synchronized public void saveInt(String key, int value) {
		props.setProperty(key, Integer.toString(value));
		saveData();
	}

	synchronized public void saveBool(String key, boolean value) {
		props.setProperty(key, value ? "1" : "0");
		saveData();
	}
}
