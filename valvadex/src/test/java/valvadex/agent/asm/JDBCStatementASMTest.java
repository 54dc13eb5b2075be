/*
 * Checks that a class listed in hook_jdbc_stmt_classes gets its execute(String) traced. A
 * successful call and a throwing call must both be counted and recorded in order as SqlStepX
 * steps, the first carrying the hash of its SQL text and only the second flagged with an error,
 * while the method's own return value and exception still reach the caller.
 */
package valvadex.agent.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.commons.ClassRemapper;
import valvadex.org.objectweb.asm.commons.SimpleRemapper;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;

/** A class named in hook_jdbc_stmt_classes, rewritten by AgentTransformer, traces its executes. */
public class JDBCStatementASMTest {
	public static class Stmt {
		public boolean execute(String sql) {
			// A null sql throws, giving the failing call that should produce the error step.
			if (sql == null)
				throw new IllegalStateException();
			return true;
		}
	}

	@Test
	public void hookedExecuteReachesTraceSQL() throws Exception {
		Configure conf = Configure.getInstance();
		AgentTransformer at = AgentTransformer.getInstance();
		// renamed out of valvadex/, which the agent never rewrites
		ClassWriter cw = new ClassWriter(0);
		String name = Stmt.class.getName().replace('.', '/');
		new ClassReader(FileUtil.readAll(getClass().getResourceAsStream("/" + name + ".class")))
				.accept(new ClassRemapper(cw, new SimpleRemapper(name, "x/Stmt")), 0);
		// The setting lives only for this one transform and is cleared in finally so other tests
		// are unaffected.
		conf.hook_jdbc_stmt_classes = "x.Stmt";
		at.reload();
		final byte[] b;
		try {
			b = at.transform(getClass().getClassLoader(), "x/Stmt", null, null, cw.toByteArray());
		} finally {
			conf.hook_jdbc_stmt_classes = "";
			at.reload();
		}
		// A throwaway loader whose parent is the test loader defines the rewritten bytes under
		// x.Stmt.
		Class<?> c = new ClassLoader(getClass().getClassLoader()) {
			Class<?> define() {
				return defineClass("x.Stmt", b, 0, b.length);
			}
		}.define();
		Object stmt = c.newInstance();
		Method execute = c.getMethod("execute", String.class);

		// The context is bound to this thread before the executes, so the hook has somewhere to
		// record them.
		TraceContext ctx = new TraceContext(1) {
		};
		ctx.thread = Thread.currentThread();
		ctx.start_time = System.currentTimeMillis();
		TraceContextManager.start(ctx);
		try {
			assertEquals(true, execute.invoke(stmt, "select 1"));
			try {
				// The cast selects a single null argument; an uncast null would be taken as the
				// whole argument array.
				execute.invoke(stmt, (String) null);
				fail();
			} catch (InvocationTargetException e) {
				assertTrue(e.getCause() instanceof IllegalStateException);
			}
		} finally {
			TraceContextManager.end(ctx.tx_threading_id);
		}
		// No SQL remains current once both executes have finished, including the one that threw.
		assertNull(ctx.sql);
		// Both calls count, the failing one included.
		assertEquals(2, ctx.sql_count);
		Step[] steps = ctx.profile.getSteps();
		// Step 0 is the successful call with error 0; step 1, from the null call, must have a
		// nonzero error.
		assertEquals(HashUtil.hash("select 1"), ((SqlStepX) steps[0]).hash);
		assertEquals(0, ((SqlStepX) steps[0]).error);
		assertNotEquals(0, ((SqlStepX) steps[1]).error);
	}
}
