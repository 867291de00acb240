// Stand-in of the phone's Health Connect service, under Robolectric: the platform HealthConnectManager's
// reads and writes are answered from records kept in memory, and the permission screen is answered by
// a test. connect-client's own HealthConnectClient and converters run unchanged on top of it.
package healthconnect

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.HealthPermissions
import android.health.connect.HealthServicesInitializer
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.internal.datatypes.utils.RecordMapper
import android.health.connect.internal.datatypes.utils.RecordTypePermissionCategoryMapper
import android.os.Binder
import android.os.OutcomeReceiver
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

/** What a test does to the phone's Health Connect: answer the permission screen, revoke, or have none. */
object HealthConnectStandIn {
    private const val SERVICE = "healthconnect"
    private var owner: Any? = null
    private val records = mutableMapOf<Class<*>, MutableList<Record>>()

    /** This test's records per platform record class: a new Application (a new test) starts empty. */
    internal fun <T> store(use: (MutableMap<Class<*>, MutableList<Record>>) -> T): T = synchronized(records) {
        val app = RuntimeEnvironment.getApplication()
        if (owner !== app) { owner = app; records.clear() }
        use(records)
    }

    /** Registered once per sandbox, as the phone's service manager holds Health Connect. */
    internal fun register() = ShadowServiceManager.addBinderService(
        SERVICE, IHealthConnectService::class.java, IHealthConnectService.Stub.asInterface(Binder()),
    )

    /**
     * Answers the permission request the activity launched (connect-client's contract) as the user would
     * on Health Connect's screen: grants what [grant] picks of the requested permissions, denies the rest.
     */
    fun answerPermissionRequest(activity: Activity, grant: (requested: Set<String>) -> Set<String> = { it }): Set<String> {
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        val names = started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        val granted = grant(names.toSet()) intersect names.toSet()
        setGranted(activity, granted, true)
        val results = IntArray(names.size) {
            if (names[it] in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        return granted
    }

    /** Takes grants back, as the user would in Health Connect's settings. */
    fun revoke(context: Context, permissions: Set<String>) = setGranted(context, permissions, false)

    /** This test runs on a phone without Health Connect; call it before the app asks. */
    fun remove() = ShadowServiceManager.setServiceAvailability(SERVICE, false)

    internal fun granted(context: Context): Set<String> = packageInfo(context).let { info ->
        info.requestedPermissions.orEmpty().filterIndexed { i, _ ->
            info.requestedPermissionsFlags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0
        }.toSet()
    }

    // The flags are what HealthConnectClient's getGrantedPermissions reads; checkSelfPermission follows too.
    private fun setGranted(context: Context, permissions: Set<String>, on: Boolean) {
        val info = packageInfo(context)
        info.requestedPermissions.orEmpty().forEachIndexed { i, name ->
            if (name !in permissions) return@forEachIndexed
            val flags = info.requestedPermissionsFlags[i]
            info.requestedPermissionsFlags[i] =
                if (on) flags or PackageInfo.REQUESTED_PERMISSION_GRANTED else flags and PackageInfo.REQUESTED_PERMISSION_GRANTED.inv()
        }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        if (on) app.grantPermissions(*permissions.toTypedArray()) else app.denyPermissions(*permissions.toTypedArray())
    }

    private fun packageInfo(context: Context) =
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
}

/** Puts the stand-in's binder in the service manager before the platform registers Health Connect. */
@Implements(HealthServicesInitializer::class)
class HealthServicesInitializerShadow {
    @ForType(HealthServicesInitializer::class)
    interface Real { @Static @Direct fun registerServiceWrappers() }

    companion object {
        @JvmStatic @Implementation
        fun registerServiceWrappers() {
            HealthConnectStandIn.register()
            reflector(Real::class.java).registerServiceWrappers()
        }
    }
}

/** The platform HealthConnectManager's inserts and reads, answered from the stand-in's records. */
@Implements(HealthConnectManager::class)
class HealthConnectManagerShadow {
    @Implementation
    fun insertRecords(
        records: List<Record>, executor: Executor, receiver: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>,
    ) {
        // As the service does, each record gets an id; the rest of its metadata is kept as given.
        HealthConnectStandIn.store { store ->
            records.forEach { it.metadata.id = UUID.randomUUID().toString(); store.getOrPut(it.javaClass) { mutableListOf() } += it }
        }
        executor.execute { receiver.onResult(InsertRecordsResponse(records)) }
    }

    @Implementation
    fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>, executor: Executor, receiver: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) {
        val type = request.recordType
        val category = RecordTypePermissionCategoryMapper.getHealthPermissionCategoryForRecordType(RecordMapper.getInstance().getRecordType(type))
        val permission = HealthPermissions.getHealthReadPermission(category)
        if (permission !in HealthConnectStandIn.granted(RuntimeEnvironment.getApplication())) {
            executor.execute { receiver.onError(HealthConnectException(HealthConnectException.ERROR_SECURITY, "$permission not granted")) }
            return
        }
        // A page token is the next record's position in the order, the order in its lowest bit.
        val filters = request as ReadRecordsRequestUsingFilters<T>
        val token = filters.pageToken
        val ascending = if (token == -1L) filters.isAscending else token % 2 == 0L
        val from = if (token == -1L) 0 else (token / 2).toInt()
        val range = filters.timeRangeFilter as TimeInstantRangeFilter
        val start = range.startTime ?: Instant.MIN
        val end = range.endTime ?: Instant.MAX
        val matching = HealthConnectStandIn.store { store ->
            store[type].orEmpty().filter { time(it) >= start && time(it) < end }.sortedBy { time(it) }
        }.let { if (ascending) it else it.reversed() }.map { type.cast(it) }
        val next = from + filters.pageSize
        val nextToken = if (next < matching.size) next * 2L + (if (ascending) 0 else 1) else -1L
        val page = matching.drop(from).take(filters.pageSize)
        executor.execute { receiver.onResult(ReadRecordsResponse(page, nextToken)) }
    }

    // Health Connect filters and orders an interval record by its start.
    private fun time(record: Record): Instant = (record as? InstantRecord)?.time ?: (record as IntervalRecord).startTime
}
