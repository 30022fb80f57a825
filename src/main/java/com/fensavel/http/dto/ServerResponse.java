/*
 * Holds the message field read from a server response body.
 */
package com.fensavel.http.dto;

/**
 * http에서 사용되는 dto
 *
 */
public final class ServerResponse {

	public String message;

}
