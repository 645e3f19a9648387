/*
 * Lazily creates one shared registry with an empty rule list. findByType returns the first rule
 * whose actType matches, or null.
 */
package app.model2;

import java.util.ArrayList;

public class RewardRegistry extends BaseModel {
    public static RewardRegistry instance;
    public ArrayList<RewardRule> rules;

    public static RewardRegistry getInstance() {
        if (instance == null) {
            instance = new RewardRegistry();
            instance.rules = new ArrayList<>();
        }

        return instance;
    }

    public RewardRule findByType(int actType) {
        for (RewardRule r : rules) {
            if (r.actType == actType) return r;
        }

        return null;
    }
}
