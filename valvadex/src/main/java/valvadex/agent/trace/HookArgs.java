package valvadex.agent.trace;

/**
 * A hooked call as the injected code hands it over: the method, its receiver (null when static)
 * and its arguments; returnValue is set when the call has returned.
 */
public class HookArgs {
	public final String className;
	public final String methodName;
	public final String methodDesc;
	public final Object _this;
	public final Object[] args;
	public Object returnValue;

	public HookArgs(String className, String methodName, String methodDesc, Object _this, Object[] args) {
		this.className = className;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
		this._this = _this;
		this.args = args;
	}
}
