/*
 * Checks that DirectPatch serves replacement class bytes from a patch folder under valvadex.home
 * only for classes listed in hook_direct_patch_classes, which accepts dotted or slash names in a
 * comma list, and returns the given bytes untouched otherwise. The home property and an empty list
 * are restored afterwards so later tests see the usual setup.
 */
package valvadex.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectPatchTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void replacesListedClassesOnly() throws Exception {
		// Nests com/acme under patch, matching the package of the listed class names.
		File dir = tmp.newFolder("patch", "com", "acme");
		byte[] foo = { 1, 2, 3 };
		byte[] baz = { 4, 5 };
		Files.write(new File(dir, "Foo.class").toPath(), foo);
		Files.write(new File(dir, "Baz.class").toPath(), baz);
		Files.write(new File(dir, "Bar.class").toPath(), new byte[] { 9 });

		Configure conf = Configure.getInstance();
		conf.reload();
		String home = System.getProperty("valvadex.home");
		System.setProperty("valvadex.home", tmp.getRoot().getPath());
		try {
			conf.hook_direct_patch_classes = "com.acme.Foo, com/acme/Baz";
			// prepare runs only after both the list and valvadex.home are set.
			DirectPatch.prepare();
			byte[] orig = { 7 };
			// The same orig array is passed each time, so assertSame shows an unlisted class gets
			// back that very array.
			assertArrayEquals(foo, DirectPatch.patch("com/acme/Foo", orig));
			assertArrayEquals(baz, DirectPatch.patch("com/acme/Baz", orig));
			// present in the folder but not listed
			assertSame(orig, DirectPatch.patch("com/acme/Bar", orig));
		} finally {
			if (home == null)
				System.clearProperty("valvadex.home");
			else
				System.setProperty("valvadex.home", home);
			conf.hook_direct_patch_classes = "";
			// Run again with the emptied list so later patch calls in other tests return their
			// input.
			DirectPatch.prepare();
		}
	}
}
