/*
 * Builds styled Android views in code for the app's screens: layouts, a header, cards, text,
 * inputs, buttons, status pills, chips and spacers. Each builder takes a Context and converts its
 * size arguments from dp to pixels through the dp extension. Colors come from app color resources.
 * Text-bearing views get their typeface from brandTypeface, which loads a bundled font by resource
 * name and falls back to a system family. The builders share no state, so they can be called in
 * any order.
 */
package gr.selredex.mobile.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import gr.selredex.mobile.R

object UiFactory {
    /**
     * Multiplies by screen density and truncates toward zero, so at density 2.75 a value of 18
     * gives 49.5, which becomes 49 pixels.
     */
    fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * A padding of zero or less leaves the LinearLayout's default padding untouched; a positive
     * value is applied on all four sides in dp.
     */
    fun vertical(context: Context, padding: Int = 0): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        if (padding > 0) setPadding(context.dp(padding), context.dp(padding), context.dp(padding), context.dp(padding))
    }

    /**
     * Children are centered vertically, so a short label beside a taller button lines up in the
     * middle of the row.
     */
    fun horizontal(context: Context, padding: Int = 0): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        if (padding > 0) setPadding(context.dp(padding), context.dp(padding), context.dp(padding), context.dp(padding))
    }

    /**
     * Stacks a fixed brand line, the title and an optional subtitle on a navy panel with 20 dp
     * padding.
     */
    fun header(context: Context, title: String, subtitle: String? = null): View {
        val wrap = vertical(context, 20)
        wrap.setBackgroundColor(ContextCompat.getColor(context, R.color.navy))
        wrap.addView(text(context, "Orama-Advisors", 26, R.color.champagne_gold, false).apply {
            typeface = brandTypeface(context, "cormorant_garamond", Typeface.NORMAL, "serif")
        })
        wrap.addView(text(context, title, 21, R.color.ivory, true).apply { setPadding(0, context.dp(6), 0, 0) })
        // Only a null subtitle is skipped; an empty string still adds a line with its 4 dp top
        // padding.
        if (subtitle != null) wrap.addView(text(context, subtitle, 13, R.color.beige).apply { setPadding(0, context.dp(4), 0, 0) })
        return wrap
    }

    fun card(context: Context, content: View, margin: Int = 12): MaterialCardView {
        val card = MaterialCardView(context).apply {
            radius = context.dp(18).toFloat()
            cardElevation = context.dp(2).toFloat()
            strokeWidth = context.dp(1)
            strokeColor = ContextCompat.getColor(context, R.color.beige)
            setCardBackgroundColor(ContextCompat.getColor(context, R.color.white))
            addView(content)
        }
        // The margins are LinearLayout params, so they take effect only when the card is added to
        // a LinearLayout.
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            val m = context.dp(margin)
            setMargins(m, m, m, m)
        }
        card.layoutParams = lp
        return card
    }

    fun text(context: Context, value: String, sp: Int = 15, colorRes: Int = R.color.navy, bold: Boolean = false): TextView = TextView(context).apply {
        text = value
        // A plain float passed to textSize is read as sp, so the text follows the user's
        // font-scale setting.
        textSize = sp.toFloat()
        setTextColor(ContextCompat.getColor(context, colorRes))
        typeface = brandTypeface(context, "montserrat", if (bold) Typeface.BOLD else Typeface.NORMAL, "sans-serif")
        // Keeps the line height and adds 10 percent spacing, which improves readability for
        // multi-line text.
        setLineSpacing(0f, 1.1f)
    }

    fun sectionTitle(context: Context, value: String): TextView = text(context, value, 18, R.color.navy, true).apply {
        setPadding(0, context.dp(4), 0, context.dp(10))
    }

    fun input(context: Context, label: String, value: String = "", inputType: Int = InputType.TYPE_CLASS_TEXT, maxLength: Int? = null): TextInputLayout {
        val edit = TextInputEditText(context).apply {
            setText(value)
            this.inputType = inputType
            setTextColor(ContextCompat.getColor(context, R.color.navy))
            setHintTextColor(ContextCompat.getColor(context, R.color.grey))
            // Assigning filters replaces any existing input filters rather than appending to them;
            // a null maxLength leaves the defaults.
            if (maxLength != null) filters = arrayOf(android.text.InputFilter.LengthFilter(maxLength))
        }
        val layout = TextInputLayout(context).apply {
            // The label is set on the layout, not on the edit text, so it shows as the floating
            // outlined hint.
            hint = label
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            // The box gets the same 12 dp radius on all four corners.
            setBoxCornerRadii(context.dp(12).toFloat(), context.dp(12).toFloat(), context.dp(12).toFloat(), context.dp(12).toFloat())
            setBoxStrokeColorStateList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.grey)))
            addView(edit)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = context.dp(10)
            }
        }
        return layout
    }

    /**
     * Returns the trimmed text, or an empty string when the layout has no TextInputEditText or the
     * text is null, so callers never get null.
     */
    fun inputText(layout: TextInputLayout): String = (layout.editText as? TextInputEditText)?.text?.toString()?.trim().orEmpty()

    fun primaryButton(context: Context, label: String, onClick: () -> Unit): MaterialButton = MaterialButton(context).apply {
        text = label
        textSize = 16f
        isAllCaps = false
        typeface = brandTypeface(context, "montserrat", Typeface.BOLD, "sans-serif")
        setTextColor(ContextCompat.getColor(context, R.color.ivory))
        // Tinting the background keeps the Material ripple and shape while changing the fill to
        // navy.
        backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.navy))
        cornerRadius = context.dp(14)
        minHeight = context.dp(54)
        // Wraps the lambda so callers pass a plain function instead of a View listener.
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = context.dp(8) }
    }

    /**
     * Passing the outlined style attribute at construction gives a bordered button with a
     * transparent fill, unlike primaryButton's solid one.
     */
    fun secondaryButton(context: Context, label: String, onClick: () -> Unit): MaterialButton = MaterialButton(context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
        text = label
        isAllCaps = false
        typeface = brandTypeface(context, "montserrat", Typeface.BOLD, "sans-serif")
        setTextColor(ContextCompat.getColor(context, R.color.navy))
        strokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.navy))
        cornerRadius = context.dp(14)
        minHeight = context.dp(50)
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = context.dp(8) }
    }

    /**
     * The single good flag picks both the text color and the background drawable, so the two
     * always match.
     */
    fun statusPill(context: Context, value: String, good: Boolean): TextView = text(context, value, 14, if (good) R.color.green else R.color.red, true).apply {
        gravity = Gravity.CENTER
        setPadding(context.dp(14), context.dp(10), context.dp(14), context.dp(10))
        background = ContextCompat.getDrawable(context, if (good) R.drawable.bg_status_good else R.drawable.bg_status_bad)
    }

    fun chip(context: Context, label: String, checked: Boolean = false): Chip = Chip(context).apply {
        text = label
        typeface = brandTypeface(context, "montserrat", Typeface.NORMAL, "sans-serif")
        isCheckable = true
        isChecked = checked
        isCloseIconVisible = false
        chipStrokeWidth = context.dp(1).toFloat()
        chipStrokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.beige))
        setTextColor(ContextCompat.getColor(context, R.color.navy))
        checkedIconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.navy))
        // The first matching state wins, so the checked entry must come before the empty array,
        // which matches every state; checked chips show champagne gold and all others white.
        chipBackgroundColor = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()), intArrayOf(
            ContextCompat.getColor(context, R.color.champagne_gold),
            ContextCompat.getColor(context, R.color.white)
        ))
    }

    fun spacer(context: Context, heightDp: Int): Space = Space(context).apply {
        // A width of 1 pixel keeps the spacer from widening a row while it adds only vertical
        // space.
        layoutParams = LinearLayout.LayoutParams(1, context.dp(heightDp))
    }

    // Loads the named font resource if present, otherwise uses the fallback family.
    private fun brandTypeface(
        context: Context,
        resourceName: String,
        style: Int,
        fallbackFamily: String
    ): Typeface {
        // getIdentifier returns 0 when no font resource has this name, and takeIf turns that into
        // null; runCatching also turns any failure while loading the font into null.
        val font = context.resources.getIdentifier(resourceName, "font", context.packageName)
            .takeIf { it != 0 }
            ?.let { runCatching { ResourcesCompat.getFont(context, it) }.getOrNull() }

        // The base is always created with a normal weight, so the next line applies the requested
        // style to either the bundled or the fallback font.
        val baseTypeface = font ?: Typeface.create(fallbackFamily, Typeface.NORMAL)
        return Typeface.create(baseTypeface, style)
    }
}
