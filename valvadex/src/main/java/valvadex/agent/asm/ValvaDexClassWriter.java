package valvadex.agent.asm;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import valvadex.agent.AgentTransformer;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.FileUtil;

/**
 * Finds common superclasses by reading class files through the loader of the class being
 * transformed, so that no class is loaded (or initialized) in the middle of a transformation.
 */
public class ValvaDexClassWriter extends ClassWriter {

	public ValvaDexClassWriter(int flags) {
		super(flags);
	}

	@Override
	protected String getCommonSuperClass(String type1, String type2) {
		try {
			ClassLoader loader = AgentTransformer.hookingCtx.get();
			Set<String> supers1 = new HashSet<String>();
			for (String t = type1; t != null; t = superOf(loader, t)) {
				supers1.add(t);
			}
			for (String t = type2; t != null; t = superOf(loader, t)) {
				if (supers1.contains(t))
					return t;
			}
		} catch (Throwable t) {
		}
		return "java/lang/Object";
	}

	/**
	 * The superclass of an interface is taken as java/lang/Object, as for any two interfaces.
	 */
	private static String superOf(ClassLoader loader, String type) throws Exception {
		if ("java/lang/Object".equals(type))
			return null;
		InputStream in = loader == null ? null : loader.getResourceAsStream(type + ".class");
		if (in == null)
			in = ClassLoader.getSystemResourceAsStream(type + ".class");
		try {
			ClassReader cr = new ClassReader(in);
			if ((cr.getAccess() & Opcodes.ACC_INTERFACE) != 0)
				return "java/lang/Object";
			return cr.getSuperName();
		} finally {
			FileUtil.close(in);
		}
	}
}
