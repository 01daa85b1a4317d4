// Stand-in for a third-party event bus, reached under its build's short names (f.a.a.c), which no registry serves
// under them: c(key, owner, observer) observes the events of a key while the owner is started; post sends one.
package f.a.a

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

object c {
    private val channels = HashMap<String, MutableLiveData<a>>()

    private fun channel(key: String) = synchronized(channels) { channels.getOrPut(key) { MutableLiveData() } }

    @JvmStatic
    fun c(key: String, owner: LifecycleOwner, observer: Observer<a>) = channel(key).observe(owner, observer)

    @JvmStatic
    fun post(key: String, event: a) = channel(key).postValue(event)
}
