/*
 * Input layouts for KMAlertView: none, plain, masked, or both.
 */
package com.quarofen.core.dialog;

public enum KMAlertViewStyle {
	KMAlertViewStyleDefault,
	KMAlertViewStylePlainTextInput,
	KMAlertViewStyleSecureTextInput,
	KMAlertViewStyleLoginAndPasswordInput
}
