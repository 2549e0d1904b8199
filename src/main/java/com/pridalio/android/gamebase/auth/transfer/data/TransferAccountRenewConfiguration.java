package com.pridalio.android.gamebase.auth.transfer.data;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * How a transfer account is renewed: a new id and password, or a password only.
 */
public class TransferAccountRenewConfiguration extends ValueObject {
    private String accountId;
    private String accountPassword;
}
