/*
 * Holds a mutable title and message pair that together describe an error.
 */
package com.jalnotro.loveplace.utils

class ErrorModel(var title: String, var message: String)
