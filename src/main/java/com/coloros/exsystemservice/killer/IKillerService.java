package com.coloros.exsystemservice.killer;

import android.os.IInterface;

/**
 * Binder interface of the killer service.
 */
public interface IKillerService extends IInterface {
}
