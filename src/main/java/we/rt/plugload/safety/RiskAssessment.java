package we.rt.plugload.safety;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reasons why an action may be risky, in the order they were found. No reason means the action can run at once.
 */
public final class RiskAssessment {
    private final List<String> reasons = new ArrayList<>();

    public void add(String reason) {
        reasons.add(reason);
    }

    public boolean risky() {
        return !reasons.isEmpty();
    }

    public List<String> reasons() {
        // Read-only view: it still shows reasons added later, but callers cannot add through it.
        return Collections.unmodifiableList(reasons);
    }
}
