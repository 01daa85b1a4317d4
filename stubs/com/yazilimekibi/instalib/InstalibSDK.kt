// Stand-in for the entry point of the Instagram client library (com.yazilimekibi.instalib), which no registry
// serves. Its local database lives in memory, so each start of the app begins with an empty one.
package com.yazilimekibi.instalib

object InstalibSDK {
    @JvmField
    val repository: IRepository = InstaRepository()

    fun getRepository(): IRepository = repository

    /** Opens the local database: empty, as the stand-in keeps it in memory. */
    fun init() = (repository as InstaRepository).clear()
}
