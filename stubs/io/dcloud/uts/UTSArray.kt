// Stands in for the host app's runtime (io.dcloud.uts), which no registry serves: a JavaScript-style array.
package io.dcloud.uts

open class UTSArray<E> {
    private val items = ArrayList<E>()
    val length:Int
        get() = items.size
    open fun push(item:E){
        items.add(item)
    }
    open fun indexOf(item:E):Int = items.indexOf(item)
    /** Removes count items from start; without a count, everything from start on. */
    open fun splice(start:Int,count:Int = items.size - start){
        items.subList(start,start + count).clear()
    }
    open fun forEach(action:(E)->Unit){
        items.toList().forEach(action)
    }
}
