/*
 * Checks Utils rounding, parsing and formatting, and that PropertiesFile values survive a fresh
 * instance on the same file.
 */
package certa.spider.tool;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The number rules the panels use, and the settings file.
 */
class RulesTest {

	@Test
	void roundsHalfAwayFromZero() {
		// Ties go away from zero on both signs: 2.5 gives 3, -2.5 gives -3.
		assertEquals(3, Utils.Round(2.5));
		assertEquals(2, Utils.Round(2.49));
		assertEquals(-3, Utils.Round(-2.5));
	}

	@Test
	void parsesCommaOrDotAndGivesNaNForText() {
		assertEquals(1.5, Utils.StringToDouble("1,5"));
		assertEquals(1.5, Utils.StringToDouble("1.5"));
		// Unparsable text and null both give NaN instead of throwing.
		assertTrue(Double.isNaN(Utils.StringToDouble("abc")));
		assertTrue(Double.isNaN(Utils.StringToDouble(null)));
	}

	@Test
	void formatsWithFixedDecimalsRoundingHalfUp() {
		assertEquals("23.5", Utils.FormatDouble(235 / 10.0, 1));
		// 0.125 is exact in binary, so this is a true tie and rounds up; -10.5 likewise goes to
		// -11.
		assertEquals("0.13", Utils.FormatDouble(0.125, 2));
		assertEquals("-11", Utils.FormatDouble(-10.5, 0));
	}

	@Test
	void propertiesFileReadsBackWhatItSaved(@TempDir Path dir) throws Exception {
		String name = dir.resolve("saved.properties").toString();
		PropertiesFile saved = new PropertiesFile(name);
		saved.saveString("s", "COM3");
		saved.saveInt("i", -7);
		saved.saveBool("b", true);
		saved.saveDouble("d", 2.25);
		PropertiesFile read = new PropertiesFile(name);
		assertEquals("COM3", read.getString("s", ""));
		assertEquals(-7, read.getInt("i", 0));
		assertTrue(read.getBool("b", false));
		assertEquals(2.25, read.getDouble("d", 0));
		assertFalse(read.getBool("missing", false));
		Path spaced = dir.resolve("with space.properties");
		// The URL keeps the space unescaped, yet the plain-path instance must read the value back,
		// so both constructors reach one file.
		new PropertiesFile(new URL("file:" + spaced)).saveString("s", "COM4");
		assertEquals("COM4", new PropertiesFile(spaced.toString()).getString("s", ""));
	}
}
