package com.zentador.puliapp.api.logging

/**
 * How much LoggingInterceptor writes: NONE writes nothing, BASIC one line per request and one per
 * response.
 */
enum class Level {
    NONE,
    BASIC
}
