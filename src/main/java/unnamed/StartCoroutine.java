package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;

/**
 * 启动协程
 */
public final class StartCoroutine extends ContinuationImpl {

    public int state;

    public final Function1 owner;

    public StartCoroutine(Function1 owner, Continuation c) {
        super(c);
        this.owner = owner;
    }

    /**
     * State 0 checks that owner takes one argument and then calls owner. If owner suspends, the
     * next resume arrives in state 1 and returns owner's result. A third resume fails.
     */
    @Override
    public final Object invokeSuspend(Object value) {
        int state = this.state;
        Function1 owner = this.owner;
        switch (state) {
            case 0:
                // The state advances before throwOnFailure, so a failed resume can never rerun the
                // body.
                this.state = 1;
                ResultKt.throwOnFailure(value);
                ConnectionState.checkArity(1, owner);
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
