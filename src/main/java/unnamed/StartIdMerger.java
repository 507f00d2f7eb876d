package unnamed;

import java.util.function.IntBinaryOperator;

/**
 * Keeps the newest start id of the stop requests, so stopSelf(id) ends the service only when no
 * later start arrived.
 */
public final class StartIdMerger implements IntBinaryOperator {
    @Override
    public final int applyAsInt(int current, int startId) {
        return Math.max(current, startId);
    }
}
