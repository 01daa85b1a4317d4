// Stand-in for the Instagram client library's interface (com.yazilimekibi.instalib) through which it asks the app
// whether it is in the foreground; the app implements it.
package com.yazilimekibi.instalib

interface IAppLifecycle {
    /** True while the app is in the foreground. */
    fun getCurrentState(): Boolean
}
