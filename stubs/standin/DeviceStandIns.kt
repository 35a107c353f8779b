// Stand-ins for the device's side that Robolectric leaves to the host: the phone's call log (a
// provider behind CallLog.Calls.CONTENT_URI) and Telecom handing a call to the screening service.
package standin

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.ParcelableCall
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService

/** The call log: a table of calls, queried with the caller's projection, selection and order. */
class CallLogProvider : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER)")
    return true
  }

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?) =
    db.query("calls", projection, selection, args, null, null, sortOrder)

  override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("calls", null, values))
  override fun getType(uri: Uri): String? = null
  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

  companion object {
    fun values(number: String, at: Long, seconds: Int, type: Int = CallLog.Calls.INCOMING_TYPE) = ContentValues().apply {
      put(CallLog.Calls.NUMBER, number)
      put(CallLog.Calls.DATE, at)
      put(CallLog.Calls.DURATION, seconds)
      put(CallLog.Calls.TYPE, type)
    }
  }
}

/** Telecom: binds a screening service and hands it a call; the ids of the calls it answered. */
class Telecom {
  val answered = mutableListOf<String>()

  private val adapter = object : ICallScreeningAdapter.Stub() {
    override fun onScreeningResponse(callId: String, component: ComponentName?, response: CallScreeningService.ParcelableCallResponse?) {
      synchronized(answered) { answered += callId }
    }
  }

  fun screen(service: CallScreeningService, number: String, direction: Int = Call.Details.DIRECTION_INCOMING) {
    val binder = service.onBind(Intent(CallScreeningService.SERVICE_INTERFACE))
    val call = ParcelableCall.ParcelableCallBuilder()
      .setId("call-$number")
      .setHandle(Uri.fromParts("tel", number, null))
      .setCallDirection(direction)
      .setCannedSmsResponses(emptyList())
      .setChildCallIds(emptyList())
      .setConferenceableCallIds(emptyList())
      .createParcelableCall()
    ICallScreeningService.Stub.asInterface(binder).screenCall(adapter, call)
  }
}
