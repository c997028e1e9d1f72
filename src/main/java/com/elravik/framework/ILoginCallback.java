/*
 * Outcome of a login request. UserTXMSDK sends both methods to the same actionResult, so only the
 * code tells them apart.
 */
package com.elravik.framework;

public interface ILoginCallback {
    void onSuccessed(int retcode, String msg);

    void onFailed(int retcode, String msg);
}
