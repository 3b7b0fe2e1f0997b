/*
 * Runs FindClass against a lib folder that holds a jar and, in a subfolder, a zip, both containing
 * x/y/Z.class. It checks the search for one name, the search for every file entry of an input jar,
 * the effect of -recurse no, and that the two input options cannot be combined. The @Before method
 * writes the archives again for each test's fresh temporary folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class FindClassTest extends ToolRunner {
	@Before
	public void writeArchives() throws Exception {
		// The manifest and the directory entry test which entries get searched. Zed.class shares
		// the prefix Z, which tests that names must match in full.
		write("lib/a.jar", zip(0, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n", "x/y/", "", "x/y/Z.class", "a", "x/y/Zed.class", "b"));
		// The zip sits one folder down and has a .zip extension, so finding it shows both
		// recursion and zip handling.
		write("lib/sub/b.zip", zip(0, "x/y/Z.class", "c", "notes.txt", "d"));
	}

	@Test
	public void findsADottedClassNameInJarsAndZipsOfSubfoldersPastACorruptArchive() throws Exception {
		// A file with a .jar name that is not a zip must not stop the search of the other
		// archives.
		write("lib/bad.jar", "not a zip");
		// The dotted name is searched for in slash form, with .class kept, as the first printed
		// line shows.
		String out = run(null, "FindClass", "-singleFile", "x.y.Z.class", "-searchDir", "lib");
		assertTrue(out, out.startsWith("Searching for x/y/Z.class\n"));
		assertTrue(out, out.contains("   Found in lib/a.jar as x/y/Z.class\n"));
		assertTrue(out, out.contains("   Found in lib/sub/b.zip as x/y/Z.class\n"));
		assertFalse(out, out.contains("Zed") || out.contains("not found!"));
	}

	@Test
	public void searchesForEveryFileEntryOfAnInputJar() throws Exception {
		// The manifest and the directory entry are not searched for. p/Gone.class exists in no
		// archive under lib.
		write("fix.jar", zip(0, "META-INF/MANIFEST.MF", "m", "x/y/", "", "x/y/Z.class", "e", "p/Gone.class", "f"));
		String out = run(null, "FindClass", "-inputJar", "fix.jar", "-searchDir", "lib");
		// The first search is for x/y/Z.class, which means the two entries before it in fix.jar
		// were skipped.
		assertEquals("Searching for x/y/Z.class\n*******************************\n", out.substring(0, out.indexOf("   Found")));
		assertTrue(out, out.contains("   Found in lib/a.jar as x/y/Z.class\n"));
		assertTrue(out, out.contains("   Found in lib/sub/b.zip as x/y/Z.class\n"));
		// Searches run in entry order, so the not-found message for Gone.class ends the output.
		assertTrue(out, out.endsWith("Searching for p/Gone.class\n*******************************\np/Gone.class not found!\n"));
	}

	@Test
	public void staysInTheSearchFolderWithRecurseNo() throws Exception {
		// The slash form is accepted as well. With recursion off, b.zip in lib/sub is never
		// reached.
		String out = run(null, "FindClass", "-singleFile", "x/y/Z.class", "-searchDir", "lib", "-recurse", "no");
		assertTrue(out, out.contains("   Found in lib/a.jar as x/y/Z.class\n"));
		assertFalse(out, out.contains("b.zip"));
	}

	@Test
	public void rejectsBothSingleFileAndInputJar() throws Exception {
		String out = run(null, "FindClass", "-singleFile", "Z", "-inputJar", "lib/a.jar", "-searchDir", "lib");
		assertTrue(out, out.startsWith("Illegal command line. You can't specify both singleFile and inputJar\nCommand usage:"));
	}
}
