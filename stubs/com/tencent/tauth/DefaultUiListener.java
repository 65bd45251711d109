// Stand-in for the QQ Open SDK's DefaultUiListener (no registry here serves the SDK).
package com.tencent.tauth;

/**
 * Declares no bodies; the SDK's supplies empty ones.
 */
public abstract class DefaultUiListener implements IUiListener {
}
