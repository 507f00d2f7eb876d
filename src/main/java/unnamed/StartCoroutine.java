package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

/**
 * 启动协程
 */
public final class StartCoroutine extends BaseContinuation {

    public int state;

    public final SocketProtector owner;

    public StartCoroutine(SocketProtector owner, Continuation c) {
        super(c);
        this.owner = owner;
    }

    /**
     * State 0 runs the dispatch and then calls owner. If owner suspends, the next resume arrives
     * in state 1 and returns owner's result. A third resume fails.
     */
    @Override
    public final Object invokeSuspend(Object value) {
        int state = this.state;
        SocketProtector owner = this.owner;
        switch (state) {
            case 0:
                // The state advances before throwOnFailure, so a failed resume can never rerun the
                // body.
                this.state = 1;
                ResultKt.throwOnFailure(value);
                CollectionUtils.dispatch(1, owner);
                return owner.invoke(this);
            case 1:
                this.state = 2;
                ResultKt.throwOnFailure(value);
                return value;
            default:
                Preconditions.fail("This coroutine had already completed");
                return null;
        }
    }
}
