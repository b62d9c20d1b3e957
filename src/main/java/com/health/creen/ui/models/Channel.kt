package com.health.creen.ui.models

class Channel {
    var title: String = ""
    // A YouTube watch url ("v" gives the video id) or short link (its last path segment)
    var url: String = ""
}
