/*
 * An empty abstract class in this package that declares no fields or methods.
 */
package com.sellerex.titan;

public abstract class TitanWebView$TitanWebViewClient$$ExternalSyntheticApiModelOutline0 {
}
