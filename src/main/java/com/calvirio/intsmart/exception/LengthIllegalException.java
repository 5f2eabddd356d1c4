/*
 * A checked exception for a field with an illegal length, which carries only a message.
 */
package com.calvirio.intsmart.exception;

/**
 * 字段长度不合法的异常.
 */
public class LengthIllegalException extends Exception {

	private Integer code;

	public LengthIllegalException(String msg) {
		super(msg);
	}


}
