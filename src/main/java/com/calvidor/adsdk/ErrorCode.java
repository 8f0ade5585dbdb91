/*
 * Immutable pair of a numeric error code and its name, built only inside the package and read
 * through getters.
 */
package com.calvidor.adsdk;

/**
 * Why an ad request failed: the server's error byte (or -22 when no answer came) and its name.
 */
public final class ErrorCode {

	private final int code;

	private final String name;

	ErrorCode(int code, String name) {
		this.code = code;
		this.name = name;
	}

	public final int getCode() {
		return code;
	}

	public final String getName() {
		return name;
	}
}
