/*
 * Unchecked exception type that adds no fields or constructors of its own.
 */
package com.rentalia.yingyuword.net;

public class NetworkException extends RuntimeException {
}
