package valvadex.agent;

/**
 * Header of the class being transformed, as AgentTransformer read it.
 */
public class ClassDesc {
	public int version;
	public int access;
	public String name;
	public String superName;
	public String[] interfaces;
	public Class<?> classBeingRedefined;
	/**
	 * The descriptors of the class's annotations, concatenated.
	 */
	public String annotations = "";
}
