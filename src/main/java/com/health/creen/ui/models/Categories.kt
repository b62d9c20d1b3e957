/*
 * A category, named in both English and Arabic, with an optional icon.
 */
package com.health.creen.ui.models

class Categories {
    var id: Int = 0
    var nameEn: String = ""
    var nameAr: String = ""
    var icon: String? = null
}
