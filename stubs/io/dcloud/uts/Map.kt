// Stands in for the host app's runtime (io.dcloud.uts), which no registry serves: a JavaScript-style map.
package io.dcloud.uts

open class Map<K,V> {
    private val entries = LinkedHashMap<K,V>()
    open fun get(key:K):V? = entries[key]
    open fun set(key:K,value:V){
        entries[key] = value
    }
    open fun delete(key:K){
        entries.remove(key)
    }
    /** The callback gets the value first, then the key. */
    open fun forEach(action:(V,K)->Unit){
        entries.toList().forEach { action(it.second,it.first) }
    }
}
