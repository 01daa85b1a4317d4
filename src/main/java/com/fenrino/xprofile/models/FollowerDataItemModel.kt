package com.fenrino.xprofile.models

/** A dashboard grid tile. */
class FollowerDataItemModel(var count: Int = 0, var title: String? = null, var icon: Int = 0)
