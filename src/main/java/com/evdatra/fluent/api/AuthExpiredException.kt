/*
 * Message-only exception, kept apart from ApiException so catch blocks can distinguish them.
 */
package com.evdatra.fluent.api

class AuthExpiredException(message: String) : Exception(message)
