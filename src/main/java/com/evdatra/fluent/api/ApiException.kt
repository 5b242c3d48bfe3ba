/*
 * Exception type that carries only a message string, no cause.
 */
package com.evdatra.fluent.api

class ApiException(message: String) : Exception(message)
