package valvadex.agent.asm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvadex.agent.asm.util.HookingSet;

/**
 * The classes the hooks want, so that classes loaded before the agent (attach mode) can be
 * redefined.
 */
public class ReservedSet {
	private Set<String> names = new HashSet<String>();
	private List<HookingSet> patterns = new ArrayList<HookingSet>();

	public void addClass(Set<String> classes) {
		names.addAll(classes);
	}

	public void addClass(List<HookingSet> sets) {
		patterns.addAll(sets);
	}

	public boolean contains(String className) {
		if (names.contains(className))
			return true;
		for (int i = 0; i < patterns.size(); i++) {
			if (patterns.get(i).classMatch.include(className))
				return true;
		}
		return false;
	}
}
