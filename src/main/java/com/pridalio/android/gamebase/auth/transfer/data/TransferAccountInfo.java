package com.pridalio.android.gamebase.auth.transfer.data;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * A transfer account the server issued, as the internal report logs it.
 */
public class TransferAccountInfo extends ValueObject {
}
