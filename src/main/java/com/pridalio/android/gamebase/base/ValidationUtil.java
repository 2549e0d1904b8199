package com.pridalio.android.gamebase.base;

import com.pridalio.android.gamebase.base.validation.ValidateDecorator;

/**
 * Checks that return the error instead of throwing; the failure is told to the registered
 * {@link ValidateDecorator}.
 */
public final class ValidationUtil {
    private static final String DOMAIN = "com.pridalio.android.gamebase.base.ValidationUtil";

    private ValidationUtil() {
    }

    /**
     * @return null when value is not null, else an INVALID_PARAMETER error naming it
     */
    public static GamebaseException checkNotNull(Object value, String name) {
        // A non-null value returns null and the decorator is not told.
        if (value != null) {
            return null;
        }
        // Made here, so frame 1 of its stack trace is the caller.
        NullPointerException exception = new NullPointerException("'" + name + "' is null.");
        ValidateDecorator.notifyFailure(exception);
        // The error carries the same message the decorator saw, e.g. "'userId' is null.".
        return GamebaseError.newErrorWithAppendMessage(DOMAIN, GamebaseError.INVALID_PARAMETER, exception.getMessage());
    }
}
