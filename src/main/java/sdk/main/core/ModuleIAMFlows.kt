package sdk.main.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.annotation.UiThread
import androidx.annotation.WorkerThread
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle.State.CREATED
import androidx.lifecycle.Lifecycle.State.RESUMED
import androidx.lifecycle.Lifecycle.State.STARTED
import androidx.lifecycle.ProcessLifecycleOwner
import ir.beltetra.android.sdk.prefs.CampaignDataPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import sdk.main.core.ext.MapStateFlow
import sdk.main.core.ext.nowMs
import sdk.main.core.ext.refreshWith
import sdk.main.core.inappmessaging.model.message.EventModel
import sdk.main.core.inappmessaging.model.message.IAMMessage
import sdk.main.core.inappmessaging.model.message.accepts
import sdk.main.core.inappmessaging.model.message.doesScreenCompliesTo

internal class ModuleIAMFlows(internal val iamModule: ModuleIAM): Application.ActivityLifecycleCallbacks
    , ModuleEvents.InTrackEventListener{
    private val parsedMessages get() = iamModule.parsedMessages
    override fun onEventRaised(key: String, segmentation: Map<String, Any>?, userDetails: UserDetails<*>?, instant: UtilsTime.Instant, processedSegmentation: Boolean, isSystemEvent: Boolean) {
        try {
            // trySend never suspends. The channel is unbounded, so the event waits there until the
            // sharing coroutine takes it, even while that coroutine is busy with an earlier one.
            eventsChannel.trySend(EventModel(key, segmentation ?: hashMapOf(), userDetails))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal val campaignDataPrefs = CampaignDataPrefs()
    //screenUnion can be a Fragment, an Activity or a custom named screen
    //ex: CoreActivity::class.java
    internal val screenTrackerMap = MapStateFlow<ScreenUnion, ScreenData>(HashMap())

    private val eventsChannel = Channel<EventModel>(Channel.UNLIMITED)
    // A consumeAsFlow flow may be collected only once. Sharing it eagerly gives one collector that
    // many message flows can subscribe to. With replay 0, a late subscriber never sees earlier
    // events.
    private val eventsFlow: SharedFlow<EventModel> = eventsChannel.consumeAsFlow()
        .shareIn(IAMScope, SharingStarted.Eagerly, 0)

    internal val sessionTotalTime = MutableStateFlow<Long>(0)

    //Just for check the time amount since the last check
    internal var sessionTotalTimeLastTimeCheck = nowMs

    // Each clock tick adds the time since the last tick only to screens at least RESUMED, and to
    // the session only while the process is RESUMED. Example: lastTimeCheck 1000, tick at 1500,
    // screen resumed, so timeSpentOn grows by 500.
    val clockObserver = IAMScope.launch(Dispatchers.Main) {
        clock.collectLatest {
            for (entry in screenTrackerMap.entries){
                if (entry.value.state.isAtLeast(RESUMED))
                    entry.value.timeSpentOn += (it - entry.value.lastTimeCheck)
                // The check time moves forward even for screens that are not resumed, so a paused
                // interval is never counted later.
                entry.value.lastTimeCheck = it
            }
            if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(RESUMED))
                sessionTotalTime.value += (it - sessionTotalTimeLastTimeCheck)
            sessionTotalTimeLastTimeCheck = it
        }
    }

    private inner class FragmentStateMonitor : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(
            fm: FragmentManager,
            f: Fragment,
            v: View,
            savedInstanceState: Bundle?
        ) {
            if (!activityAndFragmentAutoTracking) return
            onCreated(getScreenUnion(f))
        }
        override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
            if (!activityAndFragmentAutoTracking) return
            onStarted(getScreenUnion(f))
        }
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            if (!activityAndFragmentAutoTracking) return
            onResumed(getScreenUnion(f))
        }
        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            if (!activityAndFragmentAutoTracking) return
            onPaused(getScreenUnion(f))
        }
        override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
            if (!activityAndFragmentAutoTracking) return
            onStopped(getScreenUnion(f))
        }
        override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
            if (!activityAndFragmentAutoTracking) return
            onDestroyed(getScreenUnion(f))
        }
    }

    internal fun onCreated(screenUnion: ScreenUnion) {
        // This replaces any existing entry, so timeSpentOn and screenData start over. The other
        // transitions touch only existing entries, so a screen that was never created is ignored.
        screenTrackerMap[screenUnion] = ScreenData(state = CREATED)
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onCreated ${screenUnion.screenTitle}")
    }
    internal fun onStarted(screenUnion: ScreenUnion) {
        screenTrackerMap[screenUnion]?.state = STARTED
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onStarted ${screenUnion.screenTitle}")
    }
    internal fun onResumed(screenUnion: ScreenUnion) {
        screenTrackerMap[screenUnion]?.let {
            // Resetting the check time on resume keeps the time spent paused or stopped out of
            // timeSpentOn.
            it.lastTimeCheck = nowMs
            it.state = RESUMED
            // Every resume raises the view count of every parsed message, not only messages that
            // target this screen.
            parsedMessages.forEach { (_, message) ->
                campaignDataPrefs.increaseScreenViewCount(message)
            }
        }
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onResumed ${screenUnion.screenTitle}")
    }
    internal fun onPaused(screenUnion: ScreenUnion) {
        screenTrackerMap[screenUnion]?.let {
            it.state = STARTED
        }
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onPaused ${screenUnion.screenTitle}")
    }
    internal fun onStopped(screenUnion: ScreenUnion) {
        screenTrackerMap[screenUnion]?.state = CREATED
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onStopped ${screenUnion.screenTitle}")
    }
    internal fun onDestroyed(screenUnion: ScreenUnion) {
        screenTrackerMap.remove(screenUnion)
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onDestroyed ${screenUnion.screenTitle}")
    }

    private fun updateScreenData(screenUnion: ScreenUnion, screenData: Map<String, Any>?) {
        screenTrackerMap[screenUnion]?.let {
            it.screenData = screenData
        }
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] updateScreenData ${screenUnion.screenTitle}")
    }

    private val activityToFragmentStateMonitorMap = HashMap<FragmentActivity, FragmentStateMonitor>()

    private fun ensureFragmentStateMonitor(activity: FragmentActivity) {
        // This runs on both created and started, and at most one monitor is registered per
        // activity.
        if (!activityToFragmentStateMonitorMap.contains(activity)) {
            val monitor = FragmentStateMonitor()
            activityToFragmentStateMonitorMap[activity] = monitor
            // Passing true also reports child fragments nested inside other fragments.
            activity.supportFragmentManager
                .registerFragmentLifecycleCallbacks(monitor, true)
        }
    }
    private fun removeFragmentStateMonitor(activity: FragmentActivity) {
        // This unregisters the monitor and drops the map's reference to the destroyed activity.
        activityToFragmentStateMonitorMap.remove(activity)?.apply {
            activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(this)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activityAndFragmentAutoTracking) {
            onCreated(getScreenUnion(activity))
            if (activity is FragmentActivity)
                ensureFragmentStateMonitor(activity)
        }
    }
    override fun onActivityStarted(activity: Activity) {
        if (activityAndFragmentAutoTracking) {
            onStarted(getScreenUnion(activity))
            if (activity is FragmentActivity)
                ensureFragmentStateMonitor(activity)
        }
    }
    override fun onActivityResumed(activity: Activity) {
        if (!activityAndFragmentAutoTracking) return
        onResumed(getScreenUnion(activity))
    }
    override fun onActivityPaused(activity: Activity) {
        if (!activityAndFragmentAutoTracking) return
        onPaused(getScreenUnion(activity))
    }
    override fun onActivityStopped(activity: Activity) {
        if (!activityAndFragmentAutoTracking) return
        onStopped(getScreenUnion(activity))
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        if (!activityAndFragmentAutoTracking) return
    }
    override fun onActivityDestroyed(activity: Activity) {
        if (activityAndFragmentAutoTracking) {
            onDestroyed(getScreenUnion(activity))
            if (activity is FragmentActivity)
                removeFragmentStateMonitor(activity)
        }
    }


    /**
     * Calling this method will update the screen details such as screen data in user's target activity.
     * This updated data will be used to determine if a message should be shown on this screen or not if conditions set for that case
     *
     * @param activity of interest which screen is navigated to in there and we want to send some additional data to sdk for this screen
     * @param screenData custom data associated with this screen that should be sent and analyzed by the sdk
     */
    @UiThread
    fun updateScreenData(activity: Activity, screenData: Map<String, Any>?) {
        updateScreenData(getScreenUnion(activity), screenData)
    }

    /**
     * Calling this method will update the screen details such as screen data in user's target activity.
     * This updated data will be used to determine if a message should be shown on this screen or not if conditions set for that case
     *
     * @param fragment of interest which screen is navigated to in there and we want to send some additional data to sdk for this screen
     * @param screenData custom data associated with this screen that should be sent and analyzed by the sdk
     */
    @UiThread
    fun updateScreenData(fragment: Fragment, screenData: Map<String, Any>?) {
        updateScreenData(getScreenUnion(fragment), screenData)
    }
    /**
     * Calling this method will make the sdk log this [customScreen] and all previous named screens will be paused and stopped after this method call
     * and only this named screen will be tracked from now one until the next screen is called
     *
     * @param customScreen a custom title that can be set by the user will not be automatically set for you throughout your application
     * @param screenData custom data associated with this screen that should be sent and analyzed by the sdk
     */
    @WorkerThread
    fun customNavigatedTo(customScreen: String, screenData: Map<String, Any>? = null) {
        val screenUnion = getScreenUnion(customScreen)
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] custom navigation to $screenUnion")
        // The keys are copied first because onDestroyed removes entries while the loop runs. If
        // this screen is already tracked as a named screen, it is removed as well, and the steps
        // below recreate it with its time reset.
        screenTrackerMap.keys.toTypedArray().forEach {
            if (it != null && it.trackingScreenType == TrackingScreenType.NamedScreen) {
                onPaused(it)
                onStopped(it)
                onDestroyed(it)
            }
        }
        // Each step below is skipped when it was already reached. A new screen still passes
        // through created, started and resumed, so onResumed sets its check time and counts a
        // view.
        if (screenTrackerMap[screenUnion] == null) {
            onCreated(screenUnion)
        }
        if (screenTrackerMap[screenUnion]?.state?.isAtLeast(STARTED) == false) {
            onStarted(screenUnion)
        }
        if (screenTrackerMap[screenUnion]?.state?.isAtLeast(RESUMED) == false) {
            onResumed(screenUnion)
        }
        // Screen data is set last because onCreated would otherwise replace the entry and lose it.
        updateScreenData(screenUnion, screenData)
    }
    /**
     * Calling this method will make the sdk log this [customScreen] and all previous named screens will be paused and stopped after this method call
     * and only this named screen will be tracked from now one until the next screen is called
     *
     * @param customScreen a custom title that can be set by the user will not be automatically set for you throughout your application
     */
    @WorkerThread
    fun customNavigatedTo(customScreen: String) =customNavigatedTo(customScreen, null)

    fun updateScreenData(customScreen: String, screenData: Map<String, Any>?) {
        updateScreenData(getScreenUnion(customScreen), screenData)
    }

    private var messagesFlows: List<Flow<IAMMessage>> = ArrayList()
    private var messagesFlowsJobs: List<Job> = ArrayList()
    private var collectScope: CoroutineScope? = null
    internal var shownMessageIds: MutableList<String> = ArrayList()

    fun processMessages() {
        CoreInternal.sharedInstance()?.L?.i("[ModuleIAMFlows] start processing messages ${parsedMessages}")
        // The clock is invalidated only while there are messages that may need timer checks.
        if (parsedMessages.isEmpty()) stopClockInvalidation()
        else startClockInvalidation()
        messagesFlowsJobs.forEach {
            it?.cancel()
        }
        // Reprocessing cancels every earlier collector before building new ones, so a message is
        // never collected twice.
        collectScope?.cancel()
        // SupervisorJob keeps one failing message flow from cancelling the others.
        collectScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        messagesFlows = parsedMessages.map {
            generateMessageFlow(it.value)
        }.filterNotNull()
        messagesFlowsJobs = messagesFlows.map { flow ->
            collectScope!!.launch(Dispatchers.Main) {
                flow.collectLatest {
                    val message = it

                    if (it != null) {
                        CoreInternal.sharedInstance()?.L?.i("[ModuleIAMFlows] GoingToShow $it")
                        try {
                            // The id is recorded only once the message was handed to a live
                            // activity, and the final filter in generateMessageFlow then drops
                            // later emissions of it. A message without an id is recorded as "null".
                            if (!iamModule.displayProperMessage(it)) return@collectLatest
                            shownMessageIds.add(message.id ?: "null")
                            CoreInternal.sharedInstance()?.L?.i("[ModuleIAMFlows] shownMessageIds ${shownMessageIds}")
                        } catch (e: Exception) {
                            CoreInternal.sharedInstance().events().recordSystemEvent("IN_APP_VIEW_FAILED", hashMapOf<String, Any>(
                                "id" to (message.id ?: ""), "reason" to (e.message ?: "")
                            ))
                            CoreInternal.sharedInstance()?.L?.e("[ModuleIAMFlows] displayProperMessage Error $e")
                            // A message that fails to display is removed and the stored list is
                            // rewritten, so it is not loaded again. Its current collector stays
                            // active until the next processMessages.
                            parsedMessages.remove(message.id)
                            iamModule.storeMessages()
                        }
                    }
                }
            }
        }
    }

    private fun generateMessageFlow(message: IAMMessage): Flow<IAMMessage> {
        val conditions = message.whenAndWhereConditions
        // Without conditions, the state flow emits the message once, right away. In every case the
        // final filter passes a message only if endDate is absent or later than now, showCount is
        // above 0, and its id has not been shown. Example: endDate at 1000 with now at 1000 is
        // dropped.
        return (conditions?.let { conditions ->
            //the flow of events affecting this message from User side
            //like ActivityViews, CustomEvent. When any of these events leads to the matching
            // of conditions of this message, this flow will emit an object to notify
            // And Must notice these only happen when user is currently on the proper screen

            // and similarly, the clock keeps emitting for timer conditions
            // like TimeSpentOnApp; these also only happen when user is on the proper screen

            //first get new screenView events for observations
            screenTrackerMap.refreshWith(clock)
                //get the list of activityNames matching
                .map { screenMap ->
                    screenMap.filter {
                        // Only screens with a filledItem that are resumed and match the optional
                        // name and data conditions qualify.
                        it.key?.filledItem != null
                                && it.value.state.isAtLeast(RESUMED)
                                && conditions.activityNames.let { activityNames -> activityNames == null || activityNames.doesScreenCompliesTo(it.key)}
                                && conditions.activityData.let { activityData -> activityData == null || activityData.accepts(it.value.screenData) }
                    }
                }
                //filter and get all timer and activity conditions
                .map { screenMap ->
                    screenMap.mapNotNull { entry ->
                        val viewCount = entry.key?.let {
                            // The count belongs to the message, not to the screen, so every
                            // qualifying screen uses the same value.
                            campaignDataPrefs.screenViewCount(message)
                        } ?: 0
                        // A screen stays only if the message's view count, the time on that screen
                        // and the session time all meet the thresholds.
                        entry.takeIf {
                            conditions.activityViews.accepts(viewCount)
                                    && entry.value.timeSpentOn >= conditions.timeSpentOnActivity
                                    && sessionTotalTime.value >= conditions.timeSpentOnApp
                        }
                    }
                }
                //these above conditions should be satisfied before merging other events
                //AT LEAST ONE of activities should meet these conditions
                .filter { it.isNotEmpty() }
                .distinctUntilChangedBy { arrayListOf(it, message.id) }
                .map {
                    // Past this point the flow emits the message whenever at least one screen
                    // qualifies, unless the qualifying map is equal to the previous one.
                    message
                }.let {
                    //now since we know in the current screen these all pass,
                    // we check for custom events if needed.
                    conditions.takeIf { conditionsInput ->
                        conditionsInput.customEvent?.run {
                            // The custom event condition applies only when it has at least one
                            // term.
                            terms?.any()
                        } ?: false
                    }?.customEvent?.let { event ->
                        eventsFlow.filter {
                            // combine emits only after a matching event and a screen match have
                            // each occurred at least once. After that, a new item from either side
                            // emits again.
                            event.accepts(it)
                        }.combine(it) { _, matchedMessage ->
                            matchedMessage
                        }
                    } ?: it
                }
                //now we are almost there, the combined flow will emit anything as long as any
                // of the flow sources (event, timer) let it flow

            } ?: MutableStateFlow(message)
        ).filter {
            //drop expired, exhausted or already shown messages
            it.let { msg ->
                if (msg.endDate != null) nowMs.let { now ->
                    (msg.endDate!!.time > now)
                            && (msg.showCount > 0)
                            && !shownMessageIds.contains(msg.id)
                }
                else (msg.showCount > 0)
                        && !shownMessageIds.contains(msg.id)
            }
        }
    }
}
