/*
 * Exposes SharedPreferences entries as Kotlin delegated properties, so a subclass declares a field
 * and its reads and writes go to one named preferences file. Primitive and string delegates call
 * the matching typed getter and putter. Other objects are stored as a JSON string. Maps are stored
 * as a JSON list of key/value wrappers and served from one in-memory map that writes itself back
 * on every change. LiveData wrappers seed a MutableLiveData from a delegate on first access, then
 * write each later assignment back through it. A delegate takes the property name as its key on
 * first access unless a key was given.
 */
package ir.beltetra.android.sdk.prefs

import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.MutableLiveData

import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import kotlin.reflect.KProperty

import sdk.main.core.ext.fromJson
import sdk.main.core.ext.getJson
import sdk.main.core.ext.setOrPostValue

/**
 * Subclasses hold the delegated properties; unless another name is passed, every delegate of one
 * instance shares the file named after the app package plus ".Prefs".
 */
abstract class PrefsWrapper(
    private var context: Context,
    private val sharedPreferencesName: String = "${context.packageName}.Prefs",
) {

    /**
     * Listeners are called in the order they were added; the same listener may be added twice and
     * is then called twice.
     */
    private val listeners: MutableList<SharedPrefsListener> = mutableListOf()

    /**
     * getSharedPreferences is first called when a delegate first touches prefs, not when the
     * wrapper is constructed.
     */
    val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)
    }

    /**
     * MutableList.add always returns true, so this result carries no information.
     */
    fun addListener(sharedPrefsListener: SharedPrefsListener): Boolean {
        return listeners.add(sharedPrefsListener)
    }

    /**
     * Removes only the first matching entry and returns false if the listener was never added.
     */
    fun removeListener(sharedPrefsListener: SharedPrefsListener): Boolean {
        return listeners.remove(sharedPrefsListener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    /**
     * Only the operator setValue of the two base delegates calls this, so writes made through a
     * LiveData proxy or by mutating a map in place notify no listener.
     */
    private fun onPrefChanged(property: KProperty<*>) {
        listeners.forEach {
            it.onSharedPrefChanged(property)
        }
    }

    interface SharedPrefsListener {
        fun onSharedPrefChanged(property: KProperty<*>)
    }

    /**
     * Writes use apply(), so the value is visible in memory at once while the disk write happens
     * in the background.
     */
    fun intPref(defaultValue: Int = 0, prefKey: String? = null) =
        object : NonNullPrefDelegate<Int>(prefKey) {
            override fun getValue(preferencesKey: String): Int =
                prefs.getInt(preferencesKey, defaultValue)

            override fun setValue(preferencesKey: String, value: Int) {
                prefs.edit().putInt(preferencesKey, value).apply()
            }
        }

    fun floatPref(defaultValue: Float = 0F, prefKey: String? = null) =
        object : NonNullPrefDelegate<Float>(prefKey) {
            override fun getValue(preferencesKey: String): Float =
                prefs.getFloat(preferencesKey, defaultValue)

            override fun setValue(preferencesKey: String, value: Float) {
                prefs.edit().putFloat(preferencesKey, value).apply()
            }
        }

    fun booleanPref(defaultValue: Boolean = false, prefKey: String? = null) =
        object : NonNullPrefDelegate<Boolean>(prefKey) {
            override fun getValue(preferencesKey: String): Boolean =
                prefs.getBoolean(preferencesKey, defaultValue)

            override fun setValue(preferencesKey: String, value: Boolean) {
                prefs.edit().putBoolean(preferencesKey, value).apply()
            }
        }

    fun longPref(defaultValue: Long = 0, prefKey: String? = null) =
        object : NonNullPrefDelegate<Long>(prefKey) {
            override fun getValue(preferencesKey: String): Long =
                prefs.getLong(preferencesKey, defaultValue)

            override fun setValue(preferencesKey: String, value: Long) {
                prefs.edit().putLong(preferencesKey, value).apply()
            }
        }

    /**
     * A null assignment goes to putString(key, null), which Android treats as removing the key, so
     * the next read returns defaultValue.
     */
    fun stringPref(defaultValue: String? = null, prefKey: String? = null) =
        object : NullablePrefDelegate<String?>(prefKey) {
            override fun getValue(preferencesKey: String): String? =
                prefs.getString(preferencesKey, defaultValue)

            override fun setValue(preferencesKey: String, value: String?) {
                prefs.edit().putString(preferencesKey, value).apply()
            }
        }

    fun stringSetPref(defaultValue: Set<String> = HashSet(), prefKey: String? = null) =
        object : NullablePrefDelegate<Set<String>>(prefKey) {
            override fun getValue(preferencesKey: String): Set<String>? =
                prefs.getStringSet(preferencesKey, defaultValue)

            override fun setValue(preferencesKey: String, value: Set<String>?) {
                prefs.edit().putStringSet(preferencesKey, value).apply()
            }
        }

    /**
     * A null value is stored as an empty string rather than removed, so the key stays present;
     * reading returns defaultValue whenever fromJson yields null.
     */
    inline fun <reified T : Any> pref(defaultValue: T? = null, prefKey: String? = null) =
        object : NullablePrefDelegate<T?>(prefKey) {
            override fun getValue(preferencesKey: String): T? {
                val jsonString = prefs.getString(preferencesKey, "") ?: return defaultValue
                val value: T? = fromJson(jsonString, T::class.java)
                return value ?: defaultValue
            }

            override fun setValue(preferencesKey: String, value: T?) {
                prefs.edit().putString(preferencesKey, value?.getJson() ?: "")
                    .apply()
            }
        }

    /**
     * TypeToken.getParameterized builds the runtime type ArrayList<JsonMapWrapper<Key, Value>>
     * from the reified classes, because a plain class literal loses these type arguments to
     * erasure.
     */
    inline fun <reified Key : Any, reified Value : Any> hashMapPrefs(prefKey: String? = null) =
        HashMapPrefsDelegate<Key, Value>(
            prefKey,
            TypeToken.getParameterized(
                ArrayList::class.java,
                TypeToken.getParameterized(JsonMapWrapper::class.java, Key::class.java, Value::class.java).type
            ).type
        )

    /**
     * Every getValue returns the same internalMap, so callers mutate that object and each reported
     * change rewrites the whole stored JSON.
     */
    inner class HashMapPrefsDelegate<Key, Value>(
        prKey: String?,
        val typeToken: Type
    ) : NonNullPrefDelegate<HashMap<Key, Value>>(prKey) {
        /* Any mutation (put, clear, ...) on [internalMap] will be propagated to SharedPreference, one time */
        var internalMap: PrefsHashMap<Key, Value> = PrefsHashMap(onChanged = { changedMap ->
            if (prefKey != null && !isLoopbackChange) {
                // The map is flattened into a list of key/value wrappers, since JSON object keys
                // must be strings and Key may not be. Nothing is written while prefKey is still
                // null.
                val listToSetOnPrefs: MutableList<JsonMapWrapper<Key, Value>> =
                    ArrayList(changedMap.size)
                changedMap.forEach { (key, value) ->
                    listToSetOnPrefs.add(
                        JsonMapWrapper(key, value)
                    )
                }
                prefs.edit().putString(prefKey, listToSetOnPrefs.getJson()).apply()
                // The flag stays set while changedCallback runs, so the LiveData proxy's call back
                // into setValue finds the same map with the flag set and neither writes nor calls
                // back again.
                isLoopbackChange = true
                changedCallback()
                isLoopbackChange = false
            }
        })

        /* a flag to detect if any loopback from listeners about changes of [internalMap] has been occurred */
        var isLoopbackChange = false

        /* a flag to detect if [prefs] has retrieved once from shared pref at least */
        var isInit = false
        // A no-op until NonNullLiveDataPrefDelegate replaces it with a push of internalMap to its
        // LiveData.
        var changedCallback: () -> Unit = {}

        override fun getValue(preferencesKey: String): HashMap<Key, Value> {
            // Storage is read only once per delegate; later changes made to the file by other code
            // are not picked up, because internalMap becomes the source of every read.
            if (!isInit) {
                isInit = true
                prefKey = preferencesKey
                /* we use [ArrayList<JsonMapWrapper<Key, Value>>] as a mediator to preserve our map items in a file of type Json */
                val jsonString = prefs.getString(preferencesKey, "")
                // A missing key reads as the empty string; if fromJson returns null, the fold
                // below starts from an empty list and the map stays empty.
                val myMapList: ArrayList<JsonMapWrapper<Key, Value>>? =
                    if (jsonString == null) null else fromJson(jsonString, typeToken)
                // The fold keeps the stored order, skips entries whose key is null and lets a
                // later duplicate key win, so a stored list of (a,1), (null,2), (a,3) loads as
                // {a=3}.
                val loadedMap = (myMapList ?: mutableListOf()).fold(
                    LinkedHashMap<Key, Value>(myMapList?.size ?: 0),
                    { acc, (key, value) ->
                        key?.let { acc[key] = value }
                        acc
                    }
                )
                // isLoopbackChange is false here, so if PrefsHashMap reports this putAll through
                // onChanged, the loaded entries are written back once and changedCallback fires.
                internalMap.putAll(loadedMap)
            }
            return internalMap
        }

        override fun setValue(preferencesKey: String, value: HashMap<Key, Value>) {
            // Records whether this call is a loopback from the liveData proxy or from
            // changedCallback. When the map is a different object, clear() runs muted so it writes
            // nothing, and putAll writes the new map, also when the liveData proxy assigned it.
            val wasLoopbackChange = isLoopbackChange
            // Entries are copied, so the caller's map is not kept; after assigning {b=2} over
            // {a=1}, the silent clear writes nothing and putAll stores only b=2.
            if (internalMap !== value) {
                isLoopbackChange = true
                internalMap.clear()
                isLoopbackChange = false
                /* Whenever this setValue triggered from inside this class, [internalMap.putAll(value)]
                *  will call the [PrefsHashMap.onChanged] callback once */
                internalMap.putAll(value)
                isLoopbackChange = false
            } else if (!wasLoopbackChange) {
                /* calling [HashMapPrefsDelegate.setValue] from outside this class means that
                *  we are asked to call the [changedCallback] */
                isLoopbackChange = true
                // No write happens in this branch: in-place mutations were already stored by
                // onChanged, so only observers are told.
                changedCallback()
                isLoopbackChange = false
            }
        }
    }

    /**
     * Builds the same runtime list type as hashMapPrefs, for the insertion-ordered delegate below.
     */
    inline fun <reified Key : Any, reified Value : Any> linkedHashMapPrefs(prefKey: String? = null) =
        LinkedHashMapPrefsDelegate<Key, Value>(
            prefKey,
            TypeToken.getParameterized(
                ArrayList::class.java,
                TypeToken.getParameterized(JsonMapWrapper::class.java, Key::class.java, Value::class.java).type
            ).type
        )

    /**
     * Mirrors HashMapPrefsDelegate step for step. Only the map type differs, so iteration and the
     * stored list follow insertion order.
     */
    inner class LinkedHashMapPrefsDelegate<Key, Value>(
        prKey: String?,
        val typeToken: Type
    ) : NonNullPrefDelegate<LinkedHashMap<Key, Value>>(prKey) {
        /* Any mutation (put, clear, ...) on [internalMap] will be propagated to SharedPreference, one time */
        var internalMap: PrefsLinkedHashMap<Key, Value> = PrefsLinkedHashMap(onChanged = { changedMap ->
            if (prefKey != null && !isLoopbackChange) {
                val listToSetOnPrefs: MutableList<JsonMapWrapper<Key, Value>> =
                    ArrayList(changedMap.size)
                changedMap.forEach { (key, value) ->
                    listToSetOnPrefs.add(
                        JsonMapWrapper(key, value)
                    )
                }
                prefs.edit().putString(prefKey, listToSetOnPrefs.getJson()).apply()
                isLoopbackChange = true
                changedCallback()
                isLoopbackChange = false
            }
        })

        /* a flag to detect if any loopback from listeners about changes of [internalMap] has been occurred */
        var isLoopbackChange = false

        /* a flag to detect if [prefs] has retrieved once from shared pref at least */
        var isInit = false
        var changedCallback: () -> Unit = {}

        override fun getValue(preferencesKey: String): LinkedHashMap<Key, Value> {
            if (!isInit) {
                isInit = true
                prefKey = preferencesKey
                /* we use [ArrayList<JsonMapWrapper<Key, Value>>] as a mediator to preserve our map items in a file of type Json */
                val jsonString = prefs.getString(preferencesKey, "")
                val myMapList: ArrayList<JsonMapWrapper<Key, Value>>? =
                    if (jsonString == null) null else fromJson(jsonString, typeToken)
                // As in the hash map variant, a null key is skipped and the last duplicate wins,
                // and the LinkedHashMap keeps the stored order.
                val loadedMap = (myMapList ?: mutableListOf()).fold(
                    LinkedHashMap<Key, Value>(myMapList?.size ?: 0),
                    { acc, (key, value) ->
                        key?.let { acc[key] = value }
                        acc
                    }
                )
                internalMap.putAll(loadedMap)
            }
            return internalMap
        }

        override fun setValue(preferencesKey: String, value: LinkedHashMap<Key, Value>) {
            val wasLoopbackChange = isLoopbackChange
            // A different object is copied in with a silent clear followed by a reported putAll;
            // the same object only refreshes observers when the call did not come from a loopback.
            if (internalMap !== value) {
                isLoopbackChange = true
                internalMap.clear()
                isLoopbackChange = false
                /* Whenever this setValue triggered from inside this class, [internalMap.putAll(value)]
                *  will call the [PrefsLinkedHashMap.onChanged] callback once */
                internalMap.putAll(value)
                isLoopbackChange = false
            } else if (!wasLoopbackChange) {
                /* calling [LinkedHashMapPrefsDelegate.setValue] from outside this class means that
                *  we are asked to call the [changedCallback] */
                isLoopbackChange = true
                changedCallback()
                isLoopbackChange = false
            }
        }
    }

    /**
     * Overload resolution picks this wrapper for non-null delegates, including both map delegates.
     */
    fun <T : Any> liveData(nonNullInnerPrefs: NonNullPrefDelegate<T>): NonNullLiveDataPrefDelegate<T> =
        NonNullLiveDataPrefDelegate(nonNullInnerPrefs)

    fun <T> liveData(nullablePrefs: NullablePrefDelegate<T>): NullableLiveDataPrefDelegate<T> =
        NullableLiveDataPrefDelegate(nullablePrefs)

    @Suppress("UNCHECKED_CAST")
    inner class NonNullLiveDataPrefDelegate<T : Any>(var innerValue: NonNullPrefDelegate<T>) {
        private var isInitialized = false

        // The lambdas read liveData only when invoked, which is after construction, so it does not
        // matter that the property is declared below this block.
        init {
            (innerValue as? HashMapPrefsDelegate<*, *>)?.let { delegate ->
                delegate.changedCallback = {
                    /* Looping back changes to listeners(someone subscribes this [liveData]) */
                    liveData.setOrPostValue(delegate.internalMap as T)
                }
            }
            (innerValue as? LinkedHashMapPrefsDelegate<*, *>)?.let { delegate ->
                delegate.changedCallback = { liveData.setOrPostValue(delegate.internalMap as T) }
            }
        }

        private val liveData: MutableLiveData<T> = object : MutableLiveData<T>() {
            override fun setValue(value: T) {
                // isInitialized() with parentheses is the LiveData call, not the private Boolean
                // of the same name. It is false for the seeding value set in getValue, so that
                // value is not written back.
                if (isInitialized()) {
                    innerValue.prefKey?.let { theKey ->
                        // this [liveData] is behaving as a proxy to set preferences
                        (innerValue as? HashMapPrefsDelegate<*, *>)?.isLoopbackChange = true
                        (innerValue as? LinkedHashMapPrefsDelegate<*, *>)?.isLoopbackChange = true
                        innerValue.setValue(theKey, value)
                        (innerValue as? HashMapPrefsDelegate<*, *>)?.isLoopbackChange = false
                        (innerValue as? LinkedHashMapPrefsDelegate<*, *>)?.isLoopbackChange = false
                    }
                }
                // For map delegates, observers get internalMap rather than the assigned object,
                // matching what the delegate holds after copying the entries.
                val hashMapDelegate = innerValue as? HashMapPrefsDelegate<*, *>
                val linkedHashMapDelegate = innerValue as? LinkedHashMapPrefsDelegate<*, *>
                if (hashMapDelegate != null)
                    super.setValue(hashMapDelegate.internalMap as T)
                else if (linkedHashMapDelegate != null) super.setValue(linkedHashMapDelegate.internalMap as T)
                else super.setValue(value)
            }
        }

        // Each access returns the same MutableLiveData; only the first reads storage, using the
        // constructor key or else the property name.
        operator fun getValue(thisRef: Any?, property: KProperty<*>): MutableLiveData<T> {
            if (innerValue.prefKey == null) {
                innerValue.prefKey = property.name
            }
            if (!isInitialized) {
                liveData.setOrPostValue(innerValue.getValue(innerValue.prefKey ?: property.name))
                isInitialized = true
            }
            return liveData
        }
    }

    /**
     * Unlike the non-null wrapper, this wrapper has no loopback handling: it writes the assigned
     * value and then emits that same value.
     */
    inner class NullableLiveDataPrefDelegate<T>(var innerValue: NullablePrefDelegate<T>) {
        private var isInitialized = false

        private val liveData: MutableLiveData<T> = object : MutableLiveData<T>() {
            override fun setValue(value: T) {
                if (isInitialized()) {
                    innerValue.prefKey?.let { theKey ->
                        innerValue.setValue(theKey, value)
                    }
                }
                super.setValue(value)
            }
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>): MutableLiveData<T> {
            if (innerValue.prefKey == null) {
                innerValue.prefKey = property.name
            }
            if (!isInitialized) {
                liveData.setOrPostValue(innerValue.getValue(innerValue.prefKey ?: property.name))
                isInitialized = true
            }
            return liveData
        }
    }

    /**
     * Once prefKey is filled from a property name it never changes, so one delegate used for two
     * properties stores both under the first name.
     */
    inner abstract class NonNullPrefDelegate<T>(
        var prefKey: String?
    ) {
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            if (prefKey == null) {
                prefKey = property.name
            }
            // The elvis fallback is there because a var property cannot be smart-cast to non-null
            // after the check above.
            return getValue(prefKey ?: property.name)
        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            if (prefKey == null) {
                prefKey = property.name
            }
            setValue(prefKey ?: property.name, value)
            // Listeners run after the write has been handed to the editor and get the property,
            // not the storage key.
            onPrefChanged(property)
        }

        abstract fun getValue(preferencesKey: String): T

        abstract fun setValue(preferencesKey: String, value: T)
    }

    /**
     * Same key rules as NonNullPrefDelegate, but reads and writes accept null.
     */
    inner abstract class NullablePrefDelegate<T>(
        var prefKey: String?
    ) {

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T? {
            if (prefKey == null) {
                prefKey = property.name
            }
            return getValue(prefKey ?: property.name)
        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
            if (prefKey == null) {
                prefKey = property.name
            }
            setValue(prefKey ?: property.name, value)
            onPrefChanged(property)
        }

        abstract fun getValue(preferencesKey: String): T?

        abstract fun setValue(preferencesKey: String, value: T?)
    }
}
