/*
 * Holds a user name and password pair as an immutable value.
 */
package com.ralvovex.valigate.app.model

data class Login(val userName: String, val password : String)
