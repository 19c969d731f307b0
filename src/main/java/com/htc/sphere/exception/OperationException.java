/*
 * Checked exception for a failed operation that carries an integer code and converts to and from
 * an android Message, with arg1 holding the code and obj holding the throwable.
 */
package com.htc.sphere.exception;

import android.os.Message;

public class OperationException extends Exception {

	private int code;
    private String message;
    private Throwable cause;

    public OperationException() {
        super();
    }
    
	public OperationException(int respCode, String message) {
		super(message);
		this.code = respCode;
		this.message = message;
	}

	public OperationException(Message msg) {
		// msg.obj becomes the cause, or a blank Throwable when obj is null.
		super(msg.obj != null ? (Throwable)msg.obj : new Throwable());
		this.code = msg.arg1;
		this.cause = super.getCause();
	}
	
	public OperationException(Exception e) {
        super(e);
        this.cause = e;
    }

    public int getCode() {
		return code;
	}

	public Message toMessage() {
		
		Message ret = Message.obtain(null,0);
		ret.obj = this;
		ret.arg1 = code;
		
		return ret;
		
	}

    /**
     * Returns the stored field, so it is null after the no-arg and code-and-message constructors.
     */
    @Override
    public Throwable getCause() {
        return cause;
    }
	
	
}
