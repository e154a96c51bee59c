/*
 * Tests Unpacker.unzipPack, which takes a destination folder path ending in "/" and an input
 * stream and reports success as a boolean. Zips are built in memory from pairs of entry names and
 * texts. A valid pack unpacks nested files and directory entries under the folder. Bytes that are
 * not a zip, a truncated zip, an entry whose name climbs out of the folder, and a null stream all
 * return false.
 */
package com.rallalia.mobappcreator.HelperClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnpackerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Arguments alternate name and text; a null text writes an empty entry, used for directory
	 * names ending in "/". An odd count throws when the text is read past the end.
	 */
	private static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			z.putNextEntry(new ZipEntry(namesAndTexts[i]));
			if (namesAndTexts[i + 1] != null)
				z.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		z.close();
		return bytes.toByteArray();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void unpacksNestedFoldersIntoTheSectionFolder() throws Exception {
		// the section folder as Utils.downloadAppFiles names it, with its trailing "/"
		File dest = new File(tmp.getRoot(), "108_pluginvc");
		// "img/" is a directory entry, and site.css needs its parent folders created.
		byte[] site = zip("index.html", "<h1>Home</h1>", "img/", null, "assets/css/site.css", "h1{}");
		assertTrue(new Unpacker().unzipPack(dest.getPath() + "/", new ByteArrayInputStream(site)));
		assertEquals("<h1>Home</h1>", read(new File(dest, "index.html")));
		assertTrue(new File(dest, "img").isDirectory());
		assertEquals("h1{}", read(new File(dest, "assets/css/site.css")));
	}

	@Test
	public void aBadZipIsReportedAndWritesNothingOutside() throws Exception {
		File dest = new File(tmp.getRoot(), "108_pluginvc");
		Unpacker u = new Unpacker();
		// A page of HTML, as a server error might return, is not a zip.
		assertFalse(u.unzipPack(dest.getPath() + "/", new ByteArrayInputStream("<html>not found</html>".getBytes())));
		// a download cut off inside the page
		StringBuilder page = new StringBuilder();
		// Varied digits keep the compressed entry long enough that cutting the zip to a third
		// lands inside its data.
		for (int i = 0; i < 2000; i++)
			page.append("<p>line ").append(i * 7919 % 1000).append("</p>");
		byte[] site = zip("index.html", page.toString());
		assertFalse(u.unzipPack(dest.getPath() + "/", new ByteArrayInputStream(Arrays.copyOf(site, site.length / 3))));
		// An entry named "../evil.html" would land beside the destination folder; the unpack fails
		// and writes nothing there.
		assertFalse(u.unzipPack(dest.getPath() + "/", new ByteArrayInputStream(zip("../evil.html", "x"))));
		assertFalse(new File(tmp.getRoot(), "evil.html").exists());
		// the download failed: no stream at all
		assertFalse(u.unzipPack(dest.getPath() + "/", null));
	}
}
