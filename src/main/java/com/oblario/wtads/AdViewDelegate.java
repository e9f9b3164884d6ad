/*
 * Type an AdView keeps from its constructor; it declares no methods.
 */
package com.oblario.wtads;

public interface AdViewDelegate {
}
