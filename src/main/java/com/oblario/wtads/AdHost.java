/*
 * Empty interface typing the host object passed to JsBridge.
 */
package com.oblario.wtads;

public interface AdHost {
}
