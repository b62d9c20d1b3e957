package com.health.creen.ui.models

class Channel {
    var title: String = ""
    // A YouTube watch url; the video id follows its "="
    var url: String = ""
}
