/*
 * Unchecked exception for RDS failures, thrown with or without a message.
 */
package com.adobe.rds.core;

public class RDSException extends RuntimeException{

	public RDSException(){
		super();
	}
	
	public RDSException(String message){
		super(message);
	}
	
	/**
	 * For serializing this class.
	 */
	private static final long serialVersionUID = 8418926141243481303L;

}
