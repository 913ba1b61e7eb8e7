package com.bravitix.client

import org.json.JSONArray
import org.json.JSONObject

/**
 * User-built themes from the in-app theme designer. A theme is defined by three
 * user-chosen leads — a background hue, an accent hue, and a prompt (status-bar
 * foreground) hue — each with its own saturation. Every other palette slot is
 * derived from those plus a master brightness, vibrance and glow:
 *
 *  - vibrance multiplies every derived saturation,
 *  - brightness multiplies the value of the background steps, so the three
 *    background tiers + terminal background keep their relative darkness,
 *  - glow sets the value of the accent and prompt colours.
 *
 * A spec serializes to a small JSON blob; all saved specs are stored as one
 * JSON array under a single Prefs key. A saved theme's id is `custom:<name>`.
 */
object CustomThemeStore {

    /** Everything a saved design captures. */
    data class Spec(
        val name: String,
        val bgHue: Float,      // -> background tier
        val bgSat: Float,      // 0..1
        val accentHue: Float,  // -> accent / interactive
        val accentSat: Float,  // 0..1
        val promptHue: Float,  // -> prompt (status bar / connector line)
        val promptSat: Float,  // 0..1
        val brightness: Float = 1f,   // 0.5..2   — master background value
        val vibrance: Float = 1f,     // 0..1.5   — scales every saturation
        val glow: Float = 1f,         // .55..1   — accent/prompt brightness
        // Optional terminal-background lead: when set, the terminal background
        // hue/sat is taken from here instead of the background lead. Null =
        // the terminal background follows the background lead.
        val termBgHue: Float? = null,
        val termBgSat: Float? = null,
    ) {
        val id: String get() = ID_PREFIX + name
    }

    /** The 16 palette slots the rest of the UI reads, as plain ARGB ints. */
    data class Palette(
        val bgDeep: Int,
        val bgChrome: Int,
        val bgRaised: Int,
        val bgInput: Int,
        val accent: Int,
        val accentDim: Int,
        val secondary: Int,
        val good: Int,
        val danger: Int,
        val warning: Int,
        val textBright: Int,
        val textDim: Int,
        val textMuted: Int,
        val border: Int,
        val terminalFg: Int,
        val terminalBg: Int,
    )

    /** Stable id prefix; the theme id is `ID_PREFIX + name`. */
    const val ID_PREFIX = "custom:"

    private const val PREF_KEY = "custom_themes_v1"

    // Status colours are semantic (green/red/yellow), not hue-derived — hold
    // them fixed so they stay readable and recognisable.
    private const val STATUS_GOOD = 0xFF4CD97B.toInt()
    private const val STATUS_DANGER = 0xFFFF5C6C.toInt()
    private const val STATUS_WARNING = 0xFFFFC857.toInt()

    // ---------------- mapping: leads -> full palette ----------------

