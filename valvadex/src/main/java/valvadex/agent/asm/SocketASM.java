/*
 * When _hook_socket_enabled is set, rewrites only connect(SocketAddress, int) of java.net.Socket.
 * The entry call receives the socket and both connect arguments. reserved() registers the class so
 * that it can still be redefined when it was loaded first.
 */
package valvadex.agent.asm;

import java.util.Collections;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Socket.connect(SocketAddress, int), which every connect goes through: stat =
 * startSocket(this, address, timeout) at entry, endSocket(stat, null) at the return and
 * endSocket(stat, thr) before rethrowing.
 */
public class SocketASM implements IASM, Opcodes {
	/**
	 * Internal form, compared as is against the className passed to transform.
	 */
	private static final String TARGET = "java/net/Socket";
	private static final String CONNECT_DESC = "(Ljava/net/SocketAddress;I)V";
	/**
	 * The three parameters are the values loadStartArgs pushes, in order: the socket, then the two
	 * connect arguments.
	 */
	private static final String START_DESC = "(Ljava/net/Socket;Ljava/net/SocketAddress;I)Ljava/lang/Object;";

	private Configure conf = Configure.getInstance();

	public void reserved(ReservedSet classSet) {
		classSet.addClass(Collections.singleton(TARGET));
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// The flag is read at each transform call, so a change affects only later transformations.
		if (conf._hook_socket_enabled == false || TARGET.equals(className) == false)
			return cv;
		return new ClassVisitor(API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Other connect overloads and methods are passed through untouched.
				if (mv != null && "connect".equals(name) && CONNECT_DESC.equals(desc)) {
					Logger.info("I140", "asm-socket " + TARGET + "." + name + desc);
					return new ConnectMV(access, name, desc, mv);
				}
				return mv;
			}
		};
	}

	static class ConnectMV extends HookMV.Wrap {
		ConnectMV(int access, String name, String desc, MethodVisitor mv) {
			// No constant start arguments are given, since loadStartArgs below supplies them.
			super(access, name, desc, mv, HttpcExtMV.TRACE_HTTPC, "startSocket", START_DESC, new Object[0], "endSocket");
		}

		@Override
		protected void loadStartArgs() {
			loadThis();
			// loadArgs follows loadThis so that the stack order matches START_DESC: Socket,
			// SocketAddress, int.
			loadArgs();
		}
	}
}
