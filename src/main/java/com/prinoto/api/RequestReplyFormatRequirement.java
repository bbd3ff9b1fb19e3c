package com.prinoto.api;

/**
 * Each constant carries a short code; getName returns the code, while name() returns the constant
 * name.
 */
public enum RequestReplyFormatRequirement {
	// the codes are short letter forms and do not match the constant names
	OnlyText("T"), OnlyAudio("A"), Both("AT");
	
	final String name;

	RequestReplyFormatRequirement ( String name){
		this.name = name;
	}
	
	/**
	 * Both "AT" and "TA" map to Both; any other code throws IllegalArgumentException.
	 */
	public RequestReplyFormatRequirement getByName(String n) throws IllegalArgumentException {
		switch(n){
		case "A":
			return  OnlyAudio;
			
		case "T":
			return  OnlyText;
			
		case "TA" :
			return Both;
		
		case "AT":
			return Both;
			
		default :
			throw new IllegalArgumentException("Reply Format Requirement is not valid: "+n);
		}
	}
	
	public String getName(){
		return name;
	}
	
}