    /**
     * Derive the full palette. The three leads each take a hue + sat; vibrance
     * multiplies every saturation, brightness multiplies the background values.
     * Hue in degrees, sat 0..1.
     */
    fun derive(spec: Spec): Palette {
        val vib = spec.vibrance.coerceIn(0f, 1.5f)
        // Brightness is clamped to a floor so backgrounds never scale to black.
        val bright = spec.brightness.coerceIn(0.5f, 2f) // 0.5..2
        val gl = spec.glow.coerceIn(0.55f, 1f)  // 0.55..1

        val bgH = spec.bgHue
        val bgS = (spec.bgSat * vib).coerceIn(0f, 1f)
        val accH = spec.accentHue
        val accS = (spec.accentSat * vib).coerceIn(0f, 1f)
        val proH = spec.promptHue
        val proS = (spec.promptSat * vib).coerceIn(0f, 1f)
        // Terminal background: follows the background lead unless an explicit
        // termBg lead is supplied.
        val tbgH = spec.termBgHue ?: bgH
        // The vibrance multiply comes before the clamp, so a saturation of 0.8 at vibrance 1.5
        // gives 1.2, which clamps to 1.0.
        val tbgS = ((spec.termBgSat ?: spec.bgSat) * vib).coerceIn(0f, 1f)

        // Background tiers: one hue at three values, deep -> light, scaled by
        // brightness. Lower saturation on the deepest so dark stays neutral.
        val bgDeep = hsv(bgH, bgS * 0.9f, (0.06f * bright).coerceIn(0f, 1f))
        val bgChrome = hsv(bgH, bgS, (0.14f * bright).coerceIn(0f, 1f))
        val bgRaised = hsv(bgH, bgS, (0.23f * bright).coerceIn(0f, 1f))
        // The input tier sits below bgDeep, so text fields read as recessed.
        val bgInput = hsv(bgH, bgS * 0.9f, (0.045f * bright).coerceIn(0f, 1f))

        // Accent: primary at value scaled by glow; secondary is a hue shift.
        val accent = hsv(accH, accS, (1.0f * gl).coerceIn(0f, 1f))
        val accentDim = hsv(accH, accS, (0.45f * gl).coerceIn(0f, 1f))
        val secondary = hsv(
            accH + 40f,
            accS,
            (1.0f * gl).coerceIn(0f, 1f),
        )

        // Status from the fixed semantic colours (readable, recognisable).
        val good = STATUS_GOOD
        val danger = STATUS_DANGER
        val warning = STATUS_WARNING
        // Text tiers: background hue at fixed values, independent of the
        // brightness and glow sliders.
        val textBright = hsv(bgH, (0.08f * vib).coerceIn(0f, 1f), 0.95f)
        val textDim = hsv(bgH, (0.18f * vib).coerceIn(0f, 1f), 0.62f)
        val textMuted = hsv(bgH, (0.24f * vib).coerceIn(0f, 1f), 0.38f)
        // Border: the dim accent at 0x66 alpha.
        val border = (accentDim and 0xFFFFFF) or 0x66000000

        // Prompt hue drives the status-bar / connector-line foreground — the
        // "terminal fg" slot. The terminal background carries its own lead
        // (defaulting to the background lead).
        val terminalFg = hsv(proH, proS, (1.0f * gl).coerceIn(0f, 1f))
        // This uses the same value formula as bgDeep, so with no termBg lead the terminal
        // background equals bgDeep exactly.
        val terminalBg = hsv(tbgH, tbgS * 0.9f, (0.06f * bright).coerceIn(0f, 1f))

        return Palette(
            bgDeep = bgDeep,
            bgChrome = bgChrome,
            bgRaised = bgRaised,
            bgInput = bgInput,
            accent = accent,
            accentDim = accentDim,
            secondary = secondary,
            good = good,
            danger = danger,
            warning = warning,
            textBright = textBright,
            textDim = textDim,
            textMuted = textMuted,
            border = border,
            terminalFg = terminalFg,
            terminalBg = terminalBg,
        )
    }

    fun hsv(h: Float, s: Float, v: Float): Int {
        // Self-contained HSV -> opaque ARGB. Hue in degrees (wrapped), s/v 0..1.
        val hh = ((h % 360f) + 360f) % 360f / 60f
        // The % 6 guards hh rounding up to exactly 6.0 for a hue just under 360, so the index
        // stays in sector 0..5.
        val i = hh.toInt() % 6
        val f = hh - hh.toInt()
        val p = v * (1f - s)
        val q = v * (1f - f * s)
        val t = v * (1f - (1f - f) * s)
        val (r, g, b) = when (i) {
            0 -> Triple(v, t, p)
            1 -> Triple(q, v, p)
            2 -> Triple(p, v, t)
            3 -> Triple(p, q, v)
            4 -> Triple(t, p, v)
            else -> Triple(v, p, q)
        }
        return (0xFF shl 24) or
            (channel(r) shl 16) or
            (channel(g) shl 8) or
            channel(b)
    }

    private fun channel(x: Float): Int =
        (x.coerceIn(0f, 1f) * 255f + 0.5f).toInt()

    // ---------------- serialization ----------------

