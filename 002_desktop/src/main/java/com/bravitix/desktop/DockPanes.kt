/*
 * Lays out a session's dockable panes and the helpers that feed them. Placement lives in
 * view.dockedPanels, whose slotFor gives each slot's list. togglePane and movePane change that
 * layout and save it through DockStore under the character name and key suffix, and DockSlotPanes
 * reads it back on recomposition. The stats and damage panes poll their trackers every half second
 * through polled, while the affects pane parses the MSDP AFFECTS string.
 */
package com.bravitix.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravitix.client.GameFeature
import kotlinx.coroutines.delay

/** [get] now and again every half second, for values the client does not announce. */
@Composable
internal fun <T> polled(key: Any, get: () -> T): State<T> = produceState(get(), key) {
    // The first value is read once during composition. The loop then runs until the caller leaves
    // the composition or key changes, which restarts it.
    while (true) { delay(500); value = get() }
}

/** The MSDP AFFECTS list ("name" or "name:seconds", comma separated) as [Affect]s. */
internal fun affectsOf(raw: String?): List<Affect> =
    raw.orEmpty().split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }
        .map { Affect(it.substringBefore(':').trim(), it.substringAfter(':', "").trim().toLongOrNull() ?: 0L) }

/** Shows or hides [kind]: a new pane goes to the right slot. The layout is saved per character. */
internal fun togglePane(view: SessionView, kind: DockPaneKind) {
    // slotOf gives the slot holding kind, or null. A shown pane is removed from its slot; a hidden
    // one is appended to the right slot.
    val slot = view.dockedPanels.slotOf(kind)
    if (slot != null) view.dockedPanels.slotFor(slot).remove(kind) else view.dockedPanels.right.add(kind)
    // Every toggle saves the whole layout at once.
    DockStore.save(view.session.charName, view.session.persistenceKeySuffix(), view.dockedPanels)
}

private fun movePane(view: SessionView, kind: DockPaneKind, to: DockSlot) {
    // Taking the pane out of its old slot first keeps it in one slot only. Moving it to its own
    // slot re-adds it at the end.
    view.dockedPanels.slotOf(kind)?.let { view.dockedPanels.slotFor(it).remove(kind) }
    view.dockedPanels.slotFor(to).add(kind)
    DockStore.save(view.session.charName, view.session.persistenceKeySuffix(), view.dockedPanels)
}

/** STATS and AFFECTS show only while their feature (STATS_TAB, AFFECTS_TAB) is on. */
internal fun SessionView.paneAllowed(kind: DockPaneKind) =
    (kind != DockPaneKind.STATS || isFeatureEnabled(GameFeature.STATS_TAB)) &&
        (kind != DockPaneKind.AFFECTS || isFeatureEnabled(GameFeature.AFFECTS_TAB))

/** The panes docked in [slot]. */
@Composable
internal fun DockSlotPanes(view: SessionView, slot: DockSlot) {
    // Panes whose feature is off stay in the saved layout but are skipped, and an empty slot draws
    // nothing.
    val panes = view.dockedPanels.slotFor(slot).filter { view.paneAllowed(it) }
    if (panes.isEmpty()) return
    val side = slot == DockSlot.LEFT || slot == DockSlot.RIGHT
    // Left and right slots become a 240 dp scrolling column; top and bottom slots become a row,
    // split evenly and at most 180 dp high.
    if (side) Column(Modifier.width(240.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
        panes.forEach { DockPane(view, it, Modifier.fillMaxWidth()) }
    }
    else Row(Modifier.fillMaxWidth().heightIn(max = 180.dp)) {
        panes.forEach { DockPane(view, it, Modifier.weight(1f)) }
    }
}

@Composable
private fun DockPane(view: SessionView, kind: DockPaneKind, modifier: Modifier) {
    Column(
        modifier.padding(3.dp)
            .border(CT.borderWidth, CT.accentDim, CT.slotShape)
            .padding(6.dp)
            .testTag("pane:${kind.name}"),
    ) {
        Row {
            Text(kind.displayName, color = CT.accent, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            // Shows one letter per slot, each moving the pane there, including the slot it is
            // already in.
            DockSlot.values().forEach { s ->
                Text(
                    s.name.take(1),
                    color = CT.textDim,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(horizontal = 3.dp).testTag("move:${kind.name}:${s.name}")
                        .clickable { movePane(view, kind, s) },
                )
            }
            // The pane is shown here, so togglePane removes it from its slot.
            Text(
                "✕",
                color = CT.grey4,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 3.dp).clickable { togglePane(view, kind) },
            )
        }
        when (kind) {
            DockPaneKind.STATS -> StatsPane(view)
            DockPaneKind.TRACKER -> TrackerPane(view)
            // An affect with zero or unparsable seconds shows its name alone.
            DockPaneKind.AFFECTS -> affectsOf(view.msdp["AFFECTS"]).forEach {
                PaneLine(if (it.seconds > 0) "${it.name}  ${it.seconds}s" else it.name)
            }
        }
    }
}

@Composable
private fun PaneLine(text: String) = Text(text, color = CT.textBright, fontSize = 12.sp)

/**
 * Groups thousands using the default locale, so 1234567 shows as "1,234,567".
 */
private fun fmt(n: Long) = "%,d".format(n)

@Composable
private fun StatsPane(view: SessionView) {
    val tracker = view.session.sessionStatTracker
    // Keyed on view, so switching views restarts polling against the new session's tracker.
    val s = polled(view) { tracker.snapshot() }.value
    // Shows the total with tracker.perHour's figure for that total over the snapshot's elapsed
    // time.
    fun rate(total: Long) = "${fmt(total)}  (${fmt(tracker.perHour(total, s.elapsedMs))}/h)"
    PaneLine("PL: ${rate(s.totalPl)}")
    PaneLine("Zenni: ${rate(s.totalZenni)}")
    PaneLine("Kills: ${rate(s.totalKills.toLong())}")
    s.xpByStat.forEach { (stat, xp) -> PaneLine("$stat XP: ${rate(xp)}") }
    // Whole minutes, rounded down: 150000 ms shows "2 min".
    PaneLine("Time: ${s.elapsedMs / 60_000} min")
    TextButton(onClick = { tracker.reset() }) { Text("Reset", color = CT.accent, fontSize = 12.sp) }
}

@Composable
private fun TrackerPane(view: SessionView) {
    val tracker = view.session.damageTracker
    val s = polled(view) { tracker.snapshot() }.value
    PaneLine("DPS: ${fmt(s.currentDps)}  peak: ${fmt(s.peakDps)}")
    PaneLine("Dealt: ${fmt(s.totalOut)} in ${s.hitsOut} hits")
    PaneLine("Taken: ${fmt(s.totalIn)} in ${s.hitsIn} hits")
    s.byAttackOut.forEach { (attack, p) -> PaneLine("$attack: ${p.first} hits, ${fmt(p.second)}") }
    // Only the current fight is reset, through tracker.resetFight.
    TextButton(onClick = { tracker.resetFight() }) { Text("Reset fight", color = CT.accent, fontSize = 12.sp) }
}
