package expo.modules.callerid

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The floating caller card, drawn as a SYSTEM_ALERT_WINDOW overlay.
 *
 * Everything here is the [CallerCard] the receiver chose to show:
 *  - [show] puts the card up immediately.
 *  - [update] overwrites the same card in place once the live lookup lands.
 *  - the card dismisses itself once the call ends (see
 *    [startWatchingCallState]), and after [MAX_LIFETIME_MS] at the latest.
 */
internal object CallerOverlay {
  private const val TAG = "CallerOverlay"

  private val SLATE = Color.parseColor("#64748B")
  private val AMBER = Color.parseColor("#D97706")

  private var view: View? = null
  private var callNumber: String? = null
  private val main = Handler(Looper.getMainLooper())
  /**
   * One worker thread, so several retries run one after another, never in parallel.
   */
  private val io: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
  private var appContext: Context? = null
  private var currentDirection: CallDirection = CallDirection.INCOMING
  /**
   * A single instance, so removeCallbacks in dismiss can find and cancel the exact runnable posted
   * in showOnMainThread.
   */
  private val timeoutRunnable = Runnable { dismiss() }

  /** Hard ceiling on how long any card may live — 15 minutes. */
  private val MAX_LIFETIME_MS = TimeUnit.MINUTES.toMillis(15)

  /**
   * How long an OUTGOING card may stay up without the call state ever
   * showing a call, in ms, before it is dismissed.
   */
  private val OUTGOING_GIVE_UP_MS = 12_000L

  /** How often the poll checks the audio mode, in ms. */
  private val CALL_POLL_MS = 600L

  /** Timeout for the online lookup behind the card's retry button, in ms. */
  private val RETRY_TIMEOUT_MS = 15_000L

  /** Whether the app may draw overlays at all. */
  fun canDraw(context: Context): Boolean = Settings.canDrawOverlays(context)

  fun show(context: Context, number: String, card: CallerCard, direction: CallDirection = CallDirection.INCOMING) {
    // Callable from any thread. All reads and writes of view, callNumber and currentDirection
    // happen on the main looper, so they need no locking.
    main.post { showOnMainThread(context.applicationContext, number, card, direction) }
  }

  /**
   * The live lookup has landed: restyle the card in place. An answer for a
   * number other than the one the card shows is dropped.
   */
  fun update(number: String, card: CallerCard) {
    main.post {
      val current = view ?: return@post
      if (callNumber != number) {
        Log.d(TAG, "ignoring stale update for ${CallerLookup.redact(number)}")
        return@post
      }
      bind(current, number, card, currentDirection)
    }
  }

  private fun showOnMainThread(context: Context, number: String, card: CallerCard, direction: CallDirection) {
    if (!canDraw(context)) {
      Log.w(TAG, "overlay permission not granted, skipping card")
      return
    }
    val existing = view
    // The same number already showing is rebound in place, keeping the card's position and its
    // timers.
    if (existing != null && callNumber == number) {
      // The live lookup answering for a card that is already up.
      currentDirection = direction
      bind(existing, number, card, direction)
      return
    }
    // Clears the previous card and cancels its timeout before the new one is added, so only one
    // card and one lifetime timer exist at a time.
    dismiss()

    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val cardView = LayoutInflater.from(context).inflate(R.layout.callerid_overlay_card, null)
    appContext = context
    currentDirection = direction
    callNumber = number
    bind(cardView, number, card, direction)
    cardView.findViewById<View>(R.id.callerid_overlay_dismiss).setOnClickListener { dismiss() }

    val density = context.resources.displayMetrics.density
    val saved = CallerSettings.overlayPosition(context)

    val params = WindowManager.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
      PixelFormat.TRANSLUCENT,
    ).apply {
      gravity = Gravity.TOP or Gravity.START
      x = saved?.first ?: 0
      // With no saved position the card starts 88 dp from the top. At density 2.75 this is 242 px.
      y = saved?.second ?: (CallerSettings.DEFAULT_OVERLAY_Y_DP * density).roundToInt()
    }

    attachDragHandling(context, cardView, params, wm)

