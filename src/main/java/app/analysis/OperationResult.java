package app.analysis;

/**
 * Result of an operation: a status code and, on failure, its details.
 */
public abstract class OperationResult
{
    public OperationResult() {}

    public abstract int getCode();

    public abstract Failure getFailure();

    /**
     * Describes the error when an operation has failed.
     */
    public abstract static class Failure
    {
        /**
         * This error code belongs to the failure and is separate from the result's status code.
         */
        public abstract int getErrorCode();
        
        public abstract Throwable getCause();
    }
}
