/*
 * Rewrites class bytes as the JVM loads or redefines them, using an ordered list of IASM
 * transformers chosen from configuration flags. A configuration observer rebuilds that list
 * whenever the hook signature changes. transform filters out classes it must not touch and applies
 * DirectPatch. It then gathers a ClassDesc in one read pass and runs each transformer as its own
 * read/write pass. Each pass starts from the bytes the previous pass produced.
 */
package valvadex.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.asm.CapArgsASM;
import valvadex.agent.asm.CapReturnASM;
import valvadex.agent.asm.CapThisASM;
import valvadex.agent.asm.ConnectionPoolASM;
import valvadex.agent.asm.CustomLeakCloseASM;
import valvadex.agent.asm.CustomLeakOpenASM;
import valvadex.agent.asm.FileOpenASM;
import valvadex.agent.asm.FutureTaskASM;
import valvadex.agent.asm.HttpPlay2ASM;
import valvadex.agent.asm.HttpServiceASM;
import valvadex.agent.asm.HttpcASM;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.JDBCCallableStatementASM;
import valvadex.agent.asm.JDBCConnectionOpenASM;
import valvadex.agent.asm.JDBCPreparedStatementASM;
import valvadex.agent.asm.JDBCResultSetASM;
import valvadex.agent.asm.JDBCStatementASM;
import valvadex.agent.asm.JspServletASM;
import valvadex.agent.asm.MethodASM;
import valvadex.agent.asm.MethodStatASM;
import valvadex.agent.asm.Play2ExceptionHandlerASM;
import valvadex.agent.asm.PlayWSRequestThrowableHandlerASM;
import valvadex.agent.asm.RunnableTaskASM;
import valvadex.agent.asm.ServiceASM;
import valvadex.agent.asm.SocketASM;
import valvadex.agent.asm.SpringExceptionHandlerASM;
import valvadex.agent.asm.ThreadStartASM;
import valvadex.agent.asm.TraceHelperASM;
import valvadex.agent.asm.TraceHelperEndASM;
import valvadex.agent.asm.TraceHelperStartASM;
import valvadex.agent.asm.ValvaDexClassWriter;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.agent.util.AsyncRunner;
import valvadex.lang.conf.ConfObserver;
import valvadex.org.objectweb.asm.AnnotationVisitor;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.FileUtil;
import valvadex.util.IntSet;
import valvadex.util.SystemUtil;

public class AgentTransformer implements ClassFileTransformer {
	/**
	 * Holds the loader of the class being transformed, only for the duration of transform on the
	 * current thread. It is cleared in the finally block.
	 */
	public static ThreadLocal<ClassLoader> hookingCtx = new ThreadLocal<ClassLoader>();

	private static AgentTransformer instance;

	public static synchronized AgentTransformer getInstance() {
		if (instance == null) {
			instance = new AgentTransformer();
		}
		return instance;
	}

	/**
	 * Order in this list is the order in which transform runs the passes. reload replaces the list
	 * as a whole rather than editing it.
	 */
	public List<IASM> asms = new ArrayList<IASM>();
	private int hook_signature;

	private AgentTransformer() {
		final Configure conf = Configure.getInstance();

		reload();
		hook_signature = conf.getHookSignature();
		// The list is rebuilt only when the hook signature differs from the last value seen. Other
		// configuration changes leave the transformers as they are.
		ConfObserver.add("AgentTransformer", new Runnable() {
			public void run() {
				if (conf.getHookSignature() != hook_signature) {
					reload();
				}
				hook_signature = conf.getHookSignature();
			}
		});
		// These JDK classes are not transformed here on first load. transform hands their bytes to
		// AsyncRunner instead.
		if (conf._enable_asm_async) {
			asynchook.put("sun/net/www/protocol/http/HttpURLConnection".hashCode());
			asynchook.put("sun/net/www/http/HttpClient".hashCode());
			asynchook.put("java/net/Socket".hashCode());
			asynchook.put("java/io/FileInputStream".hashCode());
			asynchook.put("java/io/FileOutputStream".hashCode());
			asynchook.put("java/lang/Thread".hashCode());
		}
	}

	public void reload() {
		List<IASM> temp = new ArrayList<IASM>();
		if (conf._enable_asm_http) {
			temp.add(new HttpServiceASM());
			if (Configure.PLAY2_ENABLED) {
				temp.add(new HttpPlay2ASM());
				temp.add(new Play2ExceptionHandlerASM());
				temp.add(new PlayWSRequestThrowableHandlerASM());
			}
		}
		if (conf._enable_asm_nonhttp) {
			temp.add(new ServiceASM());
		}
		if (conf._enable_asm_jdbc) {
			temp.add(new JDBCCallableStatementASM());
			temp.add(new JDBCPreparedStatementASM());
			temp.add(new JDBCStatementASM());
			temp.add(new JDBCResultSetASM());
			temp.add(new JDBCConnectionOpenASM());
			temp.add(new ConnectionPoolASM());
		}
		if (conf._enable_asm_httpc) {
			temp.add(new HttpcASM());
			temp.add(new SocketASM());
		}
		if (conf._enable_asm_method) {
			temp.add(new MethodASM());
			temp.add(new MethodStatASM());
			temp.add(new JspServletASM());
			temp.add(new CapArgsASM());
			temp.add(new CapReturnASM());
			temp.add(new CapThisASM());
		}
		if (conf._enable_asm_etc) {
			temp.add(new TraceHelperASM());
			temp.add(new TraceHelperStartASM());
			temp.add(new TraceHelperEndASM());
			temp.add(new FileOpenASM());
			temp.add(new SpringExceptionHandlerASM());
			temp.add(new FutureTaskASM());
			temp.add(new RunnableTaskASM());
			temp.add(new CustomLeakOpenASM());
			temp.add(new CustomLeakCloseASM());
		}

		if (conf.trace_thread_start_enabled) {
			temp.add(new ThreadStartASM());
		}

		// The new list is published in a single assignment, so a running transform keeps the list
		// it already read.
		this.asms = temp;
	}

