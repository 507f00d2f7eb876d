/*
 * CancellationException tied to the job it cancels. Its stack trace is always empty, and equality
 * and hashing are based on the message, the job and the cause.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class JobCancellationException extends CancellationException {
    public final transient Job job;

    public JobCancellationException(String message, Throwable cause, Job job) {
        super(message);
        this.job = job;
        if (cause != null) {
            initCause(cause);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != this) {
            if (obj instanceof JobCancellationException) {
                JobCancellationException jobCancellationException = (JobCancellationException) obj;
                // Two instances are equal only when the message, the job and the cause all match
                // under Checks.areEqual.
                return Checks.areEqual(jobCancellationException.getMessage(), getMessage()) && Checks.areEqual(jobCancellationException.job, this.job) && Checks.areEqual(jobCancellationException.getCause(), getCause());
            }
            return false;
        }
        return true;
    }

    @Override
    public final Throwable fillInStackTrace() {
        // Throwable's constructors call fillInStackTrace, so every instance gets an empty trace
        // and no stack is captured.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }

    @Override
    public final int hashCode() {
        String message = getMessage();
        // The message must be non-null; getClass throws NullPointerException otherwise. The job is
        // dereferenced the same way below.
        message.getClass();
        int hash = message.hashCode() * 31;
        // Result is (message hash * 31 + job hash) * 31 + cause hash, with 0 used for a missing
        // cause.
        hash = (this.job.hashCode() + hash) * 31;
        Throwable cause = getCause();
        return hash + (cause != null ? cause.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return super.toString() + "; job=" + this.job;
    }
}
