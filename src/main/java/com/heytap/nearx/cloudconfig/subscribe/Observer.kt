/*
 * Joins error handling with a nullable-value function type.
 */
package com.heytap.nearx.cloudconfig.subscribe

interface Observer<T> : ErrorHandler, (T?) -> Unit
