package com.fenrino.xprofile.models

/** The ad card that remote config describes: shown or not, its text (and its English text), and the url it opens. */
class CustomAdModel(val isShow: Boolean, private val text: String, private val textEn: String, private val url: String) {
    fun getText() = text
    fun getTextEn() = textEn
    fun getUrl() = url
}
