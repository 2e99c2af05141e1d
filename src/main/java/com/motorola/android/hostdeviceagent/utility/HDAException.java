package com.motorola.android.hostdeviceagent.utility;

/**
 * Generic exception thrown by the host device agent.
 */
public class HDAException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    /**
     * Set only by the constructors and never changed. It can be null, as the constructors do not
     * check it.
     */
    private Type mType;

    /**
     * Type of exception.
     */
    public static enum Type {
        /** Endpoint received a bad request. */
        BAD_REQUEST,
        /** Endpoint received an unsuccessful response. */
        BAD_RESPONSE,
        /** There was a problem in the current scheduled job. */
        BAD_JOB,
        /** Another type of error occurred. */
        OTHER,
    }

    /**
     * Unchecked, so throwing it needs no throws clause and callers are not forced to catch it.
     */
    public HDAException(Type type) {
        super();
        mType = type;
    }

    public HDAException(Type type, String description) {
        super(description);
        mType = type;
    }

    public Type getType() {
        return mType;
    }
}
