/*
 * Contract for screens that can show a modal loading message and later dismiss it.
 */
package com.veldavik.omm.core.ui.common;

public interface ILoadingDialogContainer {
    void showLoadingDialog(String text);
    void showLoadingDialog(String text, boolean cancelable, boolean canceledOnTouchOutside);
    void dismissLoadingDialog();
}
