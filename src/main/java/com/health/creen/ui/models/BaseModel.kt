package com.health.creen.ui.models

/**
 * The envelope of every API answer: the payload under "data" and the server's text under
 * "message".
 */
class BaseModel<T> {
    var data: T? = null
    var message: String = ""
}