	private IntSet asynchook = new IntSet();

	private Configure conf = Configure.getInstance();

	private Logger.FileLog bciOut;

	public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		try {
			hookingCtx.set(loader);

			if (className == null) {
				// Returning null tells the JVM to keep the class bytes unchanged.
				return null;
			}
			if (classBeingRedefined == null) {
				// This check applies only on first load, not to redefinitions.
				if (asynchook.contains(className.hashCode())) {
					AsyncRunner.getInstance().add(loader, className, classfileBuffer);
					return null;
				}
				// Bootstrap classes are skipped on first load. During a redefinition,
				// ignoreInstrument decides instead, with isBoot set.
				if (loader == null) {
					return null;
				}
			}
			if (ignoreInstrument(className, loader == null)) {
				return null;
			}
			// On Java 9 and later, when java/sql/Driver loads while the java8 SQL tracer is still
			// in place, a tracer is created from that class's loader.
			if (SystemUtil.IS_JAVA_1_9 && TraceSQL.isql == SqlTraceFactory.java8 && "java/sql/Driver".equals(className)) {
				TraceSQL.isql = SqlTraceFactory.create(loader);
			}

			classfileBuffer = DirectPatch.patch(className, classfileBuffer);

			final ClassDesc classDesc = new ClassDesc();
			ClassReader cr = new ClassReader(classfileBuffer);
			// Flags 0 make a full read only to record header fields and the annotation
			// descriptors, concatenated in order. Controller annotations are also registered with
			// AddHocReqMapManager here.
			cr.accept(new ClassVisitor(IASM.API) {
				@Override
				public void visit(int version, int access, String name, String signature, String superName,
						String[] interfaces) {
					super.visit(version, access, name, signature, superName, interfaces);
					classDesc.version = version;
					classDesc.access = access;
					classDesc.name = name;
					classDesc.superName = superName;
					classDesc.interfaces = interfaces;
				}
				@Override
				public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
					classDesc.annotations += desc;
			    	if(AddHocReqMapManager.isController(desc)) {
			    		AddHocReqMapManager.regist(classDesc.name, loader);
			    	}
					return super.visitAnnotation(desc, visible);
				}
			}, 0);
			classDesc.classBeingRedefined = classBeingRedefined;

			// Interfaces are returned unchanged, before any writer is built.
			if (AsmUtil.isInterface(cr.getAccess())) {
				return null;
			}

			ClassWriter cw;
			cw = getClassWriter(classDesc);
			ClassVisitor cv = cw;

			// The local copy keeps the loop on one list even if reload runs meanwhile.
			List<IASM> workAsms = this.asms;
			int max = workAsms.size();
			for (int i = 0; i < max; i++) {
				cv = workAsms.get(i).transform(cv, className, classDesc);
				// A transformer that returns the writer itself declines the class, and no pass
				// runs. Otherwise the current bytes are re-read through its visitor with expanded
				// frames. The output becomes the input for the next transformer, which gets a
				// fresh writer.
				if (cv != cw) {
					cr = new ClassReader(classfileBuffer);
					cr.accept(cv, ClassReader.EXPAND_FRAMES);
					classfileBuffer = cw.toByteArray();
					cv = cw = getClassWriter(classDesc);
				}
			}

			return classfileBuffer;

		} catch (Throwable t) {
			// Any failure is logged, and null lets the class load with its original bytes.
			Logger.println("A222", 10, "Transformer " + className, t);
			t.printStackTrace();
			return null;
		} finally {
			hookingCtx.set(null);
		}
	}

	// AsyncRunner를 통해서 조작된 클래스는 AsyncRunner를 통해서 패치된다.
	public boolean ignoreInstrument(String className, boolean isBoot) {
		// The agent's own classes, reflection accessor classes, JDK proxy classes and the
		// org/hyperic packages are never instrumented.
		if (className.startsWith("valvadex/")) {
			return true;
		}
		if (className.startsWith("sun/reflect/")) {
			return true;
		}
		if (className.startsWith("com/sun/proxy/")) {
			return true;
		}
		if (className.startsWith("org/hyperic/")) {
			return true;
		}

		// Bootstrap classes pass only if they are in asynchook.
		if (isBoot && !asynchook.contains(className.hashCode())) {
			return true;
		}

		return false;
	}

	public static ClassWriter getClassWriter(ClassDesc classDesc) {
		ClassWriter cw;

		// Class files of version 1.6 and earlier get only max stack and locals recomputed. Later
		// versions also get stack map frames recomputed.
		switch (classDesc.version) {
		case 45:
		case Opcodes.V1_2:
		case Opcodes.V1_3:
		case Opcodes.V1_4:
		case Opcodes.V1_5:
		case Opcodes.V1_6:
		case Opcodes.V1_1: // major 45, minor 3
			cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS);
			break;
		default:
			cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
			break;
		}
		return cw;
	}

	private void dump(String className, byte[] bytes) {
		String fname = "/tmp/" + className.replace('/', '_');
		FileUtil.save(fname, bytes);
	}
}
