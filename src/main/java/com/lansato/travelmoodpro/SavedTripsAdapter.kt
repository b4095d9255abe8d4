/*
 * Turns a list of saved trips into list rows for an AbsListView, in either a two-column card grid
 * with an optional wide featured card or a one-trip-per-row compact list. getCount, getItem and
 * rowIndexForTrip share one mapping between row positions and trip indices, and getView follows
 * the same mapping to decide which records go into each row. makeCard builds each card's whole
 * view tree in code, starts cover loading through SavedTripCoverLoader and wires every tap to the
 * single onAction callback. It returns a RowViewHolder that the host uses to toggle the inline
 * menu and overlay.
 */
package com.lansato.travelmoodpro

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * recentlyChangedIds only changes the background and stroke of matching cards. onMetaUpdated is
 * handed unchanged to SavedTripCardMetadata.get for every card. onAction receives the record, the
 * chosen action and the card's holder, so the host can act on that card's views.
 */
class SavedTripsAdapter(
    private val context: Context,
    private val trips: List<SavedTripRecord>,
    private val recentlyChangedIds: Set<String> = emptySet(),
    private val displayMode: DisplayMode = DisplayMode.CARDS,
    private val showFeatured: Boolean = true,
    private val onMetaUpdated: () -> Unit = {},
    private val onAction: (record: SavedTripRecord, action: RowAction, holder: RowViewHolder) -> Unit
) : BaseAdapter() {
    // The single set of events that makeCard's listeners report: a plain tap sends OPEN, a long
    // press or the menu button sends MENU, and the two inline menu entries send EDIT and DELETE.
    enum class RowAction { OPEN, EDIT, DELETE, MENU }
    enum class DisplayMode { CARDS, COMPACT }

    // Counts rows, not trips. In CARDS mode with the featured card, trip 0 gets its own row and
    // the rest are paired, so 5 trips give 1 + 5/2 = 3 rows and 4 trips give 1 + 4/2 = 3 rows, the
    // last holding one card. Without the featured card, 5 trips give (5+1)/2 = 3 rows.
    override fun getCount(): Int = when {
        displayMode == DisplayMode.COMPACT -> trips.size
        trips.isEmpty() -> 0
        // The inner value is size − 1 rounded up to pairs. coerceAtLeast only matters for an empty
        // list, and that case has already returned 0.
        showFeatured -> 1 + ((trips.size - 1).coerceAtLeast(0) + 1) / 2
        else -> (trips.size + 1) / 2
    }
    // Returns the first trip shown in the row. With the featured card, row 0 maps to trip 0 and
    // row 2 maps to 1 + 1·2 = 3. The coerceAtMost clamp keeps an out-of-range position on the last
    // trip, but an empty list still throws.
    override fun getItem(position: Int): Any = trips[when {
        displayMode == DisplayMode.COMPACT -> position
        showFeatured -> (if (position == 0) 0 else 1 + (position - 1) * 2).coerceAtMost(trips.lastIndex)
        else -> (position * 2).coerceAtMost(trips.lastIndex)
    }]
    // Ids come from the hash of the record id of the row's first trip, so a paired row takes its
    // id from its left card.
    override fun getItemId(position: Int): Long = (getItem(position) as SavedTripRecord).id.hashCode().toLong()
    // Maps a trip index to the row that shows it, the reverse of getItem. With the featured card,
    // trip 3 lands in row 1 + 2/2 = 2 and trip 0 or any negative index lands in row 0. Without it,
    // trips 4 and 5 both land in row 2.
    fun rowIndexForTrip(index: Int): Int = when {
        displayMode == DisplayMode.COMPACT -> index
        showFeatured -> if (index <= 0) 0 else 1 + (index - 1) / 2
        else -> index / 2
    }

    // Builds a fresh row and new cards on every call. convertView is ignored, so no views are
    // reused between rows.
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            setPadding(dp(3), dp(4), dp(3), dp(7))
            layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT)
        }
        if (displayMode == DisplayMode.COMPACT) {
            row.addView(makeCard(trips[position], compact = true, featured = false).root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        } else if (showFeatured && position == 0) {
            row.addView(makeCard(trips[0], compact = false, featured = true).root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        } else {
            // Index of the left card, using the same formula as getItem. The right card is index +
            // 1 when that trip exists.
            val index = if (showFeatured) 1 + (position - 1) * 2 else position * 2
            row.addView(makeCard(trips[index], compact = false, featured = false).root, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(5) })
            // When there is an odd trip at the end, an empty 1-pixel view with the same weight of
            // 1 takes the right slot, so the lone card stays half width.
            if (index + 1 < trips.size) row.addView(makeCard(trips[index + 1], compact = false, featured = false).root, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(5) })
            else row.addView(View(context), LinearLayout.LayoutParams(0, 1, 1f).apply { marginStart = dp(5) })
        }
        return row
    }

    // Builds one of three card layouts. Featured is a tall postcard with a headline. Standard is a
    // half-width card with a scrolling title. Compact is a horizontal strip with a small image on
    // the left. The method collects the views the host needs into a RowViewHolder, registers that
    // holder as the root's tag and returns it. Some labels, such as destination and footer, are
    // built once and then restyled or re-parented depending on the variant.
    private fun makeCard(record: SavedTripRecord, compact: Boolean, featured: Boolean): RowViewHolder {
        // standard is true exactly when the card is neither compact nor featured. Most size and
        // margin choices below branch on featured, standard or compact.
        val standard = !compact && !featured
        val meta = SavedTripCardMetadata.get(record, onMetaUpdated)
        val sampleDescription = SavedTripSample.description(record.sampleSourceKey)
        // A record counts as a sample whenever SavedTripSample has a description for its
        // sampleSourceKey. That choice swaps the source icon, its tint and the footer text.
        val sample = sampleDescription != null
        val source = if (sample) R.drawable.ic_native_cloud_sample_check else R.drawable.ic_native_cloud_bookmark
        val sourceColor = if (sample) SavedTripSample.color else -5463115
        // Minimum card heights are 264 dp for featured, 220 dp for standard and 92 dp for compact,
        // so cards in a row line up even when the metadata is short.
        val root = FrameLayout(context).apply { minimumHeight = dp(if (featured) 264 else if (standard) 220 else 92) }
        val baseRow = LinearLayout(context).apply {
            orientation = if (compact) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            gravity = Gravity.TOP
            // Cards whose id is in recentlyChangedIds get their own fill and stroke. clipToOutline
            // keeps the postcard and child views inside the 15 dp rounded outline.
            background = rounded(if (recentlyChangedIds.contains(record.id)) -984072 else -1, if (recentlyChangedIds.contains(record.id)) -9844560 else -1250315, 15f, 0.7f)
            clipToOutline = true
            elevation = dp(1).toFloat()
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(dp(1), dp(1), dp(1), dp(3))
            }
        }
        val postcard = FrameLayout(context).apply {
            // Compact postcards are fixed at 84 × 92 dp beside the text. The other variants span
            // the full width at 202 dp tall for featured or 128 dp for standard.
            layoutParams = if (compact) LinearLayout.LayoutParams(dp(84), dp(92)) else LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(if (featured) 202 else 128))
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(-10781754, -7834679, -13201754)).apply {
                // cornerRadii lists corners as top-left, top-right, bottom-right, bottom-left.
                // Only the two left corners are rounded here, matching the postcard's place at the
                // left of a compact strip.
                if (compact) cornerRadii = floatArrayOf(dp(15).toFloat(), dp(15).toFloat(), 0f, 0f, 0f, 0f, dp(15).toFloat(), dp(15).toFloat())
                else cornerRadius = dp(14).toFloat()
            }
            clipToOutline = true
        }
        val coverImage = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.GONE
            contentDescription = "Φωτογραφία προορισμού"
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val coverSkeleton = View(context).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(-1117441, -460036, -658433))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Shade colours used while no loading is happening. The cover loader callback swaps them
        // temporarily while loading and restores this array afterwards.
        val baseShadeColors = intArrayOf(134944304, 168498736, -1005709513)
        var photoShade: GradientDrawable? = null
        // Children of the postcard stack in the order they are added. The skeleton goes first, the
        // cover image covers it once visible, and then the shade, title and badges draw on top.
        postcard.addView(coverSkeleton)
        postcard.addView(coverImage)
        // Compact cards get a narrow 30 dp gradient strip at the image's right edge instead of the
        // full shade. photoShade therefore stays null in compact mode, and the loader callback
        // skips the colour swap.
        if (compact) {
            postcard.addView(View(context).apply {
                background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(16777215, 1711276031, -1))
                layoutParams = FrameLayout.LayoutParams(dp(30), FrameLayout.LayoutParams.MATCH_PARENT).apply { gravity = Gravity.END }
            })
        } else {
            photoShade = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, baseShadeColors)
            postcard.addView(View(context).apply {
                background = photoShade
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            })
        }
        val customTitle = SavedTripCardMetadata.hasCustomizedTitle(record)
        val displayTitle = SavedTripCardMetadata.displayName(record, meta.destination)
        // The title label is always created and passed to the holder, but it is attached to the
        // postcard only for featured cards. Standard cards show a SavedTripsMarquee instead, and
        // compact cards show neither.
        val title = label(if (featured) 22f else if (compact) 12f else 16f, -1, true).apply {
            val article = meta.article?.takeIf { it.isNotBlank() }
            // When the article is one of the two plural forms "Οι" or "Τα", the closing phrase of
            // the featured headline switches to its plural wording. A null or blank article is
            // dropped from the text.
            val plural = article == "Οι" || article == "Τα"
            text = if (featured) "${if (article != null) "$article " else ""}${meta.destination}, ${if (plural) "σε περιμένουν." else "σε περιμένει."}" else displayTitle
            maxLines = if (featured) 2 else 1
            if (featured) ellipsize = TextUtils.TruncateAt.END else { isSingleLine = true; ellipsize = TextUtils.TruncateAt.END }
            setShadowLayer(dp(2).toFloat(), 0f, dp(1).toFloat(), 0x77000000)
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START).apply {
                setMargins(dp(if (standard) 10 else 12), 0, dp(12), dp(if (standard) 10 else 20))
            }
        }
        if (!compact) {
            // The marquee sits in a 26 dp strip at the bottom of the postcard and shows the same
            // displayTitle that the label would have shown.
            if (standard) postcard.addView(SavedTripsMarquee.create(context, displayTitle).apply { layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(26), Gravity.BOTTOM or Gravity.START).apply { setMargins(dp(10), 0, dp(10), dp(9)) } }) else postcard.addView(title)
        }
        if (!compact && featured) {
            postcard.addView(label(8f, -461313, true).apply {
                // A customized title replaces the fixed kicker text and is limited to one
                // ellipsized line. The 51 dp bottom margin below keeps this line above the
                // headline, which has a 20 dp bottom margin.
                text = if (customTitle) displayTitle else "Η ΕΠΟΜΕΝΗ ΣΟΥ ΑΠΟΔΡΑΣΗ"
                if (customTitle) {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }
                alpha = 0.98f
                letterSpacing = 0.08f
                setPadding(dp(5), dp(2), dp(5), dp(2))
                background = rounded(0x66000000, 0, 8f, 0f)
                setShadowLayer(dp(2).toFloat(), dp(1).toFloat(), dp(1).toFloat(), -872415232)
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START).apply { setMargins(dp(12), 0, dp(12), dp(51)) }
            })
        }
        if (!compact) {
            if (featured) {
                postcard.addView(webBadge("Το πρόσφατο πλάνο σου", R.drawable.ic_native_cloud_sparkles, -8953439, true).apply {
                    layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply { setMargins(dp(9), dp(11), 0, 0) }
                })
            }
            meta.badge?.let { badge ->
                postcard.addView(webBadge(badge, R.drawable.ic_native_cloud_map, -1944221).apply {
                    // On featured cards the metadata badge is pushed down to 45 dp so it sits
                    // under the fixed sparkle badge at 11 dp. On standard cards it takes the top
                    // slot.
                    layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply { setMargins(dp(9), dp(if (featured) 45 else 11), 0, 0) }
                })
            }
        }
        val destination = label(if (featured) 13f else if (standard) 8.5f else 12f, if (standard) -9264235 else -13617572, true).apply {
            // One label serves three roles. It shows the sample description or a default line on
            // featured cards, the title on compact cards, and the date label with a fallback on
            // standard cards. The compact branch later restyles it to 13 sp.
            text = if (featured) sampleDescription ?: "Ένα βήμα έξω από τα συνηθισμένα." else if (compact) displayTitle else (meta.dateLabel ?: "Ημερομηνίες μη διαθέσιμες")
            maxLines = if (compact) 2 else 1
            ellipsize = TextUtils.TruncateAt.END
        }
        val footer = label(if (standard) 8f else 9f, if (sample) SavedTripSample.color else -6447697, false).apply {
            // SimpleDateFormat with a Greek locale gives Greek month abbreviations. record.savedAt
            // is used as milliseconds since the epoch, as Date(Long) expects.
            text = if (sample) "Sample Trip" else SimpleDateFormat("d MMM yyyy · HH:mm", Locale("el", "GR")).format(Date(record.savedAt))
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(if (standard) 10 else 13), dp(if (standard) 11 else 13), dp(if (standard) 10 else 13), dp(12))
            // Only featured cards show the destination label directly in the content column,
            // wrapped by SavedTripsMarquee.wrapDescription under the record id. Standard cards
            // place it inside the calendar row below.
            if (featured) addView(SavedTripsMarquee.wrapDescription(destination, record.id), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            if (standard) {
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(webIcon(R.drawable.ic_native_cloud_calendar, -9264235, 11), LinearLayout.LayoutParams(dp(11), dp(11)).apply { marginEnd = dp(4) })
                    addView(destination, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                })
                // The 15 dp start padding equals the 11 dp calendar icon plus its 4 dp margin, so
                // this line lines up with the date text above it. A null days value shows the
                // fallback text.
                addView(label(9f, -5922378, false).apply { text = meta.days?.let { "Πλάνο $it ημερών" } ?: "Αποθηκευμένο πλάνο"; setPadding(dp(15), dp(6), 0, 0); maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            }
            if (compact) {
                footer.setPadding(0, dp(7), 0, 0)
                addView(footer)
            } else {
                // The divider has a 6 dp top margin on featured cards and 10 dp on standard ones,
                // with 8 dp below in both cases.
                addView(View(context).apply { setBackgroundColor(-922123) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply { topMargin = dp(if (featured) 6 else 10); bottomMargin = dp(8) })
                if (featured) {
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        addView(LinearLayout(context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            addView(webIcon(R.drawable.ic_native_cloud_calendar, -9264235, 11), LinearLayout.LayoutParams(dp(11), dp(11)).apply { marginEnd = dp(4) })
                            addView(label(9f, -9264235, false).apply { text = meta.dateLabel ?: "Ημερομηνίες μη διαθέσιμες"; maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f))
                        // The footer is restyled here to right-align under the source icon. It is
                        // attached to exactly one parent per card, either here, in the standard
                        // footer row or in the compact column.
                        footer.apply { textSize = 9f; gravity = Gravity.END }
                        addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL or Gravity.END; addView(webIcon(source, sourceColor, 11), LinearLayout.LayoutParams(dp(11), dp(11)).apply { marginEnd = dp(3) }); addView(footer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(3) })
                    })
                } else {
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        addView(webIcon(source, sourceColor, 11), LinearLayout.LayoutParams(dp(11), dp(11)).apply { marginEnd = dp(4) })
                        addView(footer, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    })
                }
            }
            // These icon-only actions start hidden and are always the last two children of
            // content. That fixed position is what lets them be fetched after this apply block
            // ends.
            val editAction = createAction(R.drawable.ic_edit_outline, -8820301, "Μετονομασία").apply { visibility = View.GONE }
            val deleteAction = createAction(R.drawable.ic_delete_solid, -4953216, "Διαγραφή").apply { visibility = View.GONE }
            addView(editAction)
            addView(deleteAction)
        }
        // Reads the two action views back by position, because their vals are local to the apply
        // block above. Any child added to content after them would break these casts.
        val editAction = content.getChildAt(content.childCount - 2) as LinearLayout
        val deleteAction = content.getChildAt(content.childCount - 1) as LinearLayout
        if (compact) {
            // In compact mode content is never attached to the card. The footer is detached first
            // because a view that already has a parent cannot be added to another one, and it is
            // re-added inside the date row below. The edit and delete actions stay in the
            // unattached content.
            content.removeView(footer)
            baseRow.addView(postcard)
            val column = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(3), dp(11), 0, dp(7))
            }
            destination.apply {
                textSize = 13f
                setTextColor(-13617572)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            column.addView(destination)
            meta.badge?.takeIf { it.isNotBlank() }?.let { badge ->
                column.addView(label(9f, -5003075, false).apply {
                    text = badge
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(0, dp(3), 0, 0)
                })
            }
            // Flexible spacer that pushes the date row towards the bottom
            column.addView(View(context), LinearLayout.LayoutParams(1, 0, 0.72f))
            column.addView(View(context).apply { setBackgroundColor(-922123) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply { topMargin = dp(2); bottomMargin = dp(6) })
            // A null, zero or negative day count adds nothing. A value of 1 uses the singular
            // word, and 3 gives " (3 ημέρες)" after the date label.
            val daysSuffix = meta.days?.takeIf { it > 0 }?.let { " ($it ${if (it == 1) "ημέρα" else "ημέρες"})" } ?: ""
            val dateText = (meta.dateLabel ?: "Ημερομηνίες μη διαθέσιμες") + daysSuffix
            column.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(webIcon(R.drawable.ic_native_cloud_calendar, -9264235, 11), LinearLayout.LayoutParams(dp(11), dp(11)).apply { marginEnd = dp(4) })
                    // The date text may wrap to two lines, while the source footer on the right
                    // stays on one line at its natural width.
                    addView(label(8f, -9264235, false).apply { text = dateText; maxLines = 2 }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.25f))
                // Turning off baseline alignment keeps the two nested rows from being shifted
                // vertically to line up their text baselines. Their gravity settings then control
                // placement alone.
                isBaselineAligned = false
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(webIcon(source, sourceColor, 10), LinearLayout.LayoutParams(dp(10), dp(10)).apply { marginEnd = dp(4) })
                    footer.apply {
                        textSize = 8f
                        maxLines = 1
                        gravity = Gravity.CENTER_VERTICAL
                        translationY = -dp(2).toFloat()
                        ellipsize = TextUtils.TruncateAt.END
                    }
                    addView(footer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_VERTICAL })
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(8); gravity = Gravity.CENTER_VERTICAL or Gravity.END })
            })
            // The 38 dp end margin matches the width of menuAnchor, so the compact text never runs
            // under the menu button.
            baseRow.addView(column, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply { setMargins(dp(8), 0, dp(38), 0) })
        } else { baseRow.addView(postcard); baseRow.addView(content) }
        // Hidden until RowViewHolder.showInlineMenu(true) is called. Its two text actions report
        // EDIT and DELETE through onAction.
        val inlineMenu = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = context.getDrawable(R.drawable.bg_saved_trip_inline_menu)
            elevation = dp(8).toFloat()
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        }
        val inlineEdit = createAction(R.drawable.ic_edit_outline, -9346609, "Μετονομασία", withText = true)
        val inlineDelete = createAction(R.drawable.ic_delete_solid, -4889475, "Διαγραφή", withText = true)
        inlineMenu.addView(inlineEdit)
        inlineMenu.addView(inlineDelete)
        // Made visible together with the inline menu. A tap on it closes the menu.
        val dimOverlay = View(context).apply {
            setBackgroundColor(0x6A17203D)
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Arguments are positional. The destination label, footer and title fill the constructor's
        // title, meta and destination parameters in that order, so holder.title holds the
        // destination label and holder.destination holds the title label.
        val holder = RowViewHolder(root, baseRow, destination, footer, title, coverImage, editAction, deleteAction, inlineMenu, dimOverlay, displayMode)
        val menuAnchor = FrameLayout(context).apply {
            contentDescription = "Ενέργειες ταξιδιού"
            isClickable = true
            isFocusable = true
            elevation = dp(6).toFloat()
            // A 38 dp touch target at the top-end corner that holds a 24 dp icon. Its 6 dp
            // elevation draws it above the card's 1 dp elevation.
            layoutParams = FrameLayout.LayoutParams(dp(38), dp(38), Gravity.TOP or Gravity.END).apply { setMargins(0, dp(6), dp(6), 0) }
            addView(webIcon(R.drawable.ic_native_cloud_more, -7240266, 18).apply {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setPadding(dp(4), dp(4), dp(4), dp(4))
                background = rounded(if (compact) -386599689 else -637534209, -1075256078, 40f, 0.5f)
                layoutParams = FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER)
                elevation = dp(1).toFloat()
            })
        }
        root.addView(baseRow)
        root.addView(dimOverlay)
        root.addView(inlineMenu)
        root.addView(menuAnchor)
        // Moves the anchor to the top of the root's z-order, so it stays above baseRow and receives
        // taps in its corner.
        menuAnchor.bringToFront()
        // The compact arrow sits 40 dp from the end, just left of the 38 dp menu anchor and its 6
        // dp margin.
        if (compact) root.addView(webIcon(R.drawable.ic_native_cloud_arrow, -5594949, 12).apply {
            layoutParams = FrameLayout.LayoutParams(dp(13), dp(13), Gravity.TOP or Gravity.END).apply { setMargins(0, dp(16), dp(40), 0) }
        })
        holder.menuAnchor = menuAnchor
        // The callback toggles the loading state. While loading, it shows the skeleton, swaps the
        // shade to its loading colours and pulses the skeleton. When loading ends, it hides the
        // skeleton, restores baseShadeColors and stops the pulse.
        SavedTripCoverLoader.bind(context.applicationContext, record, coverImage, meta.image) { loading ->
            coverSkeleton.visibility = if (loading) View.VISIBLE else View.GONE
            photoShade?.colors = if (loading) intArrayOf(101389872, 168498736, -1341253833) else baseShadeColors
            // The pulse starts only when ValueAnimator.areAnimatorsEnabled() reports that system
            // animations are on. It fades alpha from 1 to 0.85 and back, and with repeatCount 5 it
            // runs 6 passes of 575 ms, about 3.45 s in all.
            if (!loading) coverSkeleton.clearAnimation() else if (ValueAnimator.areAnimatorsEnabled()) {
                coverSkeleton.startAnimation(AlphaAnimation(1f, 0.85f).apply {
                    duration = 575L
                    interpolator = AccelerateDecelerateInterpolator()
                    repeatMode = AlphaAnimation.REVERSE
                    repeatCount = 5
                })
            }
        }
        // While the inline menu is open, a tap on the card only closes it. OPEN is reported only
        // when the menu is hidden.
        root.setOnClickListener {
            if (holder.inlineMenu.visibility == View.VISIBLE) {
                holder.showInlineMenu(false)
            } else {
                TMPHaptics.tap(root)
                onAction(record, RowAction.OPEN, holder)
            }
        }
        // Returning true consumes the long press, so the click listener does not also fire OPEN.
        root.setOnLongClickListener {
            TMPHaptics.longPress(root)
            onAction(record, RowAction.MENU, holder)
            true
        }
        menuAnchor.setOnClickListener {
            TMPHaptics.tap(menuAnchor)
            onAction(record, RowAction.MENU, holder)
        }
        dimOverlay.setOnClickListener { holder.showInlineMenu(false) }
        inlineEdit.setOnClickListener { TMPHaptics.tap(inlineEdit); onAction(record, RowAction.EDIT, holder) }
        inlineDelete.setOnClickListener { TMPHaptics.tap(inlineDelete); onAction(record, RowAction.DELETE, holder) }
        // Stores the holder on the root under a resource id key, so code that only has the root
        // view can recover the holder.
        root.setTag(R.id.saved_trip_adapter_ref, holder)
        return holder
    }

    // The image fits its layout params. sizeDp plays no part, and callers set the size through
    // LayoutParams.
    private fun webIcon(iconRes: Int, tint: Int, @Suppress("UNUSED_PARAMETER") sizeDp: Int): ImageView = ImageView(context).apply {
        setImageResource(iconRes)
        imageTintList = ColorStateList.valueOf(tint)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    // Premium badges get a three-stop gradient, a 1 dp stroke, wider padding and spaced text.
    // Plain badges use rounded(). Both variants allow the text two lines.
    private fun webBadge(text: String, iconRes: Int, iconTint: Int, premium: Boolean = false): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(if (premium) 10 else 9), dp(6), dp(if (premium) 11 else 9), dp(6))
        background = if (premium) GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(-725249, -988673, -1252353)).apply {
            cornerRadius = dp(24).toFloat()
            setStroke(dp(1), -1250572)
        } else rounded(-184549377, -1250572, 24f, 0.5f)
        addView(webIcon(iconRes, iconTint, 11), LinearLayout.LayoutParams(dp(11), dp(11)).apply { marginEnd = dp(if (premium) 6 else 5) })
        addView(label(8f, if (premium) -8953439 else -14076833, true).apply {
            this.text = text
            letterSpacing = if (premium) 0.025f else 0f
            maxLines = 2
        })
    }

    // Builds a touch target of at least 40 dp height. The width is 124 dp with a text label for
    // the inline menu, or 36 dp for icon-only actions. The description is used both as
    // contentDescription and as the visible text.
    private fun createAction(iconRes: Int, color: Int, description: String, withText: Boolean = false): LinearLayout = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(40)
        minimumWidth = dp(if (withText) 124 else 36)
        setPadding(dp(8), dp(6), dp(8), dp(6))
        contentDescription = description
        addView(ImageView(context).apply {
            setImageResource(iconRes)
            imageTintList = ColorStateList.valueOf(color)
            layoutParams = LinearLayout.LayoutParams(dp(17), dp(17))
        })
        if (withText) addView(label(11f, color, true).apply { text = description; setPadding(dp(9), 0, 0, 0) })
    }

    // The medium weight comes from the sans-serif-medium family rather than a bold style.
    // includeFontPadding is off so the small labels sit tightly against their margins.
    private fun label(size: Float, color: Int, bold: Boolean): TextView = TextView(context).apply {
        textSize = size
        setTextColor(color)
        typeface = Typeface.create(if (bold) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
        includeFontPadding = false
    }

    // radius and strokeDp are in dp. A strokeDp of 0 draws no stroke, and any positive value gives
    // at least 1 px. At density 2, a stroke of 0.7 dp gives 1.4 + 0.5 = 1.9, which truncates to 1
    // px.
    private fun rounded(color: Int, stroke: Int, radius: Float, strokeDp: Float): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(color)
        cornerRadius = dp(radius).toFloat()
        if (strokeDp > 0f) this.setStroke(dp(strokeDp).coerceAtLeast(1), stroke)
    }
    // Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.625, dp(3) is
    // 7.875 + 0.5 = 8.375, which gives 8 px.
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
    private fun dp(value: Float): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    // Holds the views of one card so the host can change them after onAction. mode records whether
    // the card came from CARDS or COMPACT mode.
    class RowViewHolder(
        val root: FrameLayout,
        val baseRow: LinearLayout,
        val title: TextView,
        val meta: TextView,
        val destination: TextView,
        val cover: ImageView,
        val editAction: LinearLayout,
        val deleteAction: LinearLayout,
        val inlineMenu: LinearLayout,
        val dimOverlay: View,
        val mode: DisplayMode
    ) {
        // Assigned in makeCard right after the holder is constructed. Reading it before that
        // throws UninitializedPropertyAccessException.
        lateinit var menuAnchor: View

        // Shows or hides the inline menu and the dim overlay together, so the overlay is present
        // exactly while the menu is open.
        fun showInlineMenu(show: Boolean) {
            inlineMenu.visibility = if (show) View.VISIBLE else View.GONE
            dimOverlay.visibility = if (show) View.VISIBLE else View.GONE
        }
    }
}
