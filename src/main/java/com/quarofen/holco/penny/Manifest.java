/*
 * Exposes the package-qualified C2D_MESSAGE permission name as a nested string constant.
 */
package com.quarofen.holco.penny;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.quarofen.holco.penny.permission.C2D_MESSAGE";
	}
}
