/*
 * Message type keys whose string value matches the constant name.
 */
package com.zentador.puliapp.screen.web

enum class MessageType(val value: String) {

    GET_DEVICE_ID("GET_DEVICE_ID")

}
