/*
 * Tests how hook settings in a conf file reach the agent. Every public hook_ string setting
 * outside a short live list must change the hook signature, and the ignore rules must leave named
 * classes untransformed, match method prefixes and skip service tracing for ignored method names.
 * Each case writes a temporary conf file and reloads a Configure pointed at it, and the shared
 * instance is restored in a finally block.
 */
package valvadex.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.agent.asm.MethodASM;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;

/** The hook settings as valvadex.conf gives them. */
public class HookSettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes each argument as its own line in a new temporary file.
	 */
	private File conf(String... lines) throws Exception {
		File f = tmp.newFile();
		try (FileWriter w = new FileWriter(f)) {
			for (String s : lines)
				w.write(s + "\n");
		}
		return f;
	}

	private Configure load(String line) throws Exception {
		// A fresh Configure, not the shared instance, so the signature checks leave the global
		// settings alone.
		Configure c = new Configure();
		c.home = tmp.getRoot().getPath();
		c.propFile = conf(line);
		c.reload();
		return c;
	}

	@Test
	public void changingAnyHookSettingRebuildsTheHooks() throws Exception {
		// read as each class loads, or only at start
		List<String> live = Arrays.asList("hook_method_ignore_prefixes", "hook_method_ignore_classes",
				"hook_direct_patch_classes");
		// Signature with an empty file, the baseline each changed setting is compared against.
		int base = load("").getHookSignature();
		// Scanning public fields by reflection makes any new hook_ String or String[] field part
		// of this check without editing the test.
		for (Field f : Configure.class.getFields()) {
			if (f.getName().startsWith("hook_") && (f.getType() == String.class || f.getType() == String[].class)
					&& !live.contains(f.getName()))
				assertNotEquals(f.getName(), base, load(f.getName() + "=x.Y.z").getHookSignature());
		}
	}

	private static ClassDesc desc(String superName, String... interfaces) {
		ClassDesc d = new ClassDesc();
		d.superName = superName;
		d.interfaces = interfaces;
		return d;
	}

	@Test
	public void ignoreRules() throws Exception {
		Configure conf = Configure.getInstance();
		conf.home = tmp.getRoot().getPath();
		// Patterns, supers and interfaces all match run, and the ignore list uses uneven spacing
		// around commas, so entries are matched after trimming.
		conf.propFile = conf("hook_method_patterns=app.*.run", "hook_method_supers=app.Base.run",
				"hook_method_interfaces=app.Api.run", "hook_method_ignore_classes=app.Skip, other.SkipSub ,other.SkipImpl",
				"hook_method_ignore_prefixes=get, is", "hook_serivce_ignore_methods=run");
		try {
			conf.reload();
			MethodASM asm = new MethodASM();
			ClassVisitor cv = new ClassWriter(0);
			// an ignored class stays as it is, whether a pattern, its superclass or an interface names it
			assertNotSame(cv, asm.transform(cv, "app/Job", desc("java/lang/Object")));
			assertSame(cv, asm.transform(cv, "app/Skip", desc("java/lang/Object")));
			assertNotSame(cv, asm.transform(cv, "other/Sub", desc("app/Base")));
			assertSame(cv, asm.transform(cv, "other/SkipSub", desc("app/Base")));
			assertNotSame(cv, asm.transform(cv, "other/Impl", desc("java/lang/Object", "app/Api")));
			assertSame(cv, asm.transform(cv, "other/SkipImpl", desc("java/lang/Object", "app/Api")));

			assertTrue(conf.isIgnoreMethodPrefix("isOpen"));
			assertTrue(conf.isIgnoreMethodPrefix("getName"));
			assertFalse(conf.isIgnoreMethodPrefix("setName"));

			// run is in the service ignore list and gets null, while call yields a stat that must
			// be ended.
			assertNull(TraceMain.startService("app/Job", "run", "()V", null, null));
			Object stat = TraceMain.startService("app/Job", "call", "()V", null, null);
			assertNotNull(stat);
			TraceMain.endService(stat, null, null);
		} finally {
			// Clearing propFile and resetting home before reload returns the shared instance to
			// its defaults for later tests.
			conf.propFile = null;
			conf.home = ".";
			conf.reload();
		}
	}
}
