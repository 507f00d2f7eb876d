package unnamed;

/**
 * A connection plan was rejected; code is the PLAN_* code the caller reports.
 */
public final class PlanException extends Exception {
    public final String code;

    public PlanException(String code) {
        super(code);
        this.code = code;
    }
}
