/*
 * Plain holder that pairs a level number with optional gift, ticket and reward objects; the
 * constructor sets only the level.
 */
package app.asset;

import app.model2.ChatMessage;
import app.model2.Subscription2;
import app.model2.RewardConfig;

public class LevelState {
    public RewardConfig gift;
    public ChatMessage ticket;
    public int level;
    public Subscription2 reward;

    public LevelState(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