    try {
      wm.addView(cardView, params)
      view = cardView
      main.postDelayed(timeoutRunnable, MAX_LIFETIME_MS)
      startWatchingCallState(context, direction)
    } catch (e: Exception) {
      Log.e(TAG, "addView failed", e)
      callNumber = null
    }
  }

  /** Try again — fired by the overlay's own button, hence [appContext]. */
  private fun retry(number: String) {
    val context = appContext ?: return
    // update posts to the main looper, so this Checking state is queued before the worker can post
    // its result.
    update(number, CallerCard.Checking)
    io.execute {
      val info = CallerLookup.online(context, number, RETRY_TIMEOUT_MS)
      // If the card was dismissed or now shows another number, update drops this result.
      update(number, CallerCard.from(info))
    }
  }

  /** Drag the card anywhere, and remember where it settled. */
  private fun attachDragHandling(
    context: Context,
    card: View,
    params: WindowManager.LayoutParams,
    wm: WindowManager,
  ) {
    var startX = 0
    var startY = 0
    var downRawX = 0f
    var downRawY = 0f
    var dragging = false
    // 8 dp of movement counts as a drag. At density 3 this is 24 px.
    val touchSlop = context.resources.displayMetrics.density * 8

    card.setOnTouchListener { _, event ->
      when (event.action) {
        MotionEvent.ACTION_DOWN -> {
          startX = params.x
          startY = params.y
          downRawX = event.rawX
          downRawY = event.rawY
          dragging = false
          false // let the DOWN through so the final tap still happens
        }
        MotionEvent.ACTION_MOVE -> {
          val dx = event.rawX - downRawX
          val dy = event.rawY - downRawY
          if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) dragging = true
          if (dragging) {
            params.x = startX + dx.toInt()
            // The card cannot be dragged above the top edge. x is not clamped.
            params.y = (startY + dy.toInt()).coerceAtLeast(0)
            // updateViewLayout throws if the card was removed mid-drag.
            runCatching { wm.updateViewLayout(card, params) }
          }
          dragging
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          if (dragging) {
            // Only a real drag saves a position. It is restored as the starting x and y of the
            // next card.
            CallerSettings.saveOverlayPosition(context, params.x, params.y)
            true // a drag is not a tap on whatever is underneath
          } else {
            false
          }
        }
        else -> false
      }
    }
  }

  /**
   * Poll until a call is (was) actually going on, then dismiss once it ends.
   */
  private fun startWatchingCallState(context: Context, direction: CallDirection) {
    // Without an AudioManager nothing watches the call, and the card lives until a tap or the
    // 15-minute timeout.
    val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
    val card = view
    var sawCall = false
    var polls = 0
    val watch = object : Runnable {
      override fun run() {
        if (view !== card) return // dismissed by a tap or a replacement card
        polls += 1
        val mode = audio.mode
        val inCall = mode == AudioManager.MODE_RINGTONE ||
          mode == AudioManager.MODE_IN_CALL ||
          mode == AudioManager.MODE_IN_COMMUNICATION
        when {
          // An OUTGOING card with no call state seen yet is dismissed on the 20th poll, since 20 ×
          // 600 ms reaches 12,000 ms. An INCOMING card that never sees a call keeps polling until
          // the 15-minute timeout dismisses it.
          inCall -> sawCall = true
          // A call was going on and has ended.
          sawCall -> { dismiss(); return }
          // An OUTGOING call that never showed a call state — give up after
          // OUTGOING_GIVE_UP_MS instead of dismissing on the very first poll.
          direction == CallDirection.OUTGOING && polls.toLong() * CALL_POLL_MS >= OUTGOING_GIVE_UP_MS -> {
            dismiss(); return
          }
        }
        // Otherwise there is no call yet — keep watching.
        main.postDelayed(this, CALL_POLL_MS)
      }
    }
    main.postDelayed(watch, CALL_POLL_MS)
  }

  // MARK: - rendering

  private fun bind(card: View, number: String, state: CallerCard, direction: CallDirection) {
    val context = card.context
    val label = context.getString(
      direction.labelRes,
      context.applicationInfo.loadLabel(context.packageManager).toString(),
    )
    card.findViewById<TextView>(R.id.callerid_overlay_label).text = label

    when (state) {
      is CallerCard.Known -> bindKnown(card, state.caller, state.canOpen)
      CallerCard.Checking -> bindUnknown(
        card, number, SLATE, R.string.callerid_overlay_checking, null,
      )
      CallerCard.Absent -> bindUnknown(
        card, number, SLATE, R.string.callerid_overlay_absent, R.string.callerid_overlay_check_again,
      )
      CallerCard.Unchecked -> bindUnknown(
        card, number, AMBER, R.string.callerid_overlay_unchecked, R.string.callerid_overlay_check_now,
      )
    }
  }

  private fun bindKnown(card: View, caller: Caller, canOpen: Boolean) {
    // A null or unparseable stageColor falls back to slate.
    val color = runCatching { Color.parseColor(caller.stageColor ?: "#64748B") }
      .getOrDefault(SLATE)

    card.findViewById<TextView>(R.id.callerid_overlay_name).text = caller.displayTitle()

    val avatar = card.findViewById<TextView>(R.id.callerid_overlay_avatar)
    avatar.text = initials(caller.name)
    avatar.setTextColor(color)
    // mutate keeps the tint from reaching other views that share the same drawable state.
    avatar.background?.mutate()?.setTint(withAlpha(color, .14f))

    card.findViewById<View>(R.id.callerid_overlay_stage_dot).background?.mutate()?.setTint(color)

    val stage = card.findViewById<TextView>(R.id.callerid_overlay_stage)
    stage.visibility = View.VISIBLE
    stage.text = caller.stageName ?: "No stage"
    stage.setTextColor(darken(color))
    stage.background?.mutate()?.setTint(withAlpha(color, .14f))

    // Joins only the non-null parts. For example, course "MBA" with priority "HIGH" gives "MBA  ·
    // High priority". With nothing to show, the phone number is used.
    card.findViewById<TextView>(R.id.callerid_overlay_meta).text = listOfNotNull(
      caller.targetCourse,
      caller.intake,
      caller.priority?.takeIf { it.equals("high", ignoreCase = true) }?.let { "High priority" },
    ).joinToString("  ·  ").ifBlank { caller.phone }

    val counsellor = card.findViewById<TextView>(R.id.callerid_overlay_counsellor)
    counsellor.visibility = View.VISIBLE
    counsellor.text = if (canOpen) {
      val last = caller.lastContactedAt?.let { "Last spoke ${relativeDays(it)}" } ?: "Never contacted"
      last + (caller.assignedCounsellorName?.let { " · $it" } ?: "")
    } else caller.assignedCounsellorName?.let { "$it's lead" } ?: "Another counsellor's lead"

    val open = card.findViewById<TextView>(R.id.callerid_overlay_open)
    open.visibility = if (canOpen) View.VISIBLE else View.GONE
    open.setText(R.string.callerid_overlay_open_lead)
    // Restores the enabled look, because the same view may last have been bound by bindUnknown as
    // a dimmed, non-clickable button.
    open.alpha = 1f
    open.isClickable = true
    open.setOnClickListener {
      appContext?.let { openLead(it, caller.leadId) }
      dismiss()
    }
  }

  private fun bindUnknown(card: View, number: String, accent: Int, meta: Int, action: Int?) {
    card.findViewById<TextView>(R.id.callerid_overlay_name).text = number

    val avatar = card.findViewById<TextView>(R.id.callerid_overlay_avatar)
    avatar.text = "?"
    avatar.setTextColor(accent)
    avatar.background?.mutate()?.setTint(withAlpha(accent, .14f))

    card.findViewById<View>(R.id.callerid_overlay_stage_dot).background?.mutate()?.setTint(accent)
    card.findViewById<TextView>(R.id.callerid_overlay_stage).visibility = View.GONE
    card.findViewById<TextView>(R.id.callerid_overlay_counsellor).visibility = View.GONE

    card.findViewById<TextView>(R.id.callerid_overlay_meta).setText(meta)

    val retryButton = card.findViewById<TextView>(R.id.callerid_overlay_open)
    retryButton.visibility = View.VISIBLE
    retryButton.setText(action ?: R.string.callerid_overlay_checking_action)
    // While checking, the button is dimmed to 55% alpha, made non-clickable and has its listener
    // removed, so a second retry cannot start.
    retryButton.alpha = if (action == null) .55f else 1f
    retryButton.isClickable = action != null
    retryButton.setOnClickListener(if (action == null) null else View.OnClickListener { retry(number) })
  }

  // MARK: - helpers

  private fun initials(name: String): String =
    name.trim().split(" ").filter { it.isNotBlank() }.take(2)
      .joinToString("") { it.first().uppercase() }.ifBlank { "?" }

  /**
   * Replaces the alpha channel. For example, 0.14 gives 35 of 255.
   */
  private fun withAlpha(color: Int, alpha: Float): Int =
    Color.argb((alpha * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))

  /**
   * Scales each channel to 72%. For example, 200 becomes 144.
   */
  private fun darken(color: Int): Int = Color.rgb(
    (Color.red(color) * 0.72f).toInt(),
    (Color.green(color) * 0.72f).toInt(),
    (Color.blue(color) * 0.72f).toInt(),
  )

  private fun relativeDays(epochMillis: Long): String {
    // Whole days, truncated. 36 hours ago gives 1, which reads "yesterday". 45 days reads "a month
    // ago" and 75 days reads "2 months ago". A time in the future reads "today".
    val days = ((System.currentTimeMillis() - epochMillis) / 86_400_000L).toInt()
    return when {
      days <= 0 -> "today"
      days == 1 -> "yesterday"
      days < 30 -> "$days days ago"
      days < 60 -> "a month ago"
      else -> "${days / 30} months ago"
    }
  }

  /** Open the lead in our app, reusing the top activity if it is already there. */
  private fun openLead(context: Context, leadId: Long) {
    // With a prefix, the lead id is appended and the VIEW intent is limited to this package.
    // Without one, the app's launch intent is used. If there is neither, nothing opens.
    val prefix = CallerSettings.leadUrlPrefix(context)
    val intent =
      if (prefix != null) {
        Intent(Intent.ACTION_VIEW, Uri.parse("$prefix$leadId")).setPackage(context.packageName)
      } else {
        context.packageManager.getLaunchIntentForPackage(context.packageName)
      } ?: return
    // NEW_TASK is required because this is the application context, not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    runCatching { context.startActivity(intent) }
      .onFailure { Log.w(TAG, "could not open lead", it) }
  }

  fun dismiss() {
    main.removeCallbacks(timeoutRunnable)
    // Runs even when no card is up, so a failed or absent card still drops late updates. view is
    // cleared before removeView, so state stays clear even if removal throws.
    callNumber = null
    val card = view ?: return
    view = null
    runCatching {
      val wm = card.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      wm.removeView(card)
    }.onFailure { Log.w(TAG, "removeView failed", it) }
  }
}
