package valvadex.agent.asm;

import valvadex.lang.ChildTypes;

/**
 * hook_runnable_classes / hook_runnable_prefix: as FutureTaskASM, for run() only.
 */
public class RunnableTaskASM extends FutureTaskASM {

	public RunnableTaskASM() {
		super(ChildTypes.RUNNABLE);
	}
}
