/*
 * Unchecked exception with a message and optional underlying cause; callers need not declare it.
 */
package com.lanretro.http.support;

public class CreateExecutorException extends RuntimeException {
	
	public CreateExecutorException(String message) {
		super(message);
	}
	
	public CreateExecutorException(String message, Throwable cause) {
		super(message, cause);
	}
}
