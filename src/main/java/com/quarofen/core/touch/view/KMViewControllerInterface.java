/*
 * Declares an empty interface that places no requirements on implementers.
 */
package com.quarofen.core.touch.view;

public interface KMViewControllerInterface {

}
