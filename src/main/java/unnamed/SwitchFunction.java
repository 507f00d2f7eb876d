/*
 * Two-argument fold steps over coroutine context elements, with one shared instance per mode.
 * COMBINE adds the element to a context. KEEP_FLAG, KEEP_ACCUMULATOR and KEEP_HOLDER return the
 * accumulator unchanged after casting their arguments. EXPECT_NULL accepts only a null
 * accumulator. The casts work as type checks, so wrong argument types throw ClassCastException.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public final class SwitchFunction extends FunctionBase implements BinaryFunction {
    public static final SwitchFunction COMBINE = new SwitchFunction(2, 0);
    public static final SwitchFunction KEEP_FLAG = new SwitchFunction(2, 1);
    public static final SwitchFunction KEEP_ACCUMULATOR = new SwitchFunction(2, 2);
    public static final SwitchFunction EXPECT_NULL = new SwitchFunction(2, 3);
    public static final SwitchFunction KEEP_HOLDER = new SwitchFunction(2, 4);
    public final int mode;

    public SwitchFunction(int arity, int mode) {
        super(arity);
        this.mode = mode;
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                // Adding the element replaces any entry under the same key in the resulting
                // context.
                return ((CoroutineContext) obj).plus((CoroutineContext.Element) obj2);
            case 1:
                Boolean bool = (Boolean) obj;
                // A null flag throws NullPointerException here.
                bool.getClass();
                CoroutineContext.Element contextElement = (CoroutineContext.Element) obj2;
                return bool;
            case 2:
                CoroutineContext.Element contextElement2 = (CoroutineContext.Element) obj2;
                return obj;
            case 3:
                if (obj == null) {
                    CoroutineContext.Element contextElement3 = (CoroutineContext.Element) obj2;
                } else {
                    // A non-null accumulator goes to Preconditions.fail. In both cases the method
                    // returns null.
                    Preconditions.fail();
                }
                return null;
            case 4:
                ValueHolder holder = (ValueHolder) obj;
                CoroutineContext.Element contextElement4 = (CoroutineContext.Element) obj2;
                return holder;
            default:
                // Any unknown mode behaves like mode 0.
                return ((CoroutineContext) obj).plus((CoroutineContext.Element) obj2);
        }
    }
}
