/*
 * Runs AgentTransformer end to end on real class bytes: each class is renamed out of the valvadex
 * package, transformed, defined in a fresh loader and invoked under a started trace context. One
 * test checks that method hooks record steps for matched methods while keeping their return
 * values, thrown exceptions and own handlers. The other checks that a future class hook carries
 * the creating thread's context into a pool thread and clears it afterwards. Settings are changed
 * after a reload, the transformer is reloaded to use them, and reset restores them after each
 * test.
 */
package valvadex.agent.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.commons.ClassRemapper;
import valvadex.org.objectweb.asm.commons.SimpleRemapper;
import valvadex.util.HashUtil;

public class HookTest {
	/**
	 * The shared singleton; tests change its fields, so reset must undo them.
	 */
	private Configure conf = Configure.getInstance();

	/**
	 * Each method covers one outcome the hook must preserve: a plain return, a caught exception, a
	 * thrown one, a getter with an ignored prefix and a private method.
	 */
	public static class Calc {
		public int twice(int x) {
			return x * 2;
		}

		public int parse(String s) {
			try {
				return Integer.parseInt(s);
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		public void fail() {
			throw new IllegalStateException("boom");
		}

		public String getName() {
			return "calc";
		}

		private int hidden() {
			return 5;
		}
	}

	/**
	 * Returns whatever context is current on the thread running call, so the test can see where
	 * the context went.
	 */
	public static class Task implements Callable<Object> {
		public Object call() {
			return TraceContextManager.getLocalContext();
		}
	}

	/**
	 * Its parent is the test's loader, so the rewritten class links against the test classpath;
	 * each load uses a new loader, so the same name can be defined again.
	 */
	static class Loader extends ClassLoader {
		Loader() {
			super(HookTest.class.getClassLoader());
		}

		Class<?> define(String name, byte[] b) {
			return defineClass(name, b, 0, b.length);
		}
	}

	// The agent leaves its own packages alone, so the class is renamed before the transformer.
	private static Class<?> load(Class<?> c, String name) throws Exception {
		InputStream in = HookTest.class.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class");
		ClassWriter cw = new ClassWriter(0);
		// ClassRemapper rewrites c's internal name to the new name in every reference inside the
		// class.
		new ClassReader(in).accept(new ClassRemapper(cw, new SimpleRemapper(c.getName().replace('.', '/'), name)), 0);
		in.close();
		Loader loader = new Loader();
		// Passed as a first load with no class being redefined; a null result would mean no
		// change, so assertNotNull requires rewritten bytes.
		byte[] b = AgentTransformer.getInstance().transform(loader, name, null, null, cw.toByteArray());
		assertNotNull(b);
		// defineClass takes the dotted binary name.
		return loader.define(name.replace('/', '.'), b);
	}

	private static TraceContext start() {
		TraceContext ctx = new TraceContext(1) {
		};
		// Thread and start time are filled in before the context is bound to this thread.
		ctx.thread = Thread.currentThread();
		ctx.start_time = System.currentTimeMillis();
		TraceContextManager.start(ctx);
		return ctx;
	}

	@After
	public void reset() {
		conf.hook_method_patterns = "";
		conf.hook_future_classes = "";
		conf._hook_future = false;
		AgentTransformer.getInstance().reload();
	}

	@Test
	public void methodHookStepsMatchedMethodsAndKeepsTheirOutcome() throws Exception {
		conf.reload();
		// Set after conf.reload so the file values do not replace it, then the transformer is
		// reloaded to use it.
		conf.hook_method_patterns = "hooktest.Calc.*";
		AgentTransformer.getInstance().reload();
		Class<?> c = load(Calc.class, "hooktest/Calc");
		Object calc = c.newInstance();
		TraceContext ctx = start();
		try {
			assertEquals(42, c.getMethod("twice", int.class).invoke(calc, 21));
			// the method's own handler still comes before the hook's catch-all
			assertEquals(-1, c.getMethod("parse", String.class).invoke(calc, "x"));
			try {
				c.getMethod("fail").invoke(calc);
				fail();
			} catch (InvocationTargetException e) {
				// The hook rethrows the original exception, so its message reaches the caller
				// unchanged.
				assertEquals("boom", e.getCause().getMessage());
			}
			assertEquals("calc", c.getMethod("getName").invoke(calc));
			Method hidden = c.getDeclaredMethod("hidden");
			hidden.setAccessible(true);
			assertEquals(5, hidden.invoke(calc));
		} finally {
			// The context is ended in finally, and the profile is read only afterwards.
			TraceContextManager.end(ctx.tx_threading_id);
		}
		Set<Integer> steps = new HashSet<Integer>();
		// Only MessageStep hashes are collected; each hooked method is identified by the hash of
		// class.method plus its descriptor.
		for (Step s : ctx.profile.getSteps()) {
			if (s instanceof MessageStep)
				steps.add(((MessageStep) s).hash);
		}
		assertTrue(steps.contains(HashUtil.hash("hooktest.Calc.twice(I)I")));
		assertTrue(steps.contains(HashUtil.hash("hooktest.Calc.fail()V")));
		// "get" is an ignored prefix by default, and private methods are off by default
		assertFalse(steps.contains(HashUtil.hash("hooktest.Calc.getName()Ljava/lang/String;")));
		assertFalse(steps.contains(HashUtil.hash("hooktest.Calc.hidden()I")));
	}

	@Test
	public void futureTaskCarriesCreatorsContextToPoolThread() throws Exception {
		conf.reload();
		conf.hook_future_classes = "hooktest.Task";
		conf._hook_future = true;
		AgentTransformer.getInstance().reload();
		Class<?> k = load(Task.class, "hooktest/Task");
		// Created before any context is started, so it must carry none.
		Callable<?> outside = (Callable<?>) k.newInstance();
		ExecutorService pool = Executors.newSingleThreadExecutor();
		TraceContext ctx = start();
		try {
			// Created while ctx is current, which is what the hooked class carries to the thread
			// that runs it.
			Callable<?> inside = (Callable<?>) k.newInstance();
			// run on the creating thread, the request keeps its context afterwards
			assertSame(ctx, inside.call());
			assertSame(ctx, TraceContextManager.getLocalContext());
			// On the pool thread the task still sees ctx.
			assertSame(ctx, pool.submit(inside).get());
			// The run on the other thread adds at least one step to the request's profile.
			assertTrue(ctx.profile.hasStep());
			// the pool thread gets back its own (empty) context when the task ends
			assertNull(pool.submit(new Callable<Object>() {
				public Object call() {
					return TraceContextManager.getLocalContext();
				}
			}).get());
			// A task created outside any request leaves the pool thread without a context.
			assertNull(pool.submit(outside).get());
		} finally {
			TraceContextManager.end(ctx.tx_threading_id);
			pool.shutdown();
		}
	}
}