    fun toJson(spec: Spec): String = JSONObject().apply {
        // The format version is written here, but fromJson does not read it.
        put("v", 2)
        put("name", spec.name)
        put("bg", JSONObject().put("h", spec.bgHue.toDouble()).put("s", spec.bgSat.toDouble()))
        put("accent", JSONObject().put("h", spec.accentHue.toDouble()).put("s", spec.accentSat.toDouble()))
        put("prompt", JSONObject().put("h", spec.promptHue.toDouble()).put("s", spec.promptSat.toDouble()))
        // Optional terminal-bg lead — only written when both are present.
        if (spec.termBgHue != null && spec.termBgSat != null) {
            // A lead with only one of hue or sat set is not written, so after a round trip the
            // terminal background falls back to the background lead.
            put("termbg", JSONObject()
                .put("h", spec.termBgHue.toDouble())
                .put("s", spec.termBgSat.toDouble()))
        }
        put("brightness", spec.brightness.toDouble())
        put("vibrance", spec.vibrance.toDouble())
        put("glow", spec.glow.toDouble())
    }.toString(2)

    /**
     * Any missing required lead, wrong type or parse error becomes null rather than throwing. A
     * blank name is also rejected, because the name is the identity key.
     */
    fun fromJson(raw: String): Spec? = runCatching {
        val o = JSONObject(raw)
        val name = o.optString("name").trim()
        if (name.isEmpty()) return@runCatching null
        Spec(
            name = name,
            bgHue = o.getJSONObject("bg").getDouble("h").toFloat(),
            bgSat = o.getJSONObject("bg").getDouble("s").toFloat().coerceIn(0f, 1f),
            accentHue = o.getJSONObject("accent").getDouble("h").toFloat(),
            accentSat = o.getJSONObject("accent").getDouble("s").toFloat().coerceIn(0f, 1f),
            promptHue = o.getJSONObject("prompt").getDouble("h").toFloat(),
            promptSat = o.getJSONObject("prompt").getDouble("s").toFloat().coerceIn(0f, 1f),
            brightness = o.optDouble("brightness", 1.0).toFloat().coerceIn(0.5f, 2f),
            vibrance = o.optDouble("vibrance", 1.0).toFloat().coerceIn(0f, 1.5f),
            glow = o.optDouble("glow", 1.0).toFloat().coerceIn(0.55f, 1f),
            // Optional terminal-bg lead (absent -> null -> follows the background lead).
            termBgHue = o.optJSONObject("termbg")?.getDouble("h")?.toFloat(),
            termBgSat = o.optJSONObject("termbg")?.getDouble("s")?.toFloat()?.coerceIn(0f, 1f),
        )
    }.getOrNull()

    // ---------------- persistence ----------------

    /** All saved custom themes. Never throws (a bad/absent blob is isolated). */
    fun loadAll(): List<Spec> {
        val raw = Prefs.get().getString(PREF_KEY, "") ?: ""
        if (raw.isBlank()) return emptyList()
        return try {
            // A malformed array drops every theme, but one bad element only drops itself, because
            // fromJson returns null and mapNotNull skips it.
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { fromJson(arr.getJSONObject(it).toString()) }
        } catch (t: Throwable) {
            emptyList()
        }
    }

    /**
     * Each call re-reads and re-parses the whole stored array; there is no in-memory cache.
     */
    fun find(name: String): Spec? = loadAll().firstOrNull { it.name == name }

    fun save(spec: Spec) {
        // Names are unique. Saving replaces any spec with the same name and moves it to the end of
        // the list, so list order is save order.
        val list = loadAll().filter { it.name != spec.name }.toMutableList()
        list.add(spec)
        persist(list)
    }

    fun delete(name: String) {
        persist(loadAll().filter { it.name != name })
    }

    private fun persist(list: List<Spec>) {
        val arr = JSONArray()
        // Each spec goes through the string form of toJson and back, so the stored array holds the
        // same fields as a single exported spec.
        list.forEach { arr.put(JSONObject(toJson(it))) }
        Prefs.get().putString(PREF_KEY, arr.toString())
    }
}
