package com.youku.vo;

/**
 * What an API call answered, and what went wrong on the way, handed to the screen that asked.
 */
public class ErrorInfo {
	public String response;
	public String exception;

	public ErrorInfo(String response, String exception) {
		this.response = response;
		this.exception = exception;
	}
}
